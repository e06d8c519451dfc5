/*
 * Drives a persisted registration state machine on a background worker thread: each intent carries
 * a "state" extra and is acted on only while it still equals the state stored in shared
 * preferences. In the GCM states it asks GCMRegistrar to register or unregister once a network is
 * up, backing off exponentially with a retry counter kept in preferences across intents. In the
 * host states it POSTs form-encoded key/value pairs to a URL until it gets HTTP 200, which stores
 * the end state. Too many retries or an interrupted sleep stores the matching restart state
 * instead. onCreate must load the resource strings first, since every comparison uses them.
 */
package jp.mideren.sinchan2;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GCMRegistIntentService extends IntentService {

	/**
	 * State names loaded from string resources and compared with equals against the stored state,
	 * so each must have a distinct value for the branches below to be told apart.
	 */
	String mStateRegistEnd;
	String mStateOnRegistGCM;
	String mStateOnRegistGCM_restart;
	String mStateOnRegistHOST;
	String mStateOnRegistHOST_restart;
	String mStateOnUnregistGCM;
	String mStateOnUnregistGCM_restart;
	String mStateOnUnregistHOST;
	String mStateOnUnregistHOST_restart;
	
	String mKeyRetryCounterGCM;
	String mKeyStateGCM;
	String mFilePreference;
	
	/**
	 * Base wait in milliseconds, doubled per retry, and the highest retry count still allowed to
	 * try.
	 */
	int mSendWaitTime;
	int mSendRetryOver;
	
	//コンストラクタ１番目
	public GCMRegistIntentService(String name) {
		super(name);
	}

	//コンストラクタ２番目
	public GCMRegistIntentService() {
		super("GCMRegistIntentService");
	}

	@Override
	public void onCreate() {
		Log.d("GCMRegistIntentService", "onCreate");

		// リソースの値をメンバ変数にセット
		final Context context = GCMRegistIntentService.this.getApplicationContext();
		mStateOnRegistGCM 			= context.getString(R.string.GCM_REGIST_STATE_ON_REGIST_GCM);
		mStateOnRegistGCM_restart 	= context.getString(R.string.GCM_REGIST_STATE_ON_REGIST_GCM_RESTART);
		mStateOnRegistHOST 			= context.getString(R.string.GCM_REGIST_STATE_ON_REGIST_HOST);
		mStateOnRegistHOST_restart 	= context.getString(R.string.GCM_REGIST_STATE_ON_REGIST_HOST_RESTART);
		mStateOnUnregistGCM 		= context.getString(R.string.GCM_REGIST_STATE_ON_UNREGIST_GCM);
		mStateOnUnregistGCM_restart = context.getString(R.string.GCM_REGIST_STATE_ON_UNREGIST_GCM_RESTART);
		mStateOnUnregistHOST 		= context.getString(R.string.GCM_REGIST_STATE_ON_UNREGIST_HOST);
		mStateOnUnregistHOST_restart= context.getString(R.string.GCM_REGIST_STATE_ON_UNREGIST_HOST_RESTART);
		mStateRegistEnd 			= context.getString(R.string.GCM_REGIST_STATE_REGIST_END);
		mFilePreference 			= context.getString(R.string.FILE_NAME_PREFERENCE);
		mKeyStateGCM 				= context.getString(R.string.PREFERENCE_KEY_GCM_REGIST_STATE);
		mKeyRetryCounterGCM 		= context.getString(R.string.PREFERENCE_KEY_RETRY_COUNTER_GCM);
		// parseInt throws NumberFormatException if either resource is not an integer, so service
		// creation fails.
		mSendWaitTime				= Integer.parseInt(context.getString(R.string.GCM_RETRY_WAIT_TIMER));
		mSendRetryOver				= Integer.parseInt(context.getString(R.string.GCM_RETRY_OVER));
		
		Log.d("GCMRegistIntentService", "mStateOnRegistGCM = " + mStateOnRegistGCM);
		Log.d("GCMRegistIntentService", "mStateOnRegistGCM_restart=" + mStateOnRegistGCM_restart);
		Log.d("GCMRegistIntentService", "mStateOnRegistHOST =" + mStateOnRegistHOST);
		Log.d("GCMRegistIntentService", "mStateOnUnregistGCM_restart=" + mStateOnRegistHOST_restart);
		Log.d("GCMRegistIntentService", "mStateOnUnregistGCM =" + mStateOnUnregistGCM);
		Log.d("GCMRegistIntentService", "mStateOnUnregistGCM_restart=" + mStateOnUnregistGCM_restart);
		Log.d("GCMRegistIntentService", "mStateOnUnregistHOST=" + mStateOnUnregistHOST);
		Log.d("GCMRegistIntentService", "mStateOnUnregistHOST_restart=" + mStateOnUnregistHOST_restart);		
		Log.d("GCMRegistIntentService", "mStateRegistEnd =" + mStateRegistEnd);

		super.onCreate();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("GCMRegistIntentService", "onHandleIntent");

		final Context context = GCMRegistIntentService.this.getApplicationContext();
		
		// A missing extra gives null, which throws NullPointerException at the equals call below.
		String stateOnStart = intent.getStringExtra("state");

		// Drops stale intents: if another step has already stored a different state, this request
		// no longer applies.
		if(!stateOnStart.equals(getNowState())){
			//状態が変わっていたら終了
			return;
		}
		if(	stateOnStart.equals(mStateOnRegistGCM) ||
			stateOnStart.equals(mStateOnUnregistGCM)){
			//GCM登録
			//GCM登録解除
			
			Log.d("GCMRegistIntentService", "onHandleIntent1");

			int retry;		//試行回数
			boolean flgStop;
			String stateRestart;	//リトライオーバと判断したときの遷移先状態
			while(true){
				flgStop	= false;
				// The counter comes from preferences and this path never resets it, so a later
				// intent resumes the back-off where an earlier one stopped.
				retry	= getRetryCount();
				try {
					// Example: with mSendRetryOver 3 and mSendWaitTime 1000, retries 1 to 3 sleep
					// 2000, 4000 and 8000 ms, and retry 4 stores the restart state.
					if(retry>mSendRetryOver){
						//リトライオーバ 
						if(stateOnStart.equals(mStateOnRegistGCM)){
							stateRestart = mStateOnRegistGCM_restart;
						}else{
							stateRestart = mStateOnUnregistGCM_restart;
						}
						writeState(stateRestart);
						flgStop	= true;
					}else if(retry>0){
						//リトライ時の待ち時間を付加
						Thread.sleep((int) (mSendWaitTime * Math.pow(2, retry)));
					}
					
				}catch (InterruptedException e) {
					//スリープ起動時割り込み
					if(stateOnStart.equals(mStateOnRegistGCM)){
						// An interrupted sleep is handled like retry overflow, leaving a restart
						// state for a later run.
						stateRestart = mStateOnRegistGCM_restart;
					}else{
						stateRestart = mStateOnUnregistGCM_restart;
					}
					writeState(stateRestart);
					flgStop	= true;
				}
				if(flgStop){
					break;
				}
				// Checked again after the sleep, because the stored state may have changed while
				// this thread waited.
				if(!stateOnStart.equals(getNowState())){
					//状態が変わっていたら終了
					break;
				}
				// GCMRegistrar calls are asynchronous, so the loop exits right after the request
				// without storing a new state or clearing the counter.
				if(isConnected(context)){

					if(stateOnStart.equals(mStateOnRegistGCM)){
						//GCM登録
						GCMRegistrar.register(context, MainActivity.getSenderId());
					}else{
						//GCM登録解除
						GCMRegistrar.unregister(context);
					}
					break;
				}
				
				// With no network the attempt counts as a failure and the counter is saved, so the
				// next pass sleeps twice as long.
				retry ++;
				writeRetryCount(retry);
			}
		}else if(	stateOnStart.equals(mStateOnRegistHOST) ||
					stateOnStart.equals(mStateOnUnregistHOST)){
			//Host登録
			//Host登録解除
			
			Log.d("GCMRegistIntentService", "onHandleIntent2");
			
			//試行回数
			int retry = 0;
			String url				= intent.getStringExtra("url");
			// params is a flat array of alternating keys and values.
			String[] params			= intent.getStringArrayExtra("params");
			
			//送信データ(キーと値の組)
			ArrayList<NameValuePair> sendData = new ArrayList<NameValuePair>();
			// Example: {"a","1","b","2"} gives two pairs; an odd length throws
			// ArrayIndexOutOfBoundsException on the last step.
			for( int i = 0; i < params.length; i = i + 2 ){
				sendData.add( new BasicNameValuePair( params[i], params[i + 1] ) );
			}

			// One client and one request object are reused for every attempt; the connection
			// manager is shut down after the loop ends.
			HttpClient client	= new DefaultHttpClient();
			HttpPost communication_obj = new HttpPost(url);
			
			// Unlike the GCM path, this retry count is local and starts at 0 for each intent.
			while(true){
				if(retry>0){
					//リトライ時の待ち時間を付加
					try {
						Thread.sleep((int) (mSendWaitTime * Math.pow(2, retry)));
					} catch (InterruptedException e1) {
						//スリープ起動時割り込み
						if(stateOnStart.equals(getNowState())){
							// Writes the restart state only if the stored state is still ours, so
							// a newer state set elsewhere is not overwritten.
							if(stateOnStart.equals(mStateOnRegistHOST)){
								writeState(mStateOnRegistHOST_restart);
							}else{
								writeState(mStateOnUnregistHOST_restart);
							}
						}
						break;
					}
				}
				if(isConnected(context)){
					// The entity is set again on each attempt before the request is executed.
					try {
						//同期通信
						communication_obj.setEntity(new UrlEncodedFormEntity(sendData, "utf-8"));
						HttpResponse response;
						response = client.execute(communication_obj);
						// Only status 200 counts as success; any other status falls through to the
						// retry logic.
						if( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ){
							//成功
							writeState(mStateRegistEnd);
							break;
						}
						// 再送で同じ接続を使えるよう、応答を読み捨てる
						EntityUtils.consume(response.getEntity());
					} catch (IOException e) {
						// Network errors are logged and counted as a failed attempt.
						e.printStackTrace();
					}
				}
				if(!stateOnStart.equals(getNowState())){
					//状態が変わっていたら終了
					break;
				}
				//失敗
				retry ++;
				//リトライオーバ判定
				if(retry>mSendRetryOver){
					//リトライオーバ 
					if(stateOnStart.equals(mStateOnRegistHOST)){
						// With mSendRetryOver 3, sends happen at retry 0 to 3, four in all, before
						// this restart state is stored.
						writeState(mStateOnRegistHOST_restart);
					}else{
						writeState(mStateOnUnregistHOST_restart);
					}
					break;
				}
			}
			// Each exit from the loop is a break, so this runs after success, overflow,
			// interruption or a state change.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * ネットワーク接続確認
	 */
	public Boolean isConnected(Context context){
		Log.d("GCMRegistIntentService", "isConnected");

		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when there is no active network, which counts as
		// disconnected.
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * リトライカウント取得
	 */
	private int getRetryCount(){
		
		int retValue;	
		SharedPreferences pref = getSharedPreferences(
				mFilePreference,
				Context.MODE_PRIVATE);
		
		// Defaults to 0 when no count has been saved yet.
		retValue = pref.getInt(mKeyRetryCounterGCM, 0);
		return retValue;
	}
	
	/**
	 * リトライカウント保存
	 */
	private void writeRetryCount(int value){
		
		SharedPreferences pref = getSharedPreferences(
				mFilePreference,
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editNew;
		editNew = pref.edit();
		editNew.putInt(mKeyRetryCounterGCM, value);
		// commit writes synchronously, so the saved count is on disk before the loop reads it
		// again.
		editNew.commit();
	}

	/**
	 * 状態取得
	 */
	private String getNowState(){
		String retValue;
		
		SharedPreferences pref = getSharedPreferences(
				mFilePreference,
				Context.MODE_PRIVATE);
		// With no saved state the end state is assumed; no branch handles an intent carrying that
		// state, so nothing happens.
		retValue = pref.getString(mKeyStateGCM, mStateRegistEnd);
		return retValue;
	}
	
	/**
	 * 状態保存
	 */
	private void writeState(String state){

		SharedPreferences pref = getSharedPreferences(
				mFilePreference,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editNew;
		editNew = pref.edit();
		editNew.putString(mKeyStateGCM, state);
		// Saved synchronously so later getNowState checks, here or in other components, see the
		// new state.
		editNew.commit();
	}	
}
