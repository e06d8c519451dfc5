/*
 * Stores one-time alarms as pairs of date and time text in a separate eventalarmsinchan2.db file.
 * SQLiteOpenHelper calls onCreate on the first open to build eventalarmtable, and onUpgrade drops
 * and rebuilds it, which loses every stored row. The select, insert and delete methods open
 * nothing themselves: each works on the SQLiteDatabase the caller passes in. Rows are matched by
 * exact string equality on both columns, so callers must format date and time the same way when
 * storing and when looking up.
 */
package jp.mideren.sinchan2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.mideren.sinchan2.util.Logger;

/**
 * アラームの一回のみ保存するデータフロー
 */
public class EventAlarmDatabaseHelper extends SQLiteOpenHelper{
	// データーベースの定義
	private static final String EVENT_ALARM_DB_NAME = "eventalarmsinchan2.db";
	protected static final int DB_VERSION = 1;

	public static final String EVENT_ALARM = "eventalarmtable";

	/**
	 * Date and time have no constraints, so duplicate pairs and NULL values can be stored.
	 */
	private static final String CREATE_TABLE =
			"CREATE TABLE " + EVENT_ALARM + "(" +
					"key INTEGER PRIMARY KEY AUTOINCREMENT,"+
					"date TEXT,"+
					"time TEXT"+")";

	/**
	 * コンテキスト
	 */
	private Context mContext;

	/**
	 * コンストラクタ
	 * @param context
	 */
	public EventAlarmDatabaseHelper(Context context){
		super(context, EVENT_ALARM_DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db){
		Logger.d("");
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		// 旧テーブルを廃棄する
		db.execSQL("DROP TABLE IF EXISTS " + EVENT_ALARM);
		//新テーブル作成
		onCreate(db);
	}

	/***********************************************************************
	* /SELECT
	 ************************************************************************/
	public String eventAlarmSelectDate(SQLiteDatabase db, String date, String dateTime){
		String timeOfTheDay = "";
		Cursor cursor = null;

		try{
			// Matches on the date and time columns and returns the date of the matching row.
			// Returns "" when no row matches.
			cursor = db.query(EVENT_ALARM, new String[] { "time" , "date" }, "date = ? and time = ?", new String[] { date, dateTime }, null, null, null);
			// The WHERE clause fixes date, so any match yields text equal to the date argument.
			// The loop only overwrites it with the same value when rows are duplicated.
			boolean isEof = cursor.moveToFirst();
			while(isEof){
				timeOfTheDay = cursor.getString(cursor.getColumnIndex("date"));
			isEof = cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}

		return timeOfTheDay;
	}

	/***********************************************************************
	* /INSERT
	 ************************************************************************/
	public void eventAlarmInsert(SQLiteDatabase db, String date, String time){
		// 追加するデータをセット
		ContentValues cv = new ContentValues();
		// insert returns the new row ID, or -1 on failure, but the value is dropped. Nothing
		// checks for an existing pair, so inserting the same pair twice makes two rows.
		cv.put("date", date);
		cv.put("time", time);

		// Insertの実行
		db.insert(EVENT_ALARM, "", cv);
	}

	/***********************************************************************
	* /DELETE
	 ************************************************************************/
	public boolean delBydateTime(SQLiteDatabase db, String date, String time)
	{
		boolean result = true;

		try{
			// Removes every row with this exact pair, duplicates included. The result is true even
			// when nothing matched, because the deleted count is ignored; only an exception gives
			// false.
			db.delete(EVENT_ALARM, "date=? and time=?", new String[] { date,time});
		}catch(Exception e){
			result = false;
		}

		return result;
	}

	/**
	 * 全件取得
	 * @param db
	 * @return
	 */
	public String selectAll(SQLiteDatabase db){
		Cursor cursor = null;
		String result = "";
		try{
			// Ordering by the autoincrement key returns rows in the order they were inserted.
			cursor = db.query(EVENT_ALARM, new String[] {"date", "time"}, null, null, null, null, "key ASC");
			// 取得データの読み出し処理
			result = readCursor(cursor);
		}finally{
			cursor.close();
		}
		return result;
	}

	// CursorからのDBデータの読み出し
	private String readCursor(Cursor cursor){
		String str = "";
		int colIndexDate = cursor.getColumnIndex("date");
		int colIndexTime = cursor.getColumnIndex("time");
		// The cursor starts before the first row, so moveToNext visits every row. No rows gives
		// "", and rows (a,b) and (c,d) give " date:a, time:b; date:c, time:d;".
		while(cursor.moveToNext()){
			String date = cursor.getString(colIndexDate);
			String time = cursor.getString(colIndexTime);
			str += " date:"+date + ", time:" + time+";";
		}

		Logger.d("result="+str);
		return str;
	}
}
