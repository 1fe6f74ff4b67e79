/*
 * Checks the folders in the navigation drawer: opening, adding, renaming, deleting and reordering
 * them, and which row stays highlighted while the drawer scrolls. Folder actions come from the
 * drawer's own buttons, the main toolbar, or the list dialog that a long press on a row opens once
 * imgOptions has put the drawer in edit mode; the dialogs are answered through Screens. Folder
 * names are read in order straight from the drawer adapter's item list. A fresh app starts with
 * three folders, En progreso, Pendientes and Leídos, and the database singleton is forgotten after
 * each test.
 */
package com.vellevel.apps.mislibros.activities;

import static com.vellevel.apps.mislibros.activities.Screens.answer;
import static com.vellevel.apps.mislibros.activities.Screens.cardCount;
import static com.vellevel.apps.mislibros.activities.Screens.clickToolbarItem;
import static com.vellevel.apps.mislibros.activities.Screens.confirm;
import static com.vellevel.apps.mislibros.activities.Screens.drawerButton;
import static com.vellevel.apps.mislibros.activities.Screens.idle;
import static com.vellevel.apps.mislibros.activities.Screens.latestAlert;
import static com.vellevel.apps.mislibros.activities.Screens.openFolder;
import static com.vellevel.apps.mislibros.activities.Screens.pick;
import static com.vellevel.apps.mislibros.activities.Screens.startMain;
import static com.vellevel.apps.mislibros.activities.Screens.toolbarItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.TestHost;
import com.vellevel.apps.mislibros.bd.MyBooksDBHelper;
import com.vellevel.apps.mislibros.bd.DraggableItemAdapter;
import com.woxthebox.draglistview.DragListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    @After
    public void forgetDatabase() throws Exception {
        TestHost.forgetDatabase();
    }

    @Test
    public void aFolderIsOpenedFromTheDrawerAndAddedWithANewName() {
        MainActivity main = startMain();
        openFolder(main, 1);
        assertEquals("Pendientes", main.getTitle().toString());

        drawerButton(main, R.string.add_folder).performClick();
        // A name of spaces only is refused as empty.
        answer(R.id.edtName, "   ");
        assertEquals(main.getString(R.string.error_no_nombre), ShadowToast.getTextOfLatestToast());
        drawerButton(main, R.string.add_folder).performClick();
        // Padded and in lower case, the name still clashes with Pendientes, so it is trimmed and
        // compared without case before it counts as new.
        answer(R.id.edtName, " pendientes ");
        assertEquals(main.getString(R.string.error_nombre_repetido), ShadowToast.getTextOfLatestToast());
        assertEquals("[En progreso, Pendientes, Leídos]", names(main));

        drawerButton(main, R.string.add_folder).performClick();
        answer(R.id.edtName, "Favoritos");
        // The new folder is added at the end and opened at once, as the title shows.
        assertEquals("[En progreso, Pendientes, Leídos, Favoritos]", names(main));
        assertEquals("Favoritos", main.getTitle().toString());
    }

    @Test
    public void foldersAreRenamedFromTheToolbarAndFromTheEditModeMenu() {
        MainActivity main = startMain();
        clickToolbarItem(main, R.id.toolbar, R.id.rename_folder);
        // The rename dialog opens holding the open folder's current name.
        assertEquals("En progreso", ((EditText) latestAlert().findViewById(R.id.edtName)).getText().toString());
        answer(R.id.edtName, "Leyendo");
        assertEquals("Leyendo", main.getTitle().toString());

        main.findViewById(R.id.imgOptions).performClick();
        longPressFolder(main, 2);
        // In edit mode the long-press list offers rename as its first entry.
        pick(0);
        assertEquals("Leídos", ((EditText) latestAlert().findViewById(R.id.edtName)).getText().toString());
        answer(R.id.edtName, "Terminados");
        assertEquals("[Leyendo, Pendientes, Terminados]", names(main));
        // Renaming another folder leaves the open folder's title alone.
        assertEquals("Leyendo", main.getTitle().toString());
    }

    @Test
    public void deletedFoldersPassTheirBooksOnAndTheLastOneStays() {
        // Both books sit in folder 0, so deleting that folder later has to hand them to another
        // one.
        TestHost.addBook(RuntimeEnvironment.getApplication(), "Trafalgar", "Galdós", 0, 3, -1, 0);
        TestHost.addBook(RuntimeEnvironment.getApplication(), "Bailén", "Galdós", 0, 3, -1, 0);
        MainActivity main = startMain();
        // Deleting the open folder sends the view back to the first folder.
        openFolder(main, 2);
        clickToolbarItem(main, R.id.toolbar, R.id.delete_folder);
        confirm();
        assertEquals("[En progreso, Pendientes]", names(main));
        assertEquals("En progreso", main.getTitle().toString());

        main.findViewById(R.id.imgOptions).performClick();
        longPressFolder(main, 0);
        // pick(1) deletes; after the confirmation, pick(0) chooses where the folder's books go,
        // and Pendientes is the only folder left.
        pick(1);
        confirm();
        pick(0);
        assertEquals("[Pendientes]", names(main));
        assertEquals("Pendientes", main.getTitle().toString());
        // Both books now belong to Pendientes.
        assertEquals(2, cardCount(main, R.id.cardBooks));

        // With one folder left, the toolbar hides delete and the long-press list offers a single
        // action.
        assertFalse(toolbarItem(main, R.id.toolbar, R.id.delete_folder).isVisible());
        longPressFolder(main, 0);
        assertEquals(1, latestAlert().getListView().getAdapter().getCount());
    }

    @Test
    public void theOrderDraggedInEditModeIsSavedWhenEditModeEnds() {
        MainActivity main = startMain();
        main.findViewById(R.id.imgOptions).performClick();
        idle();
        DragListView drawer = (DragListView) main.findViewById(R.id.navigation_drawer_list);
        // The drag starts on the row's grab handle, reached through the holder for position 0.
        View grab = drawer.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgGrab);
        int[] at = new int[2];
        grab.getLocationInWindow(at);
        int[] origin = new int[2];
        drawer.getLocationInWindow(origin);
        // Touches are given relative to the drawer: the handle's window position minus the
        // drawer's, plus 5 pixels to land inside it.
        float x = at[0] - origin[0] + 5, y = at[1] - origin[1] + 5;
        long time = SystemClock.uptimeMillis();
        drawer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // 20 moves of 6 pixels, 16 ms apart, take the finger 120 pixels down past the other two
        // rows; idle after each lets the list follow.
        for (int step = 1; step <= 20; step++) {
            drawer.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 16, MotionEvent.ACTION_MOVE, x, y + step * 6, 0));
            idle();
        }
        drawer.dispatchTouchEvent(MotionEvent.obtain(time, time + 400, MotionEvent.ACTION_UP, x, y + 120, 0));
        idle();
        // The dragged row ends up last.
        assertEquals("[Pendientes, Leídos, En progreso]", names(main));

        // Leaving edit mode saves the order, which a new MainActivity reads back from the
        // database.
        main.findViewById(R.id.imgOptions).performClick();
        assertEquals("[Pendientes, Leídos, En progreso]", names(startMain()));
    }

    @Test
    public void theHighlightStaysWithTheOpenFolderWhileTheDrawerScrolls() {
        MyBooksDBHelper helper = MyBooksDBHelper.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 20; i++) {
            // Twenty more folders, passed 3 to 22 as 2 + i, make 23 rows for the drawer to scroll
            // through.
            helper.addNewFolder("Carpeta " + i, 2 + i, helper.getWritableDatabase());
        }
        MainActivity main = startMain();
        RecyclerView rows = ((DragListView) main.findViewById(R.id.navigation_drawer_list)).getRecyclerView();
        // Scrolling 40 steps of 30 pixels down, then the same back up, recycles row views;
        // position 0, the open folder, has to be the only row ever seen highlighted.
        assertEquals("[0]", highlightedRowsWhileScrolling(rows, 30));
        assertEquals("[0]", highlightedRowsWhileScrolling(rows, -30));
        // After the way back, the first row shown is position 0 again.
        assertEquals(0, rows.getChildAdapterPosition(rows.getChildAt(0)));
    }

    /** Every row seen highlighted while the drawer scrolls all the way one way, step by step. */
    private static String highlightedRowsWhileScrolling(RecyclerView rows, int step) {
        // A TreeSet keeps each position once and in order, so a single highlighted row prints as
        // "[0]".
        TreeSet<Integer> highlighted = new TreeSet<>();
        for (int i = 0; i < 40; i++) {
            for (int child = 0; child < rows.getChildCount(); child++) {
                if (rows.getChildAt(child).isSelected()) {
                    highlighted.add(rows.getChildAdapterPosition(rows.getChildAt(child)));
                }
            }
            rows.scrollBy(0, step);
            idle();
        }
        return highlighted.toString();
    }

    private static void longPressFolder(MainActivity main, int position) {
        RecyclerView rows = ((DragListView) main.findViewById(R.id.navigation_drawer_list)).getRecyclerView();
        idle();
        // Scrolling first gives the row a holder to press.
        rows.scrollToPosition(position);
        idle();
        rows.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
    }

    static String names(MainActivity main) {
        ArrayList<String> names = new ArrayList<>();
        DragListView drawer = (DragListView) main.findViewById(R.id.navigation_drawer_list);
        // The second of each pair is the name the drawer shows.
        for (Pair<Long, String> folder : ((DraggableItemAdapter) drawer.getAdapter()).getItemList()) {
            names.add(folder.second);
        }
        return names.toString();
    }
}
