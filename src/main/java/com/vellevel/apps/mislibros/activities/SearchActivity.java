/*
 * Opens the shared database helper in onCreate, runs the search with the two filter maps from the
 * intent and hands the resulting cursor to a BookCardCursorAdapter. refreshBookList reruns the
 * same query and swaps the cursor in, and showResultCount switches between the list and the
 * empty-results layout. Each card click stores the book in bookId before it starts DetailsActivity
 * or EditActivity for a result or asks for delete confirmation, so onActivityResult and
 * onDialogPositiveClick act on that book. The request codes route each returned result: details
 * may ask for deletion, and edits are written back through the helper.
 */
package com.vellevel.apps.mislibros.activities;

import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vellevel.apps.mislibros.HelperClass;
import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.bd.BookCardCursorAdapter;
import com.vellevel.apps.mislibros.bd.MyBooksDBHelper;
import com.vellevel.apps.mislibros.bd.OnItemClickListener;
import com.vellevel.apps.mislibros.bd.OnMenuItemClickListener;
import com.vellevel.apps.mislibros.dialogs.MyConfirmationDialog;
import com.vellevel.apps.mislibros.models.Book;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the books that match the likeMap and exactMap extras sent by MainActivity. The cards work
 * as in MainActivity: a tap opens the details, and the card menu edits, finishes or deletes the
 * book. The list is searched again after each change.
 */
public class SearchActivity extends AppCompatActivity implements MyConfirmationDialog.OnDialogCloseListener {

    /**
     * Fragment tag of the delete confirmation; onDialogPositiveClick compares tags to tell which
     * dialog was confirmed.
     */
    private static final String DIALOG_DELETE_BOOK = "DIALOG_DELETE_BOOK";
    /**
     * Request codes that let onActivityResult tell a return from DetailsActivity from one from
     * EditActivity.
     */
    private static final int DETAILS_CODE = 1;
    private static final int EDIT_CODE = 2;

    SQLiteDatabase db;
    MyBooksDBHelper booksHelper;
    RecyclerView booksRecyclerView;
    LinearLayout layNoResults;
    BookCardCursorAdapter bookAdapter;
    /**
     * Filters passed unchanged to every searchForBooks call; both stay null when the intent has no
     * extras.
     */
    HashMap<String, String> likeMap;
    HashMap<String, Long> exactMap;
    ArrayList<String> folders;

    /**
     * The book whose menu or details were opened last; -1 when none.
     */
    long bookId = -1;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        booksRecyclerView = (RecyclerView) findViewById(R.id.booksRecyclerView);
        layNoResults = (LinearLayout) findViewById(R.id.layNoResults);

        // One shared helper instance; the writable database is opened here and reused by every
        // query and update below.
        booksHelper = MyBooksDBHelper.getInstance(this);
        db = booksHelper.getWritableDatabase();
        // Names in drawer order, the list the edit screen's folderIndex refers to.
        folders = booksHelper.foldersToArray(db);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            likeMap = (HashMap<String, String>) extras.getSerializable("likeMap");
            exactMap = (HashMap<String, Long>) extras.getSerializable("exactMap");
        }

        booksRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // This first cursor goes to the adapter; refreshBookList later replaces it through
        // changeCursor.
        Cursor c = booksHelper.searchForBooks(db, likeMap, exactMap);
        bookAdapter = new BookCardCursorAdapter(this, c);
        setAdapterItemClicks();
        booksRecyclerView.setAdapter(bookAdapter);
        showResultCount(c.getCount());
    }

    /**
     * Reruns the original query instead of patching the list, so each finished, edited or deleted
     * book shows exactly as the filters now select it.
     */
    private void refreshBookList() {
        Cursor c = booksHelper.searchForBooks(db, likeMap, exactMap);
        bookAdapter.changeCursor(c);
        showResultCount(c.getCount());
    }

    /**
     * Example: a count of 0 shows layNoResults and hides the list, and any positive count does the
     * opposite, so exactly one of the two is visible.
     */
    private void showResultCount(int count) {
        layNoResults.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        booksRecyclerView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }

    private void setAdapterItemClicks() {
        bookAdapter.SetOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item, long id) {
                // Recorded before the switch so the delete path, which only opens a dialog, still
                // knows which book to remove once the user confirms.
                bookId = id;
                switch (item.getItemId()) {
                    case R.id.edit:
                        editBookActivity(id);
                        break;
                    case R.id.finish:
                        // The change is written at once and the list is requeried so the card
                        // shows it.
                        booksHelper.setAsFinished(id, db);
                        refreshBookList();
                        break;
                    case R.id.delete:
                        removeBook();
                        break;
                }
                // Returns true for every item, including ids the switch does not handle.
                return true;
            }
        });

        bookAdapter.SetOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, long id) {
                // Kept so that a delete request coming back from DetailsActivity removes this
                // book.
                bookId = id;
                Intent intent = new Intent(getApplicationContext(), DetailsActivity.class);
                intent.putExtra("id", id);
                intent.putStringArrayListExtra("folders", folders);
                startActivityForResult(intent, DETAILS_CODE);
            }
        });
    }

    /**
     * Loads the book's row, turns its folder id into a name and the name into a position in
     * folders, and sends every field as an extra. EditActivity returns them, and onActivityResult
     * maps folderIndex back to an id.
     */
    private void editBookActivity(long idBook) {
        Cursor book = booksHelper.retrieveBookData(idBook, db);
        try {
            // When no row matches the id, nothing is started, and the finally block still closes
            // the cursor.
            if (book.moveToNext()) {
                String folderName = booksHelper.getFolderNameById(book.getInt(book.getColumnIndex("idCarpeta")), db);
                Intent intent = new Intent(this, EditActivity.class);
                intent.putStringArrayListExtra("folders", folders);
                // indexOf gives -1 when the folder name is not in the list.
                intent.putExtra("folderIndex", folders.indexOf(folderName));
                intent.putExtra("thumbnailPath", book.getString(book.getColumnIndex("portada")));
                intent.putExtra("title", book.getString(book.getColumnIndex("titulo")));
                intent.putExtra("author", book.getString(book.getColumnIndex("autor")));
                intent.putExtra("rating", book.getInt(book.getColumnIndex("rating")));
                intent.putExtra("dateAdded", book.getLong(book.getColumnIndex("fAnadido")));
                intent.putExtra("dateEnded", book.getLong(book.getColumnIndex("fFin")));
                intent.putExtra("description", book.getString(book.getColumnIndex("desc")));
                intent.putExtra("comment", book.getString(book.getColumnIndex("comentario")));
                startActivityForResult(intent, EDIT_CODE);
            }
        } finally {
            book.close();
        }
    }

    /**
     * Only shows the confirmation; the deletion runs in onDialogPositiveClick with the bookId
     * saved by the menu click.
     */
    private void removeBook() {
        Bundle param = new Bundle();
        param.putString("title", getString(R.string.titulo_dia_borrar));
        param.putString("btnPositive", getString(R.string.eliminar_libro));
        param.putString("btnNegative", getString(R.string.cancelar));
        param.putString("message", getString(R.string.eliminar_libro_confir));
        MyConfirmationDialog dialog = new MyConfirmationDialog();
        dialog.setArguments(param);
        dialog.show(getFragmentManager(), DIALOG_DELETE_BOOK);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Matched by tag rather than by instance, because a recreated dialog is a new object with
        // the same tag.
        if (dialog.getTag().equals(DIALOG_DELETE_BOOK)) {
            deleteBookFromDb(bookId);
        }
    }

    private void deleteBookFromDb(long id) {
        // -1 means no book is selected; resetting it afterwards makes a second confirmation or
        // result do nothing.
        if (id != -1) {
            booksHelper.deleteBook(id, db);
            // The cover file is removed along with the row, keyed by the same id.
            HelperClass.removeBookThumbnail(getApplicationContext(), id);
            bookId = -1;
            Toast.makeText(this, R.string.libro_eliminado, Toast.LENGTH_SHORT).show();
            refreshBookList();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DETAILS_CODE) {
            // A deletion request counts only with RESULT_OK, and the && keeps data, which may be
            // null on a cancel, from being read; any other return just requeries the list.
            if (resultCode == RESULT_OK && data.getBooleanExtra("DELETE_BOOK", false)) {
                deleteBookFromDb(bookId);
            } else {
                refreshBookList();
            }
        } else if (requestCode == EDIT_CODE && resultCode == RESULT_OK) {
            try {
                Bundle extras = data.getExtras();
                // folderIndex points into the same folders list that was sent out, so it maps back
                // to a name and then to a folder id.
                int folderId = booksHelper.getFolderIdByName(folders.get(extras.getInt("folderIndex")), db);
                Book editedBook = new Book(extras.getByteArray("thumbnailBits"), extras.getString("title"),
                        extras.getString("author"), extras.getLong("dateAdded"), extras.getLong("dateEnded"),
                        folderId, extras.getInt("rating"), extras.getString("description"), extras.getString("comment"));
                // bookId is the book whose menu opened the editor.
                booksHelper.editBookFromDb(getApplicationContext(), editedBook, bookId, db);
                Toast.makeText(this, R.string.libro_editado, Toast.LENGTH_LONG).show();
                refreshBookList();
            } catch (Exception e) {
                Toast.makeText(this, R.string.error_editar_libro, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the search results and returns to the caller.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
