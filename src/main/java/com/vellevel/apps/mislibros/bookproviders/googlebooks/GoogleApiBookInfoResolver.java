/*
 * Runs Google Books volume searches in the background for one or more QueryParams and hands the
 * merged BookDTO list to an IBookAsync callback. For each query, doInBackground builds a q
 * expression from title, author and ISBN. It fills the URL template with that expression, the
 * paging values and the key, then issues a GET. A 200 body is read to text by
 * convertStreamToString and parsed by the googlebooks JSONBookParser. Results from all queries are
 * appended in order, and onPostExecute passes that single list to the delegate.
 */
package com.vellevel.apps.mislibros.bookproviders.googlebooks;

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

public class GoogleApiBookInfoResolver extends AsyncTask<QueryParams, Void, ArrayList<BookDTO>> {
	
	/**
	 * Set once by the constructor and called only from onPostExecute, so it receives the result on
	 * the UI thread.
	 */
	private IBookAsync delegate = null;
	
	private static final String GoogleAccessKeyId = "YOUR_GOOGLE_API_KEY";
	/**
	 * The placeholders are, in order, the query expression, maxResults, startIndex and key, and
	 * they must match the argument order of the String.format call below.
	 */
	private static final String bookSearchString = "https://www.googleapis.com/books/v1/volumes?q=%s&maxResults=%s&startIndex=%s&key=%s";
	
	public GoogleApiBookInfoResolver(IBookAsync asyncResponse) {
		delegate = asyncResponse;
	}

	@Override
	public ArrayList<BookDTO> doInBackground(QueryParams... params) {
		ArrayList<BookDTO> lstBooks = new ArrayList<BookDTO>();
		
		// Each query gets its own connection and stream, released in finally even when the request
		// throws, so one failing query does not stop the later ones.
		for(QueryParams query : params) {
			HttpURLConnection urlConnection = null;
			InputStream in = null;
			try {
				StringBuilder sbQuery = new StringBuilder();
				// Each non-null, non-empty field adds a prefixed term, and terms are joined with
				// "+"; Title "Don Quijote" and Author "Cervantes" give
				// intitle:Don+Quijote+inauthor:Cervantes, because URLEncoder turns spaces into
				// "+". With every field empty, q is left blank.
				if (query.Title != null && !query.Title.isEmpty()) {
					sbQuery.append("intitle:").append(encodeParam(query.Title));
				}
				if (query.Author != null && !query.Author.isEmpty()) {
					if (sbQuery.length() > 0) sbQuery.append("+");
					sbQuery.append("inauthor:").append(encodeParam(query.Author));
				}
				if (query.ISBN != null && !query.ISBN.isEmpty()) {
					if (sbQuery.length() > 0) sbQuery.append("+");
					sbQuery.append("isbn:").append(encodeParam(query.ISBN));
				}

	    		// The query text is already encoded, so it is inserted verbatim.
	    		URL url = new URL(String.format(bookSearchString, sbQuery.toString(), query.getMaxResults(), query.getStartIndex(), GoogleAccessKeyId));
	    		
	    		urlConnection = (HttpURLConnection) url.openConnection();    	
	    		urlConnection.setConnectTimeout(10000);
	    		// getResponseCode sends the request; any non-200 status adds nothing, and its body
	    		// is never read.
	    		if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
	    			in = new BufferedInputStream(urlConnection.getInputStream());
	    			lstBooks.addAll(JSONBookParser.ConvertToBookItems(convertStreamToString(in)));
	    		}
			}
			catch (Exception ex) {
				// A failed query simply contributes no results
			}
	    	finally {
	    		if (in != null) {
					try {
						in.close();
					}
					catch (IOException ex) {
						ex.printStackTrace();
					}
				}
	    		if (urlConnection != null) urlConnection.disconnect();
	    	}
		}
		// Empty when no params are passed or every query fails.
		return lstBooks;
	}
	
    /**
     * Form-encodes the value as UTF-8; if that encoding is rejected, the raw input is returned
     * unchanged.
     */
    private static String encodeParam(String param) {
    	String encoded = param;
    	try {
    		encoded = URLEncoder.encode(param, "UTF8");	
    	}
    	catch (UnsupportedEncodingException ex) {
    		ex.printStackTrace();
    	}
    	
    	return encoded;
    }
    
    /**
     * Reads the whole stream line by line with InputStreamReader's default charset and appends
     * "\n" after each line; an IOException keeps whatever text was read before it.
     */
    private static String convertStreamToString(InputStream is) {
    	BufferedReader reader = null;
    	StringBuilder sb = new StringBuilder();
    	String line;
    	
    	try {
			reader = new BufferedReader(new InputStreamReader(is));
			while ((line = reader.readLine()) != null) {
				sb.append(String.format("%s\n", line));
			}
    	}
    	catch(IOException ioEx) {
    		ioEx.printStackTrace();
    	}
    	finally {
    		if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException ioEx) {
					ioEx.printStackTrace();
				}
			}
    	}
    	return sb.toString();
    }
	
	/**
	 * Runs on the UI thread after doInBackground and forwards its list, which may be empty, to the
	 * delegate.
	 */
	@Override
	public void onPostExecute(ArrayList<BookDTO> result) {
		delegate.processFinish(result);
	}
}
