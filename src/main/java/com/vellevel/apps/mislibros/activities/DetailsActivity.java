/*
 * Shows one stored book in full and lets the user edit it, mark it finished or ask to delete it.
 * onCreate reads the book id and the caller's folder list from the launching intent, then fills
 * every view from the database row; absent values (null or empty text, or -1 for rating and dates)
 * hide their rows. Editing sends the current fields to EditActivity, and the edited result is
 * written back through MyBooksDBHelper and redrawn. The fields act as the shared copy of the shown
 * book: display, edit and refresh all read or overwrite them. Deletion only reports a flag back to
 * the caller after a confirmation dialog.
 */
package com.vellevel.apps.mislibros.activities;

import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vellevel.apps.mislibros.HelperClass;
import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.bd.MyBooksDBHelper;
import com.vellevel.apps.mislibros.dialogs.MyConfirmationDialog;
import com.vellevel.apps.mislibros.models.Book;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DetailsActivity extends AppCompatActivity implements MyConfirmationDialog.OnDialogCloseListener {

    /**
     * Request code sent with the edit intent; onActivityResult only handles results carrying it.
     */
    private static final int EDITBOOK_CODE = 1;
    /**
     * Fragment tag given to the delete dialog, so onDialogPositiveClick can tell which dialog was
     * confirmed.
     */
    private static final String DIALOG_DELETE_BOOK = "DIALOG_DELETE_BOOK";
    /**
     * Opened once in onCreate and passed to every helper call in this activity.
     */
    SQLiteDatabase db;
    MyBooksDBHelper myBooksDBHelper;
    ImageView imgThumbnail;
    /**
     * Each text view sits inside the matching lay* row below, and the row is set to GONE when its
     * value is absent.
     */
    TextView txvDesc, txvFolder, txvComment, txvTitle, txvAuthor, txvDateAdded, txvDateEnded;
    RatingBar rtbRating;
    LinearLayout layDesc, layFolder, layRating, layComment, layAuthor, layDateAdded, layDateEnded;
    /**
     * Key of the shown book, used when marking it finished and when saving an edit.
     */
    long id_book;
    /**
     * These fields hold the book as currently shown; editBook sends them out and onActivityResult
     * overwrites them with the edited values.
     */
    String title, author, description, folder, thumbnailPath, comment;
    /**
     * Folder names passed in by the caller; EditActivity exchanges the chosen folder as a position
     * in this list rather than as a name or id.
     */
    ArrayList<String> folders;
    /**
     * Milliseconds since the epoch; -1 means no date and hides the row.
     */
    long dateAdded, dateEnded;
    /**
     * A rating of -1 means unrated and hides the rating row.
     */
    int rating, id_folder;  //the folder id is kept besides the folder name shown on the display
    DateFormat dateFormatter;
    /**
     * Null until onCreateOptionsMenu runs, so each use checks for null first.
     */
    private MenuItem setFinishedMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarDet);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        // Short, locale-dependent date style used for both dates shown.
        dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);

        // Views must be looked up before retrieveBookData writes into them.
        findViewsById();

        myBooksDBHelper = MyBooksDBHelper.getInstance(this);
        db = myBooksDBHelper.getWritableDatabase();

        loadBookDataFromBundle();   //load and save data from bundle
        //retrieve book data from the book id saved
    }

    private void loadBookDataFromBundle() {
        Bundle extras = getIntent().getExtras();
        // Without extras no id is read, so nothing is loaded and the views keep their layout
        // contents.
        if (extras != null) {
            //get id of book
            long id = extras.getLong("id");
            folders = extras.getStringArrayList("folders");  //guardo todas las carpetas (de la actividad principal) para setterlas en el activity_edit
            id_book = id;
            retrieveBookData(id); //get data of book
        }
    }

    //get data to show from database
    private void retrieveBookData(long id) {
        try {
            Cursor c = myBooksDBHelper.retrieveBookData(id, db);

            // Only the first row is read; with no row the views stay as laid out and no error is
            // shown.
            if (c.moveToNext()) {
                id_folder = c.getInt(c.getColumnIndex("idCarpeta"));
                title = c.getString(c.getColumnIndex("titulo"));
                author = c.getString(c.getColumnIndex("autor"));
                thumbnailPath = c.getString(c.getColumnIndex("portada"));
                dateAdded = c.getLong(c.getColumnIndex("fAnadido"));
                dateEnded = c.getLong(c.getColumnIndex("fFin"));
                rating = c.getInt(c.getColumnIndex("rating"));
                description = c.getString(c.getColumnIndex("desc"));
                comment = c.getString(c.getColumnIndex("comentario"));
                // Author, description and comment may be null, which hides their rows like an
                // empty text does.
                folder = myBooksDBHelper.getFolderNameById(id_folder, db);

                // An empty path shows the placeholder; a non-empty path whose image fails to load
                // leaves the image view unchanged.
                if(!thumbnailPath.isEmpty()){
                    Bitmap thumbnail = HelperClass.LoadImageFromMemory(thumbnailPath);
                    if(thumbnail!=null)
                        imgThumbnail.setImageBitmap(thumbnail);
                }
                else
                    imgThumbnail.setImageDrawable(
                            ContextCompat.getDrawable(getApplicationContext(), R.drawable.no_thumbnail));

                // An empty title leaves whatever text the layout already shows.
                if(!title.isEmpty())
                    txvTitle.setText(title);

                if(author != null && !author.isEmpty()){
                    layAuthor.setVisibility(View.VISIBLE);
                    txvAuthor.setText(author);
                }
                else
                    layAuthor.setVisibility(View.GONE);

                if(!folder.isEmpty()){
                    layFolder.setVisibility(View.VISIBLE);
                    txvFolder.setText(folder);
                }
                else
                    layFolder.setVisibility(View.GONE);

                // Example: a stored rating of 4 shows the row with 4 stars; -1 hides it.
                if(rating != -1) {
                    layRating.setVisibility(View.VISIBLE);
                    rtbRating.setRating(rating);
                }
                else
                    layRating.setVisibility(View.GONE);

                if(dateAdded != -1){
                    layDateAdded.setVisibility(View.VISIBLE);
                    Calendar fecha = Calendar.getInstance();
                    fecha.setTimeInMillis(dateAdded);
                    txvDateAdded.setText(dateFormatter.format(fecha.getTime()));
                }
                else
                    layDateAdded.setVisibility(View.GONE);

                if(dateEnded != -1){
                    layDateEnded.setVisibility(View.VISIBLE);
                    Calendar fecha = Calendar.getInstance();
                    fecha.setTimeInMillis(dateEnded);
                    txvDateEnded.setText(dateFormatter.format(fecha.getTime()));
                    // On the first load from onCreate the menu does not exist yet, so this is
                    // skipped and onCreateOptionsMenu applies the same rule later.
                    if(setFinishedMenuItem!=null)
                        setFinishedMenuItem.setVisible(false);
                }
                else {
                    layDateEnded.setVisibility(View.GONE);
                    if (setFinishedMenuItem != null) {
                        setFinishedMenuItem.setVisible(true);
                    }
                }

                if(description != null && !description.isEmpty()){
                    layDesc.setVisibility(View.VISIBLE);
                    txvDesc.setText(description);
                }
                else
                    layDesc.setVisibility(View.GONE);

                if(comment != null && !comment.isEmpty()){
                    layComment.setVisibility(View.VISIBLE);
                    txvComment.setText(comment);
                }
                else
                    layComment.setVisibility(View.GONE);
            }
            c.close();

        } catch (Exception e) {
            // Any exception stops the fill part way; views set before it keep their new values.
            Toast.makeText(this, R.string.error_datos_libro, Toast.LENGTH_LONG).show();
        }
    }

    private void findViewsById() {
        imgThumbnail = (ImageView)findViewById(R.id.imgThumbnail);
        txvTitle = (TextView)findViewById(R.id.txvTitle);
        txvAuthor = (TextView) findViewById(R.id.txvAuthor);
        txvDesc = (TextView) findViewById(R.id.txvDesc);
        txvFolder = (TextView) findViewById(R.id.txvFolder);
        rtbRating = (RatingBar) findViewById(R.id.rtbRating);
        txvComment = (TextView) findViewById(R.id.txvComment);
        txvDateAdded = (TextView) findViewById(R.id.txvDateAdded);
        txvDateEnded = (TextView) findViewById(R.id.txvDateEnded);
        layAuthor = (LinearLayout) findViewById(R.id.layAuthor);
        layDesc = (LinearLayout) findViewById(R.id.layDesc);
        layFolder = (LinearLayout) findViewById(R.id.layFolder);
        layRating = (LinearLayout) findViewById(R.id.layRating);
        layComment = (LinearLayout) findViewById(R.id.layComment);
        layDateAdded = (LinearLayout) findViewById(R.id.layDateAdded);
        layDateEnded = (LinearLayout) findViewById(R.id.layDateEnded);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_details, menu);

        // The finish item is offered only while the book has no end date, matching the rule
        // applied whenever the display is filled.
        setFinishedMenuItem = menu.findItem(R.id.finish);
        if(setFinishedMenuItem!=null) {
            if (dateEnded != -1)
                setFinishedMenuItem.setVisible(false);
            else
                setFinishedMenuItem.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home closes the activity and returns true at once; the other handled items break out and
        // still return the superclass result.
        switch (id){
            case android.R.id.home:
                finish();
                return true;
            case R.id.edit:
                editBook();
                break;
            case R.id.finish:
                setAsFinished();
                break;
            case R.id.delete:
                deleteBook();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setAsFinished() {
        // The database is updated first; the screen is then updated from the local clock instead
        // of re-reading the row.
        myBooksDBHelper.setAsFinished(id_book, db);
        Calendar fecha = getCurrentDateTime();
        // The current time becomes the local end date, so a later edit or menu rebuild treats the
        // book as finished.
        dateEnded = fecha.getTimeInMillis();
        layDateEnded.setVisibility(View.VISIBLE);
        txvDateEnded.setText(dateFormatter.format(fecha.getTime()));
        if(setFinishedMenuItem!=null)
            setFinishedMenuItem.setVisible(false);
    }

    private Calendar getCurrentDateTime() {
        return Calendar.getInstance();
    }

    private void editBook() {

        Bundle extras = new Bundle();
        //edit the book in activity_edit
        Intent intent = new Intent(this, EditActivity.class);

        extras.putStringArrayList("folders", folders);
        // The folder is passed as its position in folders; if the name is not in the list, indexOf
        // gives -1. Example: folders ["Novels", "Essays"] with folder "Essays" sends 1.
        extras.putInt("folderIndex", folders.indexOf(folder));
        extras.putString("thumbnailPath", thumbnailPath);
        extras.putString("title", title);
        extras.putString("author", author);
        extras.putInt("rating", rating);
        extras.putLong("dateAdded", dateAdded);
        extras.putLong("dateEnded", dateEnded);
        extras.putString("description", description);
        extras.putString("comment", comment);

        intent.putExtras(extras);
        // The result comes back to onActivityResult with EDITBOOK_CODE.
        startActivityForResult(intent, EDITBOOK_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == EDITBOOK_CODE)) {
            //editar libro si se completó la edición
            if (resultCode == RESULT_OK) {
                try {
                    Bundle extras = data.getExtras();
                    if(extras!=null) {
                        byte[] thumbnailBits = extras.getByteArray("thumbnailBits");
                        // A missing key yields 0, which is then treated as the first folder in the
                        // list.
                        int folderIndex = extras.getInt("folderIndex");
                        title = extras.getString("title");
                        author = extras.getString("author");
                        rating = extras.getInt("rating");
                        dateAdded = extras.getLong("dateAdded");
                        dateEnded = extras.getLong("dateEnded");
                        description = extras.getString("description");
                        comment = extras.getString("comment");

                        // The position is turned back into a name and then into an id. Example:
                        // index 1 in ["Novels", "Essays"] gives "Essays", whose id is looked up in
                        // the database.
                        id_folder = myBooksDBHelper.getFolderIdByName(folders.get(folderIndex), db);

                        Book editedBook = new Book(thumbnailBits, title, author, dateAdded, dateEnded, id_folder, rating, description, comment);
                        // The helper returns the thumbnail path it stored, which
                        // setBookInfoOnDisplay needs to reload the image.
                        thumbnailPath = myBooksDBHelper.editBookFromDb(getApplicationContext(), editedBook, id_book, db);
                        Toast.makeText(this, R.string.libro_editado, Toast.LENGTH_LONG).show();
                        // Redrawn from the updated fields rather than by re-reading the row.
                        setBookInfoOnDisplay();
                    }
                } catch (Exception e) {
                    // Reached on any exception while reading the result, finding the folder or
                    // saving the book.
                    Toast.makeText(this, R.string.error_editar_libro, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies the same show or hide rules as retrieveBookData, but takes values from the fields;
     * only the folder name is read again, from id_folder.
     */
    private void setBookInfoOnDisplay() {

        // The folder name is re-read because an edit changes id_folder, not folder.
        folder = myBooksDBHelper.getFolderNameById(id_folder, db);

        if(!thumbnailPath.isEmpty()){
            Bitmap thumbnail = HelperClass.LoadImageFromMemory(thumbnailPath);
            if(thumbnail!=null)
                imgThumbnail.setImageBitmap(thumbnail);
        }
        else
            imgThumbnail.setImageDrawable(
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.no_thumbnail));

        if(!title.isEmpty())
            txvTitle.setText(title);

        if(!author.isEmpty()) {
            layAuthor.setVisibility(View.VISIBLE);
            txvAuthor.setText(author);
        }
        else
            layAuthor.setVisibility(View.GONE);

        if(!folder.isEmpty()){
            layFolder.setVisibility(View.VISIBLE);
            txvFolder.setText(folder);
        }
        else
            layFolder.setVisibility(View.GONE);

        if(rating != -1) {
            layRating.setVisibility(View.VISIBLE);
            rtbRating.setRating(rating);
        }
        else
            layRating.setVisibility(View.GONE);

        if(dateAdded != -1){
            layDateAdded.setVisibility(View.VISIBLE);
            Calendar fecha = Calendar.getInstance();
            fecha.setTimeInMillis(dateAdded);
            txvDateAdded.setText(dateFormatter.format(fecha.getTime()));
        }
        else
            layDateAdded.setVisibility(View.GONE);

        if(dateEnded != -1){
            layDateEnded.setVisibility(View.VISIBLE);
            Calendar fecha = Calendar.getInstance();
            fecha.setTimeInMillis(dateEnded);
            txvDateEnded.setText(dateFormatter.format(fecha.getTime()));
            // Keeps the finish menu item in step with the possibly edited end date.
            if(setFinishedMenuItem!=null)
                setFinishedMenuItem.setVisible(false);
        }
        else {
            layDateEnded.setVisibility(View.GONE);
            if(setFinishedMenuItem!=null)
                setFinishedMenuItem.setVisible(true);
        }

        if(!description.isEmpty()){
            layDesc.setVisibility(View.VISIBLE);
            txvDesc.setText(description);
        }
        else
            layDesc.setVisibility(View.GONE);

        if(!comment.isEmpty()){
            layComment.setVisibility(View.VISIBLE);
            txvComment.setText(comment);
        }
        else
            layComment.setVisibility(View.GONE);
    }

    /**
     * The four strings reach the dialog as arguments under these keys; the tag set on show
     * identifies the dialog when it reports back.
     */
    private void deleteBook() {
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
        // Only the delete dialog's tag triggers the result; confirmations carrying any other tag
        // are ignored.
        if(dialog.getTag().equals(DIALOG_DELETE_BOOK)){
            Intent returnIntent = new Intent();
            Bundle extras = new Bundle();

            // No row is deleted here; the flag goes back to the launching activity through the
            // result intent set before finishing.
            extras.putBoolean("DELETE_BOOK", true);

            returnIntent.putExtras(extras);
            setResult(RESULT_OK,returnIntent);
            finish();
        }

    }
}
