/*
 * Hosts a header WebView above a single fragment container that shows the light, mirror, QR code
 * or QR history screen. onCreate loads the header page, exposes HeaderMenuHandlerJs to that page's
 * JavaScript as "android", and adds the first fragment. changeFragment later replaces the
 * container's content, and onBackPressed uses it to step from the history screen back to the QR
 * code screen. The QR code and history fragments are held in fields and re-added as the same
 * objects, while light and mirror get a new instance on every switch. Header menu calls from
 * JavaScript leave this activity for a browser, HybridTimerActivity or MainActivity.
 */
package jp.mideren.sinchan2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.mideren.sinchan2.fragment.NativeLightFragment;
import jp.mideren.sinchan2.fragment.NativeMirrorFragment;
import jp.mideren.sinchan2.fragment.NativeQRcodeFragment;
import jp.mideren.sinchan2.fragment.NativeQRhistoryFragment;

/*
 * ネイティブアプリ用のActivity
 */
public class NativeAppActivity extends FragmentActivity {

	// インテントで受け取るネイティブアプリキー
	private final String NATIVE_APP_KEY = "native_app";
	private final String TENKI   = "tenki";
	private final String CLOCK   = "clock";
	
	/**
	 * These tags name fragments in the FragmentManager and are also the values accepted in the
	 * NATIVE_APP_KEY extra and by changeFragment; the QR tags are public so other classes can pass
	 * them.
	 */
	private final String TAG_NATIVE_LIGHT_FRAGMENT = "native_light_fragment";
	private final String TAG_NATIVE_MIRROR_FRAGMENT = "native_mirror_fragment";
	public final String TAG_NATIVE_QRCODE_FRAGMENT = "native_qrcode_fragment";
	public final String TAG_NATIVE_QRHISTORY_FRAGMENT = "native_qrhistory_fragment";
	
	// QRコードのフラグメント
	private NativeQRcodeFragment mNativeQRcodeFragment;
	// QRコード履歴のフラグメント
	private NativeQRhistoryFragment mNativeQRhistoryFragment;
	
	// ヘッダ部分のウェブビュー
	private WebView mWebViewHeader;
	
	/**
	 * Shows the header WebView and one fragment chosen by the NATIVE_APP_KEY extra. A missing
	 * extra or the light tag opens the light fragment. The mirror and QR code tags open those
	 * fragments. Any other value, including the QR history tag, adds no fragment. When the activity
	 * is recreated, the restored fragments stay and none is added.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is added, so this call has to stay
		// ahead of setContentView below or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// 遷移パラメータ取得
		String param = getIntent().getStringExtra(NATIVE_APP_KEY);
		setContentView(R.layout.native_app);

	 	// These instances are created once, or taken over when restored, and reused. changeFragment
	 	// swaps in these same objects, and onBackPressed checks visibility on this history instance.
	 	mNativeQRcodeFragment = (NativeQRcodeFragment) getSupportFragmentManager().findFragmentByTag(TAG_NATIVE_QRCODE_FRAGMENT);
	 	if ( mNativeQRcodeFragment == null ) {
	 		mNativeQRcodeFragment = new NativeQRcodeFragment();
	 	}
	 	mNativeQRhistoryFragment = (NativeQRhistoryFragment) getSupportFragmentManager().findFragmentByTag(TAG_NATIVE_QRHISTORY_FRAGMENT);
	 	if ( mNativeQRhistoryFragment == null ) {
	 		mNativeQRhistoryFragment = new NativeQRhistoryFragment();
	 	}
	 	
		// ヘッダ部分のウェブビュー設定
		mWebViewHeader = (WebView)findViewById(R.id.webViewNativeAppHeader);
		// The header URL is the TARGET_SCHEME and TARGET_DOMAIN resources joined with a fixed
		// page_id query.
		mWebViewHeader.loadUrl(getString(R.string.TARGET_SCHEME)+getString(R.string.TARGET_DOMAIN)+"/?page_id=10504");
		mWebViewHeader.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// 証明書エラー時はロードを中止する
				handler.cancel();
			}
		});	 	
		mWebViewHeader.getSettings().setJavaScriptEnabled(true);
		mWebViewHeader.setVerticalScrollbarOverlay(true); 
		
		// The header page's script reaches this object as window.android; on API 17 and later only
		// methods annotated with JavascriptInterface are callable, so only onClickWebMenu is
		// visible to the page.
		mWebViewHeader.addJavascriptInterface(new HeaderMenuHandlerJs() , "android");
		mWebViewHeader.getSettings().setAppCacheEnabled(true);

		// FragmentManager取得
		FragmentManager manager = getSupportFragmentManager();
		
		// フラグメントのトランザクション開始
		FragmentTransaction tx = manager.beginTransaction();
		
		// パラメータで指定されたフラグメントを開始する
	 	if ( savedInstanceState != null ) {
	 		// 復元されたフラグメントをそのまま表示する
	 	} else if ( param == null || param.equals(TAG_NATIVE_LIGHT_FRAGMENT) ) {
			// ライトのモード切替
			tx.add(R.id.lLayoutNativeAppFragmentView, new NativeLightFragment(), TAG_NATIVE_LIGHT_FRAGMENT);
	 	} else if ( param.equals(TAG_NATIVE_MIRROR_FRAGMENT) ) {
			// ミラー
			tx.add(R.id.lLayoutNativeAppFragmentView, new NativeMirrorFragment(), TAG_NATIVE_MIRROR_FRAGMENT);
	 	} else if ( param.equals(TAG_NATIVE_QRCODE_FRAGMENT) ) {
			// QRコード
			tx.add(R.id.lLayoutNativeAppFragmentView, mNativeQRcodeFragment, TAG_NATIVE_QRCODE_FRAGMENT);
	 	}

	 	// フラグメントの表示切替完了
		tx.commit();
	}
	
	@Override
	public void onDestroy() {
		// The WebView is stopped, its cache cleared including disk files, its client detached and
		// destroyed before the activity's own teardown; nulling the field makes a repeated call
		// skip this block.
		if (mWebViewHeader != null) {
			mWebViewHeader.stopLoading();
			mWebViewHeader.clearCache(true);
			mWebViewHeader.setWebViewClient(null);
			mWebViewHeader.destroy();
			mWebViewHeader = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Each call replaces whatever the container holds without adding to the back stack, so Back
	 * never returns to the previous fragment by itself. An unknown tag commits an empty
	 * transaction and leaves the screen as it was. A null tag throws at the first equals.
	 */
	public void changeFragment(String fragment_tag) {
		
		// FragmentManager取得
		FragmentManager manager = getSupportFragmentManager();
		
		// フラグメントのトランザクション開始
		FragmentTransaction tx = manager.beginTransaction();
		
		if ( fragment_tag.equals(TAG_NATIVE_LIGHT_FRAGMENT ) ) {
			// ライトのモード切替
			tx.replace(R.id.lLayoutNativeAppFragmentView, new NativeLightFragment(), TAG_NATIVE_LIGHT_FRAGMENT);
		} else if ( fragment_tag.equals(TAG_NATIVE_MIRROR_FRAGMENT ) ) {
			// ミラー
			tx.replace(R.id.lLayoutNativeAppFragmentView, new NativeMirrorFragment(), TAG_NATIVE_MIRROR_FRAGMENT);
		} else if ( fragment_tag.equals(TAG_NATIVE_QRCODE_FRAGMENT ) ) {
			// QRコード
			tx.replace(R.id.lLayoutNativeAppFragmentView, mNativeQRcodeFragment, TAG_NATIVE_QRCODE_FRAGMENT);
		} else if ( fragment_tag.equals(TAG_NATIVE_QRHISTORY_FRAGMENT ) ) {
			// QRコード履歴
			tx.replace(R.id.lLayoutNativeAppFragmentView, mNativeQRhistoryFragment, TAG_NATIVE_QRHISTORY_FRAGMENT);
		}

	 	// フラグメントの表示切替完了
		tx.commit();
	}
	
	@Override
	public void onBackPressed() {
		
		// isVisible is true only while the history fragment is added and shown. In every other
		// case the default handling runs, which finishes the activity when there are no back stack
		// entries.
		if ( mNativeQRhistoryFragment.isVisible()) {
			// QRコード履歴の画面の場合には、QRコード画面に切り替え
			changeFragment(TAG_NATIVE_QRCODE_FRAGMENT);
		} else {
			super.onBackPressed();
		}
		
	}

	// ヘッダメニューからJavaScript経由で呼ばれるハンドラ
	class HeaderMenuHandlerJs {
		/**
		 * The header page calls this method from JavaScript, which the WebView runs on its own
		 * background thread. "tenki" opens the browser and returns. "clock" starts
		 * HybridTimerActivity and passes the light tag under the same extra key. Any other value
		 * is treated as a page id: "123", for example, sends "?page_id=123" to MainActivity.
		 * SINGLE_TOP reuses the target when it is already on top. A null functype throws.
		 */
		@JavascriptInterface
        public void onClickWebMenu(String functype) {
        	
        	//画面遷移用のインテント生成
        	Intent intent = null;
        	
            if(functype.equals("tenki")){
            	//天気ページを開く
            	getTenkiAppPass();
            	return;
            } else if(functype.equals("clock")){
            	//HybridTimerActivity起動
            	intent = new Intent(NativeAppActivity.this,HybridTimerActivity.class);
            	intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
            	intent.putExtra(NATIVE_APP_KEY, TAG_NATIVE_LIGHT_FRAGMENT);
            	startActivity( intent );
            } else {
            	intent = new Intent(NativeAppActivity.this,MainActivity.class);
            	intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
    			intent.putExtra(getString(R.string.EXTRA_KEYWORD_URLPARAM),
    					"?page_id="+functype);
    			startActivity( intent );
            }
        }
        
        //天気ページをブラウザで開く
        public void getTenkiAppPass(){
        	// The URL is plain http plus the WEATHER_DOMAIN resource; if no installed app handles
        	// ACTION_VIEW for it, startActivity throws ActivityNotFoundException.
        	Uri uri = Uri.parse("http://"+getString(R.string.WEATHER_DOMAIN));
        	Intent i = new Intent(Intent.ACTION_VIEW,uri);
        	NativeAppActivity.this.startActivity(i);
        }
	}
}
