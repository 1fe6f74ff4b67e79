package com.vellevel.apps.mislibros.bookproviders;

import android.graphics.Bitmap;

/**
 * Callback for a downloaded image; thumbURI is the link it was downloaded from, and the bitmap is
 * null when the download failed.
 */
public interface IBitmapAsync {
    /**
     * thumbURI lets the receiver tell which request a bitmap answers.
     */
    void processFinish(Bitmap output, String thumbURI);
}
