package com.ixririx.ipjh.merchant;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.merchant_getset.Categoriesgetset;
import com.ixririx.ipjh.utils.CommonUtilities;

import java.util.ArrayList;

/**
 * Binds each store category to a cell of the explore screen's category strip: its image and name.
 */
public class AdapterCategoryGrid extends RecyclerView.Adapter<AdapterCategoryGrid.ViewHolder> {

    private final FragmentActivity activity;
    private final ArrayList<Categoriesgetset> categories;

    public AdapterCategoryGrid(FragmentActivity activity, ArrayList<Categoriesgetset> categories) {
        this.activity = activity;
        this.categories = categories;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_category_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Categoriesgetset category = categories.get(position);
        holder.nameView.setText(Html.fromHtml(category.getName()));
        // the same image path as the category store screen's header
        String path = CommonUtilities.merchantUrl + "/" + activity.getString(R.string.image_path) + category.getImage();
        Glide.with(activity).load(path).apply(new RequestOptions()).into(holder.imageView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView imageView;

        public ViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.categoryName);
            imageView = view.findViewById(R.id.categoryImage);
        }
    }
}
