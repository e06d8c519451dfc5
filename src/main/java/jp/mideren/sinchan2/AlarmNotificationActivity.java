/*
 * Full-screen alarm screen that shows over the lock screen, plays the alarm ringtone and vibrates
 * for one stored Alarm, then snoozes or stops it. onCreate reads the alarm code and snooze count
 * from the launching Intent, loads the Alarm from the database and checks a stored authorization
 * flag. If any of these steps fails, it finishes early. onStart starts ringing, and a delayed
 * Handler task stops the ringing after Common.RING_TIME. The buttons and that timeout call
 * stopAlarm before scheduling a snooze or returning to MainActivity, and onDestroy frees the
 * player, keyguard lock and database.
 */
package jp.mideren.sinchan2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.mideren.sinchan2.common.Common;
import jp.mideren.sinchan2.dao.AlarmDao;
import jp.mideren.sinchan2.data.Alarm;
import jp.mideren.sinchan2.database.DatabaseHelper;
import jp.mideren.sinchan2.util.Logger;

public class AlarmNotificationActivity extends Activity {

    /** アラーム再生サウンド */
    private MediaPlayer mSoundAlarm = null;

    /** バイブレーション */
    private Vibrator mVibrator = null;

    /** スクリーンロック解除 */
    private KeyguardManager.KeyguardLock mKeylock;

    /** 現在時刻表示 */
    private TextView mTextAlarmNotificationTime;

    /** スヌーズ・停止 ボタンレイアウト*/
    private LinearLayout mLayoutStopSnooze;

    /** 停止のみ ボタンレイアウト*/
    private LinearLayout mLayoutStopOnly;

    /** スヌーズボタン */
    private ImageButton mImgBtnAlarmSnooze;

    /** 解除ボタン1 */
    private ImageButton mImgBtnAlarmStop1;

    /** 解除ボタン2 */
    private ImageButton mImgBtnAlarmStop2;

    /** ハンドラ */
    private Handler mHandler = new Handler();

    /** 鳴動中フラグ */
    private boolean mNowRingFlg = false;

    /** 現在のスヌーズ回数 */
    private int mNowSnoozeCount = 0;

    /** 設定されたアラーム */
    private Alarm mSettingAlarm;

    /** AlarmDao */
    private AlarmDao mAlarmDao;

    /** データベースヘルパー */
    private DatabaseHelper mDatabaseHelper;

    /** DB接続オブジェクト */
    private SQLiteDatabase mDatabase;

    /**
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.i("AlarmNotificationActivity onCreate!!");


        Intent intent = getIntent();
        // Without an alarm code there is nothing to ring, so the screen closes at once. Finishing
        // inside onCreate skips onStart, so startAlarm never runs, but the application's wake lock
        // is still released.
        String code = intent.getStringExtra(getString(R.string.KEY_ALARM_CODE));
        if(code == null){
            Logger.d("AlarmNotificationActivity code is Null code=" + code);
            releaseWakelock();
            finish();
            return;
        }
        // The snooze count arrives as a string extra and limits the automatic snooze in
        // startAlarm; parseInt below throws on a non-numeric value.
        String countSnooze = intent.getStringExtra("SNOOZE_COUNT");
        if (countSnooze == null) {
            Logger.d("AlarmNotificationActivity snooze count is Null code=" + code);
            releaseWakelock();
            finish();
            return;
        }

        // intentから アラームのスヌーズ回数を取得
        mNowSnoozeCount = Integer.parseInt(countSnooze);

        // DB接続
        initDatabase();
        // initDatabase only checks that the database can be opened and closes that handle; this
        // writable connection stays open until onDestroy closes it.
        mDatabase = mDatabaseHelper.getWritableDatabase();
        mAlarmDao = new AlarmDao(mDatabase, getApplicationContext());

        mSettingAlarm = mAlarmDao.findByCode(code);
        // An alarm that was deleted or switched off after it was scheduled is ignored.
        if(mSettingAlarm == null || mSettingAlarm.getActiveFlgToBoolean() == false){
            Logger.d("AlarmNotificationActivity alarm not found!  code=" + code);
            releaseWakelock();
            finish();
            return;
        }

        // 認証されていなければアラームはOFFにして終了する
        final String resultAuth = getStringConfigPref("WEB_AUTH_FLAG", "1");
        // Only the stored value "0" lets the alarm ring. A missing key reads as "1", so the alarm
        // is switched off and saved inactive before the screen closes.
        if (! "0".equals(resultAuth))
        {
            Logger.d("認証されていないので終了");
            mSettingAlarm.setActiveFlg(false);
            mAlarmDao.save(mSettingAlarm);
            releaseWakelock();
            finish();
            return;
        }

        setContentView(R.layout.alarm_notification);

        // ロック画面上に表示し、画面を点灯したままにする
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        // With the window flags now keeping the screen on, the wake lock held by the application
        // is released.
        releaseWakelock();

        // キーガード解除
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
            // Below HONEYCOMB_MR2 the keyguard is also disabled through a KeyguardLock, which
            // onDestroy re-enables through mKeylock.
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            mKeylock = km.newKeyguardLock(AlarmNotificationActivity.class.getPackage() + AlarmNotificationActivity.class.getName());
            mKeylock.disableKeyguard();
        }

        // 画面ダイアログViewの設定・初期化メソッドを呼び出す
        initViews();
    }

    /**
     * 画面ダイアログのViewの設定・初期化処理を行う
     * onCreateから呼ばれる
     */
    private void initViews(){

        Uri alarmSound;

        // The player is created here but prepared only in startAlarm; a setDataSource failure is
        // just logged, leaving the player without a source.
        alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        mSoundAlarm = new MediaPlayer();
        // アラームは目覚ましの設定音量のみを有効にする
        mSoundAlarm.setAudioStreamType(AudioManager.STREAM_ALARM);
        try{
            mSoundAlarm.setDataSource(getApplicationContext(), alarmSound);
        }catch(Exception ex){
            Logger.d("exception alarm set data source:" + ex.getMessage());
        }
        // Looping keeps the ringtone playing until stopAlarm runs or the auto-stop timeout fires.
        mSoundAlarm.setLooping(true);

        // Hardware volume keys on this screen adjust the alarm stream that the player uses.
        super.setVolumeControlStream(AudioManager.STREAM_ALARM);

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        mTextAlarmNotificationTime = (TextView)findViewById(R.id.textAlarmNotificationTime);
        String nowTime;
        // Both branches format the current time as 24-hour HH:mm; KitKat and later use Android's
        // DateFormat helper.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            Date almDate = new Date();
            nowTime = sdf.format(almDate);
        } else {
            nowTime = (String) DateFormat.format("HH:mm", Calendar.getInstance());
        }
        mTextAlarmNotificationTime.setText(nowTime);

        // スヌーズボタン表示のデータを表示
        mLayoutStopSnooze = (LinearLayout)findViewById(R.id.lLayoutAlarmStopSnooze);
        mLayoutStopOnly = (LinearLayout)findViewById(R.id.lLayoutAlarmStopOnly);

        mImgBtnAlarmSnooze = (ImageButton)findViewById(R.id.buttonAlarmSnooze);
        // Snooze silences the alarm, schedules the snooze alarm and finishes the screen.
        mImgBtnAlarmSnooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // スヌーズ処理
                stopAlarm();
                setSnooze();
            }
        });
        // Only one button row is visible: the stop-only row without snooze, otherwise the
        // stop-and-snooze row.
        if(!mSettingAlarm.getSnoozeFlgToBoolean())
        {
            mLayoutStopSnooze.setVisibility(View.GONE);
            mLayoutStopOnly.setVisibility(View.VISIBLE);

        }else{
            mLayoutStopOnly.setVisibility(View.GONE);
            mLayoutStopSnooze.setVisibility(View.VISIBLE);
        }

        mImgBtnAlarmStop1 = (ImageButton)findViewById(R.id.buttonAlarmStop1);
        // Both stop buttons act the same way: silence the alarm, turn a one-shot alarm off and
        // return to MainActivity.
        mImgBtnAlarmStop1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // アラーム解除処理
                stopAlarm();
                updateActiveFlg(false);
                launchMainActivity();
            }
        });
        mImgBtnAlarmStop2 = (ImageButton)findViewById(R.id.buttonAlarmStop2);
        mImgBtnAlarmStop2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // アラーム解除処理
                stopAlarm();
                updateActiveFlg(false);
                launchMainActivity();
            }
        });
    }

    /**
     * アクティブフラグの更新
     * @param isActive
     */
    private void updateActiveFlg(boolean isActive) {

        // 繰り返し停止のみ活性を落とす
        if(mSettingAlarm.getRepeatCode().equals("")){
            // Only a one-shot alarm (empty repeat code) has its active flag changed and saved; a
            // repeating alarm stays active for its next day.
            mSettingAlarm.setActiveFlg(isActive); //アラームON/OFFの更新
            mAlarmDao.save(mSettingAlarm);
            Logger.i("Next Alarm off!");
        }
    }

    /**
     * スヌーズを設定する
     * 5分後にアラームがセットされる
     */
    private void setSnooze(){
        Logger.i("setSnooze!!");
        // A fresh AlarmExecManager is built for the same Alarm, so snoozeAlarm uses its code as
        // the request code.
        AlarmExecManager a_manager = new AlarmExecManager(this, mSettingAlarm);

        a_manager.snoozeAlarm();

        Toast.makeText(this, "スヌーズをセットしました", Toast.LENGTH_SHORT).show();

        finish();
    }

    /**
     * アラームを開始する
     */
    private void startAlarm(){

        Logger.i("startAlarm!");

        // The flag lets the delayed auto-stop task tell whether the alarm has already been
        // stopped.
        mNowRingFlg = true;

        // アラーム音設定に合わせて鳴動する
        if ((mSettingAlarm.getSoundFlgToBoolean()) && (mSoundAlarm != null))
        {
            try{
                // prepare runs on every start because stop leaves the MediaPlayer in the stopped
                // state, which needs prepare before start; a failure is only logged.
                mSoundAlarm.prepare();
            }catch(Exception ex){
                Logger.d("mp prepare Excepton:" + ex.getMessage());
            }
            mSoundAlarm.seekTo(0);
            mSoundAlarm.start();
        }

        // アラームバイブ設定に合わせて鳴動する
        if ((mSettingAlarm.getVibeFlgToBoolean()) && (mVibrator != null))
        {
            // Repeat index 0 loops the whole VIBRATION_PATTERN until cancel is called.
            mVibrator.vibrate(Common.VIBRATION_PATTERN, 0);
        }

        // 一定時間経っても止まらない場合は自動停止
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // If stopAlarm already ran, mNowRingFlg is false and this task does nothing.
                if(mNowRingFlg){
                    Logger.i("autoStop!!");
                    // アラーム、バイブの停止
                    stopAlarm();

                    // スヌーズ有効かつ　スヌーズ回数が5回未満であればスヌーズをセット
                    if(mSettingAlarm.getSnoozeFlgToBoolean() && (mNowSnoozeCount < Common.MAX_RING_COUNT)){

                        // Example: with snooze on, a count of MAX_RING_COUNT - 1 still snoozes,
                        // while a count of MAX_RING_COUNT goes to MainActivity instead.
                        setSnooze();
                    }else{
                        // スヌーズが無効またはスヌーズ回数が5回以上になった場合メイン画面に遷移
                        launchMainActivity();
                    }

                }
            }
          },Common.RING_TIME);
    }

    /**
     * アラームを終了する
     */
    private void stopAlarm()
    {
        Logger.i("stopAlarm!");

        // アラーム音、バイブを停止
        if (mSoundAlarm != null){
            // The player is stopped but not released, so a later startAlarm can prepare and play
            // it again; stopAndRelease does the release.
            mSoundAlarm.stop();
        }
        if (mVibrator != null){
            mVibrator.cancel();
        }
        mNowRingFlg = false;
    }

    /**
     * ウェイトロックを解除する
     */
    private void releaseWakelock()
    {
        // The wake lock lives on the application object; clearing the reference after release
        // makes later calls skip the release.
        Sinchan2Application app = (Sinchan2Application) getApplication();
        if (app.getWakeLockForAlarmClock() != null)
        {
            app.getWakeLockForAlarmClock().release();
            app.setWakeLockForAlarmClock(null);
        }
    }

    protected void launchMainActivity() {

        Intent it = new Intent(AlarmNotificationActivity.this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one,
        // and the launcher extra carries the value "alarm".
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
        it.putExtra(getString(R.string.EXTRA_KEYWORD_LAUNCHER), "alarm");
        startActivity(it);
        finish();
    }


    /**
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Ringing starts in onStart, so each return to the started state restarts sound, vibration
        // and the auto-stop timer.
        Logger.i("onStart()");

        // アラーム再生
        startAlarm();

    }

    /**
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        Logger.i("onResume()");
        super.onResume();
    }

    /**
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        Logger.i("onPause()");
        super.onPause();
    }

    /**
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        Logger.i("onDestroy()");

        // Removing pending callbacks keeps the auto-stop task from running after the Activity is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
        if (mKeylock != null) {
            mKeylock.reenableKeyguard();
        }
        stopAndRelease();

        // DB接続を切断
        Logger.i("close database!");
        // mDatabase is still null when onCreate finished before opening it.
        if (mDatabase != null) {
            mDatabase.close();
        }
        mDatabase = null;

        super.onDestroy();
    }

    private void stopAndRelease()
    {
        // Unlike stopAlarm, this releases the player and drops both references, so nothing can
        // ring afterwards.
        if(mSoundAlarm != null){
            mSoundAlarm.stop();
            mSoundAlarm.release();
            mSoundAlarm = null;
        }
        if(mVibrator != null){
            mVibrator.cancel();
            mVibrator = null;
        }
    }

    /**
     * Database初期化処理.
     */
    private void initDatabase() {
        Logger.i("init Database!");

        try {

            // データベースヘルパーを初期化
            mDatabaseHelper = new DatabaseHelper(getApplicationContext());

            // データベースを初期化
            mDatabaseHelper.initializeDatabase();
            // A readable connection is opened only to confirm the database works, then closed at
            // once.
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

            if (db == null) {
                throw new Exception("getReadableDatabase Failed!");
            }
            db.close();

        } catch (Exception e) {
            Logger.e("initDatabase: " + e.getMessage());

            // エラーメッセージボックスの構築
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.ERROR_TITLE);
            builder.setMessage(R.string.ERROR_DB_INITIALIZE);
            // The OK button closes the dialog and finishes this screen.
            builder.setPositiveButton(R.string.BUTTON_TEXT_OK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // アプリケーションを終了する
                            AlarmNotificationActivity.this.finish();
                        }
                    });

            // エラーダイアログの表示
            builder.create().show();
        }

    }

    /**
     * コンフィグ値の取得.<br/>
     *
     * @param key
     *            key
     * @param defValue
     *
     * @return コンフィグ値
     */
    protected String getStringConfigPref(String key, String defValue) {
        // Reads from a private preferences file named by the FILE_NAME_PREFERENCE resource;
        // defValue is returned when the key is absent.
        final SharedPreferences preference = getSharedPreferences(
                getString(R.string.FILE_NAME_PREFERENCE),
                Activity.MODE_PRIVATE);

        return preference.getString(key, defValue);
    }

}
