/*
 * Holds one alarm's settings in memory, along with the column names and column positions of the
 * alarms table that DatabaseHelper builds from them. The five flags are Integer fields: their
 * boolean getters read only 1 as true, and their boolean setters write 1 or 0. Repeat days are
 * kept as one comma-joined string. Two setRepeatCodeByArray overloads build that string, and
 * getRepeatCodeToArray and checkRepeatCode split it back. The constructor fills every field except
 * ID, title and the two dates from the current clock. isScheduleAction compares the alarm time
 * with the current time to the minute.
 */
package jp.mideren.sinchan2.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import jp.mideren.sinchan2.util.TextUtil;

public class Alarm {
	// アラームテーブル定義
	public static final String TABLE_NAME = "alarms";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CODE = "code";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_REPEAT_CODE = "repeat_code";
	public static final String COLUMN_SNOOZE_FLG = "snooze_flg";
	public static final String COLUMN_SOUND_FLG = "sound_flg";
	public static final String COLUMN_VIBE_FLG = "vibe_flg";
	public static final String COLUMN_HOLIDAY_FLG = "holiday_flg";
	public static final String COLUMN_ACTIVE_FLG = "active_flg";
	public static final String COLUMN_ALARM_TIME_MILLIS = "alarm_time_millis";
	public static final String COLUMN_SORT_NUM = "sort_num";
	public static final String COLUMN_CREATED_AT = "created_at";
	public static final String COLUMN_UPDATED_AT = "updated_at";

	/**
	 * Positions 0 to 12 follow the order of the column names above, so they are only valid for a
	 * cursor whose projection lists the columns in that same order.
	 */
	public static final int COLUMN_INDEX_ID = 0;
	public static final int COLUMN_INDEX_CODE = 1;
	public static final int COLUMN_INDEX_TITLE = 2;
	public static final int COLUMN_INDEX_REPEAT_CODE = 3;
	public static final int COLUMN_INDEX_SNOOZE_FLG = 4;
	public static final int COLUMN_INDEX_SOUND_FLG = 5;
	public static final int COLUMN_INDEX_VIBE_FLG = 6;
	public static final int COLUMN_INDEX_HOLIDAY_FLG = 7;
	public static final int COLUMN_INDEX_ACTIVE_FLG = 8;
	public static final int COLUMN_INDEX_ALARM_TIME_MILLIS = 9;
	public static final int COLUMN_INDEX_SORT_NUM = 10;
	public static final int COLUMN_INDEX_CREATED_AT = 11;
	public static final int COLUMN_INDEX_UPDATED_AT = 12;

	/**
	 * The fields are boxed types: mId, mTitle, mCreatedAt and mUpdatedAt stay null until their
	 * setters run, and the constructor sets all the others.
	 */
	private Long mId;			// ID
	private String mCode;		// 唯一有効なアラームコード
	private String mTitle;		// アラームのタイトル
	private String mRepeatCode; // 繰り返すアラームコード ,カンマ区切りの文字列
	private Integer mSnoozeFlg;	// スヌーズをするかしないかを真偽値に
	private Integer mSoundFlg;	// 音の有無を真偽値に
	private Integer mVibeFlg;	// バイブの有無を真偽値に
	private Integer mHolidayFlg;// 祝日を鳴らすかどうかを真偽値に
	private Integer mActiveFlg;	// アラームの動作フラグ有効か否かの真偽値に
	private Long mAlarmTimeMillis; // アラームの時間関係をすべてミリ秒に直したもの
	private Integer mSortNum;	// 表示のソート用
	private Date mCreatedAt;	// 作成日時
	private Date mUpdatedAt;	// 最終更新日時

	/**
	 * コンストラクタ
	 */
	public Alarm() {
		// 現在時刻から、唯一のアラームコードの生成を行って重複を防ぐ
		String unique_code = TextUtil.getDatetimeString(new Date(), "HHmmssS");

		// 初期のアラーム設定をセット
		mCode = unique_code;
		// An empty repeat code means no repeat days, and getRepeatCodeToArray returns null for it
		// instead of an empty array.
		mRepeatCode = "";
		mSnoozeFlg = 0;
		mSoundFlg = 1;
		mVibeFlg = 1;
		mHolidayFlg = 1;
		mActiveFlg = 1;
		// The alarm time starts at the moment of construction, so a new alarm passes
		// isScheduleAction until the current minute ends.
		mAlarmTimeMillis = System.currentTimeMillis();

		// HOUR_OF_DAY runs 0 to 23 and MINUTE 0 to 59, so the sort number stays between 0 and 2359
		// and sorting it orders alarms by time of day.
		Calendar cal = Calendar.getInstance();
		// 現在の時と分をHHmmの数にしてソート番号にする
		int d1 = cal.get(Calendar.HOUR_OF_DAY);
		int d2 = cal.get(Calendar.MINUTE);
		// The sort number is the time of day as HHmm, as AlarmDao stores it: 10:05 gives 1005 and
		// 05:10 gives 510.
		mSortNum = d1 * 100 + d2;
	}

	/**
	 * テスト用のアラームセット
	 */
	public void setSampleAlarm(){
		// Only the title and the time change here; the other fields keep the constructor defaults.
		// nextInt(100) makes the title suffix 0 to 99.
		Random rnd = new Random();
		setTitle("テストアラーム:" + rnd.nextInt(100));
		setAlarmTimeMillis(System.currentTimeMillis());
	}

	/**
	 * アラームコードの存在チェック
	 * @param repeat_id
	 * @return
	 */
	public boolean checkRepeatCode(int repeat_id){
		// Compares the decimal text of repeat_id with each split element by exact string match.
		// For "0,1,2" and 2, "2" is found and the result is true. For "0, 2", the element is " 2"
		// and does not match. An empty or null code gives false.
		boolean exists = false;

		// アラームコードのリスト
		String[] repeat_ids = getRepeatCodeToArray();

		if(repeat_ids != null && Arrays.asList(repeat_ids).contains(String.valueOf(repeat_id))){
			exists = true;
		}
		return exists;
	}

	/**
	 * ID
	 */
	public Long getId() {
		return mId;
	}
	public void setId(Long id) {
		this.mId = id;
	}

	/**
	 * 唯一のアラームコード
	 */
	public String getCode(){
		return mCode;
	}
	public void setCode(String code){
		this.mCode = code;
	}

	/**
	 * アラームのタイトル
	 * @return
	 */
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	/**
	 * 繰り返すアラームコード
	 */
	public String getRepeatCode() {
		return mRepeatCode;
	}

	/**
	 * カンマ区切りの文字列を配列に直したものを返却する
	 * @return
	 */
	public String[] getRepeatCodeToArray(){
		// split drops trailing empty strings, so "0,1," gives ["0","1"], but ",1" gives ["","1"].
		String[] results = null;

		// アラームコードの中身が空ではない事をチェック
		if(mRepeatCode != null && !mRepeatCode.equals("")){
			// カンマで区切りを行う
			results = mRepeatCode.split(",");
		}

		return results;
	}
	public void setRepeatCode(String repeat_code) {
		this.mRepeatCode = repeat_code;
	}

	/**
	 * アラームコードを配列から直接代入するもの(String型)
	 * @param repeat_codes
	 */
	public void setRepeatCodeByArray(String[] repeat_codes){
		// 配列からカンマ区切りに変換 ex. 0,1,2
		StringBuilder builder = new StringBuilder();
		// A null array gives "". Elements are joined as they are, with no trimming or filtering,
		// so {"0","1","2"} becomes "0,1,2". A null element appends the text "null".
		if(repeat_codes != null){
			for (int i = 0; i < repeat_codes.length; i++) {
				if(i > 0){
					builder.append(",");
				}
				builder.append(repeat_codes[i]);
			}
		}

		this.mRepeatCode = builder.toString();
	}

	/**
	 * ArrayListからカンマ区切りの文字列に変換して代入する
	 * @param repeat_codes
	 */
	public void setRepeatCodeByArray(ArrayList<String> repeat_codes){
		// Only the first element is tested for "": an empty list, or one that starts with "",
		// clears the code. Otherwise every item gets a trailing comma and the last one is cut off,
		// so ["1","3"] goes through "1,3," to "1,3".
		if(repeat_codes != null && repeat_codes.size() >=1 && !repeat_codes.get(0).equals("")){
			// カンマ区切りを行う
			StringBuilder builder = new StringBuilder();
			for (String item : repeat_codes) {
				builder.append(item).append(",");
			}

			// 切り出し+文字列に代入
			this.mRepeatCode = builder.substring(0, builder.length() - 1);
		} else {
			this.mRepeatCode = "";
		}
	}

	/**
	 * スヌーズをするかしないかを真偽値に
	 */
	public Integer getSnoozeFlgToInt(){
		return this.mSnoozeFlg;
	}
	/**
	 * Any value other than 1, such as 2 or -1 stored through the Integer setter, reads as false. A
	 * null flag throws NullPointerException when it is unboxed. The same holds for the other four
	 * flag getters.
	 */
	public boolean getSnoozeFlgToBoolean(){
		return this.mSnoozeFlg == 1;
	}
	public void setSnoozeFlg(Integer snoozeFlg){
		this.mSnoozeFlg = snoozeFlg;
	}
	/**
	 * Writing only 1 or 0 keeps the stored value in step with what the boolean getter and the
	 * INTEGER NOT NULL column expect.
	 */
	public void setSnoozeFlg(boolean snoozeFlg){
		if(snoozeFlg){
			this.mSnoozeFlg = 1;
		} else {
			this.mSnoozeFlg = 0;
		}
	}

	/**
	 * 音の有無を真偽値に
	 */
	public Integer getSoundFlgToInt(){
		return this.mSoundFlg;
	}
	public boolean getSoundFlgToBoolean(){
		return this.mSoundFlg == 1;
	}
	public void setSoundFlg(Integer soundFlg){
		this.mSoundFlg = soundFlg;
	}
	public void setSoundFlg(boolean soundFlg){
		if(soundFlg){
			this.mSoundFlg = 1;
		} else {
			this.mSoundFlg = 0;
		}
	}

	/**
	 * バイブの有無を真偽値に
	 */
	public Integer getVibeFlgToInt(){
		return this.mVibeFlg;
	}
	public boolean getVibeFlgToBoolean(){
		return this.mVibeFlg == 1;
	}
	public void setVibeFlg(Integer vibeFlg){
		this.mVibeFlg = vibeFlg;
	}
	public void setVibeFlg(boolean vibeFlg){
		if(vibeFlg){
			this.mVibeFlg = 1;
		} else {
			this.mVibeFlg = 0;
		}
	}

	/**
	 * 祝日を鳴らすかどうかを真偽値に
	 */
	public Integer getHolidayFlgToInt(){
		return this.mHolidayFlg;
	}
	public boolean getHolidayFlgToBoolean(){
		return this.mHolidayFlg == 1;
	}
	public void setHolidayFlg(Integer holidayFlg){
		this.mHolidayFlg = holidayFlg;
	}
	public void setHolidayFlg(boolean holidayFlg){
		if(holidayFlg){
			this.mHolidayFlg = 1;
		} else {
			this.mHolidayFlg = 0;
		}
	}

	/**
	 * アラームの動作フラグ有効か否かの真偽値に
	 */
	public Integer getActiveFlgToInt(){
		return this.mActiveFlg;
	}
	public boolean getActiveFlgToBoolean(){
		return this.mActiveFlg == 1;
	}
	public void setActiveFlg(Integer activeFlg){
		this.mActiveFlg = activeFlg;
	}
	public void setActiveFlg(boolean activeFlg){
		if(activeFlg){
			this.mActiveFlg = 1;
		} else {
			this.mActiveFlg = 0;
		}
	}

	/**
	 * アラームの時間関係をミリ秒に直したもの
	 * @return
	 */
	public Long getAlarmTimeMillis(){
		return mAlarmTimeMillis;
	}
	public void setAlarmTimeMillis(Long alarmTimeMillis){
		this.mAlarmTimeMillis = alarmTimeMillis;
	}

	/**
	 * 表示のソート用
	 * @return
	 */
	public Integer getSortNum() {
		return mSortNum;
	}
	public void setSortNum(Integer mSortNum) {
		this.mSortNum = mSortNum;
	}

	/**
	 * 作成日時
	 */
	public Date getCreatedAt() {
		return mCreatedAt;
	}
	/**
	 * Uses the same pattern that setCreatedAt(String) parses, so text from this getter can be read
	 * back by that setter.
	 */
	public String getCreatedAtString() {
		String dateString = TextUtil.getDatetimeString(mCreatedAt,
				"yyyy-MM-dd HH:mm:ss");
		return dateString;
	}
	public void setCreatedAt(Date createdAt) {
		this.mCreatedAt = createdAt;
	}
	/**
	 * SimpleDateFormat parses in the default time zone and throws ParseException when the text's
	 * start does not match the pattern. A new formatter is made per call, so nothing is shared
	 * between threads.
	 */
	public void setCreatedAt(String created_at) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.mCreatedAt = sdf.parse(created_at);
	}

	/**
	 * 最終更新日時
	 */
	public Date getUpdatedAt() {
		return mUpdatedAt;
	}
	public String getUpdatedAtString() {
		String dateString = TextUtil.getDatetimeString(mUpdatedAt,
				"yyyy-MM-dd HH:mm:ss");
		return dateString;
	}
	public void setUpdatedAt(Date updatedAt) {
		this.mUpdatedAt = updatedAt;
	}
	/**
	 * Same parsing rules as setCreatedAt(String).
	 */
	public void setUpdatedAt(String updated_at) throws ParseException{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		this.mUpdatedAt = sdf.parse(updated_at);
	}

	/**
	 * アクションが出るタイミングかをチェック
	 * @return
	 */
	public boolean isScheduleAction(){

		// 現在の時間を取得
		SimpleDateFormat sdf=new SimpleDateFormat("HH:mm");
		// Both times are formatted as HH:mm in the default time zone, so the date and seconds are
		// ignored. An alarm stored for 07:30 on any day matches for the whole current minute from
		// 07:30:00 to 07:30:59.
		Date nowDate=new Date();
		String nowTime=sdf.format(nowDate);

		// アラームの時間を取得
		Date almDate=new Date(mAlarmTimeMillis);
		// A null mAlarmTimeMillis throws NullPointerException when it is unboxed for the Date
		// constructor.
		String sch=sdf.format(almDate);

		// 比較して返す
		return nowTime.equals(sch);
	}
}
