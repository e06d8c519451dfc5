/*
 * Shows the stored list of read QR-code strings, newest first, with a back button and a delete-all
 * button that asks for confirmation. saveQrcodeHistory appends to the preference-backed history.
 * initAdapter, run from onResume and after a delete, reloads that history into the adapter and
 * switches between the list and the "no history" text. The host activity and views are captured in
 * onCreateView, so it must run before saveQrcodeHistory or initAdapter can be used.
 */
package jp.mideren.sinchan2.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.mideren.sinchan2.NativeAppActivity;
import jp.mideren.sinchan2.R;
import jp.mideren.sinchan2.adapter.QrcodeHistoryAdapter;
import jp.mideren.sinchan2.common.Common;
import jp.mideren.sinchan2.util.Logger;

public class NativeQRhistoryFragment extends Fragment {

	/**
	 * Host activity captured in onCreateView; it is the context for preference access and dialogs,
	 * and it performs fragment switching.
	 */
	NativeAppActivity mNativeAppActivity = null;
	// history関連
	private ListView mListViewQrcodeHistory = null;
	private QrcodeHistoryAdapter mQrHistoryAdapter = null;
	private ImageButton mImgBtnBackToQrcode = null;
	private ImageButton mBtnDeleteHistory = null;
	private TextView mTextQrcodeHistoryNone = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.e("in Native QrHistory Fragment onCreateView");

		mNativeAppActivity = (NativeAppActivity) this.getActivity();

		// レイアウトを設定
		View view = inflater.inflate(R.layout.native_qrhistory_fragment,
				container, false);

		// アダプターのセット
		mQrHistoryAdapter = new QrcodeHistoryAdapter(mNativeAppActivity,
				R.layout.native_qrhistory_list_row,
				new ArrayList<String>());
		mListViewQrcodeHistory = (ListView) view
				.findViewById(R.id.listViewQrcodeHistory);
		// The adapter starts empty here; initAdapter fills it from preferences when the fragment
		// resumes.
		mListViewQrcodeHistory.setAdapter(mQrHistoryAdapter);
		mTextQrcodeHistoryNone = (TextView) view
				.findViewById(R.id.textViewQrcodeHistoryNone);

		// 戻るボタン
		mImgBtnBackToQrcode = (ImageButton) view
				.findViewById(R.id.imageButtonBackToQr);
		mImgBtnBackToQrcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching is done by the activity using the fragment's name string.
				mNativeAppActivity.changeFragment("native_qrcode_fragment");
			}
		});

		// 履歴削除ボタン
		mBtnDeleteHistory = (ImageButton) view
				.findViewById(R.id.buttonDeleteHistory);
		mBtnDeleteHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 履歴削除
				showDeleteConfirmDialog();
			}
		});
		return view;
	}

	// QR履歴の保存
	public void saveQrcodeHistory(String readStr) {
		// Appends the new string at the end, so the oldest entry is at index 0. With a cap of 10
		// and 10 stored, adding one gives 11, index 0 is dropped, and 10 are saved. The adapter is
		// not touched; the entry shows on the next initAdapter.
		ArrayList<String> arrayHistries = Common
				.getPreferenceQrcodeHistories(mNativeAppActivity);
		// 後ろにつけて
		arrayHistries.add(readStr);
		// 最大は10まで
		if (arrayHistries.size() > Common.QRCODE_MAX_HISTORY_COUNT) {
			arrayHistries.remove(0);
		}
		// 保存
		Common.setPreferenceQrcodeHistories(mNativeAppActivity, arrayHistries);
	}

	/**
	 * Rebuilds the adapter contents from preferences. The null check lets it run after onDestroy
	 * has released the adapter.
	 */
	private void initAdapter() {
		Logger.i("qrhistory list initialize!");
		if (mQrHistoryAdapter != null) {
			mQrHistoryAdapter.clear();
		}

		// プリファレンスから履歴を読み込んでセット
		// 反対にしてから使う
		List<String> historyList = Common
				.getPreferenceQrcodeHistories(mNativeAppActivity);
		// Stored order is oldest-first, so reversing puts the newest at the top: stored [A, B, C]
		// displays C, B, A.
		Collections.reverse(historyList);
		synchronized (historyList) {
			for (String history : historyList) {
				mQrHistoryAdapter.add(history);
			}
		}

		// Exactly one of the list or the empty-history text is visible, chosen by whether any
		// entry was loaded.
		if (historyList.size() > 0) {
			mListViewQrcodeHistory.setVisibility(View.VISIBLE);
			mTextQrcodeHistoryNone.setVisibility(View.GONE);
		} else {
			mListViewQrcodeHistory.setVisibility(View.GONE);
			mTextQrcodeHistoryNone.setVisibility(View.VISIBLE);
		}
	}

	// 履歴削除時の確認ダイアログ
	private void showDeleteConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				mNativeAppActivity);
		builder.setTitle(R.string.TEXT_QRCODE_HISTORY_DELETE_TITLE);
		builder.setMessage(R.string.TEXT_QRCODE_HISTORY_DELETE_BODY);
		builder.setPositiveButton(R.string.BUTTON_TEXT_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 履歴を空にして保存。リストは再読み込み
						Common.setPreferenceQrcodeHistories(
								mNativeAppActivity, null);
						// Reloading right after clearing storage updates both the list and the
						// empty-history text.
						initAdapter();
					}
				});
		builder.setNegativeButton(R.string.BUTTON_TEXT_CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public void onResume() {
		Logger.i("NativeQRhistoryFragment onResume!");
		super.onResume();

		// アダプターもここでつくる
		initAdapter();
	}

	@Override
	public void onDestroy() {
		Logger.i("NativeQRhistoryFragment onDestroy!");
		// アダプターの破棄
		if (mQrHistoryAdapter != null) {
			// The adapter is emptied and released. initAdapter guards its clear with a null check
			// for this state.
			mQrHistoryAdapter.clear();
			mQrHistoryAdapter = null;
		}

		super.onDestroy();
	}
}
