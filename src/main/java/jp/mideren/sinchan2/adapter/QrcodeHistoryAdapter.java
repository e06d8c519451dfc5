package jp.mideren.sinchan2.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * QRコード読み取り履歴一覧用アダプタ。
 * 行のレイアウトはTextViewのみで、ArrayAdapterが履歴の文字列をそのまま表示する。
 */
public class QrcodeHistoryAdapter extends ArrayAdapter<String> {

	/**
	 * コンストラクタ。
	 * @param context アクティビティの画面情報
	 * @param resource 行のレイアウトID
	 * @param objects 表示させる履歴
	 */
	public QrcodeHistoryAdapter(Context context, int resource, ArrayList<String> objects) {
		super(context, resource, objects);
	}
}
