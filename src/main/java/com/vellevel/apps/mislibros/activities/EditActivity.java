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
import com.vellevel.apps.mislibros.dialogs.MySearchImageDialog;
import com.vellevel.apps.mislibros.views.FlexibleRatingBar;

import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class EditActivity extends AppCompatActivity implements
        DatePickerDialog.OnDateSetListener,
        MySearchImageDialog.OnDialogCloseListener {

    private static final String DIALOG_ONLINE_IMAGE_SEARCH = "DIALOG_ONLINE_IMAGE_SEARCH";
    private Bitmap thumbImage = null;

    // Captura y seleccion de imagenes de portada
    static final int SELECT_PICTURE = 1;
    static final int REQUEST_CODE_IMAGE_CAPTURE = 2;
    static final int REQUEST_CODE_PERMISSIONS_TAKE_PHOTO = 111;

    // Variables de configuracion de calendario
    long dateAdded = -1;
    long dateEnded = -1;
    DateFormat dateFormatter;

    // Campos de texto
    EditText edtTitle;
    EditText edtAuthor;
    EditText edtDescription;
    EditText edtComment;

    // Spinner
    Spinner spnFolders;

    // Rating
    FlexibleRatingBar frbRating;

    // Botones
    ImageButton imgThumbnail;
    Button btnDateEnded;

    // Items del menu de caratula
    MenuItem removeCoverMenuItem;
    MenuItem takePhotoMenuItem;

    // TextView
    TextView txvDateAdded;
    TextView txvDateEnded;

    // Menu flotante de caratula
    PopupMenu popupThumbnail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        // Configuracion de toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }

        // Configuracion calendario
        dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);

        // Obtiene los widgets en memoria
        findViewsById();

        // Configuracion de los botones
        btnDateEnded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Si no existe fecha de finalizacion la añade
                if (txvDateEnded.getText().toString().isEmpty()) {
                    Bundle param = new Bundle();
                    // The "activity" argument is read by MyDateSelectDialog; the selected date
                    // comes back through onDateSet.
                    param.putInt("activity", 1);
                    MyDateSelectDialog dialog = new MyDateSelectDialog();
                    dialog.setArguments(param);
                    dialog.show(getFragmentManager(), "DIALOG_DATE_ENDED");
                }

                // De lo contrario remueve la fecha de finalizacion
                else {
                    txvDateEnded.setText("");
                    dateEnded = -1;
                    btnDateEnded.setText(R.string.add_fecha);
                }
            }
        });

        // Configuracion de menu digital de caratulas
        initializeThumbnailPopupMenu();

        // Recibe los datos del libro
        retrieveExtrasFromBundle();

        // Determina si el dispositivo tiene camara
        checkDeviceHasCameraFeature();

    }

    // ==============================================================================================
    //                                      VINCULACION DE DATOS
    // ==============================================================================================

    // Recibe el paquete de datos con informacion del libro y configura los elementos de la vista
    private void retrieveExtrasFromBundle() {

        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            // Obtiene la información enviada
            ArrayList<String> folders = extras.getStringArrayList("folders");
            String thumbnailPath = extras.getString("thumbnailPath");
            String title = extras.getString("title");
            String author = extras.getString("author");
            int folderIndex = extras.getInt("folderIndex");
            int rating = extras.getInt("rating");
            long addedMillis = extras.getLong("dateAdded");
            long endedMillis = extras.getLong("dateEnded");
            String description = extras.getString("description");
            String comment = extras.getString("comment");

            // Obtiene la imagen desde su ubicación en memoria
            try {

                if (thumbnailPath != null && !thumbnailPath.isEmpty()) {
                    thumbImage = HelperClass.LoadImageFromMemory(thumbnailPath);
                    // When loading fails and returns null, the layout's default image stays in
                    // place and the remove option keeps its inflated visibility.
                    if (thumbImage != null) {
                        imgThumbnail.setImageBitmap(thumbImage);
                        setRemoveCoverMenuItemActive(true);
                    }
                } else {
                    // The order matters here, because this call nulls thumbImage. Any bitmap
                    // assignment has to come after it, never before.
                    setRemoveCoverMenuItemActive(false);
                    imgThumbnail.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.no_thumbnail));
                }

            } catch (Exception ignored) {}

            // Fecha agregado
            if (addedMillis != -1) {
                dateAdded = addedMillis;
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(addedMillis);
                txvDateAdded.setText(dateFormatter.format(date.getTime()));
            }

            // Fecha finalizado
            if (endedMillis != -1) {
                dateEnded = endedMillis;
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(endedMillis);
                txvDateEnded.setText(dateFormatter.format(date.getTime()));
                btnDateEnded.setText(R.string.quitar_fecha);
            }

            // Descripción
            if (description != null && !description.isEmpty()) {
                edtDescription.setText(description);
            }

            // Comentarios
            if (comment != null && !comment.isEmpty()) {
                edtComment.setText(comment);
            }

            // Titulo
            if (title != null && !title.isEmpty()) {
                edtTitle.setText(title);
            }

            // Autor
            if (author != null && !author.isEmpty()) {
                edtAuthor.setText(author);
            }

            // Configuración del spinner
            if (folders != null) {
                initializeFoldersSpinner(folderIndex, folders);
            }

            // Rating del usuario
            if (rating != -1) {
                frbRating.setProgress(rating);
            }
        }
    }

    // Obtiene los nombres de las carpetas y las asigna al spinner
    private void initializeFoldersSpinner(int index, ArrayList<String> folders) {

        // ArrayAdapter
        String[] items = new String[folders.size()];
        String[] itemList = folders.toArray(items);

        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(this, R.layout.folder_spinner_layout, R.id.folderName, itemList);
        spnFolders.setAdapter(arrayAdapter);

        // getInt defaults to 0 when "folderIndex" is absent, which selects the first folder.
        if (index != -1) {
            spnFolders.setSelection(index);
        }
    }

    // Inicializa el menu emergente de los thumbnails
    private void initializeThumbnailPopupMenu() {

        // Inicializa el menu
        popupThumbnail = new PopupMenu(this, imgThumbnail);
        popupThumbnail.inflate(R.menu.menu_popup_thumbnail);

        // Establece el menu en la caratula
        imgThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupThumbnail.show();
            }
        });

        // Implementa los eventos click de los items del menu
        popupThumbnail.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {

                    case R.id.remove_cover:
                        removeCover();
                        break;

                    case R.id.search_google_imgs:
                        openSearchThumbnailDialog();
                        break;

                    case R.id.gallery:
                        openGallery();
                        break;

                    case R.id.take_photo:
                        takePhoto();
                        break;
                }

                return true;
            }
        });

        // Obtiene los items del menu para su configuracion
        removeCoverMenuItem = popupThumbnail.getMenu().findItem(R.id.remove_cover);
        takePhotoMenuItem = popupThumbnail.getMenu().findItem(R.id.take_photo);
    }


    // ==============================================================================================
    //                                      ITEMS DEL MENU FLOTANTE
    // ==============================================================================================


    // Busca una imagen referente al nombre del libro en internet
    private void openSearchThumbnailDialog() {

        // Enviar nombre de libro al dialogo para su búsqueda
        if (isConnected(getApplicationContext())) {
            Bundle param = new Bundle();
            param.putString("title", getString(R.string.search_thumb));
            param.putString("btnNegative", getString(R.string.cancelar));
            // The query is title followed by author; trim removes the space when the author is
            // empty.
            param.putString("text", edtTitle.getText().toString().concat(" ".concat(edtAuthor.getText().toString())).trim());
            MySearchImageDialog dialog = new MySearchImageDialog();
            dialog.setArguments(param);
            dialog.show(getFragmentManager(), DIALOG_ONLINE_IMAGE_SEARCH);
        } else {
            Toast.makeText(this, R.string.check_internet, Toast.LENGTH_LONG).show();
        }
    }

    // Recibe el resultado asincrono de la busqueda de imagenes en Internet
    @Override
    public void onDialogPositiveClick(DialogFragment dialog, Bitmap image) {
        // Results are accepted only from the dialog shown under DIALOG_ONLINE_IMAGE_SEARCH.
        if (dialog.getTag().equals(DIALOG_ONLINE_IMAGE_SEARCH)) {

            try {
                imgThumbnail.setImageBitmap(image);
                thumbImage = image;
                setRemoveCoverMenuItemActive(true);
            } catch (Exception e) {
                Toast.makeText(this, R.string.error_imagen_portada, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Comprueba que exista una conexion a internet
    private static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
    }

    // Se dispara al apretar el item tomar foto del menu flotante
    private void takePhoto() {
        // On API 23 and above the camera opens either at once or after the asynchronous permission
        // result in onRequestPermissionsResult.
        checkPermissionsTakePhoto(this);
    }

    // Configura el intent para abrir la camara y tomar la foto
    private void openCameraIntent() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Determina si el usuario puede manejar lo que se le esta pidiendo
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_CODE_IMAGE_CAPTURE);
        }
    }

    // Comprueba si se tienen los permisos necesarios para abrir la camara y tomar fotos
    private void checkPermissionsTakePhoto(Context context) {

        // Below API 23 the permission is granted at install time, so the camera opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);

            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                askForPermissionsTakePhoto();
            } else {
                openCameraIntent();
            }
        } else {
            openCameraIntent();
        }
    }

    // Se prepara para recibir el permiso para utilizar la camara del usuario
    private void askForPermissionsTakePhoto() {
        final String[] PERMISSIONS = {Manifest.permission.CAMERA};
        ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE_PERMISSIONS_TAKE_PHOTO);
    }

    // Verifica el resultado de la peticion asincrona para recibir los permisos necesarios
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_CODE_PERMISSIONS_TAKE_PHOTO: {

                // Si la peticion se cancela, el arreglo de resultados llega vacio
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCameraIntent();
                } else {
                    Toast.makeText(this, R.string.error_no_camera_permission, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    // Elimina la caratula del libro
    private void removeCover() {
        imgThumbnail.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.no_thumbnail));
        setRemoveCoverMenuItemActive(false);
    }

    // Abre una intent para obtener una imagen local desde el dispositivo del usuario
    private void openGallery() {

        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.selec_imgn)), SELECT_PICTURE);
        }
    }

    // Recibe el resultado de la imagen (obtenida desde la camara o desde la galeria del
    // dispositivo). Luego la muestra en el ImageButton
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Canceled or failed results are ignored, and the current cover stays.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                // Imagen de la galeria desea del dispositivo
                case SELECT_PICTURE: {
                    retrieveImageFromGalleryBundle(data);
                    break;
                }

                // Imagen tomada desde la camara del usuario
                case REQUEST_CODE_IMAGE_CAPTURE: {
                    retrieveTakenPhotoFromBundle(data);
                    break;
                }
            }
        }
    }

    // Procesa la imagen tomada con la camara del usuario
    private void retrieveTakenPhotoFromBundle(Intent data) {

        try {
            Bundle extras = data.getExtras();
            // The camera's "data" extra holds only a small thumbnail bitmap. A null data or extras
            // ends in the catch and shows the error toast.
            Bitmap imageBitmap = (Bitmap) extras.get("data");
            imgThumbnail.setImageBitmap(imageBitmap);
            thumbImage = imageBitmap;
            setRemoveCoverMenuItemActive(true);

        } catch (Exception e) {
            Toast.makeText(this, R.string.error_imagen_portada, Toast.LENGTH_LONG).show();
        }
    }

    // Procesa la imagen obtenida desde la galeria del usuario
    private void retrieveImageFromGalleryBundle(Intent data) {

        try {

            Uri imageUri = data.getData();
            thumbImage = decodeUri(imageUri);
            imgThumbnail.setImageBitmap(thumbImage);
            setRemoveCoverMenuItemActive(true);

        } catch (FileNotFoundException e) {
            Toast.makeText(this, R.string.error_archivo_no_encontrado, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_imagen_portada, Toast.LENGTH_LONG).show();
        }
    }

    // Decodifica la imagen obtenida desde la galeria del usuario
    private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {

        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // First pass reads only the dimensions into o.outWidth/outHeight. The stream is consumed
        // here, so the real decode below opens a second stream on the same Uri.
        BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o);

        // The new size we want to scale to
        final int REQUIRED_SIZE = 230;

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        // Halves both sides while each half stays at or above 230, so the decoded image never
        // drops below 230 on its shorter side. Example: 1000x800 becomes 500x400 (scale 2), then
        // 250x200 stops the loop because 200 < 230, giving inSampleSize 2.
        while (width_tmp / 2 >= REQUIRED_SIZE && height_tmp / 2 >= REQUIRED_SIZE) {
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        // Second pass decodes the pixels at 1/scale of each side. It returns null if the content
        // cannot be decoded, and that null is stored as thumbImage by the caller.
        return BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o2);
    }

    // Activa o desactiva la opcion de remover cover del menu desplegable
    private void setRemoveCoverMenuItemActive(boolean active) {
        removeCoverMenuItem.setVisible(active);
        if (!active) {
            // Clearing thumbImage whenever the option is hidden is what makes a removed cover come
            // back as a null "thumbnailBits" extra in returnBookInfo. Every path that hides the
            // item therefore also drops the bitmap.
            thumbImage = null;
        }
    }

    // Comprueba que exista la opcion de usar la camara y, de ser así, habilita la funcion
    // tomar foto. De lo contrario, la desactiva
    private void checkDeviceHasCameraFeature() {
        // The option is hidden on devices without a camera, so takePhoto is only reachable where
        // the feature exists.
        takePhotoMenuItem.setVisible(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
    }


    // ==============================================================================================
    //                                      OBTENCION DE VISTAS
    // ==============================================================================================


    // Vincula los elementos de la interfaz gráfica con los objetos funcionales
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


    // ==============================================================================================
    //                                      CONFIGURACION DE TOOLBAR
    // ==============================================================================================


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean itemSelectedHandled;
        int id = item.getItemId();

        switch (id) {

            case android.R.id.home:
                finish();
                itemSelectedHandled = true;
                break;

            case R.id.edit:
                // Intentional fall-through: after returnBookInfo the default branch still asks the
                // superclass, so the handled flag comes from super rather than being forced true.
                // If the title is empty, returnBookInfo shows a toast and the activity stays open.
                returnBookInfo();
                // Fall-through

            default:
                itemSelectedHandled = super.onOptionsItemSelected(item);
                break;
        }
        return itemSelectedHandled;
    }

    // Prepara los datos del libro y los devuelve como resultado
    private void returnBookInfo() {

        // Verifica que se haya añadido tiulo al libro
        if (!edtTitle.getText().toString().trim().isEmpty()) {

            byte[] thumbnailBits = null;

            try {

                // Convierte la caratula a bytes para enviarla
                if (thumbImage != null) {
                    thumbnailBits = HelperClass.bitmapToByteArray(thumbImage);
                }

                // Intent y paquete para enviar actualizar de datos del libro
                Intent resultIntent = new Intent();
                Bundle extras = new Bundle();

                // Añade al bundle los datos actualizados y envía todo como resultado
                extras.putByteArray("thumbnailBits", thumbnailBits);
                extras.putString("title", edtTitle.getText().toString().trim());
                extras.putString("author", edtAuthor.getText().toString().trim());
                extras.putLong("dateAdded", dateAdded);
                extras.putLong("dateEnded", dateEnded);
                // Position is returned as an index into the folder list that was received.
                extras.putInt("folderIndex", spnFolders.getSelectedItemPosition());
                extras.putInt("rating", frbRating.getProgress());
                extras.putString("description", edtDescription.getText().toString().trim());
                extras.putString("comment", edtComment.getText().toString().trim());
                resultIntent.putExtras(extras);
                setResult(RESULT_OK, resultIntent);

                // finish only runs after the result is set. If byte conversion throws, no result
                // is set and the screen stays open.
                finish();

            } catch (Exception e) {
                Toast.makeText(this, R.string.error_modif_libro, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_añadir_titulo, Toast.LENGTH_LONG).show();
        }
    }


    // ==============================================================================================
    //                                 CONFIGURACION DE FECHAS
    // ==============================================================================================


    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        try {

            // The time of day is left as the current time; only year, month and day are replaced.
            // month is zero-based, as DatePicker supplies it.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);

            txvDateEnded.setText(dateFormatter.format(c.getTime()));
            dateEnded = c.getTimeInMillis();

            btnDateEnded.setText(R.string.quitar_fecha);

        } catch (Exception e) {
            Toast.makeText(this, R.string.no_añadir_fecha, Toast.LENGTH_LONG).show();
        }
    }


}
