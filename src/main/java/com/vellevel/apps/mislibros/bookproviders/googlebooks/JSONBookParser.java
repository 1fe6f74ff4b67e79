/*
 * Turns a Google Books volumes-search JSON response into BookDTO objects, one for each entry of
 * the root "items" array that carries a "volumeInfo" object. Each book field is read in its own
 * try block, so a missing key leaves only that field unset. Any JSONException outside those blocks
 * ends parsing and returns the books built up to that point. This includes unparseable text, a
 * missing "items" array or an item without volumeInfo.
 */
package com.vellevel.apps.mislibros.bookproviders.googlebooks;

import com.vellevel.apps.mislibros.bookproviders.BookDTO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONBookParser {
	/**
	 * Package-private and static; always returns a list, never null.
	 */
	static ArrayList<BookDTO> ConvertToBookItems(String rawBooks) {
		ArrayList<BookDTO> lstBooks = new ArrayList<BookDTO>();
		
		try {
			if (rawBooks != null && rawBooks.length() > 0) {
		        JSONObject jsonRoot = new JSONObject(rawBooks);
		        // A response without "items", as when nothing matched, throws here and yields an
		        // empty list.
		        JSONArray jsonBooks = jsonRoot.getJSONArray("items");
		        JSONObject jsonBook;
		        JSONObject jsonVolInfo;
		        JSONObject jsonImageInfo;
		        JSONArray jsonAuthors;
		        
		        if(jsonBooks != null) {
			        for (int i = 0; i < jsonBooks.length(); i++) {
			        	jsonBook = jsonBooks.getJSONObject(i);
			            if (jsonBook != null) {
			            	// Build Book Item
			            	jsonVolInfo = jsonBook.getJSONObject("volumeInfo");
			            	if (jsonVolInfo != null) {
			                    BookDTO book = new BookDTO();
			                    
			            		// Every book is tagged with the provider name, whatever other
			            		// fields are found.
			            		book.Copyright = "Google Books";
			                    
			                    try {
			                    	book.Title = jsonVolInfo.getString("title");
			                    }
			                    catch (JSONException noTitleEx) { }

			                    try {
			                    	// join quotes each string, so ["Ann","Bo"] becomes "Ann", "Bo"
			                    	// with quotes; the replace strips them to Ann, Bo, along with
			                    	// any quote inside a name.
			                    	jsonAuthors = jsonVolInfo.getJSONArray("authors");
			                    	if (jsonAuthors != null) {
			                    		book.Author = jsonAuthors.join(", ").replace("\"", "");
			                    	}
			                    }
			                    catch (JSONException noAuthorsEx) { }
			                    
			                    try {
			                    	book.Description = jsonVolInfo.getString("description");
			                    }
			                    catch (JSONException noDescriptionEx) { }
			                    
			                    try {
			                    	// The thumbnail needs both the imageLinks object and its
			                    	// thumbnail key; if imageLinks is absent, the thumbnail is
			                    	// skipped.
			                    	jsonImageInfo = jsonVolInfo.getJSONObject("imageLinks");
			                    	book.ThumbnailURL = jsonImageInfo.getString("thumbnail");
			                    }
			                    catch (JSONException noImageEx) { }
			                    
			                    try {
			                    	book.PreviewPageURL = jsonVolInfo.getString("previewLink");
			                    }
			                    catch (JSONException noPreviewEx) { }
			                    
			                    try {
			                    	book.DetailPageURL = jsonVolInfo.getString("infoLink");
			                    }
			                    catch(JSONException noLinkEx) { }
			                    // canonicalVolumeLink is only a fallback, used when infoLink was
			                    // absent or empty.
			                    try {
			                    	if (book.DetailPageURL == null || book.DetailPageURL.isEmpty())
			                    		book.DetailPageURL = jsonVolInfo.getString("canonicalVolumeLink");
			                    }
			                    catch(JSONException noLinkEx) { }
	
			            		lstBooks.add(book);
			            	}		            	
			            }
			        }
		        }
			 }
		}
		catch (Exception ex) {}
		return lstBooks;
	}
}
