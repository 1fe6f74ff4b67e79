package com.vellevel.apps.mislibros.bookproviders;

import android.graphics.Bitmap;

/**
 * One book found by an online provider. Copyright names the provider and decides which resolver
 * asks for the next page; the cover bitmap stays null until it has been downloaded from
 * ThumbnailURL.
 */
public class BookDTO {
    public String Title;
    public String Author;
    public String Description;
    public String ThumbnailURL;
    public String DetailPageURL;
    public String PreviewPageURL;
    public String Copyright;
    /**
     * Null until the cover download succeeds. The adapter then stores it here.
     */
    public Bitmap Thumbnail;
}
