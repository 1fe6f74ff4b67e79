package com.vellevel.apps.mislibros.bookproviders.openlibrary;

import com.vellevel.apps.mislibros.bookproviders.BookDTO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONBookParser {

    /**
     * Returns an empty list for null or empty input, or when the body is not a JSON object or has
     * no "docs" array. The outer catch turns any such failure into the list built so far.
     */
    static ArrayList<BookDTO> ConvertToBookItems(String rawBooks) {
        ArrayList<BookDTO> books = new ArrayList<>();

        if (rawBooks != null) {
            try {
                if (rawBooks.length() > 0) {
                    JSONObject feedObject = new JSONObject(rawBooks);

                    JSONArray bookArray = feedObject.getJSONArray("docs");
                    if (bookArray != null) {
                        for (int i = 0; i < bookArray.length(); i++) {
                            JSONObject bookObject = bookArray.getJSONObject(i);
                            if (bookObject != null) {
                                BookDTO book = new BookDTO();
                                book.Copyright = "Open Library";

                                try {
                                    book.Title = bookObject.getString("title");
                                } catch (JSONException e) { }

                                try {
                                    JSONArray authorsArray = bookObject.getJSONArray("author_name");
                                    if (authorsArray != null) {
                                        // join writes each name in JSON form with its double
                                        // quotes, so author_name ["Ana","Luis"] first becomes
                                        // "Ana", "Luis" with the quotes kept; the replace then
                                        // removes them to give Ana, Luis.
                                        book.Author = authorsArray.join(", ").replace("\"","");
                                    }
                                } catch (JSONException e) { }

                                try {
                                    String cover_edition_key = bookObject.getString("cover_edition_key");
                                    if (cover_edition_key!= null && !cover_edition_key.isEmpty()) {
                                        // Builds the medium-size cover path from the fixed host,
                                        // "olid" and size "M", so cover_edition_key OL1M ends in
                                        // /b/olid/OL1M-M.jpg.
                                        book.ThumbnailURL = String.format("http://covers.openlibrary.org/b/%s/%s-%s.jpg", "olid", cover_edition_key, "M");
                                    }
                                } catch (JSONException e) { }

                                try {
                                    String book_key = bookObject.getString("key");
                                    if (book_key != null && !book_key.isEmpty()) {
                                        // The key is placed straight after the host. A key without
                                        // a leading slash, such as works/OL1W, becomes /works/OL1W
                                        // before formatting, so it does not run into the host
                                        // name.
                                        if (!book_key.startsWith("/")) {
                                            book_key = "/" + book_key;
                                        }
                                        book.DetailPageURL = String.format("https://openlibrary.org%s", book_key);
                                    }
                                } catch (JSONException e) { }

                                books.add(book);
                            }
                        }
                    }
                }
            } catch (Exception e) { }
        }
        return books;
    }
}
