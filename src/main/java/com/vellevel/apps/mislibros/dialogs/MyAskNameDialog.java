/*
 * Shows a dialog with one text field and passes the typed text to the host activity when the
 * positive button is pressed. The title, button labels, prefilled text and hint all come from the
 * fragment arguments. The host becomes the listener in onAttach, which runs before the dialog is
 * built, so it must implement OnDialogCloseListener.
 */
package com.vellevel.apps.mislibros.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.vellevel.apps.mislibros.R;

public class MyAskNameDialog extends DialogFragment {

    public interface OnDialogCloseListener {
        void onDialogPositiveClick(DialogFragment dialog, String editTextValue);
    }

    private OnDialogCloseListener listener;

    /**
     * Arguments must be set before the dialog is shown, because the bundle is read without a null
     * check. Any of the keys "title", "btnPositive", "btnNegative", "message" and "hint" may be
     * absent, which gives null.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstance){
        Bundle bundle = getArguments();
        String title = bundle.getString("title");
        String btnPositive = bundle.getString("btnPositive");
        String btnNegative = bundle.getString("btnNegative");
        String message = bundle.getString("message");
        String hint = bundle.getString("hint");

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        final View inflator = inflater.inflate(R.layout.layout_ask_name_dialog, null);

        builder.setView(inflator)
                // Add action buttons
                .setPositiveButton(btnPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        EditText edtName = (EditText)inflator.findViewById(R.id.edtName);
                        String t = edtName.getText().toString();
                        // The text is read at click time, so it includes the user's edits.
                        // AlertDialog dismisses itself after this handler returns.
                        listener.onDialogPositiveClick(MyAskNameDialog.this, t);
                    }
                }).setNegativeButton(btnNegative, new DialogInterface.OnClickListener() {
                    // Empty handler: the dialog still closes and the listener is not called.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.setTitle(title);

        //PRELLENAMOS EL EDITTEXT
        ((EditText)inflator.findViewById(R.id.edtName)).setText(message);
        // "message" is used as the field's starting text, not as a dialog message. Without a
        // "hint" argument, the hint falls back to the nombre_carpeta string resource.
        if(hint==null){
            ((EditText)inflator.findViewById(R.id.edtName)).setHint(R.string.nombre_carpeta);
        }
        else{
            ((EditText)inflator.findViewById(R.id.edtName)).setHint(hint);
        }
        return builder.create();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting here makes a host without the interface fail as soon as the dialog attaches,
        // with the activity's text in the message, rather than later on a click.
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
