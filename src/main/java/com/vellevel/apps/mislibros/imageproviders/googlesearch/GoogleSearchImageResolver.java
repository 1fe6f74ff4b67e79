/*
 * Runs image searches against the Google Custom Search JSON API in the background, one HTTP
 * request per QueryParams, and parses each response into ImageDTO objects. Results from all
 * queries are appended into one list, which onPostExecute passes to the IImageAsync delegate on
 * the UI thread. A query that fails or does not answer 200 adds nothing, and the remaining queries
 * still run.
 */
package com.vellevel.apps.mislibros.imageproviders.googlesearch;

import android.os.AsyncTask;

import com.vellevel.apps.mislibros.imageproviders.IImageAsync;
import com.vellevel.apps.mislibros.imageproviders.ImageDTO;
import com.vellevel.apps.mislibros.imageproviders.QueryParams;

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

public class GoogleSearchImageResolver extends AsyncTask<QueryParams, Void, ArrayList<ImageDTO>> {
    private static final String GoogleAccessKeyId = "YOUR_GOOGLE_API_KEY";
    private IImageAsync delegate;
    private static final String CustomSearchEngine = "YOUR_CUSTOM_SEARCH_ENGINE_ID";

    /**
     * Filled in order with the encoded query, the result count, the 1-based start index, the API
     * key and the search engine id. Only the query is URL-encoded.
     */
    private static final String imageSearchString = "https://www.googleapis.com/customsearch/v1?q=%s&num=%s&start=%s&searchType=image&key=%s&cx=%s";

    public GoogleSearchImageResolver(IImageAsync response) {
        this.delegate = response;
    }

    @Override
    public ArrayList<ImageDTO> doInBackground(QueryParams... querys) {
        ArrayList<ImageDTO> images = new ArrayList<>();

        for (QueryParams query : querys) {
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            try {
                // For example, the query "red fox" with the defaults becomes
                // q=red+fox&num=10&start=1.
                URL url = new URL(String.format(imageSearchString, encodeParam(query.Query), query.getMaxResults(), query.getStartIndex(), GoogleAccessKeyId, CustomSearchEngine));
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(10000);
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    // The whole body is read into a string before parsing, and the parser returns
                    // whatever items it managed to read.
                    images.addAll(JSONBookParser.GetImages(convertStreamToString(inputStream)));
                }
            } catch (Exception e) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (urlConnection != null) {
                    // Runs after every query, whether it succeeded or failed, so each loop
                    // iteration opens and releases its own connection.
                    urlConnection.disconnect();
                }
            }
        }

        return images;
    }

    private static String encodeParam(String param) {
        // Starts as the raw value so it is returned unchanged if the encoding is rejected.
        String result = param;
        try {
            result = URLEncoder.encode(param, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();

        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets a newline added back, since readLine strips line terminators.
                sb.append(String.format("%s\n", line));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    // Closing the reader also closes the wrapped stream.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    @Override
    public void onPostExecute(ArrayList<ImageDTO> result) {
        delegate.processFinish(result);
    }
}
