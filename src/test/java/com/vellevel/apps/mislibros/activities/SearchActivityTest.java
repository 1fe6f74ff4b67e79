/*
 * Robolectric tests of the search screen reached from MainActivity: each test seeds three books
 * through TestHost, starts the main screen, fills the toolbar's search dialog and follows
 * SearchActivity and the screens it opens. They check which books a title, author and folder
 * choice finds. They also check that finishing, editing and deleting a result shows in the search
 * list and, once the result is handed back, in the main list. The database is forgotten after each
 * test, so the next one seeds from scratch.
 */
package com.vellevel.apps.mislibros.activities;

import static com.vellevel.apps.mislibros.activities.Screens.card;
import static com.vellevel.apps.mislibros.activities.Screens.cardCount;
import static com.vellevel.apps.mislibros.activities.Screens.cardMenu;
import static com.vellevel.apps.mislibros.activities.Screens.cardToolbar;
import static com.vellevel.apps.mislibros.activities.Screens.clickToolbarItem;
import static com.vellevel.apps.mislibros.activities.Screens.confirm;
import static com.vellevel.apps.mislibros.activities.Screens.latestAlert;
import static com.vellevel.apps.mislibros.activities.Screens.returnResult;
import static com.vellevel.apps.mislibros.activities.Screens.startMain;
import static com.vellevel.apps.mislibros.activities.Screens.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    MainActivity main;

    @Before
    public void addBooksInTwoFolders() {
        Context app = RuntimeEnvironment.getApplication();
        // The expected results show Trafalgar and Niebla in the folder the main screen opens on,
        // with Zaragoza outside it.
        TestHost.addBook(app, "Trafalgar", "Benito Pérez Galdós", 0, 3, -1, 0);
        TestHost.addBook(app, "Zaragoza", "Benito Pérez Galdós", 1, 3, -1, 0);
        TestHost.addBook(app, "Niebla", "Miguel de Unamuno", 0, 3, -1, 0);
        main = startMain();
    }

    @After
    public void forgetDatabase() throws Exception {
        TestHost.forgetDatabase();
    }

    @Test
    public void booksAreFoundByTitleAuthorAndFolderOrInAll() {
        // Title "a" matches all three titles, but the preselected folder drops Zaragoza, leaving
        // Trafalgar and Niebla in that order.
        SearchActivity search = search(-1, "a", "");
        assertEquals("[Trafalgar, Niebla]", titles(search));
        // Lower-case "galdós" still finds "Galdós", and spinner position 0 spans both folders, so
        // both of his books come back.
        search = search(0, "", "galdós");
        assertEquals("[Trafalgar, Zaragoza]", titles(search));
        search = search(2, "", "Unamuno");
        // Position 2 is a folder without Niebla, so nothing matches and the empty-results layout
        // shows instead of cards.
        assertEquals(View.VISIBLE, search.findViewById(R.id.layNoResults).getVisibility());
    }

    @Test
    public void aResultCanBeFinishedEditedAndDeleted() {
        SearchActivity search = search(0, "", "Galdós");
        cardMenu(search, R.id.booksRecyclerView, 0, R.id.finish);
        // Finishing Trafalgar, the first card, makes the card's finished-on text visible.
        assertEquals(View.VISIBLE, card(search, R.id.booksRecyclerView, 0).findViewById(R.id.txvFinishedOn).getVisibility());

        cardMenu(search, R.id.booksRecyclerView, 1, R.id.edit);
        EditActivity edit = startedForResult(search, EditActivity.class);
        ((EditText) edit.findViewById(R.id.edtTitle)).setText("Zaragoza (1874)");
        // The edit screen's menu item with the edit id saves the change; returnResult then sends
        // its result back so the search list shows the new title.
        shadowOf(edit).clickMenuItem(R.id.edit);
        returnResult(edit, search);
        assertEquals("[Trafalgar, Zaragoza (1874)]", titles(search));

        card(search, R.id.booksRecyclerView, 0).performClick();
        DetailsActivity details = startedForResult(search, DetailsActivity.class);
        assertEquals("Trafalgar", Screens.text(details, R.id.txvTitle));
        // The details screen is closed and answered so that its launch is consumed before the
        // search screen's own result goes to main.
        details.finish();
        returnResult(details, search);

        cardMenu(search, R.id.booksRecyclerView, 0, R.id.delete);
        // Deleting asks for confirmation first; pressing the positive button removes Trafalgar.
        confirm();
        assertEquals("[Zaragoza (1874)]", titles(search));
        search.finish();
        returnResult(search, main);
        // Main still shows the folder it opened on: Trafalgar is gone and Zaragoza lies in the
        // other folder, so only Niebla remains.
        assertEquals("[Niebla]", MainActivityTest.titles(main));
    }

    /** Searches from MainActivity's toolbar; folder -1 leaves the open folder preselected. */
    private SearchActivity search(int folder, String title, String author) {
        clickToolbarItem(main, R.id.toolbar, R.id.search);
        AlertDialog dialog = latestAlert();
        Spinner folders = (Spinner) dialog.findViewById(R.id.spnFolders);
        // Each search has to begin with position 1, the folder main has open, preselected.
        assertEquals(1, folders.getSelectedItemPosition());
        if (folder != -1) {
            folders.setSelection(folder);
        }
        ((EditText) dialog.findViewById(R.id.edtTitle)).setText(title);
        ((EditText) dialog.findViewById(R.id.edtAuthor)).setText(author);
        confirm();
        return startedForResult(main, SearchActivity.class);
    }

    private static String titles(SearchActivity search) {
        ArrayList<String> titles = new ArrayList<>();
        // The count is read again on each pass, which idles the looper each time.
        for (int i = 0; i < cardCount(search, R.id.booksRecyclerView); i++) {
            titles.add(cardToolbar(search, R.id.booksRecyclerView, i).getTitle().toString());
        }
        return titles.toString();
    }
}
