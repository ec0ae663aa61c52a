/*
 * Shows the defect cases passed in through the fragment arguments as a checkable list and sends
 * the ids of the ticked cases to a web service to reopen them. onCreate reads the session values
 * and the arguments. onCreateView binds the views, wires the buttons and builds the adapter, which
 * first clears every case's selected flag. Checkbox clicks in the adapter add cases to
 * selectedCases or remove them, and submit joins their ids with commas before starting a
 * background task. The task stores the service result in fields, then on the main thread
 * broadcasts two refresh intents and shows a dialog whose OK button pops the back stack.
 */
package com.ixririx.ipjh.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.DefectReport.Case;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import com.loopj.android.http.RequestParams;

public class DefectReportReopenDefectItemFragment extends Fragment {

    /**
     * Kept as a field so the OK button's listener, created after the dialog, can dismiss the same
     * instance.
     */
    private AlertDialog dialog;
    private String fragmentFrom;
    SessionManager sessionManager;
    private TextView toolbarTitle;
    private ImageButton backButton;
    private ListView defectListView;
    private Button submitButton;

    /**
     * Filled from the "defect_item" argument; setupAdapter iterates it, so the arguments must
     * supply it before onCreateView runs.
     */
    private ArrayList<Case> defectItems;
    private DefectItemAdapter adapter;

    /**
     * request, response, success and error are written by doInBackground and read in
     * onPostExecute, which AsyncTask runs only after the background step has finished.
     */
    private RequestParams request = new RequestParams();
    private HashMap<String, Object> response;
    private Boolean success;
    private String error;
    /**
     * Sent as the sAction parameter, so it selects the service operation for this request.
     */
    private String reopenAction = "reOpenUnsolvedCase";
    private String ticketId;
    /**
     * Mirrors the ticked checkboxes. The entries are the same Case instances held in defectItems,
     * so setSelected calls change the list the adapter shows.
     */
    ArrayList<Case> selectedCases = new ArrayList<>();
    /**
     * Rebuilt from selectedCases on every submit and passed to the task as arrCaseId.
     */
    private String selectedCaseIds = "";
    private String companyId = "";
    private String userId = "";
    private String token = "";
    private String userType = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity());
        // The session values are read only when logged in; otherwise token, companyId, userId and
        // userType stay empty strings.
        if (sessionManager.isLoggedIn()) {
            sessionManager.requireLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
        }
        // Without arguments, ticketId and defectItems stay null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            // The cast is unchecked, so the "defect_item" entry must really hold an ArrayList of
            // Case.
            defectItems = (ArrayList<Case>) bundle.getSerializable("defect_item");
            Log.d("DefectReportReopenDefectItemFragment", "bundle: " + bundle);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_defect_report_reopen_defect_item, container, false);
        // bindViews must run first because setListeners and setupAdapter use the view fields it
        // assigns.
        bindViews(view);
        setListeners();
        setupAdapter();
        return view;
    }

    public void bindViews(View view) {
        toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        backButton = (ImageButton) view.findViewById(R.id.toolbar_back_btn);
        // Keeps the soft keyboard hidden for the host activity's window while this screen is open.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        defectListView = (ListView) view.findViewById(R.id.lv_defect_item);
        submitButton = (Button) view.findViewById(R.id.btn_submit);

        toolbarTitle.setText(getResources().getString(R.string.txt_reopen_defect_items));
    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen without sending anything; ticked selections are not submitted.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first so that a second submit does not append to the ids from the
                // previous one.
                selectedCaseIds = "";
                for (int i = 0; i < selectedCases.size(); i++) {
                    String caseId = selectedCases.get(i).getId();
                    // Adds a comma only between ids. Selected ids "12", "15" and "20" become
                    // "12,15,20"; a single id "12" stays "12".
                    if (i == selectedCases.size() - 1) {
                        selectedCaseIds += caseId;
                    } else {
                        selectedCaseIds += caseId + ",";
                    }
                }

                // The string is empty when nothing is ticked, so a toast is shown and no request
                // is made.
                if (TextUtils.isEmpty(selectedCaseIds)) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_at_least_one_item), Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("DefectReportReopenDefectItemFragment", "selected case: " + selectedCaseIds);
                    reopenDefectItems();
                }
            }
        });
    }

    private void showSuccessDialog() {
        // The dialog is not cancelable, so the OK button is the only way to close it, and that
        // button also leaves this screen.
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout mainLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView msgTxt = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView imageIcon = (ImageView) dialogView.findViewById(R.id.img_icon);

        // The rounded background drawables are applied only on API 21 and later; older versions
        // keep the layout's defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // If the icon or text fails to load, the error is only logged and the dialog is still
        // shown.
        try {
            imageIcon.setImageResource(R.drawable.dialog_icon_thick);
            msgTxt.setText(getResources().getString(R.string.txt_reopen_defect_item_success_msg));
        } catch (Exception e) {
            Log.e("DefectReportReopenDefectItemFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        // A transparent window background lets the layout's own background and shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Holds the defectItems list passed in rather than a copy, so selection flags set on its items
     * survive row recycling.
     */
    private class DefectItemAdapter extends BaseAdapter {

        private ArrayList<Case> items = new ArrayList<Case>();
        private Context context;
        public LayoutInflater inflater = null;

        DefectItemAdapter(Context context, ArrayList<Case> items) {
            this.context = context;
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Log.d("DefectReportReopenDefectItemFragment", "defect item list: " + this.items);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Case getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Rows have no stable ids; the position doubles as the id.
            return pos;
        }

        @Override
        public View getView(final int pos, View view, ViewGroup parent) {
            try {
                ViewHolder holder;
                // A row view is inflated only when none is recycled; its child views are cached in
                // a ViewHolder stored as the view's tag and reused on later binds.
                if (view == null) {
                    view = inflater.inflate(R.layout.list_single_item_defect_item, null);
                    holder = new ViewHolder();
                    holder.typeText = (TextView) view.findViewById(R.id.tv_defect_type);
                    holder.itemText = (TextView) view.findViewById(R.id.tv_defect_item);
                    holder.remarkText = (TextView) view.findViewById(R.id.tv_defect_remark);
                    holder.remarkLayout = (LinearLayoutCompat) view.findViewById(R.id.ll_defect_remark);
                    holder.statusLayout = (LinearLayoutCompat) view.findViewById(R.id.ll_defect_status);
                    holder.checkBox = (CheckBox) view.findViewById(R.id.cb_select);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                final Case caseItem = getItem(pos);
                String type = caseItem.getType();
                String item = caseItem.getItem();
                String remark = caseItem.getRemark();

                // Visibility is reset on every bind so that a recycled row never keeps another
                // row's settings.
                holder.statusLayout.setVisibility(View.GONE);
                // The checkbox is set from the case's own flag, not left from the recycled row, so
                // ticks follow the case while scrolling.
                holder.checkBox.setChecked(caseItem.isSelected());
                holder.checkBox.setVisibility(View.VISIBLE);

                // Empty text and the literal text "null" in any case count as missing and show
                // "-". The same rule applies to item and remark.
                if (!TextUtils.isEmpty(type) && !type.equalsIgnoreCase("null")) {
                    holder.typeText.setText(type);
                } else {
                    holder.typeText.setText("-");
                }

                if (!TextUtils.isEmpty(item) && !item.equalsIgnoreCase("null")) {
                    holder.itemText.setText(item);
                } else {
                    holder.itemText.setText("-");
                }

                if (!TextUtils.isEmpty(remark) && !remark.equalsIgnoreCase("null")) {
                    holder.remarkText.setText(remark);
                } else {
                    holder.remarkText.setText("-");
                }

                holder.remarkLayout.setVisibility(View.VISIBLE);
                final ViewHolder finalHolder = holder;
                // The listener is replaced on every bind so it captures this position's case and
                // not the one a recycled row showed before.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("DefectReportReopenDefectItemFragment", "case id: " + caseItem.getId());
                        // isChecked already reflects the toggle that caused the click, so checked
                        // means the user has just ticked the box.
                        if (finalHolder.checkBox.isChecked()) {
                            selectedCases.add(caseItem);
                            caseItem.setSelected(true);
                        } else {
                            // Unticking removes the first selected entry with the same id and
                            // clears its flag; the return ends onClick once the match is found.
                            for (int i = 0; i < selectedCases.size(); i++) {
                                String caseId = selectedCases.get(i).getId();
                                if (caseItem.getId().equals(caseId)) {
                                    caseItem.setSelected(false);
                                    selectedCases.remove(selectedCases.get(i));
                                    return;
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Any failure while binding is printed, and the view is returned however far it
                // was filled in.
                e.printStackTrace();
            }
            return view;
        }

        private class ViewHolder {
            TextView typeText;
            TextView itemText;
            TextView remarkText;
            LinearLayoutCompat remarkLayout;
            LinearLayoutCompat statusLayout;
            CheckBox checkBox;
        }
    }

    private void setupAdapter() {
        //Reset the selection status of every defect item
        for (int i = 0; i < defectItems.size(); i++) {
            defectItems.get(i).setSelected(false);
        }

        // The adapter gets the same list whose flags were just cleared, so every row starts
        // unticked, matching the empty selectedCases.
        adapter = new DefectItemAdapter(getActivity(), defectItems);
        defectListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void reopenDefectItems() {
        // The network is checked first, then device compatibility. Each failure dismisses any
        // progress dialog and shows a message without starting the task.
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // The token, ticket id and joined ids are passed in at submit time, so later
                // changes to the fields do not alter a request already started.
                new reopenDefectItemTask(reopenAction, token, ticketId, selectedCaseIds).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * The progress dialog is shown before the request runs and dismissed after the result arrives;
     * the service call runs off the main thread.
     */
    private class reopenDefectItemTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String ticketId;
        private final String caseIds;

        reopenDefectItemTask(String action, String token, String ticketId, String caseIds) {
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.caseIds = caseIds;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A new RequestParams is created on each run so keys from an earlier request do not
            // carry over.
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("iTicketId", ticketId);
            request.put("arrCaseId", caseIds);

            response = webService.invokeProjectService(request);
            // The response map must contain both "success" and "error". Boolean.parseBoolean gives
            // true only for "true" in any letter case, so any other value counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            error = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            // A failed call is only logged here; the user is told in onPostExecute.
            if (!success) {
                Log.e("DefectReportReopenDefectItemFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            // The callback can arrive after the fragment has been detached, so the UI work runs
            // only while isAdded() holds. The progress dialog is dismissed either way so it never stays
            // on screen.
            if (isAdded()) {
                if (success) {
                    //Refresh Case Defect Details Content
                    Intent intent = new Intent("com.ixririx.ipjh.defect_report.get_defect_details");
                    intent.putExtra("show_progress", false);
                    // Both broadcasts are sent before the dialog appears, so the details and
                    // listing screens are asked to refresh while this one is still open.
                    getActivity().sendBroadcast(intent);

                    //Refresh Case Defect Listing Content
                    Intent updateIntent = new Intent("com.ixririx.ipjh.defect_report.refresh_report_listing");
                    updateIntent.putExtra("show_progress", false);
                    getActivity().sendBroadcast(updateIntent);
                    // Pressing OK dismisses the dialog and pops the back stack, returning to the
                    // previous screen.
                    showSuccessDialog();
                } else {
                    // Any unsuccessful result shows the same generic toast. The service's error
                    // text is stored but not shown, and the user stays on the list to try again.
                    Toast.makeText(getActivity(), getResources().getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
