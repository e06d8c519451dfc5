/*
 * Edits one Alarm: the activity's mNowEditAlarm when it is set, which is the same object the main
 * list shows, or a new Alarm when it is null. The snooze, sound and vibe checkboxes write into
 * mAlarm as soon as they change. The time dialog replaces the hour and minute of the alarm time,
 * and the repeat dialog replaces the repeat codes and holiday flag when OK is pressed. The title
 * is copied only when the save button is pressed. Save marks the alarm active, raises
 * mAfterSaveBackFlg and calls saveAlarm, while delete first asks for confirmation. Because edits
 * change mAlarm directly, leaving with the home button does not undo them on that object.
 */
package jp.mideren.sinchan2.fragment;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;

import jp.mideren.sinchan2.HybridTimerActivity;
import jp.mideren.sinchan2.R;
import jp.mideren.sinchan2.data.Alarm;
import jp.mideren.sinchan2.util.Logger;

/**
 * アラーム設定画面
 *
 */
public class AlarmSettingFragment extends Fragment {

	// 曜日の設定値数
	private final int REPEAT_VALUE_CNT = 7;

	private HybridTimerActivity mHybridActivity;
	/**
	 * The alarm under edit; when it came from mNowEditAlarm it is shared with the main list.
	 */
	private Alarm mAlarm;

	private LinearLayout mLayoutSetTime;
	private TextView mTextSetHour;
	private TextView mTextSetMin;
	private EditText mEditTitle;
	private InputMethodManager mInputMethodManager;
	private TextView mTextRepeat;
	private TextView mTextHolidaySet;
	private LinearLayout mLayoutSetRepeat;
	private CheckBox mCheckSnooze;
	private CheckBox mCheckSound;
	private CheckBox mCheckVibe;
	private ImageButton mImgBtnToMain;
	private ImageButton mImgBtnAlarmSet;
	private ImageButton mImgBtnAlarmDel;

	/**
	 * onCreateView
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mHybridActivity = (HybridTimerActivity)getActivity();

		// 編集中のアラームがなければ新規作成
		if (mHybridActivity.mNowEditAlarm == null) {
			// A null mNowEditAlarm means the add row was used, since onResume of the main screen
			// clears it before then.
			mAlarm = new Alarm();
		} else {
			mAlarm = mHybridActivity.mNowEditAlarm;
		}

		View view = inflater.inflate(R.layout.alarm_setting_fragment, container, false);

		//時間設定
		mLayoutSetTime = (LinearLayout) view.findViewById(R.id.lLayoutSetTime);
		mLayoutSetTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Always passes true, so the picker is always shown in 24-hour mode.
				showSetTimeDialog(true);
			}
		});

		// Only HOUR_OF_DAY and MINUTE of the stored millis are shown, in the default time zone;
		// for example 7:05 becomes "07" and "05".
		Calendar alarmCalendar = Calendar.getInstance();
		alarmCalendar.setTimeInMillis(mAlarm.getAlarmTimeMillis());
		int nowHour = alarmCalendar.get(Calendar.HOUR_OF_DAY);
		int nowMin = alarmCalendar.get(Calendar.MINUTE);

		mTextSetHour = (TextView) view.findViewById(R.id.textViewSetHour);
		mTextSetHour.setText(String.format("%02d", nowHour));

		mTextSetMin = (TextView) view.findViewById(R.id.textViewSetMin);
		mTextSetMin.setText(String.format("%02d", nowMin));

		mEditTitle = (EditText) view.findViewById(R.id.editAlarmTitle);
		mEditTitle.setText(mAlarm.getTitle());

		//InputMethodManagerを取得
		mInputMethodManager = (InputMethodManager)mHybridActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		//Enterキーでキーボードを閉じる
		mEditTitle.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				// Only the key-down of ENTER is consumed to hide the keyboard; other keys and
				// events return false, so the EditText handles them as usual.
				if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
					mInputMethodManager.hideSoftInputFromWindow(mEditTitle.getWindowToken(), 0);
					consumed = true;
				}
				return consumed;
			}
		});

		//繰り返し設定
		mLayoutSetRepeat = (LinearLayout) view.findViewById(R.id.lLayoutSetRepeat);
		mLayoutSetRepeat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSetRepeatDialog();
			}
		});

		mTextRepeat = (TextView) view.findViewById(R.id.textAlarmRepeat);
		// The summary text comes from the activity, built from the alarm's repeat code array.
		mTextRepeat.setText(mHybridActivity.getRepeatStringByArray(mAlarm.getRepeatCodeToArray()));

		mTextHolidaySet = (TextView) view.findViewById(R.id.textAlarmHolidaySet);
		if(mAlarm.getHolidayFlgToBoolean()){
			mTextHolidaySet.setText(getString(R.string.TEXT_ALARM_REPEAT_HOLIDAY_ON));
		}else{
			mTextHolidaySet.setText(getString(R.string.TEXT_ALARM_REPEAT_HOLIDAY_OFF));
		}

		//スヌーズ設定
		mCheckSnooze = (CheckBox)view.findViewById(R.id.checkAlarmSnooze);
		mCheckSnooze.setChecked(mAlarm.getSnoozeFlgToBoolean());
		mCheckSnooze.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// These flags change mAlarm at once but are persisted only when saveAlarm runs.
				mAlarm.setSnoozeFlg(isChecked);
			}
		  });

		//音設定
		mCheckSound = (CheckBox)view.findViewById(R.id.checkAlarmSound);
		mCheckSound.setChecked(mAlarm.getSoundFlgToBoolean());
		mCheckSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mAlarm.setSoundFlg(isChecked);
			}
		  });

		//バイブ設定
		mCheckVibe = (CheckBox)view.findViewById(R.id.checkAlarmVibe);
		mCheckVibe.setChecked(mAlarm.getVibeFlgToBoolean());
		mCheckVibe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mAlarm.setVibeFlg(isChecked);
			}
		  });




		//HOMEに戻るボタン
		mImgBtnToMain = (ImageButton) view.findViewById(R.id.imageButtonToMainFragment);
		mImgBtnToMain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHybridActivity.toMain();
			}
		});

		//設定登録ボタン
		mImgBtnAlarmSet = (ImageButton) view.findViewById(R.id.imageButtonAlarmSet);
		mImgBtnAlarmSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The title is read from the field only here, so typed text is not kept on mAlarm
				// unless the alarm is saved.
				mAlarm.setTitle(mEditTitle.getText().toString());
				// Saving always activates the alarm, even if it had been switched off in the list.
				mAlarm.setActiveFlg(true);
				// The flag is raised before saveAlarm, so it is already true while the activity
				// handles the save; the main screen's onResume clears it.
				mHybridActivity.mAfterSaveBackFlg = true;
				mHybridActivity.saveAlarm(mAlarm);

			}
		});

		//設定削除ボタン
		mImgBtnAlarmDel = (ImageButton) view.findViewById(R.id.imageButtonAlarmDelete);
		mImgBtnAlarmDel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 削除確認ダイアログ
				AlertDialog.Builder builder = new AlertDialog.Builder(mHybridActivity);
				builder.setTitle(R.string.TEXT_DELETE_ALARM_TITLE);
				builder.setMessage(R.string.TEXT_DELETE_ALARM_MESSAGE);

				builder.setPositiveButton(R.string.BUTTON_TEXT_OK,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// アラーム削除
								mHybridActivity.mAfterSaveBackFlg=true;
								mHybridActivity.deleteAlarm(mAlarm);
							}
						});
				builder.setNegativeButton(R.string.BUTTON_TEXT_CANCEL,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								// 何もしない
								dialog.dismiss();
							}});
				builder.create().show();

				// This logs when the dialog is opened, not when deletion is confirmed.
				Logger.i(System.currentTimeMillis() + "：ログ時刻");
			}
		});

		return view;
	}

	/**
	 * 時間設定ダイアログを表示
	 * @param is24h
	 */
	private void showSetTimeDialog(final boolean is24h){

		// The picker starts at the alarm's current hour and minute.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(mAlarm.getAlarmTimeMillis());

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);

		final TimePickerDialog tpDialog = new TimePickerDialog(
				mHybridActivity, new TimePickerDialog.OnTimeSetListener() {

					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// The labels use the picked values directly, zero-padded to two digits.
						mTextSetHour.setText(String.format("%02d", hourOfDay));
						mTextSetMin.setText(String.format("%02d", minute));

						// The calendar is rebuilt from the stored millis so the day, seconds and
						// milliseconds are kept and only the hour and minute are replaced; for
						// example 06:30:15 picked as 07:45 becomes 07:45:15 on the same day.
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(mAlarm.getAlarmTimeMillis());
						cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
						cal.set(Calendar.MINUTE, minute);

						mAlarm.setAlarmTimeMillis(cal.getTimeInMillis());
					}
				}, hour, min, is24h);

		tpDialog.show();
	}

	/**
	 * 曜日選択ダイアログを表示
	 */
	private void showSetRepeatDialog(){

		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.alarm_repeatset_dialog,null);
		LinearLayout lLayoutRepeatCheck = (LinearLayout) layout.findViewById(R.id.lLayoutRepeatCheck);

		// There is one box per index 0 to 6, and the index itself is the repeat code passed to
		// getRepeatString and checkRepeatCode.
		final CheckBox[] checkRepeatIds = new CheckBox[REPEAT_VALUE_CNT];

		for (int i = 0; i < REPEAT_VALUE_CNT; i++) {

			checkRepeatIds[i] = new CheckBox(mHybridActivity);
			checkRepeatIds[i].setText(mHybridActivity.getRepeatString(i));
			checkRepeatIds[i].setTextColor(getResources().getColor(R.color.alarm_word_color));
			// Each box starts in the state reported by checkRepeatCode for its index.
			checkRepeatIds[i].setChecked(mAlarm.checkRepeatCode(i));

			setCheckBoxLayoutParams(checkRepeatIds[i]);
			lLayoutRepeatCheck.addView(checkRepeatIds[i]);
		}

		final CheckBox checkBox = (CheckBox)layout.findViewById(R.id.checkAlarmNationalHoliday);
		checkBox.setChecked(mAlarm.getHolidayFlgToBoolean());

		AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
	    builder.setView(layout);
	    builder.setPositiveButton(R.string.BUTTON_TEXT_OK,new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {

	            // Codes are stored as index strings; for example, checking boxes 1 and 3 gives
	            // ["1","3"], and checking none passes an empty list.
	            ArrayList<String> arrayCheckIds = new ArrayList<String>();

	            for (int i = 0; i < REPEAT_VALUE_CNT; i++) {
					if (checkRepeatIds[i].isChecked()) {
						arrayCheckIds.add(String.valueOf(i));
					}
				}
	            // Repeat codes and the holiday flag are written only on OK, so Cancel leaves
	            // mAlarm as it was.
	            mAlarm.setRepeatCodeByArray(arrayCheckIds);
	            mAlarm.setHolidayFlg(checkBox.isChecked());

	    		// Both summaries are rebuilt from mAlarm after the write, the same way as in
	    		// onCreateView.
	    		mTextRepeat.setText(mHybridActivity.getRepeatStringByArray(mAlarm.getRepeatCodeToArray()));

	    		if(mAlarm.getHolidayFlgToBoolean()){
	    			mTextHolidaySet.setText(getString(R.string.TEXT_ALARM_REPEAT_HOLIDAY_ON));
	    		}else{
	    			mTextHolidaySet.setText(getString(R.string.TEXT_ALARM_REPEAT_HOLIDAY_OFF));
	    		}
	            dialog.dismiss();
	        }
	    });
	    builder.setNegativeButton(R.string.BUTTON_TEXT_CANCEL,new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            // 何もしない
	        	dialog.dismiss();
	        }
	    });
	    builder.create().show();
	}

	/**
	 * チェックボックス配置パラメータセット
	 * @param view
	 */
	private static void setCheckBoxLayoutParams(View view){
		// Each box takes the full width of lLayoutRepeatCheck and only the height its content
		// needs.
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onDestroy() {
		// Nothing is released here, because every dialog and listener belongs to the view or the
		// activity.
		super.onDestroy();
	}
}
