/*
 * Runs book searches off the main thread and hands the merged results to a delegate. Each
 * QueryParams value becomes one HTTP request. A non-empty ISBN selects the ISBN lookup, parsed by
 * IsbnXMLBookParser; otherwise title and author form a paged text query, parsed by
 * GenericXMLBookParser. Results from all params are appended to one list in order, and
 * onPostExecute passes that list to the delegate, which must be non-null by then. A request that
 * throws or gets a non-OK status adds nothing, and the loop moves on to the next param.
 */
package com.vellevel.apps.mislibros.bookproviders.goodreads;

import android.os.AsyncTask;

import com.vellevel.apps.mislibros.bookproviders.BookDTO;
import com.vellevel.apps.mislibros.bookproviders.IBookAsync;
import com.vellevel.apps.mislibros.bookproviders.QueryParams;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class GoodreadsApiBookInfoResolver extends AsyncTask<QueryParams, Void, ArrayList<BookDTO>> {
    private static final String APIKey = "YOUR_GOODREADS_API_KEY";
    private static final String APIIsbnSearchString = "https://www.goodreads.com/book/isbn/%s?key=%s";
    private static final String APIGenericSearchString = "https://www.goodreads.com/search.xml?key=%s&q=%s&per_page=%s&page=%s";
    private IBookAsync delegate = null;

    public GoodreadsApiBookInfoResolver(IBookAsync delegate) {
        this.delegate = delegate;
    }

    @Override
    public ArrayList<BookDTO> doInBackground(QueryParams... params) {
        ArrayList<BookDTO> books = new ArrayList<>();

        for (QueryParams param : params) {
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            try {
                if (param.ISBN != null && !param.ISBN.isEmpty()) {
                    // For an ISBN, only page 1 sends a request, so any other page number adds
                    // nothing.
                    if (param.getPageNum() == 1) {
                        URL url = new URL(String.format(APIIsbnSearchString, encodeParam(param.ISBN), APIKey));
                        urlConnection = (HttpURLConnection) url.openConnection();
                        // Only the connect timeout is set here; reading uses the connection's own
                        // default.
                        urlConnection.setConnectTimeout(10000);
                        // getResponseCode sends the request, and any status other than 200 skips
                        // parsing.
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            in = new BufferedInputStream(urlConnection.getInputStream());
                            books.addAll(IsbnXMLBookParser.parseBooks(in));
                        }
                    }
                } else {
                    // Title and author are each URL-encoded, then joined with a literal plus sign,
                    // the same form URLEncoder gives a space. For example, title "el quijote" and
                    // author "cervantes" give el+quijote+cervantes, and with neither set, the q
                    // value is empty.
                    StringBuilder query = new StringBuilder();
                    if (param.Title != null && !param.Title.isEmpty()) {
                        query.append(encodeParam(param.Title));
                    }
                    if (param.Author != null && !param.Author.isEmpty()) {
                        if (query.length() > 0) {
                            query.append("+");
                        }
                        query.append(encodeParam(param.Author));
                    }

                    // Format arguments follow the pattern's order: key, query, page size, page
                    // number.
                    URL url = new URL(String.format(APIGenericSearchString, APIKey, query.toString(), param.getMaxResults(), param.getPageNum()));
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(10000);
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        books.addAll(GenericXMLBookParser.parseBooks(in));
                    }
                }
            } catch (Exception ex) {
            } finally {
                // The stream is closed before the connection is disconnected. Both are null when
                // no request got that far, e.g. an ISBN lookup on page 2.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        return books;
    }

    private static String encodeParam(String param) {
        // If the encoding call fails, the raw text is returned unencoded. UTF-8 is a charset every
        // Java platform must support, so that path is not expected to run.
        String encodedParam = param;
        try {
            encodedParam = URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedParam;
    }

    @Override
    public void onPostExecute(final ArrayList<BookDTO> result) {
        // Runs on the main thread with the list from doInBackground, which may be empty but is
        // never null.
        delegate.processFinish(result);
    }
}
