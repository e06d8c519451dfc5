/*
 * A dialog that takes its look from a fixed style and layout and cannot be cancelled with the back
 * key.
 */
package jp.mideren.sinchan2;

import android.app.Dialog;
import android.content.Context;

/**
 * ページ読み込み中に表示するプログレスダイアログ。
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context, R.style.Theme_CustomProgressDialog);
		setContentView(R.layout.custom_progress_dialog);
		setCancelable(false);
	}
}
