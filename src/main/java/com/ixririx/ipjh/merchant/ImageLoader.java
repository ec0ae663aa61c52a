package com.ixririx.ipjh.merchant;

import android.content.Context;

/**
 * The store details screen's image loader; the screen loads its images with Glide and only makes
 * this one.
 */
public class ImageLoader {
    private final Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }
}
