/*
 * Loads one image URL on a background thread with Universal Image Loader and sets the bitmap into
 * the given ImageView on the UI thread.
 */
package com.ixririx.ipjh.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView imageView;
    Bitmap bitmap = null;

    public DownloadImageTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        // loadImageSync blocks, which is why it runs here. It caches in memory and on disk and
        // applies the EXIF orientation.
        bitmap = ImageLoader.getInstance().loadImageSync(urldisplay,
                new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .build()
        );


        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A failed load leaves bitmap null, and the view keeps whatever image it already had.
        if (bitmap != null) {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            result.compress(Bitmap.CompressFormat.JPEG, 50, bao);
            imageView.setImageBitmap(result);
        }
    }
}
