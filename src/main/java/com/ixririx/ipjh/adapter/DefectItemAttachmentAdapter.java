/*
 * Shows a defect item's attachments in a RecyclerView grid: image formats load through Glide,
 * video formats show one frame as a thumbnail, and any other format gets a fixed icon. Each bind
 * resets the row to a loading state, and the Glide listener reveals the remove button once the
 * picture is ready. A tap on remove only forwards the attachment and the holder's current position
 * to the OnRemoveAttachmentListener. Removing the attachment from the list and notifying the
 * adapter are left to that listener.
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.GlideException;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.Attachment;

import java.util.ArrayList;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.DataSource;

public class DefectItemAttachmentAdapter extends RecyclerView.Adapter<DefectItemAttachmentAdapter.ViewHolder> {
    private static final String TAG = DefectItemAttachmentAdapter.class.getSimpleName();
    private Context context;
    private ArrayList<Attachment> attachments;
    /**
     * Set through setOnRemoveAttachmentListener; it must be set before any remove button is
     * tapped, because notifyRemove calls it directly.
     */
    private OnRemoveAttachmentListener listener;

    public DefectItemAttachmentAdapter(Context context, ArrayList<Attachment> attachments) {
        this.context     = context;
        // The list is held by reference, so changes the caller makes show up once the adapter is
        // notified.
        this.attachments = attachments;
    }

    private void notifyRemove(Attachment attachment, DefectItemAttachmentAdapter.ViewHolder holder, View view) {
        // getAdapterPosition is read at tap time, so it reflects moves since binding, and it can
        // be RecyclerView.NO_POSITION (-1).
        listener.onRemove(attachment, holder.getAdapterPosition());
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    public void setOnRemoveAttachmentListener(OnRemoveAttachmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull DefectItemAttachmentAdapter.ViewHolder viewHolder, int position) {
        Attachment attachment = attachments.get(position);
        String     format     = attachment.getFormat();

        // Holders are recycled, so each bind hides the remove button and shows the loading bar
        // before loading.
        viewHolder.removeView.setVisibility(View.GONE);
        viewHolder.loadingBar.setVisibility(View.VISIBLE);

        // Formats match case-insensitively, so JPG and jpg both load as images.
        if (format.equalsIgnoreCase("png") || format.equalsIgnoreCase("pneg") ||
            format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg")) {
            viewHolder.photoView.setVisibility(View.VISIBLE);
            viewHolder.videoView.setVisibility(View.GONE);

            try {
                Glide.with(context)
                           .load(attachment.getLink())
                           .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    // Returning true marks the failure as handled, so Glide does
                                    // not pass it to the target; the bar stays visible and the
                                    // remove button stays hidden.
                                    return true;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    viewHolder.removeView.setVisibility(View.VISIBLE);
                                    viewHolder.loadingBar.setVisibility(View.GONE);
                                    // Returning false lets Glide still set the drawable into
                                    // photoView.
                                    return false;
                                }
                           })
                           .into(viewHolder.photoView);
            } catch (Exception e) {
                Log.d(TAG, "exception", e);
            }
        } else if (
            format.equalsIgnoreCase("avi") ||
            format.equalsIgnoreCase("flv") ||
            format.equalsIgnoreCase("wmv") ||
            format.equalsIgnoreCase("mov") ||
            format.equalsIgnoreCase("mp4")) {
            // The thumbnail goes into the ImageView, so the VideoView stays hidden for videos too.
            viewHolder.photoView.setVisibility(View.VISIBLE);
            viewHolder.videoView.setVisibility(View.GONE);

            try {
                // Thumbnail taken from the video frame at 100 microseconds
                final RequestOptions   options  = new RequestOptions().frame(100L);

                // asBitmap makes Glide decode the frame chosen by options into a Bitmap for
                // photoView.
                Glide.with(context)
                           .asBitmap()
                           .load(attachment.getLink())
                           .apply(options)
                           .listener(new RequestListener<Bitmap>() {
                               @Override
                               public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    // Unlike the image branch, returning false passes the failure
                                    // on to the target.
                                    return false;
                               }

                               @Override
                               public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                   viewHolder.removeView.setVisibility(View.VISIBLE);
                                   viewHolder.loadingBar.setVisibility(View.GONE);

                                   return false;
                               }
                           })
                           .into(viewHolder.photoView);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
        } else {
            // No load runs here, so the row keeps its reset state: bar visible, remove button
            // hidden.
            viewHolder.photoView.setImageResource(R.drawable.resources_other);
        }

        // Set on every bind, so a click uses this bind's attachment and holder.
        viewHolder.removeView.setOnClickListener(view -> notifyRemove(attachment, viewHolder, view));
    }

    @NonNull
    @Override
    public DefectItemAttachmentAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row its layout parameters and leaves
        // attaching to RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.grid_item_photo_video, parent, false);

        return new DefectItemAttachmentAdapter.ViewHolder(view);
    }

    /**
     * Child views are found once per created holder and reused across binds.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView    photoView;
        public VideoView    videoView;
        public ImageView    removeView;
        public ProgressBar  loadingBar;

        public ViewHolder(@NonNull View view) {
            super(view);

            photoView   = (ImageView) view.findViewById(R.id.img_photo);
            removeView  = (ImageView) view.findViewById(R.id.img_remove);
            videoView   = (VideoView) view.findViewById(R.id.vv_video);
            loadingBar  = (ProgressBar) view.findViewById(R.id.pb_loading);
        }
    }

    /**
     * Receives the tapped attachment and its adapter position at the time of the tap.
     */
    public interface OnRemoveAttachmentListener {
        void onRemove(Attachment attachment, int position);
    }
}
