/*
 * Decides whether today is a holiday from a JSON list of dates. isHoliday takes the JSON saved in
 * preferences, or the bundled holidays.json asset if none is saved. It parses the JSON into
 * per-year date maps and looks up today's yyyy-MM-dd string. requestHoliday checks a stored
 * next-check date. When that date is due, missing or unreadable, it starts a background download
 * whose non-null response replaces the saved JSON, and it schedules the next check. The static
 * keys and encoding are read from the application's resources when the class loads, so the
 * application instance must already exist.
 */
package jp.mideren.sinchan2.holiday;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import jp.mideren.sinchan2.R;
import jp.mideren.sinchan2.Sinchan2Application;
import jp.mideren.sinchan2.util.Logger;
import jp.mideren.sinchan2.util.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HolidayManager {

	/**
	 * ストレージ上のホリデーファイル読み込み時文字コード.
	 */
	private static final String ENCODING = 
			Sinchan2Application.getInstance().getApplicationContext().getResources()
			.getString(R.string.ENCODING_HOLIDAY_JSON);
	
	/**
	 * ホリデー情報配列のプリファレンスキー.
	 */
	private static final String SP_KEY = 
			Sinchan2Application.getInstance().getApplicationContext().getResources()
			.getString(R.string.CONFIG_KEY_HOLIDAYS);
	
	/**
	 * 次回更新予定日のプリファレンスキー.
	 */
	private static final String SP_KEY_NEXTDATE = 
			Sinchan2Application.getInstance().getApplicationContext().getResources()
			.getString(R.string.CONFIG_KEY_HOLIDAYS_NEXTDATE);
	
	/**
	 * 最終更新日のプリファレンスキー.
	 */
	private static final String SP_KEY_LASTDATE = 
			Sinchan2Application.getInstance().getApplicationContext().getResources()
			.getString(R.string.CONFIG_KEY_HOLIDAYS_LASTDATE);
	
	/**
	 * 日付フォーマット.(yyyy-MM-dd)
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Reads the stored next-check date and downloads fresh holiday JSON when it is due.
	 */
	public void requestHoliday(){
		Sinchan2Application app = Sinchan2Application.getInstance();
		Context context = app.getApplicationContext();
		SharedPreferences sp = app.getSharedPreferences();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

		Calendar calNow = Calendar.getInstance();
		Calendar calNext = Calendar.getInstance();
		Boolean reqFlag = false;
		try {
			// A missing or unparsable stored date falls into the catch below and forces a request.
			calNext.setTime(sdf.parse(sp.getString(SP_KEY_NEXTDATE,null)));
			Logger.d("requestHoliday Now [" + sdf.format(calNow.getTime()) + "] Next [" + sdf.format(calNext.getTime()) + "]");
			// The parsed date is midnight of the scheduled day, so a request fires on that day
			// itself, not only after it.
			if(calNext.before(calNow)){
				reqFlag = true;
			}
		} catch (Exception e){
			reqFlag = true;
		}

		if(reqFlag){
			String domain = context.getResources().getString(R.string.HOLIDAY_SERVER_DOMAIN);
			String path = context.getResources().getString(R.string.HOLIDAY_SERVER_PATH);
			String port = context.getResources().getString(R.string.HOLIDAY_SERVER_PORT);
			String scheme = context.getResources().getString(R.string.HOLIDAY_SERVER_SCHEME);
			// The URL is assembled as scheme + domain + ":" + port + path from resources.
			String url = scheme + domain + ":" + port + path;

			Logger.d("requestHoliday exec HolidayRequestTask");
			HolidayRequestTask task = new HolidayRequestTask();
			task.execute(url);

			Random rnd = new Random();
			calNext.setTime(calNow.getTime());
			// nextInt(10) yields 0 to 9, so the next check is 30 to 39 days from now.
			calNext.add(Calendar.DATE, rnd.nextInt(10) + 30); //30～39日後

			// Both dates are saved as soon as the task starts, whatever the download's outcome.
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(SP_KEY_LASTDATE, sdf.format(calNow.getTime()));
			editor.putString(SP_KEY_NEXTDATE, sdf.format(calNext.getTime()));
			editor.commit();
		}
	}

	/**
	 * 本日が"holidays.json"に定義される休日に該当するかどうか判定します。
	 * 
	 * @return 本日が休日の場合はtrue、そうでない場合、falseを返します。
	 * @throws Throwable 
	 */
	public boolean isHoliday() throws Throwable {
		// Reads the JSON, builds the lookup structure and checks today's date against it.
		String json = getHolidayJSON();
		HolidayStruct holidays = createHolidayStructFromJSON(json);
		boolean ret = holidays.isHoliday();
		return ret;
	}

	/**
	 * プリファレンスに保存された休日情報json文字列を取得します。
	 * 保存されていない場合、assetsの"holidays.json"から読み込みます。
	 * 
	 * @return 休日情報json文字列
	 * @throws IOException
	 */
	private String getHolidayJSON() throws IOException {
		Sinchan2Application app = Sinchan2Application.getInstance();
		Context context = app.getApplicationContext();
		SharedPreferences sp = app.getSharedPreferences();
		// The downloaded JSON takes precedence; the asset is read only while nothing is saved.
		String json = sp.getString(SP_KEY, null);
		if(json == null){
			AssetManager assets = context.getAssets();
			InputStream in = null;
	
			try {
				String jsonPath = "holidays.json";
				in = assets.open(jsonPath);
				int size = in.available();
				byte[] buf = new byte[size];
				in.read(buf);
				// The asset's bytes are decoded with the charset named in resources.
				json = new String(buf, ENCODING);
			} finally {
				in.close();
			}
		}
		return json;
	}

	/**
	 * json形式の休日情報を文字列形式で指定し、休日情報を構造体に読み込みます。
	 * 
	 * @param json
	 *            休日情報json文字列
	 * @return 休日情報構造体
	 * @throws JSONException
	 */
	private HolidayStruct createHolidayStructFromJSON(String json)
			throws JSONException {
		HolidayStruct holidays = new HolidayStruct();

		JSONObject jo = new JSONObject(json);
		// The JSON must be an object with a "holidays" array of objects carrying "holiday" and
		// "holiday_name". If any of these is absent, a JSONException propagates to isHoliday.
		JSONArray ja = jo.getJSONArray("holidays");

		for (int i = 0; i < ja.length(); i++) {
			jo = ja.getJSONObject(i);
			String holiday = jo.getString("holiday");
			String holidayName = jo.getString("holiday_name");
			holidays.putHoliday(holiday, holidayName);
		}
		return holidays;
	}

	/**
	 * Performs the GET on a background thread. onPostExecute saves the body on the main thread,
	 * and a null response leaves the saved JSON unchanged.
	 */
	private static class HolidayRequestTask extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... params) {
			String url = params[0];
			return url == null ? null : NetworkUtil.doGetString(url);
		}
		protected void onPostExecute(String response) {
			if(response != null){
				// レスポンスをプリファレンスに保存します。
				Sinchan2Application app = Sinchan2Application.getInstance();
				SharedPreferences sp = app.getSharedPreferences();
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(SP_KEY, response);
				editor.commit();
			}
		}
	}

	/**
	 * 休日マップです。 JSONから休日を構造体にします。
	 */
	private static final class HolidayStruct {
		/**
		 * Maps year to (date to name); both levels are TreeMaps, so iteration is sorted.
		 */
		private Map<String, Map<String, String>> holidays = null;

		private HolidayStruct() {
			this.holidays = new TreeMap<String, Map<String, String>>();
		}

		private void putHoliday(String holiday, String holidayName) {
			Map<String, String> holidays;
			// The year key is the first four characters, e.g. "2020-01-01" gives "2020".
			String year = holiday.substring(0, 4);
			if (!this.holidays.containsKey(year)) {
				holidays = new TreeMap<String, String>();
				this.holidays.put(year, holidays);
			} else {
				holidays = this.holidays.get(year);
			}
			holidays.put(holiday, holidayName);
		}

		private boolean containsDate(String date) {
			String year = date.substring(0, 4);
			Map<String, String> holidays = this.holidays.get(year);
			// A year with no entries has no inner map, and it yields false rather than a lookup.
			return holidays != null ? holidays.containsKey(date) : false;
		}

		private boolean isHoliday() {
			// Today is formatted in the device's default time zone with the same yyyy-MM-dd
			// pattern as the JSON keys. A match requires identical strings.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.JAPAN);
			String date = sdf.format(new Date());
			boolean ret = this.containsDate(date);
			return ret;
		}
		@Override
		public String toString() {
			// Lists entries by year, then by date, one "date:name" per line.
			StringBuilder sb = new StringBuilder("");
			for (String year : holidays.keySet()) {
				Map<String, String> map = holidays.get(year);
				for (String date : map.keySet()) {
					String name = map.get(date);
					sb.append(date + ":" + name + "\n");
				}
			}
			return sb.toString();
		}
	}
}
