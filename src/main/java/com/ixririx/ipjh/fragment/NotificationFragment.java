package com.ixririx.ipjh.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Residence.ResidentKeyCollectionMainFragment;
import com.ixririx.ipjh.helper.Notifications;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Notifications tab of every bottom-menu home: lists the profile's notifications
 * (getNotifications2), marks a tapped one as read (updtNotificationStatus) and opens the screen
 * its type points to, or shows its message when no screen matches. Opened screens are added over
 * this one on the back stack under logTag, with FRAGMENT_FROM "NotificationFragment".
 */
public class NotificationFragment extends Fragment {

    private String logTag = "NotificationFragment";
    private String notificationsAction = "getNotifications2";
    private String notificationStatusAction = "updtNotificationStatus";
    private int pageLimit = 20;

    private String token, profileId, userType;

    private ListView notificationListView;
    private TextView noResultText;
    private NotificationAdapter adapter;

    public NotificationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HashMap<String, String> user = new SessionManager(getActivity().getApplicationContext()).getUserDetails();
        token = user.get("token");
        profileId = user.get("profileid");
        userType = user.get("usertype");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);

        TextView titleText = (TextView) view.findViewById(R.id.toolbar_title);
        titleText.setText(getResources().getString(R.string.txt_notifications));
        notificationListView = (ListView) view.findViewById(R.id.lv_notification);
        noResultText = (TextView) view.findViewById(R.id.tv_no_result);
        noResultText.setText(getResources().getString(R.string.txt_no_result_found));

        adapter = new NotificationAdapter();
        notificationListView.setAdapter(adapter);
        notificationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Notifications notification = CommonUtilities.notificationList.get(position);
                if (!notification.isRead()) {
                    notification.setRead(true);
                    adapter.notifyDataSetChanged();
                    updateNotificationStatus(notification.getId(), "READ");
                }
                openNotificationTarget(notification);
            }
        });

        loadNotifications(0, pageLimit);
        return view;
    }

    private void loadNotifications(int lastId, int limit) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetNotifications2Task(notificationsAction, token, profileId, lastId, limit).execute();
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    private void updateNotificationStatus(String notificationId, String statusType) {
        if (CommonUtilities.isNetworkAvailable(getActivity()) && CommonUtilities.isDeviceCompatible()) {
            new UpdtNotificationStatusTask(notificationStatusAction, token, notificationId, statusType).execute();
        }
    }

    /**
     * The notification types that have a screen of their own open it, as in
     * NotificationDialogActivity; any other type shows its title and message.
     */
    private void openNotificationTarget(Notifications notification) {
        String type = notification.getType();
        Fragment fragment = null;
        Bundle bundle = new Bundle();

        if (type.equals("REPORT")) {
            fragment = new ReportDetailFragmentNew();
            bundle.putInt("report_id", Integer.parseInt(notification.getTypeId()));
            bundle.putString("FRAGMENT_FROM", logTag);
            bundle.putString("FRAGMENT_FROM_ROOT", logTag);
        } else if (type.equals("KEY_COLLECTION_UPDATE") || type.equals("KEY_COLLECTION_REMINDER") || type.equals("KEY_COLLECTION_CREATED")) {
            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                fragment = new ResidentKeyCollectionMainFragment();
            } else {
                fragment = new KeyCollectionVisitorFragment();
            }
            bundle.putString("fragment_from", logTag);
        } else if (type.equals("PJH_NEW_PROMOTION")) {
            fragment = new PromotionListingFragment();
            bundle.putString("fragment_from", logTag);
        }

        if (fragment == null) {
            CommonUtilities.showMessageDialog(getActivity(), notification.getTitle() + "\n\n" + notification.getContent(), false);
            return;
        }

        fragment.setArguments(bundle);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.frame_container, fragment)
                .hide(NotificationFragment.this)
                .addToBackStack(logTag)
                .commit();
    }

    private class GetNotifications2Task extends AsyncTask<Void, Void, Boolean> {
        WebService webService = new WebService();
        RequestParams request = new RequestParams();
        JSONArray data = new JSONArray();
        private final int lastId;

        GetNotifications2Task(String action, String token, String profileId, int lastId, int limit) {
            this.lastId = lastId;
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iProfileId", profileId);
            request.put("iLastId", lastId);
            request.put("iLimit", limit);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, Object> response = webService.invokeProjectService(request);
            boolean success = Boolean.parseBoolean(String.valueOf(response.get("success")));

            if (success) {
                try {
                    data = new JSONArray(response.get("data").toString());
                } catch (JSONException e) {
                    Log.e(logTag, "getNotifications2 Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            CommonUtilities.dismissProgressDialog();
            if (!isAdded()) {
                return;
            }

            if (lastId == 0) {
                CommonUtilities.notificationList.clear();
            }

            for (int i = 0; success && i < data.length(); i++) {
                try {
                    JSONObject item = data.getJSONObject(i);
                    String[] content = new String[] {
                            item.getString("id"),
                            item.getString("userphoto"),
                            item.getString("gender"),
                            item.getString("title"),
                            item.getString("createdtime"),
                            item.getString("content"),
                            item.getString("read"),
                            item.getString("type"),
                            item.getString("typeid"),
                            item.getString("senderid")
                    };
                    CommonUtilities.notificationList.add(new Notifications(content, false, false, false));
                } catch (JSONException e) {
                    Log.e(logTag, "Error:" + e);
                }
            }

            adapter.notifyDataSetChanged();
            noResultText.setVisibility(CommonUtilities.notificationList.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private class UpdtNotificationStatusTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        RequestParams request = new RequestParams();

        UpdtNotificationStatusTask(String action, String token, String notificationId, String statusType) {
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iNotificationId", notificationId);
            request.put("sStatusType", statusType);
        }

        @Override
        protected Void doInBackground(Void... params) {
            HashMap<String, Object> response = webService.invokeProjectService(request);
            Log.d("RESPONSE", String.valueOf(response));
            return null;
        }
    }

    /**
     * One row a notification: title, message and time; an unread one is shown in bold.
     */
    private class NotificationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return CommonUtilities.notificationList.size();
        }

        @Override
        public Object getItem(int position) {
            return CommonUtilities.notificationList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single_notification, parent, false);
            Notifications notification = CommonUtilities.notificationList.get(position);

            TextView titleText = (TextView) row.findViewById(R.id.tv_title);
            titleText.setText(notification.getTitle());
            titleText.setTypeface(null, notification.isRead() ? android.graphics.Typeface.NORMAL : android.graphics.Typeface.BOLD);
            ((TextView) row.findViewById(R.id.tv_content)).setText(notification.getContent());
            ((TextView) row.findViewById(R.id.tv_time)).setText(notification.getCreatedTime());
            return row;
        }
    }
}
