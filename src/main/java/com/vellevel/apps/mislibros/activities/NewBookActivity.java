/*
 * Collects a new book's details in a form and returns them to the calling activity as result
 * extras: a folder picked from a spinner filled from the starting intent, plus title, author,
 * description, comment, rating, date added, finish date and an optional cover. The cover can come
 * from the gallery (downsampled in decodeUri), a camera thumbnail (opened only once the camera
 * permission is granted), an online image search dialog, or an online book search that goes
 * through OnlineSearchActivity and fills the whole form from its result. Shared state is
 * myThumbnail and the two millisecond dates. setRemoveCoverMenuItemActive keeps the remove-cover
 * menu item and myThumbnail in step, clearing the cover whenever it hides the item. onCreate must
 * look up the views and build the thumbnail popup before anything touches those fields or menu
 * items.
 */
package com.vellevel.apps.mislibros.activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.vellevel.apps.mislibros.HelperClass;
import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.dialogs.MyDateSelectDialog;
import com.vellevel.apps.mislibros.dialogs.MySearchBookDialog;
import com.vellevel.apps.mislibros.dialogs.MySearchImageDialog;
import com.vellevel.apps.mislibros.views.FlexibleRatingBar;

import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class NewBookActivity extends AppCompatActivity
        implements DatePickerDialog.OnDateSetListener, MySearchBookDialog.OnDialogCloseListener,
        MySearchImageDialog.OnDialogCloseListener {
    /**
     * The first three request codes are told apart in onActivityResult;
     * REQUEST_CODE_PERMISSIONS_TAKE_PHOTO is matched in onRequestPermissionsResult.
     */
    static final int SELECT_PICTURE = 1;
    static final int REQUEST_IMAGE_CAPTURE = 2;
    static final int ONLINESEARCH_CODE = 3;
    static final int REQUEST_CODE_PERMISSIONS_TAKE_PHOTO = 111;
    Spinner spnFolders;
    EditText edtTitle, edtAuthor, edtDescription, edtComment;
    FlexibleRatingBar frbRating;
    TextView txvDateAdded, txvDateEnded;
    ImageButton imgThumbnail;
    Button btnDateEnded;

    private static final String DIALOG_ONLINE_IMAGE_SEARCH = "DIALOG_ONLINE_IMAGE_SEARCH";
    /**
     * Cover that returnBookInfo encodes into the result; null means the book has no cover.
     */
    private Bitmap myThumbnail = null;
    /**
     * Both dates are epoch milliseconds, with -1 meaning not set; myDateAdded is filled by
     * getCurrentDate during onCreate.
     */
    long myDateAdded = -1;
    long myDateEnded = -1;

    PopupMenu popupThumbnail;
    MenuItem takePhotoMenuItem;
    MenuItem removeCoverMenuItem;

    DateFormat dateFormatter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_book);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarNewBook);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Short date style in the default locale, used for both the added and the ended labels.
        dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);

        // Must run before any listener is attached, because every view field is null until here.
        findViewsById();
        btnDateEnded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles. An empty end-date label opens the date dialog, whose chosen
                // date is handled by onDateSet. Otherwise the date is cleared, the -1 marker is
                // restored and the button text goes back to "add".
                if (txvDateEnded.getText().toString().isEmpty()) {
                    Bundle param = new Bundle();
                    param.putInt("activity", 0);
                    MyDateSelectDialog dialog = new MyDateSelectDialog();
                    dialog.setArguments(param);
                    dialog.show(getFragmentManager(), "DIALOG_DATE_ENDED");
                }
                else {
                    txvDateEnded.setText("");
                    myDateEnded = -1;
                    btnDateEnded.setText(R.string.add_fecha);
                }

            }
        });

        retrieveExtrasFromBundle();
        // Must precede setRemoveCoverMenuItemActive and checkDeviceHasCameraFeature, which
        // dereference the menu items this call looks up.
        initializeThumbnailPopupMenu();

        // Besides returning the label text, getCurrentDate stores myDateAdded, so the date added
        // is the moment the form opened, not the moment it is saved.
        txvDateAdded.setText(getCurrentDate());

        // The form starts with the placeholder cover, so the remove option is hidden and
        // myThumbnail is forced to null.
        setRemoveCoverMenuItemActive(false);

        checkDeviceHasCameraFeature();
    }

    private void retrieveExtrasFromBundle() {
        Bundle extras = getIntent().getExtras();
        // Without extras the spinner gets no adapter at all. When extras exist, the "folders" list
        // must be present, because initializeFoldersSpinner reads its size.
        if (extras != null) {
            ArrayList<String> folders = extras.getStringArrayList("folders");
            // Bundle.getInt returns 0 for a missing key, so an absent folderIndex preselects the
            // first folder.
            int folderIndex = extras.getInt("folderIndex");
            initializeFoldersSpinner(folderIndex, folders);
        }
    }

    private void initializeFoldersSpinner(int folderIndex, ArrayList<String> folders) {

        //Convierto el ArrayList a un Array para poderlo pasar al Adapter
        String[] items = new String[folders.size()];
        String[] folderItems = folders.toArray(items);

        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(this, R.layout.folder_spinner_layout, R.id.folderName, folderItems);

        spnFolders.setAdapter(arrayAdapter);
        // -1 means no preselection, so the spinner keeps its default first item.
        if (folderIndex != -1)
            spnFolders.setSelection(folderIndex);
    }

    private void initializeThumbnailPopupMenu() {
        popupThumbnail = new PopupMenu(this, imgThumbnail);
        popupThumbnail.inflate(R.menu.menu_popup_thumbnail);
        imgThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupThumbnail.show();
            }
        });
        popupThumbnail.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every item, handled or not, returns true, so the click counts as consumed.
                switch (item.getItemId()) {
                    case R.id.gallery:
                        openGallery();
                        break;
                    case R.id.take_photo:
                        takePhoto();
                        break;
                    case R.id.search_google_imgs:
                        openSearchThumbnailDialog();
                        break;
                    case R.id.remove_cover:
                        removeCover();
                        break;
                }
                return true;
            }
        });

        // Kept so their visibility can be switched later without searching the menu again.
        takePhotoMenuItem = popupThumbnail.getMenu().findItem(R.id.take_photo);
        removeCoverMenuItem = popupThumbnail.getMenu().findItem(R.id.remove_cover);
    }

    private void openSearchThumbnailDialog() {
        if (isConnected(getApplicationContext())) {
            //Muestro el dialogo para buscar la imagen
            Bundle param = new Bundle();
            param.putString("title", getString(R.string.search_thumb));
            param.putString("btnNegative", getString(R.string.cancelar));
            // The query is title, a space, then author. trim drops the stray space when either is
            // blank; for example, title "Dune" with an empty author sends "Dune".
            String books_param = edtTitle.getText().toString()
                    .concat(" ".concat(edtAuthor.getText().toString()));
            param.putString("text", books_param.trim());
            MySearchImageDialog dialog = new MySearchImageDialog();
            dialog.setArguments(param);
            dialog.show(getFragmentManager(), DIALOG_ONLINE_IMAGE_SEARCH);
        } else {
            Toast.makeText(this, R.string.check_internet, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, Bitmap image) {
        // Only the image-search dialog's tag is acted on. The other onDialogPositiveClick
        // overload, with a different signature, serves the book-search dialog.
        if (dialog.getTag().equals(DIALOG_ONLINE_IMAGE_SEARCH)) {
            try {
                imgThumbnail.setImageBitmap(image);
                myThumbnail = image;
                // Showing the remove option leaves myThumbnail as just set, so this image is what
                // returnBookInfo sends.
                setRemoveCoverMenuItemActive(true);
            }
            catch (Exception e) {
                Toast.makeText(this, R.string.error_imagen_portada, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void takePhoto() {
        // The camera opens either right away or later from onRequestPermissionsResult once the
        // user grants access.
        checkPermissionsTakePhoto(this);
    }

    private void openCameraIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no app able to capture images, resolveActivity gives null and nothing happens,
        // without any message.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    private void checkPermissionsTakePhoto(Context context) {
        // Runtime permission checks exist only from API 23 (M); on older versions the camera opens
        // directly.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            //Si no tiene permisos de camara los solicito
            askForPermissionsTakePhoto();
        }
        else {
            openCameraIntent();
        }
    }

    private void askForPermissionsTakePhoto() {
        String[] PERMISSIONS = {Manifest.permission.CAMERA};
        ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE_PERMISSIONS_TAKE_PHOTO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSIONS_TAKE_PHOTO) {
            // grantResults is empty when the request is interrupted, so the length check avoids an
            // index error and falls into the denial toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCameraIntent();
            } else {
                Toast.makeText(this, R.string.error_no_camera_permission,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void removeCover() {
        // Resets the button to the placeholder image. The following call also nulls myThumbnail,
        // so no cover bytes are returned afterwards.
        imgThumbnail.setImageDrawable(ContextCompat.getDrawable(NewBookActivity.this,
                R.drawable.no_thumbnail));
        setRemoveCoverMenuItemActive(false);
    }

    private void openGallery() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE limits choices to content that can be opened as a stream, which
        // decodeUri needs for openInputStream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.selec_imgn)),
                    SELECT_PICTURE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and captures are ignored and leave the current cover unchanged.
        if (requestCode == SELECT_PICTURE) {
            if (resultCode == RESULT_OK) {
                retrieveImageFromGalleryBundle(data);
            }
        }
        else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                retrieveTakenPhotoFromBundle(data);
            }
        }
        else if (requestCode == ONLINESEARCH_CODE && resultCode == 2) { //Libro seleccionado
            setBookInfoFromBundle(data);
        }
    }

    private void setBookInfoFromBundle(Intent data) {
        // Clears the form first, so fields missing from the result do not keep earlier values. For
        // example, a result without "desc" leaves the description empty, and the comment, end
        // date, rating and cover are reset too.
        resetBookForm();

        Bundle extras = data.getExtras();
        String title = extras.getString("title");
        String author = extras.getString("author");
        String desc = extras.getString("desc");
        byte[] thumbnail = extras.getByteArray("thumbnail");

        if (title != null) {
            edtTitle.setText(title);
        }
        if (author != null) {
            edtAuthor.setText(author);
        }
        if (desc != null) {
            edtDescription.setText(desc);
        }
        // A missing or empty thumbnail keeps the placeholder and null cover that resetBookForm
        // just set.
        if (thumbnail != null && thumbnail.length > 0) {
            Bitmap thumbnailBitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
            imgThumbnail.setImageBitmap(thumbnailBitmap);
            myThumbnail = thumbnailBitmap;
            setRemoveCoverMenuItemActive(true);
        }
    }

    private static boolean isConnected(Context context) {
        // Get Connectivity Manager
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Details about the currently active default data network
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // The network must be both available and connected; a null active network, as in airplane
        // mode, counts as offline.
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            return true;
        }
        else {
            return false;
        }
    }

    private void resetBookForm() {
        edtTitle.setText("");
        edtAuthor.setText("");
        edtDescription.setText("");
        edtComment.setText("");
        txvDateEnded.setText("");
        myDateEnded = -1;
        btnDateEnded.setText(R.string.add_fecha);
        frbRating.setProgress(0);
        removeCover();
    }

    private void retrieveTakenPhotoFromBundle(Intent data) {
        try {
            Bundle extras = data.getExtras();
            // With no output URI given, the capture app returns a small Bitmap in the "data"
            // extra. A null intent or extras throws and ends in the generic error toast.
            Bitmap imageBitmap = (Bitmap) extras.get("data");
            imgThumbnail.setImageBitmap(imageBitmap);
            myThumbnail = imageBitmap;
            setRemoveCoverMenuItemActive(true);
        }
        catch (Exception e) {
            Toast.makeText(this, R.string.error_imagen_portada, Toast.LENGTH_LONG).show();
        }
    }

    private void retrieveImageFromGalleryBundle(Intent data) {
        try {
            Uri imgnUri = data.getData();
            myThumbnail = decodeUri(imgnUri);
            imgThumbnail.setImageBitmap(myThumbnail);
            setRemoveCoverMenuItemActive(true);
        }
        catch (FileNotFoundException e) {
            Toast.makeText(this, R.string.error_archivo_no_encontrado, Toast.LENGTH_LONG).show();
        }
        catch (Exception e) {
            Toast.makeText(this, R.string.error_imagen_portada, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes in two passes, first size only and then pixels, with a power-of-two sample size. For
     * example, 1000x800 halves to 500x400 (scale 2), then stops because 400/2=200 is under 230, so
     * a 500x400 bitmap is loaded. A 300x300 image stays at scale 1.
     */
    private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
        // Leo solo las dimensiones de la imagen
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag decodeStream fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, options);

        // Busco el tamanio de imagen correcto
        final int REQUIRED_SIZE = 230;
        int width_tmp = options.outWidth, height_tmp = options.outHeight;
        int scale = 1;
        while (true) {
            // Halving stops as soon as either side would fall below 230, so neither decoded side
            // goes under 230 pixels unless the source is already smaller.
            if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decodifico con inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        // A new stream is opened because the bounds pass has already read the first one.
        return BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o2);
    }

    private void setRemoveCoverMenuItemActive(boolean active) {
        // true leaves myThumbnail as the caller set it; false also discards the cover.
        removeCoverMenuItem.setVisible(active);
        if (! active) {
            myThumbnail = null;
        }
    }

    private void checkDeviceHasCameraFeature() {
        // Hides "take photo" when the package manager reports no FEATURE_CAMERA.
        takePhotoMenuItem.setVisible(hasCamera());
    }

    private boolean hasCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private String getCurrentDate() {
        Calendar c = Calendar.getInstance();
        myDateAdded = c.getTimeInMillis();
        return dateFormatter.format(myDateAdded);
    }

    private void findViewsById() {
        edtTitle = (EditText) findViewById(R.id.edtTitle);
        edtAuthor = (EditText) findViewById(R.id.edtAuthor);
        edtDescription = (EditText) findViewById(R.id.edtDescription);
        edtComment = (EditText) findViewById(R.id.edtComment);
        frbRating = (FlexibleRatingBar) findViewById(R.id.frbRating);
        txvDateAdded = (TextView) findViewById(R.id.txvDateAdded);
        imgThumbnail = (ImageButton) findViewById(R.id.imgThumbnail);
        spnFolders = (Spinner) findViewById(R.id.spnFolders);
        txvDateEnded = (TextView) findViewById(R.id.txvDateEnded);
        btnDateEnded = (Button) findViewById(R.id.btnDateEnded);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_book, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // search_book and add_book fall through to the super call after being handled, while home
        // finishes and returns at once.
        switch (id) {
            case R.id.search_book:
                searchBookDialog();
                break;
            case R.id.add_book:
                returnBookInfo();
                break;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void searchBookDialog() {
        if (isConnected(getApplicationContext())) {
            //Muestro el dialogo para buscar el libro
            Bundle param = new Bundle();
            param.putString("title", getString(R.string.buscar_libros));
            param.putString("btnPositive", getString(R.string.buscar2));
            param.putString("btnNegative", getString(R.string.cancelar));
            MySearchBookDialog dialog = new MySearchBookDialog();
            dialog.setArguments(param);
            dialog.show(getFragmentManager(), "DIALOG_ONLINE_SEARCH");
        } else {
            Toast.makeText(this, R.string.check_internet, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, String title, String author, String isbn) {
        Bundle extras = new Bundle();
        Intent intent = new Intent(NewBookActivity.this, OnlineSearchActivity.class);
        extras.putString("title", title);
        extras.putString("author", author);
        extras.putString("isbn", isbn);
        intent.putExtras(extras);
        startActivityForResult(intent, ONLINESEARCH_CODE);
    }

    private void returnBookInfo() {
        //Envio la información del libro a la actividad anterior
        byte[] thumbnailBits = null;
        if (!edtTitle.getText().toString().trim().isEmpty()) { //El título es obligatorio
            try {
                //De Bitmap de la portada a un array de bytes
                if (myThumbnail != null) {
                    thumbnailBits = HelperClass.bitmapToByteArray(myThumbnail);
                }

                Intent resultIntent = new Intent();

                Bundle extras = new Bundle();
                // Stays null when there is no cover, so the receiver reads a null array for
                // "thumbnailBits".
                extras.putByteArray("thumbnailBits", thumbnailBits);
                extras.putString("title", edtTitle.getText().toString().trim());
                extras.putString("author", edtAuthor.getText().toString().trim());
                // Both dates travel as milliseconds; dateEnded is -1 when no finish date was
                // chosen.
                extras.putLong("dateAdded", myDateAdded);
                extras.putLong("dateEnded", myDateEnded);
                // A position in the "folders" list received at start, not a folder identifier.
                extras.putInt("folderIndex", spnFolders.getSelectedItemPosition());
                extras.putInt("rating", frbRating.getProgress());
                extras.putString("description", edtDescription.getText().toString().trim());
                extras.putString("comment", edtComment.getText().toString().trim());

                resultIntent.putExtras(extras);

                // Finishing only after every extra is stored; if anything above throws, the
                // activity stays open with an error toast.
                setResult(RESULT_OK, resultIntent);
                finish();
            }
            catch (Exception e) {
                Toast.makeText(this, R.string.error_no_añ_lib, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_añadir_titulo, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        try {
            // getInstance starts at the current time and only the date fields are replaced, so the
            // stored millis keep today's time of day. month is zero-based like Calendar.MONTH; for
            // example, March arrives as 2.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
            txvDateEnded.setText(dateFormatter.format(c.getTime()));
            myDateEnded = c.getTimeInMillis();
            btnDateEnded.setText(R.string.quitar_fecha);
        }
        catch (Exception e) {
            Toast.makeText(this, R.string.no_añadir_fecha, Toast.LENGTH_LONG).show();
        }
    }

}
