/*
 * Converts an ISBNdb JSON search response into BookDTO objects, one for each object in the root
 * "data" array. Each field is read in its own try block, so a missing key leaves only that field
 * unset. Unparseable text, a missing "data" array or any other failure outside those blocks
 * returns the books collected so far.
 */
package com.vellevel.apps.mislibros.bookproviders.isbndb;

import com.vellevel.apps.mislibros.bookproviders.BookDTO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONBookParser {
	static ArrayList<BookDTO> ConvertToBookItems(String rawBooks) {
		ArrayList<BookDTO> lstBooks = new ArrayList<BookDTO>();
		
		try {
			if (rawBooks != null && rawBooks.length() > 0) {
		        JSONObject jsonRoot = new JSONObject(rawBooks);
		        // Without a "data" array this throws, and the method returns an empty list.
		        JSONArray jsonBooks = jsonRoot.getJSONArray("data");
		        JSONObject jsonBook;
		        JSONObject jsonString;
		        
		        if(jsonBooks != null) {
			        for (int i = 0; i < jsonBooks.length(); i++) {
			        	jsonBook = jsonBooks.getJSONObject(i);
			            if (jsonBook != null) {
			            	// Build Book Item
		                    BookDTO book = new BookDTO();
		                    
		            		// Every book is tagged with the provider name.
		            		book.Copyright = "ISBNdb";
		                    
		                    try {
		                    	book.Title = jsonBook.getString("title");
		                    }
		                    catch (JSONException noTitleEx) { }

		                    try {
		                    	JSONArray jsonAuthors = jsonBook.getJSONArray("author_data");
		                    	if (jsonAuthors != null) {
		                    		// Author becomes "" as soon as author_data exists, so an empty
		                    		// array yields "" rather than null. Names are joined with ",
		                    		// ": [{"name":"Ann"},{"name":"Bo"}] gives "Ann, Bo". An entry
		                    		// without "name" throws and drops the later authors, keeping
		                    		// those already joined.
		                    		book.Author = "";
		                    		for (int j = 0; j < jsonAuthors.length(); j++) {
		                    			jsonString = jsonAuthors.getJSONObject(j);
		                    			String authorName = jsonString.getString("name");
		                    			if (authorName != null) {
		                    				if (!book.Author.isEmpty()) book.Author = book.Author.concat(", ");
		                    				book.Author = book.Author.concat(authorName);
		                    			}
		                    		}
		                    	}
		                    }
		                    catch (JSONException noAuthorsEx) { }
		                    
		                    try {
		                    	book.Description = jsonBook.getString("summary");
		                    }
		                    catch (JSONException noDescriptionEx) { }
		                    
		                    try {
		                    	// A non-empty book_id is appended to the site's book path to form
		                    	// the detail page address.
		                    	String book_key = jsonBook.getString("book_id");
		                    	if (book_key != null && !book_key.isEmpty()) 
		                    		book.DetailPageURL = String.format("http://isbndb.com/book/%s", book_key);
		                    }
		                    catch(JSONException noLinkEx) { }

		            		// Added even when no optional field was found.
		            		lstBooks.add(book);
			            }
			        }
		        }
			 }
		}
		catch (Exception ex) {}
		return lstBooks;
	}
}
