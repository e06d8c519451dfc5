/*
 * Handles push-service callbacks and keeps registration state, a retry counter and the
 * registration id in the app's shared preferences. Registration, unregistration and error
 * callbacks write those values and then hand the server-side work to GCMRegistIntentService
 * through an intent carrying "state", and for host steps also "url" and a flat key/value "params"
 * array. Incoming messages of type "99" start the unregistration flow; any other type becomes a
 * status-bar notification and, when a dialog message is present, a NotificationActivity screen.
 * Preferences are written with commit before the follow-up service is started.
 */
package jp.mideren.sinchan2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {

	private final static String LOG_TAG = "GCMIntentService";
	
	/**
	 * Value of the "type" extra that turns a message into an unregistration request.
	 */
	private final String VALUE_MESSAGE_TYPE_CONTENT_QUIT = "99";
	
    public GCMIntentService() {
        // The sender id comes from MainActivity and is handed to the base class.
        super(MainActivity.getSenderId());
    }

    /**
     * For calling the callbacks directly, outside a started service: the given context stands in
     * for the base context that the system gives a started service.
     */
    protected GCMIntentService(String senderId, Context base) {
        super(senderId);
        attachBaseContext(base);
    }

    @Override
    protected void onError(Context context, String errorId) {
      Log.d(LOG_TAG, "onError(Context context, String errorId)" );
      Log.d(LOG_TAG, "errorId＝" + errorId);
      // The argument is the push service's error code; the registration id is the stored one.
      String registrationId = GCMRegistrar.getRegistrationId(context);
      
      SharedPreferences preference = context.getSharedPreferences(
              getString(R.string.FILE_NAME_PREFERENCE), MODE_PRIVATE);
      String gcmState = preference.getString(context.getString(R.string.PREFERENCE_KEY_GCM_REGIST_STATE), context.getString(R.string.GCM_REGIST_STATE_REGIST_END));
      int    counter  = preference.getInt(context.getString(R.string.PREFERENCE_KEY_RETRY_COUNTER_GCM), 0);
      String state_reg = context.getString(R.string.GCM_REGIST_STATE_ON_REGIST_GCM);
      String state_unreg = context.getString(R.string.GCM_REGIST_STATE_ON_UNREGIST_GCM);
      
      // GCM登録IDが空の場合　AND　登録状態＝登録中
      // GCM登録IDが空でない場合　AND　登録状態＝解除中
      if( (registrationId.isEmpty()  && gcmState.equals(state_reg))
      ||  (!registrationId.isEmpty() && gcmState.equals(state_unreg) )
      ){
    	  Log.d(LOG_TAG, "GCM登録ステータス＝登録中、または解除中 =リトライを実行");
    	  
    	  // リトライカウンタを＋１する
    	  int newCounter = counter + 1;
          // The incremented count is committed before the service starts, so the service can read
          // the new value.
          writeRetryCounter( context, newCounter );

          // リトライをIntentServiceにて実施する
		  Intent intent = new Intent(context, GCMRegistIntentService.class);
		  // Passing the current state tells the service which step to retry.
		  intent.putExtra( "state" , gcmState );
		  startService(intent);
      }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
      // Marks host-side unregistration, resets the retry count, keeps the id and sends it to the
      // server's unregister entry point through the service.
      Log.d(LOG_TAG, "onUnregistered");

      // 状態の書き込み（ホスト側から解除中）
      writeGCMState( context, context.getString(R.string.GCM_REGIST_STATE_ON_UNREGIST_HOST) );

      // リトライカウンタの値をクリアする
      writeRetryCounter( context, 0 );
      
      // GCM_IDを書き込む
      writeStringPreference( context.getString(R.string.FILE_NAME_PREFERENCE), context.getString(R.string.PREFERENCE_KEY_GCM_REGIST_ID), registrationId );
      
      // Intentの作成（ホスト側からの解除処理を行うための）
      Intent intent = new Intent(context, GCMRegistIntentService.class);
      
      // リトライ実行フラグをセットする
      intent.putExtra( "state" , context.getString(R.string.GCM_REGIST_STATE_ON_UNREGIST_HOST) );

      // URLを作成する
      intent.putExtra( "url" , generateUrl(context,context.getString(R.string.ENTRY_POINT_UNREGISTER_GCM_INFO)) );
      
      // 送信パラメータの作成
      String[] params = { context.getString(R.string.POST_KEY_GCM_REGIST_ID), registrationId  };
      // params alternates key and value; here it holds a single pair.
      intent.putExtra("params" , params );
      
      // IntentServiceに解除処理を行わせる
      startService(intent);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        // Same sequence as onUnregistered but for host-side registration, adding the stored member
        // id to the request.
        Log.d(LOG_TAG, "onRegistered");
        
        // 状態の書き込み（ホスト側から登録中）
        writeGCMState( context, context.getString(R.string.GCM_REGIST_STATE_ON_REGIST_HOST) );

        // リトライカウンタの値をクリアする
        writeRetryCounter( context, 0 );

        // 取得したGCM_IDを書き込む
        writeStringPreference( context.getString(R.string.FILE_NAME_PREFERENCE), context.getString(R.string.PREFERENCE_KEY_GCM_REGIST_ID), registrationId );
        
        // memberIDを取得
        SharedPreferences preference = getSharedPreferences(getString(R.string.FILE_NAME_PREFERENCE), MODE_PRIVATE);
        // An absent member id is sent as an empty string.
        String memberId = preference.getString(getString(R.string.PREFERENCE_KEY_MEMBER_ID), "");

        // 自動でGCM情報の登録を行わせる
        
        //Intentの作成（ホスト側からの登録処理を行うための）
        Intent intent = new Intent(context, GCMRegistIntentService.class);

        //リトライ実行フラグをセット
        intent.putExtra( "state" , context.getString(R.string.GCM_REGIST_STATE_ON_REGIST_HOST) );
        
        // URLの作成
        intent.putExtra( "url" , generateUrl(context,context.getString(R.string.ENTRY_POINT_REGISTER_GCM_INFO)) );

        // 送信パラメータの作成
        String[] params = { context.getString(R.string.POST_KEY_SIM_ID),        memberId,
                           context.getString(R.string.POST_KEY_GCM_REGIST_ID), registrationId };
        // Two pairs: the SIM id key with memberId, then the registration id key with
        // registrationId.
        intent.putExtra("params" , params );
        
        // IntentServiceに登録処理を行わせる
        startService(intent);

        
    }
    
    private String generateUrl( Context context , String locationAndFile )
    {
    	// The scheme is joined to the domain with nothing between, so the scheme resource must
    	// carry its own separator; scheme S, domain D, location L and file F give S+D+"/"+L+"/"+F,
    	// and an empty location gives S+D+"/"+F.
    	Log.d(LOG_TAG, "generateUrl");
    	
    	// scheme
    	String url = getString(R.string.TARGET_SCHEME);
    	
    	// domain
        url += context.getText(R.string.TARGET_DOMAIN);
        url += "/";
        
        // location
        String target_location = context.getString(R.string.LOCATION);
        if ( target_location.length() > 0 ){
        	url += target_location;
        	url += "/";
        }
        
        // locationAndFile
        url += locationAndFile;

        return url;
    }
    

    @Override
    protected void onMessage(Context context, Intent intent) {
      Log.d(LOG_TAG, "onMessage");

      // A message without extras or without "type" throws inside the try and is only logged by the
      // catch.
      Bundle extras = intent.getExtras();
      
      try
      {
    	  String type = extras.getString("type");
    	  
          // quitメッセージをうけとった場合、GCMの解除処理を行う
          if(type.equals(VALUE_MESSAGE_TYPE_CONTENT_QUIT) ){
        	  Log.d(LOG_TAG, "onMessage1");
        	  
              // 状態の書き込み（GCMから解除中）
              writeGCMState( context, context.getString(R.string.GCM_REGIST_STATE_ON_UNREGIST_GCM) );
              
          	  // Resets the retry count and clears the notice flag in one commit before the service
          	  // runs.
          	  SharedPreferences preference = getSharedPreferences(context.getString(R.string.FILE_NAME_PREFERENCE), MODE_PRIVATE);//文字列型プリファレンス
      		  SharedPreferences.Editor editor = preference.edit();
    		  	editor.putInt(context.getString(R.string.PREFERENCE_KEY_RETRY_COUNTER_GCM), 0);
    		  	editor.putString(context.getString(R.string.PREFERENCE_KEY_NOTICE_FLAG), "");
      		  editor.commit();
      		  
              // Only the state is passed; no url or params go with this request.
              Intent regService = new Intent(this, GCMRegistIntentService.class);
              regService.putExtra( "state" ,  context.getString(R.string.GCM_REGIST_STATE_ON_UNREGIST_GCM) );
              startService( regService );
          }
          // contentメッセージの場合、通知を行う
          else{
        	  Log.d(LOG_TAG, "onMessage2");
              String content   = "";		// 通知に表示するメッセージを作成
              String message   = "";		// ダイアログにはさすメッセージを作成
              String optionURL = "";        // オプションのURL
              String optionURL2= "";
        	  
              // extrasの内容を解析する
        	  for( String key : extras.keySet() ) {
        		  if(      key.equals( "message" )   )   { content    = extras.getString(key); }
        		  else if( key.equals( "message_d" ) )   { message    = extras.getString(key); }
        		  else if( key.equals( "url" ) )         { optionURL  = extras.getString(key); }
        	      else if( key.equals( "url2") )         { optionURL2 = extras.getString(key); }
        		  
        		   Log.d(LOG_TAG, key + ": " + extras.getString(key));
        	  }
            
              // 通知の表示
        	  showNotification( context , type , content , message , optionURL , optionURL2 );
          }
      }
      catch( Exception e )
      {
          Log.d(LOG_TAG, "error" );
          e.printStackTrace();
      }
    }

    private static void showNotification( Context context , String type , String content , String message , String optionURL , String optionURL2 ) 
    {
  	  // Static, so it relies only on the context passed in.
  	  Log.d(LOG_TAG, "showNotification");
  	  
  	  // 下バーの通知エリアに表示させるIntent
        Intent ni = new Intent( context.getApplicationContext(), MainActivity.class );
        ni.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
        ni.putExtra( context.getString(R.string.EXTRA_KEYWORD_URLPARAM),  optionURL  );
        ni.putExtra( context.getString(R.string.EXTRA_KEYWORD_URLPARAM2), optionURL2 );        
        ni.putExtra( context.getString(R.string.EXTRA_KEYWORD_LAUNCHER), context.getString(R.string.EXTRA_VALUE_LAUNCHER_NOTICE) );//from notice
        
    	// 通知オブジェクト
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose extras are
        // replaced by those of the newest message.
        PendingIntent pi = PendingIntent.getActivity( context.getApplicationContext() , 0 , ni, PendingIntent.FLAG_UPDATE_CURRENT);
        nb.setContentIntent( pi );

        // タイムスタンプとタイトルの表示
        if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 ) {
        	// API 10以前のAndroid向け処理

        	// 通知内容の詳細
            nb.setContentTitle(context.getString(R.string.DILOG_TITLE));
           
            // push通知に表示されるテキスト
            nb.setContentText(content);

        } else {
        	// API 11以降のAndroid向け処理

         	// RemoteViewsの生成
        	RemoteViews view = new RemoteViews( context.getPackageName() , R.layout.notification_row);
        	
        	// テキストの設定   
        	view.setTextViewText( R.id.text , content );

        	// 時刻のセット
        	Time now = new Time( "Asia/Tokyo" );
        	now.setToNow();
        	// Month is zero-based, so a month field of 2 prints as "03"; day 15 prints as "15",
        	// and one-digit months and days get a leading zero.
        	String displayTime = String.valueOf( now.year%100 ) + "/" ;
        	displayTime += ((now.month+1)/10==0 ? "0" : "") + ( now.month+1 ) + "/";
        	displayTime += ( now.monthDay /10==0 ? "0" : "") + ( now.monthDay );
            view.setTextViewText( R.id.when, displayTime );
            
            // viewの設定
        	nb.setContent( view );
        }
		  
		// 通知アイコン
        nb.setSmallIcon(R.drawable.icon);

        // サウンドとバイブとライトの設定
        nb.setDefaults( NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS );
        
        // 選択時に通知の削除を行う
        nb.setAutoCancel( true );
        
        // 通知実行
        (( NotificationManager )context.getSystemService(Context.NOTIFICATION_SERVICE )).notify( 0 , nb.build());

        
        // The dialog opens only when "message_d" was non-empty; NEW_TASK is needed because a
        // service context, not an activity, starts it.
        if( !message.equals("") ) {
        	//メッセージが存在する場合、ダイアログを表示させる
        	Intent di = new Intent( context.getApplicationContext() , NotificationActivity.class );
        	di.putExtra( context.getString( R.string.EXTRA_KEYWORD_TYPE ) , type );
        	di.putExtra( context.getString( R.string.EXTRA_KEYWORD_MESSAGE ) , message  );
        	di.putExtra( context.getString( R.string.EXTRA_KEYWORD_URLPARAM ) , optionURL );
        	di.putExtra( context.getString( R.string.EXTRA_KEYWORD_URLPARAM2), optionURL2 );
        	di.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        	context.startActivity( di );
        }
    }
    
    
    //------------------------------------------------
    // リトライカウンタの書き込み
    //------------------------------------------------
    protected void writeRetryCounter( Context context , int retryCounter )
    {
        // commit writes synchronously, so callers can start the service right after and see the
        // new value.
        SharedPreferences preference = getSharedPreferences(context.getString(R.string.FILE_NAME_PREFERENCE), MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
			editor.putInt(context.getString(R.string.PREFERENCE_KEY_RETRY_COUNTER_GCM), retryCounter);	
		editor.commit();
    }
    
    //------------------------------------------------
    // ステータスの書き込み
    //------------------------------------------------
    protected void writeGCMState( Context context , String state )
    {
    	writeStringPreference( context.getString(R.string.FILE_NAME_PREFERENCE),
    			               context.getString(R.string.PREFERENCE_KEY_GCM_REGIST_STATE),
    			               state );
    }
    
    
    //------------------------------------------------
    // 文字列の書き込み
    //------------------------------------------------
    protected void writeStringPreference( String file , String key , String data  )
    {
        // Shared by all string writes here; the file name is passed in rather than fixed.
        SharedPreferences preference = getSharedPreferences(file, MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
   			editor.putString( key, data );	  	
   		editor.commit();
    	
    }
}
