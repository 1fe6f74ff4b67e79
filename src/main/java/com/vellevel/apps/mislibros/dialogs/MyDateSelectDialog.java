package com.vellevel.apps.mislibros.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.vellevel.apps.mislibros.activities.EditActivity;
import com.vellevel.apps.mislibros.activities.NewBookActivity;

import java.util.Calendar;

/**
 * Date picker preset to today. The "activity" argument says which screen opened it (0 the new
 * book form, 1 the edit form), and the chosen date goes to that screen's onDateSet.
 */
public class MyDateSelectDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener listener = getArguments().getInt("activity") == 0
                ? (NewBookActivity) getActivity()
                : (EditActivity) getActivity();
        // Calendar months count from 0, as DatePickerDialog expects, so MONTH is passed unchanged.
        return new DatePickerDialog(getActivity(), listener,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }
}
