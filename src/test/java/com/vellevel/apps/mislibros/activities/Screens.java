/*
 * Static helpers that act as a user on the app's screens under Robolectric: they start
 * MainActivity, tap cards, drawer folders, toolbar items and dialog entries, and read texts and
 * cover colours back. Most helpers run the main looper until idle before and after acting, so
 * posted work such as list layout, dialogs and activity results has happened by the time a view is
 * read. Activities started for a result are followed in pairs: startedForResult builds the one
 * just launched, and returnResult later delivers its result to the launcher, in that order for
 * each launch.
 */
package com.vellevel.apps.mislibros.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellevel.apps.mislibros.R;
import com.woxthebox.draglistview.DragListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** What a person does on the app's screens, for the tests. */
final class Screens {

    private Screens() {
    }

    static void idle() {
        // Runs the tasks due on the main looper, so views, adapters and dialogs reflect the last
        // action before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Starts the activity that the given one has just started for a result. */
    static <T extends Activity> T startedForResult(Activity from, Class<T> type) {
        // Peeks rather than takes the recorded launch, so returnResult can still consume the same
        // intent later; the built activity receives exactly the intent and extras the caller sent.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        T started = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return started;
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void returnResult(Activity from, Activity to) {
        idle();
        // Takes the oldest recorded launch, so each launch can be answered once and answers have
        // to come in launch order.
        Intent request = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    static View card(Activity activity, int listId, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        idle();
        // A holder exists only for laid-out rows, so the list is idled, scrolled to the position
        // and idled again; a position not below the adapter's count gives a null holder and the
        // return line throws.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void cardMenu(Activity activity, int listId, int position, int itemId) {
        // Flag 0 runs the item's click handling as a tap on that menu entry would.
        cardToolbar(activity, listId, position).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    static Toolbar cardToolbar(Activity activity, int listId, int position) {
        return (Toolbar) card(activity, listId, position).findViewById(R.id.toolbarCard);
    }

    static int cardCount(Activity activity, int listId) {
        idle();
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int coverColour(ImageView image) {
        // Samples one pixel near the top-left corner, which equals the cover's colour only for a
        // single-colour image; the drawable must be a BitmapDrawable or the cast fails. The int is
        // ARGB, so an opaque 0x1565C0 reads back as 0xFF1565C0.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5);
    }

    /** Taps a folder in the drawer. */
    static void openFolder(MainActivity main, int position) {
        RecyclerView folders = ((DragListView) main.findViewById(R.id.navigation_drawer_list)).getRecyclerView();
        idle();
        folders.scrollToPosition(position);
        idle();
        // The same idle, scroll, idle steps as card, on the RecyclerView inside the drawer's
        // DragListView, then a click on the row itself.
        folders.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Something that handles the intent, as an installed app would. */
    static void installHandler(Activity activity, Intent intent) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.handler";
        handler.activityInfo.name = "Handler";
        // Registers a match in Robolectric's package manager so that code resolving this intent
        // finds an app; call it before the screen checks for one.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    /** One of the drawer's buttons, by its text. */
    static View drawerButton(MainActivity main, int textId) {
        ArrayList<View> found = new ArrayList<>();
        // The search matches case-insensitively inside each view's text, and the first match in
        // view-tree order is returned; no match makes get(0) throw.
        main.findViewById(R.id.nav_view).findViewsWithText(found, main.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** An item of the screen's toolbar menu, as it stands. */
    static MenuItem toolbarItem(Activity activity, int toolbarId, int itemId) {
        idle();
        // Null when the menu holds no item with that id.
        return ((Toolbar) activity.findViewById(toolbarId)).getMenu().findItem(itemId);
    }

    static void clickToolbarItem(Activity activity, int toolbarId, int itemId) {
        idle();
        ((Toolbar) activity.findViewById(toolbarId)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Types into the open dialog's field and presses its positive button. */
    static void answer(int fieldId, String text) {
        ((EditText) latestAlert().findViewById(fieldId)).setText(text);
        confirm();
    }

    /** Taps an entry of the open list dialog (a context menu, a picker). */
    static void pick(int position) {
        ListView items = latestAlert().getListView();
        // A fresh row view is built from the adapter because the dialog's rows may not be laid out
        // yet; the position also serves as the row id.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        idle();
    }

    static AlertDialog latestAlert() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void clickDialogButton(int which) {
        // which is one of Dialog's BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; getButton
        // gives null for other values.
        latestAlert().getButton(which).performClick();
        idle();
    }

    static void confirm() {
        clickDialogButton(Dialog.BUTTON_POSITIVE);
    }
}
