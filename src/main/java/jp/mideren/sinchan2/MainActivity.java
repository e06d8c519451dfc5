/*
 * Hosts the app's one WebView, aimed at the domain set in resources, and links the page to native
 * features. Cookies carry device and notification state into the site. URL interception routes
 * mail, external, download and off-domain links, and a JavaScript object named "android" lets
 * pages open native screens, accept the notification notice and add or remove event alarms.
 * onCreate seeds cookies, resumes any interrupted push registration and sets up the view; onResume
 * then loads the top URL when mFlagDisplayUpdate asks for it. Registration state lives in the
 * shared preference file, and a separate "authstate" file holds the member or transaction id while
 * an external browser is open.
 */
package jp.mideren.sinchan2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import jp.mideren.sinchan2.database.EventAlarmDatabaseHelper;
import jp.mideren.sinchan2.util.Logger;

/**
 * メインアクティビティ.
 */
public class MainActivity extends Activity {
	/**
	 * Milliseconds a registration step may stay in progress before restartRegistGCM turns it into
	 * its restart state: 7,440,000 ms is 124 minutes, measured against the start time saved by
	 * setNowTime.
	 */
	private static final int RETRY_OVER_TIMER = 7440000;
	/**
	 * Shared with WebHandlerJs: each event-alarm call reopens the database and closes it in a
	 * finally block, so this handle is only valid during that call.
	 */
	SQLiteDatabase db;				//イベント予約用データベース
	EventAlarmDatabaseHelper eventAlarmDbHelper;		//イベント予約用データベース補助
	EventAlarmManager eventAlarmManager;					//イベント予約マネージャー

	/** GCM用定数. */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/** GCM登録ID. */
	private String mRegistrationId;
	/** GCMマネージャ. */
	private GoogleCloudMessaging gcm;
	/** 通知サービス登録用モード. */
	String mStateOnRegistGCM;
	/** 通知サービス登録用モード. */
	String mStateOnRegistGCM_restart;
	/** 通知サービス登録用モード. */
	String mStateOnRegistHOST;
	/** 通知サービス登録用モード. */
	String mStateOnRegistHOST_restart;
	/** 通知サービス登録用モード. */
	String mStateOnUnregistGCM;
	/** 通知サービス登録用モード. */
	String mStateOnUnregistGCM_restart;
	/** 通知サービス登録用モード. */
	String mStateOnUnregistHOST;
	/** 通知サービス登録用モード. */
	String mStateOnUnregistHOST_restart;
	/** 通知サービス登録用モード. */
	String mStateRegistEnd;

	/** トップ画面.*/
    private WebView myWebView;
    /**
     * Created and registered in onCreate; onDestroy unregisters it and sets it back to null so it
     * is not unregistered twice.
     */
    BroadcastReceiver mDownloadReceiver = null;

    /**
     * Set true by onCreate, by onStop and by onNewIntent when extras arrive; onResume loads the
     * top URL while it is true and then clears it, but only once mEndAuth is true.
     */
    boolean mFlagDisplayUpdate = false;
    /**
     * True when the IS_WAIT_AUTH resource is not "true"; while false, onResume never loads a page.
     */
    private boolean mEndAuth;
    /**
     * Chooses which cookie key carries the saved transaction id, both when it is stored before
     * leaving the domain and when onCreate restores it.
     */
    private boolean mIsSmartpass;

    /**
     * Page path and launcher value taken from intent extras; addUrlParam appends them to the top
     * URL once and then resets both to null.
     */
    String mParamPage = null;
    String mParamLaunch = null;

	/**
	 * Scheme + domain + "/" plus an optional location segment and "/"; built in onCreate and
	 * rebuilt in onStop.
	 */
	private String mUrlTop;

    /**
     * 初期化.
     * @param savedInstanceState
     */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		// The state-name strings are read first because restartRegistGCM, called later in this
		// method, compares the stored state against them.
		Logger.d("onCreate");
		super.onCreate(savedInstanceState);

		// 設定ファイルから設定値を取得
		mStateOnRegistGCM = getString(R.string.GCM_REGIST_STATE_ON_REGIST_GCM);
		mStateOnRegistGCM_restart = getString(R.string.GCM_REGIST_STATE_ON_REGIST_GCM_RESTART);
		mStateOnRegistHOST = getString(R.string.GCM_REGIST_STATE_ON_REGIST_HOST);
		mStateOnRegistHOST_restart = getString(R.string.GCM_REGIST_STATE_ON_REGIST_HOST_RESTART);
		mStateOnUnregistGCM = getString(R.string.GCM_REGIST_STATE_ON_UNREGIST_GCM);
		mStateOnUnregistGCM_restart = getString(R.string.GCM_REGIST_STATE_ON_UNREGIST_GCM_RESTART);
		mStateOnUnregistHOST = getString(R.string.GCM_REGIST_STATE_ON_UNREGIST_HOST);
		mStateOnUnregistHOST_restart = getString(R.string.GCM_REGIST_STATE_ON_UNREGIST_HOST_RESTART);
		mStateRegistEnd = getString(R.string.GCM_REGIST_STATE_REGIST_END);
		// Boolean.parseBoolean gives true only for "true" (any case), so any other resource value
		// leaves mEndAuth true.
		mEndAuth = !Boolean.parseBoolean(getString(R.string.IS_WAIT_AUTH));
		mIsSmartpass = Boolean.parseBoolean(getString(R.string.IS_SMARTPASS));

		Intent launchIntent = getIntent();
		Bundle param = launchIntent.getExtras();
		if(param != null){
			Iterator<String> iterator = param.keySet().iterator();
			while (iterator.hasNext()) {
			     String key = iterator.next();
			     // Only the URL-parameter and launcher keys are kept; any other extra is just
			     // logged.
			     if(key.equals(getString(R.string.EXTRA_KEYWORD_URLPARAM))){
			    	 mParamPage = param.getString(key);
			    	 Logger.d(key + ": " + param.getString(key));
			     }else if(key.equals(getString(R.string.EXTRA_KEYWORD_LAUNCHER))){
			    	 mParamLaunch = param.getString(key);
			    	 Logger.d(key + ": " + param.getString(key));
			     }
			     Logger.d("key:" + key);
			}
		}

		/* タイトルを非表示 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		/* レイアウト設定 */
		setContentView(R.layout.activity_main);

		/* インターネット接続チェック */
		if (isConnected() == false) {
			// Setup goes on while this dialog is shown; the activity finishes only when the user
			// presses OK.
			AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
			alertDlg.setTitle(getText(R.string.DILOG_TITLE));
			alertDlg.setMessage(getText(R.string.MSG_E000001));
			alertDlg.setPositiveButton(getText(R.string.BUTTON_TEXT_OK),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			alertDlg.create().show();
		}

		// GCM登録処理の不具合があった場合の復旧処理
		restartRegistGCM();

		// アプリバージョンの取得
		int currentVersionCode = getCurrentVersionCode();
		// アプリが更新されたかチェック
		if(isNewVersion(currentVersionCode)){
			// isNewVersion stays true until setVersionCode runs, which happens only from the
			// first-setting page or from checkGCM. Until then this alarm-reset broadcast is sent
			// on every create.
			Logger.d("アプリ更新のため、アラームを再設定");
			Intent resetBroadcast = new Intent(SinConst.ACTION_NAME_ALARM_RESET);
			// セットしているアラームの取得発令
            sendBroadcast(resetBroadcast);
		}

		/* レイアウト設定 */
		setContentView(R.layout.activity_main);
		// The progress dialog is stored on the application object so the WebViewClient callbacks
		// below, and onNewIntent, share one instance; onDestroy clears it.
		myWebView = (WebView) findViewById(R.id.webView1);
		((Sinchan2Application)getApplication()).setMainProgressDialog(new CustomProgressDialog(this));

	    // cookieにIMSIを保存（初回アクセス時のみ）
	    String simId = getIMSI(this);

	    // cookieに通知可能状態かフラグを保存
		String availableNotice;
		// The notice cookie tells the site whether push can work on this device, based on whether
		// the GCM device and manifest checks throw.
		if(isAvailableGCM()){// GCM対応
			availableNotice = getString(R.string.COOKIE_VALUE_IS_NOTICE_ON);
		}else{
			availableNotice = getString(R.string.COOKIE_VALUE_IS_NOTICE_OFF);
		}

		// API 21未満ではCookieSyncManagerで同期する
		CookieSyncManager csm = null;
		// csm is created only below API 21; the sync step further down uses the same version test,
		// so it never touches the null csm on newer devices.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ){
		    // Cookie管理用マネージャークラス
		    CookieSyncManager.createInstance(MainActivity.this);
		    csm = CookieSyncManager.getInstance();
		}

		// Cookieの設定
		CookieManager cm = CookieManager.getInstance();
		String cookies = cm.getCookie(getString(R.string.TARGET_DOMAIN));
		// The IMSI is written only when it is non-empty and the cookie string does not yet contain
		// the IMSI key name. The carrier cookie takes the IMSI's first five characters.
		if((simId != null && simId.equals("") == false) && (cookies == null || cookies.indexOf(getString(R.string.COOKIE_KEY_IMSI))== -1) ){// 初回アクセス時のみ
			cm.setCookie(getString(R.string.TARGET_DOMAIN), getString(R.string.COOKIE_KEY_IMSI) + "=" + simId);
			cm.setCookie(getString(R.string.TARGET_DOMAIN), getString(R.string.COOKIE_KEY_SIM_CARRIER) + "=" + simId.substring(0, 5));
		}
		cm.setCookie(getString(R.string.TARGET_DOMAIN), getString(R.string.COOKIE_KEY_IS_NATIVE) + "=" + getString(R.string.COOKIE_VALUE_IS_NATIVE));
		cm.setCookie(getString(R.string.TARGET_DOMAIN), getString(R.string.COOKIE_KEY_IS_NOTICE_ON) + "=" + availableNotice);

		// [TRANID]を持ってきてCookieに保存試行.
		String tranId = getAuthPref("TRAN_ID", null);
		// The id is saved in "authstate" just before an off-domain link opens the external
		// browser. It is restored here with an expiry at 23:59:59 GMT one month ahead, then
		// removed so it is restored only once.
		if(tranId != null){
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH,1);
			SimpleDateFormat sdf = new SimpleDateFormat("E, d-MMM-y 23:59:59 z", Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			String exp = sdf.format(cal.getTime());

			String key;
			// The same mIsSmartpass choice of key is used when the id is saved in
			// shouldOverrideUrlLoading, so the value returns under the key it came from.
			if(mIsSmartpass){
				key = getString(R.string.COOKIE_KEY_TRAN_ID);
			}else{
				key = getString(R.string.COOKIE_KEY_MEMBER_ID);
			}
			cm.setCookie(getString(R.string.TARGET_DOMAIN), key + "=" + tranId + ";expires=" + exp);
			removeAuthPref("TRAN_ID");
		}

		// [EXEC_0401]が保存されていればCookieに設定.
		String flgExec0401 = getAuthPref("COOKIE_EXEC_0401", null);
		// Like the transaction id, this flag is saved before leaving the domain and put back as a
		// cookie only once, after which the preference is removed.
		if(flgExec0401 != null){
			cm.setCookie(getString(R.string.TARGET_DOMAIN), getString(R.string.COOKIE_KEY_EXEC_0401) + "=" + flgExec0401);
			removeAuthPref("COOKIE_EXEC_0401");
		}


		// Writes the cookies set above to storage before the first page load; below API 21 through
		// CookieSyncManager, otherwise through CookieManager.flush.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ){
		    csm.sync();
		}else{
			cm.flush();
		}
		cm.setAcceptCookie(true);

		/* webView初期設定 */
		WebSettings ws = myWebView.getSettings();
		// ズーム機能の無効化
		ws.setBuiltInZoomControls(false);
		// フォームデータの保存
		ws.setSaveFormData(true);
		// 縦スクロールバーをオーバーレイ表示
		myWebView.setVerticalScrollbarOverlay(true);
		// ピンチインアウト（ズーム機能）を無効にする
		myWebView.getSettings().setSupportZoom(false);

		/* ソフトウェアレイヤーを使用. */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The software layer is set only from API 14, where setLayerType exists.
			myWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}

		// JavaScriptを有効にする
		myWebView.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach WebHandlerJs as window.android; only its methods marked
		// @JavascriptInterface are callable from the page.
		myWebView.addJavascriptInterface(
	            new WebHandlerJs(this), "android");
		myWebView.getSettings().setGeolocationEnabled(true);

        // WebView設定
        myWebView.setWebViewClient(new WebViewClient() {
    		// Fields of the anonymous client keep their values across callbacks for as long as
    		// this WebView uses it; flgDisplayedSetting tracks whether a settings page has been
    		// seen since the last GCM check.
    		Intent intent = null;
    		boolean flgDisplayedSetting = false;

    		// 基本認証（WebView対応）.-----------------------------------------------------------------------------
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            	String userName = null, userPass = null;
            	// Credentials saved earlier by showHttpAuthDialog are reused without asking; if
            	// none are stored, the login dialog is shown.
            	if(handler.useHttpAuthUsernamePassword() && view != null){
            		String[] usernamePassword = view.getHttpAuthUsernamePassword(host, realm);
            		if (usernamePassword != null && usernamePassword.length == 2) {
            			userName = usernamePassword[0];
            			userPass = usernamePassword[1];
            		}
            	}

            	if(userName != null && userPass != null) {
            		handler.proceed(userName, userPass);
            	}else{
            		showHttpAuthDialog(view, handler, host, realm);
            	}
            }

            // 表示エラーダイアログの出力.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	// Every load error gives the same long toast; errorCode and failingUrl are not
            	// used.
            	Toast.makeText(view.getContext(), getText(R.string.MSG_E000003), Toast.LENGTH_LONG).show();
            }

            // ページ受信開始.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		// Shows the shared dialog on each page start; shouldOverrideUrlLoading and
        		// onPageFinished dismiss it.
        		Sinchan2Application app = (Sinchan2Application) getApplication();
        		CustomProgressDialog dialog = app.getMainProgressDialog();
        		dialog.show();
        	}

            // ページ受信完了.
            @Override
            public void onPageFinished(WebView view, String url) {
            	// The isShowing check keeps dismiss from running when shouldOverrideUrlLoading has
            	// already closed the dialog.
            	Sinchan2Application app = (Sinchan2Application) getApplication();
            	CustomProgressDialog dialog = app.getMainProgressDialog();
            	if(dialog != null && dialog.isShowing() == true){
            		dialog.dismiss();
            	}

            	// WEB認証結果をアラーム処理用に保存
            	writeAuthResultForAlarm();

				// 設定画面からTOPへ飛んだ場合、GCM処理を呼び出す.
            	int currentVersionCode = getCurrentVersionCode();
                // Trace after an update: the flag is set true; if the first-setting page loads,
                // member id and version are saved, the notice is shown, and the flag drops to
                // false. The settings block then skips checkGCM and sets the flag true, so the
                // next top page runs checkGCM. The tutorial URL runs checkGCM whatever the flag,
                // because && binds tighter than ||.
                if(isNewVersion(currentVersionCode)){
                	flgDisplayedSetting = true;
                }
            	// findWordUrl matches the page id only when it ends the URL or is followed by '&'.
            	if(findWordUrl(url, R.string.DISPLAYED_URL_FIRST_SETTING)){
            		CookieManager cm = CookieManager.getInstance();
            		String cookies = cm.getCookie(getString(R.string.TARGET_DOMAIN));
            		saveMemberId(cookies);
            		setVersionCode(currentVersionCode);
            		displayNoticeLisence();
            		flgDisplayedSetting = false;
            	}
            	if(findWordUrl(url, R.string.DISPLAYED_URL_SETTING) || findWordUrl(url, R.string.DISPLAYED_URL_FIRST_SETTING)){
            		if(flgDisplayedSetting == true){
            			checkGCM();
            		}
            		flgDisplayedSetting = true;
            	}else if(flgDisplayedSetting == true && findWordUrl(url, R.string.DISPLAYED_URL_TOP) ||
            			 findWordUrl(url, R.string.DISPLAYED_URL_TUTORIAL)){
            		checkGCM();
            		flgDisplayedSetting = false;
            	}
            }

            // 新しいページを開くかどうかの判定.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        		// The dialog is dismissed first because the branches below may hand the URL to
        		// another app instead of loading it.
        		Sinchan2Application app = (Sinchan2Application) getApplication();
        		CustomProgressDialog dialog = app.getMainProgressDialog();
            	if(dialog != null && dialog.isShowing() == true){
            		dialog.dismiss();
            	}

				// mailto links open a mail composer through ACTION_SENDTO; returning true keeps
				// the WebView from loading them.
				if(url.substring(0, 7).equals("mailto:")){
					/* メール画面へ遷移 */
					webView.stopLoading();
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					startActivity(intent);
					return true;
				}else if(url.contains("twitter") || url.contains("facebook") || url.contains("dcmkispc")){
					/* 外部ブラウザ遷移 */
					webView.stopLoading();
					// URLs that contain any of the listed words open in an external app through
					// ACTION_VIEW, whatever their domain.
					intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					startActivity(intent);
					return true;
				}else if(url.equals(getString(R.string.URL_PUSH_AUTH))){
					// This URL is never loaded; it only shows the notice through the page script,
					// and only if the user has not accepted it yet.
					if(haveNoticeLisence() == false){
						displayNoticeLisence();
					}
					return true;
				} else if (!getString(R.string.TARGET_DOMAIN).equals(Uri.parse(url).getAuthority())) {// 通信域外の場合の処理
					// [MEMBER ID]を元にトランとIDを取得.
					webView.stopLoading();
					// The host must equal TARGET_DOMAIN exactly, so any other authority, a
					// subdomain included, counts as outside. The id is stored so onCreate can put
					// it back as a cookie after the return from the browser.
					String tranId;
					if(mIsSmartpass){
						tranId = getCookieData(R.string.COOKIE_KEY_TRAN_ID);
					}else{
						tranId = getCookieData(R.string.COOKIE_KEY_MEMBER_ID);
					}
					// A null id clears any earlier value, since putString with null removes the
					// key.
					writeAuthPref("TRAN_ID", tranId);

					// EXEC_0401の値があればプリファレンスに保存.
					String flgExec0401 = getCookieData(R.string.COOKIE_KEY_EXEC_0401);
					if(flgExec0401 != null){
						writeAuthPref("COOKIE_EXEC_0401", flgExec0401);
					}

					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				}else if(-1 != url.indexOf("&dl=1")){// ダウンロードURLの場合
					// Drops the last five characters, which is the "&dl=1" marker when it ends the
					// URL: ".../a.pdf?id=3&dl=1" becomes ".../a.pdf?id=3".
					url = url.substring( 0, url.length() - 5 );
					doDownload(url);
					return true;
				}
				// Returning false lets the WebView load every other in-domain URL itself.
				return false;
			}

			// SSL認証エラー発生時の処理.
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
				/* SSL証明エラーの場合は遷移しない */
				handler.cancel();
			}

        });

        // ダウンロードを検知するBroadCresRceiverを生成
        mDownloadReceiver = new BroadcastReceiver() {
			// Matches the broadcast to the DownloadManager record by id; -1 is the default when
			// the extra is missing.
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,-1);
					Log.d("#####", "End Download download Id = " + id);
					DownloadManager dl_manager2 = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
					DownloadManager.Query query2 = new DownloadManager.Query();
					query2.setFilterById(id);
					Cursor c = dl_manager2.query(query2);
					int status = 0;
					int reason = 0;
					// An empty cursor, meaning no record for this id, gives no toast and no log.
					if (c.moveToFirst()) {
						status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
						reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
						if (status == DownloadManager.STATUS_FAILED) {
							Log.d("#####", "DownloadManager.STATUS_FAILED:" + reason);
							// Among failures only ERROR_FILE_ALREADY_EXISTS shows a toast; any
							// other reason is logged.
							if(reason == DownloadManager.ERROR_FILE_ALREADY_EXISTS){
								Toast.makeText(context,"ダウンロード済みです。", Toast.LENGTH_LONG).show();
							}
						} else if (status == DownloadManager.STATUS_SUCCESSFUL) {
							Log.d("#####", "DownloadManager.STATUS_SUCCESSFUL");
							Toast.makeText(context,"ダウンロードしました", Toast.LENGTH_LONG).show();
						}
					}
					// The cursor is closed in every case where the query returned one, whether or
					// not a row was read.
					c.close();
				}
			}
        };
        // Registered for the activity's whole lifetime and unregistered in onDestroy.
        registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // 位置情報の利用を常に許可する
        myWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location to every origin that asks; retain=false means the grant is not
                // remembered, so the prompt callback runs again next time.
                callback.invoke(origin, true, false);
            }
        });

		/* 遷移先URL取得 */
		mUrlTop = getString(R.string.TARGET_SCHEME) + getText(R.string.TARGET_DOMAIN) + "/";
		// Example: with a LOCATION value of "sp" the top URL is scheme + domain + "/sp/"; with an
		// empty value it ends at domain + "/".
		String location = getString(R.string.LOCATION);
		if(location.length() > 0){
			mUrlTop += location + "/";
		}
		// アプリ初回起動時の画面表示更新用フラグを有効化
		mFlagDisplayUpdate = true;
		// Asks the application object to load holiday data once setup is complete.
		Sinchan2Application.getInstance().requestHoliday();
	}

	/**
	 * ダウンロード要求.
	 * @param url ダウンロードURL
	 */
	private void doDownload(String url) {
		// URLからファイル名を切り出す

		String[] arrMyUrl = url.split("/");
    	// The file name is the last path segment with its query removed: ".../files/a.pdf?x=1"
    	// gives "a.pdf".
    	String downloadFile = arrMyUrl[arrMyUrl.length-1];
		// ファイル名の最後にパラメータがあればそこまでファイル名とする
    	int idx = downloadFile.indexOf("?");
    	if( -1 < idx ) {
            downloadFile = downloadFile.substring(0, downloadFile.indexOf("?"));
    	}

        // ダウンロード開始
        DownloadManager dl_manager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        // Downloadの開始
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Both Wi-Fi and mobile data may carry the download.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
            | DownloadManager.Request.NETWORK_MOBILE);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFile);

        // The public Downloads directory is created when absent so the destination set above
        // exists.
        File pathExternalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // pathExternalPublicDir の存在を確認して、存在しない場合は作成する
        pathExternalPublicDir.mkdirs();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        request.setVisibleInDownloadsUi(true);
        // The returned id is what mDownloadReceiver later uses to look up the result.
        long downloadId = dl_manager.enqueue(request);

        Log.d("#####", "Start Download download Id = " + downloadId);
	}

	/**
	 * WEB認証の結果をアラーム処理用にPreferenceに書き込み.
	 */
	protected void writeAuthResultForAlarm() {
		// Any member-id cookie, even an empty value, counts as signed in ("0"); a missing cookie
		// stores "1".
		String memberID = getCookieData(R.string.COOKIE_KEY_MEMBER_ID);
		if(memberID != null){
			// 認証成功
			writeStringConfigPref("WEB_AUTH_FLAG", "0");
		}else{
			// 認証失敗
			writeStringConfigPref("WEB_AUTH_FLAG", "1");
		}
	}

	/**
	 * A new intent with extras replaces the page and launcher parameters and forces a reload in
	 * the next onResume.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Logger.d("onNewIntent");
		super.onNewIntent(intent);

		Bundle extras = intent.getExtras();
		if(extras != null){
			mFlagDisplayUpdate = true;
			Iterator<String> iterator = extras.keySet().iterator();
			while (iterator.hasNext()) {
			     String key = iterator.next();
			     if(key.equals(getString(R.string.EXTRA_KEYWORD_URLPARAM))){
			    	 mParamPage = extras.getString(key);
			    	 Logger.d(key + ": " + extras.getString(key));
			     }else if(key.equals(getString(R.string.EXTRA_KEYWORD_LAUNCHER))){
			    	 mParamLaunch = extras.getString(key);
			    	 Logger.d(key + ": " + extras.getString(key));
			     }
			     Logger.d("key:" + key);
			}
		}
		// Clearing the extras keeps a later getIntent from seeing the same parameters again.
		Intent si = intent.replaceExtras((Bundle) null);
		setIntent(si);

		Sinchan2Application app = (Sinchan2Application)getApplication();
		// A new progress dialog bound to this activity replaces the one on the application object.
		app.setMainProgressDialog(new CustomProgressDialog(this));
	}

    /**
     * アプリが復帰したときの処理.
     */
	@Override
    protected void onResume() {
        // Runs after onCreate and after each return; the page reloads only when both mEndAuth and
        // mFlagDisplayUpdate are true.
        super.onResume();
        Log.d("#####", "onResume");

		// API 21未満ではCookieSyncManagerで同期する
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ){
	        // バックグラウンド->フォアグランド時の設定
	        CookieSyncManager.getInstance().startSync();
		}

        // The flag is cleared only inside this block, so while mEndAuth is false a pending reload
        // stays queued.
        if (mEndAuth == true) {
            if(mFlagDisplayUpdate == true){// アプリ初回起動時又はバックグラウンド→フォアグランド移動時の表示更新
                String url = addUrlParam();
            	myWebView.loadUrl(url);
            }
            mFlagDisplayUpdate = false;
        }

    }

    /**
     * アプリが停止時の処理.
     */
    @Override
    protected void onPause() {
        // Below API 21, sync stops here and restarts in onResume.
        Log.d("#####", "onPause");
        super.onPause();

		// API 21未満ではCookieSyncManagerで同期する
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ){
			// アプリ停止時にクッキー情報を保存する
			CookieSyncManager.getInstance().stopSync();
		}
    }

    /**
     * アプリが終了の処理.
     */
    @Override
    protected void onStop() {
        // Every stop rebuilds the top URL and queues a reload, so returning to the app reloads the
        // top page with any new parameters.
        Log.d("#####", "onStop");
        super.onStop();

        if (isFinishing()) {
            Log.d("#####", "called finish");
        } else {
            Log.d("#####", "aborted");
        }

		/* 遷移先URL取得 */
		mUrlTop = getString(R.string.TARGET_SCHEME) + getText(R.string.TARGET_DOMAIN) + "/";
		String location = getString(R.string.LOCATION);
		if(location.length() > 0){
			mUrlTop += location + "/";
		}
		// アプリ復帰時の画面表示更新用フラグを有効化（画面停止後の復帰時のみ）
		mFlagDisplayUpdate = true;
    }

	/**
	 * アプリ終了.
	 */
	@Override
	protected void onDestroy() {
		// Drops the application's reference to the dialog so it does not outlive this activity.
		super.onDestroy();
		Log.d("#####", "onDestory");
		if(mDownloadReceiver != null){
			unregisterReceiver(mDownloadReceiver);
			mDownloadReceiver = null;
		}
		Sinchan2Application app = (Sinchan2Application)getApplication();
		app.setMainProgressDialog(null);
	}

	/**
	 * 画面に表示されるメニューを作成する.
	 * @param Menu menu(画面に表示するメニューオブジェクト
	 * @return boolean (メニューを表示するときはtrue、表示をさせないときはfalse)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the reload and end items handled in onOptionsItemSelected.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_menu, menu);
		return true;
	}

	/**
	 * メニューを選択したときのイベント処理
	 * @param item 選択されたメニューアイテム
	 * @return boolean メニューアイテム
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false for every item, including the two it handles.
		WebView myWebView = (WebView) findViewById(R.id.webView1);
		switch(item.getItemId()){
		/* 再読み込みが選択された場合 */
		case R.id.menuitem_reload:
			myWebView.reload();
			break;
		/* 終了が選択された場合 */
		case R.id.menuitem_end:
			displayEndDialog();
			break;

		}
		return false;
	}

	/**
	 * 戻るボタン押下時の処理
	 * @param なし
	 * @return なし
	 */
	@Override
	public void onBackPressed() {
		// topLocation becomes "/" + location + "/" when LOCATION is set, or just "/" when it is
		// empty; the top page id is then appended, e.g. "/sp/" + top id.
		String url = myWebView.getUrl();
		String topLocation = "";
		String topLocation2;
		if("".equals(getString(R.string.LOCATION)) == false){
			topLocation += "/";
		}
		topLocation += getString(R.string.LOCATION);
		topLocation += "/";

		topLocation2 = topLocation + getString(R.string.DISPLAYED_URL_TOP);//後方一致

		// Goes back only when history exists and the page is neither the top URL, nor any URL
		// containing the top path, nor one containing "alarm"; otherwise it offers to end the app.
		if(myWebView.canGoBack() == true && url.equals(mUrlTop) == false && url.indexOf(topLocation2) == -1 && url.indexOf("alarm") == -1) {
			//戻るボタンをタップ
			myWebView.goBack();
		}else{
			displayEndDialog();
		}
	}

	/**
	 * インターネット接続有無のチェック用メソッド
	 * @param なし
	 * @return インターネット接続 true:状態、 false:未接続状態
	 */
	public Boolean isConnected() {
		// Connected only when an active network exists and reports itself connected; no network
		// gives false.
		ConnectivityManager connManager
			= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

		// インターネット接続状態のチェック
		if(networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * IMSI取得
	 * @param context コンテキスト
	 * @return IMSI（未取得時は nullを返す）
	 */
	public static String getIMSI(Context context) {
		// getSubscriberId may return null; onCreate checks for null and empty before using the
		// value.
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSubscriberId();
	}

	/**
	 * SimState取得
	 * @param context コンテキスト
	 * @return SimState
	 */
	public static int getSimState(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimState();
	}

	/**
	 * LineNumber取得
	 * @param context コンテキスト
	 * @return LineNumber（未取得時は nullを返す）
	 */
	public static String getLineNumber(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getLine1Number();
	}

	/**
	 * PhoneType取得
	 * @param context コンテキスト
	 * @return PhoneType
	 */
	public static int getPhoneType(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getPhoneType();
	}

	/**
	 * NetworkType取得
	 * @param context コンテキスト
	 * @return NetworkType
	 */
	public static int getNetworkType(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkType();
	}

	/**
	 * Senderid取得
	 * @param なし
	 * @return senderId
	 */
	public static String getSenderId() {
		// Returns the constant used by restartRegistGCM to build GCMIntentService.
		return SENDER_ID;
	}

	/**
	 * 通知サービスが使用可能かチェック.
	 * @return true:使用可能
	 */
	private boolean isAvailableGCM(){
		// The check throws instead of returning a result, so each of the two exception types is
		// turned into false.
		boolean result = true;
		try{
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
		}catch(UnsupportedOperationException e){
			// GoogleAPIがインストールされていない場合
			Log.d("#####", "not install GoogleAPI");
			result = false;
		}catch(IllegalStateException e){
			// 設定値に不正があれば起こりえる
			Log.d("#####", "bad configuration GCM");
			result = false;
		}
		return result;
	}

	/**
	 * アプリ終了確認ダイアログ表示
	 * @param なし
	 * @return なし
	 */
	public void displayEndDialog() {
		// Yes clears the WebView cache and history, finishes and moves the task back; No only
		// closes the dialog.
		final WebView myWebView = (WebView) findViewById(R.id.webView1);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getText(R.string.DILOG_TITLE));
		dialog.setMessage(getText(R.string.MSG_C000001));

		/* アラームダイアログ「はい」処理設定 */
		dialog.setPositiveButton(
			getText(R.string.BUTTON_TEXT_YES),
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int i){
					dialog.dismiss();
					myWebView.clearCache(true);
					myWebView.clearHistory();
					finish();
					moveTaskToBack (true);
				}
			});

		/* アラームダイアログ「いいえ」処理設定 */
		dialog.setNegativeButton(
			getText(R.string.BUTTON_TEXT_NO),
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int i){
					dialog.dismiss();
				}
			});

		// Not cancelable, so only the two buttons close it.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * 基本認証用ダイアログ表示
	 * @param view WEBビュー
	 * @param handler 基本認証用ハンドラ
	 * @param host ホスト名
	 * @param realm レルム
	 * @return なし
	 */
	private void showHttpAuthDialog(final WebView view,
	                                    final HttpAuthHandler handler, final String host, final String realm) {

		  // The dialog's layout must hold the editUserId and editPassword fields read in the OK
		  // handler.
		  AlertDialog.Builder httpAuthDialog = new AlertDialog.Builder(this);

		  httpAuthDialog
		    .setTitle(getText(R.string.AUTH_DILOG_TITLE))
		    .setView(LayoutInflater.from(this).inflate(R.layout.login_dialog, null))
		    .setCancelable(false)
		    	.setPositiveButton(getText(R.string.BUTTON_TEXT_OK), new DialogInterface.OnClickListener() {
		     	 public void onClick(DialogInterface dialog, int whichButton) {
		     		 AlertDialog dlg=(AlertDialog)dialog;
		     		 EditText editUserName = (EditText)dlg.findViewById(R.id.editUserId);
		     		 EditText editUserPass = (EditText)dlg.findViewById(R.id.editPassword);
		     		String userName = editUserName.getText().toString();
		     		String userPass = editUserPass.getText().toString();
		       		// Stores the credentials first so onReceivedHttpAuthRequest can reuse them
		       		// without asking on the next challenge for this host and realm.
		       		view.setHttpAuthUsernamePassword(host, realm, userName, userPass);
		       		handler.proceed(userName, userPass);
		     	 }
		    	})
		    	.setNegativeButton(getText(R.string.BUTTON_TEXT_CANCEL), new DialogInterface.OnClickListener() {
		    	 public void onClick(DialogInterface dialog, int whichButton) {
		    		 // Cancel refuses the challenge, so the protected page does not load.
		    		 handler.cancel();
		    	 }
		   	 })
		   	.create()
		   	.show();
	}

	/**
	 * URLにパラメータを付加.
	 * @return パラメータ付きURL
	 */
	private String addUrlParam() {
		// Example: mUrlTop "X/", page "p?a=1", launcher "w" gives "X/p?a=1&launcher=w"; without
		// "?" in the page the separator is "?".
		String url = mUrlTop;

		if (mParamPage != null) {
			url += mParamPage;
		}
		if (mParamLaunch != null) {
		    // mParamPageにURLパラメータがある場合、チェックが必要
			String seperator = (url.indexOf("?") == -1) ? "?" : "&";
			url += seperator;
			url += "launcher=" + mParamLaunch;
		}
		// Both parameters are used once; the next reload without new extras goes to the plain top
		// URL.
		mParamPage = null;
		mParamLaunch = null;
		return url;
	}

	/**
	 * Only the first occurrence is tested. With id "top", ".../top" and ".../top&x=1" match, but
	 * ".../topics" does not.
	 */
	public boolean findWordUrl(String url, int resId){
		boolean found = false;
	    String page_id = getString(resId);
	    int idxCmp = url.indexOf(page_id);
		if(idxCmp != -1){
			int cmpLength = idxCmp + page_id.length();
			if(url.length() == cmpLength || url.substring(cmpLength, cmpLength+1).equals("&")) found = true;
		}
	    return found;
	}

	/**
	 * Push通知利用登録画面に遷移した場合の処理.
	 */
	public void checkGCM(){
		// Does nothing when GCM is unavailable; otherwise compares the requested notice state with
		// the stored registration id and starts registration or unregistration as needed.
		if(isAvailableGCM()){
			// アプリバージョンの取得
			int currentVersionCode = getCurrentVersionCode();
			int flgNotice;
			CookieManager cm = CookieManager.getInstance();
			String cookies = cm.getCookie(getString(R.string.TARGET_DOMAIN));
			String keyCookie = getString(R.string.COOKIE_KEY_NOTICE_FLAG);

			// After an update the id is set to "" and the flag to 1, so the block below registers
			// again, directly if the notice was accepted, otherwise by showing the notice.
			if(isNewVersion(currentVersionCode)){
				// バージョンアップされた場合、GCM未登録なら本ロジックを強制通過し必ず登録処理を走らせる
				saveMemberId(cookies);
				unregistGCM();
				flgNotice = 1;
				mRegistrationId = "";
				setVersionCode(currentVersionCode);
			}else{
				// Without the notice-flag key in the cookie the method returns early and the
				// cookie is left as it is.
				int idxGet = cookies.indexOf(keyCookie);
				if(idxGet == -1){
					// Cookieに設定されていない場合は無処理.
					return;
				}else{
					// クッキーの設定値を取得.
					flgNotice = parseNoticeFlag(cookies);
				}

				// 保存されているGCM登録IDを取得
				mRegistrationId = GCMRegistrar.getRegistrationId(getApplicationContext());
			}

			// Registering needs an empty id and flag 1; unregistering needs an id and flag 0. A
			// flag of -1 from parseNoticeFlag changes nothing.
			if(mRegistrationId.equals("") && flgNotice == 1){
				// 通知サービス使用指定されたがGCM未登録
				if(haveNoticeLisence()){
					// 通知利用をOKしているので、直接、通知利用登録要求.
					// 通知登録に必要なCookie設定の保存.
					saveMemberId(cookies);
					registGCM();
				}else{
					// 通知利用の注意文表示
					displayNoticeLisence();
				}
			}else if(!mRegistrationId.equals("") && flgNotice == 0){
				// 通知サービス解除と指定されたがGCM登録済み
				// 通知登録に必要なCookie設定の保存.
				saveMemberId(cookies);
				// Member id is saved before unregistering so the later steps of the process can
				// read it from preferences.
				unregistGCM();
			}else{
				// 上記以外の場合は通知のON・OFFに変更はない
			}

			// The cookie is blanked, not removed; parseNoticeFlag returns -1 for an empty value,
			// so the same request is not handled twice.
			if(flgNotice != -1){
				// Cookieから不要になったアラーム処理情報を削除（即時削除されないので、保存時に上書きするイメージ）
				CookieSyncManager csm = null;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					csm = CookieSyncManager.getInstance();
				}
				cm.setCookie(getString(R.string.TARGET_DOMAIN), getString(R.string.COOKIE_KEY_NOTICE_FLAG) + "=" );
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ){
				    csm.sync();
				}else{
					cm.flush();
				}
			}
		}
	}

	/**
	 * 通知サービスの設定内容保存処理
	 * @param cookies cookie内容
	 * @return 1:通知ON、0:通知OFF、-1:更新なし
	 */
	protected int parseNoticeFlag(String cookies){
		// Merges the cookie's notice flags with those saved earlier and returns 1 if any type is
		// on, 0 if none, -1 if the cookie value is empty. Each entry is a one-digit type, a
		// separator and a value digit.
		int flag = 0;
		String[] cookieFlags = null;
		String[] saveFlags = null;

		// クッキーの内容のパース
		String[] arrCookies = cookies.split(";");
		String key = getString(R.string.COOKIE_KEY_NOTICE_FLAG);
		for(int i = 0; i < arrCookies.length ; i++){
			arrCookies[i] = arrCookies[i].trim();
			if(arrCookies[i].startsWith(key)){
				String cookieNoticeFlag = arrCookies[i].replace("%2C", ",");
				cookieNoticeFlag = cookieNoticeFlag.replace("%3A", ":");
				// Skips "key=". Example: "1%3A1%2C3%3A0" decodes to "1:1,3:0" and splits into
				// ["1:1","3:0"].
				cookieNoticeFlag = cookieNoticeFlag.substring(key.length()+1);
				cookieFlags = cookieNoticeFlag.split(",");
				break;
			}
		}
		// An empty value after the key leaves [""] from split, which is treated as no flags, so
		// the method returns -1 even when saved flags exist.
		if(cookieFlags.length == 1 && cookieFlags[0].equals("")){
			cookieFlags = null;
		}

		SharedPreferences preference = getSharedPreferences(getString(R.string.FILE_NAME_PREFERENCE), Context.MODE_PRIVATE);
		String preferenceFlag = preference.getString(getString(R.string.PREFERENCE_KEY_NOTICE_FLAG), "");
		if(!preferenceFlag.equals("")){
			saveFlags = preferenceFlag.split(",");
		}

		String[] newFlags;
		if(cookieFlags != null && saveFlags != null){
			// Array size is the larger of the saved count and the highest type number. Saved
			// "1:0,2:1" with cookie types 1 and 3 gives 3 slots.
			int maxType = saveFlags.length;
			for(int i = 0 ; i < cookieFlags.length ; i++){
				int numberType = Integer.parseInt(cookieFlags[i].substring(0, 1));
				if(maxType < numberType) maxType = numberType;
			}
			newFlags = new String[maxType];
			for(int i = 0 ; i < saveFlags.length ; i++){
				if(saveFlags[i].length() > 0){
					int index = Integer.parseInt(saveFlags[i].substring(0, 1)) - 1;
					newFlags[index] = saveFlags[i];
				}

			}
		}else if(cookieFlags != null){
			int maxType = 0;
			for(int i = 0 ; i < cookieFlags.length ; i++){
				int numberType = Integer.parseInt(cookieFlags[i].substring(0, 1));
				if(maxType < numberType) maxType = numberType;
			}
			newFlags = new String[maxType];
		}else{
			return -1;// 更新するnoticeFlagがない場合は処理しない。
		}

		// Cookie entries are written after saved ones, so for the same type the cookie wins: slot
		// 1 becomes "1:1" in place of "1:0".
		for(int i = 0 ; i < cookieFlags.length ; i++){
			int index = Integer.parseInt(cookieFlags[i].substring(0, 1)) - 1;
			newFlags[index] = cookieFlags[i];
		}

		String writeFlags="";
		// The third character is the value; any "1" sets the result to 1. The example writes back
		// "1:1,2:1,3:0" and returns 1, and an empty slot is written as an empty field between
		// commas.
		for(int i = 0 ; i < newFlags.length ; i++){
			if(newFlags[i] != null){
				String str = newFlags[i].substring(2, 3);
				if( str.equals("1") ){
					flag = 1;
				}
			}
			writeFlags +=  (i==0 ? "" : ",") + (newFlags[i]==null ? "" : newFlags[i]);
		}

		SharedPreferences.Editor editor = preference.edit();
		editor.putString(getString(R.string.PREFERENCE_KEY_NOTICE_FLAG), writeFlags);
		editor.commit();

		return flag;
	}


	/**
	 * 通知登録に必要なCookie設定を保存する.
	 * @param cookies cookie文字列
	 * @return なし
	 */
	protected void saveMemberId(String cookies){
		// メンバーidを取得.
		String memberId = null;
		// Takes the text after "key=" from the first trimmed cookie that starts with the member-id
		// key.
		String[] arrCookies = cookies.split(";");
		String key = getString(R.string.COOKIE_KEY_MEMBER_ID);
		for(int i = 0; i < arrCookies.length ; i++){
			arrCookies[i] = arrCookies[i].trim();
			if(arrCookies[i].startsWith(key)){
				memberId = arrCookies[i].substring(key.length()+1);
				break;
			}
		}

		// With no member-id cookie the stored value is kept unchanged.
		if(memberId != null){
			SharedPreferences preference = getSharedPreferences(getString(R.string.FILE_NAME_PREFERENCE), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();
			editor.putString(getString(R.string.PREFERENCE_KEY_MEMBER_ID), memberId);
			editor.commit();
		}

	}

	/**
	 * 通知サービスの登録.
	 * @return なし
	 */
	protected void registGCM(){
		// Starts registration with the plain "on regist GCM" state; restartRegistGCM uses the same
		// call when a restart is due.
		startGCMRegist(mStateOnRegistGCM);
	}

	/**
	 * GCMサービスの解除.
	 * @return なし
	 */
	protected void unregistGCM(){
		startGCMRegist(mStateOnUnregistGCM);
	}

	/**
	 * 登録・解除の状態を保存し、GCMRegistIntentServiceに処理を行わせる.
	 * @param state 開始する状態
	 */
	private void startGCMRegist(String state){
		// State, start time and a zeroed retry counter are saved before the service starts so
		// restartRegistGCM can later tell how long the step has been pending.
		writeGCMState(state);
		setNowTime();
		resetRetryCounter();
		Intent intent = new Intent(this, GCMRegistIntentService.class);
		intent.putExtra("state", state);
		startService(intent);
	}

	/**
	 * 通知利用注意文OKしたかチェック.
	 * @return true:OK済み
	 */
	protected boolean haveNoticeLisence(){
		// Set only by acceptNoticeLisence; false until the user agrees.
		SharedPreferences preference = getSharedPreferences(getString(R.string.FILE_NAME_PREFERENCE), Context.MODE_PRIVATE);
		return preference.getBoolean(getString(R.string.PREFERENCE_KEY_LISENCE), false);
	}

	/**
	 * Javascript. 通知の注意文の表示
	 * @return なし
	 */
	protected void displayNoticeLisence(){
		// Calls the page's returnflag(0) function; the page is expected to call
		// acceptNoticeLisence once the user agrees.
		myWebView.loadUrl("javascript:returnflag(0)");
	}

	/**
	 * 通知サービスの再設定
	 * @param なし
	 * @return なし
	 */
	private void restartRegistGCM(){
		// With no saved state the default is "registration ended", so nothing happens. The four
		// restart states re-run their step; any other unfinished state waits for the timer.
		Logger.d("restartRegistGCM");
		if(isAvailableGCM()){
			SharedPreferences preference = getSharedPreferences(getString(R.string.FILE_NAME_PREFERENCE), Context.MODE_PRIVATE);
			String state = preference.getString(getString(R.string.PREFERENCE_KEY_GCM_REGIST_STATE), mStateRegistEnd);

			if(state.equals(mStateOnRegistGCM_restart)){
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);
				registGCM();
			}else if(state.equals(mStateOnUnregistGCM_restart)){
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);
				unregistGCM();
			}else if(state.equals(mStateOnRegistHOST_restart)){
				// Host-side steps call GCMIntentService's callbacks directly with the saved
				// registration id instead of going through GCM again.
				String registId = preference.getString(getString(R.string.PREFERENCE_KEY_GCM_REGIST_ID),null);
				Logger.d("CM登録ID保存要求を再開する");
				GCMIntentService serviceIntent = new GCMIntentService(SENDER_ID, this);
				serviceIntent.onRegistered(this, registId);
			}else if(state.equals(mStateOnUnregistHOST_restart)){
				String registId = preference.getString(getString(R.string.PREFERENCE_KEY_GCM_REGIST_ID),null);
				Logger.d("GCM登録ID削除要求を再開する");
				GCMIntentService serviceIntent = new GCMIntentService(SENDER_ID, this);
				serviceIntent.onUnregistered(this, registId);
			}else if(!state.equals(mStateRegistEnd)){
				Date dt = new Date();
				long timeNow = dt.getTime();
				long timeStart = preference.getLong(getString(R.string.PREFERENCE_KEY_REGIST_TIME), 0);
				//　初回は一旦通る
				if(timeStart > 0 && (timeNow - timeStart) > RETRY_OVER_TIMER){
					if(state.equals(mStateOnRegistGCM)){
						writeGCMState(mStateOnRegistGCM_restart);
					}else if(state.equals(mStateOnRegistHOST)){
						writeGCMState(mStateOnRegistHOST_restart);
					}else if(state.equals(mStateOnUnregistGCM)){
						writeGCMState(mStateOnUnregistGCM_restart);
					}else if(state.equals(mStateOnUnregistHOST)){
						writeGCMState(mStateOnUnregistHOST_restart);
					}
					restartRegistGCM();
				}
			}
		}
	}

	/**
	 * 登録開始時刻を保存.
	 * @return なし
	 */
	protected void setNowTime(){
		// Wall-clock milliseconds, later subtracted from the current time in restartRegistGCM.
		Date dt = new Date();
		SharedPreferences preference = getSharedPreferences(getString(R.string.FILE_NAME_PREFERENCE), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putLong(getString(R.string.PREFERENCE_KEY_REGIST_TIME), dt.getTime());
		editor.commit();
	}

	/**
	 * リトライカウンターのリセット.
	 * @return なし
	 */
	protected void resetRetryCounter(){
		// Zeroed whenever startGCMRegist begins a step.
		SharedPreferences preference = getSharedPreferences(getString(R.string.FILE_NAME_PREFERENCE), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt(getString(R.string.PREFERENCE_KEY_RETRY_COUNTER_GCM), 0);
		editor.commit();
	}

	/**
	 * GCM登録ステータスの取得.
	 * @return ステータス名
	 */
	protected String getGCMState(){
		// Same key and default as restartRegistGCM uses.
		SharedPreferences preference = getSharedPreferences(getString(R.string.FILE_NAME_PREFERENCE), Context.MODE_PRIVATE);
		return preference.getString(getString(R.string.PREFERENCE_KEY_GCM_REGIST_STATE), mStateRegistEnd);
	}

	/**
	 * GCM登録ステータスの保存.
	 * @param state 保存ステータス名
	 * @return なし
	 */
	protected void writeGCMState(String state){
		// commit writes at once, so the state is on disk before the service started next is
		// launched.
		SharedPreferences preference = getSharedPreferences(getString(R.string.FILE_NAME_PREFERENCE), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(getString(R.string.PREFERENCE_KEY_GCM_REGIST_STATE), state);
		editor.commit();
	}

	/**
	 * アプリのバージョンの取得.
	 * @return アプリバージョン
	 */
	protected int getCurrentVersionCode(){
		// Reads this package's own versionCode from the package manager.
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    //バージョンコードを返す
	    return packageInfo.versionCode;

	}

	/**
	 * 新しいアプリバージョンの取り込み.
	 * @param currentVersionCode アプリバージョン
	 * @return なし
	 */
	protected void setVersionCode(int currentVersionCode){
		// The stored version is what isNewVersion compares against; until it is written, every
		// start counts as an update.
		SharedPreferences pref = getSharedPreferences(getString(R.string.FILE_NAME_PREFERENCE), MODE_PRIVATE);
	    pref.edit().putInt(getString(R.string.PREFERENCE_KEY_VERSION_CODE), currentVersionCode).commit();

	}

	/**
	 * アップデートされたかのチェック.
	 * @param currentVersionCode 現在のアプリバージョン
	 * @return true:保存済みバージョンより新しい
	 */
	protected boolean isNewVersion(int currentVersionCode){
		// The default 0 makes a first install count as new, since any real versionCode is
		// positive.
		SharedPreferences pref = getSharedPreferences(getString(R.string.FILE_NAME_PREFERENCE), MODE_PRIVATE);
	    int oldVersionCode = pref.getInt(getString(R.string.PREFERENCE_KEY_VERSION_CODE), 0);
	    return currentVersionCode > oldVersionCode;
	}

	/**
	 * クッキー情報の取得.
	 * @param keyId クッキー情報キーID
	 * @return クッキー文字列
	 */
	protected String getCookieData(int keyId){
		// Returns the text after "key=" from the first trimmed cookie starting with the key, or
		// null when none does: "a=1; mid=42" with key "mid" gives "42".
		String result = null;

		//クッキー情報の内容を取得
		CookieManager cm = CookieManager.getInstance();
		String cookies = cm.getCookie(getString(R.string.TARGET_DOMAIN));
		String[] arrCookies = cookies.split(";");
		String key = getString(keyId);
		for(int i = 0; i < arrCookies.length ; i++){
			String str = arrCookies[i].trim();
			if(str.startsWith(key)){
				result = str.substring(key.length()+1);
				break;
			}
		}
		return result;
	}

	/**
	 * 認可の情報のプリファレンスへの保存.
	 * @param key Preferenceキー
	 * @param value Preference情報
	 * @return なし
	 */
	protected void writeAuthPref(String key, String value){
		// The "authstate" file is kept apart from the main preference file and holds only values
		// carried across the external-browser trip.
		SharedPreferences pref = getSharedPreferences("authstate", Context.MODE_PRIVATE);
		pref.edit().putString(key, value).commit();
	}

	/**
	 * 認可の情報のプリファレンスへの削除.
	 * @param key Preferenceキー
	 * @return なし
	 */
	protected void removeAuthPref(String key){
		SharedPreferences pref = getSharedPreferences("authstate", Context.MODE_PRIVATE);
		pref.edit().remove(key).commit();
	}

	/**
	 * 認可の情報のプリファレンスからの取得.
	 * @param key キー
	 * @return キーの結果
	 */
	protected String getAuthPref(String key){
		// The one-argument form defaults to an empty string, whereas onCreate passes null so it
		// can test for absence.
		return getAuthPref(key, "");
	}

	/**
	 * 認可の情報のプリファレンスからの取得.
	 * @param key キー
	 * @param defValue デフォルト値
	 * @return キーの結果
	 */
	protected String getAuthPref(String key, String defValue){
		SharedPreferences preference = getSharedPreferences("authstate", Context.MODE_PRIVATE);
		return preference.getString(key, defValue);
	}

	/**
	 * 設定のプリファレンスからの取得.
	 * @param key キー
	 * @param defValue デフォルト値
	 * @return キーの結果
	 */
	protected String getStringConfigPref(String key, String defValue){
		// Reads from the same main preference file that writeStringConfigPref writes to.
		SharedPreferences preference = getSharedPreferences(getString(R.string.FILE_NAME_PREFERENCE), Context.MODE_PRIVATE);
		return preference.getString(key, defValue);
	}

	/**
	 * 設定のプリファレンスへの保存.
	 * @param key Preferenceキー
	 * @param value Preferenceタイトル
	 * @return なし
	 */
	protected void writeStringConfigPref(String key, String value){
		// Used for WEB_AUTH_FLAG, which the alarm code reads after each page load.
		SharedPreferences pref = getSharedPreferences(getString(R.string.FILE_NAME_PREFERENCE), Context.MODE_PRIVATE);
		pref.edit().putString(key, value).commit();
	}

	/**
	 * Object exposed to page scripts as "android"; as an inner class it uses the activity's
	 * preferences, cookies and GCM helpers directly.
	 */
	class WebHandlerJs{
	Context mContext;
	public WebHandlerJs(Context context){
		mContext = context;
	}
	@JavascriptInterface
	public void toNative(String functype){
		Context context = MainActivity.this;
		Intent intent = null;
		if(functype.equals("native_light_fragment") ||
		   functype.equals("native_mirror_fragment") ||
		   functype.equals("native_qrcode_fragment")){
			intent = new Intent(context, NativeAppActivity.class);
		}else if(functype.equals("alarm_main_fragment")||
				 functype.equals("stop_watch_fragment"))
		{
			intent = new Intent(context, HybridTimerActivity.class);
		}
		intent.putExtra("native_app", functype);
		startActivity(intent);
	}
	//通知利用の注意文に同意した(注意文のページから呼ばれる)
	@JavascriptInterface
	public void acceptNoticeLisence(){
		// Records consent, then registers only when GCM holds no registration id yet, saving the
		// member id from the cookie first.
		getSharedPreferences(getString(R.string.FILE_NAME_PREFERENCE), Context.MODE_PRIVATE).edit()
				.putBoolean(getString(R.string.PREFERENCE_KEY_LISENCE), true).commit();
		if(GCMRegistrar.getRegistrationId(getApplicationContext()).equals("")){
			saveMemberId(CookieManager.getInstance().getCookie(getString(R.string.TARGET_DOMAIN)));
			registGCM();
		}
	}
	//イベントアラームの削除ボタン操作　@return 削除の成否
	@JavascriptInterface
	public boolean toEventAlarmDelBtn(String date, String time){
		// Validates the arguments, deletes the matching row, then cancels the alarm; the database
		// is closed even if either step throws.
		boolean success = false;
		//引数のチェック
		boolean flgInput = isInputDate(date,time);
		if(!flgInput){
			return success;
		}
		eventAlarmDbHelper = new EventAlarmDatabaseHelper(mContext);
		db = eventAlarmDbHelper.getWritableDatabase( );
		try{
			success = eventAlarmDbHelper.delBydateTime(db, date, time);
			rejectEntry(date,time);
		}finally{
			db.close();
		}
		Logger.d("success=" + success);
		return success;
	}
	@JavascriptInterface
	public boolean toEventAlarmSetBtn(String date, String time){
		// Once the arguments pass validation the result is true; the insert's own outcome is not
		// checked.
		boolean success = true;
		//引数のチェック
		boolean flgInput = isInputDate(date,time);
		if(!flgInput){
			return false;
		}
		eventAlarmDbHelper = new EventAlarmDatabaseHelper(mContext);
		db = eventAlarmDbHelper.getWritableDatabase( );
		try{
			eventAlarmDbHelper.eventAlarmInsert(db, date, time);	//イベント予約の充填
			setEntry(date,time);
		}finally{
			db.close();
		}
		Logger.d("success=" + success);
		return success;
	}

	/**
	 * 入力日付整合チェック
	 * @param date
	 * @param time
	 * @return
	 */
	private boolean isInputDate(String date, String time){
		// Checks only that both values are non-null and that time has exactly four characters;
		// date is read as year, month and day later.
		boolean flgRtn = true;
		//引数のチェック
		if(time != null){
			Logger.d("" + time.length());
		}
		if(date==null || time==null){
			flgRtn = false;
			return flgRtn;
		}
		if(time.length() != 4){
			flgRtn = false;
			return flgRtn;
		}
		return flgRtn;
	}

	/**
	 * イベント設定エントリー
	 * @param date
	 * @param time
	 */
	private void setEntry(String date, String time){
		// Date is read as four-digit year, two-digit month and two-digit day; time "0930" gives
		// hour 9 and minute 30.
		int year   = Integer.parseInt(date.substring(0, 4));
		int month  = Integer.parseInt(date.substring(4, 6));
		int day    = Integer.parseInt(date.substring(6, 8));
		int hour   = Integer.parseInt(time.substring(0, 2));
		int min    = Integer.parseInt(time.substring(2, 4));
		eventAlarmManager = new EventAlarmManager(mContext);
		Logger.d("hour=" + hour + ", min = " + min);
		eventAlarmManager.addAlarm(year, month, day, hour, min);
		// Logs the table after the change; selectAll opens its own handle and does not use the one
		// passed in.
		selectAll(db);
	}
	/**
	 * イベント設定リジェクト
	 * @param date
	 * @param time
	 */
	private void rejectEntry(String date, String time){
		// Same parsing as setEntry, then asks EventAlarmManager to cancel the alarm for that
		// minute.
		int year   = Integer.parseInt(date.substring(0, 4));
		int month  = Integer.parseInt(date.substring(4, 6));
		int day    = Integer.parseInt(date.substring(6, 8));
		int hour   = Integer.parseInt(time.substring(0, 2));
		int min    = Integer.parseInt(time.substring(2, 4));
		eventAlarmManager = new EventAlarmManager(mContext);
		Logger.d("hour=" + hour + ", min = " + min);
		eventAlarmManager.rejectAlarm(year, month, day, hour, min);
		selectAll(db);

	}


//イベントアラーム用DB操作群 begin-----------------------------------------------------------------------------

	public String selectAll(SQLiteDatabase db){
		// Reads date and time from every row ordered by key and returns them as text for the log;
		// the db parameter is replaced by a new handle.
		String allData = "";
		//イベント予約用データベース
		eventAlarmDbHelper = new EventAlarmDatabaseHelper(mContext);
		db = eventAlarmDbHelper.getWritableDatabase( );

		Cursor cursor = null;
		try {
			cursor = db.query("eventalarmtable",
					new String[] {"date", "time"},
					null,
					null,
					null,
					null,
					"key ASC");
			allData = readCursor(cursor);
		} finally {
			cursor.close();
		}
		db.close();
		Logger.d(allData);
		return allData;
	}
	/**
	 * Appends one line per row, such as " date:D, time:0930;\n"; an empty table gives an empty
	 * string.
	 */
	private String readCursor(Cursor cursor){
		String result = "";
		int idxDate = cursor.getColumnIndex("date");
		int idxTime = cursor.getColumnIndex("time");
		while (cursor.moveToNext()) {
			String date = cursor.getString(idxDate);
			String time = cursor.getString(idxTime);
			result += (" date:" + date + ", time:" + time + ";\n");
		}
		return result;
	}
//イベントアラーム用DB操作群 end---------------------------------------------------------------------------------



	}//クラス WebHandlerJs　の終わり
}
