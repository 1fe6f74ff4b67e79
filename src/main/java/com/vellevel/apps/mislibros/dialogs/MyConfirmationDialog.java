package com.vellevel.apps.mislibros.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Yes/no dialog. It reads "title", "message", "btnPositive" and "btnNegative" from the arguments;
 * only the positive button is reported, the negative one just closes it.
 */
public class MyConfirmationDialog extends DialogFragment {

    /**
     * Implemented by the host activity. It tells dialogs apart by getTag(), the tag given to
     * show().
     */
    public interface OnDialogCloseListener {
        void onDialogPositiveClick(DialogFragment dialog);
    }

    private OnDialogCloseListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        Bundle bundle = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(bundle.getString("title"))
                .setMessage(bundle.getString("message"))
                .setPositiveButton(bundle.getString("btnPositive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Reports to the activity the dialog is currently attached to.
                        listener.onDialogPositiveClick(MyConfirmationDialog.this);
                    }
                })
                .setNegativeButton(bundle.getString("btnNegative"), new DialogInterface.OnClickListener() {
                    // Cancelling is not reported; the dialog just closes.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Keep the host as listener so we can send events to it
            listener = (OnDialogCloseListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + "debes implementar DialogListener");
        }
    }
}
