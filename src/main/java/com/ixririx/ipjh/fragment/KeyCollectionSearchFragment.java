/*
 * Lets a signed-in user search key collection bookings by keyword, list them, open one in a detail
 * screen, and approve or reject pending ones. The keyboard's search action calls loadKcListing,
 * which runs GetKcListingTask. That task posts the keyword to the project web service with status
 * ALL and a limit of 20, and turns each returned JSON row into a map. On the UI thread it appends
 * those maps to the shared bookings list that KeyCollectionMainAdapter renders. Approve and reject
 * controls on pending rows go through submitBookingUpdate to updateKcBookingTask, whose success
 * broadcasts a calendar refresh and shows a result dialog whose OK button repeats the search. Both
 * tasks share the response, success, requestParams and dataArray fields with the UI thread, and
 * the token loaded in onCreate must exist before any request is built.
 */
package com.ixririx.ipjh.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Holds the session values, view references and the bookings list that the nested tasks and
 * adapter read and write. onCreate must run before onCreateView, since the listeners and tasks use
 * the token it loads.
 */
public class KeyCollectionSearchFragment extends Fragment{

    private ListView listView;
    /**
     * Last page of rows parsed by GetKcListingTask; it is written on the worker thread and read in
     * onPostExecute only to log its length.
     */
    JSONArray dataArray;
    private SwipeRefreshLayout swipeRefresh;
    private EditText searchInput;
    private LinearLayout noResultLayout;
    private KeyCollectionMainAdapter adapter;
    /**
     * Result of the most recent web service call from either task, written in doInBackground and
     * read in onPostExecute; a later task overwrites it and the success flag below.
     */
    HashMap<String,Object> response;
    /**
     * Replaced with a new instance at the start of each task's doInBackground, so no parameters
     * carry over between calls.
     */
    RequestParams requestParams = new RequestParams();
    Boolean success;
    ImageLoader apiClient = ImageLoader.getInstance();
    private AlertDialog dialog;
    private String token = "", userId = "", companyId = "", userType = "", resultMessage, rejectReason;
    private SessionManager sessionManager;
    /**
     * Rows received since the last search started; loadKcListing resets it to 0, and a failed
     * request swaps in the no-result layout only while it is still 0.
     */
    int loadedCount = 0;
    private AccountSettingManager accountSettings;
    Boolean isLoadingMore = false;
    /**
     * Sent as iLimit, so each search asks the service for at most 20 rows.
     */
    final int pageSize = 20;
    /**
     * Reset to 0 by the result dialog before it reloads; the listing task keeps its own lastId,
     * and that copy decides whether a new adapter is built.
     */
    int lastId = 0;
    Fragment detailFragment = null;
    private ImageButton backButton;
    /**
     * Approver flag from account settings; a row shows its approve and reject controls only when
     * this is true and the booking status is PENDING.
     */
    private boolean canManageBookings;
    /**
     * Sent as sType on rejection and matched by the ADMIN_REJECT case in updateKcBookingTask,
     * which picks the rejected result message.
     */
    private String rejectType = "ADMIN_REJECT";

    /**
     * Sent as sAction and compared in GetKcListingTask.doInBackground; only responses to this
     * action are parsed into rows.
     */
    private String searchActionName = "searchKCAppointments";
    private String updateActionName = "updtKCBooking";

    /**
     * The single list shown by the adapter, which is built around this same instance. Clearing or
     * appending here and then calling notifyDataSetChanged is how the list view is refreshed.
     */
    private ArrayList<HashMap<String, Object>> bookings = new ArrayList<>();

    /**
     * Starts a status change for one booking only when the network is available and
     * CommonUtilities.isDeviceCompatible passes. On either failure any progress dialog is
     * dismissed and a message dialog names which check failed. type is ADMIN_APPROVE or
     * rejectType, and remark is empty for approvals.
     */
    private void submitBookingUpdate(String bookingId, String type, String remark) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                updateKcBookingTask updateKcBookingTask = new updateKcBookingTask(updateActionName, token, bookingId, type, remark);
                updateKcBookingTask.execute();
                // Cleared only once a request has actually been started.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Must run before setListeners, which dereferences searchInput.
     */
    private void bindViews(View view) {
        noResultLayout = view.findViewById(R.id.ll_no_result);
        swipeRefresh = view.findViewById(R.id.swipeKcRefresh);
        searchInput = view.findViewById(R.id.edt_input_search);
        listView = view.findViewById(R.id.lv_collection);
    }

    /**
     * Uses the window token of the given view, so any view in this window works as the argument.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void setListeners() {
        // Closes this screen by popping the back stack, hiding the keyboard first.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Only the IME search action starts a search and is consumed by returning true; other
        // actions return false and keep their default handling.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(v);
                    // Every search restarts from the first page with the field's current text.
                    loadKcListing();
                    return true;
                }
                return false;
            }
        });

        searchInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // touch on the right-hand compound drawable
                    if (event.getRawX() >= (searchInput.getRight() - searchInput.getCompoundDrawables()[2].getBounds().width())) {
                        hideKeyboard(v);
                        getActivity().getSupportFragmentManager().popBackStack();
                        return true;
                    }
                }

                return false;
            }
        });

    }

    /**
     * Lifecycle
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both managers use the application context, which outlives this fragment.
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Runs before the user details are read, and the token, user, company and type values are
        // loaded once per fragment instance.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        // Controls whether pending rows get approve and reject controls in getView.
        canManageBookings = accountSettings.isApprover();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the screen and sets up the shared toolbar with its back button shown and the
        // key collection title.
        View view = inflater.inflate(R.layout.fragment_key_collection_search, container, false);

        View toolbar = view.findViewById(R.id.common_toolbar);
        backButton = toolbar.findViewById(R.id.toolbar_back_btn);
        backButton.setBackgroundResource(R.drawable.ic_toolbar_back);
        backButton.setVisibility(View.VISIBLE);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getActivity().getString(R.string.txt_key_collection));

        // bindViews must come before setListeners because the listeners use searchInput;
        // backButton is already set above.
        bindViews(view);
        setListeners();

        return view;
    }

    /**
     * Starts a fresh search. It clears bookings in place and notifies any existing adapter so old
     * rows vanish at once, resets loadedCount, then requests the first page with lastId 0, status
     * ALL and the field's text as keyword. If the network or device check fails, the list is left
     * as it is and a message is shown instead.
     */
    public void loadKcListing() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                bookings.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadedCount = 0;
                GetKcListingTask task = new GetKcListingTask(searchActionName, token, "ALL", searchInput.getText().toString(), 0, pageSize);
                task.execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }
    }

    /**
     * Asynctask
     */
    public class GetKcListingTask extends AsyncTask<Void,Void,Void>
    {
        /**
         * Each task owns its own WebService instance for its single request.
         */
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String status;
        private final String keyword;
        private final int limit;
        private final int lastId;
        /**
         * Rows parsed on the worker thread are collected here and added to bookings only in
         * onPostExecute, so the adapter's list changes only on the UI thread.
         */
        private final ArrayList<HashMap<String, Object>> fetched = new ArrayList<>();

        /**
         * Captures the request inputs. This lastId is the task's own copy and shadows the fragment
         * field of the same name, so onPostExecute tests this value.
         */
        GetKcListingTask(String action, String token, String status, String keyword, int lastId, int limit) {
            this.action = action;
            this.token = token;
            this.status = status;
            this.keyword = keyword;
            this.limit = limit;
            this.lastId = lastId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog opened here is dismissed in onPostExecute, and only while the
            // fragment is still added.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Reassigns the fragment-level field, so the last task to reach this line owns it.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("sStatus", status);
            requestParams.put("sKeyword", keyword);
            requestParams.put("iLimit", limit);
            requestParams.put("iLastId", lastId);

            // Blocking call on the worker thread. Boolean.parseBoolean treats anything other than
            // the text true, ignoring case, as failure.
            response =  webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // Only this action's data is parsed; for any other action success can still be
                    // reported with no rows added.
                    if (action.equals(searchActionName)) {
                        dataArray = new JSONArray(response.get("data").toString());

                        // Added as a whole page: starting from 0, a page of 7 rows sets it to 7,
                        // which keeps the no-result layout hidden if a later request fails.
                        loadedCount += dataArray.length();

                        for (int i = 0; i < dataArray.length(); i++) {
                            // Every key is required, since getString throws JSONException when one
                            // is missing. That ends parsing of the page and keeps only the rows
                            // already in fetched.
                            JSONObject obj = dataArray.getJSONObject(i);
                            String bookingId = obj.getString("bookingId");
                            String date = obj.getString("date");
                            String status = obj.getString("status");
                            String residentName = obj.getString("residentName");
                            String residentMobile = obj.getString("residentMobile");
                            String unit = obj.getString("unit");
                            String statusAmount = obj.getString("outstandingAmount");

                            // Each row becomes a map keyed by the names getView reads back, with
                            // outstandingAmount stored under its JSON key.
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("bookingId", bookingId);
                            map.put("date", date);
                            map.put("status", status);
                            map.put("unit", unit);
                            map.put("residentName", residentName);
                            map.put("residentMobile", residentMobile);
                            map.put("outstandingAmount", statusAmount);

                            fetched.add(map);
                        }
                    }
                } catch (JSONException e) {
                    // success stays true here, so any rows parsed before the failure are still
                    // appended and shown.
                    e.printStackTrace();
                    Log.d("KeyCollectionSearchFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("KeyCollectionSearchFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // isAdded() guards against touching views after the fragment has been detached while the
            // request was running.
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                // On success the new rows are appended and the list replaces the no-result view,
                // even when the page was empty.
                if (success) {
                    bookings.addAll(fetched);
                    swipeRefresh.setVisibility(View.VISIBLE);
                    noResultLayout.setVisibility(View.GONE);

                    // A first page, meaning task lastId 0, builds a fresh adapter around bookings
                    // and wires item clicks. Any other page only notifies the existing adapter.
                    if (lastId == 0) {
                        Log.d("KeyCollectionSearchFragment", "onPostExecute: " + (dataArray.length()));
                        try {
                            if (getActivity() != null) {
                                // The adapter wraps bookings itself rather than a copy, which is
                                // what lets the in-place clears and appends elsewhere show up.
                                adapter = new KeyCollectionMainAdapter(
                                        getActivity(), bookings,
                                        R.layout.list_item_collections, new String[]{}, new int[]{});

                                listView.setAdapter(adapter);
                                listView.setTextFilterEnabled(true);

                                adapter.notifyDataSetChanged();

                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // The item is read by position from the adapter, that is
                                        // from bookings as it stands at click time.
                                        HashMap<String, Object> item  = (HashMap<String, Object>) adapter.getItem(position);
                                        String bookingId = (String) item.get("bookingId");
                                        String residentName = (String) item.get("residentName");

                                        // Opens the detail screen with the booking id, resident
                                        // name and a source tag. It is added over this fragment,
                                        // which is hidden rather than replaced, so this list and
                                        // its views survive and popping the back stack shows them
                                        // again.
                                        detailFragment = new KeyCollectionVisitorFragment();
                                        FragmentManager fragMgr = getActivity().getSupportFragmentManager();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("bundle_bookingId", bookingId);
                                        bundle.putString("bundle_residentName", residentName);
                                        bundle.putString("FRAGMENT_FROM", "KeyCollectionSearchFragment");
                                        detailFragment.setArguments(bundle);
                                        fragMgr.beginTransaction().add(R.id.frame_container, detailFragment).hide(KeyCollectionSearchFragment.this).addToBackStack("KeyCollectionSearchFragment").commit();
                                    }
                                });
                            }
                        }
                        catch(Exception e)
                        {
                            Log.e("KeyCollectionSearchFragment", "onPostExecute:  Error:" + e.getMessage());
                        }
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    isLoadingMore = false;
                } else {
                    Log.d("KeyCollectionSearchFragment", "onPostExecute: " + (loadedCount));
                    // Only an empty result set swaps in the no-result layout; once rows have
                    // loaded, a failed request leaves them on screen.
                    if (loadedCount == 0) {
                        swipeRefresh.setVisibility(View.GONE);
                        noResultLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

    }

    /**
     * Adapter
     */
    public class KeyCollectionMainAdapter extends SimpleAdapter {
        private Context context;
        private ArrayList<HashMap<String, Object>> items = new  ArrayList<HashMap<String, Object>>();
        public LayoutInflater inflater	= null;

        /**
         * from and to are passed empty, so SimpleAdapter binds no fields itself and getView does
         * all binding. data must be an ArrayList of HashMap, since it is cast to items.
         */
        private KeyCollectionMainAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                                         String[] from, int[] to) {
            super(context, data, resource, from, to);

            this.context = context;
            items = (ArrayList<HashMap<String, Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Caches a row's views plus the action layout visibility and the status text and colours
         * as inflated, so a recycled row can be reset to those defaults.
         */
        private class ViewHolder {
            TextView dateText, nameText, unitText, statusText;
            ImageView approveButton, rejectButton;
            LinearLayout approveRejectLayout;
            int defaultActionVisibility;
            CharSequence defaultStatusText;
            ColorStateList defaultStatusColor;
        }

        @Override
        public View getView(final int mainPosition, View convertView, ViewGroup parent) {
            View vi=convertView;

            // A new view is inflated only when no recycled convertView is given; every row is then
            // filled from the booking at its position.
            if(vi == null) {
                vi = inflater.inflate(R.layout.list_item_collections, null);

                ViewHolder holder = new ViewHolder();
                holder.dateText = vi.findViewById(R.id.tv_date);
                holder.unitText = vi.findViewById(R.id.tv_block_unit);
                holder.nameText = vi.findViewById(R.id.tv_name);
                holder.statusText = vi.findViewById(R.id.tv_status);

                holder.approveRejectLayout = vi.findViewById(R.id.ll_approve_reject);
                holder.approveButton = vi.findViewById(R.id.img_approve);
                holder.rejectButton = vi.findViewById(R.id.img_reject);

                // Captured once at inflation, before any binding changes them.
                holder.defaultActionVisibility = holder.approveRejectLayout.getVisibility();
                holder.defaultStatusText = holder.statusText.getText();
                holder.defaultStatusColor = holder.statusText.getTextColors();

                vi.setTag(holder);
            }
            try {
                    ViewHolder holder = (ViewHolder) vi.getTag();

                    HashMap<String, Object> map;
                    String date, unit, residentName, status, bookingId;
                    // getItem reads from the list given to the constructor, which is bookings.
                    map = (HashMap<String, Object>) getItem(mainPosition);
                    date = (String)map.get("date");
                    unit = (String)map.get("unit");
                    residentName = (String)map.get("residentName");
                    status =(String) map.get("status");
                    bookingId = (String) map.get("bookingId");

                    // Approve and reject controls appear only for PENDING bookings and only for
                    // approvers. Otherwise the layout returns to its inflated visibility, which
                    // also clears controls left on a recycled pending row.
                    if (status.equals("PENDING") && canManageBookings) {
                        holder.approveRejectLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.approveRejectLayout.setVisibility(holder.defaultActionVisibility);
                    }

                    // Listeners are set on every bind so that they capture this row's bookingId; a
                    // recycled view would otherwise act on the booking it was first bound to.
                    holder.approveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submitBookingUpdate(bookingId, "ADMIN_APPROVE", "");
                        }
                    });

                    holder.rejectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Rejection goes through a dialog first, with the cancel-reason text
                            // as its title.
                            showRejectDialog(bookingId, context.getResources().getString(R.string.txt_cancel_reason));
                        }
                    });

                    if (date != null) {
                        // The literal text "null" and empty strings are shown as "-"; for example,
                        // a unit of "null" displays "-".
                        if (date.equals("null") || TextUtils.isEmpty(date)) {
                            holder.dateText.setText("-");
                        } else {
                            holder.dateText.setText(date);
                        }
                    }

                    if (unit != null) {
                        if (unit.equals("null") || TextUtils.isEmpty(unit)) {
                            holder.unitText.setText("-");
                        } else {
                            holder.unitText.setText(unit);
                        }
                    }

                    if (residentName != null) {
                        if (residentName.equals("null") || TextUtils.isEmpty(residentName)) {
                            holder.nameText.setText("-");
                        } else {
                            holder.nameText.setText(residentName);
                        }
                    }

                    // Known statuses map to a label and colour, with ABSENT shown as unsuccessful
                    // and DECLINED as rejected. Any other value restores the ViewHolder defaults,
                    // so a recycled row does not keep the previous booking's status.
                    switch (status) {
                        case "APPROVED":
                            holder.statusText.setText(getResources().getString(R.string.txt_approved));
                            holder.statusText.setTextColor(getResources().getColor(R.color.status_approve_color));
                            break;
                        case "PENDING":
                            holder.statusText.setText(getResources().getString(R.string.txt_pending));
                            holder.statusText.setTextColor(getResources().getColor(R.color.status_pending_color));
                            break;
                        case "COLLECTED":
                            holder.statusText.setText(getResources().getString(R.string.txt_collected));
                            holder.statusText.setTextColor(getResources().getColor(R.color.status_approve_color));
                            break;
                        case "ABSENT":
                            holder.statusText.setText(getActivity().getResources().getString(R.string.txt_unsuccessful));
                            holder.statusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                            break;
                        case "DECLINED":
                            holder.statusText.setText(getActivity().getResources().getString(R.string.txt_rejected));
                            holder.statusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                            break;
                        case "CANCELLED":
                            holder.statusText.setText(getActivity().getResources().getString(R.string.txt_cancelled));
                            holder.statusText.setTextColor(getResources().getColor(R.color.status_reject_text_color));
                            break;
                        case "EXPIRED":
                            holder.statusText.setText(getResources().getString(R.string.txt_expired));
                            holder.statusText.setTextColor(getResources().getColor(R.color.black));
                            break;
                        default:
                            holder.statusText.setText(holder.defaultStatusText);
                            holder.statusText.setTextColor(holder.defaultStatusColor);
                            break;
                    }
            } catch (Exception e) {
                // Any exception while binding is logged, and the row is returned as it stands.
                Log.e("KeyCollectionSearchFragment", "Error Message: " + e.getMessage());
            }

            return vi;
        }
    }

    /**
     * Dialog
     */
    public void showResultDialog(String message) {

        // Builds a one-button message dialog that back or outside touches cannot close, so its OK
        // button is the only way out.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogLayout = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        LinearLayout linearLayout = dialogLayout.findViewById(R.id.layout_root);
        Button btnOk = dialogLayout.findViewById(R.id.btn_ok);
        TextView msgTv = dialogLayout.findViewById(R.id.tv_msg);
        ImageView msgImg = dialogLayout.findViewById(R.id.img_icon);
        // Lollipop and later get the rounded dialog and button drawables; earlier versions keep
        // the layout's own backgrounds.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            msgImg.setImageResource(R.drawable.dialog_icon_thick);
            msgTv.setText(message);
        } catch (Exception e) {
            Log.e("KeyCollectionSearchFragment", ""+e.getMessage());
        }

        dialog = builder.create();
        // The transparent window background lets only the layout's own drawable show around the
        // content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // OK resets lastId, detaches and drops the adapter and clears bookings, then calls
        // loadKcListing. The reload's first page therefore builds a new adapter, and the search
        // repeats with whatever text is still in the field.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                lastId = 0;
                listView.setAdapter(null);
                adapter.notifyDataSetChanged();
                adapter = null;
                bookings.clear();
                loadKcListing();
            }
        });

    }

    /**
     * Asks for a rejection remark for one booking in a two-button dialog that cannot be cancelled
     * by back. checkInBtn carries the cancel label and only closes the dialog, while backBtn
     * carries the continue label and submits the rejection.
     */
    public void showRejectDialog(String bookingId, String message) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogLayout = inflater.inflate(R.layout.dialog_prompt_two_btn, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        LinearLayout linearLayout = dialogLayout.findViewById(R.id.ll_visitor_pass);
        Button checkInBtn = dialogLayout.findViewById(R.id.btn_check_in1);
        Button backBtn = dialogLayout.findViewById(R.id.btn_check_in_cancel);
        TextView title = dialogLayout.findViewById(R.id.tv_title_dialog);
        ImageView alertImg = dialogLayout.findViewById(R.id.img_icon);
        EditText remarkInput = dialogLayout.findViewById(R.id.edt_txt_dialog);
        ImageView exitImg = dialogLayout.findViewById(R.id.img_exit2);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            checkInBtn.setBackgroundResource(R.drawable.common_dialog_button_left);
            backBtn.setBackgroundResource(R.drawable.common_dialog_button_right);
        }

        try {
            alertImg.setVisibility(View.VISIBLE);
            exitImg.setVisibility(View.GONE);
            alertImg.setImageResource(R.drawable.icon_alert);
            backBtn.setText(getActivity().getResources().getString(R.string.txt_continue));
            checkInBtn.setText(getActivity().getResources().getString(R.string.txt_action_cancel));

            // The title is centred in its RelativeLayout parent with horizontally centred text,
            // and shows the message passed in.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            title.setLayoutParams(params);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setText(message);

            // Caps the remark at 100 characters as it is typed.
            remarkInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});

        } catch (Exception e) {
            Log.e("KeyCollectionSearchFragment", ""+e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remark is read only when the button is pressed; an empty field sends an
                // empty remark.
                rejectReason = String.valueOf(remarkInput.getText());

                // rejectType supplies ADMIN_REJECT as the sType for this request.
                submitBookingUpdate(bookingId, rejectType, rejectReason);

                dialog.dismiss();
            }
        });

        checkInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Asynctask
     */
    public class updateKcBookingTask extends AsyncTask<Void,Void,Void>
    {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String bookingIds;
        private final String type;
        private final String remark;

        /**
         * bookingIds holds the single id passed by submitBookingUpdate and is sent as
         * arrBookingId.
         */
        updateKcBookingTask(String action, String token, String bookingIds, String type, String remark) {
            this.action = action;
            this.token = token;
            this.bookingIds = bookingIds;
            this.type = type;
            this.remark = remark;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // As in the listing task, a new parameter set is built for every run.
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("arrBookingId", bookingIds);
            requestParams.put("sType", type);
            requestParams.put("sRemark", remark);

            response =  webService.invokeProjectService(requestParams);
            // Only the text true, ignoring case, counts as success.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                Log.d("KeyCollectionSearchFragment", "Status update success");
            } else {
                Log.e("KeyCollectionSearchFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                // On failure the loading dialog is dismissed and nothing else is shown. On success
                // the message follows the request type: an approval gives a success heading with
                // the approved text, and a rejection gives the rejected heading with the declined
                // text. Html.fromHtml turns the br tag into a line break before String.valueOf
                // makes the result plain text.
                if (success) {
                    switch (type) {
                        case "ADMIN_APPROVE":
                            resultMessage = String.valueOf(Html.fromHtml("<b>" + getResources().getString(R.string.success) + "</b>"
                                    + "<br/>" + getResources().getString(R.string.txt_apt_approved)));
                            break;
                        case "ADMIN_REJECT":
                            resultMessage = String.valueOf(Html.fromHtml("<b>" + getResources().getString(R.string.txt_rejected) + "</b>"
                                    + "<br/>" + getResources().getString(R.string.txt_apt_declined)));
                            break;
                        default:
                            break;
                    }
                    // Broadcasts the refresh_calendar action with show_progress set to false, then
                    // shows the result dialog whose OK button reloads this list.
                    Intent nextIntent = new Intent("com.ixririx.ipjh.refresh_calendar");
                    nextIntent.putExtra("show_progress", false);
                    getActivity().sendBroadcast(nextIntent);
                    showResultDialog(resultMessage);
                }
            }
        }

    }

}
