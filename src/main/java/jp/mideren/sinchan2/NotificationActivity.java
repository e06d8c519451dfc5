/*
 * Shows a NotificationDialogFragment built from the message and type extras of the launching
 * intent. Later intents rewrite the dialog already on screen instead of creating a new one.
 * onCreate creates and shows the dialog and keeps it in mFragment. onNewIntent finds views inside
 * mFragment's Dialog and sets text and panel visibility per type, using the same type rules as the
 * fragment's onCreateDialog. The button handlers dismiss the dialog and finish, and two of them
 * first start MainActivity with a URL parameter read from the current intent.
 */
package jp.mideren.sinchan2;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.mideren.sinchan2.util.Logger;

public class NotificationActivity extends FragmentActivity {

	/**
	 * Set in onCreate and used by every other method here, so onNewIntent and the click handlers
	 * rely on onCreate having run first.
	 */
	NotificationDialogFragment mFragment = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Logger.d("");
		super.onCreate(savedInstanceState);
		
	  	// このActivityを起動したインテントを取得
		Intent it = getIntent();
		
		// インテントからメッセージを取得
		String message = it.getStringExtra(getString(R.string.EXTRA_KEYWORD_MESSAGE));
		String type = it.getStringExtra(getString(R.string.EXTRA_KEYWORD_TYPE));
		
	 	// ダイアログフラグメントの表示
    	FragmentManager fm = getSupportFragmentManager();
    	// newInstance dismisses any dialog already registered under the fragment's fixed tag
    	// before this one is shown.
    	mFragment = NotificationDialogFragment.newInstance(fm, type, message);
		mFragment.show(fm);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Logger.d("");
		
		super.onNewIntent(intent);
		
		// Replacing the stored intent makes onClickComfirm and onClickWeekly read URL parameters
		// from the newest notification rather than the one that started the activity.
		setIntent(intent);
		
		// An intent without extras yields null here, and the next line then throws.
		Bundle bundle = intent.getExtras();
		String message = bundle.getString(getString(R.string.EXTRA_KEYWORD_MESSAGE));
		String type = bundle.getString(getString(R.string.EXTRA_KEYWORD_TYPE));
		
			TextView tv;
	    	Dialog dialog;
	    	RelativeLayout btn_panel,alerm_btn,alerm_msg,ordinary_msg;
	    	
	    	// Every branch sets the visibility of all four panels, so the layout does not depend
	    	// on the previous type. The title and btnDaily text are written only for types 4 and
	    	// 5, and otherwise keep what they last held. A null type throws here.
	    	if(type.equals("1")){
	    		//通常メッセージのダイアログ表示
				Logger.d("");
				dialog = mFragment.getDialog();
				
				tv = (TextView)dialog.findViewById(R.id.textViewOrdinary);
				tv.setText(message);
				
				btn_panel = (RelativeLayout)dialog.findViewById(R.id.layoutBtnOrdinary);
				btn_panel.setVisibility(View.VISIBLE);
				
				ordinary_msg = (RelativeLayout)dialog.findViewById(R.id.layoutMsgOrdinary);
				ordinary_msg.setVisibility(View.VISIBLE);
				
				alerm_btn = (RelativeLayout)dialog.findViewById(R.id.layoutBtnAlerm);
				alerm_btn.setVisibility(View.GONE);
				
				alerm_msg = (RelativeLayout)dialog.findViewById(R.id.layoutMsgAlerm);
				alerm_msg.setVisibility(View.GONE);
				
	    	}else if(type.equals("3")){
	    		//アラームメッセージのダイアログ表示
	    		dialog = mFragment.getDialog();
				
				// Type 3 puts the text in the ordinary message panel but shows the alarm button
				// row. The local names btn_panel and alerm_btn point at the opposite layouts from
				// the ones in branch 1.
				tv = (TextView)dialog.findViewById(R.id.textViewOrdinary);
				tv.setText(message);
				
				btn_panel = (RelativeLayout)dialog.findViewById(R.id.layoutBtnAlerm);
				btn_panel.setVisibility(View.VISIBLE);
				
				ordinary_msg = (RelativeLayout)dialog.findViewById(R.id.layoutMsgOrdinary);
				ordinary_msg.setVisibility(View.VISIBLE);
				
				alerm_btn = (RelativeLayout)dialog.findViewById(R.id.layoutBtnOrdinary);
				alerm_btn.setVisibility(View.GONE);
				
				alerm_msg = (RelativeLayout)dialog.findViewById(R.id.layoutMsgAlerm);
				alerm_msg.setVisibility(View.GONE);
				
	    	}else if(type.equals("4")){
	    		// 世の中ずらしメッセージダイアログ表示
	    		dialog = mFragment.getDialog();
	    		
	    		TextView textviewTitle;

	    		tv = (TextView)dialog.findViewById(R.id.textViewOrdinary);
	    		// With limit 0, split drops trailing empty strings, so the message needs at least
	    		// three non-empty-tailed parts. For "A#B#C", btnDaily shows "A", the title shows
	    		// "B" and the body shows "C"; fewer than three parts throws
	    		// ArrayIndexOutOfBoundsException.
	    		String[] messages = message.split("#", 0);
				tv.setText(messages[2]);
				
				textviewTitle = (TextView)dialog.findViewById(R.id.textTitle);
				textviewTitle.setText(messages[1]);
				
				btn_panel = (RelativeLayout)dialog.findViewById(R.id.layoutBtnOrdinary);
				btn_panel.setVisibility(View.VISIBLE);
				
				ordinary_msg = (RelativeLayout)dialog.findViewById(R.id.layoutMsgOrdinary);
				ordinary_msg.setVisibility(View.VISIBLE);
				
				Button bl = (Button)dialog.findViewById(R.id.btnDaily);
				bl.setText(messages[0]);
				
				alerm_btn = (RelativeLayout)dialog.findViewById(R.id.layoutBtnAlerm);
				alerm_btn.setVisibility(View.GONE);
				
				alerm_msg = (RelativeLayout)dialog.findViewById(R.id.layoutMsgAlerm);
				alerm_msg.setVisibility(View.GONE);
				
	    	}else if(type.equals("5")){
	    		// 世の中ずらしメッセージダイアログ表示
	    		dialog = mFragment.getDialog();
	    		
	    		TextView textviewTitle;

	    		// Type 5 writes the body to the alarm text view and pairs the alarm message panel
	    		// with the ordinary buttons. ordinary_msg is reused: it first shows
	    		// layoutMsgAlerm, then hides layoutMsgOrdinary.
	    		tv = (TextView)dialog.findViewById(R.id.textViewAlerm);
	    		String[] messages = message.split("#", 0);
				tv.setText(messages[2]);
				
				textviewTitle = (TextView)dialog.findViewById(R.id.textTitle);
				textviewTitle.setText(messages[1]);
				
				btn_panel = (RelativeLayout)dialog.findViewById(R.id.layoutBtnOrdinary);
				btn_panel.setVisibility(View.VISIBLE);
				
				ordinary_msg = (RelativeLayout)dialog.findViewById(R.id.layoutMsgAlerm);
				ordinary_msg.setVisibility(View.VISIBLE);
				
				Button bl = (Button)dialog.findViewById(R.id.btnDaily);
				bl.setText(messages[0]);
				
				alerm_btn = (RelativeLayout)dialog.findViewById(R.id.layoutBtnAlerm);
				alerm_btn.setVisibility(View.GONE);
				
				ordinary_msg = (RelativeLayout)dialog.findViewById(R.id.layoutMsgOrdinary);
				ordinary_msg.setVisibility(View.GONE);
				
	    	}else{
	    		//アラーム用レイアウトでのメッセージ表示
	    		dialog = mFragment.getDialog();
				
				// Any type other than 1, 3, 4 or 5 shows only the alarm message and alarm buttons.
				tv = (TextView)dialog.findViewById(R.id.textViewAlerm);
				tv.setText(message);
				
				btn_panel = (RelativeLayout)dialog.findViewById(R.id.layoutBtnOrdinary);
				btn_panel.setVisibility(View.GONE);
				
				ordinary_msg = (RelativeLayout)dialog.findViewById(R.id.layoutMsgOrdinary);
				ordinary_msg.setVisibility(View.GONE);
				
				alerm_btn = (RelativeLayout)dialog.findViewById(R.id.layoutBtnAlerm);
				alerm_btn.setVisibility(View.VISIBLE);
				
				alerm_msg = (RelativeLayout)dialog.findViewById(R.id.layoutMsgAlerm);
				alerm_msg.setVisibility(View.VISIBLE);
				
	    	}
		
	}
	
	/*
	 * 閉じるボタンクリック時の処理
	 */
	public void onClickClose( View view ) {
		// Dismissing before finish removes the dialog from the FragmentManager; since the fragment
		// is not cancelable, these handlers are the only way out of it here.
		mFragment.dismiss();
		finish();
	}
	
	/*
	 * 日替わりメッセージの本日ボタンクリック時の処理
	 */
	public void onClickComfirm( View view ) {
		mFragment.dismiss();
		
		// The URL parameter comes from whichever intent setIntent last stored, and the launcher
		// extra marks MainActivity's start as coming from this popup.
		Intent it = new Intent(this,MainActivity.class);
		it.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
		it.putExtra(getString(R.string.EXTRA_KEYWORD_URLPARAM),
				getIntent().getStringExtra(getString(R.string.EXTRA_KEYWORD_URLPARAM)));
		it.putExtra(getString(R.string.EXTRA_KEYWORD_LAUNCHER), getString( R.string.EXTRA_VALUE_LAUNCHER_POPUP ) );
		startActivity( it );

		finish();
	}
	
	/*
	 * 日替わりメッセージの明日以降ボタンクリック時の処理
	 */
	public void onClickWeekly( View view ) {
		mFragment.dismiss();
		
		Intent it = new Intent(this,MainActivity.class);
		it.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
		// The value is read from the URLPARAM2 extra but stored under the URLPARAM key, so
		// MainActivity finds both buttons' parameters under the same key.
		it.putExtra(getString(R.string.EXTRA_KEYWORD_URLPARAM),
				getIntent().getStringExtra(getString(R.string.EXTRA_KEYWORD_URLPARAM2)));
		it.putExtra(getString(R.string.EXTRA_KEYWORD_LAUNCHER), getString( R.string.EXTRA_VALUE_LAUNCHER_POPUP ) );
		startActivity( it );

		finish();
	}
}
