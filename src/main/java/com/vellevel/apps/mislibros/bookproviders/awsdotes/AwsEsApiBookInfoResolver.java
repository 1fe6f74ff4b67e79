/*
 * For each QueryParams given to execute, builds a sorted map of request parameters, turns it into
 * a signed HTTPS URL through signedUrl and encodeParam, and parses an HTTP 200 response with
 * XMLBookParser. Books from all queries are appended to one list, and an exception in one query
 * only drops that query's books. The host is fixed by the constructor, so a subclass can reuse the
 * whole flow against another endpoint.
 */
package com.vellevel.apps.mislibros.bookproviders.awsdotes;

import android.os.AsyncTask;
import android.util.Base64;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs one Product Advertising API ItemSearch in Books per QueryParams off the main thread, signed
 * with HMAC-SHA256 as the API requires, and hands the merged list to the delegate on the UI
 * thread.
 */
public class AwsEsApiBookInfoResolver extends AsyncTask<QueryParams, Void, ArrayList<BookDTO>> {

    private static final String AWSAccessKeyId = "YOUR_AWS_ACCESS_KEY_ID";
    private static final String AWSSecretKey = "YOUR_AWS_SECRET_KEY";
    private static final String AWSAssociateTag = "YOUR_AWS_ASSOCIATE_TAG";
    /**
     * Request path; it appears both in the string that is signed and in the URL, and the two must
     * match.
     */
    private static final String APIPath = "/onca/xml";

    private IBookAsync delegate = null;
    /**
     * Host name, used in the string to sign and in the URL.
     */
    private String endpoint;

    public AwsEsApiBookInfoResolver(IBookAsync delegate) {
        this(delegate, "webservices.amazon.es");
    }

    protected AwsEsApiBookInfoResolver(IBookAsync delegate, String endpoint) {
        this.delegate = delegate;
        this.endpoint = endpoint;
    }

    @Override
    public ArrayList<BookDTO> doInBackground(QueryParams... params) {
        ArrayList<BookDTO> books = new ArrayList<>();

        for (QueryParams param : params) {
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            try {
                // TreeMap keeps the parameters in the byte order the signature is computed on.
                Map<String, String> query = new TreeMap<>();
                query.put("Service", "AWSECommerceService");
                query.put("AWSAccessKeyId", AWSAccessKeyId);
                query.put("AssociateTag", AWSAssociateTag);
                query.put("Operation", "ItemSearch");
                query.put("SearchIndex", "Books");
                query.put("ResponseGroup", "Images,ItemAttributes,EditorialReview");
                // getPageNum defaults to 1, so an unset page asks for the first page.
                query.put("ItemPage", String.valueOf(param.getPageNum()));
                // Null or empty fields are left out, so a QueryParams with only an ISBN searches
                // by Keywords alone.
                if (param.Title != null && !param.Title.isEmpty()) {
                    query.put("Title", param.Title);
                }
                if (param.Author != null && !param.Author.isEmpty()) {
                    query.put("Author", param.Author);
                }
                if (param.ISBN != null && !param.ISBN.isEmpty()) {
                    query.put("Keywords", param.ISBN);
                }
                // UTC to the second, with Locale.US so the digits stay ASCII whatever the device
                // locale is.
                SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                timestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
                query.put("Timestamp", timestamp.format(new Date()));

                URL url = new URL(signedUrl(query));
                urlConnection = (HttpURLConnection) url.openConnection();
                // Only the connect timeout is set; reading uses the connection's default.
                urlConnection.setConnectTimeout(10000);
                // Any status other than 200 adds nothing, and the loop moves on to the next query.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    books.addAll(XMLBookParser.parseBooks(in));
                }
            } catch (Exception ex) {
                // A failed query simply contributes no results
            } finally {
                // Runs in finally so that both a failed parse and a success release the stream and
                // the connection.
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
     * The signature is the Base64 HMAC-SHA256, keyed with the secret key, of
     * "GET\n" + host + "\n" + path + "\n" + the sorted, encoded query.
     */
    private String signedUrl(Map<String, String> query) throws Exception {
        // Entries come out of the TreeMap in key order, with each key and value encoded and joined
        // by &; the URL reuses this exact string, so what is signed is what is sent.
        StringBuilder canonical = new StringBuilder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (canonical.length() > 0) {
                canonical.append("&");
            }
            canonical.append(encodeParam(entry.getKey())).append("=").append(encodeParam(entry.getValue()));
        }
        // Example: the host webservices.amazon.es gives the lines GET, the host, /onca/xml and the
        // query, separated by newlines.
        String toSign = "GET\n" + endpoint + "\n" + APIPath + "\n" + canonical;

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(AWSSecretKey.getBytes("UTF-8"), "HmacSHA256"));
        // NO_WRAP keeps the Base64 on one line; a line break would corrupt the URL parameter.
        String signature = Base64.encodeToString(mac.doFinal(toSign.getBytes("UTF-8")), Base64.NO_WRAP);

        // The signature is appended last and encoded as well, because Base64 can contain +, / and
        // =.
        return "https://" + endpoint + APIPath + "?" + canonical + "&Signature=" + encodeParam(signature);
    }

    /**
     * RFC 3986 encoding: spaces as %20, "*" encoded and "~" left as is.
     */
    private static String encodeParam(String param) throws UnsupportedEncodingException {
        // URLEncoder produces form encoding, and the replacements turn it into RFC 3986 form.
        // Example: "a b*~" comes out as a+b*%7E and then as a%20b%2A~.
        return URLEncoder.encode(param, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    @Override
    public void onPostExecute(ArrayList<BookDTO> result) {
        // Runs on the main thread. The result is never null: it is an empty list when every query
        // failed or matched nothing.
        delegate.processFinish(result);
    }
}
