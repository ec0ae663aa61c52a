/*
 * Fetches the project's events from the web service and shows them in a swipeable pager, with page
 * counters and a button that opens the current item's website. onCreate reads the session and
 * creates the list once. onCreateView inflates the layout, binds the views, starts loading and
 * then binds the button. Loading checks the network and the device before running a background
 * task. That task posts a getProjectEvents request and turns the returned data array into news
 * objects. Back on the main thread, it fills the pager and counters or shows the empty layout. The
 * task writes response, success and newsList in doInBackground, and onPostExecute reads them
 * afterwards.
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
import com.ixririx.ipjh.utils.ClickUtils;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class EventUpdateFragment extends Fragment {
    public static final String TAG = EventUpdateFragment.class.getSimpleName();

    private static long lastRefreshTime = 0;

    private RequestParams request = new RequestParams();
    private HashMap<String, Object> response;
    /**
     * Set in doInBackground and read in onPostExecute; it is unboxed in both if (success) checks,
     * so it must be assigned before either runs.
     */
    private Boolean success;
    private String errorMessage, userType;
    private SessionManager sessionManager;
    private ViewPager newsViewPager;
    private Button moreButton;
    private LinearLayout hasNewsLayout,pageCountersLayout;
    private RelativeLayout noNewsLayout;
    private TextView noNewsEventsText,totalPageText,currentPageText;

    // Website of the news item currently shown in the pager
    private String websiteUrl = "";

    private JSONArray newsArray;
    private ArrayList<PojoNewsObject> newsList;
    private NewsViewPagerAdapter newsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(requireActivity().getApplicationContext());
        HashMap<String, String> user = sessionManager.getUserDetails();
        // Taken from the session map under the key "usertype".
        userType = user.get("usertype");
        newsList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_update_main, container, false);
        bindViews(rootView);
        // The task's result is posted back to the main thread, which is still inside this method,
        // so bindListeners always finishes before onPostExecute touches the views.
        loadEvents();
        bindListeners();

        return rootView;
    }

    private void bindViews(View view) {
        newsViewPager = view.findViewById(R.id.vp_news);
        moreButton = view.findViewById(R.id.btn_more);
        hasNewsLayout = view.findViewById(R.id.ll_has_news);
        noNewsLayout = view.findViewById(R.id.rl_no_news);
        currentPageText = view.findViewById(R.id.tv_vp_on_page);
        totalPageText = view.findViewById(R.id.tv_vp_total_page);
        pageCountersLayout = view.findViewById(R.id.ll_page_counters);

        noNewsEventsText = view.findViewById(R.id.tv_no_news_events);
        // Replaces the layout's text with the events-specific string.
        noNewsEventsText.setText(requireActivity().getResources().getString(R.string.txt_no_events));
    }

    private void loadEvents() {
        String errorMsg;
        if (CommonUtilities.isNetworkAvailable(requireActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // The task appends to newsList, so it is emptied first; otherwise a second load
                // would show every item twice.
                newsList.clear();
                new getEventTask().execute();
                CommonUtilities.pendingLogout = false;
            } else {
                // Neither failure branch starts the task, so the pager and both layouts keep their
                // inflated state and only a message dialog appears.
                CommonUtilities.dismissProgressDialog();
                errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    private void bindListeners() {
        moreButton.setOnClickListener(this::onMoreClicked);
    }

    private void onMoreClicked(View v) {
        // The body runs only when ClickUtils.isFastClick(500) returns false.
        if (!ClickUtils.isFastClick(500)) {
            // A JSON null field read through optString arrives as the text "null", so that text is
            // treated like an empty value.
            if (TextUtils.isEmpty(websiteUrl) || websiteUrl.equalsIgnoreCase("null")) {
                Toast.makeText(getActivity(), "No website available", Toast.LENGTH_SHORT).show();
            } else {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(websiteUrl));
                // A value with no scheme, or one no installed app can open, throws
                // ActivityNotFoundException, which gets the same toast as an empty value.
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "No website available", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private class getEventTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A new RequestParams is built for each run, so parameters from an earlier request
            // are not carried over.
            request = new RequestParams();
            request.put("sAction", "getProjectEvents");
            request.put("sApplication","ANDROID");
            request.put("sProject","PJH");

            response = webService.invokeProjectService(request);
            // If the response map lacks "success" or "error", requireNonNull throws here and the
            // task stops before any parsing.
            success = Boolean.parseBoolean(Objects.requireNonNull(response.get("success")).toString());
            errorMessage = Objects.requireNonNull(response.get("error")).toString();

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                try {
                    // The "data" value is taken in its string form and parsed again as a JSON
                    // array.
                    newsArray = new JSONArray(Objects.requireNonNull(response.get("data")).toString());

                    for (int i = 0; i < newsArray.length(); i++) {
                        JSONObject newsObject = newsArray.getJSONObject(i);
                        // optString returns an empty string for an absent key, so an item is still
                        // built when some fields are missing.
                        String newsId = newsObject.optString("iNewsId");
                        String newsSubject = newsObject.optString("subject");
                        String newsMessage = newsObject.optString("message");
                        String newsMediaName = newsObject.optString("mediaName");
                        String newsWebsite = newsObject.optString("website");
                        String newsDate = newsObject.optString("date");
                        String newsArrtachment = newsObject.optString("ATTACHMENT");
                        String newsImageUrl = "";
                        // ATTACHMENT holds a JSON array encoded as text, so it is parsed
                        // separately from the outer object.
                        if (!TextUtils.isEmpty(newsArrtachment) && !newsArrtachment.equalsIgnoreCase("null")) {
                            JSONArray imageArray = new JSONArray(newsArrtachment);

                            // The last attachment link wins
                            for (int j = 0; j < imageArray.length(); j++) {
                                JSONObject imageObject = imageArray.getJSONObject(j);
                                newsImageUrl = imageObject.optString("attachmentLink");
                            }
                        }

                        // newsList is created once in onCreate and emptied before each run of this
                        // task.
                        newsList.add(new PojoNewsObject(newsId, newsSubject, newsMessage, newsWebsite, newsMediaName, newsDate, newsImageUrl));
                    }

                } catch (Exception e) {
                    // Items added before the failing one stay in newsList, and success stays true.
                    // If the third of five items fails, the pager shows two.
                    Log.e(TAG, "doInBackground: " + e.getMessage());
                }
                Log.d(TAG, "registration Success");

            } else {
                CommonUtilities.dismissProgressDialog();
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The UI is only updated when isAdded() returns true.
            if (isAdded()) {
                // The progress dialog is dismissed only while the fragment is attached.
                CommonUtilities.dismissProgressDialog();
                try {
                    if (success) {
                        // When success is true but no items were parsed, neither layout is
                        // switched, so the inflated visibility stays.
                        if (newsList != null && !newsList.isEmpty()) {
                            newsAdapter = new NewsViewPagerAdapter(newsList, getActivity());
                            newsViewPager.setAdapter(newsAdapter);
                            // The total count is the full list size.
                            totalPageText.setText(String.valueOf(newsList.size()));
                            pageCountersLayout.setVisibility(View.VISIBLE);

                            // Page changes drive both the page counter and the URL used by the
                            // More button.
                            newsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                    // During a swipe, position is the leftmost visible page.
                                    // Dragging from page 0 towards page 1 keeps websiteUrl on item
                                    // 0 until page 1 settles at offset 0.
                                    websiteUrl = newsList.get(position).getWebsite();
                                }

                                @Override
                                public void onPageSelected(int position) {
                                    // The pager index is zero-based and the label is one-based, so
                                    // index 0 shows "1".
                                    currentPageText.setText(String.valueOf(position + 1));
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {

                                }
                            });
                            // Sets the label for the page shown before any swipe, normally "1".
                            currentPageText.setText(String.valueOf(newsViewPager.getCurrentItem() + 1));
                        }
                    } else {
                        // A failed request hides the pager area and its counters and shows the
                        // no-events layout.
                        noNewsLayout.setVisibility(View.VISIBLE);
                        hasNewsLayout.setVisibility(View.GONE);
                        pageCountersLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while filling the views falls back to the same no-events
                    // layout as a failed request.
                    noNewsLayout.setVisibility(View.VISIBLE);
                    hasNewsLayout.setVisibility(View.GONE);
                    pageCountersLayout.setVisibility(View.GONE);
                }
            }
        }

    }

}
