/*
 * One image result: link, pixel size, height-over-width ratio, and decoded bitmap.
 */
package com.vellevel.apps.mislibros.imageproviders;

import android.graphics.Bitmap;

public class ImageDTO {
    public String Link;
    public int Width, Height;
    public double AspectRatio;
    public Bitmap Image;
}
