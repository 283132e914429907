/*
 * Constants for the SQLite database that stores download progress: its name, its version and one
 * table whose three columns map a download path and thread id to a length.
 */
package cn.com.beldelix.http.download;

interface DatabaseConfig {
	/**
	 * 数据库版本号
	 */
	int VERSION = 1;

	/**
	 * 数据库名称
	 */
	String DATABASE_NAME = "download.db";

	/**
	 * 下载日志表名
	 */
	String TABLE_DOWNLOAD_LOG = "download_log";

	/**
	 * 下载路径列名
	 */
	String COLUMN_DOWNLOAD_PATH = "download_path";

	/**
	 * 下载文件的线程下标号
	 */
	String COLUMN_THREAD_ID = "thread_id";

	/**
	 * 下载文件的长度
	 */
	String COLUMN_DOWNLOAD_LENGTH = "download_length";
}
