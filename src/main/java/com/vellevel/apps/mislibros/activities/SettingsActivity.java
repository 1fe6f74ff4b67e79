/*
 * Shows a settings screen whose factory-reset button opens a MyConfirmationDialog. When the user
 * confirms, the activity finishes with RESULT_OK and a FACTORY_RESET extra for its caller to act
 * on; declining only closes the dialog and leaves the screen open.
 */
package com.vellevel.apps.mislibros.activities;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.dialogs.MyConfirmationDialog;

/**
 * Settings: the factory reset. The reset itself is done by MainActivity, which gets RESULT_OK with
 * FACTORY_RESET set once the user has confirmed it.
 */
public class SettingsActivity extends AppCompatActivity implements MyConfirmationDialog.OnDialogCloseListener {

    /**
     * Tag the dialog is shown under; onDialogPositiveClick checks it so only this dialog produces
     * the reset result.
     */
    private static final String DIALOG_FACTORY_RESET = "DIALOG_FACTORY_RESET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        // Each tap builds a new confirmation and puts its texts under the bundle keys that
        // MyConfirmationDialog reads.
        findViewById(R.id.btnFactoryReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle param = new Bundle();
                param.putString("title", getString(R.string.restablecer));
                param.putString("message", getString(R.string.restablecer_mje));
                param.putString("btnPositive", getString(R.string.si));
                param.putString("btnNegative", getString(R.string.no));
                MyConfirmationDialog dialog = new MyConfirmationDialog();
                dialog.setArguments(param);
                dialog.show(getFragmentManager(), DIALOG_FACTORY_RESET);
            }
        });
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        if (dialog.getTag().equals(DIALOG_FACTORY_RESET)) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("FACTORY_RESET", true);
            // The result is set before finish so the caller receives it; leaving with the up arrow
            // sets none, so the caller sees RESULT_CANCELED.
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
