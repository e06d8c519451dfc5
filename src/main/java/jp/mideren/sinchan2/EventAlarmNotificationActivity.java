/*
 * Rings the default alarm sound and vibrates on a screen that can show over the lock screen, until
 * the user taps stop or a timeout passes, and then opens MainActivity. onCreate checks a stored
 * auth flag and releases the wake lock held by the application object; initViews builds an
 * unprepared MediaPlayer and the vibrator; each onStart calls startAlarm. mNowRingFlg is shared
 * between stopAlarm and the delayed timeout so the timeout acts only while still ringing, and
 * onDestroy cancels that timeout before releasing the player.
 */
package jp.mideren.sinchan2;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.mideren.sinchan2.common.Common;
import jp.mideren.sinchan2.util.Logger;
import jp.mideren.sinchan2.util.TextUtil;

public class EventAlarmNotificationActivity extends Activity {
	private Vibrator mVibrator;
	private MediaPlayer mSoundAlarm;
	private TextView mTextAlarmNotificationTime;
	private ImageButton mBtnAlarmStop;
	private boolean soundFlg;
	private boolean vibeFlg;
	private Handler mHandler = new Handler();
	private boolean mNowRingFlg = false;
	private KeyguardManager.KeyguardLock mKeylock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.event_alarm_notification);
		Logger.d("onCreate");
		
		// アプリケーションが認証されていないときは、このクラスへの処理を終了する
		String resultAuth = getStringConfigPref("WEB_AUTH_FLAG","1");
		if(!"0".equals(resultAuth)){
			Logger.d("認証されていないので終了");

			// WakeLockを解除する
			Sinchan2Application app = (Sinchan2Application)getApplication();
			// Clearing the reference after release keeps the later checks in onCreate and onResume
			// from releasing the same lock twice.
			if(app.getWakeLockForEventAlarm() != null){
				app.getWakeLockForEventAlarm().release();
				app.setWakeLockForEventAlarm(null);
			}

			finish();// exit this activity
			return;
		}

		soundFlg = true;
		vibeFlg = true;
		
		// スクリーンロックを解除する
		getWindow().addFlags(
		WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
		| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		
		// WakeLockを解除する
		Sinchan2Application app = (Sinchan2Application)getApplication();
		if(app.getWakeLockForEventAlarm() != null){
			app.getWakeLockForEventAlarm().release();
			app.setWakeLockForEventAlarm(null);
		}
		
		// キーボードロック（画面ロック）を解除
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
			KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
			mKeylock = km.newKeyguardLock("disableLock");
			mKeylock.disableKeyguard();
		}
		
		initViews();
	}
	
    private void initViews(){
		mTextAlarmNotificationTime = (TextView)findViewById(R.id.textAlarmNotificationTime);
		mTextAlarmNotificationTime.setText(TextUtil.getStringTimezone());

		// The player is left unprepared here; startAlarm prepares it, so a failed setDataSource is
		// only logged and surfaces at prepare or start.
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		mSoundAlarm = new MediaPlayer();
		mSoundAlarm.setAudioStreamType(AudioManager.STREAM_ALARM);
		try{
			mSoundAlarm.setDataSource(getApplicationContext(), uri);
		}catch(Exception ex){
			Logger.d("exception alarm set data source:"+ex.getMessage());
		}
		mSoundAlarm.setLooping(true);
    	// Makes the hardware volume keys adjust the alarm stream the player uses.
    	super.setVolumeControlStream(AudioManager.STREAM_ALARM);

    	mVibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
    	
		mBtnAlarmStop = (ImageButton)findViewById(R.id.buttonAlarmStop2);
		mBtnAlarmStop.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Logger.d("");
				// 鳴動停止
				stopAlarm();
				// MainActivity起動
				launchMainActivity();
			}
		});

    }
    
    /**
     * Runs on every onStart, so coming back to this screen restarts sound and vibration and
     * schedules a fresh timeout.
     */
    private void startAlarm(){
    	Logger.i("startAlarm!");
    	mNowRingFlg = true;
    	if(soundFlg && mSoundAlarm != null){
    		try{
        		// Prepare is needed on each start because stopAlarm leaves the player in the
        		// stopped state, which must be prepared again before start.
        		mSoundAlarm.prepare();
        	}catch(Exception mpe){
        		Logger.d("mp prepare Excepton:"+mpe.getMessage());
        	}
    		mSoundAlarm.seekTo(0);
        	mSoundAlarm.start();
    	}
    	
    	if(vibeFlg && mVibrator != null){
        	// A repeat index of 0 loops the whole pattern until cancel is called.
        	mVibrator.vibrate(Common.VIBRATION_PATTERN,0);
    	}
    	
    	// 鳴りっぱなしのときは一定時間後に自動停止する
    	mHandler.postDelayed(new Runnable(){
    		public void run(){
        		// The flag lets a timeout that outlives a manual stop do nothing.
        		if(mNowRingFlg){
        	    	stopAlarm();
        	    	launchMainActivity();
        		}
    		}
    	},Common.RING_TIME);

    	
    }
    
    /**
     * The player is stopped but not released, so a later startAlarm can prepare and reuse it.
     */
    private void stopAlarm(){
    	if(mSoundAlarm != null){
    		mSoundAlarm.stop();
    	}
    	if(mVibrator != null){
    		mVibrator.cancel();
    	}
    	mNowRingFlg = false;
    }
    
    protected void launchMainActivity(){
    	// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instance, which gets "alarm"
    	// under the launcher extra key.
    	Intent it = new Intent(this,MainActivity.class);
    	it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	it.putExtra(getString(R.string.EXTRA_KEYWORD_LAUNCHER),"alarm");
		this.startActivity(it);
		this.finish();
    }
    
	@Override
	public void onStart() {
		super.onStart();
		startAlarm();
	}
    
	@Override
	public void onResume() {
		super.onResume();
		
		// WakeLockを解除する
		Sinchan2Application app = Sinchan2Application.getInstance();
		if(app.getWakeLockForEventAlarm() != null){
			app.getWakeLockForEventAlarm().release();
			app.setWakeLockForEventAlarm(null);
		}
	}
	
	@Override
	public void onDestroy(){
		// Removing pending callbacks first keeps the timeout from touching the player after it is
		// released below.
		mHandler.removeCallbacksAndMessages(null);
		if(mKeylock != null){
			mKeylock.reenableKeyguard();
		}
		stopAndRelease();
		super.onDestroy();
	}
	
	private void stopAndRelease() {
		if(mSoundAlarm != null) {
			mSoundAlarm.stop();
			mSoundAlarm.release();
			// Nulling the fields makes a second call a no-op.
			mSoundAlarm = null;
		}
		if(mVibrator != null) {
			mVibrator.cancel();
			mVibrator = null;
		}
	}
	
    // local functions
    protected String getStringConfigPref(String string_key,String string_default){
    	// Reads from the app's private preference file whose name comes from a string resource.
    	SharedPreferences preference = getSharedPreferences(getString(R.string.FILE_NAME_PREFERENCE), MODE_PRIVATE);
    	return preference.getString(string_key, string_default);
    }
}
