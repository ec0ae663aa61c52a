/*
 * Shows a list of Bitmaps in a RecyclerView, each in one ImageView, and reports the tapped Bitmap
 * to an OnImageClickListener. The adapter keeps the caller's list itself and reads it both when
 * binding and when a tap arrives, so binding and clicks always reflect that same list.
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;

import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

    private LayoutInflater inflater;
    private List<Bitmap> images;
    private OnImageClickListener listener;

    public ImageAdapter (Context ctx, List<Bitmap> list) {
        inflater = LayoutInflater.from(ctx);
        images = list;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        public ViewHolder (View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.fragment_photo_edit_image_iv);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener receives the Bitmap object at the tapped position; taps are
                        // ignored until setOnImageClickListener has been called.
                        listener.onImageClick(images.get(getAdapterPosition()));
                    }
                }
            });
        }

    }

    @NonNull
    @Override
    public ImageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.fragment_photo_edit_image_item_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageAdapter.ViewHolder holder, int position) {
        // The Bitmap is set as is; no decoding, scaling or loading happens here.
        holder.imageView.setImageBitmap(images.get(position));
    }

    public void setOnImageClickListener (OnImageClickListener lis) {
        listener = lis;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public interface OnImageClickListener {
        void onImageClick(Bitmap source);
    }
}
