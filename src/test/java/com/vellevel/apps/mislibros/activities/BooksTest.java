/*
 * Follows a book through the app's screens under Robolectric: adding it by hand in
 * NewBookActivity, showing it on its card in MainActivity and in DetailsActivity, editing it from
 * either place, finishing and deleting it, and saving a cover from the gallery or the camera. Each
 * test either fills a form and hands the finished activity's result back with returnResult, or
 * stores books through TestHost.addBook and starts MainActivity over them. Covers are checked by
 * the colour the thumbnail shows, and saved images by their file name img plus the book id in the
 * app's imageDir folder. The database singleton is forgotten after each test.
 */
package com.vellevel.apps.mislibros.activities;

import static com.vellevel.apps.mislibros.activities.Screens.card;
import static com.vellevel.apps.mislibros.activities.Screens.cardCount;
import static com.vellevel.apps.mislibros.activities.Screens.cardMenu;
import static com.vellevel.apps.mislibros.activities.Screens.cardToolbar;
import static com.vellevel.apps.mislibros.activities.Screens.confirm;
import static com.vellevel.apps.mislibros.activities.Screens.coverColour;
import static com.vellevel.apps.mislibros.activities.Screens.idle;
import static com.vellevel.apps.mislibros.activities.Screens.openFolder;
import static com.vellevel.apps.mislibros.activities.Screens.returnResult;
import static com.vellevel.apps.mislibros.activities.Screens.startMain;
import static com.vellevel.apps.mislibros.activities.Screens.startedForResult;
import static com.vellevel.apps.mislibros.activities.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.vellevel.apps.mislibros.HelperClass;
import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.TestHost;
import com.vellevel.apps.mislibros.bd.MyBooksDBHelper;
import com.vellevel.apps.mislibros.models.Book;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BooksTest {

    /**
     * RED and BLUE are the solid colours of the stored and photographed covers; NO_COVER is the
     * colour coverColour reads from a thumbnail once its cover is removed, as the edit test
     * asserts.
     */
    private static final int RED = 0xFFC62828, BLUE = 0xFF1565C0, NO_COVER = 0xFFBDBDBD;

    @After
    public void forgetDatabase() throws Exception {
        TestHost.forgetDatabase();
    }

    @Test
    public void aBookAddedByHandIsStoredInTheChosenFolder() {
        MainActivity main = startMain();
        NewBookActivity form = openNewBookForm(main);
        setText(form, R.id.edtTitle, "Niebla");
        setText(form, R.id.edtAuthor, "Miguel de Unamuno");
        ((Spinner) form.findViewById(R.id.spnFolders)).setSelection(1);
        ((RatingBar) form.findViewById(R.id.frbRating)).setRating(4);
        form.findViewById(R.id.btnDateEnded).performClick();
        // DatePickerDialog takes a zero-based month, so the 0 here shows as month 1 in the card's
        // finished text below.
        pickDate(2020, 0, 15);
        setText(form, R.id.edtDescription, "Augusto Pérez y su autor.");
        setText(form, R.id.edtComment, "Nivola");
        // The menu item is clicked through the activity's shadow, which calls
        // onOptionsItemSelected as the toolbar would.
        shadowOf(form).clickMenuItem(R.id.add_book);

        // returnResult hands the form's result to main; main still shows folder 0, which stays
        // empty because the book went to folder 1, hence the empty-list layout.
        returnResult(form, main);
        assertEquals(main.getString(R.string.libro_añ), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layNoBooks).getVisibility());
        openFolder(main, 1);
        assertEquals("Pendientes", main.getTitle().toString());
        // One book gives the singular count text.
        assertEquals("1 libro", text(main, R.id.txvCount));
        View card = card(main, R.id.cardBooks, 0);
        assertEquals("Niebla", cardToolbar(main, R.id.cardBooks, 0).getTitle().toString());
        assertEquals("Miguel de Unamuno", cardToolbar(main, R.id.cardBooks, 0).getSubtitle().toString());
        assertEquals(4f, ((RatingBar) card.findViewById(R.id.rtbRating)).getRating(), 0f);
        assertEquals("Terminado el 1/15/20", text(card, R.id.txvFinishedOn));
        assertEquals("Augusto Pérez y su autor.", text(card, R.id.txvDescription));
    }

    @Test
    public void anEmptyTitleIsRefused() {
        MainActivity main = startMain();
        NewBookActivity form = openNewBookForm(main);
        // A title of spaces only counts as empty.
        setText(form, R.id.edtTitle, "   ");
        setText(form, R.id.edtAuthor, "Anónimo");
        shadowOf(form).clickMenuItem(R.id.add_book);
        assertEquals(form.getString(R.string.error_añadir_titulo), ShadowToast.getTextOfLatestToast());
        // The refused form stays open to be corrected.
        assertFalse(form.isFinishing());
    }

    @Test
    public void coversFromTheGalleryAndTheCameraAreSavedAndShown() throws Exception {
        MainActivity main = startMain();
        NewBookActivity form = openNewBookForm(main);
        setText(form, R.id.edtTitle, "Marianela");

        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        // Screens.installHandler is given the same intent the gallery item sends, so the form has
        // something to start.
        Screens.installHandler(form, gallery);
        coverMenu(form, R.id.gallery);
        // The picture is written to the form's cache folder and returned as a file URI, as a
        // gallery hands back the chosen image.
        File picture = new File(form.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            solid(RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is matched to the request the form actually started.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent,
                NewBookActivity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(RED, coverColour((ImageView) form.findViewById(R.id.imgThumbnail)));

        // The camera photo replaces the gallery cover before saving, so BLUE, not RED, must be the
        // stored cover.
        takePhoto(form, BLUE);
        shadowOf(form).clickMenuItem(R.id.add_book);

        returnResult(form, main);
        // A fresh app with no books gives this book id 1, hence img1.png.
        File saved = new File(main.getDir("imageDir", Context.MODE_PRIVATE), "img1.png");
        assertTrue(saved.exists());
        assertEquals(BLUE, coverColour((ImageView) card(main, R.id.cardBooks, 0).findViewById(R.id.imgThumbnail)));
        DetailsActivity details = openDetails(main, 0);
        assertEquals(BLUE, coverColour((ImageView) details.findViewById(R.id.imgThumbnail)));
    }

    @Test
    public void detailsShowEveryFieldAndMarkTheBookFinished() {
        // Rating 5, folder 0 and an end date of -1, which the details screen treats as not
        // finished, hiding layDateEnded.
        TestHost.addBook(RuntimeEnvironment.getApplication(), "Zaragoza", "Benito Pérez Galdós", 0, 5, -1, RED);
        MainActivity main = startMain();
        DetailsActivity details = openDetails(main, 0);
        assertEquals("Zaragoza", text(details, R.id.txvTitle));
        assertEquals("Benito Pérez Galdós", text(details, R.id.txvAuthor));
        assertEquals("En progreso", text(details, R.id.txvFolder));
        assertEquals(5f, ((RatingBar) details.findViewById(R.id.rtbRating)).getRating(), 0f);
        // The date added is the fixed value TestHost.addBook stores, shown in the short date
        // format.
        assertEquals("9/9/01", text(details, R.id.txvDateAdded));
        assertEquals("Descripción de Zaragoza", text(details, R.id.txvDesc));
        assertEquals("Comentario de Zaragoza", text(details, R.id.txvComment));
        assertEquals(RED, coverColour((ImageView) details.findViewById(R.id.imgThumbnail)));
        assertEquals(View.GONE, details.findViewById(R.id.layDateEnded).getVisibility());

        shadowOf(details).clickMenuItem(R.id.finish);
        assertEquals(View.VISIBLE, details.findViewById(R.id.layDateEnded).getVisibility());
        // Once the book is finished, the finish action is hidden from the details toolbar.
        assertFalse(((Toolbar) details.findViewById(R.id.toolbarDet)).getMenu().findItem(R.id.finish).isVisible());
        // Finishing and then calling returnResult passes the result back as leaving the screen
        // would, so main rebinds the card with its end date.
        details.finish();
        returnResult(details, main);
        assertEquals(View.VISIBLE, card(main, R.id.cardBooks, 0).findViewById(R.id.txvFinishedOn).getVisibility());
    }

    @Test
    public void editFromTheCardMenuUpdatesEveryField() {
        TestHost.addBook(RuntimeEnvironment.getApplication(), "Gerona", "Galdós", 0, 2, -1, RED);
        MainActivity main = startMain();
        // The first card's menu picks edit, and EditActivity is then taken from what main started
        // for a result.
        cardMenu(main, R.id.cardBooks, 0, R.id.edit);
        EditActivity edit = startedForResult(main, EditActivity.class);
        assertEquals("Gerona", ((EditText) edit.findViewById(R.id.edtTitle)).getText().toString());
        // The form opens with the stored values and cover.
        assertEquals(RED, coverColour((ImageView) edit.findViewById(R.id.imgThumbnail)));

        setText(edit, R.id.edtTitle, "Gerona (1874)");
        setText(edit, R.id.edtAuthor, "Benito Pérez Galdós");
        ((Spinner) edit.findViewById(R.id.spnFolders)).setSelection(2);
        ((RatingBar) edit.findViewById(R.id.frbRating)).setRating(5);
        edit.findViewById(R.id.btnDateEnded).performClick();
        // Month 5 is the sixth month, shown as 6 in the card text below.
        pickDate(2021, 5, 30);
        setText(edit, R.id.edtDescription, "El sitio de Gerona.");
        setText(edit, R.id.edtComment, "Releer");
        // Removing the cover is what turns the details thumbnail to NO_COVER below.
        coverMenu(edit, R.id.remove_cover);
        shadowOf(edit).clickMenuItem(R.id.edit);

        returnResult(edit, main);
        assertEquals(main.getString(R.string.libro_editado), ShadowToast.getTextOfLatestToast());
        // The book moved to folder 2, so folder 0, still the open one, is now empty.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layNoBooks).getVisibility());
        openFolder(main, 2);
        View card = card(main, R.id.cardBooks, 0);
        assertEquals("Gerona (1874)", cardToolbar(main, R.id.cardBooks, 0).getTitle().toString());
        assertEquals("Benito Pérez Galdós", cardToolbar(main, R.id.cardBooks, 0).getSubtitle().toString());
        assertEquals(5f, ((RatingBar) card.findViewById(R.id.rtbRating)).getRating(), 0f);
        assertEquals("Terminado el 6/30/21", text(card, R.id.txvFinishedOn));
        assertEquals("El sitio de Gerona.", text(card, R.id.txvDescription));
        DetailsActivity details = openDetails(main, 0);
        assertEquals("Releer", text(details, R.id.txvComment));
        assertEquals(NO_COVER, coverColour((ImageView) details.findViewById(R.id.imgThumbnail)));
    }

    @Test
    public void editFromDetailsShowsTheChangesAndANewCover() {
        TestHost.addBook(RuntimeEnvironment.getApplication(), "Bailén", "Galdós", 0, 1, -1, RED);
        MainActivity main = startMain();
        DetailsActivity details = openDetails(main, 0);
        shadowOf(details).clickMenuItem(R.id.edit);
        // Editing from details starts EditActivity for the details screen's result, not main's.
        EditActivity edit = startedForResult(details, EditActivity.class);
        setText(edit, R.id.edtTitle, "Bailén (1873)");
        ((Spinner) edit.findViewById(R.id.spnFolders)).setSelection(1);
        takePhoto(edit, BLUE);
        shadowOf(edit).clickMenuItem(R.id.edit);

        // The result goes back to details, which has to show the new title, folder and cover
        // without being reopened.
        returnResult(edit, details);
        assertEquals("Bailén (1873)", text(details, R.id.txvTitle));
        assertEquals("Pendientes", text(details, R.id.txvFolder));
        assertEquals(BLUE, coverColour((ImageView) details.findViewById(R.id.imgThumbnail)));
        File saved = new File(details.getDir("imageDir", Context.MODE_PRIVATE), "img1.png");
        // The saved file itself holds the photo, not only the view: pixel (5, 5) lies inside the
        // 60 by 90 bitmap solid() makes.
        assertEquals(BLUE, android.graphics.BitmapFactory.decodeFile(saved.getPath()).getPixel(5, 5));
    }

    @Test
    public void finishFromTheCardMenuSetsTheDateAndHidesTheAction() {
        TestHost.addBook(RuntimeEnvironment.getApplication(), "Cádiz", "Galdós", 0, 3, -1, 0);
        MainActivity main = startMain();
        // An unfinished card keeps its finished-on line INVISIBLE, holding its space without
        // showing.
        assertEquals(View.INVISIBLE, card(main, R.id.cardBooks, 0).findViewById(R.id.txvFinishedOn).getVisibility());
        // Finishing from the card menu updates the card in place, with no other activity involved.
        cardMenu(main, R.id.cardBooks, 0, R.id.finish);
        assertEquals(View.VISIBLE, card(main, R.id.cardBooks, 0).findViewById(R.id.txvFinishedOn).getVisibility());
        assertFalse(cardToolbar(main, R.id.cardBooks, 0).getMenu().findItem(R.id.finish).isVisible());
    }

    @Test
    public void deleteFromTheCardMenuAndFromDetailsRemovesBookAndCover() {
        TestHost.addBook(RuntimeEnvironment.getApplication(), "Trafalgar", "Galdós", 0, 3, -1, RED);
        // The two books get ids 1 and 2, so their covers are img1.png and img2.png.
        TestHost.addBook(RuntimeEnvironment.getApplication(), "Gerona", "Galdós", 0, 3, -1, BLUE);
        MainActivity main = startMain();
        File covers = main.getDir("imageDir", Context.MODE_PRIVATE);
        // Card 0 is the first stored book, whose cover img1.png must go with it.
        cardMenu(main, R.id.cardBooks, 0, R.id.delete);
        confirm();
        assertEquals(1, cardCount(main, R.id.cardBooks));
        assertFalse(new File(covers, "img1.png").exists());

        DetailsActivity details = openDetails(main, 0);
        shadowOf(details).clickMenuItem(R.id.delete);
        confirm();
        // After the delete, details ends and its result lets main drop the last card and show the
        // empty layout.
        returnResult(details, main);
        assertEquals(0, cardCount(main, R.id.cardBooks));
        assertFalse(new File(covers, "img2.png").exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layNoBooks).getVisibility());
    }

    @Test
    public void aBookWithoutAuthorOrDescriptionShowsNoneOfAnotherBooks() {
        Context app = RuntimeEnvironment.getApplication();
        TestHost.addBook(app, "Zaragoza", "Galdós", 0, 5, -1, 0);
        MyBooksDBHelper helper = MyBooksDBHelper.getInstance(app);
        // Stored directly with a null author, description, comment and cover, values
        // TestHost.addBook never passes.
        helper.addNewBook(new Book(null, "Anónimo", null, 1000000000000L, -1, 0, 3, null, null), app,
                helper.getWritableDatabase());
        MainActivity main = startMain();
        // sorting rebinds each card into the holder that showed the other book
        Screens.clickToolbarItem(main, R.id.toolbar, R.id.by_title);
        // "Anónimo" sorts before "Zaragoza", so card 0 now binds the book with nulls into the
        // holder the other book filled, and each null field must come out empty rather than left
        // over.
        assertEquals("Anónimo", cardToolbar(main, R.id.cardBooks, 0).getTitle().toString());
        assertEquals("", cardToolbar(main, R.id.cardBooks, 0).getSubtitle().toString());
        assertEquals("", text(card(main, R.id.cardBooks, 0), R.id.txvDescription));

        DetailsActivity details = openDetails(main, 0);
        // Details hides the author and description sections when there is nothing to show.
        assertEquals(View.GONE, details.findViewById(R.id.layAuthor).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.layDesc).getVisibility());
        // The nulls must not bring up the error toast for the book's data.
        assertNotEquals(details.getString(R.string.error_datos_libro), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadingCoversLeavesNoFileOpen() {
        Context app = RuntimeEnvironment.getApplication();
        TestHost.addBook(app, "Trafalgar", "Galdós", 0, 3, -1, RED);
        String cover = new File(app.getDir("imageDir", Context.MODE_PRIVATE), "img1.png").getPath();
        // One load runs before counting, so descriptors opened once and kept by the process do not
        // count as leaks.
        HelperClass.LoadImageFromMemory(cover);
        // On Linux, /proc/self/fd lists one entry per open descriptor of the running process.
        File openFiles = new File("/proc/self/fd");
        int before = openFiles.list().length;
        for (int i = 0; i < 20; i++) {
            assertEquals(RED, HelperClass.LoadImageFromMemory(cover).getPixel(5, 5));
        }
        // Fewer than 10 new descriptors after 20 loads: a file left open by each load would add
        // 20, while the margin absorbs descriptors opened for other reasons.
        assertTrue(openFiles.list().length - before < 10);
    }

    // helpers

    private static NewBookActivity openNewBookForm(MainActivity main) {
        // The floating button starts NewBookActivity for a result, which startedForResult builds
        // and returns.
        main.findViewById(R.id.fabNewBook).performClick();
        return startedForResult(main, NewBookActivity.class);
    }

    private static DetailsActivity openDetails(MainActivity main, int position) {
        // Clicking a card starts that book's details for a result.
        card(main, R.id.cardBooks, position).performClick();
        return startedForResult(main, DetailsActivity.class);
    }

    private static void setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void pickDate(int year, int month, int day) {
        // The first idle lets the click show the dialog before it is looked up; the second runs
        // what the positive button leads to.
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, as DatePickerDialog expects.
        picker.updateDate(year, month, day);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void coverMenu(Activity form, int itemId) {
        // The thumbnail opens the cover PopupMenu; the item is chosen by calling the menu's
        // listener directly, as a tap on it would.
        form.findViewById(R.id.imgThumbnail).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    /** The cover menu's camera, on a device that has one, with the photo the camera hands back. */
    private static void takePhoto(Activity form, int colour) {
        // A camera feature, the camera permission and a handler for the capture intent are set up
        // first, so the take-photo item reaches the capture request asserted below.
        shadowOf(form.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Screens.installHandler(form, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        coverMenu(form, R.id.take_photo);
        Intent request = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        // The photo comes back as the "data" extra, the small bitmap ACTION_IMAGE_CAPTURE returns
        // when no output file is given.
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("data", solid(colour)));
    }

    private static Bitmap solid(int colour) {
        // Every pixel has the same colour, so any pixel read gives that colour back.
        Bitmap bitmap = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }
}
