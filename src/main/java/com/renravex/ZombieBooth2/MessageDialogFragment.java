/*
 * Shows an alert dialog whose title and message come from string resource IDs that the caller puts
 * in the fragment's argument Bundle under the two key constants. Its single OK button just
 * dismisses the dialog.
 */
package com.renravex.ZombieBooth2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {
	public static final String KEY_TITLE_STRING_ID = "key.title.string.id";
	public static final String KEY_MESSAFE_STRING_ID = "key.message.string.id";

    /**
     * ダイアログのオブジェクトを生成
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // ここではActivityに引数を使って、使用する文字列を指定している
        int titleRId = getArguments().getInt(KEY_TITLE_STRING_ID);
        // Arguments must be set before the dialog is created; a missing key reads as 0 from
        // getInt.
        int messageRId = getArguments().getInt(KEY_MESSAFE_STRING_ID);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());

        alertDialogBuilder.setTitle(titleRId);
        alertDialogBuilder.setMessage(messageRId);

        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
        	@Override
        	public void onClick(DialogInterface dialog, int which){
        		dialog.dismiss();
        	}
        });
        
        return alertDialogBuilder.create();
    }
}
