/*
 * ArrayAdapter that binds each Alarm to an alarm_list_row view, showing the title, the HH:mm time,
 * a repeat-day summary, holiday on/off text and a checkbox for the active state. Tapping the
 * checkbox flips the Alarm's own active flag between 1 and 0 and hands that same object to the
 * AlarmSettingFlgChangeListener given at construction. The repeat summary maps day codes 0
 * (Monday) to 6 (Sunday) onto string resources.
 */
package jp.mideren.sinchan2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.mideren.sinchan2.R;
import jp.mideren.sinchan2.data.Alarm;

/**
 * アラーム一覧用アダプタ。
 */
public class AlarmAdapter extends ArrayAdapter<Alarm>{

	/** このアダプタに使用されるレイアウトインフレータ */
	private LayoutInflater mInflater;

	/**このアダプタを生成したアクティビティの画面データ */
	private Context mContext;

	/** 表示させる内容データ */
	private ArrayList<Alarm> mItems;

	/** アラーム有効/無効が変更されたことを通知するリスナー */
	private AlarmSettingFlgChangeListener mAlarmSettingFlgChangeListener;

	/**
	 * コンストラクタ。
	 * @param context アクティビティの画面情報
	 * @param textViewResourceId スーパークラスに渡すリソースID
	 * @param objects 描画させるアラームのデータセット
	 * @param listener アラームの有効/無効が変更されたことを通知するリスナー
	 */
	public AlarmAdapter(Context context, int textViewResourceId, ArrayList<Alarm> objects,
			AlarmSettingFlgChangeListener listener) {
		super(context, textViewResourceId, objects);
		this.mContext = context;
		// This is the same list passed to super, so getView reads exactly the items the
		// ArrayAdapter holds.
		this.mItems = objects;
		this.mAlarmSettingFlgChangeListener = listener;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){

		// A recycled row still carries the previous row's content and click listener. Each field
		// below is set again, and the listener is replaced.
		View view = convertView;

		if(view == null){
			// 再利用できるviewがない場合のみ生成する
			view = mInflater.inflate(R.layout.alarm_list_row, null);
		}

		// A null entry skips all binding and returns the view as it is.
		final Alarm alarm_item = mItems.get(position);

		if (alarm_item == null) {
			// アラームが存在しないときは表示しない
			return view;
		}

		// アラームタイトルの表示
		TextView textTitle = (TextView)view.findViewById(R.id.textListAlarmTitle);
		if (alarm_item.getTitle() != null) {
			textTitle.setText(alarm_item.getTitle());
		} else {
			textTitle.setText("");
		}

		// アラーム時刻の表示
		TextView textTime = (TextView)view.findViewById(R.id.textListAlarmTime);
		// "HH" is the 24-hour clock in the default time zone, so an alarm at 7:30 pm shows as
		// "19:30".
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		Date date = new Date(alarm_item.getAlarmTimeMillis());
		textTime.setText(sdf.format(date));

		// アラームの繰返し指定の表示
		TextView textRepeat = (TextView)view.findViewById(R.id.textListAlarmRepeat);
		// An empty, single-day, all-seven or partial set of codes each produces a different
		// summary, as handled in getRepeatStringByArray.
		textRepeat.setText(getRepeatStringByArray(alarm_item.getRepeatCodeToArray()));

		// アラームの休日設定の表示
		TextView textHolidaySet = (TextView)view.findViewById(R.id.textListAlarmHolidaySet);
		if (alarm_item.getHolidayFlgToBoolean()) {
			textHolidaySet.setText(mContext.getResources().
					getText(R.string.TEXT_ALARM_REPEAT_HOLIDAY_ON));
		} else {
			textHolidaySet.setText(mContext.getResources().
					getText(R.string.TEXT_ALARM_REPEAT_HOLIDAY_OFF));
		}

		CheckBox checkSetting = (CheckBox)view.findViewById(R.id.checkAlarmListSetting);
		// setChecked does not trigger an OnClickListener, so binding the state here cannot toggle
		// the alarm by mistake.
		checkSetting.setChecked(alarm_item.getActiveFlgToBoolean());

		// A new listener is attached on every bind. It captures the final alarm_item, so a reused
		// checkbox always acts on the alarm currently shown.
		checkSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 有効/無効切り替え
				if (alarm_item.getActiveFlgToBoolean()) {
					// The toggle follows the model's flag, not the checkbox's new checked state.
					// For example, an active alarm (flag 1) becomes 0.
					alarm_item.setActiveFlg(0);
				} else {
					alarm_item.setActiveFlg(1);
				}
				// リスナで変更されたことを通知
				mAlarmSettingFlgChangeListener.onAlarmSettingFlgChange(alarm_item);
			}
		});

		return view;
	}

	/**
	 * 繰り返しの日数指定に合わせて、表示に使用する文字列を取得する
	 * @param repeat_codes 繰り返しさせる日数を表す値の配列
	 * @return 1つも値が無い場合　　　　　　　＝->"繰り返しなし"<br>
	 * 7つ値がある場合　　　　　　　　　　＝->"毎日"<br>
	 * それ以外(1,2,3,4,5,または6つ)の場合＝->"月,火"など<br>
	 */
	public String getRepeatStringByArray(String[] repeat_codes){
		// Three cases: no repeat, every day, or a comma-joined list of day names.
		String result = "";
		// "No repeat" covers null, an empty array, or a first element of "" (the single empty
		// element produced by splitting an empty string).
		if(repeat_codes == null || repeat_codes.length < 1 || repeat_codes[0].equals("")){
			// 繰り返しが無いときは"繰り返しなし"
			result = mContext.getString(R.string.TEXT_ALARM_REPEAT_NONE);
		}else if(repeat_codes.length == 7){
			// 全てにチェックならば"毎日"
			result = mContext.getString(R.string.TEXT_ALARM_REPEAT_EVERY_DAY);
		}else {
			// それ以外(１つから６つ)

			//曜日文字列のリストに変換
			StringBuilder builder = new StringBuilder();

			// Each code must parse as an integer, because Integer.valueOf throws
			// NumberFormatException otherwise. For example, {"0","4"} becomes TEXT_MONDAY + "," +
			// TEXT_FRIDAY + ",".
			for(String repeat_code : repeat_codes){
				// The loop runs at least once in this branch, so the trailing comma removed next
				// always exists.
				builder.append(getRepeatStringWord(Integer.valueOf(repeat_code))).append(",");
			}
			// 末尾カンマを除去
			result = builder.substring(0, builder.length() - 1);
		}

		return result;
	}

	/**
	 * The code indexes the array directly, so it must lie between 0 and 6.
	 */
	private String getRepeatStringWord(Integer repeat_code){
		String word_result = "";
		if(repeat_code != null){
			 // 0(月曜)～6(日曜)の値を曜日文字列に変換する
			String str_list[] = new String[] {
						mContext.getResources().getString(R.string.TEXT_MONDAY),
						mContext.getResources().getString(R.string.TEXT_TUESDAY),
						mContext.getResources().getString(R.string.TEXT_WEDNESDAY),
						mContext.getResources().getString(R.string.TEXT_THURSDAY),
						mContext.getResources().getString(R.string.TEXT_FRIDAY),
						mContext.getResources().getString(R.string.TEXT_SATURDAY),
						mContext.getResources().getString(R.string.TEXT_SUNDAY),
			};
			word_result = str_list[repeat_code];
		}

		return word_result;

	}

	 /** アラーム有効/無効の変更時に通知する */
	public interface AlarmSettingFlgChangeListener {
		/**
		 * Receives the same Alarm instance whose active flag has just been flipped, so the
		 * listener sees the new value.
		 */
		public void onAlarmSettingFlgChange(Alarm alarm);
	}
}
