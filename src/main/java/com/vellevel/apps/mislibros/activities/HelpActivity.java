/*
 * Shows the help pages bundled as HTML assets in a WebView, picking the asset folder from the
 * device language. The back key walks the WebView history before it leaves the activity. The
 * WebView's state is saved and restored when the activity is recreated.
 */
package com.vellevel.apps.mislibros.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;

import com.vellevel.apps.mislibros.R;

import java.util.Locale;

public class HelpActivity extends AppCompatActivity {

    private static final String BASE_URL = "file:///android_asset/html-%s/";
    private WebView webView;
    String idioma;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        webView = (WebView) findViewById(R.id.webview);
        String locale = Locale.getDefault().getLanguage();

        // Only a fresh start loads the index page; on recreation, the state saved in
        // onSaveInstanceState brings back the current page and its history instead.
        if (savedInstanceState == null) {

            // Any language other than Spanish or English, for example "fr", falls back to the
            // English pages.
            if (!locale.equalsIgnoreCase("es") && !locale.equalsIgnoreCase("en")) {
                locale = "en";
            }

            webView.loadUrl(String.format(BASE_URL, locale) + "index.html");

        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    // This gets called when an action bar item, such as the home button, is pressed
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean itemSelectedHandled;
        int id = item.getItemId();

        switch (id) {

            case android.R.id.home:

                finish();
                itemSelectedHandled = true;
                break;

            default:
                itemSelectedHandled = super.onOptionsItemSelected(item);
                break;
        }

        return itemSelectedHandled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean keyCodeHandled;
        // Back steps through visited help pages first; only when there is no history left does the
        // default handling close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            keyCodeHandled = true;
        } else {
            keyCodeHandled = super.onKeyDown(keyCode, event);
        }
        return keyCodeHandled;
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // This pairs with restoreState in onCreate.
        webView.saveState(icicle);
    }
}
