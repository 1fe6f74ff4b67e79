/*
 * Hosts a toolbar screen whose body is a PreferenceFragment built from the book_providers XML
 * resource. The preference framework writes each toggle to storage itself, so the activity keeps
 * no state of its own and only handles navigation.
 */
package com.vellevel.apps.mislibros.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.vellevel.apps.mislibros.R;

/**
 * Turns each online book provider on or off. The switches are stored in the default
 * SharedPreferences, under the keys and with the defaults that OnlineSearchActivity reads.
 */
public class BookProvidersActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_providers);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        // Only on a first creation: after a recreation the fragment manager restores the fragment
        // already in layProviders, and replacing it again would rebuild it for nothing.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.layProviders, new BookProvidersFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen and returns to whichever activity started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class BookProvidersFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Inflates the preference hierarchy; the switch keys and their defaults live in that
            // XML.
            addPreferencesFromResource(R.xml.book_providers);
        }
    }
}
