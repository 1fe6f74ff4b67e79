/*
 * Searches several online book providers at once and lets the user pick a result, which is sent
 * back to the calling activity. Each enabled provider runs as an AsyncTask and reports back
 * through processFinish, and a shared counter tracks how many are still running. When the last one
 * finishes, the per-provider lists are interleaved into one list and the paging parameters move
 * forward. Scrolling to the end starts another round, using fresh tasks for only the providers
 * that returned something. Tapping a card opens a details screen, and a book chosen there or from
 * the card menu is returned with result code 2.
 */
package com.vellevel.apps.mislibros.activities;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vellevel.apps.mislibros.HelperClass;
import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.bookproviders.BookDTO;
import com.vellevel.apps.mislibros.bookproviders.IBookAsync;
import com.vellevel.apps.mislibros.bookproviders.OnOnlineItemClickListener;
import com.vellevel.apps.mislibros.bookproviders.OnOnlineMenuItemClickListener;
import com.vellevel.apps.mislibros.bookproviders.OnlineBookCardAdapter;
import com.vellevel.apps.mislibros.bookproviders.QueryParams;
import com.vellevel.apps.mislibros.bookproviders.awsdotcom.AwsComApiBookInfoResolver;
import com.vellevel.apps.mislibros.bookproviders.awsdotes.AwsEsApiBookInfoResolver;
import com.vellevel.apps.mislibros.bookproviders.goodreads.GoodreadsApiBookInfoResolver;
import com.vellevel.apps.mislibros.bookproviders.googlebooks.GoogleApiBookInfoResolver;
import com.vellevel.apps.mislibros.bookproviders.isbndb.ISBNdbApiBookInfoResolver;
import com.vellevel.apps.mislibros.bookproviders.openlibrary.OpenLibraryApiBookInfoResolver;
import com.vellevel.apps.mislibros.dialogs.MySearchBookDialog;
import com.rockerhieu.rvadapter.endless.EndlessRecyclerViewAdapter;

import java.util.ArrayList;

/**
 * Acts as the callback target for every provider task, for the endless-scroll adapter and for the
 * search dialog, so all three drive the same search state held in the fields below.
 */
public class OnlineSearchActivity extends AppCompatActivity implements
        IBookAsync,
        EndlessRecyclerViewAdapter.RequestToLoadMoreListener,
        MySearchBookDialog.OnDialogCloseListener
{
    RecyclerView booksRecyclerView;
    LinearLayout layLoading;
    LinearLayout layNoResults;
    static final String SEARCHBOOKDIALOG_TAG = "DIALOG_SEARCH_BOOK";

    ArrayList<BookDTO> bookList;
    /**
     * One list per provider that returned a non-empty result in the current round, in finishing
     * order; performSearch clears it before each round.
     */
    ArrayList<ArrayList<BookDTO>> newBooks;
    /**
     * Fresh task instances for the providers that produced results this round, used by the next
     * page request; it is set to null after a round that added nothing.
     */
    ArrayList<AsyncTask<QueryParams, Void, ArrayList<BookDTO>>> nextBookProviders; //cascading multiple providers

    QueryParams params;

    // Para obtener mas resultados cuando se llega al final de la lista
    OnlineBookCardAdapter bookAdapter;
    EndlessRecyclerViewAdapter endlessRecyclerViewAdapter;

    // BookProviders and ResultCount control
    AsyncTask<QueryParams, Void, ArrayList<BookDTO>>[] bookProviders;
    /**
     * Starts each round at the number of tasks and drops by one in every processFinish call; while
     * it is above zero a round is in flight and the search dialog is refused.
     */
    int remainingBookProvidersLoading;

    // Request Codes
    final static int ONLINE_DETAILS_CODE = 111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_search);

        //Set toolbar because support toolbar is being used
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Activate Home/Up button in ActionBar
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        findViewsById();
        // Shows only the loading panel until the first round completes and processFinish picks the
        // list or the no-results panel.
        layLoading.setVisibility(LinearLayout.VISIBLE);
        booksRecyclerView.setVisibility(RecyclerView.GONE);
        layNoResults.setVisibility(LinearLayout.GONE);
        // A null adapter tells processFinish to build the adapters when the first results arrive.
        bookAdapter = null;
        configRecyclerView();
        params = new QueryParams();
        getActivityBundle();

        bookList = new ArrayList<>();
        newBooks = new ArrayList<>();
        // Start Search
        performSearch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_online_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // close this activity and return to preview activity (if there is any)
                this.finish();
                return true;
            case R.id.search_book:
                searchBookDialog();
                break;
            case R.id.book_providers_prefs:
                openBookProvidersPrefsActivity();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void openBookProvidersPrefsActivity() {
        Intent intent = new Intent(getApplicationContext(), BookProvidersActivity.class);
        startActivity(intent);
    }

    private void searchBookDialog() {
        //do not open if any book provider is running
        if (remainingBookProvidersLoading <= 0) {
            if (isConnected(getApplicationContext())) {
                Bundle param = new Bundle();
                param.putString("title", getString(R.string.buscar_libros));
                param.putString("btnPositive", getString(R.string.buscar2));
                param.putString("btnNegative", getString(R.string.cancelar));
                // Pre-fills the dialog with the current query so the user can edit it.
                param.putString("savedTitle", params.Title);
                param.putString("savedAuthor", params.Author);
                param.putString("savedISBN", params.ISBN);

                MySearchBookDialog dialog = new MySearchBookDialog();
                dialog.setArguments(param);
                dialog.show(getFragmentManager(), SEARCHBOOKDIALOG_TAG);
            } else {
                Toast.makeText(this, R.string.check_internet, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.wait_loading, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A network counts as usable only if one is active, available and connected; a null active
     * network means offline.
     */
    private static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, String title, String author, String isbn) {
        // Update activity parameters
        params = new QueryParams();
        params.Title = title;
        params.Author = author;
        params.ISBN = isbn;

        // Empty old collections
        bookList = new ArrayList<>();
        newBooks = new ArrayList<>();
        // An empty list makes performSearch read the enabled providers from preferences again
        // instead of reusing the last page's tasks.
        nextBookProviders = new ArrayList<>();

        // Hide RecyclerView and no results layout
        layLoading.setVisibility(LinearLayout.VISIBLE);
        layNoResults.setVisibility(LinearLayout.GONE);
        booksRecyclerView.setVisibility(RecyclerView.GONE);
        // Forces processFinish to create a new adapter for the new result list, because the old
        // adapter's data is discarded.
        bookAdapter = null;

        // Start New Search
        performSearch();
    }

    private void setAdapterItemClicks() {
        bookAdapter.SetOnMenuItemClickListener(new OnOnlineMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item, BookDTO book) {
                switch (item.getItemId()) {
                    case R.id.add:
                        // Passing null bytes makes returnBook encode the book's own thumbnail
                        // bitmap instead.
                        returnBook(book, null);
                        break;
                    case R.id.details:
                        openDetailsActivity(book);
                        break;
                }
                return true;
            }
        });

        bookAdapter.SetOnItemClickListener(new OnOnlineItemClickListener() {
            @Override
            public void onItemClick(BookDTO book, int position) {
                openDetailsActivity(book);
            }
        });
    }

    private void returnBook(BookDTO book, byte[] thumbnailBytes) {
        Intent resultIntent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("title", book.Title);
        extras.putString("author", book.Author);
        extras.putString("desc", book.Description);
        // Bytes handed back from the details screen take priority; otherwise the thumbnail bitmap
        // is encoded, and if neither exists no thumbnail extra is sent.
        if (thumbnailBytes != null && thumbnailBytes.length > 0) {
            extras.putByteArray("thumbnail", thumbnailBytes);
        } else if (book.Thumbnail != null) {
            extras.putByteArray("thumbnail", HelperClass.bitmapToByteArray(book.Thumbnail));
        }
        resultIntent.putExtras(extras);
        // Result code 2 marks a book chosen to be added
        setResult(2, resultIntent);
        this.finish();
    }

    /**
     * A null book is ignored; otherwise the details screen gets the display fields plus both page
     * URLs, and its result comes back through onActivityResult.
     */
    private void openDetailsActivity(BookDTO book) {
        if (book != null) {
            Bundle extras = new Bundle();
            Intent intent = new Intent(getApplicationContext(), OnlineDetailsActivity.class);
            extras.putString("title", book.Title);
            extras.putString("author", book.Author);
            extras.putString("desc", book.Description);
            extras.putString("detailsPage", book.DetailPageURL);
            extras.putString("previewPage", book.PreviewPageURL);
            extras.putString("copyright", book.Copyright);
            if (book.Thumbnail != null) {
                extras.putByteArray("thumbnail", HelperClass.bitmapToByteArray(book.Thumbnail));
            }
            intent.putExtras(extras);
            startActivityForResult(intent, ONLINE_DETAILS_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The details screen uses the same code 2 when the user adds the book there, so the book
        // is passed straight on to this activity's caller.
        if (requestCode == ONLINE_DETAILS_CODE && resultCode == 2) {
            returnBookFromIntent(data);
        }
    }

    private void returnBookFromIntent(Intent data) {
        Bundle extras = data.getExtras();
        BookDTO book = new BookDTO();
        book.Title = extras.getString("title");
        book.Author = extras.getString("author");
        book.Description = extras.getString("desc");
        byte[] thumbnail = extras.getByteArray("thumbnail");
        returnBook(book, thumbnail);
    }

    //region RecyclerView setup
    private void configRecyclerView() {
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        booksRecyclerView.setHasFixedSize(true);
        // Activar cache para mejorar rendimiento de la recyclerview
        booksRecyclerView.setItemViewCacheSize(20);
        booksRecyclerView.setDrawingCacheEnabled(true);
        // Usar un administrador para LinearLayout (vertical por defecto)
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        booksRecyclerView.setLayoutManager(llm);
    }
    //endregion Recycler End

    private void performSearch() {
        // An AsyncTask can be executed only once, so later pages use the fresh instances queued by
        // processFinish instead of the finished ones.
        if (nextBookProviders != null && nextBookProviders.size() != 0) {
            bookProviders = new AsyncTask[nextBookProviders.size()];
            bookProviders = nextBookProviders.toArray(bookProviders);
            nextBookProviders = new ArrayList<>();
        } else {
            bookProviders = getProvidersFromPreferences();
            nextBookProviders = new ArrayList<>();
        }
        newBooks = new ArrayList<>();
        // Set before any task starts, so each processFinish callback can be counted against the
        // full round.
        remainingBookProvidersLoading = bookProviders.length;
        // An empty array happens when preferences enable no provider (which also shows a toast) or
        // when no queued provider remains.
        if (remainingBookProvidersLoading == 0) {
            // No Providers to execute, provide message to user.
            layLoading.setVisibility(LinearLayout.GONE);
            layNoResults.setVisibility(LinearLayout.VISIBLE);
            booksRecyclerView.setVisibility(RecyclerView.GONE);
        } else {
            // If there is any provider execute async task
            for (AsyncTask<QueryParams, Void, ArrayList<BookDTO>> provider : bookProviders) {
                // Entries can be null when getBookProvider matched no name; those are not started.
                if (provider != null) {
                    provider.execute(params);
                }
            }
        }
    }

    private AsyncTask<QueryParams, Void, ArrayList<BookDTO>>[] getProvidersFromPreferences() {
        ArrayList<AsyncTask<QueryParams, Void, ArrayList<BookDTO>>> providers = new ArrayList<>();
        // Obtener los valores de la configuración
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Every provider is on by default except ISBNdb, so a fresh install queries five services.
        boolean googlebooks = SP.getBoolean("googlebooks", true);
        boolean awsdotcom = SP.getBoolean("awsdotcom", true);
        boolean awsdotes = SP.getBoolean("awsdotes", true);
        boolean goodreads = SP.getBoolean("goodreads", true);
        boolean openlibrary = SP.getBoolean("openlibrary", true);
        boolean isbndb = SP.getBoolean("isbndb", false);

        // The order added here decides which provider's item comes first in each interleaved row.
        if (googlebooks) {
            providers.add(new GoogleApiBookInfoResolver(this));
        }
        if (awsdotcom) {
            providers.add(new AwsComApiBookInfoResolver(this));
        }
        if (awsdotes) {
            providers.add(new AwsEsApiBookInfoResolver(this));
        }
        if (goodreads) {
            providers.add(new GoodreadsApiBookInfoResolver(this));
        }
        if (openlibrary) {
            providers.add(new OpenLibraryApiBookInfoResolver(this));
        }
        if (isbndb) {
            providers.add(new ISBNdbApiBookInfoResolver(this));
        }

        if (providers.size() == 0) {
            Toast.makeText(getApplicationContext(), R.string.error_no_providers_selected, Toast.LENGTH_LONG).show();
        }
        AsyncTask<QueryParams, Void, ArrayList<BookDTO>>[] providersArray = new AsyncTask[providers.size()];
        return providers.toArray(providersArray);
    }

    private void findViewsById () {
        booksRecyclerView = (RecyclerView)findViewById(R.id.booksRecyclerView);
        layLoading = (LinearLayout)findViewById(R.id.layLoading);
        layNoResults = (LinearLayout)findViewById(R.id.layNoResults);
    }

    private void getActivityBundle() {
        // Obtener parametros de búsqueda
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            params.Title = extras.getString("title");
            params.Author = extras.getString("author");
            params.ISBN = extras.getString("isbn");
        }
    }

    // Listener when one bookProvider finishes search
    @Override
    public void processFinish(ArrayList<BookDTO> output){
        if (output != null && !output.isEmpty()) {
            newBooks.add(output);
            nextBookProviders.add(getBookProvider(output.get(0).Copyright));
        }
        // Decremented even for null or empty output, so a provider with no hits still lets the
        // round finish.
        remainingBookProvidersLoading--;
        if (remainingBookProvidersLoading <= 0) {
            // Update query parameters
            params.setStartIndex(params.getStartIndex() + params.getMaxResults());
            params.setPageNum(params.getPageNum() + 1);

            // Sort and add new books to current response list
            bookList.addAll(interleave(newBooks));
            layLoading.setVisibility(LinearLayout.GONE);

            // Set recyclerview visibility
            if (!bookList.isEmpty()) {
                layNoResults.setVisibility(LinearLayout.GONE);
                booksRecyclerView.setVisibility(RecyclerView.VISIBLE);
            } else {
                layNoResults.setVisibility(LinearLayout.VISIBLE);
                booksRecyclerView.setVisibility(RecyclerView.GONE);
            }

            // Update view
            if (bookAdapter != null) {
                if(newBooks.size() > 0) {
                    endlessRecyclerViewAdapter.onDataReady(true);
                }
                else {
                    endlessRecyclerViewAdapter.onDataReady(false);
                    // A null queue makes the next performSearch fall back to the providers set in
                    // preferences.
                    nextBookProviders = null;
                }
            } else {
                // The first completed round creates the card adapter, wires its clicks and wraps
                // it so that reaching the end calls onLoadMoreRequested.
                bookAdapter = new OnlineBookCardAdapter(this, bookList);
                setAdapterItemClicks();
                endlessRecyclerViewAdapter = new EndlessRecyclerViewAdapter(this, bookAdapter, this);
                booksRecyclerView.setAdapter(endlessRecyclerViewAdapter);
            }
        }
    }

    private AsyncTask<QueryParams, Void, ArrayList<BookDTO>> getBookProvider(String copyright) {
        AsyncTask<QueryParams, Void, ArrayList<BookDTO>> task;
        switch (copyright) {
            case "Google Books": task = new GoogleApiBookInfoResolver(this); break;
            case "Amazon.com Product Advertising": task = new AwsComApiBookInfoResolver(this); break;
            case "Amazon.es Product Advertising": task = new AwsEsApiBookInfoResolver(this); break;
            case "Goodreads": task = new GoodreadsApiBookInfoResolver(this); break;
            case "Open Library": task = new OpenLibraryApiBookInfoResolver(this); break;
            case "ISBNdb": task = new ISBNdbApiBookInfoResolver(this); break;
            default: task = null;
        }
        return task;
    }

    @Override
    public void onLoadMoreRequested() {
        performSearch();
    }

    // Insert new results from book providers in response array in a well sorted way
    private static ArrayList<BookDTO> interleave(ArrayList<ArrayList<BookDTO>> booklist) {
        ArrayList<BookDTO> result = new ArrayList<>();
        int maxLength = 0;
        // Null or empty input returns an empty list, so processFinish appends nothing.
        if (booklist != null && booklist.size() > 0) {
            // Obtain maximum array size
            for (ArrayList<BookDTO> array : booklist) {
                if (array.size() > maxLength) {
                    maxLength = array.size();
                }
            }

            // Interleaves results
            for (int i = 0; i < maxLength; i++) {
                for (ArrayList<BookDTO> array : booklist) {
                    // skip if array is smaller than current loop max value
                    if (array.size() > i) {
                        result.add(array.get(i));
                    }
                }
            }
        }
        return result;
    }
}
