/*
 * Fetches the body of a URL as a string with an HTTP GET, choosing the client by platform version.
 * doGetString is the entry point: below KitKat it uses the Apache HttpClient path, otherwise the
 * HttpURLConnection path. Both paths return the body only for status 200, and return null for any
 * other status or any caught exception, which they log under LOG_TAG.
 */
package jp.mideren.sinchan2.util;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * ネットワーク共通処理クラス
 */
public class NetworkUtil {
	
	/** ログ出力用タグ */
    private static final String LOG_TAG = "NetworkUtil";
    /** プロトコル記号 */
    private static final String PROTOCOL_HTTPS = "https:";
	
    /**
     * 共通処理（文字列を取得）
     * @param p_url 接続先 URL
     * @return API からの実行結果
     */
    public static String doGetString(String p_url) {
    	String result = null;
        
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
    		result = doHttpClientGetStrng(p_url);
    	} else {
    		result = doURLConnectionGetString(p_url);
    	}
    	
    	return result;
    }
    
    /**
     * HttpClientによる処理
     * @param p_url 接続先 URL
     * @return API からの実行結果
     */
    private static String doHttpClientGetStrng(String p_url) {
		String result = null;
		DefaultHttpClient client = new DefaultHttpClient();
		
    	try {
    		HttpGet get = new HttpGet(p_url);			// APIをコール
			get.setHeader("Connection", "Keep-Alive");
			
			HttpResponse res = client.execute(get);
			// リクエストの結果
			final int statusCode = res.getStatusLine().getStatusCode();
			// Any status other than 200, such as a redirect or 404, leaves result null without
			// logging.
			if(HttpURLConnection.HTTP_OK == statusCode){
				
				// 応答メッセージを取得
				result = EntityUtils.toString(res.getEntity(), "UTF-8");
			}

    	} catch ( Throwable e ) {
            // Throwable is caught, so errors as well as exceptions are logged and turned into a
            // null return.
            Log.e(LOG_TAG, e.getMessage(), e);
    	} finally {
    		// Shutting down the connection manager releases the client's connections whether the
    		// request succeeded or failed.
    		client.getConnectionManager().shutdown();
    	}
    	
    	return result;
	}

	/**
     * HttpURLConnectionによる処理
     * @param p_url 接続先 URL
     * @return API からの実行結果
     */
    private static String doURLConnectionGetString(String p_url) {
    	
		HttpURLConnection conn = null;
    	String result = null;
    	boolean isHttps = false;
    	
    	// This check runs before the try block, so a URL shorter than six characters throws
    	// StringIndexOutOfBoundsException to the caller instead of returning null. The comparison
    	// is case-sensitive.
    	if("https:".equals(p_url.substring(0, PROTOCOL_HTTPS.length()))){
    		isHttps = true;
    	}
    	
    	
		try {
            //接続先URLに接続
            URL url = new URL(p_url);
            conn = (HttpURLConnection)url.openConnection();
            conn.setDoOutput(false);
            
            if(isHttps){
            	conn.setRequestMethod("GET");
            } else {
            	conn.setRequestMethod("GET");
            }            
            

            //文字コードとコンテンツタイプ設定
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            
            //接続
            conn.connect();
            
            // HttpsURLConnection extends HttpURLConnection, so both branches call the same
            // getResponseCode.
            final int responceCode = 
            		(isHttps) ? ((HttpsURLConnection)conn).getResponseCode() 
            		: ((HttpURLConnection)conn).getResponseCode();
                        
            //レスポンスコードが200だった場合は正常終了と判定
            if (responceCode == HttpURLConnection.HTTP_OK){
                //レスポンスボディ取得
            	StringBuffer sb;
            	sb = new StringBuffer();
                // The reader uses the platform default charset, and readLine drops line
                // terminators, so a body with the two lines "a" and "b" becomes "ab".
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String lines;
                while ((lines = reader.readLine()) != null) {
                	sb.append(lines);
                }
                result = sb.toString();
                reader.close();
            }
            
        } catch(Exception ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
            // Resetting to null means a failure after the body was read, for example in close,
            // still returns null.
            result = null;
        } finally {
        	// conn stays null if the URL could not be parsed or opened, hence the check before
        	// disconnecting.
        	if(conn != null){
        		conn.disconnect();
        	}
        }
		
		return result;
    }
    
}
