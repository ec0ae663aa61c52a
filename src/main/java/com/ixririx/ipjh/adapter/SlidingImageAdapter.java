/*
 * Pages through a list of bitmaps already in memory, showing each full size in a TouchImageView.
 * Each page view is made in instantiateItem, used as its own key and removed in destroyItem. The
 * dialog and context are only stored. Adapter state is neither saved nor restored, so the pager
 * rebuilds pages from the list after recreation.
 */
package com.ixririx.ipjh.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.helper.TouchImageView;

import java.util.ArrayList;

/**
 * Adapter to bind the image slider into the view
 */
public class SlidingImageAdapter extends PagerAdapter {


    private ArrayList<Bitmap> bitmaps;
    private LayoutInflater inflater;
    private Context context;
    private Dialog dialog;

    public SlidingImageAdapter(Context context,
                               ArrayList<Bitmap> IMAGES, Dialog dialog) {
        this.context = context;
        this.bitmaps = IMAGES;
        inflater = LayoutInflater.from(context);
        this.dialog = dialog;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);

    }

    @Override
    public int getCount() {
        return bitmaps.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View imageLayout = inflater.inflate(R.layout.sliding_images, container,
                false);
        TouchImageView imageView = imageLayout.findViewById(R.id.image);

        // Bitmaps are set directly, so no loading, caching or placeholder is involved; the list
        // must stay in memory while pages show.
        imageView.setImageBitmap(bitmaps.get(position));
        // Added at index 0, and the same view is returned as the page key.
        container.addView(imageLayout, 0);

        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }


    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        // Returning null with an empty restoreState means no adapter state survives a
        // configuration change.
        return null;
    }

}
