/*
 * Lets the user pick a folder from a spinner and enter a title and an author, then passes the
 * folder position and both texts to the host activity. Either the positive button or the keyboard
 * search action on the author field sends them. The folder names and the preselected index come
 * from the arguments, and the host becomes the listener in onAttach.
 */
package com.vellevel.apps.mislibros.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.vellevel.apps.mislibros.R;

import java.util.ArrayList;

public class MySearchDialog extends DialogFragment {
    public interface OnDialogCloseListener {
        void onDialogPositiveClick(DialogFragment dialog, int indiceCarpeta, String nombreLibro, String autor);
    }

    private OnDialogCloseListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstance){
        // Stays null when the "folders" argument is absent, and in that case the null array is
        // passed to the adapter.
        String[] itemsAux=null;
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Pass null as the parent view because its going in the dialog layout
        final View inflator = inflater.inflate(R.layout.layout_search_dialog, null);
        final Spinner spnFolders = (Spinner)inflator.findViewById(R.id.spnFolders);
        final EditText edtTitle = (EditText)inflator.findViewById(R.id.edtTitle);
        final EditText edtAuthor = (EditText)inflator.findViewById(R.id.edtAuthor);

        Bundle bundle = getArguments();
        String title = bundle.getString("title");
        String btnPositive = bundle.getString("btnPositive");
        String btnNegative = bundle.getString("btnNegative");
        // getInt returns 0 when the key is missing, so without "folderIndex" the first folder is
        // selected; -1 leaves the spinner's default selection.
        int folderIndex = bundle.getInt("folderIndex");

        ArrayList<String> carpetas = bundle.getStringArrayList("folders");
        if (carpetas!=null){
            //AHORA NECESITAMOS UN ARRAYSTRING, NO UN ARRAYLIST (=cutre mode on)
            itemsAux = new String[carpetas.size()];
            // toArray fills the presized array in list order, so spinner positions equal indexes
            // in "folders".
            itemsAux = carpetas.toArray(itemsAux);
        }
        ArrayAdapter<String> adaptador = new ArrayAdapter<>(getActivity().getApplicationContext(),
                R.layout.folder_spinner_layout, R.id.folderName, itemsAux);
        spnFolders.setAdapter(adaptador);
        if (folderIndex!=-1)
            spnFolders.setSelection(folderIndex);

        edtAuthor.setOnEditorActionListener(
                new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v,int actionId,KeyEvent event) {
                        // Only the search action submits. This path dismisses the dialog
                        // explicitly because, unlike a dialog button, an editor action does not
                        // close it. Returning true consumes every action, so other keyboard
                        // actions do nothing.
                        if (actionId== EditorInfo.IME_ACTION_SEARCH) {
                            // The position is an index into "folders"; with an empty list, the
                            // spinner reports -1 (AdapterView.INVALID_POSITION).
                            int indiceCarpeta = spnFolders.getSelectedItemPosition();
                            String nombreLibro = edtTitle.getText().toString();
                            String autor = edtAuthor.getText().toString();
                            listener.onDialogPositiveClick(MySearchDialog.this, indiceCarpeta, nombreLibro, autor);
                            MySearchDialog.this.dismiss();
                        }
                        return true;
                    }
                });

        // Add action buttons
        builder.setView(inflator)
                .setPositiveButton(btnPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        int indiceCarpeta = spnFolders.getSelectedItemPosition();
                        String nombreLibro = edtTitle.getText().toString();
                        String autor = edtAuthor.getText().toString();
                        // The texts are sent untrimmed and may be empty; the dialog closes by
                        // itself after this handler.
                        listener.onDialogPositiveClick(MySearchDialog.this, indiceCarpeta,
                                nombreLibro, autor);
                    }
                })
                .setNegativeButton(btnNegative, new DialogInterface.OnClickListener() {
                    // Cancelling closes the dialog without calling the listener.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.setIcon(android.R.drawable.ic_menu_search);
        builder.setTitle(title);
        return builder.create();
    }

    /**
     * A host activity that does not implement OnDialogCloseListener fails here with a
     * ClassCastException rather than later on a click.
     */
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
