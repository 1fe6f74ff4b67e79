/*
 * Downloads one image in the background, decodes it downsampled from its declared Width and
 * Height, and hands the bitmap and the requested link to an IBitmapAsync on the UI thread. The
 * link is kept in a field between doInBackground and onPostExecute so the receiver can match the
 * result to its request, and any failure yields a null bitmap.
 */
package com.vellevel.apps.mislibros.imageproviders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.vellevel.apps.mislibros.bookproviders.IBitmapAsync;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageResolver extends AsyncTask<ImageDTO, Void, Bitmap> {
    private IBitmapAsync delegate;
    private String thumbnailURI;

    public ImageResolver(IBitmapAsync delegate) {
        this.delegate = delegate;
    }

    @Override
    protected Bitmap doInBackground(ImageDTO... imgs) {
        Bitmap thumb = null;
        // Anything but exactly one ImageDTO returns null without a request, which leaves
        // thumbnailURI null for onPostExecute.
        if (imgs == null || imgs.length != 1)
            return thumb;

        thumbnailURI = imgs[0].Link;
        HttpURLConnection urlConnection = null;
        BufferedInputStream inputStream = null;

        try {
            URL url = new URL(thumbnailURI);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Only the connect phase is bounded, at ten seconds.
            urlConnection.setConnectTimeout(10 * 1000);
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || urlConnection.getResponseCode() == -1) {
                inputStream = new BufferedInputStream(urlConnection.getInputStream());
                // The DTO's declared sizes pick the sample size before the stream is read.
                thumb = getSafeBitmap(inputStream, imgs[0]);
            }
        } catch (Exception e) {
            // Malformed links, network errors and decode errors all end here as a null bitmap.
            thumb = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return thumb;
    }

    // Downsamples by powers of two while both halved dimensions stay at or above the threshold
    private static Bitmap getSafeBitmap(BufferedInputStream inputStream, ImageDTO image) throws IOException {
        int threshold = 230;
        int scale = 1;

        // Example: 1000x800 halves to 500 and 400, both at least 230, so scale becomes 2; the next
        // halves are 250 and 200, which fail, so scale stays 2. Sizes of 0 keep scale 1.
        while (image.Width / scale / 2 >= threshold && image.Height / scale / 2 >= threshold)
            scale *= 2;

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = scale;
        return BitmapFactory.decodeStream(inputStream, null, o);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        delegate.processFinish(result, thumbnailURI);
    }
}
