/*
 * Shows a list of news items as ViewPager pages. For each page, instantiateItem inflates the item
 * layout and loads the image through Picasso, falling back to a default drawable. It then fills
 * the subject, media name, date and message, writing "-" for any value that is empty or the
 * literal text "null". The inflated view is itself the page key: instantiateItem adds it to the
 * container and returns it, isViewFromObject matches it by equality, and destroyItem removes it.
 * The list is kept by reference, so the page count follows whatever the caller's list holds when
 * the pager asks.
 */
package com.ixririx.ipjh.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.ixririx.ipjh.Object.PojoNewsObject;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;

import java.util.List;

public class NewsViewPagerAdapter extends PagerAdapter {

    /**
     * Read by position in instantiateItem; the pager expects getCount to match it when it builds
     * pages.
     */
    private List<PojoNewsObject> newsList;
    private Context context;
    private LayoutInflater inflater;

    public NewsViewPagerAdapter(List<PojoNewsObject> listNewsData, Context context){
        this.newsList = listNewsData;
        this.context = context;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public int getCount() {
        return newsList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // True only for the exact view that instantiateItem returned for a page.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The inflater is fetched again for each page, so the field holds whatever the last call
        // set.
        inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_news, container, false);

        ImageView ivNewsImage = view.findViewById(R.id.iv_news);
        TextView tvNewsSubject = view.findViewById(R.id.tv_news_subject);
        TextView tvNewsDate = view.findViewById(R.id.tv_news_date);
        TextView tvNewsMsg = view.findViewById(R.id.tv_news_message);
        TextView tvMediaName = view.findViewById(R.id.tv_media_name);

        PojoNewsObject newsObj = newsList.get(position);

        String imageUrl = newsObj.getImageUrl();
        String newsSubject = newsObj.getSubject();
        String newsDate = newsObj.getDate();
        String newsMsg = newsObj.getMessage();
        String mediaName = newsObj.getMediaName();

        RequestCreator creator;

        // A missing URL and the string "null" both load the bundled default image, with no network
        // request.
        if (TextUtils.isEmpty(imageUrl) || imageUrl.equalsIgnoreCase("null")) {

            creator = Picasso.get()
                    .load(R.drawable.icn_default_news);

        } else {

            // The default drawable shows while the URL loads and stays if the load fails.
            creator = Picasso.get()
                    .load(imageUrl)
                    .placeholder(R.drawable.icn_default_news)
                    .error(R.drawable.icn_default_news);

        }

        // Picasso requires fit() or a resize before centerCrop(). fit() waits until the ImageView
        // has been measured and then scales the image to its bounds.
        creator
                .fit()
                .centerCrop()
                .into(ivNewsImage);

        if (TextUtils.isEmpty(newsSubject) || newsSubject.equalsIgnoreCase("null")) {
            tvNewsSubject.setText("-");
        } else {
            tvNewsSubject.setText(newsSubject);
        }

        if (TextUtils.isEmpty(mediaName) || mediaName.equalsIgnoreCase("null")) {
            tvMediaName.setText("-");
        } else {
            tvMediaName.setText(mediaName);
        }

        if (TextUtils.isEmpty(newsDate) || newsDate.equalsIgnoreCase("null")) {
            tvNewsDate.setText("-");
        } else {
            // The formatted date is wrapped in parentheses, giving "(" + formatDate(raw) + ")".
            // The missing-date case gets a bare "-" instead.
            String newDate = CommonUtilities.formatDate(newsDate);
            tvNewsDate.setText("(" + newDate + ")");
        }

        if (TextUtils.isEmpty(newsMsg) || newsMsg.equalsIgnoreCase("null")) {
            tvNewsMsg.setText("-");
        } else {
            tvNewsMsg.setText(newsMsg);
        }

        // The view is inserted at index 0 of the container, and the same view is returned as the
        // page key.
        container.addView(view, 0);
        return view;
    }

}
