/*
 * Shows the defect items of one ticket as a checklist and lets the user tick items whose status is
 * "A", one by one or all at once, before moving on to a close-ticket screen. onCreate reads the
 * session user and the arguments (ticket id, ticket status, a serialized list of Case objects and
 * a joint-inspection flag) and counts the open items. onCreateView then binds views, wires
 * listeners and builds the adapter, so it relies on those fields being set first. The per-row
 * handler and the select-all handler keep three pieces of state in step: each Case's selected
 * flag, the selectedCases list, and allItemsSelected, which the select-all checkbox mirrors.
 * Pressing close picks the next fragment by user type, passes it the adapter's id string and the
 * counts, and hides this fragment on the back stack.
 */
package com.ixririx.ipjh.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.DefectReport.Case;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

public class DefectReportCloseSeveralItemsFragment extends Fragment {

    public static final String TAG = DefectReportCloseSeveralItemsFragment.class.getSimpleName();

    private ImageButton backButton;
    private TextView titleText;
    private TextView statusText;
    private TextView itemCountText;
    private LinearLayout selectAllLayout;
    private CheckBox selectAllCheckBox;
    private ListView itemListView;
    private Button closeItemsButton;

    private ArrayList<Case> defectItems;
    /**
     * Holds references to the same Case objects as defectItems. Its size becomes the selected
     * count passed to the next screen and is compared with openItemCount.
     */
    private ArrayList<Case> selectedCases = new ArrayList<>();
    private DefectReportItemAdapter itemAdapter;

    private SessionManager sessionManager;

    private String fragmentFrom;
    private String token = "", userId = "", userName = "", userType = "", condoId, companyId;
    private String ticketId, ticketStatus;
    private boolean requireJointInspection;
    private int openItemCount = 0;
    /**
     * onSelectAllClick toggles on this flag rather than reading the checkbox, so the two must be
     * updated together wherever either changes.
     */
    private boolean allItemsSelected = false;
    /**
     * Decides which close-ticket fragment onCloseItemsClick opens.
     */
    private boolean isAdminUser = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Runs before the user details are read.
        sessionManager.requireLogin();

        // get user details from session
        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        // determine whether user is admin-side
        if (!TextUtils.isEmpty(userType)) {
            // Matching ignores case. An empty type or any type not listed leaves isAdminUser at
            // its default of false.
            if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER")) {
                // user is resident-side
                isAdminUser = false;
            } else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                isAdminUser = true;
            }
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("fragment_from");
            ticketId = bundle.getString("ticket_id");
            ticketStatus = bundle.getString("ticket_status");
            // If the key is absent, defectItems stays null, and so it does when there are no
            // arguments at all. countOpenItems and setupViews both handle that case.
            defectItems = (ArrayList<Case>) bundle.getSerializable("defect_item");
            requireJointInspection = bundle.getBoolean("require_joint_inspection", false);

            // Computed only here, so the count does not follow later changes to the list.
            openItemCount = countOpenItems();

            Log.d(TAG, "bundle: " + bundle);
        }
    }

    /**
     * Returns 0 for a null or empty list; otherwise counts statuses equal to "A" ignoring case.
     * For example, statuses "A", "B", "a" give 2.
     */
    private int countOpenItems() {
        int count = 0;

        if (defectItems == null || defectItems.isEmpty())
            return count;

        for (int i = 0; i < defectItems.size(); i++) {
            if (defectItems.get(i).getStatus().equalsIgnoreCase("A")) {
                count += 1;
            }
        }

        return count;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_defect_report_close_several_items, container, false);

        // Must come first, because setupListeners and setupViews dereference the bound view
        // fields.
        bindViews(view);

        setupListeners();
        // Creates itemAdapter, which onSelectAllClick and onCloseItemsClick use.
        setupViews();

        return view;
    }

    private void bindViews(View v) {
        backButton = (ImageButton) v.findViewById(R.id.toolbar_back_btn);
        titleText = (TextView) v.findViewById(R.id.toolbar_title);
        statusText = (TextView) v.findViewById(R.id.tv_status);
        itemCountText = (TextView) v.findViewById(R.id.tv_defect_items_count);
        selectAllLayout = (LinearLayout) v.findViewById(R.id.ll_select_all);
        selectAllCheckBox = (CheckBox) v.findViewById(R.id.cb_select_all);
        itemListView = (ListView) v.findViewById(R.id.lv_defect_item);
        closeItemsButton = (Button) v.findViewById(R.id.btn_close_items);
    }

    private void setupListeners() {
        backButton.setOnClickListener(view -> {
            onBackClick(view);
        });

        selectAllLayout.setOnClickListener(view -> {
            onSelectAllClick(view);
        });

        closeItemsButton.setOnClickListener(view -> {
            onCloseItemsClick(view);
        });
    }

    /**
     * Pops the top back-stack entry, returning to the screen this one was added over.
     */
    private void onBackClick(View view) { getActivity().getSupportFragmentManager().popBackStack(); }

    /**
     * When allItemsSelected is set, the first branch clears the flag on every item, including ones
     * that are not status "A". The second branch clears the list before adding, so repeated
     * presses never duplicate entries, and then adds only status "A" items. For example, 5 items
     * with 3 of them "A" leave selectedCases at size 3, which equals openItemCount.
     */
    private void onSelectAllClick(View view) {
        if (allItemsSelected) {
            for (int i = 0; i < defectItems.size(); i++) {
                defectItems.get(i).setSelected(false);
            }

            selectedCases.clear();
            // Rows take their checkbox state from each Case's flag in getView, so a redraw is
            // needed for the new flags to show.
            itemAdapter.notifyDataSetChanged();

            selectAllCheckBox.setChecked(false);
            this.allItemsSelected = false;
        } else {
            selectedCases.clear();

            for (int i = 0; i < defectItems.size(); i++) {
                if (defectItems.get(i).getStatus().equalsIgnoreCase("A")) {
                    defectItems.get(i).setSelected(true);
                    selectedCases.add(defectItems.get(i));
                }
            }

            itemAdapter.notifyDataSetChanged();

            selectAllCheckBox.setChecked(true);
            this.allItemsSelected = true;
        }

    }

    /**
     * Does nothing while the adapter is null, and shows a dialog instead of navigating when
     * nothing is selected.
     */
    private void onCloseItemsClick(View view) {
        if (itemAdapter != null) {
            if (selectedCases.isEmpty()) {
                showNoItemSelectedDialog();
            } else {
                String confirmationMsg = getResources().getString(R.string.txt_close_several_item_confirmation_message)
                                            .replace("[selectedItemCount]", String.valueOf(selectedCases.size()))
                                            .replace("[totalCount]", String.valueOf(defectItems.size()));

                Log.d(TAG, "item to reopen: " + itemAdapter.getSelectedIds());

                Fragment fragment;
                // Admin users get DefectReportAdminCloseTicketFragment; every other user type gets
                // DefectReportCloseTicketFragment.
                if (isAdminUser) {
                    fragment = new DefectReportAdminCloseTicketFragment();
                } else {
                    fragment = new DefectReportCloseTicketFragment();
                }

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                // TAG tells the next fragment which screen sent it.
                bundle.putString("fragment_from", TAG);
                bundle.putString("ticket_id", ticketId);
                if (itemAdapter != null)
                    bundle.putString("reopened_case_id", itemAdapter.getSelectedIds());
                bundle.putString("selected_item_count", String.valueOf(selectedCases.size()));
                bundle.putString("total_item_count", String.valueOf(defectItems.size()));

                fragment.setArguments(bundle);

                // Hiding instead of replacing keeps this fragment and its selection alive. Popping
                // the back stack reverses the transaction and shows it again.
                fragmentManager.beginTransaction().hide(this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack(TAG).commit();
            }
        }
    }

    private void setupViews() {
        titleText.setText(getResources().getString(R.string.txt_close_several_items));

        // These defaults stay for status "N", for any unmatched status, and when ticketStatus is
        // null. A switch on a null String throws NullPointerException, which the catch below logs.
        String displayStatus = getResources().getString(R.string.txt_new);
        int displayStatusBg = R.color.status_reject_text_color;

        try {
            switch (ticketStatus) {
                case "N":
                    displayStatus = getResources().getString(R.string.txt_new);
                    break;

                case "PS":
                    displayStatus = getResources().getString(R.string.txt_pending_signature);
                    displayStatusBg = R.color.common_text_color;
                    break;

                case "TC":
                    displayStatus = getResources().getString(R.string.txt_closed);
                    displayStatusBg = R.color.status_positive;
                    break;

                case "IP":
                    displayStatus = getResources().getString(R.string.txt_in_progress_dash);
                    displayStatusBg = R.color.status_pending_text_color;
                    break;
            }
        } catch (Exception e) {
            Log.d(TAG, "exception", e);
        }

        statusText.setText(displayStatus);
        statusText.setBackgroundResource(displayStatusBg);

        String itemCount = "0";
        if (defectItems != null)
            itemCount = String.valueOf(defectItems.size());

        itemCountText.setText(getResources().getString(R.string.txt_defect_items_count).replace("[count]", itemCount));

        // Clears every flag so the screen opens with nothing ticked, matching the empty
        // selectedCases list. If defectItems is null, size() throws: the catch hides the close
        // button and no adapter is set, so closing stays inert.
        try {
            for (int i = 0; i < defectItems.size(); i++) {
                defectItems.get(i).setSelected(false);
            }

            itemAdapter = new DefectReportItemAdapter(getActivity(), defectItems);
            itemListView.setAdapter(itemAdapter);
            itemAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            closeItemsButton.setVisibility(View.GONE);
            Log.d(TAG, "exception", e);
        }

        // The select-all row is hidden when there is nothing to select from.
        selectAllLayout.setVisibility(defectItems == null || defectItems.isEmpty()? View.GONE : View.VISIBLE);
    }

    /**
     * Receives the defectItems list itself from setupViews. Flag changes made here and in the
     * fragment's handlers therefore act on the same Case objects.
     */
    private class DefectReportItemAdapter extends BaseAdapter {

        private Context context;

        private ArrayList<Case> cases = new ArrayList<>();

        public LayoutInflater inflater = null;

        DefectReportItemAdapter(Context context, ArrayList<Case> cases) {
            this.context = context;
            this.cases = cases;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return cases.size();
        }

        @Override
        public Case getItem(int position) {
            return cases.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id. Case ids are read from the items themselves
            // where needed.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            try {
                ViewHolder holder;
                // Recycles rows: a new row stores its ViewHolder in the view tag, and a reused row
                // fetches it back instead of calling findViewById again.
                if (view == null) {
                    view = inflater.inflate(R.layout.list_single_item_defect_item, null);

                    holder = new ViewHolder();

                    holder.defectTypeText = (TextView) view.findViewById(R.id.tv_defect_type);
                    holder.defectItemText = (TextView) view.findViewById(R.id.tv_defect_item);
                    holder.statusText = (TextView) view.findViewById(R.id.tv_defect_status);
                    holder.statusLayout = (LinearLayoutCompat) view.findViewById(R.id.ll_defect_status);
                    holder.selectCheckBox = (CheckBox) view.findViewById(R.id.cb_select);

                    view.setTag(holder);
                }
                else {
                    holder = (ViewHolder) view.getTag();
                }

                Case item = getItem(position);

                String defectTypeText = item.getType();
                String defectItemText = item.getItem();
                String status = item.getStatus();

                holder.defectTypeText.setText(defectTypeText);
                holder.defectItemText.setText(defectItemText);
                // Set on every bind, because a recycled row would otherwise keep the checked state
                // of the row it last showed.
                holder.selectCheckBox.setChecked(item.isSelected());
                // Only status "A" items get a visible checkbox, matching what countOpenItems and
                // select-all treat as selectable.
                holder.selectCheckBox.setVisibility(item.getStatus().equalsIgnoreCase("A")? View.VISIBLE : View.GONE);

                // Non-"A" items keep this default text and colour. "A" items show the rectified
                // text, or its variant when requireJointInspection is set. Despite the variable
                // name, getColor returns a colour value.
                String statusDisplay = getResources().getString(R.string.txt_pending_transferred_to_new_ticket);
                int statusDisplayColorResId = getResources().getColor(R.color.status_pending_color);

                if (status.equalsIgnoreCase("A")) {
                    statusDisplay = getResources().getString(R.string.txt_status_rectified);
                    if (requireJointInspection)
                        statusDisplay = getResources().getString(R.string.txt_status_rectified_msg);

                    statusDisplayColorResId = getResources().getColor(R.color.common_text_color);
                }

                holder.statusLayout.setVisibility(View.VISIBLE);
                holder.statusText.setText(statusDisplay);
                holder.statusText.setTextColor(statusDisplayColorResId);

                // Re-attached on every bind so the lambda captures the item now shown in this
                // recycled row. isChecked already reflects the state after the tap.
                holder.selectCheckBox.setOnClickListener(v -> {
                    Log.d(TAG, "case id: " + item.getId());
                    if (holder.selectCheckBox.isChecked()) {
                        selectedCases.add(item);
                        item.setSelected(true);

                        // openItemCount is counted once in onCreate from status "A" items. Select-all
                        // turns on only when the selection reaches that count. The check is for
                        // equality, so a duplicate add that pushes the size past the count does
                        // not turn it on.
                        if (selectedCases.size() == openItemCount) {
                            selectAllCheckBox.setChecked(true);
                            allItemsSelected = true;
                        }
                    } else {

                        // Removes the first entry with a matching id and stops there, clearing the
                        // item's flag at the same point.
                        for (int i = 0; i < selectedCases.size(); i++) {
                            String caseId = selectedCases.get(i).getId();

                            if (item.getId().equals(caseId)) {
                                item.setSelected(false);

                                selectedCases.remove(selectedCases.get(i));
                                break;
                            }
                        }

                        // Any untick drops select-all, even when other items remain ticked.
                        if (allItemsSelected) {
                            selectAllCheckBox.setChecked(false);
                            allItemsSelected = false;
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        /**
         * Caches the row's child views so that getView looks them up only when it inflates a new
         * row.
         */
        private class ViewHolder {
            TextView defectTypeText;
            TextView defectItemText;
            TextView statusText;
            LinearLayoutCompat statusLayout;
            CheckBox selectCheckBox;
        }

        // comma-separated ids of rectified cases that were left unselected
        public String getSelectedIds() {
            String caseIds = "";
            for (int i = 0; i < cases.size(); i++) {
                boolean isSelected = cases.get(i).isSelected();

                if (!isSelected && cases.get(i).getStatus().equalsIgnoreCase("A")) {
                    // Puts a comma before every id except the first, so one match gives "11" and
                    // none gives an empty string.
                    caseIds += caseIds.equals("") ? "" : ",";
                    caseIds += cases.get(i).getId();
                }
            }
            return caseIds;
        }
    }

    /**
     * Builds a non-cancelable alert from the shared dialog layout, so only the OK button closes
     * it.
     */
    private void showNoItemSelectedDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(dialogView);
        dialog.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);
        ImageView imgIcon = (ImageView) dialogView.findViewById(R.id.img_icon);

        // The rounded dialog and button drawables are applied only on API 21 and above; older
        // devices keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            imgIcon.setImageResource(R.drawable.icon_alert);

            tvMsg.setText(getResources().getString(R.string.txt_no_item_selected));

        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        final AlertDialog alertDialog = dialog.create();
        // A transparent window background lets the layout's own background drawable form the
        // visible dialog shape.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        // The listener captures the dialog that was created, so OK dismisses exactly this
        // instance.
        btnOk.setOnClickListener(v -> {
            dismissDialog(alertDialog, v);
        });
    }

    private static void dismissDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }
}
