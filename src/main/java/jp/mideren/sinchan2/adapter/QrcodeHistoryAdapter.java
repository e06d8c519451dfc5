package jp.mideren.sinchan2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.mideren.sinchan2.R;

/**
 * QRコード読み取り履歴一覧用アダプタ。
 */
public class QrcodeHistoryAdapter extends ArrayAdapter<String> {

	/** 行のレイアウトID */
	private int mResource;

	/** このアダプタに使用されるレイアウトインフレータ */
	private LayoutInflater mInflater;

	public QrcodeHistoryAdapter(Context context, int resource, ArrayList<String> objects) {
		super(context, resource, objects);
		this.mResource = resource;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(mResource, parent, false);
		}
		TextView textWord = (TextView) view.findViewById(R.id.textQrHistoryWord);
		textWord.setText(getItem(position));
		return view;
	}
}
