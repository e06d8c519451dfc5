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

import jp.mideren.sinchan2.CustomProgressDialog;
import jp.mideren.sinchan2.HybridTimerActivity;
import jp.mideren.sinchan2.R;

/**
 * Loads the stopwatch page into a WebView and shows a progress dialog until that load ends or the fragment
 * is destroyed.
 */
public class StopWatchFragment extends Fragment {
	WebView mWebTimerWatch = null;
	HybridTimerActivity mHybridActivity = null;
	CustomProgressDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mHybridActivity = (HybridTimerActivity) this.getActivity();

		View view = inflater.inflate(R.layout.timer_and_watch_fragment,
				container, false);
		dialog = new CustomProgressDialog(mHybridActivity);

		// ストップウォッチ等用のWebViewセットアップ
		mWebTimerWatch = (WebView) view.findViewById(R.id.webViewTimerAndWatch);
		mWebTimerWatch.setWebViewClient(new WebViewClient());
		mWebTimerWatch.clearCache(true);
		mWebTimerWatch.setVerticalScrollbarOverlay(true);
		mWebTimerWatch.getSettings().setJavaScriptEnabled(true);
		// タイマーアプリの受け口
		mWebTimerWatch.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			// ロード完了時。プログレスバーを閉じる
			public void onPageFinished(WebView view, String url) {
				dialog.dismiss();
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				dialog.dismiss();
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError err) {
				// 証明書エラー時は読み込みを中止する
				handler.cancel();
				dialog.dismiss();
			}
		});

		// Sinchanのウェブサーバに合わせて調整
		// Sinchanのストップウオッチのページは固定(9735)
		mWebTimerWatch.loadUrl(getString(R.string.TARGET_SCHEME)
				+ getString(R.string.TARGET_DOMAIN) + "/?page_id=9735");

		// The dialog is shown after loadUrl; the callbacks above or onDestroy close it.
		dialog.show();

		return view;
	}

	@Override
	public void onDestroy() {
		if (mWebTimerWatch != null) {
			// A dialog still shown for an unfinished load is closed with the fragment.
			dialog.dismiss();
			mWebTimerWatch.stopLoading();
			mWebTimerWatch.clearCache(true);
			// The client is detached before destroy so no late callback reaches the dialog.
			mWebTimerWatch.setWebViewClient(null);
			mWebTimerWatch.destroy();
			mWebTimerWatch = null;
		}
		super.onDestroy();
	}
}
