/*
 * Robolectric tests for searching books online from the new-book form. They cover the search
 * dialog and its validation, paged results merged from several providers, picking a result from
 * the list or from its details screen, filling the ISBN from the barcode scanner, choosing which
 * providers are enabled, and online cover image search. One BookServices instance is started for
 * the whole class and stopped after it, and each test gets a fresh NewBookActivity. Helpers open
 * and fill the dialog, build the OnlineSearchActivity from the recorded intent, wait until loading
 * ends, then hand the chosen book back to the form and check its fields and cover pixel. Results
 * arrive asynchronously, so tests poll with TestHost.waitUntil.
 */
package com.vellevel.apps.mislibros.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.TestHost;
import com.vellevel.apps.mislibros.bookproviders.BookDTO;
import com.vellevel.apps.mislibros.dialogs.MySearchBookDialog;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import bookservices.BookServices;

@RunWith(RobolectricTestRunner.class)
public class OnlineSearchTest {

    static BookServices services;
    /**
     * Replaced before every test by openNewBookForm.
     */
    NewBookActivity newBook;

    @BeforeClass
    public static void startServices() throws Exception {
        services = BookServices.start();
    }

    @AfterClass
    public static void stopServices() {
        services.stop();
    }

    @After
    public void forgetDatabase() throws Exception {
        TestHost.forgetDatabase();
    }

    @Before
    public void openNewBookForm() {
        // The form takes its folder choices from a "folders" string-list extra; two names are
        // enough here.
        Intent intent = new Intent().putStringArrayListExtra("folders", new ArrayList<>(Arrays.asList("En progreso", "Leídos")));
        newBook = Robolectric.buildActivity(NewBookActivity.class, intent).setup().get();
    }

    @Test
    public void searchByTitleInterleavesProvidersPagesAndAddsACardsBook() throws Exception {
        final OnlineSearchActivity search = search("Episodios", "", "");
        // The first page holds 50 books.
        assertEquals(50, search.bookList.size());
        // The first five come from five different providers in a fixed order, which shows that
        // results are interleaved rather than grouped by provider.
        assertEquals("[Google Books, Amazon.com Product Advertising, Amazon.es Product Advertising, Goodreads, Open Library]",
                copyrights(search.bookList.subList(0, 5)));

        final RecyclerView list = (RecyclerView) search.findViewById(R.id.booksRecyclerView);
        // Scrolling to the last item asks for the next page; the list then grows to 55.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        TestHost.waitUntil(() -> search.bookList.size() == 55);
        // A second scroll to the end asks again. Waiting for no providers loading while the count
        // stays at 55 shows that no further results come back.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        TestHost.waitUntil(() -> search.remainingBookProvidersLoading == 0 && list.getAdapter().getItemCount() == 55);

        list.scrollToPosition(0);
        // The test waits for the first result's thumbnail so that adding it carries a cover into
        // the form.
        TestHost.waitUntil(() -> search.bookList.get(0).Thumbnail != null);
        Toolbar card = (Toolbar) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.toolbarCard);
        // The card menu's add action ends the search with the chosen book as its result.
        card.getMenu().performIdentifierAction(R.id.add, 0);

        returnToNewBook(search);
        assertForm("Episodios nacionales: Trafalgar", "Benito Pérez Galdós", 0xFFC62828);
    }

    @Test
    public void addFromOnlineDetailsFillsTheForm() throws Exception {
        final OnlineSearchActivity search = search("", "Cervantes", "");
        // An author-only search yields 5 books.
        assertEquals(5, search.bookList.size());
        RecyclerView list = (RecyclerView) search.findViewById(R.id.booksRecyclerView);
        TestHost.waitUntil(() -> search.bookList.get(1).Thumbnail != null);
        // Clicking the second card opens its details screen for a result instead of adding the
        // book directly.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent started = shadowOf(search).getNextStartedActivityForResult().intent;
        OnlineDetailsActivity details = Robolectric.buildActivity(OnlineDetailsActivity.class, started).setup().get();
        // The details screen shows the second result's provider name with a trailing "©".
        assertEquals("Amazon.com Product Advertising ©", ((TextView) details.findViewById(R.id.txvCopyright)).getText().toString());
        shadowOf(details).clickMenuItem(R.id.add);
        // Passes the details result back to the search, which then finishes with the book as its
        // own result.
        shadowOf(search).receiveResult(started, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());

        returnToNewBook(search);
        assertForm("Don Quijote de la Mancha", "Miguel de Cervantes", 0xFF558B2F);
    }

    @Test
    public void barcodeFillsTheIsbnAndEveryProviderFindsThatBook() throws Exception {
        // With a camera feature and the permission granted, the ISBN button launches the scanner
        // instead of asking for permission.
        shadowOf(newBook.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(newBook.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AlertDialog dialog = openSearchDialog();
        dialog.findViewById(R.id.btnISBN).performClick();

        Intent scan = shadowOf(newBook).getNextStartedActivityForResult().intent;
        assertEquals("com.vellevel.apps.zxing.client.android.SCAN", scan.getAction());
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // The scanner's root layout holds an EditText at index 0 and a confirm button at index 1;
        // the code is typed there.
        ViewGroup scannerLayout = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) scannerLayout.getChildAt(0)).setText("978-84-206-5000-1");
        scannerLayout.getChildAt(1).performClick();
        shadowOf(newBook).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The hyphens are stripped before the code goes into the ISBN field.
        assertEquals("9788420650001", ((EditText) dialog.findViewById(R.id.edtISBN)).getText().toString());

        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        final OnlineSearchActivity search = startedSearch();
        // Exactly one result per provider, and each is the same book.
        assertEquals("[Google Books, Amazon.com Product Advertising, Amazon.es Product Advertising, Goodreads, Open Library]",
                copyrights(search.bookList));
        for (BookDTO book : search.bookList) {
            assertEquals("Episodios nacionales: Trafalgar", book.Title);
        }
    }

    @Test
    public void aQueryThatMatchesNothingShowsNoResults() throws Exception {
        // The search finishes loading with nothing found, so the empty-results layout replaces the
        // list.
        OnlineSearchActivity search = search("Zzzyx", "", "");
        assertEquals(View.VISIBLE, search.findViewById(R.id.layNoResults).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.booksRecyclerView).getVisibility());
    }

    @Test
    public void fewerThanThreeCharactersKeepTheDialogOpenWithItsError() {
        AlertDialog dialog = openSearchDialog();
        ((EditText) dialog.findViewById(R.id.edtTitle)).setText(" ab ");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The positive button must not dismiss the dialog while the input is invalid.
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layError).getVisibility());
        // No search activity is started.
        assertNull(shadowOf(newBook).getNextStartedActivity());
    }

    @Test
    public void onlyTheEnabledProvidersAreAsked() throws Exception {
        // Each key flips its provider. Five providers start enabled and isbndb starts disabled, so
        // after this only goodreads and isbndb are on.
        setProviders("googlebooks", "awsdotcom", "awsdotes", "openlibrary", "isbndb");
        OnlineSearchActivity search = search("Episodios", "", "");
        assertEquals(20, search.bookList.size());
        // Two providers alternate, and together they return 20 books.
        assertEquals("[Goodreads, ISBNdb, Goodreads, ISBNdb]", copyrights(search.bookList.subList(0, 4)));
    }

    @Test
    public void noProviderEnabledGivesAToastAndNoResults() throws Exception {
        // The five enabled providers are switched off and isbndb stays off, leaving none enabled.
        setProviders("googlebooks", "awsdotcom", "awsdotes", "goodreads", "openlibrary");
        OnlineSearchActivity search = search("Episodios", "", "");
        assertEquals(search.getString(R.string.error_no_providers_selected), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, search.findViewById(R.id.layNoResults).getVisibility());
    }

    @Test
    public void anImageFoundOnlineBecomesTheCoverOfTheSavedBook() throws Exception {
        // The form is opened from MainActivity so the saved book, and its cover file, are handled
        // by main.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fabNewBook).performClick();
        Intent form = shadowOf(main).getNextStartedActivityForResult().intent;
        newBook = Robolectric.buildActivity(NewBookActivity.class, form).setup().get();
        ((EditText) newBook.findViewById(R.id.edtTitle)).setText("Episodios nacionales");
        ((EditText) newBook.findViewById(R.id.edtAuthor)).setText("Galdós");

        newBook.findViewById(R.id.imgThumbnail).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's item listener is called directly to choose an image search.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.search_google_imgs));
        // Running the main looper lets the dialog fragment's transaction complete so it can be
        // found by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) newBook.getFragmentManager().findFragmentByTag("DIALOG_ONLINE_IMAGE_SEARCH")).getDialog();
        // The image query is prefilled from the title and author, joined by a space.
        assertEquals("Episodios nacionales Galdós", ((EditText) dialog.findViewById(R.id.edtSearch)).getText().toString());
        dialog.findViewById(R.id.btnSearch).performClick();

        final RecyclerView images = (RecyclerView) dialog.findViewById(R.id.rcvImages);
        // The first page gives 11 items. The count then goes to 12 after scrolling to position 10,
        // and back to 11 after scrolling to position 11.
        TestHost.waitUntil(() -> images.getAdapter() != null && images.getAdapter().getItemCount() == 11);
        images.scrollToPosition(10);
        TestHost.waitUntil(() -> images.getAdapter().getItemCount() == 12);
        images.scrollToPosition(11);
        TestHost.waitUntil(() -> images.getAdapter().getItemCount() == 11);

        images.scrollToPosition(0);
        // The test waits until the first image has actually loaded before picking it.
        TestHost.waitUntil(() -> images.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgImage).getVisibility() == View.VISIBLE);
        images.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Picking an image closes the dialog and sets it as the form's cover.
        assertTrue(!dialog.isShowing());

        shadowOf(newBook).clickMenuItem(R.id.add_book);
        // Delivering the form's result makes main save the book; its cover becomes img1.png in
        // imageDir.
        shadowOf(main).receiveResult(form, Activity.RESULT_OK, shadowOf(newBook).getResultIntent());
        File cover = new File(main.getDir("imageDir", Context.MODE_PRIVATE), "img1.png");
        // The saved file's pixel must equal the colour of the image picked online.
        assertEquals(0xFFC62828, BitmapFactory.decodeFile(cover.getPath()).getPixel(10, 10));
    }

    // helpers

    private void setProviders(String... keysToSwitch) {
        BookProvidersActivity providers = Robolectric.buildActivity(BookProvidersActivity.class).setup().get();
        ListView list = (ListView) providers.findViewById(android.R.id.list);
        for (String key : keysToSwitch) {
            // The index in this fixed key list is the row position, so the order must match the
            // rows of the providers list.
            int position = Arrays.asList("googlebooks", "awsdotcom", "awsdotes", "goodreads", "openlibrary", "isbndb").indexOf(key);
            // Builds the row view with getView and clicks it, using the position as the item id,
            // which toggles that provider.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
    }

    private OnlineSearchActivity search(String title, String author, String isbn) throws Exception {
        // Fills all three fields, so an empty string clears a field rather than leaving it as it
        // was.
        AlertDialog dialog = openSearchDialog();
        ((EditText) dialog.findViewById(R.id.edtTitle)).setText(title);
        ((EditText) dialog.findViewById(R.id.edtAuthor)).setText(author);
        ((EditText) dialog.findViewById(R.id.edtISBN)).setText(isbn);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        return startedSearch();
    }

    private OnlineSearchActivity startedSearch() throws Exception {
        // peek leaves the intent in the queue, so returnToNewBook can later take the same intent
        // to deliver the result.
        Intent started = shadowOf(newBook).peekNextStartedActivityForResult().intent;
        final OnlineSearchActivity search = Robolectric.buildActivity(OnlineSearchActivity.class, started).setup().get();
        // Loading has ended once the loading layout is gone; results or the empty layout are shown
        // by then.
        TestHost.waitUntil(() -> search.findViewById(R.id.layLoading).getVisibility() == View.GONE);
        return search;
    }

    private AlertDialog openSearchDialog() {
        shadowOf(newBook).clickMenuItem(R.id.search_book);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The dialog fragment is found by its tag.
        return (AlertDialog) ((MySearchBookDialog) newBook.getFragmentManager().findFragmentByTag("DIALOG_ONLINE_SEARCH")).getDialog();
    }

    private void returnToNewBook(OnlineSearchActivity search) {
        assertTrue(search.isFinishing());
        ShadowActivity shadow = shadowOf(search);
        // The search finishes with result code 2 when a book is chosen, and the form is given that
        // same code.
        assertEquals(2, shadow.getResultCode());
        // Removes the intent that startedSearch peeked and delivers the search result to the form
        // against it.
        shadowOf(newBook).receiveResult(shadowOf(newBook).getNextStartedActivityForResult().intent, 2, shadow.getResultIntent());
    }

    private void assertForm(String title, String author, int coverColour) {
        assertEquals(title, ((EditText) newBook.findViewById(R.id.edtTitle)).getText().toString());
        assertEquals(author, ((EditText) newBook.findViewById(R.id.edtAuthor)).getText().toString());
        // Only the description's presence is checked, not its text.
        assertTrue(((EditText) newBook.findViewById(R.id.edtDescription)).getText().length() > 0);
        BitmapDrawable cover = (BitmapDrawable) ((ImageButton) newBook.findViewById(R.id.imgThumbnail)).getDrawable();
        // The cover colour is read at pixel (10, 10) of the form's thumbnail bitmap.
        assertEquals(coverColour, cover.getBitmap().getPixel(10, 10));
    }

    private static String copyrights(java.util.List<BookDTO> books) {
        ArrayList<String> names = new ArrayList<>();
        for (BookDTO book : books) {
            names.add(book.Copyright);
        }
        return names.toString();
    }
}
