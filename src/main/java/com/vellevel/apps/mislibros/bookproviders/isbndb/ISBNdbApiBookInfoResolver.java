/*
 * Runs ISBNdb book searches in the background for one or more QueryParams and delivers the merged
 * BookDTO list to an IBookAsync callback when done. For each query, doInBackground joins title,
 * author and ISBN into one free-text q value and adds a page parameter past the first page. It
 * puts key and query into the URL template and issues a GET. A 200 body is read to text by
 * convertStreamToString and parsed by the isbndb JSONBookParser. Results accumulate across
 * queries, and onPostExecute passes the list to the delegate.
 */
package com.vellevel.apps.mislibros.bookproviders.isbndb;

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

public class ISBNdbApiBookInfoResolver extends AsyncTask<QueryParams, Void, ArrayList<BookDTO>> {
	
	/**
	 * Set once by the constructor and used only in onPostExecute.
	 */
	private IBookAsync delegate = null;
	
	/**
	 * The key fills the first placeholder and the query the second; the query slot also carries
	 * the "&p=" page parameter when one is added.
	 */
	private static final String APISearchString = "http://isbndb.com/api/v2/json/%s/books?q=%s";
	private static final String APIKey = "YOUR_ISBNDB_API_KEY";
	
	public ISBNdbApiBookInfoResolver(IBookAsync asyncResponse) {
		delegate = asyncResponse;
	}

	@Override
	public ArrayList<BookDTO> doInBackground(QueryParams... params) {
		ArrayList<BookDTO> lstBooks = new ArrayList<BookDTO>();
		
		// Each query uses its own connection and stream, closed in finally, so a failure affects
		// only that query.
		for(QueryParams query : params) {
			HttpURLConnection urlConnection = null;
			InputStream in = null;
			try {
				StringBuilder sbQuery = new StringBuilder();
				// Unlike the Google search, terms carry no field prefixes; Title "Dune" and ISBN
				// "123" give q=Dune+123.
				if (query.Title != null && !query.Title.isEmpty()) {
					sbQuery.append(encodeParam(query.Title));
				}
				if (query.Author != null && !query.Author.isEmpty()) {
					if (sbQuery.length() > 0) sbQuery.append("+");
					sbQuery.append(encodeParam(query.Author));
				}
				if (query.ISBN != null && !query.ISBN.isEmpty()) {
					if (sbQuery.length() > 0) sbQuery.append("+");
					sbQuery.append(encodeParam(query.ISBN));
				}
				// Page 1 or below sends no p, leaving the server's first page; page 3 with Title
				// "Dune" gives q=Dune&p=3.
				if (query.getPageNum() > 1) {
					sbQuery.append("&p=").append(query.getPageNum());
				}
				
	    		URL url = new URL(String.format(APISearchString, APIKey, sbQuery.toString()));
	    		
	    		urlConnection = (HttpURLConnection) url.openConnection();   
	    		urlConnection.setConnectTimeout(10000);
	    		// The request is sent here; only a 200 response is read and parsed.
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
		return lstBooks;
	}
	
    /**
     * Form-encodes the value as UTF-8, falling back to the raw input if that encoding is rejected.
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
     * Reads the stream line by line with the default charset, as in the Google resolver, but
     * strips every U+FFFD replacement character. InputStreamReader emits U+FFFD for bytes it
     * cannot decode, so such bytes vanish from the text handed to the parser.
     */
    private static String convertStreamToString(InputStream is) {
    	BufferedReader reader = null;
    	StringBuilder sb = new StringBuilder();
    	String line;
    	
    	try {
			reader = new BufferedReader(new InputStreamReader(is));
			while ((line = reader.readLine()) != null) {
				sb.append(String.format("%s\n", line.replaceAll("\uFFFD", "")));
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
	 * Runs on the UI thread and forwards the possibly empty list to the delegate.
	 */
	@Override
	public void onPostExecute(ArrayList<BookDTO> result) {
		delegate.processFinish(result);
	}
}
