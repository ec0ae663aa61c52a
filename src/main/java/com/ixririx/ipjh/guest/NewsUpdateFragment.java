/*
 * Fetches news items from the project web service on a background task and shows them one per page
 * in a ViewPager, with a page counter and a More button that opens the shown item's website in a
 * browser. onCreateView binds the views, then loadNews checks the network and the device before
 * starting getNewsTask. The task's background step fills newsList and success, which onPostExecute
 * reads on the UI thread to choose between the pager and the no-news layout. websiteUrl is shared
 * state: onPostExecute and the page-change listener write it, and openWebsite reads it when the
 * button is clicked.
 */
package com.ixririx.ipjh.guest;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixririx.ipjh.Object.PojoNewsObject;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.NewsViewPagerAdapter;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/*
 *  User Fragment to show this interface
 *  - This fragment will do the following:
 *  - Get and load news
 *  - Allow open news in browser
 * */

public class NewsUpdateFragment extends Fragment {
    /**
     * Log tag taken from the class name and used by the task's log calls.
     */
    private static final String TAG = NewsUpdateFragment.class.getSimpleName();

    private SessionManager sessionManager;

    // POJO Object
    private RequestParams requestParams = new RequestParams();
    /**
     * Results of the last request, written in doInBackground and read in onPostExecute; AsyncTask
     * makes the background writes visible to the UI-thread step that follows.
     */
    private HashMap<String, Object> response;
    /**
     * Boxed and set only from the response; Boolean.parseBoolean gives true just for the text
     * "true" in any case, so "1" or "yes" counts as failure.
     */
    private Boolean success;
    private String errorMessage;
    private JSONArray newsArray;
    /**
     * Holds the parsed items in server order; the pager adapter and the page-change listener both
     * index into this same list, so pager position i is newsList.get(i).
     */
    private ArrayList<PojoNewsObject> newsList;

    // View Pager
    private NewsViewPagerAdapter adapter;
    private Button moreButton;
    /**
     * Starts empty so the More button shows the toast until the first page has been shown.
     */
    private String websiteUrl = "";

    // Layouts
    private LinearLayout hasNewsLayout;
    /**
     * noNewsLayout is shown and hasNewsLayout hidden, with the page counters, when the request
     * fails or the UI update throws.
     */
    private RelativeLayout noNewsLayout;
    private LinearLayout pageCountersLayout;

    // TextViews
    private TextView onPageText, totalPagesText;

    // Views
    private ViewPager viewPager;

    // Variables
    private String userType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireActivity throws IllegalStateException if the fragment has no host at this point.
        sessionManager = new SessionManager(requireActivity().getApplicationContext());
        HashMap<String, String> user = sessionManager.getUserDetails();
        // The user type is read once from the session details; a missing key gives null.
        userType = user.get("usertype");
        // Initialize news list
        newsList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View root = inflater.inflate(R.layout.fragment_news_update_main, container, false);
        // Views must be bound before loadNews and setMoreButtonListener, since the listener goes
        // on moreButton and the task's onPostExecute writes to the bound views.
        bindViews(root);

         /*
            Function to get news from server
        */
        loadNews();

        /*
         *  OnClickListener on More Button
         * */
        setMoreButtonListener();


        return root;
    }

    /*
    // Bind all views
    */
    private void bindViews(View view) {
        viewPager = view.findViewById(R.id.vp_news);
        moreButton = view.findViewById(R.id.btn_more);
        hasNewsLayout = view.findViewById(R.id.ll_has_news);
        noNewsLayout = view.findViewById(R.id.rl_no_news);
        onPageText = view.findViewById(R.id.tv_vp_on_page);
        totalPagesText = view.findViewById(R.id.tv_vp_total_page);
        pageCountersLayout = view.findViewById(R.id.ll_page_counters);
    }

    /*
    // Function to get news from server
    */
    private void loadNews() {
        // The task starts only when both the network and device checks pass; otherwise any
        // progress dialog is dismissed and a message dialog is shown, and nothing retries the
        // load.
        if (CommonUtilities.isNetworkAvailable(requireActivity())) {
            // Check device compatibility
            Boolean compatible = CommonUtilities.isDeviceCompatible();
            if (compatible) {
                // Execute Task
                new getNewsTask().execute();
                // Cleared as soon as the task is queued, not when it finishes.
                CommonUtilities.pendingLogout = false;
            } else {
                String cs = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), cs, false);
            }
        } else {
            String notAvailable = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), notAvailable, false);
        }
    }

    /*
    //  This function is for more button
    */
    private void setMoreButtonListener() {
        // The method reference reads websiteUrl at click time, so it uses the URL of whichever
        // page is shown then.
        moreButton.setOnClickListener(this::openWebsite);
    }

    private void openWebsite(View view) {
        // Empty text and the literal text "null" in any case both count as no website, so a server
        // value of "NULL" shows the toast instead of opening a browser.
        if (!TextUtils.isEmpty(websiteUrl) && !websiteUrl.equalsIgnoreCase("null")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            // Uri.parse does not check the URL; when no installed app can handle it, startActivity
            // throws ActivityNotFoundException and the same toast is shown.
            browserIntent.setData(Uri.parse(websiteUrl));
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), "No website available", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Also shown before any news has loaded, because websiteUrl is only set once a page
            // is shown.
            Toast.makeText(getActivity(), "No website available", Toast.LENGTH_SHORT).show();
        }

    }

    /*
        // Accessing function to show news
    */

    private class getNewsTask extends AsyncTask<Void, Void, Void> {
        /**
         * One WebService per task instance; an AsyncTask can only be executed once, so each load
         * creates a new task and with it a new service.
         */
        WebService webService = new WebService();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before the request; onPostExecute dismisses it only when the
            // fragment is still added.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            /*
                API function for get news
            */
            requestParams = new RequestParams();
            // Fresh params and a fresh list on every run, so a second load does not append to the
            // items of the first.
            newsList = new ArrayList<>();
                requestParams.put("sAction", "getProjectNews2");
                requestParams.put("sApplication", "ANDROID");
                requestParams.put("sProject", "PJH");

            // Blocking call on the background thread; its map is read for "success", "error" and,
            // on success, "data".
            response = webService.invokeProjectService(requestParams);
            // Objects.requireNonNull throws NullPointerException when the map lacks "success" or
            // "error", and nothing in doInBackground catches it.
            success = Boolean.parseBoolean(Objects.requireNonNull(response.get("success")).toString());
            errorMessage = Objects.requireNonNull(response.get("error")).toString();
            Log.d("RESPONSE", String.valueOf(response));
            if (success) {
                try {
                    // The data value is turned back into text and parsed as a JSON array, one
                    // object per news item.
                    newsArray = new JSONArray(Objects.requireNonNull(response.get("data")).toString());

                    for (int i = 0; i < newsArray.length(); i++) {
                        JSONObject jsonObject = newsArray.getJSONObject(i);
                        // optString returns an empty string for a missing key, so none of these
                        // fields is null.
                        String iNewsId = jsonObject.optString("iNewsId");
                        String subject = jsonObject.optString("subject");
                        String message = jsonObject.optString("message");
                        String mediaName = jsonObject.optString("mediaName");
                        String website = jsonObject.optString("website");
                        String date = jsonObject.optString("date");
                        String attachment = jsonObject.optString("ATTACHMENT");

                        String img = "";

                        // ATTACHMENT holds a JSON array encoded as text; with three entries img
                        // ends as the third link, and an empty array leaves img an empty string.
                        if (!TextUtils.isEmpty(attachment) && !attachment.equalsIgnoreCase("null")) {
                            // Keep the link of the last attachment
                            JSONArray attachmentArray = new JSONArray(attachment);
                            for (int ia = 0; ia < attachmentArray.length(); ia++) {
                                JSONObject attachmentObject = attachmentArray.getJSONObject(ia);
                                String attachmentLink = attachmentObject.optString("attachmentLink");

                                img = attachmentLink;
                            }
                        }

                        PojoNewsObject descCat = new PojoNewsObject(
                                iNewsId,
                                subject,
                                message,
                                website,
                                mediaName,
                                date,
                                img);
                        newsList.add(descCat);
                    }
                } catch (Exception e) {
                    // A parse error stops the whole loop but keeps the items added before it: if
                    // item 3 of 5 fails, newsList holds 2 entries and success stays true.
                    Log.e(TAG, "doInBackground: " + e.getMessage());
                }

                Log.d(TAG, "registration Success");
            } else {
                // Error occured, stop loading
                CommonUtilities.dismissProgressDialog();
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The UI update only runs when isAdded() is true.
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                try {
                    // Success?
                    if (success) {
                        // When success is true but the list is empty, the layouts keep their
                        // inflated visibility and websiteUrl stays empty.
                        if (newsList != null && !newsList.isEmpty()) {
                            // Init Pager Adapter
                            adapter = new NewsViewPagerAdapter(newsList, getActivity());
                            // Set Pager Adapter to view pager
                            viewPager.setAdapter(adapter);
                            // The total is the list size, so 4 items show "4" beside the current
                            // page number.
                            totalPagesText.setText(String.valueOf(newsList.size()));
                            // Show page counter layout
                            pageCountersLayout.setVisibility(View.VISIBLE);

                            // The listener keeps websiteUrl and the page counter in step with the
                            // pager; it is not called for the page shown first, which is why the
                            // lines after it set both directly.
                            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int i, float v, int i1) {

                                }

                                @Override
                                public void onPageScrollStateChanged(int i) {

                                }

                                @Override
                                public void onPageSelected(int i) {
                                    // Positions are zero-based: selecting position 2 shows "3" and
                                    // takes the website of the third item.
                                    PojoNewsObject newsObject = newsList.get(i);
                                    websiteUrl = newsObject.getWebsite();
                                    onPageText.setText(String.valueOf(i + 1));
                                }
                            });
                            // A freshly set adapter starts at position 0, so the first item's
                            // website and "1" are shown.
                            int current = viewPager.getCurrentItem();
                            websiteUrl = newsList.get(current).getWebsite();
                            onPageText.setText(String.valueOf(current + 1));
                        }
                    } else {
                        // Show no news layout
                        noNewsLayout.setVisibility(View.VISIBLE);
                        // Hide has news layout
                        hasNewsLayout.setVisibility(View.GONE);
                        // Hide page counter
                        pageCountersLayout.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    // Any exception while filling the pager falls back to the no-news layout, the
                    // same as a failed request.
                    e.printStackTrace();
                    // Show no news layout
                    noNewsLayout.setVisibility(View.VISIBLE);
                    // Hide has news layout
                    hasNewsLayout.setVisibility(View.GONE);
                    // Hide page counter
                    pageCountersLayout.setVisibility(View.GONE);
                }
            }
        }
    }
}
