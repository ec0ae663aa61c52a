package com.ixririx.ipjh.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import z6.c_2;
import z6.d_2;

/**
 * Loads the first URL synchronously in the background and puts it into the view on the main
 * thread. Only urls[0] is used; an empty varargs array throws.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView imageView;
    Bitmap bitmap = null;

    public DownloadImageTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        bitmap = d_2.j().p(urldisplay,
                new c_2.b_2()
                        .x(true)
                        .v(true)
                        .u(true)
                        .t()
        );


        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (bitmap != null) {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // Writes a JPEG at 50 quality into a buffer that is never read; the view gets the
            // original bitmap.
            result.compress(Bitmap.CompressFormat.JPEG, 50, bao);
            imageView.setImageBitmap(result);
        }
    }
}
