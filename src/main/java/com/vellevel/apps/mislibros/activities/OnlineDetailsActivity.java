/*
 * Shows the details of a book found online and lets the user send it back to the screen that
 * started this one. loadDataFromBundle copies the intent extras into a BookDTO, decoding the
 * thumbnail bytes back to a Bitmap. loadBookDataIntoActivity then fills the views, hides the
 * author, description and link buttons when their values are null or empty, and opens link buttons
 * in a browser. The add action re-encodes the book into result extras with result code 2.
 * findViewsById must run before loading, since loading writes straight into the view fields.
 */
package com.vellevel.apps.mislibros.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellevel.apps.mislibros.HelperClass;
import com.vellevel.apps.mislibros.R;
import com.vellevel.apps.mislibros.bookproviders.BookDTO;

public class OnlineDetailsActivity extends AppCompatActivity {
    /**
     * Set only when the starting intent carries extras.
     */
    BookDTO book;
    ImageView imgThumbnail;
    TextView txvTitle, txvAuthor, txvDescription, txvCopyright;
    LinearLayout layAuthor, layDescription, layLinks;
    Button btnDetailsPage, btnPreviewPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        findViewsById();
        loadDataFromBundle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_details_online_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.add:
                // Handled, then it falls through to the super call.
                returnBook(book);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void returnBook(BookDTO book) {
        Intent resultIntent = new Intent();

        Bundle extras = new Bundle();
        extras.putString("title", book.Title);
        extras.putString("author", book.Author);
        extras.putString("desc", book.Description);
        // The thumbnail key is left out when there is no image, so a receiver's getByteArray
        // yields null.
        if (book.Thumbnail != null)
            extras.putByteArray("thumbnail", HelperClass.bitmapToByteArray(book.Thumbnail));

        resultIntent.putExtras(extras);

        // Result code 2 rather than RESULT_OK; NewBookActivity.onActivityResult tests for this
        // same value.
        setResult(2, resultIntent);
        finish();
    }

    private void loadDataFromBundle() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            book = new BookDTO();
            book.Title = extras.getString("title");
            book.Author = extras.getString("author");
            book.Description = extras.getString("desc");
            book.DetailPageURL = extras.getString("detailsPage");
            book.PreviewPageURL = extras.getString("previewPage");
            book.Copyright = extras.getString("copyright");
            // Missing bytes leave Thumbnail null, which later shows the placeholder drawable.
            byte[] thumbnailBytes = extras.getByteArray("thumbnail");
            if (thumbnailBytes != null) {
                book.Thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
            }
            loadBookDataIntoActivity();
        }
    }

    private void loadBookDataIntoActivity() {
        // Null and empty are treated alike. The title view stays visible with empty text, while
        // the author and description rows are hidden entirely.
        if (book.Title == null || book.Title.isEmpty()) {
            txvTitle.setText("");
        } else {
            txvTitle.setText(book.Title);
        }
        if (book.Author == null || book.Author.isEmpty()) {
            txvAuthor.setText("");
            layAuthor.setVisibility(View.GONE);
        } else {
            txvAuthor.setText(book.Author);
            layAuthor.setVisibility(View.VISIBLE);
        }
        if (book.Description == null || book.Description.isEmpty()) {
            txvDescription.setText("");
            layDescription.setVisibility(View.GONE);
        } else {
            txvDescription.setText(book.Description);
            layDescription.setVisibility(View.VISIBLE);
        }
        // layLinks is only ever made visible here, so with both links missing it keeps whatever
        // visibility the layout gives it.
        if (book.DetailPageURL == null || book.DetailPageURL.isEmpty()) {
            btnDetailsPage.setVisibility(View.GONE);
        }
        else {
            btnDetailsPage.setVisibility(View.VISIBLE);
            btnDetailsPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url;
                    if (! book.DetailPageURL.startsWith("http://")
                            && ! book.DetailPageURL.startsWith("https://")) {
                        url = "http://".concat(book.DetailPageURL);
                    }
                    else
                    {
                        url = book.DetailPageURL;
                    }
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            });
            layLinks.setVisibility(View.VISIBLE);
        }
        if (book.PreviewPageURL == null || book.PreviewPageURL.isEmpty()) {
            btnPreviewPage.setVisibility(View.GONE);
        }
        else {
            btnPreviewPage.setVisibility(View.VISIBLE);
            btnPreviewPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url;
                    // Same scheme rule as the details link, applied to the preview address.
                    if (! book.PreviewPageURL.startsWith("http://")
                            && ! book.PreviewPageURL.startsWith("https://")) {
                        url = "http://".concat(book.PreviewPageURL);
                    }
                    else
                    {
                        url = book.PreviewPageURL;
                    }
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            });
            layLinks.setVisibility(View.VISIBLE);
        }
        if (book.Copyright == null || book.Copyright.isEmpty()) {
            txvCopyright.setText("");
        } else {
            // Adds " ©" after the stored text, for example "Publisher" becomes "Publisher ©".
            txvCopyright.setText(book.Copyright.concat(" ©"));
        }

        // Without a decoded cover the no_thumbnail drawable is shown, the same placeholder
        // NewBookActivity uses.
        if (book.Thumbnail != null) {
            imgThumbnail.setImageBitmap(book.Thumbnail);
        } else {
            imgThumbnail.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.no_thumbnail));
        }
    }

    private void findViewsById() {
        imgThumbnail = (ImageView) findViewById(R.id.imgThumbnail);
        txvTitle = (TextView) findViewById(R.id.txvTitle);
        txvAuthor = (TextView) findViewById(R.id.txvAuthor);
        txvDescription = (TextView) findViewById(R.id.txvDescription);
        txvCopyright = (TextView) findViewById(R.id.txvCopyright);
        layAuthor = (LinearLayout) findViewById(R.id.layAuthor);
        layDescription = (LinearLayout) findViewById(R.id.layDescription);
        layLinks = (LinearLayout) findViewById(R.id.layLinks);
        btnDetailsPage = (Button) findViewById(R.id.btnDetailsPage);
        btnPreviewPage = (Button) findViewById(R.id.btnPreviewPage);
    }
}
