/*
 * Shows a three-column grid of small bitmaps decoded from the photo_editor_photos resource array
 * and passes a tapped bitmap to the hosting PhotoEditorActivity. onCreate decodes every entry in
 * advance through decodeSampledBitmap, which measures each image and picks a power-of-two sample
 * size with calculateInSampleSize. onCreateView hands the finished list to an ImageAdapter, with
 * this fragment registered as its click listener.
 */
package com.ixririx.ipjh.fragment;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.PhotoEditorActivity;
import com.ixririx.ipjh.adapter.ImageAdapter;

import java.util.ArrayList;

public class ImageFragment extends Fragment implements ImageAdapter.OnImageClickListener {

    public RecyclerView recyclerView;
    private ArrayList<Bitmap> bitmaps;

    private PhotoEditorActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a PhotoEditorActivity; any other host throws
        // ClassCastException here.
        activity = (PhotoEditorActivity) getActivity();

        TypedArray array = getResources().obtainTypedArray(R.array.photo_editor_photos);
        bitmaps = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Each entry is decoded aiming at about 120 by 120 pixels; -1 is the fallback id for
            // an entry that holds no resource reference.
            bitmaps.add(decodeSampledBitmap(activity.getResources(), array.getResourceId(i, -1), 120, 120));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_photo_edit_image, container, false);
        recyclerView = view.findViewById(R.id.fragment_main_photo_edit_image_rv);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));

        ImageAdapter adapter = new ImageAdapter(activity, bitmaps);
        adapter.setOnImageClickListener(this);
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Finds the largest power of two that keeps both halved sides, divided by it, at or above the
     * request. For a 1000x800 image and 120x120, the halves are 500 and 400; sample 2 gives
     * 250/200, 4 gives 125/100, and 100 < 120 ends the loop, so 4 is returned and the decode is
     * 250x200. Images no larger than the request get 1.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public Bitmap decodeSampledBitmap(Resources res, int resID, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight; the flag must be switched off again
        // before the second pass returns pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resID, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(res, resID, options);
    }

    @Override
    public void onImageClick(Bitmap bitmap) {
        activity.onImageSelected(bitmap);
    }
}
