/*
 * Builds the dialog for a notification type and message, choosing which text views, title and
 * button label to fill and which ordinary or alarm message and button panels of
 * daily_notice_dialog to show. newInstance stores both strings in the arguments bundle, dismisses
 * any dialog already under the fixed tag and returns a non-cancelable fragment. show then
 * registers it under that same tag, so a new dialog replaces any earlier one shown through these
 * methods. onCreateDialog reads the arguments back when the dialog is built, including after
 * recreation, and NotificationActivity.onNewIntent applies the same type rules to a dialog that is
 * already showing.
 */
package jp.mideren.sinchan2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.mideren.sinchan2.util.Logger;

public class NotificationDialogFragment extends DialogFragment {

    //ダイアログフラグメント用のタグ
	private static final String NotificationTag = "Notification_dialog";

    /**
     * NotificationDialogFragmentクラスを生成する
     * @param manager　フラグメントマネージャ
     */
    public static final NotificationDialogFragment newInstance(FragmentManager manager, String mType, String mMessage) {
    	// The keys "mType" and "mMessage" must match the reads in onCreateDialog; the arguments
    	// bundle is kept across fragment recreation, which is why the values travel through it.
    	Bundle args = new Bundle();
		args.putString("mType", mType);
		args.putString("mMessage", mMessage);
    	    	
    	//既に同じTAGのフラグメントインスタンスが存在する場合には削除する
    	deleteDialogFragment(manager);
    	NotificationDialogFragment fragment = new NotificationDialogFragment();
    	fragment.setArguments(args);
    	// With the fragment not cancelable, Back and outside touches do not close the dialog; it
    	// closes only through dismiss calls.
    	fragment.setCancelable(false);
        return fragment;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

    	Logger.d("");
    	
    	setStyle(DialogFragment.STYLE_NO_FRAME, R.style.NotiticationDialogFragment);
    	
    	Bundle args = getArguments();
    	String mType = args.getString("mType");
    	String mMessage = args.getString("mMessage");
    	
    	//レイアウト取得
    	LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Inflating with a null root ignores the layout's own root layout params; the AlertDialog
		// supplies the parent through setView.
		View inputView = inflater.inflate(R.layout.daily_notice_dialog, null);
		
		// The type values match NotificationActivity.onNewIntent: "1" is ordinary, "3" is an
		// ordinary message with alarm buttons, "4" and "5" split the message, and anything else
		// uses the alarm layout. A null type throws.
		if(mType.equals("1")){
    		//通常メッセージのダイアログ表示
			
			TextView tv = (TextView)inputView.findViewById(R.id.textViewOrdinary);
			tv.setText(mMessage);
			
			RelativeLayout rlBtnOrdinary = (RelativeLayout)inputView.findViewById(R.id.layoutBtnOrdinary);
			rlBtnOrdinary.setVisibility(View.VISIBLE);
			
			RelativeLayout rlMsgOrdinary = (RelativeLayout)inputView.findViewById(R.id.layoutMsgOrdinary);
			rlMsgOrdinary.setVisibility(View.VISIBLE);
			
			RelativeLayout rlBtnAlerm = (RelativeLayout)inputView.findViewById(R.id.layoutBtnAlerm);
			rlBtnAlerm.setVisibility(View.GONE);
			
			RelativeLayout rlMsgAlerm = (RelativeLayout)inputView.findViewById(R.id.layoutMsgAlerm);
			rlMsgAlerm.setVisibility(View.GONE);
			
    	}else if(mType.equals("3")){
    		//アラームメッセージのダイアログ表示
			TextView tv = (TextView)inputView.findViewById(R.id.textViewOrdinary);
			tv.setText(mMessage);
			
			RelativeLayout rlBtnAlerm = (RelativeLayout)inputView.findViewById(R.id.layoutBtnAlerm);
			rlBtnAlerm.setVisibility(View.VISIBLE);
			
			RelativeLayout rlMsgOrdinary = (RelativeLayout)inputView.findViewById(R.id.layoutMsgOrdinary);
			rlMsgOrdinary.setVisibility(View.VISIBLE);
			
			RelativeLayout rlBtnOrdinary = (RelativeLayout)inputView.findViewById(R.id.layoutBtnOrdinary);
			rlBtnOrdinary.setVisibility(View.GONE);
			
			RelativeLayout rlMsgAlerm = (RelativeLayout)inputView.findViewById(R.id.layoutMsgAlerm);
			rlMsgAlerm.setVisibility(View.GONE);
			
    	}else if(mType.equals("4")){
    		// 世の中ずらしメッセージダイアログ表示
			TextView tv = (TextView)inputView.findViewById(R.id.textViewOrdinary);
			// Limit 0 drops trailing empty strings. "A#B#C" gives button label "A", title "B" and
			// body "C"; fewer than three parts throws ArrayIndexOutOfBoundsException.
			String[] messages = mMessage.split("#", 0);
			tv.setText(messages[2]);
			
			TextView ttv = (TextView)inputView.findViewById(R.id.textTitle);
			ttv.setText(messages[1]);
			
			// The local names are crossed with their views: rlBtnAlerm holds layoutBtnOrdinary and
			// rlBtnOrdinary holds layoutBtnAlerm. Type 4 therefore shows the ordinary buttons and
			// message and hides both alarm panels.
			RelativeLayout rlBtnAlerm = (RelativeLayout)inputView.findViewById(R.id.layoutBtnOrdinary);
			rlBtnAlerm.setVisibility(View.VISIBLE);
			
			RelativeLayout rlMsgOrdinary = (RelativeLayout)inputView.findViewById(R.id.layoutMsgOrdinary);
			rlMsgOrdinary.setVisibility(View.VISIBLE);
			
			Button bl = (Button)inputView.findViewById(R.id.btnDaily);
			bl.setText(messages[0]);
			
			RelativeLayout rlBtnOrdinary = (RelativeLayout)inputView.findViewById(R.id.layoutBtnAlerm);
			rlBtnOrdinary.setVisibility(View.GONE);
			
			RelativeLayout rlMsgAlerm = (RelativeLayout)inputView.findViewById(R.id.layoutMsgAlerm);
			rlMsgAlerm.setVisibility(View.GONE);
			
    	}else if(mType.equals("5")){
    		// 世の中ずらしメッセージダイアログ表示
			TextView tv = (TextView)inputView.findViewById(R.id.textViewAlerm);
			String[] messages = mMessage.split("#", 0);
			tv.setText(messages[2]);
			
			TextView ttv = (TextView)inputView.findViewById(R.id.textTitle);
			ttv.setText(messages[1]);
			
			// Type 5 shows the ordinary buttons together with the alarm message panel, and hides
			// the ordinary message panel.
			RelativeLayout rlBtnAlerm = (RelativeLayout)inputView.findViewById(R.id.layoutBtnOrdinary);
			rlBtnAlerm.setVisibility(View.VISIBLE);
			
			RelativeLayout rlMsgAlerm = (RelativeLayout)inputView.findViewById(R.id.layoutMsgAlerm);
			rlMsgAlerm.setVisibility(View.VISIBLE);
			
			Button bl = (Button)inputView.findViewById(R.id.btnDaily);
			bl.setText(messages[0]);
			
			RelativeLayout rlBtnOrdinary = (RelativeLayout)inputView.findViewById(R.id.layoutBtnAlerm);
			rlBtnOrdinary.setVisibility(View.GONE);
			
			RelativeLayout rlMsgOrdinary = (RelativeLayout)inputView.findViewById(R.id.layoutMsgOrdinary);
			rlMsgOrdinary.setVisibility(View.GONE);
			
    	}else{
    		//アラーム用レイアウトでのメッセージ表示
			TextView tv = (TextView)inputView.findViewById(R.id.textViewAlerm);
			tv.setText(mMessage);
			
			RelativeLayout rlBtnOrdinary = (RelativeLayout)inputView.findViewById(R.id.layoutBtnOrdinary);
			rlBtnOrdinary.setVisibility(View.GONE);
			
			RelativeLayout rlMsgOrdinary = (RelativeLayout)inputView.findViewById(R.id.layoutMsgOrdinary);
			rlMsgOrdinary.setVisibility(View.GONE);
			
			RelativeLayout rlBtnAlerm = (RelativeLayout)inputView.findViewById(R.id.layoutBtnAlerm);
			rlBtnAlerm.setVisibility(View.VISIBLE);
			
			RelativeLayout rlMsgAlerm = (RelativeLayout)inputView.findViewById(R.id.layoutMsgAlerm);
			rlMsgAlerm.setVisibility(View.VISIBLE);
			
    	}
		
		//ダイアログの設定
		AlertDialog.Builder builder;
		// From API 14 the builder takes the activity's own theme; on older versions the activity
		// is wrapped in NotiticationDialogTheme.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			builder = new AlertDialog.Builder( getActivity() );
		}else{
			builder = new AlertDialog.Builder( new ContextThemeWrapper(getActivity(),R.style.NotiticationDialogTheme) );
		}
		builder.setView(inputView);
		builder.setCancelable(false);
		Dialog dialog = builder.create();
		return dialog;
    }
    
    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#show(android.support.v4.app.FragmentManager, java.lang.String)
     */
    @Deprecated
    @Override
    public final void show( FragmentManager manager, String tag ) {
        show( manager );
    }

    /**
     * 固定のタグでダイアログを表示する
     * @param manager フラグメントマネージャ
     */
    public void show( FragmentManager manager ) {
        //既に同じTAGのフラグメントインスタンスが存在する場合には削除する
    	deleteDialogFragment( manager );
    	
        super.show( manager, NotificationTag );
    }
    
    /**
     * 既に同じフラグメントが存在する場合は、それを削除する
     * @param fragmentManager フラグメントマネージャ
     */
    private static void deleteDialogFragment( FragmentManager fragmentManager ) {
        // Any fragment found under this tag must be a NotificationDialogFragment, or the cast
        // throws ClassCastException.
        NotificationDialogFragment prev = (NotificationDialogFragment)fragmentManager
                .findFragmentByTag( NotificationTag );
        if ( prev != null ) {
            prev.dismiss();
        }
    }
}
