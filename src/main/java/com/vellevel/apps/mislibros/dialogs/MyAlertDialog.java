/*
 * Builds an AlertDialog from the argument bundle. The positive button's listener does nothing
 * because AlertDialog dismisses itself on a button press, so nothing is reported to the host.
 */
package com.vellevel.apps.mislibros.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Message with a single button that closes it. It reads "title", "message" and "btnPositive" from
 * the arguments.
 */
public class MyAlertDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        // Arguments have to be set before the dialog is shown; without them getArguments returns
        // null and building fails.
        Bundle bundle = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(bundle.getString("title"))
                .setMessage(bundle.getString("message"))
                .setPositiveButton(bundle.getString("btnPositive"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }
}
