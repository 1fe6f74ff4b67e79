/*
 * Main screen of a book-collection app, with a draggable folder list in the navigation drawer and
 * the open folder's books in a RecyclerView backed by a database cursor. onCreate opens the
 * writable database through the helper, loads folder (id, name) pairs into list, copies the names
 * into folders, builds the drawer and opens the first folder. Fields shared across methods
 * (current folder, cursor, adapters, bookId, the context-menu fields) carry state from a user
 * action to the dialog or activity result that finishes it. Every dialog reports back through the
 * listener callbacks here, which branch on the dialog's tag, and every started activity comes back
 * through onActivityResult, which branches on the request code.
 */
package com.vellevel.apps.mislibros.activities;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.util.Pair;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellevel.apps.mislibros.HelperClass;
import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.bd.BookCardCursorAdapter;
import com.vellevel.apps.mislibros.bd.DowngradedDatabaseException;
import com.vellevel.apps.mislibros.bd.DraggableItemAdapter;
import com.vellevel.apps.mislibros.bd.MyBooksDBHelper;
import com.vellevel.apps.mislibros.bd.OnItemClickListener;
import com.vellevel.apps.mislibros.bd.OnItemLongClickListener;
import com.vellevel.apps.mislibros.bd.OnMenuItemClickListener;
import com.vellevel.apps.mislibros.dialogs.MyAskNameDialog;
import com.vellevel.apps.mislibros.dialogs.MyConfirmationDialog;
import com.vellevel.apps.mislibros.dialogs.MySearchDialog;
import com.vellevel.apps.mislibros.dialogs.MySelectDialog;
import com.vellevel.apps.mislibros.models.Book;
import com.vellevel.apps.mislibros.views.RecyclerViewHeader;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the listener for all four dialog kinds and for the drawer adapter's clicks, so several
 * callbacks share a signature family and must tell their callers apart by the dialog tag.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, MyAskNameDialog.OnDialogCloseListener,
        MySearchDialog.OnDialogCloseListener, MyConfirmationDialog.OnDialogCloseListener,
        MySelectDialog.OnDialogCloseListener, OnItemClickListener, OnItemLongClickListener {

    /**
     * Tags passed to show() and compared in the positive-click and item-click callbacks; the
     * CONTEXT_MENU variants mark an action on a folder picked by long-press in the drawer, which
     * need not be the open folder.
     */
    private static final String DIALOG_FOLDER_SELECTION = "DIALOG_FOLDER_SELECTION";
    private static final String DIALOG_CONTEXT_MENU_FOLDER_SELECTION = "DIALOG_CONTEXT_MENU_FOLDER_SELECTION";
    private static final String DIALOG_DELETE_BOOK = "DIALOG_DELETE_BOOK";
    private static final String DIALOG_SEARCH_BOOK = "DIALOG_SEARCH_BOOK";
    private static final String DIALOG_DELETE_FOLDER = "DIALOG_DELETE_FOLDER";
    private static final String DIALOG_CONTEXT_MENU_DELETE_FOLDER = "DIALOG_CONTEXT_MENU_DELETE_FOLDER";
    private static final String DIALOG_RENAME_FOLDER = "DIALOG_RENAME_FOLDER";
    private static final String DIALOG_CONTEXT_MENU_RENAME_FOLDER = "DIALOG_CONTEXT_MENU_RENAME_FOLDER";
    private static final String DIALOG_ADD_FOLDER = "DIALOG_ADD_FOLDER";
    private static final String DIALOG_EXCEPTION_DOWNGRADE = "DIALOG_EXCEPTION_DOWNGRADE";

    /**
     * Keys in the "MisLibrosPreferencias" file: PREFS_ORDER holds the column name used for
     * sorting, PREFS_DIRECTION holds "ASC" or "DESC", PREFS_IS_LINEAR_LAYOUT chooses list or grid.
     */
    public static final String PREFS_DIRECTION = "direc";
    public static final String PREFS_IS_LINEAR_LAYOUT = "mainLinlayout";
    public static final String PREFS_ORDER = "orden";

    /**
     * Request codes for startActivityForResult; onActivityResult picks its branch by these values,
     * so each must stay distinct.
     */
    public static final int SETTINGS_CODE = 1;
    public static final int NEWBOOK_CODE = 2;
    public static final int DETAILS_CODE = 3;
    private static final int SEARCH_CODE = 4;
    private static final int EDIT_CODE = 5;

    /**
     * Opened once in onCreate and passed to every helper call; it stays null when the helper
     * throws DowngradedDatabaseException.
     */
    SQLiteDatabase db = null;

    //VARIABLES DECLARADAS COMO UI
    RecyclerView cardBooks;
    FrameLayout layRecyclerView;
    LinearLayout layNoBooks;
    DrawerLayout drawerLayout;
    TextView txvCount;
    DragListView navigationDrawerList;
    RecyclerViewHeader header;
    ImageView imgOptions;
    NavigationView navigationView;

    //VARIABLES DECLARADAS COMO ENTIDADES
    ArrayList<String> folders;
    /**
     * Id and name of the folder whose books are shown; openFolder sets both, and refresh, delete,
     * rename, search and new-book handling read them.
     */
    int currentFolderId;
    String currentFolderName;
    /**
     * Cursor behind bookAdapter; retrieveBooksFromFolder and refreshBookList replace it with a
     * fresh query.
     */
    Cursor c;
    BookCardCursorAdapter bookAdapter;
    /**
     * Drawer adapter; it owns the edit-mode flag that decides whether drawer clicks open folders
     * or allow rearranging and renaming.
     */
    DraggableItemAdapter listAdapter;
    /**
     * Rebuilt on each search: likeMap holds title and author text keyed by column, exactMap holds
     * an optional folder id filter; both go to SearchActivity as serialized extras.
     */
    HashMap<String, String> likeMap;
    HashMap<String, Long> exactMap;
    /**
     * Folder (id, name) pairs in drawer order; this list is handed to DraggableItemAdapter, its
     * order is what gets saved when edit mode ends, and folders is rebuilt from it after every
     * change.
     */
    private ArrayList<Pair<Long, String>> list;

    //VARIABLES PREFERENCIAS
    SharedPreferences prefs;
    /**
     * Defaults when nothing is stored: sort by "_id", ascending, linear layout.
     */
    String prefOrder;
    String prefDirection;
    boolean prefIsLinearLayout = true;

    //ANIMACIONES
    Animation animFadeIn;

    /**
     * Helper singleton holding all database queries and updates used here.
     */
    MyBooksDBHelper booksHelper;
    /**
     * Recipient used by openContactIntent for the contact email.
     */
    String contactAddress = "contacto@books-app.example";

    /**
     * Id of the book last tapped or chosen from a card menu, or -1 for none; the delete
     * confirmation and the DETAILS_CODE and EDIT_CODE results act on this field, so it must be set
     * before the dialog or activity starts.
     */
    long bookId = -1;
    /**
     * Filled on a long-press in edit mode and read later by the context menu, its rename and
     * delete dialogs, and the folder-selection callback; contextMenuIsSelected records whether
     * that folder is the open one.
     */
    private String contextMenuName;
    private long contextMenuId;
    private boolean contextMenuIsSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The floating button always starts a new book, preselecting the open folder.
        FloatingActionButton fabNewBook = (FloatingActionButton) findViewById(R.id.fabNewBook);
        fabNewBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newBookActivity();
            }
        });

        // Preferences are read before the RecyclerView is configured, because configRecyclerView
        // picks the layout manager from prefIsLinearLayout.
        prefs = getSharedPreferences("MisLibrosPreferencias", MODE_PRIVATE);
        getMySharedPreferences();
        try {
            // If the database version on the device is newer than this code supports, the helper
            // throws and every later setup step is skipped; only the alert is shown, and its
            // positive button leads to the store page.
            booksHelper = MyBooksDBHelper.getInstance(this);
            db = booksHelper.getWritableDatabase();

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            // Views must be found before configRecyclerView and initNavDrawer, which use
            // cardBooks, header and navigationDrawerList.
            findViewsById();

            // Loaded once and reused for every folder open and layout change.
            animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            configRecyclerView();

            // Order matters: list must exist before initNavDrawer gives it to the adapter, and
            // listAdapter must exist before openFolder asks it for the folder's position.
            list = booksHelper.foldersToPairArray(db);
            updateFoldersArrayListString();
            initNavDrawer();

            // Opens the first folder in drawer order; the Long id is unboxed and narrowed to int.
            // Deletion never removes the last folder, so index 0 is expected to exist.
            openFolder((int) (long) list.get(0).first);
        } catch (DowngradedDatabaseException e) {
            showAlert(getString(R.string.error), getString(R.string.exception_upgrade));

        }

    }

    /**
     * Shows the downgrade error through the confirmation dialog under DIALOG_EXCEPTION_DOWNGRADE,
     * so onDialogPositiveClick can react to it.
     */
    private void showAlert(String title, String message) {
        Bundle param = new Bundle();
        param.putString("title", title);
        param.putString("btnPositive", getString(R.string.go));
        param.putString("btnNegative", getString(R.string.cancelar));
        param.putString("message", message);
        MyConfirmationDialog dialog = new MyConfirmationDialog();
        dialog.setArguments(param);
        dialog.show(getFragmentManager(), DIALOG_EXCEPTION_DOWNGRADE);
    }

    /**
     * Runs once from onCreate; changeLayout and onConfigurationChanged repeat the layout-manager
     * and header steps when the style or width changes.
     */
    private void configRecyclerView() {
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        cardBooks.setHasFixedSize(true);
        // Keeps up to 20 off-screen item views cached so scrolling back does not rebind them.
        cardBooks.setItemViewCacheSize(20);
        cardBooks.setDrawingCacheEnabled(true);

        // define the layout of the items according to the user preferences
        cardBooks.setLayoutManager(
                prefIsLinearLayout
                        ? new LinearLayoutManager(this)
                        : new GridLayoutManager(this, getSpanColumnsForGridLayout())
        );

        // The header is attached after the layout manager is set; whenever the manager is replaced
        // the header is detached and reattached.
        header.attachTo(cardBooks);

    }


    /**
     * Carga las preferencias
     */
    private void getMySharedPreferences() {
        // Leer las preferencias para obtener el orden deseado por el usuario
        prefOrder = prefs.getString(PREFS_ORDER, "_id");

        // Leer las preferencias para obtener la dirección de ordenación
        prefDirection = prefs.getString(PREFS_DIRECTION, "ASC");

        // Leer las preferencias para obtener la preferencia de estilo de layout
        prefIsLinearLayout = prefs.getBoolean(PREFS_IS_LINEAR_LAYOUT, true);
    }

    /**
     * Nothing is done while dragging; the new folder order is written to the database only when
     * btnFolderOptions_Click leaves edit mode.
     */
    private void initNavDrawer() {
        // Set a drag listener.
        navigationDrawerList.setDragListListener(new DragListView.DragListListener() {

            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
            }
        });

        navigationDrawerList.setLayoutManager(new LinearLayoutManager(this));
        // Rows use the folder drag layout, with the imgGrab view as the drag handle.
        listAdapter = new DraggableItemAdapter(list, R.layout.list_item_folder_drag, R.id.imgGrab, false);
        listAdapter.setOnItemClickListener(this);
        listAdapter.setOnItemLongClickListener(this);
        navigationDrawerList.setAdapter(listAdapter, true);
        // Restricts dragging to vertical reordering.
        navigationDrawerList.setCanDragHorizontally(false);
    }


    @Override
    public void onItemClick(View view, int position, long id) {
        // In edit mode a tap only shows a hint; otherwise the id reported by the adapter is the
        // folder's database id and that folder is opened.
        if (listAdapter.getEditMode()) {
            Toast.makeText(this, R.string.clic_arrange, Toast.LENGTH_LONG).show();
        } else {
            openFolder((int) id);
            //Cerrar el drawer menu en el nuevo folder
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position, long id, String name, boolean isSelected) {
        // Only in edit mode: the folder's name, id and selected state are stored and the row is
        // registered for a context menu; the event is reported as not consumed.
        if (listAdapter.getEditMode()) {
            // modify a folder
            contextMenuName = name;
            contextMenuIsSelected = isSelected;
            contextMenuId = id;
            registerForContextMenu(view);
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        menu.setHeaderTitle(contextMenuName);
        inflater.inflate(R.menu.menu_popup_folder, menu);
        // With a single folder left the delete entry is removed, keeping at least one folder.
        if (list.size() <= 1) {
            menu.removeItem(R.id.delete_folder);
        }
        // Registration is undone right after the menu is built, so the row shows a menu only after
        // another edit-mode long-press registers it again.
        unregisterForContextMenu(v);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Rename and delete act on the long-pressed folder through the CONTEXT_MENU dialog tags;
        // other items go to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.rename_folder:
                contextMenuRenameFolder();
                break;
            case R.id.delete_folder:
                deleteFolder(DIALOG_CONTEXT_MENU_DELETE_FOLDER);
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    public void btnFolderOptions_Click(View view) {
        // Entering edit mode shows a save icon; leaving it writes the order of list to the
        // database and rebuilds folders, so dialogs that index by position see the new order.
        listAdapter.setEditMode(!listAdapter.getEditMode());
        if (listAdapter.getEditMode()) {
            imgOptions.setImageResource(R.drawable.diskette_black_24dp);
        } else {
            imgOptions.setImageResource(R.drawable.ic_settings_black_24dp);
            //Guardar el orden de carpetas en la base de datos
            booksHelper.updateFoldersOrder(list, db);
            updateFoldersArrayListString();
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the name prompt; the folder is created in the DIALOG_ADD_FOLDER branch of
     * onDialogPositiveClick.
     */
    public void btnAddFolder_Click(View view) {
        addNewFolder();
    }

    /**
     * Each drawer button starts its screen and closes the drawer so the main screen is uncovered
     * on return.
     */
    public void btnHelp_Click(View view) {
        openHelpActivity();
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public void btnBackup_Click(View view) {
        openBackupActivity();
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    //MOSTRAR LOS AJUSTES
    public void btnSettings_Click(View view) {
        openSettingsActivity();
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    //MOSTRAR LO CONTACTO
    public void btnContact_Click(View v) {
        openContactIntent();
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Reads the book's row and passes its fields to EditActivity. If the row is missing nothing
     * starts, but the cursor is still closed.
     */
    private void editBookActivity(long idBook) {
        Bundle extras = new Bundle();
        Intent intent = new Intent(this, EditActivity.class);

        Cursor book = booksHelper.retrieveBookData(idBook, db);

        if (book.moveToNext()) {
            int folderId = book.getInt(book.getColumnIndex("idCarpeta"));
            String title = book.getString(book.getColumnIndex("titulo"));
            String author = book.getString(book.getColumnIndex("autor"));
            String thumbnail = book.getString(book.getColumnIndex("portada"));
            long dateAdded = book.getLong(book.getColumnIndex("fAnadido"));
            long dateEnded = book.getLong(book.getColumnIndex("fFin"));
            int rating = book.getInt(book.getColumnIndex("rating"));
            String description = book.getString(book.getColumnIndex("desc"));
            String comment = book.getString(book.getColumnIndex("comentario"));
            String folderName = booksHelper.getFolderNameById(folderId, db);

            // GENERAR INTENT
            extras.putStringArrayList("folders", folders);
            // Position of the book's folder in folders, or -1 if the name is absent; the EDIT_CODE
            // result maps the returned index back through folders.
            extras.putInt("folderIndex", folders.indexOf(folderName));

            extras.putString("thumbnailPath", thumbnail);
            extras.putString("title", title);
            extras.putString("author", author);
            extras.putInt("rating", rating);
            extras.putLong("dateAdded", dateAdded);
            extras.putLong("dateEnded", dateEnded);
            extras.putString("description", description);
            extras.putString("comment", comment);
            intent.putExtras(extras);
            startActivityForResult(intent, EDIT_CODE);
        }
        book.close();
    }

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

    /**
     * The new-book screen gets the folder names and the open folder's position as its default
     * choice.
     */
    private void newBookActivity() {
        Bundle extras = new Bundle();
        Intent intent = new Intent(this, NewBookActivity.class);

        extras.putStringArrayList("folders", folders);
        extras.putInt("folderIndex", folders.indexOf(currentFolderName));
        intent.putExtras(extras);
        startActivityForResult(intent, NEWBOOK_CODE);
    }

    private void findViewsById() {
        txvCount = 	(TextView) findViewById(R.id.txvCount);
        cardBooks = (RecyclerView) findViewById(R.id.cardBooks);
        layNoBooks = (LinearLayout) findViewById(R.id.layNoBooks);
        header = (RecyclerViewHeader) findViewById(R.id.header);
        layRecyclerView = (FrameLayout) findViewById(R.id.layRecyclerView);
        navigationDrawerList = (DragListView) findViewById(R.id.navigation_drawer_list);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        imgOptions = (ImageView) findViewById(R.id.imgOptions);
    }

    /**
     * Steps run in this order: look up the name, mark the row in the drawer, set the title, store
     * the id, reload the books, animate, and invalidate the menu so onPrepareOptionsMenu
     * recalculates whether delete is shown.
     */
    private void openFolder(int folderId) {
        //Guardar los datos de la carpeta seleccionada para uso posterior
        currentFolderName = booksHelper.getFolderNameById(folderId, db);
        int index = listAdapter.getPositionForItemId(folderId);
        listAdapter.setSelectedItemPosition(index);
        setTitle(currentFolderName);
        //Guardar en una variable la clave primaria de la carpeta seleccionada para uso posterior
        currentFolderId = folderId;
        retrieveBooksFromFolder(folderId);
        // Animación carga RecyclerView.
        cardBooks.startAnimation(animFadeIn);
        invalidateOptionsMenu();
    }

    /**
     * Each call builds a new adapter with fresh listeners and the current layout style; any
     * exception along the way is reported as a toast.
     */
    private void retrieveBooksFromFolder(int folder_id) {
        try {
            // The previous folder's cursor is closed before the field takes the new one.
            if (c != null) c.close();
            c = booksHelper.retrieveBooksFromFolder(folder_id, db, prefOrder, prefDirection);

            refreshBookCount(c.getCount());

            // specify an adapter for the cursor
            bookAdapter = new BookCardCursorAdapter(MainActivity.this, c);

            setAdapterItemClicks();

            //Pasar al adaptador el estilo de layout en que se presentarán las cards
            bookAdapter.setLayoutStyle(prefIsLinearLayout);

            // set the adapter object to the RecyclerView
            cardBooks.setAdapter(bookAdapter);

        } catch (Exception e) {
            Toast.makeText(MainActivity.this, R.string.error_lista, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Both listeners store the tapped book's id in bookId first, because the delete confirmation
     * and the later activity results read that field rather than receiving the id.
     */
    private void setAdapterItemClicks() {
        // Set the listener of the option menu
        bookAdapter.SetOnMenuItemClickListener(new OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item, long id) {
                // Card menu: edit opens EditActivity, finish marks the book finished, delete asks
                // for confirmation first.
                bookId = id;
                switch (item.getItemId()) {
                    case R.id.edit:
                        editBookActivity(id);
                        break;
                    case R.id.finish:
                        setAsFinished(id);
                        break;
                    case R.id.delete:
                        removeBook();
                        break;
                }
                return true;
            }
        });

        // Set the listener of the item
        bookAdapter.SetOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position, long id) {
                bookId = id;
                Bundle extras = new Bundle();
                Intent intent = new Intent(getApplicationContext(), DetailsActivity.class);

                // DetailsActivity gets the book id and the folder names; its result is handled
                // under DETAILS_CODE.
                extras.putLong("id", id);
                extras.putStringArrayList("folders", folders);
                intent.putExtras(extras);
                startActivityForResult(intent, DETAILS_CODE);
            }
        });
    }


    /**
     * Updates the row, then re-queries so the change is shown.
     */
    private void setAsFinished(long book_id) {
        booksHelper.setAsFinished(book_id, db);
        refreshBookList();
    }

    /*
     *  Modifica la visibilidad de la lista y del mensaje sin libros y muestra la cantidad de libros.
     *  Recibe un int con la cantidad de libros en el folder actual.
     * */

    private void refreshBookCount(int count) {
        // Zero hides the list and shows the empty message with a blank count; otherwise the count
        // uses the singular word for 1 and the plural for more, e.g. 3 gives "3 " followed by the
        // plural string.
        if (count == 0) {
            layNoBooks.setVisibility(View.VISIBLE);
            layRecyclerView.setVisibility(View.GONE);
            txvCount.setText("");
        } else {
            layNoBooks.setVisibility(View.GONE);
            layRecyclerView.setVisibility(View.VISIBLE);

            if (count == 1)
                txvCount.setText(count + " " + getString(R.string.num_libro));
            else
                txvCount.setText(count + " " + getString(R.string.num_libros));


        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The menu starts out reflecting the stored sort order and layout style.
        setPrefOrderToMenu(menu);
        setPrefLayoutStyleToMenu(menu);
        return true;
    }

    // Establecer el icono en el menú para el cambio de layout
    private void setPrefLayoutStyleToMenu(Menu menu) {
        // The icon shows the style a tap switches to: in linear mode it shows the grid icon, in
        // grid mode the linear icon.
        MenuItem item = menu.findItem(R.id.layout);
        // Definir el icono según la preferencia
        item.setIcon(prefIsLinearLayout ? R.drawable.grid_layout_white : R.drawable.linear_layout_white);
    }

    // Establecer en el menú el item inicial dependiendo de la preferencia
    private void setPrefOrderToMenu(Menu menu) {
        MenuItem itemOrder;
        // Maps the stored column to the menu item to check; "_id" and any other value fall to
        // by_date_added, matching changeBooksOrder, which stores "_id" for that item.
        switch (prefOrder) {
            case "titulo":
                itemOrder = menu.findItem(R.id.by_title);
                break;
            case "autor":
                itemOrder = menu.findItem(R.id.by_author);
                break;
            case "rating":
                itemOrder = menu.findItem(R.id.by_rating);
                break;
            default:
                itemOrder = menu.findItem(R.id.by_date_added);
                break;
        }
        itemOrder.setChecked(true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delete is hidden when only one folder exists; list stays null when onCreate stopped on
        // the downgrade error, and then visibility is left as inflated.
        MenuItem itemDelete = menu.findItem(R.id.delete_folder);
        if (list != null) {
            if (list.size() > 1) {
                itemDelete.setVisible(true);
            } else {
                itemDelete.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.search:
                searchBooks();
                break;
            case R.id.by_title:
            case R.id.by_author:
            case R.id.by_date_added:
            case R.id.by_rating:
                // Picking a new sort item starts ascending; picking the checked one flips the
                // direction, e.g. title ASC tapped again becomes title DESC.
                if (!item.isChecked()) {
                    changeBooksOrder(item, "ASC");
                } else {
                    if (prefDirection.equals("ASC"))
                        changeBooksOrder(item, "DESC");
                    else
                        changeBooksOrder(item, "ASC");
                }
                break;
            case R.id.layout:
                changeLayout();
                break;
            case R.id.rename_folder:
                renameFolder();
                break;
            case R.id.delete_folder:
                deleteFolder(DIALOG_DELETE_FOLDER);
            default:
                break;
        }

        // Handled items still fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Flips and saves the style, redraws the menu icon, swaps the layout manager between detaching
     * and reattaching the header, and sets the adapter again so every card is rebound in the new
     * style.
     */
    private void changeLayout() {
        prefIsLinearLayout = !prefIsLinearLayout;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_IS_LINEAR_LAYOUT, prefIsLinearLayout);
        editor.apply();

        // Redibujar el menú, se ejecutará el setPrefLayoutStyleToMenu
        supportInvalidateOptionsMenu();

        // Quitar el header
        header.detach();

        //Pasar al adaptador el estilo de layout en que se presentarán las cards
        bookAdapter.setLayoutStyle(prefIsLinearLayout);

        // define the layout of the items according to the user preferences
        cardBooks.setLayoutManager(
                prefIsLinearLayout
                        ? new LinearLayoutManager(this)
                        : new GridLayoutManager(this, getSpanColumnsForGridLayout())
        );

        // Añadir el header en el nuevo recyclerview
        header.attachTo(cardBooks);

        header.requestLayout();
        cardBooks.setAdapter(bookAdapter);
        // Set the animation
        cardBooks.startAnimation(animFadeIn);
    }

    /**
     * Columns equal the screen width in dp divided by 200, rounded: a 1080 px width at density
     * 2.625 is about 411 dp, giving 2.06 and so 2 columns; 1280 px at density 2 is 640 dp, giving
     * 3.2 and so 3 columns.
     */
    private int getSpanColumnsForGridLayout() {
        // Calculate number of columns needed for the grid layout
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        return Math.round(dpWidth / 200);
    }

    // This method is used to set the number of columns in the landscape
    // and portrait orientation according to the screen width.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the grid depends on width, so the linear layout is left alone; in grid mode the
        // column count is recomputed and the header moved to the new manager.
        super.onConfigurationChanged(newConfig);
        // If the current layout style is Grid layout
        if (!prefIsLinearLayout) {
            // Reconfigure the recyclerview
            cardBooks.setLayoutManager(new GridLayoutManager(this, getSpanColumnsForGridLayout()));
            header.detach();
            header.attachTo(cardBooks);
            cardBooks.setAdapter(bookAdapter);
        }
    }


    //METODO AL PULSAR DEL MENU
    private void changeBooksOrder(MenuItem item, String direc) {
        // Sets the column for the chosen item, always saves the order, saves the direction only
        // when it changed, re-queries, then shows a toast such as the title-order string followed
        // by " (DESC).".
        String msj = "";
        item.setChecked(true);
        switch (item.getItemId()) {
            case R.id.by_title:
                msj = getString(R.string.orden_titulo);
                prefOrder = "titulo";
                break;
            case R.id.by_author:
                msj = getString(R.string.orden_autor);
                prefOrder = "autor";
                break;
            case R.id.by_date_added:
                msj = getString(R.string.orden_fecha);
                prefOrder = "_id";
                break;
            case R.id.by_rating:
                msj = getString(R.string.orden_rating);
                prefOrder = "rating";
                break;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_ORDER, prefOrder);

        if (!prefDirection.equals(direc)) {
            prefDirection = direc;
            editor.putString(PREFS_DIRECTION, prefDirection);
        }
        editor.apply();

        refreshBookList();

        msj = String.format("%s (%s).", msj, prefDirection);
        Toast.makeText(MainActivity.this, msj, Toast.LENGTH_SHORT).show();
    }

    private void deleteFolder(String tag) {
        // The tag picks the folder to check: the long-pressed one for the context menu, otherwise
        // the open one. A folder holding books gets an extra line in the warning; with only one
        // folder a toast refuses the deletion.
        if (list.size() > 1) {
            Bundle param = new Bundle();
            param.putString("title", getString(R.string.titulo_dia_borrar));
            param.putString("btnPositive", getString(R.string.borrar_carpeta));
            param.putString("btnNegative", getString(R.string.cancelar));
            String message = getString(R.string.borrar_carpeta_mje);
            long folderId = tag.equals(DIALOG_CONTEXT_MENU_DELETE_FOLDER) ? contextMenuId : currentFolderId;
            if (booksHelper.getFolderCount(folderId, db) > 0) {
                message = message.concat("\n" + getString(R.string.eliminar_mje_con_Items));
            }
            param.putString("message", message);
            MyConfirmationDialog dialog = new MyConfirmationDialog();
            dialog.setArguments(param);
            dialog.show(getFragmentManager(), tag);
        } else {
            Toast.makeText(this, R.string.one_folder_required, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Positive button of the confirmation dialogs: folder deletion from the menu, book deletion,
     * folder deletion from the context menu, and the downgrade alert.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        //POSITIVO, BORRAR LA CARPETA
        if (dialog.getTag().equals(DIALOG_DELETE_FOLDER)) {
            // The open folder counts as non-empty when the RecyclerView shows any item; its books
            // must then go to another folder chosen in the selection dialog.
            if (cardBooks.getChildCount() > 0) {
                ArrayList<String> foldersWithoutCurrent;
                // A clone is filtered so folders keeps every name.
                foldersWithoutCurrent = (ArrayList<String>) folders.clone();
                foldersWithoutCurrent.remove(currentFolderName);
                Bundle param = new Bundle();
                param.putString("title", getString(R.string.transferir));
                param.putString("btnNegative", getString(R.string.cancelar));
                param.putStringArrayList("items", foldersWithoutCurrent);
                MySelectDialog dialogSelec = new MySelectDialog();
                dialogSelec.setArguments(param);
                dialogSelec.show(getFragmentManager(), DIALOG_FOLDER_SELECTION);
            } else {
                // An empty open folder is deleted with no book move (-1) and the app moves to the
                // first folder, or to the second when the first is the one deleted; deleteFolder
                // only asks when more than one folder exists, so index 1 exists.
                if (currentFolderId != (int) (long) list.get(0).first) {
                    removeFolderAndMoveBooksToFolder(currentFolderId, -1, (int) (long) list.get(0).first);
                } else {
                    removeFolderAndMoveBooksToFolder(currentFolderId, -1, (int) (long) list.get(1).first);
                }
            }
        } else if (dialog.getTag().equals(DIALOG_DELETE_BOOK)) {
            deleteBookFromDb(bookId);
        } else if (dialog.getTag().equals(DIALOG_CONTEXT_MENU_DELETE_FOLDER)) {
            // For the long-pressed folder the book count comes from the database, since it may not
            // be the folder on screen.
            if (booksHelper.getFolderCount(contextMenuId, db) > 0) {
                ArrayList<String> foldersWithoutCurrent;
                foldersWithoutCurrent = (ArrayList<String>) folders.clone();
                foldersWithoutCurrent.remove(contextMenuName);
                Bundle param = new Bundle();
                param.putString("title", getString(R.string.transferir));
                param.putString("btnNegative", getString(R.string.cancelar));
                param.putStringArrayList("items", foldersWithoutCurrent);
                MySelectDialog dialogSelec = new MySelectDialog();
                dialogSelec.setArguments(param);
                dialogSelec.show(getFragmentManager(), DIALOG_CONTEXT_MENU_FOLDER_SELECTION);
            } else {
                // An empty folder is deleted without a move; only if it was the open folder does
                // the app move to the first or second folder, otherwise redirect is -1 and the
                // current view stays.
                if (contextMenuIsSelected) {
                    if (contextMenuId != (long) list.get(0).first) {
                        removeFolderAndMoveBooksToFolder((int) contextMenuId, -1, (int) (long) list.get(0).first);
                    } else {
                        removeFolderAndMoveBooksToFolder((int) contextMenuId, -1, (int) (long) list.get(1).first);
                    }
                } else {
                    removeFolderAndMoveBooksToFolder((int) contextMenuId, -1, -1);
                }
            }
        } else if (dialog.getTag().equals(DIALOG_EXCEPTION_DOWNGRADE)) {
            // Tries the store app's details page for this package first and falls back to the web
            // page when no activity handles the market scheme.
            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }


    private void deleteBookFromDb(long id) {
        // -1 means no book is chosen; otherwise the row and its thumbnail are removed, bookId is
        // reset and the list re-queried.
        if (id != -1) {
            // Borrar el libro actual de la base de datos
            booksHelper.deleteBook(id, db);
            //Borrar la portada del libro seleccionado
            HelperClass.removeBookThumbnail(this.getApplicationContext(), id);
            bookId = -1;
            Toast.makeText(MainActivity.this, R.string.libro_eliminado, Toast.LENGTH_SHORT).show();
            refreshBookList();
        }
    }


    // EVENTO ITEM CLICK
    @Override
    public void onItemClick(DialogFragment dialog, String carpeta) {
        //Borrar la carpeta y mover sus libros a la carpeta seleccionada en el dialogo
        if (dialog.getTag().equals(DIALOG_FOLDER_SELECTION)) {
            // Books of the open folder move to the chosen one, which is also opened, since the old
            // folder no longer exists.
            try {
                int id = booksHelper.getFolderIdByName(carpeta, db);
                removeFolderAndMoveBooksToFolder(currentFolderId, id, id);
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, R.string.error_carpetas_elim, Toast.LENGTH_LONG).show();
            }
        } else if (dialog.getTag().equals(DIALOG_CONTEXT_MENU_FOLDER_SELECTION)) {
            try {
                int id = booksHelper.getFolderIdByName(carpeta, db);
                // After a context-menu delete the destination is opened if the deleted folder was
                // the open one, or if the destination is the open folder so its list shows the
                // arriving books; otherwise the open folder is untouched and needs no reload.
                if (contextMenuIsSelected) {
                    removeFolderAndMoveBooksToFolder((int) contextMenuId, id, id);
                } else if (id == currentFolderId) {
                    removeFolderAndMoveBooksToFolder((int) contextMenuId, id, id);
                } else {
                    removeFolderAndMoveBooksToFolder((int) contextMenuId, id, -1);
                }
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, R.string.error_carpetas_elim, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Deletes the folder row, removes its pair at the adapter's position and rebuilds folders,
     * then moves books if newFolderId is not -1 and opens redirectTo if it is not -1. One
     * exception toast covers every step, and steps done before the failure stay done.
     */
    private void removeFolderAndMoveBooksToFolder(int previousFolderId, int newFolderId, int redirectTo) {
        try {
            booksHelper.deleteFolder(previousFolderId, db);
            int position = listAdapter.getPositionForItemId(previousFolderId);
            list.remove(position);
            listAdapter.notifyDataSetChanged();
            updateFoldersArrayListString();

            if (newFolderId != -1) {
                // Si la carpeta previa no es vacía se mueven los libros a la nueva carpeta.
                booksHelper.moveBooksToFolder(previousFolderId, newFolderId, db);
            }

            if (redirectTo != -1) {
                openFolder(redirectTo);
            }

            Toast.makeText(MainActivity.this, R.string.carpeta_eliminada, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Toast.makeText(MainActivity.this, R.string.error_carpetas_elim, Toast.LENGTH_LONG).show();
        }
    }

    //ABRIR DIALOGO DE BUSQUEDA
    private void searchBooks() {
        // "All" is inserted at index 0, so each folder sits one place later than in folders; the
        // preselected index is the open folder's position in this longer list.
        ArrayList<String> foldersWithAll;

        foldersWithAll = (ArrayList<String>) folders.clone();
        foldersWithAll.add(0, getString(R.string.todas));

        Bundle param = new Bundle();
        param.putString("title", getString(R.string.buscar_libros));
        param.putString("btnPositive", getString(R.string.buscar2));
        param.putString("btnNegative", getString(R.string.cancelar));
        param.putStringArrayList("folders", foldersWithAll);
        param.putInt("folderIndex", foldersWithAll.indexOf(currentFolderName));
        MySearchDialog dialog = new MySearchDialog();
        dialog.setArguments(param);
        dialog.show(getFragmentManager(), DIALOG_SEARCH_BOOK);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, int selectedFolderIndex, String title, String author) {
        if (dialog.getTag().equals(DIALOG_SEARCH_BOOK)) {
            try {
                Intent intent = new Intent(this, SearchActivity.class);
                Bundle extras = new Bundle();
                int folderId;

                likeMap = new HashMap<>();
                exactMap = new HashMap<>();

                // Index 0 means every folder and adds no folder filter; any other index is shifted
                // back by one, e.g. folders [A, B] shown as [All, A, B] with index 2 gives
                // folders.get(1), which is B.
                if (selectedFolderIndex != 0) {
                    folderId = booksHelper.getFolderIdByName(folders.get(selectedFolderIndex - 1), db);
                    exactMap.put("idCarpeta", (long) folderId);
                }

                // Title and author go to likeMap for text matching; SearchActivity receives both
                // maps.
                likeMap.put("titulo", title);
                likeMap.put("autor", author);

                // Añadir los HashMap como serializable para poder pasarlos en el Intent
                extras.putSerializable("likeMap", likeMap);
                extras.putSerializable("exactMap", exactMap);
                intent.putExtras(extras);
                startActivityForResult(intent, SEARCH_CODE);
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, R.string.error_lista, Toast.LENGTH_LONG).show();
            }

        }
    }


    //RENOMBRAR UNA CARPETA
    private void renameFolder() {
        // Prefills the prompt with the open folder's name; handled under DIALOG_RENAME_FOLDER.
        Bundle param = new Bundle();
        param.putString("title", getString(R.string.renombrar_carpeta));
        param.putString("btnPositive", getString(R.string.renombrar));
        param.putString("btnNegative", getString(R.string.cancelar));
        param.putString("message", currentFolderName);
        MyAskNameDialog dialog = new MyAskNameDialog();
        dialog.setArguments(param);
        dialog.show(getFragmentManager(), DIALOG_RENAME_FOLDER);
    }

    //RENOMBRAR UNA CARPETA
    private void contextMenuRenameFolder() {
        // Same prompt for the long-pressed folder, handled under
        // DIALOG_CONTEXT_MENU_RENAME_FOLDER.
        Bundle param = new Bundle();
        param.putString("title", getString(R.string.renombrar_carpeta));
        param.putString("btnPositive", getString(R.string.renombrar));
        param.putString("btnNegative", getString(R.string.cancelar));
        param.putString("message", contextMenuName);
        MyAskNameDialog dialog = new MyAskNameDialog();
        dialog.setArguments(param);
        dialog.show(getFragmentManager(), DIALOG_CONTEXT_MENU_RENAME_FOLDER);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Items of the NavigationView menu are not handled here; the drawer's own buttons and list
        // do the work.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // closed.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    private void openBackupActivity() {
        Intent intent = new Intent(this, BackupActivity.class);
        startActivity(intent);
    }

    private void openHelpActivity() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    /**
     * Started for a result so a factory reset chosen there can be carried out here.
     */
    private void openSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, SETTINGS_CODE);
    }

    // GET DATA BACK FROM ACTIVITY AFTER AN INTENT
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //ACTUALIZAR LA LISTA DESDE AJUSTES
        if (requestCode == SETTINGS_CODE) {
            //VENGO DE AJUSTES
            if (resultCode == RESULT_OK) {
                //SI ELIGIO BORRAR LA BASE COGO LOS DATOS Y BORRO LO NECESARIO
                Bundle extras = data.getExtras();
                // After wiping the database and thumbnails the activity finishes and restarts with
                // its own intent, so onCreate rebuilds everything from the reset database.
                if (extras.getBoolean("FACTORY_RESET")) {
                    booksHelper.factoryReset(db);
                    HelperClass.removeThumbnailsFolder(this.getApplicationContext());
                    Toast.makeText(MainActivity.this, R.string.todo_borrado, Toast.LENGTH_LONG).show();
                    //Y REINICIAR LA INTERFAZ DE USUARIO
                    finish();
                    startActivity(getIntent());
                }
            }
        } else if (requestCode == NEWBOOK_CODE) {
            //VENGO DE CREAR NUEVO LIBRO
            if (resultCode == RESULT_OK) {
                try {
                    // folderIndex indexes folders, so folders must keep the order it had when
                    // NewBookActivity started; the list reloads only if the book went into the
                    // open folder.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        byte[] thumbnailBits = extras.getByteArray("thumbnailBits");
                        String title = extras.getString("title");
                        String author = extras.getString("author");
                        int folderIndex = extras.getInt("folderIndex");
                        int rating = extras.getInt("rating");
                        long dateAdded = extras.getLong("dateAdded");
                        long dateEnded = extras.getLong("dateEnded");
                        String description = extras.getString("description");
                        String comment = extras.getString("comment");
                        int folderId = booksHelper.getFolderIdByName(folders.get(folderIndex), db);


                        Book newBook = new Book(thumbnailBits, title, author, dateAdded, dateEnded, folderId, rating, description, comment);

                        booksHelper.addNewBook(newBook, this.getApplicationContext(), db);

                        Toast.makeText(MainActivity.this, R.string.libro_añ, Toast.LENGTH_LONG).show();

                        // Si se añadió el libro a la carpeta actual abierta actualizar la lista
                        if (folderId == currentFolderId) {
                            refreshBookList();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, R.string.error_no_añ_lib, Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == DETAILS_CODE) {
            if (resultCode == RESULT_OK) {
                //SI ELIGIO BORRAR EN LA VISTA DE DETALLES COGO LOS DATOS Y BORRO EL LIBRO
                Bundle extras = data.getExtras();
                // DELETE_BOOK deletes the book stored in bookId when its card was tapped; any
                // other return, including a cancel, reloads the list because the book may have
                // changed.
                if (extras.getBoolean("DELETE_BOOK")) {
                    deleteBookFromDb(bookId);
                } else {
                    refreshBookList();
                }
            } else {
                // Reload the book list
                refreshBookList();
            }
        } else if (requestCode == SEARCH_CODE) {
            // Books may have changed from the search screen, so the list is reloaded whatever the
            // result.
            refreshBookList();
        } else if (requestCode == EDIT_CODE) {
            if (resultCode == RESULT_OK) {
                try {
                    Bundle extras = data.getExtras();
                    // The edited values replace the book in bookId, set when edit was chosen from
                    // the card menu; folderIndex is mapped back through folders just as for a new
                    // book.
                    if (extras != null) {
                        byte[] thumbnailBits = extras.getByteArray("thumbnailBits");
                        String title = extras.getString("title");
                        String author = extras.getString("author");
                        int folderIndex = extras.getInt("folderIndex");
                        int rating = extras.getInt("rating");
                        long dateAdded = extras.getLong("dateAdded");
                        long dateEnded = extras.getLong("dateEnded");
                        String description = extras.getString("description");
                        String comment = extras.getString("comment");
                        int folderId = booksHelper.getFolderIdByName(folders.get(folderIndex), db);

                        Book editedBook = new Book(thumbnailBits, title, author, dateAdded, dateEnded, folderId, rating, description, comment);

                        booksHelper.editBookFromDb(this.getApplicationContext(), editedBook, bookId, db);

                        Toast.makeText(MainActivity.this, R.string.libro_editado, Toast.LENGTH_LONG).show();
                        refreshBookList();
                    }
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, R.string.error_editar_libro, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Reuses the existing adapter and swaps in a new cursor for the open folder with the current
     * order and direction; bookAdapter must already exist, which the first openFolder ensures.
     */
    private void refreshBookList() {
        // Cargar los datos nuevos
        c = booksHelper.retrieveBooksFromFolder(currentFolderId, db, prefOrder, prefDirection);
        refreshBookCount(c.getCount());
        bookAdapter.changeCursor(c);
        bookAdapter.notifyDataSetChanged();
    }

    //FUNCION PARA LANZAR EL DIALOGO DE ENVIAR CORREO
    private void openContactIntent() {
        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{contactAddress});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
            // The message/rfc822 type limits the chooser to apps that handle email; any failure
            // becomes a toast.
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, getString(R.string.email_chooser)));
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, R.string.error_mensaje, Toast.LENGTH_LONG).show();
        }
    }

    private void addNewFolder() {
        Bundle param = new Bundle();
        param.putString("title", getString(R.string.add_folder));
        param.putString("btnPositive", getString(R.string.añadir));
        param.putString("btnNegative", getString(R.string.cancelar));
        // An empty message leaves the name prompt blank for a new folder.
        param.putString("message", "");
        MyAskNameDialog dialog = new MyAskNameDialog();
        dialog.setArguments(param);
        dialog.show(getFragmentManager(), DIALOG_ADD_FOLDER);
    }


    /**
     * Both names are trimmed and compared ignoring case, and the loop stops at the first match,
     * e.g. " Novels " against "novels" counts as taken.
     */
    private boolean isFolderNameUnique(String name) {
        boolean isUniqueName = true;

        for (int i = 0; i < folders.size() && isUniqueName; i++) {
            if (folders.get(i).trim().compareToIgnoreCase(name.trim()) == 0) {
                isUniqueName = false;
            }
        }
        return isUniqueName;
    }


    /**
     * Name prompt results: add a folder, rename the open one, or rename the long-pressed one; each
     * rejects a name that is empty after trimming or already used.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog, String name) {
        //Crear una nueva carpeta
        if (dialog.getTag().equals(DIALOG_ADD_FOLDER)) {
            try {
                if (!name.trim().isEmpty())
                    if (isFolderNameUnique(name)) {
                        // The overloaded addNewFolder(String) inserts the row and appends it to
                        // list; an id of -1 means the insert failed and no folder is opened.
                        int id = addNewFolder(name);
                        //Cargar en RecyclerView las carpetas y abrir la carpeta creada

                        updateFoldersArrayListString();

                        if (id != -1) {
                            // Abrir la nueva carpeta creada
                            openFolder(id);
                        } else {
                            Toast.makeText(MainActivity.this, R.string.error_carpeta_id, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(MainActivity.this, R.string.error_nombre_repetido, Toast.LENGTH_LONG).show();
                    }
                else {
                    Toast.makeText(MainActivity.this, R.string.error_no_nombre, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, R.string.error_carpeta_id, Toast.LENGTH_LONG).show();
            }

        }
        //Renombrar una carpeta
        else if (dialog.getTag().equals(DIALOG_RENAME_FOLDER)) {
            try {
                String previousFolderName = currentFolderName;

                // An exactly equal name does nothing and shows no toast. Uniqueness is checked
                // against every name including this folder's own, so changing only case, e.g.
                // "novels" to "Novels", is rejected as repeated.
                if (!name.equals(previousFolderName)) {
                    if (!name.trim().isEmpty())
                        if (isFolderNameUnique(name)) {
                            booksHelper.updateFolderName(currentFolderId, name, db);
                            int folderIndex = listAdapter.getPositionForItemId(currentFolderId);
                            // The pair at the adapter's position is replaced with the same id and
                            // the new name.
                            list.set(folderIndex, new Pair<>((long) currentFolderId, name));
                            listAdapter.notifyDataSetChanged();
                            updateFoldersArrayListString();

                            setTitle(name);
                            //Guardar el nuevo nombre de la carpeta actual en una variable auxiliar para posteriores usos
                            currentFolderName = name;
                            //Avisar al usuario con un Toast de que la carpeta se ha renombrado con éxito
                            Toast.makeText(MainActivity.this, R.string.carpeta_renomb, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MainActivity.this, R.string.error_nombre_repetido, Toast.LENGTH_LONG).show();
                        }
                    else {
                        Toast.makeText(MainActivity.this, R.string.error_no_nombre, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, R.string.error_carpetas_renom, Toast.LENGTH_LONG).show();
            }
        }
        //Renombrar una carpeta
        else if (dialog.getTag().equals(DIALOG_CONTEXT_MENU_RENAME_FOLDER)) {
            try {
                String previousFolderName = contextMenuName;

                if (!name.equals(previousFolderName)) {
                    if (!name.trim().isEmpty())
                        if (isFolderNameUnique(name)) {
                            booksHelper.updateFolderName((int) contextMenuId, name, db);
                            int folderIndex = listAdapter.getPositionForItemId(contextMenuId);
                            list.set(folderIndex, new Pair<>(contextMenuId, name));
                            listAdapter.notifyDataSetChanged();
                            updateFoldersArrayListString();

                            // Title and currentFolderName change only if the renamed folder is the
                            // open one.
                            if (contextMenuIsSelected) {
                                setTitle(name);
                                //Guardar el nuevo nombre de la carpeta actual en una variable auxiliar para posteriores usos
                                currentFolderName = name;
                            }
                            //Avisar al usuario con un Toast de que la carpeta se ha renombrado con éxito
                            Toast.makeText(MainActivity.this, R.string.carpeta_renomb, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MainActivity.this, R.string.error_nombre_repetido, Toast.LENGTH_LONG).show();
                        }
                    else {
                        Toast.makeText(MainActivity.this, R.string.error_no_nombre, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, R.string.error_carpetas_renom, Toast.LENGTH_LONG).show();
            }
        }
    }

    /*
     *  Añade una nueva carpeta a la base de datos y al array de las carpetas del drawer menu
     *  Recibe como parametro el nombre asignado en el dialogo a la nueva carpeta. Devuelve el id
     *  de la carpeta insertada o -1 si hubo algún error.
     * */
    private int addNewFolder(String folderName) {
        // Stays -1 if the helper throws, and -1 is what the caller treats as failure.
        long id = -1;

        try {
            //Añadir la nueva carpeta en la base de datos, devuelve el id
            id = booksHelper.addNewFolder(folderName, list.size(), db);

            if (id != -1) {
                listAdapter.addItem(list.size(), new Pair<>(id, folderName));
                listAdapter.notifyItemInserted(list.size());
                updateFoldersArrayListString();
            }
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, R.string.error_carpetas_act, Toast.LENGTH_LONG).show();
        }

        return (int) id;
    }

    /**
     * Rebuilds the name list in list order and assigns a new ArrayList to folders, so a clone made
     * earlier keeps the old names.
     */
    private ArrayList<String> updateFoldersArrayListString() {
        folders = new ArrayList<>();
        for (Pair<Long, String> pair : list) {
            folders.add(pair.second);
        }
        return folders;
    }
}
