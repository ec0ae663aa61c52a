/*
 * Shows the signed-in resident's key-collection appointment history as a paged list that loads
 * more rows as the user scrolls. onCreate reads the session token, and onCreateView binds the
 * views, wires the listeners and starts the first load. Each load runs an AsyncTask that sends the
 * token, page size and lastId to the web service, then parses the JSON into MyAppointment objects
 * appended to one shared list that the adapter renders. The scroll listener, cancelPageLoad and
 * the task share the loading flag and lastId, which decide when and which next page is requested.
 * Collected appointments without a rating get a button that opens the rating fragment over this
 * one.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.bean.MyAppointment;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class ResidentKeyCollectionHistoryFragment extends Fragment {

    private ListView historyList;
    private ImageButton backButton;
    private LinearLayout noHistoryLayout;

    /**
     * Session token read in onCreate and sent as sToken with every page request.
     */
    String token;

    private HistoryAdapter adapter;
    /**
     * Grows across pages; the same list object is handed to the adapter, so notifyDataSetChanged
     * is enough to show newly appended rows.
     */
    private ArrayList<MyAppointment> appointments = new ArrayList<>();
    /**
     * Stays true until the first response with success is handled, and decides between creating
     * the adapter or showing the empty layout.
     */
    private boolean firstPage = true;
    /**
     * Set by the scroll listener before a next-page request and cleared in onPostExecute or
     * cancelPageLoad, so repeated onScroll calls cannot start a second request for the same page.
     */
    private boolean loading;

    /**
     * Written on the background thread in doInBackground and read afterwards in onPostExecute.
     */
    boolean success = false;
    private final int pageSize = 10;
    /**
     * Paging offset sent as iLastId; starts at 0 and moves by 10 per page.
     */
    private int lastId = 0;
    /**
     * Total records parsed over all pages, compared with the list's row count by the scroll
     * listener.
     */
    private int loadedCount = 0;

    /**
     * Result map from the web service; its "success" and "data" entries are read.
     */
    HashMap<String, Object> response;
    /**
     * One instance reused by every task, so each put overwrites the same keys rather than adding
     * new ones.
     */
    RequestParams requestParams = new RequestParams();

    public ResidentKeyCollectionHistoryFragment() {
    }

    /**
     * Reads the token before the view exists, so it is set when onCreateView starts the first
     * load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager session = new SessionManager(getActivity());
        HashMap<String, String> user = session.getUserDetails();
        token = user.get("token");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_resident_key_collection_history, container, false);

        // bindViews must run first, because setListeners and loadHistory use the bound views.
        bindViews(rootView);
        setListeners();
        loadHistory();

        return rootView;
    }

    private void bindViews(View rootView) {
        backButton = rootView.findViewById(R.id.img_navigate_back);
        historyList = rootView.findViewById(R.id.lv_history);
        noHistoryLayout = rootView.findViewById(R.id.linear_no_history);
    }

    /**
     * Starts a request only when the network is available and the host check passes; either
     * failure rolls back a pending page request, closes the progress dialog and shows a message
     * dialog.
     */
    private void loadHistory() {
        String message;
        // if Internet connection is available
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            // if WebService is reachable
            if (CommonUtilities.isDeviceCompatible()) {
                // execute only schedules the task, so the pendingLogout reset below happens before
                // any response arrives.
                new GetMyKCAppointmentHistoryTask().execute();
                // reset the flag inside CommonUtilities.java
                CommonUtilities.pendingLogout = false;
            } else {
                cancelPageLoad();
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            cancelPageLoad();
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Acts only while a next-page request is pending; on the first load loading is false, so
     * lastId stays 0. Example: lastId 20 with loading true becomes 10 with loading false, and a
     * later scroll asks for the same page again.
     */
    private void cancelPageLoad() {
        if (loading) {
            loading = false;
            lastId = lastId - 10;
        }
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops this fragment's back stack entry, returning to the previous screen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisible, int visibleCount, int totalCount) {
                // Position one past the last visible row. Example: firstVisible 5, visibleCount 5,
                // totalCount 10 gives 10, which equals totalCount, so the list is at its end.
                int lastVisible = firstVisible + visibleCount;
                // if scroll achieved the end of the page
                if ((lastVisible == totalCount) && (totalCount != 0)) {
                    // if all data are fetched
                    if (loadedCount >= totalCount) {
                        // if all loaded data is capable to fill the screen
                        if (totalCount > visibleCount) {
                            // if last page is fully loaded
                            boolean endOfPage = totalCount % pageSize == 0;
                            if (endOfPage) {
                                // if not still loading data
                                if (!loading) {
                                    // Set before the call so the many onScroll events during the
                                    // request skip this block.
                                    loading = true;
                                    // Moves the offset by 10, the size of one page while pageSize
                                    // is 10, so the server is asked for records after those
                                    // already shown.
                                    lastId = lastId + 10;
                                    loadHistory();
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * onPreExecute shows the loading dialog on the UI thread, doInBackground makes the network
     * call, and onPostExecute parses the result and updates the list on the UI thread.
     */
    private class GetMyKCAppointmentHistoryTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private String message = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getContext(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // setup request parameters
            requestParams.put("sAction", "getMyKCAppointmentHistory");
            // Only iLastId differs between page requests; the other keys carry the same values
            // each time.
            requestParams.put("sToken", token);
            requestParams.put("iLimit", pageSize);
            requestParams.put("iLastId", lastId);

            Log.d("lastID Passed", Integer.toString(lastId));

            response = webService.invokeProjectService(requestParams);
            // parseBoolean yields true only for the text "true" ignoring case, so any other value
            // counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            CommonUtilities.dismissProgressDialog();

            // Cleared whether or not the call succeeded, so the next scroll to the end can request
            // again.
            loading = false;

            // isAdded skips all view work if the fragment was detached while the request ran; on
            // failure only the dialog is dismissed.
            if (success && isAdded()) {
                try {
                    String data = response.get("data").toString();
                    Log.d("returnedData", data);

                    // if data fetched is not null
                    if (!data.isEmpty() && !data.equalsIgnoreCase("null")) {
                        // Each element of the array becomes one appointment appended after those
                        // of earlier pages.
                        JSONArray dataArray = new JSONArray(data);
                        for (int i=0; i < dataArray.length(); i++) {
                            JSONObject dataObject = dataArray.getJSONObject(i);
                            String id = dataObject.getString("id");
                            String date = dataObject.getString("date");
                            String status = dataObject.getString("status");
                            String adminName = dataObject.getString("adminName");
                            String remark = dataObject.getString("remark");
                            String createdTime = dataObject.getString("createdTime");
                            String modifiedTime = dataObject.getString("modifiedTime");
                            MyAppointment appointment;

                            // if this appointment is reviewed
                            if (!dataObject.getString("RATING").isEmpty() && !dataObject.getString("RATING").equalsIgnoreCase("null")) {
                                // RATING holds a JSON object as text; when it is empty or the text
                                // "null" the rating fields are passed as null below.
                                JSONObject ratingObject = new JSONObject(dataObject.getString("RATING"));
                                // note: createdTime here is the time of review created
                                String rating = ratingObject.getString("rating");
                                String ratingRemark = ratingObject.getString("remark");
                                String ratingCreatedTime = ratingObject.getString("createdTime");

                                appointment = new MyAppointment(id, date, status, adminName, remark, createdTime, modifiedTime, rating, ratingRemark, ratingCreatedTime);
                            } else {
                                appointment = new MyAppointment(id, date, status, adminName, remark, createdTime, modifiedTime, null, null, null);
                            }

                            appointments.add(appointment);

                            // Counts each parsed record, keeping this equal to the rows in the
                            // list.
                            loadedCount++;
                        }

                        // The first page with data hides the empty layout and attaches an adapter
                        // over the shared list; later pages only notify it.
                        if (firstPage) {
                            noHistoryLayout.setVisibility(View.GONE);

                            adapter = new HistoryAdapter(getContext(), appointments);
                            historyList.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            firstPage = false;

                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        Log.d("AdapterCount", Integer.toString(adapter.getCount()));
                    } else {
                        // if the data fetched is null on first page becomes empty list
                        if (firstPage) {
                            // An empty first response shows the empty layout instead of the list.
                            // An empty later response occurs when the total is a multiple of 10;
                            // for example with 20 records, the third request returns nothing and
                            // the toast appears.
                            historyList.setVisibility(View.GONE);
                            noHistoryLayout.setVisibility(View.VISIBLE);
                            firstPage = false;
                        } else {
                            Toast.makeText(getContext(), "No More Data", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    // Parsing stops at the first record with a missing field or bad JSON; the
                    // stack trace is printed.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the fragment's appointments list by reference, so appended rows appear after
     * notifyDataSetChanged; item ids are just positions.
     */
    private class HistoryAdapter extends BaseAdapter {

        ArrayList<MyAppointment> appointments;
        LayoutInflater inflater;

        HistoryAdapter(Context context, ArrayList<MyAppointment> appointments) {
            this.appointments = appointments;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public MyAppointment getItem(int i) {
            return appointments.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getCount() {
            return appointments.size();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final MyAppointment appointment = getItem(position);
            ViewHolder viewHolder;
            String message;
            if (view == null) {
                // New row views are inflated only when no recycled view is given.
                view = inflater.inflate(R.layout.list_single_booking_history, null);
                viewHolder = new ViewHolder();

                viewHolder.dateText = view.findViewById(R.id.tv_date);
                viewHolder.statusText = view.findViewById(R.id.tv_status);
                viewHolder.remarkText = view.findViewById(R.id.tv_remark);
                viewHolder.reviewedOnText = view.findViewById(R.id.tv_reviewed_on);
                viewHolder.rateButton = view.findViewById(R.id.btn_rate_now);
                viewHolder.remarkLayout = view.findViewById(R.id.linear_remark);
                viewHolder.reviewedOnLayout = view.findViewById(R.id.linear_reviewed_on);

                // The tag keeps the holder so recycled rows skip the findViewById calls.
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // set values
            viewHolder.dateText.setText(appointment.getDate());

            // Capitalized status is the default text; the switch below replaces it for PENDING and
            // ABSENT, and statuses not listed keep it.
            viewHolder.statusText.setText(CommonUtilities.capitalize(appointment.getStatus()));

            switch (appointment.getStatus().toUpperCase()) {
                case "PENDING":
                    viewHolder.statusText.setText(getResources().getString(R.string.txt_pending_approval));
                    viewHolder.statusText.setTextColor(getResources().getColor(R.color.status_pending_text_color));
                    break;
                case "APPROVED":
                case "COLLECTED":
                    viewHolder.statusText.setTextColor(getResources().getColor(R.color.status_active));
                    break;
                case "DECLINED":
                case "CANCELLED":
                    viewHolder.statusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                    break;
                case "ABSENT":
                    viewHolder.statusText.setText(getResources().getString(R.string.txt_unsuccessful));
                    viewHolder.statusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                    break;
            }


            // Remark row is hidden when the remark is empty or the text "null", which org.json's
            // getString returns for a JSON null.
            if (!appointment.getRemark().isEmpty() && !appointment.getRemark().equalsIgnoreCase("null")) {
                viewHolder.remarkLayout.setVisibility(View.VISIBLE);
                viewHolder.remarkText.setText(appointment.getRemark());
            } else {
                viewHolder.remarkLayout.setVisibility(View.GONE);
            }

            // for collected booking, if it is new or reviewed already
            if (appointment.getStatus().equalsIgnoreCase("COLLECTED")) {
                // if it has been reviewed
                if (appointment.hasRating()) {
                    // The "[date, time]" placeholder in the string resource is replaced by the
                    // rating's creation time.
                    message = getString(R.string.txt_reviewed_on)
                            .replace("[date, time]", appointment.getRatingCreatedTime());
                    viewHolder.reviewedOnText.setText(message);
                    viewHolder.reviewedOnLayout.setVisibility(View.VISIBLE);
                    viewHolder.rateButton.setVisibility(View.GONE);

                } else {
                    viewHolder.reviewedOnLayout.setVisibility(View.GONE);
                    viewHolder.rateButton.setVisibility(View.VISIBLE);

                    // The listener is set on every bind, so a recycled button always acts on the
                    // appointment of its current row.
                    viewHolder.rateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Fragment fragment;
                            fragment = new ResidentKeyCollectionRatingFragment();

                            FragmentManager fragmentManager;
                            fragmentManager = getActivity().getSupportFragmentManager();
                            Bundle bundle;
                            bundle = new Bundle();
                            // The rating fragment receives the booking id and the name of this
                            // fragment as its origin.
                            bundle.putString("iBookingId", appointment.getId());
                            bundle.putString("fragment_from", "ResidentKeyCollectionHistoryFragment");
                            fragment.setArguments(bundle);

                            // add plus hide, rather than replace, keeps this fragment and its
                            // loaded list alive; the back stack entry lets back reveal it again.
                            fragmentManager.beginTransaction()
                                    .add(R.id.frame_container, fragment)
                                    .hide(ResidentKeyCollectionHistoryFragment.this)
                                    .addToBackStack(null)
                                    .commit();
                        }
                    });
                }

            } else {
                // Both views get a visibility in every branch because a recycled row may carry the
                // settings of a collected one.
                viewHolder.rateButton.setVisibility(View.GONE);
                viewHolder.reviewedOnLayout.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Caches a row's child views, stored as the row's tag.
     */
    private class ViewHolder {
        TextView dateText;
        TextView statusText;
        TextView remarkText;
        TextView reviewedOnText;
        LinearLayout remarkLayout;
        LinearLayout reviewedOnLayout;
        Button rateButton;
    }

}
