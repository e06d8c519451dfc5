/*
 * Manages the sinchan2.db file. onCreate and onUpgrade are empty, so the schema comes from
 * somewhere else. initializeDatabase copies a prebuilt sinchan2.db out of assets into the app's
 * database path when that path cannot be opened read-only. It has to run before this helper first
 * opens a database: otherwise SQLiteOpenHelper creates an empty file, the existence check passes,
 * and no copy is made. createAllTables can instead build the alarms table, eventalarmtable and an
 * index on code in a database the caller passes in. deleteDatabase removes the file.
 */
package jp.mideren.sinchan2.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.mideren.sinchan2.data.Alarm;
import jp.mideren.sinchan2.util.Logger;

/**
 * SQLiteOpenHelper class extended class.
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {


	/** データベース名 */
	public static final String DB_NAME = "sinchan2.db";

	/** asset以下に置かれたファイル名 */
	private static final String ASSET_DB_FILE = "sinchan2.db";

	/** データベースのバージョン */
	protected static final int DB_VERSION = 1;

	/** コンテキスト */
	private Context mContext;


    /**
     * コンストラクタ
     * @param context
     */
	public DatabaseHelper(Context context) {
		// Version 1 is passed, but the hooks below do nothing, so a file this helper creates
		// itself has no tables.
		super(context, DB_NAME, null, DB_VERSION);

		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * データベースの存在チェック
	 * @return
	 */
	private boolean isDataBaseExists(){
		// The result is true only if a read-only open succeeds. A SQLiteException, such as a
		// missing file, makes it false, and the handle opened for the check is closed at once.
		boolean exists = true;
		SQLiteDatabase db = null;

		try{
		    db = SQLiteDatabase.openDatabase(
		    		mContext.getDatabasePath(DB_NAME).getPath(), null,
		    		SQLiteDatabase.OPEN_READONLY);

		} catch(SQLiteException e){
		    //データベースはまだ存在していない
			exists = false;
		}

		if(db != null){
		    db.close();
		} else {
			exists = false;
		}

		return exists;
	}

	/**
	 * データーベースの初期化処理
	 * @throws IOException
	 */
	public void initializeDatabase() throws IOException {

	    // An existing file is never overwritten, so a changed asset does not replace a copy that
	    // is already installed.
	    if (!isDataBaseExists()) {
	        // データーベースが存在しない場合、
	        // assets以下のDBをコピーする
	    	copyDataBaseFromAssets();
	    }

	}

	/**
	 * データーベースの削除
	 * @return
	 */
	public boolean deleteDatabase(){
		boolean result_flag = false;

		// データベースファイルを削除
		File f = mContext.getDatabasePath(DatabaseHelper.DB_NAME);
		// delete returns false when the file is missing or cannot be removed. This method does not
		// close connections this helper already holds.
		if(f.delete()){
			Logger.d("delete database OK");
			result_flag = true;
		} else {
			Logger.e("delete database Failed");
		}

		return result_flag;
	}

	/**
	 * assets以下のデータベースをコピーする
	 * @throws IOException
	 */
	private void copyDataBaseFromAssets() throws IOException{

	    // アプリケーションのassets以下にあるDBファイルを
	    // SQLiteOpenHelperで利用予定のパスに読み込む
		String db_path = mContext.getDatabasePath(DB_NAME).getPath();
		File dbFile = new File(db_path);
		//ディレクトリがない場合作成する
		dbFile.getParentFile().mkdirs();

	    InputStream is = mContext.getAssets().open(ASSET_DB_FILE);

	    OutputStream os = new FileOutputStream(db_path);

	    //ファイルをコピー
	    byte[] buffer = new byte[4096];
	    int size;
	    // read returns -1 at the end of the stream, which ends the loop. Each pass copies up to
	    // 4096 bytes.
	    while( (size = is.read(buffer)) > 0){
	        os.write(buffer, 0, size);
	    }

	    //ストリームをクローズ
	    os.flush();
	    os.close();
	    is.close();

	}



	/**
	 * テーブルを作成することもできます
	 */
	public void createAllTables(SQLiteDatabase db) {

		/*
		 * CreateTable
		 */
		createAlarmTable(db); //アラームテーブルを作成
	}

	/**
	 * アラームをセットするテーブルを作成
	 * @param db
	 */
	 private void createAlarmTable(SQLiteDatabase db) {

		 // テーブル作成
		 db.execSQL("DROP TABLE IF EXISTS " + Alarm.TABLE_NAME);

		//create alarm table
		db.execSQL("CREATE TABLE " + Alarm.TABLE_NAME + "(" +
			Alarm.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			Alarm.COLUMN_CODE + " TEXT NOT NULL UNIQUE, " +
			Alarm.COLUMN_TITLE + " TEXT NOT NULL, " +
			Alarm.COLUMN_REPEAT_CODE + " INTEGER NOT NULL, " +
			Alarm.COLUMN_SNOOZE_FLG + " INTEGER NOT NULL, " +
			Alarm.COLUMN_SOUND_FLG + " INTEGER NOT NULL," +
			Alarm.COLUMN_VIBE_FLG + " INTEGER NOT NULL," +
			Alarm.COLUMN_HOLIDAY_FLG + " INTEGER NOT NULL," +
			Alarm.COLUMN_ACTIVE_FLG + " INTEGER NOT NULL," +
			Alarm.COLUMN_ALARM_TIME_MILLIS + " INTEGER NOT NULL," +
			Alarm.COLUMN_CREATED_AT + " DATETIME NOT NULL, " +
			Alarm.COLUMN_UPDATED_AT + " DATETIME NOT NULL"+ ")");

		 // Only the alarms table is dropped first, so this statement needs db to lack
		 // eventalarmtable, or execSQL throws. Its columns are the same as
		 // EventAlarmDatabaseHelper's CREATE_TABLE.
		 db.execSQL("CREATE TABLE eventalarmtable(key INTEGER PRIMARY KEY AUTOINCREMENT,date TEXT,time TEXT)");
		//create index on alarm.code
		addIndex(db, Alarm.TABLE_NAME, Alarm.COLUMN_CODE);
	}

	 /**
	 * インデックス追加
	 * @param db
	 * @param table_name
	 * @param column_name
	 */
	private void addIndex(SQLiteDatabase db, String table_name, String column_name) {

		// For code on alarms, this gives idx_code_on_alarms and CREATE INDEX idx_code_on_alarms ON
		// alarms(code). The names are inserted unquoted.
		String index_name = String.format("idx_%s_on_%s", column_name, table_name);
		// インデックスを作成
		db.execSQL(String.format("CREATE INDEX %s ON %s(%s)", index_name,
				table_name, column_name));
	}

}
