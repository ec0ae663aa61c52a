package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.ViewImageViewPagerActivity;
import com.ixririx.ipjh.entity.Attachment;

import java.util.ArrayList;
import java.util.HashMap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.bumptech.glide.Glide;

/**
 * Adapter to bind the image slider into the view
 */
public class PromotionPhotosAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<Attachment> attachments;
    Bitmap bitmap;
    ImageLoader imageLoader = ImageLoader.getInstance();

    ArrayList<HashMap<String, Object>> imageMaps = new ArrayList<>();
    ArrayList<HashMap<String, Object>> imageUrls = new ArrayList<>();

    public PromotionPhotosAdapter(Context context, ArrayList<Attachment> attachments) {
        this.context = context;
        this.attachments = attachments;
        inflater = LayoutInflater.from(context);

        // Builds the list of image paths for the viewer before any page is shown.
        for(int i = 0; i < attachments.size(); i++){
            addImage(attachments.get(i).getLink());
        }
    }

    /**
     * Method to open the viewer for the clicked slider image
     *
     * @param currentPhotoPosition current position of the image being clicked
     * @param v image (view) being clicked
     */
    private void onImageClick(int currentPhotoPosition, View v) {
        int viewerPosition = currentPhotoPosition;
        for (int i = 0; i < currentPhotoPosition; i++) {
            if (attachments.get(i).getLink().isEmpty()) {
                viewerPosition--;
            }
        }
        openViewer(viewerPosition);
    }

    /**
     * Method to add images (paths / url) to arraylists
     *
     * @param path image paths / url
     */
    private void addImage(String path) {

        // Empty paths are skipped, so imageUrls can be shorter than attachments; onImageClick
        // maps the pager page to the matching viewer position.
        bitmap = null;

        if(!path.isEmpty()) {

            DisplayImageOptions option = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

            // The bitmap is loaded while the adapter is being built, once for each attachment.
            bitmap = imageLoader.loadImageSync(path, option);
            HashMap<String, Object> map = new HashMap<>();
            map.put("image", bitmap);
            imageMaps.add(map);

            HashMap<String, Object> map2 = new HashMap<>();
            map2.put("image", path);
            imageUrls.add(map2);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View view = inflater.inflate(R.layout.single_sliding_image, container, false);
        ImageView photoView = view.findViewById(R.id.iv_image);

        Attachment image = attachments.get(position);

        Glide.with(context)
                .load(image.getLink())
                .placeholder(R.drawable.icn_default_news)
                .into(photoView);

        // The lambda captures the page position that was bound, which is mapped to the start index
        // of the viewer.
        photoView.setOnClickListener(v -> PromotionPhotosAdapter.this.onImageClick(position, v));

        container.addView(view, 0);

        return view;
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
        return null;
    }

    /**
     * Method to open the image viewer activity
     *
     * @param position the initial position of the image viewer to be displayed
     */
    public void openViewer(int position){

        Intent i = new Intent(context, ViewImageViewPagerActivity.class);
        // The viewer gets the whole url list together with the index to open first.
        i.putExtra("images", imageUrls);
        i.putExtra("image_position", position);
        context.startActivity(i);

    }

}
