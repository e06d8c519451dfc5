/*
 * Reads and writes rows of the alarms table on an SQLiteDatabase supplied by the caller, mapping
 * each row to an Alarm. save inserts when the Alarm has no id and updates by _id otherwise,
 * filling default flags and a sort_num derived from the alarm time. saveAll wraps repeated save
 * calls in one transaction. Every lookup turns rows into Alarm objects through getAlarm, which
 * uses fixed column positions. Errors are logged and returned as false, null, zero or an empty
 * list rather than thrown.
 */
package jp.mideren.sinchan2.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.mideren.sinchan2.data.Alarm;
import jp.mideren.sinchan2.database.DatabaseHelper;
import jp.mideren.sinchan2.util.Logger;

/**
 * アラーム取得・登録Dao
 *
 */
public class AlarmDao {

    /**
     * Handle owned by the caller: no method here opens or closes it, and saveAll and
     * deleteAlarmByCode run their transactions on it.
     */
    private SQLiteDatabase mDatabase;
    private DatabaseHelper mDatabaseHelper;
    private Context mContext;

    /**
     * コンストラクタ
     * @param database DB
     */
    public AlarmDao(SQLiteDatabase database, Context context) {
        this.mDatabase = database;
        this.mDatabaseHelper = new DatabaseHelper(context);
        this.mContext = context;
    }

    /**
     * アラーム登録
     * @param alarm アラーム情報
     * @return true:成功 false:失敗
     */
    public boolean save(Alarm alarm) {

        // created_at and updated_at are stored as text in this pattern, in the device's default
        // time zone.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date sysDate = new Date();

        try {

            Long id = alarm.getId();
            // A new alarm keeps a createdAt the caller already set and otherwise takes now, and
            // both branches stamp updatedAt with the same now. An existing alarm with a null
            // createdAt makes the format below throw, which the generic catch turns into false.
            if (id == null) { // 新規作成
                if (alarm.getCreatedAt() == null) {
                    alarm.setCreatedAt(sysDate);
                }
                alarm.setUpdatedAt(sysDate);
            } else { // 変更
                alarm.setUpdatedAt(sysDate);
            }
            String strCreatedAt = sd.format(alarm.getCreatedAt());
            String strUpdatedAt = sd.format(alarm.getUpdatedAt());

            ContentValues insertValues = new ContentValues();
            insertValues.put("code", alarm.getCode());
            insertValues.put("title", alarm.getTitle());
            insertValues.put("repeat_code", alarm.getRepeatCode());

            // スヌーズ
            if (alarm.getSnoozeFlgToInt() == null) {
                // Unset flags get defaults: snooze, vibration and holiday off (0), sound and
                // active on (1). getActiveAlarmCount counts the rows whose active_flg is 1.
                insertValues.put("snooze_flg", 0);
            } else {
                insertValues.put("snooze_flg", alarm.getSnoozeFlgToInt());
            }

            // サウンドON/OFF
            if (alarm.getSoundFlgToInt() == null) {
                insertValues.put("sound_flg", 1);
            } else {
                insertValues.put("sound_flg", alarm.getSoundFlgToInt());
            }

            // バイブON/OFF
            if (alarm.getVibeFlgToInt() == null) {
                insertValues.put("vibe_flg", 0);
            } else {
                insertValues.put("vibe_flg", alarm.getVibeFlgToInt());
            }

            // 祝日ON/OFF
            if (alarm.getHolidayFlgToInt() == null) {
                insertValues.put("holiday_flg", 0);
            } else {
                insertValues.put("holiday_flg", alarm.getHolidayFlgToInt());
            }

            // ACTIVE
            if (alarm.getActiveFlgToInt() == null) {
                insertValues.put("active_flg", 1);
            } else {
                insertValues.put("active_flg", alarm.getActiveFlgToInt());
            }

            insertValues.put("alarm_time_millis", alarm.getAlarmTimeMillis());

            // sort_num設定
            Calendar cal =  Calendar.getInstance();
            // sort_num is the alarm's local hour and minute as an HHmm integer. For example, 07:05
            // gives the string 0705 and the value 705, and 23:59 gives 2359, so ordering by it
            // sorts by time of day whatever the date.
            cal.setTimeInMillis(alarm.getAlarmTimeMillis());
            String timeStr = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", cal.get(Calendar.MINUTE));
            insertValues.put("sort_num", Integer.valueOf(timeStr));

            insertValues.put("created_at", strCreatedAt);
            insertValues.put("updated_at", strUpdatedAt);

            if (id == null) {
                // insertOrThrow raises SQLException on failure, which is caught below, leaving the
                // id unset and returning false. On success the new row id is written back into the
                // Alarm.
                id = mDatabase.insertOrThrow("alarms", null, insertValues);
                alarm.setId(id);
            } else {
                // The affected-row count is not checked, so an id with no matching row still
                // returns true.
                mDatabase.update("alarms", insertValues, "_id=?", new String[] { String.valueOf(id) });
            }

        } catch (SQLException ex) {
            Logger.e(getClass() + "#save, sql error=" + ex.getMessage() + ", stackTrace=" + ex.getStackTrace());
            for (StackTraceElement ste : ex.getStackTrace()) {
                Logger.e(ste.toString());
            }
            return false;
        } catch (Exception ex) {
            Logger.e(getClass() + "#save, error=" + ex.getMessage());
            return false;
        }

        return true;
    }

    /**
     * アラーム全件登録
     * @param alarms ArrayList<Alarm>
     * @return true:成功 false:失敗
     */
    public boolean saveAll(List<Alarm> alarms) {

        boolean isComplete = false;
        // All saves share one transaction. The first false from save throws and skips
        // setTransactionSuccessful, so endTransaction rolls back every earlier insert and update.
        // Alarms inserted before the failure keep the ids set on them in memory. An empty list
        // commits nothing and returns true.
        mDatabase.beginTransaction();
        try {
            Iterator<Alarm> iterator = alarms.iterator();
            while (iterator.hasNext()) {
                Alarm alarm = iterator.next();
                if (!save(alarm)) {
                    throw new Exception("Alarm save failed code→" + alarm.getCode());
                }
            }

            isComplete = true;
            mDatabase.setTransactionSuccessful();

        } catch (Exception e) {
            Logger.e("AlarmDao saveAll Error →" + e.getMessage());
            e.printStackTrace();
        } finally {
            // エラーが発生した場合はrollbackされる
            mDatabase.endTransaction();
        }

        return isComplete;
    }

    /**
     * アラームすべて取得
     * @return アラーム配列
     */
    public ArrayList<Alarm> findAll(String orderColumn, String order) {

        ArrayList<Alarm> alarmArray = new ArrayList<Alarm>();
        Cursor cursor = null;
        try {
            // orderColumn and order are inserted into the SQL as given, so callers must pass a
            // column of alarms and a direction such as asc or desc.
            String sql = "select * from alarms order by " + orderColumn + " " + order;
            Logger.d("findAll SQL=" + sql);

            cursor = mDatabase.rawQuery(sql, null);

            // On an empty table the cursor is already after the last row, so the loop runs zero
            // times and an empty list is returned.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                alarmArray.add(getAlarm(cursor));
                cursor.moveToNext();
            }

            cursor.close();
            cursor = null;
        } catch (SQLException ex) {
            // On any error the rows read so far are returned, which may be none.
            Logger.e(getClass() + "#findAll, SQLException=" + ex.getMessage() + ", stackTrace=" + ex.getStackTrace());
        } catch (Exception e) {
            Logger.e(getClass() + "#findAll, Exception=" + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return alarmArray;
    }

    /**
     * アラームIDから取得
     * @param id
     * @return 取得Alarm
     */
    public Alarm findById(Long id) {
        Alarm alarm = null;
        Cursor c = null;
        try {
            c = mDatabase.query("alarms", null, "_id=?",
                    new String[] { String.valueOf(id) }, null, null, null);
            // Returns null both when no row has this _id and on error. The finally block closes
            // the cursor again, inside its own catch.
            if (c.getCount() == 0) {
                c.close();
            } else {
                c.moveToFirst();
                alarm = getAlarm(c);
                c.close();
            }
        } catch (Exception e) {
            Logger.e(getClass() + "#findById, error=" + e.getMessage());
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
        return alarm;
    }

    /**
     * アラームコードから取得
     * @param code
     * @return 取得Alarm
     */
    public Alarm findByCode(String code) {
        Alarm alarm = null;
        Cursor c = null;
        try {
            c = mDatabase.query("alarms", null, "code=?",
                    new String[] { code }, null, null, null);
            // If several rows share the code, only the first row the query returns is mapped.
            if (c.getCount() == 0) {
                c.close();
            } else {
                c.moveToFirst();
                alarm = getAlarm(c);
                c.close();
            }
        } catch (Exception e) {
            Logger.e(getClass() + "#findByCode, error=" + e.getMessage());
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
        return alarm;
    }

    /**
     * アラーム全件取得カウント
     * @return 取得カウント
     */
    public int getAllAlarmCount() {
        int c = 0;
        Cursor cursor = null;
        try {

            String sql = "select count(*) from alarms";
            Logger.d("getAllAlarmCount SQL=" + sql);

            cursor = mDatabase.rawQuery(sql, null);

            cursor.moveToFirst();
            // count(*) always yields one row, and 0 is returned both for an empty table and on
            // error.
            c = cursor.getInt(0);
            cursor.close();
            cursor = null;

        } catch (Exception e) {
            Logger.e("AlarmDao#getAllAlarmCount, error=" + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return c;
    }

    /**
     * 有効アラーム件数取得カウント
     * @return 取得カウント
     */
    public int getActiveAlarmCount() {

        int c = 0;
        Cursor cursor = null;
        try {

            String sql = "select count(*) from alarms where active_flg=1";
            Logger.d("getActiveAlarmCount SQL=" + sql);

            cursor = mDatabase.rawQuery(sql, null);

            cursor.moveToFirst();
            c = cursor.getInt(0);
            cursor.close();
            cursor = null;

        } catch (Exception e) {
            Logger.e("AlarmDao#getActiveAlarmCount, error=" + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return c;
    }

    /**
     * アラーム削除(アラームコード)
     * @param  code アラームコード
     * @return true:成功 false:失敗
     */
    public boolean deleteAlarmByCode(String code) {

        // A null code returns false without touching the database.
        if (code != null) {
            Cursor c = null;
            boolean isClose = true;
            // トランザクションを開始
            mDatabase.beginTransaction();
            try {

                String query = "select * from alarms";
                query += " where code = ?";

                c = mDatabase.rawQuery(query, new String[] {code});

                // A code with no row ends the transaction without marking it successful and still
                // returns true, since nothing was deleted.
                if (c.getCount() == 0) {
                    isClose = false;
                    c.close();
                } else {
                    c.close();
                    int cnt = mDatabase.delete("alarms", "code = ?",
                            new String[] { code });

                    // Exactly one row must go. If several share the code, the SQLException skips
                    // setTransactionSuccessful, endTransaction rolls the delete back, and false is
                    // returned.
                    if (cnt != 1) {
                        throw new SQLException("AlarmDao #deleteAlarmByCode affectedRows must be 1. affectedRows=" + cnt);
                    }
                    isClose = false;
                    c = null;
                    // DBコミット
                    mDatabase.setTransactionSuccessful();
                }
            } catch (SQLException e) {
                Logger.e(getClass() + "AlarmDao #deleteAlarmByCode, sql error=" + e.getMessage() + ", stackTrace=" + e.getStackTrace());
                return false;
            } catch (Exception e) {
                Logger.e(getClass() + "AlarmDao #deleteAlarmByCode, error=" + e.getMessage());
                return false;
            } finally {
                // Runs even after the return in either catch, so the transaction is always ended;
                // it commits only if setTransactionSuccessful was reached.
                mDatabase.endTransaction();
                if (c != null && isClose) {
                    try {
                        c.close();
                    } catch (Exception e) {
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * アラーム削除(Alarmオブジェクト)
     * @param  alarm アラーム
     * @return true:成功 false:失敗
     */
    public boolean deleteAlarmByObject(Alarm alarm) {
        if (alarm == null) {
            return false;
        }
        // A null alarm gives false here, and a non-null one with a null code gives false in
        // deleteAlarmByCode.
        return deleteAlarmByCode(alarm.getCode());
    }

    /**
     * アラームセットメソッド
     * @param cursor
     * @return アラーム
     */
    private Alarm getAlarm(Cursor cursor) throws ParseException {
        // Columns are read by fixed positions from Alarm, so these positions must match the column
        // order returned by select * and by query with a null column list.
        Alarm alarm = new Alarm();
        alarm.setId(cursor.getLong(Alarm.COLUMN_INDEX_ID));
        alarm.setCode(cursor.getString(Alarm.COLUMN_INDEX_CODE));
        alarm.setTitle(cursor.getString(Alarm.COLUMN_INDEX_TITLE));
        alarm.setRepeatCode(cursor.getString(Alarm.COLUMN_INDEX_REPEAT_CODE));
        alarm.setSnoozeFlg(cursor.getInt(Alarm.COLUMN_INDEX_SNOOZE_FLG));
        alarm.setSoundFlg(cursor.getInt(Alarm.COLUMN_INDEX_SOUND_FLG));
        alarm.setVibeFlg(cursor.getInt(Alarm.COLUMN_INDEX_VIBE_FLG));
        alarm.setHolidayFlg(cursor.getInt(Alarm.COLUMN_INDEX_HOLIDAY_FLG));
        alarm.setActiveFlg(cursor.getInt(Alarm.COLUMN_INDEX_ACTIVE_FLG));
        alarm.setAlarmTimeMillis(cursor.getLong(Alarm.COLUMN_INDEX_ALARM_TIME_MILLIS));
        alarm.setSortNum(cursor.getInt(Alarm.COLUMN_INDEX_SORT_NUM));
        // The timestamps are passed on as their stored text. The method is declared to throw
        // ParseException, which findAll, findById and findByCode catch as a general Exception.
        alarm.setCreatedAt(cursor.getString(Alarm.COLUMN_INDEX_CREATED_AT));
        alarm.setUpdatedAt(cursor.getString(Alarm.COLUMN_INDEX_UPDATED_AT));

        return alarm;
    }
}
