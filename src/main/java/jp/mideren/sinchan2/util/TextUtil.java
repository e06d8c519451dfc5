/*
 * Converts between Date, Calendar and formatted strings, creating a SimpleDateFormat per call in
 * the default locale and time zone. The no-argument getters format the current time with a pattern
 * and parse it back, which truncates the fields the pattern omits. Parsers that catch
 * ParseException print the stack trace and return null, or the current time in
 * getDateFromDateString. toCalendar reads fixed character positions chosen by length.
 */
package jp.mideren.sinchan2.util;

import android.annotation.SuppressLint;
import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * テキスト処理クラス.
 *
 */
public class TextUtil {

	/**
	 * 本日の日付を取得（時刻部分は切り捨て）
	 *
	 */
    public static Date getDate(){
    	// Formatting to yyyyMMdd and parsing back yields midnight of today in the default time
    	// zone.
    	SimpleDateFormat sdf_date 	= new SimpleDateFormat("yyyyMMdd");
		String sDateTime 			= sdf_date.format(new Date());
		Date date 					= null;

		try {
			date = sdf_date.parse(sDateTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
    }

    public static Date getDatetime(){
    	// Round-tripping through yyyyMMddHHmmss drops the milliseconds of the current time.
    	SimpleDateFormat sdf_date 	= new SimpleDateFormat("yyyyMMddHHmmss");
		String sDateTime 			= sdf_date.format(new Date());
		Date date 					= null;

		try {
			date = sdf_date.parse(sDateTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
    }

    public static Date getDatetime(String dateTime){
    	SimpleDateFormat sdf_date = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = null;

		try {
			date = sdf_date.parse(dateTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
    }

    public static Date getDate(String date){
    	SimpleDateFormat sdf_date = new SimpleDateFormat("yyyyMMdd");
		Date result = null;

		try {
			result = sdf_date.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
    }

    public static String getDatetimeString(Date date, String format){
    	SimpleDateFormat sdf_date 	= new SimpleDateFormat(format);
		String sDateTime 			= sdf_date.format(date);

		return sDateTime;
    }

    public static Date getDateFromDateString(String date){
    	// Initialised to the current time, so unparseable input returns now rather than null as
    	// getDate(String) does.
    	Date dt = new Date();

    	SimpleDateFormat sdt = new SimpleDateFormat("yyyyMMdd");

		try {
			dt = sdt.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return dt;
    }

    /**
     * 指定された文字列をカレンダーに変換.
     * <p>
     * 日時を strDate に指定する方法は、次の通りです。<br>
     * <ul>
     * <li><code>yyyy-MM-dd HH:mm:ss.SSS</code></li>
     * <li><code>yyyy-MM-dd HH:mm:ss</code></li>
     * <li><code>yyyy-MM-dd HH:mm</code></li>
     * <li><code>yyyy-MM-dd</code></li>
     * </ul>
     * @param strDate 日時を表す文字列
     * @return 日時を表すカレンダー
     */
    public static Calendar toCalendar(final String strDate) {
        String s = String.format(strDate);

        Calendar cal = Calendar.getInstance();
        // Non-lenient, so an out-of-range value such as month 13 or hour 25 makes a later read of
        // the calendar's time throw IllegalArgumentException, not this method.
        cal.setLenient( false );
        int yyyy, MM, dd, HH, mm, ss, SSS, len;

        cal.get( Calendar.HOUR_OF_DAY );
        cal.get( Calendar.MINUTE );
        cal.get( Calendar.SECOND );
        cal.get( Calendar.MILLISECOND );
        // clear resets every field, so the parts not set below stay zero, for example seconds and
        // milliseconds in the 16-character form.
        cal.clear();

        // YYYY-MM-DD 分は必須
        yyyy    = Integer.parseInt( s.substring( 0, 4 ) );
        // The fixed offsets assume the layout yyyy-MM-dd. The characters at indexes 4 and 7 are
        // never checked, and the month becomes Calendar's zero-based value below.
        MM      = Integer.parseInt( s.substring( 5, 7 ) );
        dd      = Integer.parseInt( s.substring( 8, 10 ) );
        cal.set( yyyy, MM-1, dd );

        // 文字列の長さから時分も引き取るか分かる
        // "YYYY-MM-DD { HH:mm:ss.SSS }"
        len = s.length();

        // Length picks the form: 10 is yyyy-MM-dd, 16 adds HH:mm at indexes 11 and 14, 19 adds :ss
        // at 17, and 23 adds .SSS at 20.
        switch( len ){
        case 10:
            // 時刻指定が無い場合は 00:00:00.000 のまま
            break;

        case 16:
            HH = Integer.parseInt( s.substring( 11, 13 ) );
            mm = Integer.parseInt( s.substring( 14, 16 ) );
            cal.set( Calendar.HOUR_OF_DAY   , HH );
            cal.set( Calendar.MINUTE        , mm );
            // ss, SSS は無いのでリセット
            break;

        case 19:
            HH = Integer.parseInt( s.substring( 11, 13 ) );
            mm = Integer.parseInt( s.substring( 14, 16 ) );
            ss = Integer.parseInt( s.substring( 17, 19 ) );
            cal.set( Calendar.HOUR_OF_DAY   , HH );
            cal.set( Calendar.MINUTE        , mm );
            cal.set( Calendar.SECOND        , ss );
            break;

        case 23:
            HH  = Integer.parseInt( s.substring( 11, 13 ) );
            mm  = Integer.parseInt( s.substring( 14, 16 ) );
            ss  = Integer.parseInt( s.substring( 17, 19 ) );
            SSS = Integer.parseInt( s.substring( 20, 23 ) );
            cal.set( Calendar.HOUR_OF_DAY   , HH );
            cal.set( Calendar.MINUTE        , mm );
            cal.set( Calendar.SECOND        , ss );
            cal.set( Calendar.MILLISECOND   , SSS );
            break;

        // Any other length throws here, while a non-digit inside a recognised length throws
        // NumberFormatException from parseInt instead.
        default:
            // 定義されていない長さなので例外
            throw new IllegalArgumentException( "引数の文字列[" + s + "]は日付文字列に変換できません" );
        }
        return cal;
    }



    public static Date convertLocalDateFromUTC(String utcDateString) throws ParseException{

    	SimpleDateFormat sdf 					= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    // Parsing in UTC gives the correct instant; a Date carries no zone, so it shows local time
	    // only once formatted in the default zone. Unparseable text throws ParseException to the
	    // caller.
	    sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

	    Date localDate = sdf.parse(utcDateString);

	    return localDate;
    }

    /**
     * タイムゾーンに設定されている時間を取得する<br>
     * @param :なし
     * @return String 時間[HH:MM]
     */
    @SuppressLint("DefaultLocale")
	public static String getStringTimezone(){
    	Time time = new Time();
		time.setToNow();

    	// Time.month is zero-based, hence the +1.
    	String timezone =  String.format("%04d/%02d/%02d %02d:%02d:%02d", 	time.year,
    			time.month + 1,
    			time.monthDay,
    			time.hour,
    			time.minute,
    			time.second);
    	// Indexes 11 to 15 of yyyy/MM/dd HH:mm:ss hold HH:mm, so only the current local hour and
    	// minute are returned.
    	return timezone.substring(11, 16);

    }
}
