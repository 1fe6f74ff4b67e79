/*
 * Dialog that shows a list of strings taken from its arguments and reports the tapped one to the
 * hosting activity, which must implement OnDialogCloseListener; the negative button closes it
 * without a choice.
 */
package com.vellevel.apps.mislibros.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

public class MySelectDialog extends DialogFragment
{
    private OnDialogCloseListener listener;

    public interface OnDialogCloseListener
    {
        void onItemClick(DialogFragment dialogFragment, String item);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle bundle = getArguments();
        String title = bundle.getString("title");
        String btnNegative = bundle.getString("btnNegative");
        // Arguments are "title", "btnNegative" and "items". The list is copied into an array
        // because setItems takes one, and the final copy lets the click handler map the tapped
        // index back to its string, so index 2 yields the third item.
        ArrayList<String> bundleItems = bundle.getStringArrayList("items");
        String[] items = new String[bundleItems.size()];
        items = bundleItems.toArray(items);
        final String[] finalItems = items;

        builder.setTitle(title)
               .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        listener.onItemClick(MySelectDialog.this, finalItems[index]);
                    }
                })
                .setNegativeButton(btnNegative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Attaching to an activity that does not implement the listener fails with a
            // ClassCastException.
            listener = (OnDialogCloseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "debes implementar DialogListener");
        }
    }
}
