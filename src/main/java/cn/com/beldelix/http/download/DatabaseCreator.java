/*
 * Opens the download database through SQLiteOpenHelper. The progress table is built on first use,
 * and on any version change it is dropped and built again, so every saved row is lost on upgrade.
 */
package cn.com.beldelix.http.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseCreator extends SQLiteOpenHelper implements
        DatabaseConfig {

    DatabaseCreator(Context context) {
        // A null cursor factory makes SQLite use its default cursors. VERSION is what decides
        // whether onUpgrade runs.
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建表
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("CREATE TABLE IF NOT EXISTS ");
        stringBuffer.append(TABLE_DOWNLOAD_LOG);
        stringBuffer.append(" (id integer primary key autoincrement, "); //支持id自增长，同时定义为主键
        stringBuffer.append(COLUMN_DOWNLOAD_PATH);
        // The path is stored as text, and the thread id and length as integers. Each download path
        // therefore has one row per thread.
        stringBuffer.append(" varchar(500), ");
        stringBuffer.append(COLUMN_THREAD_ID);
        stringBuffer.append(" INTEGER, ");
        stringBuffer.append(COLUMN_DOWNLOAD_LENGTH);
        stringBuffer.append(" INTEGER)");
        String sql = stringBuffer.toString();
        //执行创建表
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading migrates nothing: the old table and its rows are dropped before onCreate
        // rebuilds the empty schema.
        String sql = "DROP TABLE IF EXISTS " + TABLE_DOWNLOAD_LOG;
        //执行删除已存在的旧表
        db.execSQL(sql);
        //重新创建新表
        onCreate(db);
    }
}
