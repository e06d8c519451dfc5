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
 * Shows the timer page in a WebView. A progress dialog is shown once loading starts and dismissed
 * when the page finishes or fails, or when the fragment is destroyed.
 */
public class KitchenTimerFragment extends Fragment {
	HybridTimerActivity mHybridActivity;
	WebView mWebTimerWatch = null;

	CustomProgressDialog dialog;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mHybridActivity = (HybridTimerActivity) getActivity();

		View view = inflater.inflate(R.layout.timer_and_watch_fragment,
				container, false);

		dialog = new CustomProgressDialog(mHybridActivity);

		mWebTimerWatch = (WebView) view.findViewById(R.id.webViewTimerAndWatch);
		// This client is replaced at once by the one set below, so only that one takes effect.
		mWebTimerWatch.setWebViewClient(new WebViewClient());
		mWebTimerWatch.clearCache(true);
		mWebTimerWatch.setVerticalScrollbarOverlay(true);
		mWebTimerWatch.getSettings().setJavaScriptEnabled(true);
		mWebTimerWatch.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			public void onPageFinished(WebView view, String url) {
				dialog.dismiss();
			}

			public void onReceivedError(WebView view,
					int errorCode, String description, String failingUrl) {
				dialog.dismiss();
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
                // Any SSL error cancels the load.
                handler.cancel();
			}
		});

		mWebTimerWatch.loadUrl(getString(R.string.TARGET_SCHEME) + getString(R.string.TARGET_DOMAIN)  +"/?page_id=9644");
		dialog.show();
		return view;
	}

	@Override
	public void onDestroy() {
		if (mWebTimerWatch != null) {
			// Loading is stopped and the client detached before destroy(), so no later callback
			// can reach the dialog after the fragment is gone; a dialog still shown is closed.
			dialog.dismiss();
			mWebTimerWatch.stopLoading();
			mWebTimerWatch.clearCache(true);
			mWebTimerWatch.setWebViewClient(null);
			mWebTimerWatch.destroy();
			mWebTimerWatch = null;
		}
		super.onDestroy();
	}

}
