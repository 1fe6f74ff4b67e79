/*
 * Turns a search response's JSON into ImageDTO objects, one per entry of its "items" array. Each
 * takes the trimmed "link" and the width and height of the nested "image" object.
 */
package com.vellevel.apps.mislibros.imageproviders.googlesearch;

import com.vellevel.apps.mislibros.imageproviders.ImageDTO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONBookParser {
    static ArrayList<ImageDTO> GetImages(String input) {
        ArrayList<ImageDTO> images = new ArrayList<ImageDTO>();
        // Null or empty input returns an empty list. So does a response without "items", because
        // getJSONArray throws.
        if (input != null && input.length() > 0) {
            // Any parse failure stops processing and returns the images collected so far
            try {
                JSONObject jobj = new JSONObject(input);
                JSONArray items_array = jobj.getJSONArray("items");
                if (items_array != null) {
                    for (int i = 0; i < items_array.length(); i++) {
                        JSONObject item = items_array.getJSONObject(i);
                        if (item != null) {
                            ImageDTO image = new ImageDTO();
                            try {
                                // A missing or blank link leaves Link null, and the item is still
                                // added.
                                String link = item.getString("link");
                                if (link != null && !link.trim().isEmpty())
                                    image.Link = link.trim();
                            } catch (JSONException e) {
                            }
                            // An item without an "image" object keeps its sizes at 0, and the
                            // items after it are still read.
                            JSONObject imageJson = item.optJSONObject("image");
                            if (imageJson != null) {
                                try {
                                    // A missing or non-numeric width keeps 0, and the height is
                                    // handled the same way.
                                    image.Width = imageJson.getInt("width");
                                } catch (JSONException e) {
                                }
                                try {
                                    image.Height = imageJson.getInt("height");
                                } catch (JSONException e) {
                                }
                                // Example: width 400 and height 600 give 1.5, the height-per-width
                                // factor the adapter multiplies by the column width. With a width
                                // of 0, the double division gives Infinity or NaN instead of
                                // throwing.
                                if (image.Width != -1 && image.Height != -1)
                                    image.AspectRatio = (double)image.Height / (double)image.Width;
                            }
                            images.add(image);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
        return images;
    }
}
