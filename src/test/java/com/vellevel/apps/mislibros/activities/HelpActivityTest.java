/*
 * Robolectric tests that open the help screen from the main drawer, check which localized HTML
 * asset its WebView loads, and check that the back key steps back through the WebView history
 * before the activity closes. Each test reaches HelpActivity through openHelp, which takes the
 * intent MainActivity started and builds the activity from it. The url and asset helpers then read
 * back the WebView's current address and the raw asset text. The database is forgotten after every
 * test so no state carries over.
 */
package com.vellevel.apps.mislibros.activities;

import static com.vellevel.apps.mislibros.activities.Screens.drawerButton;
import static com.vellevel.apps.mislibros.activities.Screens.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @After
    public void forgetDatabase() throws Exception {
        TestHost.forgetDatabase();
    }

    @Test
    @Config(qualifiers = "es")
    public void helpIsInSpanishOnASpanishDevice() throws Exception {
        HelpActivity help = openHelp();
        String page = url(help);
        // With the "es" qualifier the page comes from the html-es asset folder.
        assertEquals("file:///android_asset/html-es/index.html", page);
        // Reading the asset itself proves the file exists and holds Spanish text, not just that
        // the URL was built.
        assertTrue(asset(help, "html-es/index.html").contains("Carpetas"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void helpFallsBackToEnglishAndBackStepsBackInsideIt() throws Exception {
        HelpActivity help = openHelp();
        // No French folder is expected, so an "fr" device must land on the English index.
        assertEquals("file:///android_asset/html-en/index.html", url(help));
        assertTrue(asset(help, "html-en/index.html").contains("href=\"#folders\""));

        // A tap on the "Folders" link: the WebView records both pages in its history.
        WebView page = (WebView) help.findViewById(R.id.webview);
        // The shadow WebView's history is filled by hand: first the index page that is currently
        // loaded.
        shadowOf(page).pushEntryToHistory(url(help));
        page.loadUrl("file:///android_asset/html-en/index.html#folders");
        // Second entry, the anchor URL. The history now has two pages, so the first back press can
        // go back inside the WebView.
        shadowOf(page).pushEntryToHistory(url(help));
        // The first back returns to the index and must not close the activity.
        pressBack(help);
        assertEquals("file:///android_asset/html-en/index.html", url(help));
        assertFalse(help.isFinishing());
        // With no earlier history entry left, this back press finishes the activity.
        pressBack(help);
        assertTrue(help.isFinishing());
    }

    private static void pressBack(HelpActivity help) {
        // A real key press is sent as DOWN followed by UP, so handlers that react to either half
        // both see it.
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static HelpActivity openHelp() {
        MainActivity main = startMain();
        drawerButton(main, R.string.ayuda).performClick();
        // Building HelpActivity from the intent MainActivity actually started keeps any extras the
        // drawer button put on it; setup() runs create, start and resume.
        return Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String url(HelpActivity help) {
        return ((WebView) help.findViewById(R.id.webview)).getUrl();
    }

    private static String asset(HelpActivity help, String path) throws Exception {
        // The "\A" delimiter makes the whole stream one token, so next() returns the full file. On
        // an empty file next() throws. Try-with-resources closes both the scanner and the stream.
        try (InputStream in = help.getAssets().open(path); Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return all.next();
        }
    }
}
