/*
 * Shows development category tags as RecyclerView rows, each a single label read from a
 * PojoArrTagSelection. Each holder wires two taps to one onItemClickListener: the row reports
 * onItemClick with its position, and the label reports onTagClick with its TextView and position,
 * so the caller can restyle the tapped label. Missing labels are drawn as "-".
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.Object.PojoArrTagSelection;
import com.ixririx.ipjh.R;

import java.util.ArrayList;

public class DevelopmentListingCategoryAdapter extends RecyclerView.Adapter<DevelopmentListingCategoryAdapter.CategoryHolder> {

    private ArrayList<PojoArrTagSelection> tags;
    private onItemClickListener listener;
    private Context context;

    public DevelopmentListingCategoryAdapter (Context ctx, ArrayList<PojoArrTagSelection> tagList) {
        context = ctx;
        tags = tagList;
    }

    public class CategoryHolder extends RecyclerView.ViewHolder {

        public TextView nameText;

        public CategoryHolder (View view) {
            super(view);

            nameText = view.findViewById(R.id.tv_category_tag_name);

            // The label sits inside the row and has its own click listener, so taps on the text go
            // to onTagClick and only taps on the rest of the row reach onItemClick.
            view.setOnClickListener(view1 -> onRowClick(view1));
            nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        // Skips taps that land while the row has no adapter position, such as
                        // during removal or a data refresh.
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onTagClick(nameText, position);
                        }
                    }
                }
            });

        }

        private void onRowClick(View view) {
            if (listener != null) {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onItemClick(pos);
                }
            }
        }
    }

    @NonNull
    @Override
    public CategoryHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.item_development_category_tag, viewGroup, false);
        return new CategoryHolder(view);
    }

    public interface onItemClickListener {
        void onItemClick (int pos);
        void onTagClick (TextView tagName, int pos);
    }

    public void setOnItemClickListener (onItemClickListener lis) {
        listener = lis;
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryHolder holder, int i) {
        PojoArrTagSelection tag = tags.get(i);
        String tagName = tag.getLabel();

        // An empty label or the text "null" shows "-"; the text is set in both branches so a
        // recycled row never keeps an old label.
        if (TextUtils.isEmpty(tagName) || tagName.equalsIgnoreCase("null")) {
            holder.nameText.setText("-");
        } else {
            holder.nameText.setText(tagName);
        }
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }
}
