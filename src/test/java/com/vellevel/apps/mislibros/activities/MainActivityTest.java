/*
 * Robolectric tests for the main screen: default folders on first start, sort keys and direction,
 * the linear/grid toggle, factory reset through settings, the contact email intent, and opening
 * databases written at an older or a newer schema version. Books are seeded through TestHost
 * before startMain so they are present when the activity is created. A second startMain acts as a
 * restart and shows which choices were persisted. Screens helpers drive the toolbar, drawer and
 * dialogs, and titles reads the card titles in display order. The database is forgotten after
 * every test.
 */
package com.vellevel.apps.mislibros.activities;

import static com.vellevel.apps.mislibros.activities.Screens.cardToolbar;
import static com.vellevel.apps.mislibros.activities.Screens.clickToolbarItem;
import static com.vellevel.apps.mislibros.activities.Screens.confirm;
import static com.vellevel.apps.mislibros.activities.Screens.drawerButton;
import static com.vellevel.apps.mislibros.activities.Screens.idle;
import static com.vellevel.apps.mislibros.activities.Screens.latestAlert;
import static com.vellevel.apps.mislibros.activities.Screens.returnResult;
import static com.vellevel.apps.mislibros.activities.Screens.startMain;
import static com.vellevel.apps.mislibros.activities.Screens.startedForResult;
import static com.vellevel.apps.mislibros.activities.Screens.toolbarItem;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.TestHost;
import com.vellevel.apps.mislibros.bd.MyBooksDBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void forgetDatabase() throws Exception {
        TestHost.forgetDatabase();
    }

    @Test
    public void firstStartCreatesTheDefaultFoldersAndOpensTheFirst() {
        MainActivity main = startMain();
        // A fresh install gets exactly these three folders, in this order.
        assertEquals("[En progreso, Pendientes, Leídos]", FoldersTest.names(main));
        // The first folder is opened, and its name becomes the activity title.
        assertEquals("En progreso", main.getTitle().toString());
        // An empty folder shows the no-books layout instead of the list.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layNoBooks).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layRecyclerView).getVisibility());
    }

    @Test
    public void booksAreSortedByTheChosenKeyAndTheCheckedOneFlipsTheDirection() {
        Context app = RuntimeEnvironment.getApplication();
        // The books are added as Cádiz, Atalaya, Bailén. Their fifth arguments, 1, 3 and 2, are
        // what the by_rating assertions below order on.
        TestHost.addBook(app, "Cádiz", "Zorrilla", 0, 1, -1, 0);
        TestHost.addBook(app, "Atalaya", "Mendoza", 0, 3, -1, 0);
        TestHost.addBook(app, "Bailén", "Alas", 0, 2, -1, 0);
        MainActivity main = startMain();
        // Before any choice, the books appear in the order they were added; by_date_added at the
        // end gives the same order.
        assertEquals("[Cádiz, Atalaya, Bailén]", titles(main));
        clickToolbarItem(main, R.id.toolbar, R.id.by_title);
        // The first click on a key sorts ascending: A, B, C.
        assertEquals("[Atalaya, Bailén, Cádiz]", titles(main));
        clickToolbarItem(main, R.id.toolbar, R.id.by_title);
        // Clicking the key that is already checked reverses the direction instead of re-sorting
        // the same way.
        assertEquals("[Cádiz, Bailén, Atalaya]", titles(main));
        clickToolbarItem(main, R.id.toolbar, R.id.by_author);
        // Author order is Alas, Mendoza, Zorrilla, which maps to Bailén, Atalaya, Cádiz.
        assertEquals("[Bailén, Atalaya, Cádiz]", titles(main));
        clickToolbarItem(main, R.id.toolbar, R.id.by_rating);
        // Rating ascending by the fifth argument, 1, 2, 3, gives Cádiz, Bailén, Atalaya. The
        // second click below gives 3, 2, 1.
        assertEquals("[Cádiz, Bailén, Atalaya]", titles(main));
        clickToolbarItem(main, R.id.toolbar, R.id.by_rating);
        assertEquals("[Atalaya, Bailén, Cádiz]", titles(main));

        MainActivity restarted = startMain();
        // A restarted activity keeps both the key and its reversed direction.
        assertEquals("[Atalaya, Bailén, Cádiz]", titles(restarted));
        assertTrue(toolbarItem(restarted, R.id.toolbar, R.id.by_rating).isChecked());
        clickToolbarItem(restarted, R.id.toolbar, R.id.by_date_added);
        // Picking another key starts again in ascending insertion order.
        assertEquals("[Cádiz, Atalaya, Bailén]", titles(restarted));
    }

    @Test
    public void theListSwitchesBetweenLinearAndGridAndKeepsIt() {
        TestHost.addBook(RuntimeEnvironment.getApplication(), "Trafalgar", "Galdós", 0, 3, -1, 0);
        MainActivity main = startMain();
        // Toggles the list from its default linear layout to grid.
        clickToolbarItem(main, R.id.toolbar, R.id.layout);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.cardBooks);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        // Cards change shape with the layout: vertical in grid here, horizontal in linear below.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) Screens.card(main, R.id.cardBooks, 0)).getOrientation());
        // A newly started MainActivity also opens in grid, so the choice is stored and not only
        // held by this instance.
        assertTrue(((RecyclerView) startMain().findViewById(R.id.cardBooks)).getLayoutManager() instanceof GridLayoutManager);
        clickToolbarItem(main, R.id.toolbar, R.id.layout);
        // The same RecyclerView instance gets its layout manager swapped back rather than being
        // replaced.
        assertTrue(!(list.getLayoutManager() instanceof GridLayoutManager));
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) Screens.card(main, R.id.cardBooks, 0)).getOrientation());
        assertTrue(!(((RecyclerView) startMain().findViewById(R.id.cardBooks)).getLayoutManager() instanceof GridLayoutManager));
    }

    @Test
    public void theFactoryResetLeavesTheThreeDefaultFoldersAndNoCovers() {
        // The fourth argument is 1, which matches folder 1, the one opened after the reset. The
        // check at the end expects imageDir to be empty.
        TestHost.addBook(RuntimeEnvironment.getApplication(), "Trafalgar", "Galdós", 1, 3, -1, 0xFF00FF00);
        MainActivity main = startMain();
        // An extra folder is created first, so the reset must remove user folders as well as
        // books.
        drawerButton(main, R.string.add_folder).performClick();
        Screens.answer(R.id.edtName, "Favoritos");
        drawerButton(main, R.string.ajustes).performClick();
        // startedForResult builds SettingsActivity from the intent main started for a result.
        SettingsActivity settings = startedForResult(main, SettingsActivity.class);
        settings.findViewById(R.id.btnFactoryReset).performClick();
        // The reset asks for confirmation; confirm accepts the latest dialog.
        confirm();
        // The settings result is delivered back to main, which reacts by finishing and starting
        // itself again.
        returnResult(settings, main);

        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The new instance must see only the three defaults; "Favoritos" is gone.
        MainActivity restarted = startMain();
        assertEquals("[En progreso, Pendientes, Leídos]", FoldersTest.names(restarted));
        Screens.openFolder(restarted, 1);
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.layNoBooks).getVisibility());
        // The reset must also leave no image files behind.
        assertEquals(0, restarted.getDir("imageDir", Context.MODE_PRIVATE).list().length);
    }

    @Test
    public void contactSendsAnEmailToTheAuthor() {
        MainActivity main = startMain();
        drawerButton(main, R.string.contacto).performClick();
        // The drawer starts a chooser, and the real email intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The message/rfc822 type narrows the choice to email apps.
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"contacto@books-app.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void aVersionOneDatabaseIsUpgradedWithItsBooks() {
        Context app = RuntimeEnvironment.getApplication();
        // The file is written at the exact path the helper opens, so the app finds this hand-made
        // database on start.
        File file = app.getDatabasePath(MyBooksDBHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Builds the version-1 schema by hand: folders with explicit ids 0 and 1, and one book in
        // folder 0.
        old.execSQL("create table Carpetas(_id integer primary key,nombre text not null)");
        old.execSQL("create table Libros(_id integer primary key autoincrement, titulo text not null, autor text, portada text, fAnadido integer not null, fFin integer, idCarpeta integer not null, rating integer, desc text, comentario text )");
        old.execSQL("insert into Carpetas(_id, nombre) values (0, 'Novelas'), (1, 'Ensayo')");
        old.execSQL("insert into Libros(titulo, autor, portada, fAnadido, fFin, idCarpeta, rating, desc, comentario) values ('Niebla', 'Unamuno', '', 1, -1, 0, 4, '', '')");
        // Setting version 1 makes the helper run its upgrade path when the app opens the file.
        old.setVersion(1);
        old.close();

        MainActivity main = startMain();
        // Folder names and ids survive the upgrade, replacing the defaults a fresh install would
        // create.
        assertEquals("[Novelas, Ensayo]", FoldersTest.names(main));
        // The book is in folder 0, and the first folder is opened on start, so it shows up
        // straight away.
        assertEquals("[Niebla]", titles(main));
    }

    @Test
    public void aDatabaseFromANewerVersionAsksToUpdateTheApp() {
        Context app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath(MyBooksDBHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(file, null);
        // One version above DATABASE_VERSION, which SQLiteOpenHelper treats as a downgrade.
        newer.setVersion(MyBooksDBHelper.DATABASE_VERSION + 1);
        newer.close();

        MainActivity main = startMain();
        // The app shows an alert with the upgrade message instead of opening its data.
        assertEquals(main.getString(R.string.exception_upgrade), shadowOf(latestAlert()).getMessage().toString());
        confirm();
        // Confirming the alert opens a VIEW intent for this app's store page.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.vellevel.apps.mislibros", store.getDataString());
    }

    /**
     * Reads each card's toolbar title in adapter order and returns List.toString, for example
     * "[Atalaya, Bailén]", so tests compare against one literal.
     */
    static String titles(MainActivity main) {
        ArrayList<String> titles = new ArrayList<>();
        int count = Screens.cardCount(main, R.id.cardBooks);
        for (int i = 0; i < count; i++) {
            titles.add(cardToolbar(main, R.id.cardBooks, i).getTitle().toString());
        }
        return titles.toString();
    }
}
