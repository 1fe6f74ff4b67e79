/*
 * Runs Open Library searches off the UI thread as an AsyncTask. doInBackground builds one search
 * URL per QueryParams from its title, author, ISBN and paging values, and fetches it. It turns the
 * body into text with convertStreamToString and into books with JSONBookParser, then merges every
 * result into one list. onPostExecute hands that list on the UI thread to the IBookAsync delegate
 * given at construction.
 */
package com.vellevel.apps.mislibros.bookproviders.openlibrary;

import android.os.AsyncTask;

import com.vellevel.apps.mislibros.bookproviders.BookDTO;
import com.vellevel.apps.mislibros.bookproviders.IBookAsync;
import com.vellevel.apps.mislibros.bookproviders.QueryParams;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class OpenLibraryApiBookInfoResolver extends AsyncTask<QueryParams, Void, ArrayList<BookDTO>> {

    /**
     * String.format fills the slots in order: the query string, then limit from getMaxResults,
     * then offset from getStartIndex.
     */
    private static final String APISearchString = "http://openlibrary.org/search.json?%s&limit=%s&offset=%s";

    /**
     * Set only by the constructor; it receives the merged list when the task finishes.
     */
    private IBookAsync delegate;

    public OpenLibraryApiBookInfoResolver(IBookAsync delegate){
        this.delegate = delegate;
    }

    @Override
    public ArrayList<BookDTO> doInBackground(QueryParams... params) {
        ArrayList<BookDTO> books = new ArrayList<>();

        // Each set of params is fetched on its own. A failure in one (bad URL, network error,
        // non-OK status) adds no books but does not stop the others, and the finally block
        // releases that query's stream and connection each time.
        for (QueryParams aParams : params) {
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            try {
                StringBuilder queryString = new StringBuilder();

                if (aParams.Title != null && !aParams.Title.isEmpty()) {
                    queryString.append("title=");
                    queryString.append(encodeParam(aParams.Title));
                }

                if (aParams.Author != null && !aParams.Author.isEmpty()) {
                    // The & is added only after an earlier field, so Title "Don Quijote" and ISBN
                    // "123" give title=Don+Quijote&isbn=123 with no leading or doubled separator.
                    // If all three fields are empty, the query is empty and the URL starts
                    // search.json?&limit=.
                    if (queryString.length() > 0) {
                        queryString.append("&");
                    }
                    queryString.append("author=");
                    queryString.append(encodeParam(aParams.Author));
                }

                if (aParams.ISBN != null && !aParams.ISBN.isEmpty()) {
                    if (queryString.length() > 0) {
                        queryString.append("&");
                    }
                    queryString.append("isbn=");
                    queryString.append(encodeParam(aParams.ISBN));
                }

                URL url = new URL(String.format(APISearchString, queryString.toString(), aParams.getMaxResults(), aParams.getStartIndex()));

                urlConnection = (HttpURLConnection) url.openConnection();
                // Only the connect phase gets a timeout here; reading uses the connection's
                // default read timeout.
                urlConnection.setConnectTimeout(10000);
                // Only a 200 response is parsed; any other status gives no books for this query.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    books.addAll(JSONBookParser.ConvertToBookItems(convertStreamToString(in)));
                }
            } catch (Exception  e) { }
            finally {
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

    /**
     * Percent-encodes the value with UTF-8, so spaces become +. If the charset name is rejected,
     * the value is returned unencoded.
     */
    private static String encodeParam(String param) {
        try {
            return URLEncoder.encode(param, "UTF8");
        } catch (UnsupportedEncodingException e)  {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Reads the stream line by line and adds a newline after each line, so the text keeps its line
     * breaks. A read error returns the text read so far. Closing the reader also closes the given
     * stream.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(is));

            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(String.format("%s\n", line));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            if (reader != null)
            {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void onPostExecute(ArrayList<BookDTO> books) {
        delegate.processFinish(books);
    }
}
