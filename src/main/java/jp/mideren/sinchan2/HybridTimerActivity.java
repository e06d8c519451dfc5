/*
 * Hosts an alarm and timer screen built from a header web page, a footer web page and a swappable
 * fragment area between them, backed by a SQLite database opened in onCreate and closed in
 * onDestroy. When the header page finishes loading, the main fragment is told to load its own web
 * content, unless MainActivity is being launched. Fragments call saveAlarm or deleteAlarm, which
 * start SaveAlarmTask. The task writes through the DAO off the UI thread, then on the UI thread
 * refreshes the main fragment's marks, sets or cancels the system alarm and may return to the main
 * screen. JavaScript in both pages calls back through the "android" bridge objects to switch
 * fragments or open other screens.
 */
package jp.mideren.sinchan2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;

import jp.mideren.sinchan2.dao.AlarmDao;
import jp.mideren.sinchan2.data.Alarm;
import jp.mideren.sinchan2.database.DatabaseHelper;
import jp.mideren.sinchan2.fragment.AlarmMainFragment;
import jp.mideren.sinchan2.fragment.AlarmSettingFragment;
import jp.mideren.sinchan2.fragment.KitchenTimerFragment;
import jp.mideren.sinchan2.fragment.StopWatchFragment;
import jp.mideren.sinchan2.util.Logger;

/**
 * JavaScript is enabled on both web views below, because their pages call the "android" bridge
 * objects.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HybridTimerActivity extends FragmentActivity {
    /**
     * Top web view; its client drives the loading dialog and, once a page is loaded, the main
     * fragment's web content.
     */
    private WebView mWebViewHeader;
    /**
     * Bottom web view, which gets a page only when loadFooter is called.
     */
    private WebView mWebViewFooter;
    /**
     * Each tag serves as the fragment manager tag, as a value accepted by changeFragment, and as a
     * possible value of the "native_app" intent extra.
     */
    private final String TAG_ALARM_MAIN_FRAGMENT = "alarm_main_fragment";
    private final String TAG_ALARM_SETTING_FRAGMENT = "alarm_setting_fragment";
    private final String TAG_KITCHEN_TIMER_FRAGMENT = "kitchen_timer_fragment";
    private final String TAG_STOP_WATCH_FRAGMENT = "stop_watch_fragment";
    /**
     * Writable handle kept open for the activity's lifetime and shared with mAlarmDao; it is
     * closed in onDestroy.
     */
    private SQLiteDatabase mDatabase;
    private DatabaseHelper mDatabaseHelper;

    private AlarmDao mAlarmDao;
    /**
     * Main fragment instance reused by changeFragment; the header menu's "clock" entry is the only
     * place that replaces it with a new one.
     */
    private AlarmMainFragment mAlarmMainFragment;
    /**
     * Task most recently started by saveAlarm or deleteAlarm; each call overwrites it.
     */
    private SaveAlarmTask mSaveTask;
    /**
     * Public state for the fragments; this class itself only initialises it to null.
     */
    public Alarm mNowEditAlarm = null;
    /**
     * When true, a successful save or delete switches back to the main fragment.
     */
    public boolean mAfterSaveBackFlg = false;
    /**
     * Set when the header menu starts MainActivity, so the header's next page-finished event does
     * not reload the main fragment; cleared in onCreate and onResume.
     */
    private boolean mIsLaunchIntent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("onCreate");
        mIsLaunchIntent = false;
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Creates the helper and checks that the database opens; the writable handle taken next is
        // then shared with the DAO.
        initDatabase();
        mDatabase = mDatabaseHelper.getWritableDatabase();
        mAlarmDao = new AlarmDao(mDatabase, this.getApplicationContext());
        setContentView(R.layout.hybrid_timer);
        // After a recreation the restored main fragment, if any, is taken over.
        mAlarmMainFragment = (AlarmMainFragment) getSupportFragmentManager().findFragmentByTag(TAG_ALARM_MAIN_FRAGMENT);
        // A new main fragment is built only when none was restored under its tag.
        if (mAlarmMainFragment == null) {
            mAlarmMainFragment = new AlarmMainFragment();
        }
        // Header側のwebview
        mWebViewHeader = (WebView) findViewById(R.id.webViewHybridTimerHeader);
        mWebViewHeader.setWebViewClient(new WebViewClient() {
        	// One dialog per client, shown while the header page loads and dismissed when loading
        	// finishes or fails.
        	final CustomProgressDialog dialog = new CustomProgressDialog(HybridTimerActivity.this);

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {
			    String userName = null;
			    String userPass = null;

			    // The handler proceeds only when stored credentials exist as a username and
			    // password pair; otherwise the request is cancelled.
			    if (handler.useHttpAuthUsernamePassword() && view != null)
			    {
			        String[] usernamePassword = view.getHttpAuthUsernamePassword(host, realm);
			        if (usernamePassword != null && usernamePassword.length == 2)
			        {
			            userName = usernamePassword[0];
			            userPass = usernamePassword[1];
			        }
			    }

			    if (userName != null && userPass != null)
			    {
			        handler.proceed(userName, userPass);
			    }
			    else
			    {
			        handler.cancel();
			    }
			}
			
			// On a load error the dialog is dismissed and a long error toast is shown.
			@Override
		    public void onReceivedError(WebView view,
		                                int errorCode,
		                                String description,
		                                String failingUrl) {
				dialog.dismiss();
		    	Toast.makeText(view.getContext(), HybridTimerActivity.this.getText(R.string.MSG_E000003), Toast.LENGTH_LONG).show();
		    }

		    @Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				dialog.show();
		    }

		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	dialog.dismiss();
		    	// Skipped while MainActivity is being launched from the header menu, so the
		    	// fragment does not reload as the screen is left.
		    	if (!mIsLaunchIntent) {
		    		mAlarmMainFragment.loadWebView();
		    	}
		    }
		    
		    // Any certificate error cancels the load instead of proceeding.
		    @Override
		    public void onReceivedSslError(WebView view, SslErrorHandler handler,
		            SslError err) {
		        handler.cancel();
		    }
        });
        mWebViewHeader.getSettings().setJavaScriptEnabled(true);
        // Exposes onClickWebMenu to the header page's JavaScript under the name "android".
        mWebViewHeader.addJavascriptInterface(new HeaderMenuHandlerJs(), "android");
        mWebViewHeader.getSettings().setAppCacheEnabled(true);
        mWebViewHeader.setVerticalScrollbarOverlay(true);
        
        // Footer側のwebview
        mWebViewFooter = (WebView) findViewById(R.id.webViewHybridTimerFooter);
        mWebViewFooter.getSettings().setJavaScriptEnabled(true);
        mWebViewFooter.setWebViewClient(new WebViewClient() {
			@Override
		    public void onPageFinished(WebView view, String url) {
		    }
			
			@Override
		    public void onReceivedSslError(WebView view, SslErrorHandler handler,
		            SslError err) {
		        handler.cancel();
		    }
        });
        mWebViewFooter.getSettings().setJavaScriptEnabled(true);
        // Uses the same name "android" but the footer's handler, so each page reaches only its own
        // methods.
        mWebViewFooter.addJavascriptInterface(new FooterMenuHandlerJs(), "android");
        mWebViewFooter.getSettings().setAppCacheEnabled(true);
        mWebViewFooter.setVerticalScrollbarOverlay(true);
        
        // 上部側Fragmentの設定
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction tx = manager.beginTransaction();
        // The main fragment is added first; changeFragment later replaces whatever sits in this
        // same container. A recreated activity keeps the restored fragments instead.
        if (savedInstanceState == null) {
            tx.add(R.id.lLayoutHybridAlarmView, mAlarmMainFragment, TAG_ALARM_MAIN_FRAGMENT);
        }
        // Committed even when empty, as happens after recreation.
        tx.commit();
        
        // Webのロード処理
        mWebViewHeader.loadUrl(getString(R.string.TARGET_SCHEME) + getString(R.string.TARGET_DOMAIN) + "/?page_id=10504");
        
        
        // Runs after the main fragment's add is committed, so a fragment requested by the intent
        // replaces it. A recreated activity shows what it showed before.
        if (savedInstanceState == null) {
            initFragmentTransaction();
        }
        
    }
    /**
     * フッター　ウェブロード処理
     */
    public void loadFooter() {
        // Not called within this class; the footer web view stays blank until some caller loads
        // it.
        mWebViewFooter.loadUrl(getString(R.string.TARGET_SCHEME) + getString(R.string.TARGET_DOMAIN) + "/?page_id=10508&foot=no");
    }
    /**
     * Reads the "native_app" extra. A missing extra, the main tag or an unknown value leaves the
     * main fragment in place; for example, "kitchen_timer_fragment" replaces it with a new kitchen
     * timer. The setting tag is not handled here.
     */
    void initFragmentTransaction() {
    	
        String fragmentStr = getIntent().getStringExtra("native_app");
        
        if (fragmentStr != null && !fragmentStr.equals(TAG_ALARM_MAIN_FRAGMENT)) {
	        if (fragmentStr.equals(TAG_KITCHEN_TIMER_FRAGMENT)) {
	            toKitchenTimer();
	        } else if (fragmentStr.equals(TAG_STOP_WATCH_FRAGMENT)) {
	        	toStopWatch();
	        } 
        }
        
    }
    /**
     * These four wrappers pass fixed tags to changeFragment.
     */
    public void toMain() {
    	this.changeFragment(TAG_ALARM_MAIN_FRAGMENT);
    }
    public void toSetting() {
		this.changeFragment(TAG_ALARM_SETTING_FRAGMENT);
	}
	public void toKitchenTimer() {
		this.changeFragment(TAG_KITCHEN_TIMER_FRAGMENT);
	}
	public void toStopWatch() {
		this.changeFragment(TAG_STOP_WATCH_FRAGMENT);
	}
    @Override
    protected void onStart() {
        super.onStart();
        Logger.d("onStart");
    }
    @Override
    protected void onNewIntent(Intent intent) {
    	// Only logs; the new intent's "native_app" extra is not read, so the screen stays as it
    	// is.
    	super.onNewIntent(intent);
    	Logger.d("onNewIntent");
    }
    @Override
    protected void onResume() {
    	super.onResume();
        Logger.d("onResume");
        // Coming back, for example from MainActivity, clears the flag, so the next header load
        // again loads the main fragment.
        mIsLaunchIntent = false;
    }

    @Override
	public void onDestroy() {
    	Logger.d("onDestroy");

		if (mWebViewHeader != null) {
			mWebViewHeader.stopLoading();
			mWebViewHeader.clearCache(true);
			// The client is detached before destroy, so its callbacks no longer run against this
			// activity.
			mWebViewHeader.setWebViewClient(null);
			mWebViewHeader.destroy();
			mWebViewHeader = null;
		}
		mWebViewFooter.stopLoading();
		mWebViewFooter.destroy();
		Logger.i("close database!");
		// mAlarmDao holds this same handle, so the DAO must not be used after this point.
		mDatabase.close();
		mDatabase = null;
		super.onDestroy();
	}
    /**
     * タグに対応するFragmentへ切り替える
     * @param fragment_tag
     */
    public void changeFragment(String fragment_tag) {
    	
    	// Every branch replaces the container's content. The main tag reuses mAlarmMainFragment,
    	// and the other tags get a new instance each time, so their state is not kept across
    	// switches. An unknown tag commits an empty transaction and changes nothing.
    	FragmentManager manager = getSupportFragmentManager();
    	FragmentTransaction tx = manager.beginTransaction();
    	
    	if (fragment_tag.equals(TAG_ALARM_MAIN_FRAGMENT)) {
    		tx.replace(R.id.lLayoutHybridAlarmView, mAlarmMainFragment, fragment_tag);
    	} else if (fragment_tag.equals(TAG_ALARM_SETTING_FRAGMENT)) {
    		tx.replace(R.id.lLayoutHybridAlarmView, new AlarmSettingFragment(), fragment_tag);
    	} else if (fragment_tag.equals(TAG_KITCHEN_TIMER_FRAGMENT)) {
    		tx.replace(R.id.lLayoutHybridAlarmView, new KitchenTimerFragment(), fragment_tag);
    	} else  if (fragment_tag.equals(TAG_STOP_WATCH_FRAGMENT)) {
    		tx.replace(R.id.lLayoutHybridAlarmView, new StopWatchFragment(), fragment_tag);
    	}
    	
    	// commit only schedules the change on the main thread; calling it after the activity's
    	// state has been saved throws an IllegalStateException.
    	tx.commit();
    }
    public int getAlarmCount() {
		// Counts come straight from the DAO on the caller's thread.
		return mAlarmDao.getAllAlarmCount();
	}
    
    public int getActiveAlarmCount() {
		return mAlarmDao.getActiveAlarmCount();
	}
    
    public ArrayList<Alarm> getAllAlarms() {
		// Sorted by the "sort_num" column in ascending order, passed to the DAO as column and
		// direction strings.
		return mAlarmDao.findAll("sort_num", "asc");
	}
    /**
     * アラームデータ保存時のパブリックメソッド
     * @param alarm
     */
	public void saveAlarm(Alarm alarm) {
    	// A null alarm is ignored. Otherwise a new task is started with "save" as its only
    	// parameter, which the task's saveAlarm reads as saveType[0].
    	if (alarm != null) {
    		Logger.d("Save Alarm code:" + alarm.getCode());
	    	mSaveTask = new SaveAlarmTask(this, alarm);
	    	mSaveTask.execute("save");
    	}
    }
	/**
     * アラームデータ削除のパブリックメソッド
     * @param alarm
     */
	public void deleteAlarm(Alarm alarm) {
    	if (alarm != null) {
    		Logger.d("Delete Alarm code:" + alarm.getCode());
	    	mSaveTask = new SaveAlarmTask(this, alarm);
	    	// The "delete" parameter leads to deleteAlarmByObject and, on success, to cancelling
	    	// the scheduled alarm.
	    	mSaveTask.execute("delete");
    	}
    }
    /** 
     * Init Database.
     */
    private void initDatabase() {
        Logger.i("init Database!");
        try {
            mDatabaseHelper = new DatabaseHelper(this.getApplicationContext());
            mDatabaseHelper.initializeDatabase();
            
            
            // 例外対策(open確認)
            
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            if (db == null) {
                throw new Exception("getReadableDatabase Failed!");
            } else {
                db.close();
                db = null;
            }
        }
        catch(Exception e) {
            // Any failure is logged and shown in a dialog whose OK button finishes the activity.
            Logger.e("initDatabase: " + e.getMessage());

            AlertDialog.Builder builder = new AlertDialog.Builder(this); 
            builder.setTitle(R.string.ERROR_TITLE); 
            builder.setMessage(R.string.ERROR_DB_INITIALIZE); 
            builder.setPositiveButton(R.string.BUTTON_TEXT_OK, new DialogInterface.OnClickListener() { 
   
                @Override
                public void onClick(DialogInterface dialog, int which) { 
                    dialog.dismiss();
                    finish();
                } 
            }); 
            builder.create().show(); 
       }
    }
    
    /**
     * 繰り返し文言取得
     * @param repeat_code
     * @return String
     */
    public String getRepeatString(int repeat_code) {
    	
    	// Index 0 is Monday through 6 for Sunday, so 2 gives the Wednesday repeat text. The array
    	// is rebuilt on each call, and repeat_code must be 0 to 6.
    	String[] repeatStrings = {
    			getString(R.string.TEXT_ALARM_REPEAT_MONDAY),
    			getString(R.string.TEXT_ALARM_REPEAT_TUESDAY),
    			getString(R.string.TEXT_ALARM_REPEAT_WEDNESDAY),
    			getString(R.string.TEXT_ALARM_REPEAT_THURSDAY),
    			getString(R.string.TEXT_ALARM_REPEAT_FRIDAY),
    			getString(R.string.TEXT_ALARM_REPEAT_SATURDAY),
    			getString(R.string.TEXT_ALARM_REPEAT_SUNDAY)
    	};
    	
    	return repeatStrings[repeat_code];
    }
    /**
     * リピートコードの配列からリピート文字列を取得
     * 
     */
    public String getRepeatStringByArray(String[] repeat_codes) {
    	String result;
    	// No codes, or an empty first code, means no repeat. Exactly seven codes is read as every
    	// day, without checking which codes they are.
    	if (repeat_codes == null || repeat_codes.length < 1 || repeat_codes[0].equals("")) {
    		result = getString(R.string.TEXT_ALARM_REPEAT_NONE);
    	} else if (repeat_codes.length == 7) {
    		result = getString(R.string.TEXT_ALARM_REPEAT_EVERY_DAY);
    	} else {
    		// Otherwise each code is parsed as an integer and mapped to its day name, joined with
    		// commas. For example, {"0","2"} gives the TEXT_MONDAY and TEXT_WEDNESDAY strings with
    		// one comma between them, once substring cuts the trailing comma.
    		StringBuilder builder = new StringBuilder();
        	for (String str : repeat_codes) {
        		builder.append(this.getRepeatStringWord(Integer.valueOf(str))).append(",");
        	}
        	result = builder.substring(0, builder.length() -1);
    	}
    	return result;     	
    }
    /**
     * リピートコードから曜日の文字列を取得
     * @param repeat_code
     * @return String
     */
    private String getRepeatStringWord(Integer repeat_code) {
    	// A null code yields the empty string; otherwise 0 is Monday through 6 for Sunday, as in
    	// getRepeatString but with the TEXT_ day resources.
    	String result = "";
    	if (repeat_code != null) {
    		String[] resourceStrings = {
	    			getString(R.string.TEXT_MONDAY),
	    			getString(R.string.TEXT_TUESDAY),
	    			getString(R.string.TEXT_WEDNESDAY),
	    			getString(R.string.TEXT_THURSDAY),
	    			getString(R.string.TEXT_FRIDAY),
	    			getString(R.string.TEXT_SATURDAY),
	    			getString(R.string.TEXT_SUNDAY)
    		};
    		result = resourceStrings[repeat_code];
    	}
    	return result;
    }
    /**
     * アラーム登録・削除を行い、toastでメッセージ表示
     * @param alarm
     * @param addFlg
     */
    private void setAlarmSchedule(Alarm alarm, boolean addFlg) {
		// Called only from SaveAlarmTask.onPostExecute, with forSave deciding whether
		// AlarmExecManager sets or cancels the alarm.
		AlarmExecManager a_manager = new AlarmExecManager(this, alarm);
			
		if (addFlg) {
			a_manager.addAlarm();
			Toast.makeText(this, getString(R.string.TEXT_SET_ALARM_MESSAGE), Toast.LENGTH_SHORT).show();
			Logger.d("Alarm add code= " + alarm.getCode());
		} else {
			a_manager.delAlarm();
			Toast.makeText(this, getString(R.string.TEXT_DELETED_ALARM_MESSAGE), Toast.LENGTH_SHORT).show();
			Logger.d("Alarm delete code= " + alarm.getCode());
		}
    }
    
    /**
     * Runs one DAO write for one alarm. The first argument to execute picks save or delete. The
     * write runs in doInBackground, while the dialog and the follow-up steps run on the UI thread
     * before and after it. Being an inner class, it reads mAlarmDao and the activity's main
     * fragment directly.
     */
    class SaveAlarmTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Set in the background by saveAlarm and read afterwards in onPostExecute to choose
         * between setting and cancelling the alarm.
         */
        private boolean forSave = true;
        private Context mContext;
        private ProgressDialog mProgressDialog;
        private Alarm mAlarm;
        public SaveAlarmTask(Context context, Alarm alarm) {
            mContext = context;
            mAlarm = alarm;
        }
        /**
         * バックグラウンド処理の前に実行される処理。ここではProgressDialogを表示。
         */
        @Override
        protected void onPreExecute() {

    		// ProgressDialogの生成
        	if (mProgressDialog != null) {
        		if (mProgressDialog.isShowing()) {
        			mProgressDialog.dismiss();
        		}
        		mProgressDialog = null;
        	}
        	
    		try {
	    		mProgressDialog = new ProgressDialog(mContext);
	    		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    		// Not cancellable, so the dialog stays up until onPostExecute dismisses it.
	    		mProgressDialog.setCancelable(false);
	    		mProgressDialog.setTitle(R.string.TEXT_SAVE_ALARM_TITLE);
				mProgressDialog.setMessage(getResources().getString(R.string.TEXT_SAVE_ALARM_MESSAGE));
				
				mProgressDialog.show();
    		} catch (Exception e) {
    		}
        }
        @Override
        protected Boolean doInBackground(String... saveType) {

        	try {
        		// Waits one second before writing; an interrupt is only printed, and the write
        		// still happens.
        		Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        	return saveAlarm(saveType);
        	
        }    
        @Override
        /**
         * 裏で処理した実改修結果を基にUI処理を行う。
         * ここではProgress解除、および、エラー状況に応じてメッセージだし
         */
        protected void onPostExecute(Boolean result) {
        	try {
        		// The dialog is dismissed before either outcome is reported.
        		if (mProgressDialog != null && mProgressDialog.isShowing()) {
	        		mProgressDialog.dismiss();
        		}
        		if (result) {
        			//セーブ成功
                	Toast.makeText(mContext, R.string.TEXT_SAVE_ALARM_COMPLETE, Toast.LENGTH_SHORT).show();
                	
                	//Alarmデータのアイコンだけ付け替えるメソッド
                	HybridTimerActivity.this.mAlarmMainFragment.setAlarmMark();
                	// The system alarm is set or removed only after a successful write, according
                	// to forSave.
                	HybridTimerActivity.this.setAlarmSchedule(mAlarm, this.forSave);
                	
                	if (HybridTimerActivity.this.mAfterSaveBackFlg) {
                		//一覧へ戻る
                		HybridTimerActivity.this.toMain();
                	}
            		
        		} else {
        			Toast.makeText(mContext, R.string.TEXT_SAVE_ALARM_ERROR, Toast.LENGTH_SHORT).show();
        		}
        	} catch(Exception e) {
        		// Any exception in these UI steps is logged and swallowed, so the task still ends
        		// quietly.
        		Logger.e("onPostExecute:" + e.getMessage());
        	}
            
        }
        /**
         * Returns true only when the DAO call reports success. A false result, including an
         * unrecognised type, is turned into an exception, so it reaches the same logged false
         * return as SQL errors.
         */
        private boolean saveAlarm(String[] saveType) {
        	boolean result;
        	try {
                Logger.d("saveAlarm: start");
                if (saveType[0] == "save") {
                	result = mAlarmDao.save(mAlarm);
                	forSave = true;
                } else if (saveType[0] == "delete") {
                	result = mAlarmDao.deleteAlarmByObject(mAlarm);
                	forSave = false;
                } else {
                	result = false;
                }
                if (result) {
                	
                } else {                	
                	throw new Exception("save failed!");
                }
                Logger.d("saveAlarm: saved");
            }
            catch(SQLException e) {
            	Logger.e(this.getClass() + "#save, sql error=" + e.getMessage() + ", stackTrace=" + e.getStackTrace());
            	return false;
            }
        	catch(Exception e) {
                Logger.e(this.getClass() + "#save, error=" + e.getMessage());
                return false;
            }
            
            Logger.d("saveAlarm: end");
            return true;
        }
        @Override 
        protected void onCancelled() {
            // Clears the activity's reference only on cancellation; a task that completes stays
            // referenced until the next save or delete.
            mSaveTask = null;
            super.onCancelled();
        }   
    }
    
    @Override
	public void onBackPressed() {
	    Logger.d("onBackPressed");
	    // Back from any other fragment returns to the main fragment instead of leaving; the
	    // activity closes normally only when the main fragment is visible.
	    if (!mAlarmMainFragment.isVisible()) {
	    	toMain();
	    } else {
	    	super.onBackPressed();
	    }
	    
	    
	}
    public void getTenkiAppPass() {
    	// Opens the weather domain over plain http in whatever app handles ACTION_VIEW.
    	final Uri uri = Uri.parse("http://"+ getString(R.string.WEATHER_DOMAIN));
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
    }

/**
 * Bridge for the footer page: the string names the screen to show, and unknown values are ignored.
 */
class FooterMenuHandlerJs {
        
        @JavascriptInterface
        public void setFooterFragmentMode(final String functype) {
        	Logger.d("setFooterFragmentMode");
        	// The page calls in on its own thread; the screens are switched on the UI thread.
        	runOnUiThread(new Runnable() {
        		public void run() {
		        	if (functype.equals("alarm")) {
		        		Logger.d("alarm");
		        		toMain();
		        	} else if (functype.equals("kitchen")) {
		        		Logger.d("kitchen");
		        		toKitchenTimer();
		        	} else if (functype.equals("stopwatch")) {
		        		Logger.d("stopwatch");
		        		toStopWatch();
		        	}
        		}
        	});
        }
    }
    
    /**
     * Bridge for the header page. "clock" builds a new main fragment before showing it, and
     * "tenki" opens the weather site. Any other value is passed to MainActivity as a page_id
     * parameter; for example, "123" becomes "?page_id=123".
     */
    class HeaderMenuHandlerJs {
        
        @JavascriptInterface
        public void onClickWebMenu(final String functype) {
        	Logger.d("onClickWebMenu");
        	// The page calls in on its own thread; the fragment field and screens change on the UI
        	// thread.
        	runOnUiThread(new Runnable() {
        		public void run() {
		        	if (functype.equals("clock")) {
						mAlarmMainFragment = new AlarmMainFragment();
						toMain();
		    		} else if (functype.equals("tenki")) {
		    			getTenkiAppPass();
		    		} else {
		    			// Set before starting MainActivity, so the header's page-finished callback
		    			// leaves the main fragment alone until onResume clears the flag.
		    			mIsLaunchIntent = true;
		    			Intent intent = new Intent(HybridTimerActivity.this, MainActivity.class);
		        		// SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity in the task
		        		// and closes the activities above it, instead of stacking a new copy.
		        		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        		intent.putExtra(getString(R.string.EXTRA_KEYWORD_URLPARAM), "?page_id=" + functype);
		    			startActivity(intent);
		    		}
        		}
        	});
        }
    }
    
} // end of class
