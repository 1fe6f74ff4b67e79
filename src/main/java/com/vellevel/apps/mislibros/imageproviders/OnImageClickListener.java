/*
 * Callback given the already loaded bitmap of an image the user tapped.
 */
package com.vellevel.apps.mislibros.imageproviders;

import android.graphics.Bitmap;

public interface OnImageClickListener {
    void onImageClick(Bitmap bitmap);
}
