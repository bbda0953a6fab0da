/*
 * Writes a 12×7 PNG to a temporary file, passes its file URI to DownloadImageTask for a new
 * ImageView, waits until the view holds a drawable, and checks that the bitmap shown has the
 * file's width and height.
 */
package com.ralvivo.kidneystone.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.ralvivo.kidneystone.TestHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** DownloadImageTask fetches the image at a URL into its ImageView. */
@RunWith(RobolectricTestRunner.class)
public class DownloadImageTaskTest {

    @Test
    public void putsImageFoundAtUrlIntoView() throws Exception {
        File png = File.createTempFile("avatar", ".png");
        png.deleteOnExit();
        try (OutputStream out = new FileOutputStream(png)) {
            // Width and height differ (12 and 7), so a swapped or resized bitmap fails the two
            // size assertions.
            Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView view = new ImageView(TestHost.boot());

        new DownloadImageTask(view).execute(png.toURI().toString());
        // The task completes asynchronously, so the test polls for the drawable instead of reading
        // it right after execute.
        TestHost.waitUntil(() -> view.getDrawable() != null);

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(12, shown.getWidth());
        assertEquals(7, shown.getHeight());
    }
}
