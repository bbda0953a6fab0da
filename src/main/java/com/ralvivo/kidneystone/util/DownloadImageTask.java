/*
 * Downloads an image from the first given URL off the main thread and sets it on an ImageView when
 * done.
 */
package com.ralvivo.kidneystone.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import timber.log.Timber;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    public ImageView bmImage;

    public DownloadImageTask(ImageView bmImage) {
        this.bmImage = bmImage;
    }

    @Override
    public Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        Bitmap bitmap = null;
        try (InputStream in = new URL(urldisplay).openStream()) {
            // decodeStream returns null for data it cannot decode; a network error also leaves the
            // bitmap null.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Timber.e(e);
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void onPostExecute(Bitmap result) {
        // A null result clears the view's image, and the view reference is dropped afterwards.
        bmImage.setImageBitmap(result);
        this.bmImage = null;
    }
}
