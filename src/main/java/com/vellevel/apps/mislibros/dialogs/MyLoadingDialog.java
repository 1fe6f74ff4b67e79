/*
 * Builds a spinner progress dialog that shows the "message" argument. Neither a tap outside nor
 * the back key can close it, so the code that shows it must dismiss it when the work ends.
 */
package com.vellevel.apps.mislibros.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

public class MyLoadingDialog extends DialogFragment {

    public MyLoadingDialog(){
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog _dialog = new ProgressDialog(getActivity());

        setStyle(STYLE_NO_TITLE, getTheme());

        _dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        //PERSONALIZAMOS EL MENSAJE
        String message=getArguments().getString("message");
        _dialog.setMessage(message);
        _dialog.setCancelable(false);
        _dialog.setCanceledOnTouchOutside(false);
        // Disable the back button
        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Only a back-key down event is consumed by returning true; the matching up event
                // and other keys are left to the dialog's default handling.
                return keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_BACK;
            }
        };
        _dialog.setOnKeyListener(keyListener);
        return _dialog;
    }
}
