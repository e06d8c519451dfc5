/*
 * Shows the saved alarms in a list, a marker that appears while any alarm is active, an embedded
 * web page and a row for adding an alarm. Tapping a list row puts that alarm in the activity's
 * mNowEditAlarm and opens the setting screen. The add row opens the same screen with no alarm
 * selected, but only while the alarm count is below Common.MAX_ALARM_SET_COUNT. A progress dialog
 * is kept on the application object. It is created in onCreateView, shown and dismissed by the
 * WebViewClient callbacks, and cleared in onDestroy. loadWebView starts the first page load. After
 * that load finishes, onResume reloads the page each time and also rebuilds the list from the
 * activity.
 */
package jp.mideren.sinchan2.fragment;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.mideren.sinchan2.CustomProgressDialog;
import jp.mideren.sinchan2.HybridTimerActivity;
import jp.mideren.sinchan2.R;
import jp.mideren.sinchan2.Sinchan2Application;
import jp.mideren.sinchan2.adapter.AlarmAdapter;
import jp.mideren.sinchan2.common.Common;
import jp.mideren.sinchan2.data.Alarm;
import jp.mideren.sinchan2.util.Logger;

public class AlarmMainFragment extends Fragment implements AlarmAdapter.AlarmSettingFlgChangeListener {

	private HybridTimerActivity mHybridActivity;

	private AlarmAdapter mAlarmAdapter;
	private ListView mListViewAlarmSettingList;
	private ImageView mImgAlarmMark;

	private FrameLayout mWebShinchanImage;
	private WebView mWebViewImage;

	// 一度ページの読み込みが終わったかのフラグ
	private boolean mIsReload = false;

	private LinearLayout mLayoutAddAlarm;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Logger.d("onCreateView");

		mHybridActivity = (HybridTimerActivity) getActivity();

		View view = inflater.inflate(R.layout.alarm_main_fragment, container,
				false);

		mImgAlarmMark = (ImageView) view.findViewById(R.id.imageAlarmMark);

		// The adapter starts empty and is filled by initAdapter in onResume; passing this fragment
		// as the listener routes row flag toggles to onAlarmSettingFlgChange.
		mAlarmAdapter = new AlarmAdapter(mHybridActivity, R.layout.alarm_list_row,
						new ArrayList<Alarm>(), this);
		mListViewAlarmSettingList = (ListView) view
				.findViewById(R.id.listViewAlarmSettingList);
		mListViewAlarmSettingList.setAdapter(mAlarmAdapter);
		mListViewAlarmSettingList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {

						ListView listView = (ListView) parent;
						Alarm alarm = (Alarm) listView
								.getItemAtPosition(position);

						// Setting mNowEditAlarm before toSetting makes the setting screen edit
						// this same instance instead of creating a new Alarm.
						mHybridActivity.mNowEditAlarm = alarm;
						mHybridActivity.toSetting();
					}
				});

		Sinchan2Application app = (Sinchan2Application) mHybridActivity
				.getApplication();
		// Keeping the dialog on the application lets the WebViewClient callbacks reach it through
		// getActivity() and skip it when the fragment is detached.
		app.setAlarmProgressDialog(new CustomProgressDialog(mHybridActivity));

		mWebShinchanImage = (FrameLayout) view
				.findViewById(R.id.webViewShinchanImage);
		// WebView生成
		mWebViewImage = new WebView(getActivity());
		// Java scriptを許可
		mWebViewImage.getSettings().setJavaScriptEnabled(true);
		// スクロールバーの表示設定
		mWebViewImage.setVerticalScrollbarOverlay(true);
		// WebViewClientの作成
		mWebViewImage.setWebViewClient(new WebViewClient() {

			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				// getActivity() returns null once the fragment is detached, and then no dialog is
				// shown.
				HybridTimerActivity act = (HybridTimerActivity) getActivity();

				if (act != null) {
					Sinchan2Application app = (Sinchan2Application) act.getApplication();
					CustomProgressDialog dialog = app.getAlarmProgressDialog();

					if (dialog != null) {
						dialog.show();
					}
				}
			}

			/**
			 * ページローダー終了イベントフック
			 */
			public void onPageFinished(WebView view, String url) {

				dismissDialog();

				// Only the first finished load calls loadFooter; setting mIsReload here is also
				// what turns on the reload in onResume.
				if (!mIsReload) {
					//フッタを表示する
					mHybridActivity.loadFooter();
					mIsReload = true;
				}
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// This callback only closes the dialog and leaves mIsReload unchanged.
				dismissDialog();
			}

			private void dismissDialog() {

				HybridTimerActivity act = (HybridTimerActivity) getActivity();

				if (act != null) {
					Sinchan2Application app = (Sinchan2Application) act
							.getApplication();
					CustomProgressDialog dialog = app.getAlarmProgressDialog();

					if (dialog != null) {

						if (dialog.isShowing()) {
							dialog.dismiss();
						}

					}
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
                // Cancelling stops the load whenever the certificate check fails.
                handler.cancel();
			}

		});
		mWebViewImage.getSettings().setAppCacheEnabled(true);
		// WebViewをFrameLayoutに設定
		mWebShinchanImage.addView(mWebViewImage);
		// 新規アラーム追加画面を準備
		mLayoutAddAlarm = (LinearLayout) view
				.findViewById(R.id.lLayoutAddAlarm);
		mLayoutAddAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// For example, with a limit of 5 and 5 stored alarms only the toast appears;
				// otherwise mNowEditAlarm, which onResume reset to null, makes the setting screen
				// start a new alarm.
				if (mHybridActivity.getAlarmCount() >= Common.MAX_ALARM_SET_COUNT) {
					Toast.makeText(mHybridActivity,
							getString(R.string.TEXT_ALARM_ADD_COUNT_OVER),
							Toast.LENGTH_LONG).show();
				} else {
					mHybridActivity.toSetting();
				}
			}
		});

		return view;
	}


	/**
	 * Loads the same URL that onResume uses; mIsReload stays false until this load finishes.
	 */
	public void loadWebView() {
		Logger.d("loadWebView");
		//WebViewにURLを設定
		mWebViewImage.loadUrl(getString(R.string.TARGET_SCHEME) + getString(R.string.TARGET_DOMAIN) + "/?page_id=8570");
	}


	/**
	 * アラームデータを取得してリスト生成
	 */
	private void initAdapter(){
		Logger.i("alarm list initialize!");
		if(mAlarmAdapter!=null){
			mAlarmAdapter.clear();
		}

		List<Alarm> alarmList = mHybridActivity.getAllAlarms();
		// Iterates while holding the list's own lock, so other code that locks the same list
		// cannot run its locked blocks during the copy.
		synchronized(alarmList){
			for( Alarm alarm: alarmList ){
				mAlarmAdapter.add(alarm);
			}
		}

	}

	public void setAlarmMark(){
		// Any count of 1 or more shows the marker; 0 sets GONE, which also frees its layout space.
		int activeCount = mHybridActivity.getActiveAlarmCount();
		if(activeCount>0){
			mImgAlarmMark.setVisibility(View.VISIBLE);
		}else{
			mImgAlarmMark.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// アラームデータを取得してリスト生成
		initAdapter();

		//アラーム編集データを初期化
		mHybridActivity.mNowEditAlarm = null;
		// Both values are cleared on every return to this screen, so the next tap or add starts
		// with no alarm selected and no pending back flag.
		mHybridActivity.mAfterSaveBackFlg = false;

		//アラームマーク表示
		setAlarmMark();

		//一度リロードしている場合はシンちゃん画像準備にもう一度アクセスする
		if(mIsReload){
			mWebViewImage.loadUrl(getString(R.string.TARGET_SCHEME) + getString(R.string.TARGET_DOMAIN) + "/?page_id=8570");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Logger.d("onDestroy");
		if(mAlarmAdapter!=null){
			mAlarmAdapter.clear();
			mAlarmAdapter = null;
		}

		Sinchan2Application app = (Sinchan2Application) mHybridActivity.getApplication();
		CustomProgressDialog dialog = app.getAlarmProgressDialog();
		if(dialog != null){
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		// Nulling the shared dialog makes later WebViewClient callbacks find null and skip it.
		app.setAlarmProgressDialog(null);

		super.onDestroy();
	}

	@Override
	public void onAlarmSettingFlgChange(Alarm alarm) {
		// The adapter calls this when a row's active flag is toggled; the change is saved at once,
		// with no confirmation.
		Logger.d("onAlarmSettingFlgChange code:" + alarm.getCode() + "  now stopFlg:" + alarm.getActiveFlgToInt());

		//即時保存
		mHybridActivity.saveAlarm(alarm);
	}

}
