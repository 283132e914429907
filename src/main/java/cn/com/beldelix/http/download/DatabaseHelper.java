/*
 * Reads and writes per-thread download progress, keyed by download path, in the table that
 * DatabaseCreator makes. Each method opens its own database handle and closes it before returning.
 * saveDownloadLog replaces a path's rows with one row per map entry. updateDownloadLog only
 * changes lengths in rows that already exist, so it depends on a prior save. deleteDownloadLog
 * clears the rows of a path.
 */
package cn.com.beldelix.http.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.beldelix.http.utils.HttpLog;

import java.util.HashMap;
import java.util.Map;

class DatabaseHelper implements DatabaseConfig {

	private static final String TAG = "DatabaseHelper";

	private DatabaseCreator mDatabaseCreator = null;

	DatabaseHelper(Context context) {
        // The field is still null when the constructor runs, so each helper gets its own creator
        // built on the application context.
        if(mDatabaseCreator == null) {
            mDatabaseCreator = new DatabaseCreator(context.getApplicationContext());
        }
	}

	/**
	 * 获取指定文件的下载线程以及对应的文件长度
	 * @param path 下载路径
	 * @return
	 */
	Map<Integer, Integer> getDownloadLog(String path){
        SQLiteDatabase db = mDatabaseCreator.getReadableDatabase();

		String table = TABLE_DOWNLOAD_LOG;
		// The columns are read in this order, so index 0 is the thread id and index 1 is the
		// length.
		String[] columns = new String[]{COLUMN_THREAD_ID, COLUMN_DOWNLOAD_LENGTH};
		String selection = COLUMN_DOWNLOAD_PATH + "=?";
		String[] selectionArgs = new String[]{path};
		String groupBy = null;
		String having = null;
		String orderBy = null;

		Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		Map<Integer, Integer> dataMap = new HashMap<>();
		while(cursor.moveToNext()){
			// Rows become a map from thread id to length. If a thread id appears twice, the later
			// row overwrites the earlier one.
			dataMap.put(cursor.getInt(0), cursor.getInt(1));
		}
		cursor.close();
        db.close();
		return dataMap;
	}

	/**
	 * 保存下载日志
	 * @param path 下载路径
	 * @param map 线程id和对应的长度的键值对
	 */
	void saveDownloadLog(String path, Map<Integer, Integer> map){
		// Any rows already saved for the path are deleted first. Otherwise the inserts below would
		// add a second row per thread.
		Map<Integer, Integer> downloadLogMap = getDownloadLog(path);
		if(downloadLogMap.size() > 0){
			deleteDownloadLog(path);
		}
        SQLiteDatabase db = mDatabaseCreator.getWritableDatabase();
        // The transaction commits all inserts only when setTransactionSuccessful is reached. An
        // exception part way through rolls back every row of this save.
        db.beginTransaction();
        try{
            for(Map.Entry<Integer, Integer> entry : map.entrySet()){
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_DOWNLOAD_PATH, path);
                // Ids and lengths go in as strings. The INTEGER affinity of these columns makes
                // SQLite store numeric text as integers.
                contentValues.put(COLUMN_THREAD_ID, entry.getKey().toString());
                contentValues.put(COLUMN_DOWNLOAD_LENGTH, entry.getValue().toString());
				db.insert(TABLE_DOWNLOAD_LOG, COLUMN_DOWNLOAD_PATH, contentValues);
            }
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();
        }
        db.close();
		HttpLog.e(TAG, "save " + path + " download log");
	}

	/**
	 * 实时更新每条线程已经下载的文件长度
	 * @param path
	 * @param map
	 */
	void updateDownloadLog(String path, Map<Integer, Integer> map){
        SQLiteDatabase db = mDatabaseCreator.getWritableDatabase();
        db.beginTransaction();
        try{
            for(Map.Entry<Integer, Integer> entry : map.entrySet()){
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_DOWNLOAD_LENGTH, entry.getValue());
                // Rows are matched by both path and thread id. A thread with no saved row is
                // silently skipped, because update creates nothing.
                db.update(TABLE_DOWNLOAD_LOG, contentValues, COLUMN_DOWNLOAD_PATH + "=?" + " and " + COLUMN_THREAD_ID + "=?", new String[]{path, entry.getKey().toString()});
            }
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();
        }
        db.close();
		HttpLog.e(TAG, "update " + path + " download log");
	}

	/**
	 * 删除下载日志
	 */
	void deleteDownloadLog(String path){
        SQLiteDatabase db = null;
        try{
            db = mDatabaseCreator.getWritableDatabase();
            // Exceptions are caught here so that callers such as finish and error handling go on
            // even if the delete fails.
            int item = db.delete(TABLE_DOWNLOAD_LOG, COLUMN_DOWNLOAD_PATH + "=?", new String[]{path});
			HttpLog.e(TAG, "delete item " + item);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(db != null){
                db.close();
            }
        }
	}
}
