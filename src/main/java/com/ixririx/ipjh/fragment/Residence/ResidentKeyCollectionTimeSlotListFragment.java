/*
 * Shows the key collection time slots for one date passed in the fragment arguments and lets the
 * resident book one. On view creation it binds the views and wires the book button. If the network
 * and device checks pass, it starts a background task that fetches the slots with the session
 * token and date, fills the slots list and renders one checkbox per slot. The book button reads
 * the single checked box, maps its index back to a slot id and starts a second task that posts the
 * booking. Both tasks share the request parameters, response and success flag fields, and the
 * booking success dialog sends the user back to the main key collection screen.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.bean.KeyCollectionSlot;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class ResidentKeyCollectionTimeSlotListFragment extends Fragment {

    private final String tag = getClass().getSimpleName();
    private ProgressBar progressBar;
    /**
     * Written on the background thread by whichever task ran last and read in that task's
     * onPostExecute, which looks up success and then either data or error.
     */
    HashMap<String, Object> response;
    boolean requestSuccess;
    /**
     * One instance is filled by both tasks, so a booking request goes out on the same parameters
     * object as the slot request, with iSlotId added.
     */
    private RequestParams requestParams = new RequestParams();
    private String selectedDate;
    private String sessionToken;
    private AlertDialog dialog;
    private TextView dateText;
    private LinearLayout noSlotsLayout, checkboxContainer, timeSlotsLayout;
    /**
     * slots and checkBoxes are parallel lists: the checkbox at index i, whose view id is also i,
     * belongs to slots.get(i). The book button relies on this to map a checked box to a slot id.
     */
    private ArrayList<KeyCollectionSlot> slots = new ArrayList<>();
    private ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    private Button bookButton;

    /**
     * Requires an arguments bundle holding the date string. The token is read once from the stored
     * user details and reused by every request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedDate = getArguments().getString("date");
        sessionToken = new SessionManager(getActivity()).getUserDetails().get("token");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_resident_key_collection_time_slot_list, container, false);
        // Order matters: views must be bound before the button listener is set and before the
        // task's onPreExecute shows the progress bar.
        bindViews(view);
        setupBookButton();
        loadSlots();
        return view;
    }

    private void bindViews(View v) {
        dateText = v.findViewById(R.id.date);
        noSlotsLayout = v.findViewById(R.id.linear_no_slots);
        progressBar = v.findViewById(R.id.progress_bar);
        checkboxContainer = v.findViewById(R.id.timeslot_checkbox_container);
        timeSlotsLayout = v.findViewById(R.id.linear_time_slots);
        bookButton = v.findViewById(R.id.btn_book);
        // Both result layouts start hidden so only the progress bar shows until the fetch ends;
        // the task then reveals one of them or neither.
        timeSlotsLayout.setVisibility(View.GONE);
        noSlotsLayout.setVisibility(View.GONE);
    }

    /**
     * Starts the fetch only when a network is available and the device check passes. Otherwise it
     * closes any progress dialog and shows the matching message, leaving both result layouts
     * hidden. The pendingLogout flag is cleared only when a request is actually started.
     */
    private void loadSlots() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetKeyCollectionSlotTask().execute();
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
     * Clears the whole back stack, including its bottom entry, then puts a fresh main key
     * collection fragment into frame_container and records that transaction on the back stack, so
     * Back does not return to this list.
     */
    private void returnToMain() {
        Fragment fragment = new ResidentKeyCollectionMainFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null)
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).commit();
    }

    /**
     * Builds one checkbox per fetched slot and appends them in slot order. A count above zero
     * shows the number with the slots-available text, a count of zero shows the upper-cased full
     * text, and a negative count is only logged and keeps the number text. Any count of zero or
     * less disables the box. Example: counts 2, 0 and -1 give one enabled box and two disabled
     * ones, and the book button stays visible because one count was positive.
     */
    private void showSlots() {
        boolean allSlotsFull = true;
        for (int i = 0; i < slots.size(); i++) {
            KeyCollectionSlot slot = slots.get(i);
            String slotsLeft = slot.getAvailableSlot() + " " + getString(R.string.txt_slots_available).toLowerCase();
            if (Integer.parseInt(slot.getAvailableSlot()) > 0) {
                // The lowercased resource text is searched for the literal word slots, so a count
                // of 1 reads as slot; a resource text without that word is left unchanged.
                if (Integer.parseInt(slot.getAvailableSlot()) == 1)
                    slotsLeft = slotsLeft.replace("slots", "slot");
                allSlotsFull = false;
            } else if (Integer.parseInt(slot.getAvailableSlot()) == 0) {
                slotsLeft = getResources().getString(R.string.txt_action_full).toUpperCase();
            } else {
                Log.e(tag, "Error! Check the parsed Int!");
            }

            final String text = slot.getTimeText();
            final CheckBox checkBox = new CheckBox(getContext());
            checkBox.setButtonDrawable(getResources().getDrawable(R.drawable.checkbox_selector3));
            checkBox.setText(text + " (" + slotsLeft + ")");
            // The id is the list index, which the listener below compares to tell boxes apart.
            checkBox.setId(i);
            checkBox.setChecked(false);

            if (Integer.parseInt(slot.getAvailableSlot()) <= 0) {
                checkBox.setEnabled(false);
                checkBox.setFocusable(false);
            }

            checkBoxes.add(checkBox);
            // Only one time slot can be selected at a time
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Only a box becoming checked clears the others; unchecking does nothing, so
                    // zero checked boxes is allowed. Each setChecked(false) re-enters this
                    // listener with b false and stops there.
                    if (b) {
                        for (int j = 0; j < checkBoxes.size(); j++) {
                            CheckBox check = checkBoxes.get(j);
                            if (check.getId() != compoundButton.getId()) {
                                check.setChecked(false);
                            }
                        }
                    }
                }
            });
            checkboxContainer.addView(checkBox);
        }
        // When no slot has a positive count the book button is hidden, but the list still shows so
        // the full slots remain visible.
        if (allSlotsFull)
            bookButton.setVisibility(View.GONE);
        timeSlotsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The click scans all boxes and keeps the slot id at the last checked index; the
     * single-selection listener keeps that to one box. With nothing checked the id stays empty and
     * a toast asks for a time instead of sending a request.
     */
    private void setupBookButton() {
        bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String slot = "";
                for (int i = 0; i < checkBoxes.size(); i++) {
                    if (checkBoxes.get(i).isChecked()) {
                        slot = slots.get(i).getId();
                    }
                }
                if (slot.isEmpty()) {
                    Toast.makeText(getContext(), "Please select a time", Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("Selected bookign id:", slot);
                    bookSlot(slot);
                }
            }
        });
    }

    /**
     * Same network and device gating as loadSlots, but it starts the booking task for the given
     * slot id.
     */
    public void bookSlot(String slot) {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new BookMyKCAppointmentTask(slot).execute();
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

    private class GetKeyCollectionSlotTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.put("sAction", "getKeyCollectionSlot");
            requestParams.put("sToken", sessionToken);
            requestParams.put("sDate", selectedDate);
            response = webService.invokeProjectService(requestParams);
            // The success entry is parsed from its string form, so any value other than true,
            // ignoring case, counts as failure.
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The spinner is hidden in every outcome, even when the fragment is no longer added.
            progressBar.setVisibility(View.GONE);
            // Both tasks write the shared response and requestSuccess fields, and results are only
            // applied while isAdded() holds, so a task that finishes after the fragment is gone changes
            // no views.
            if (requestSuccess && isAdded()) {
                // Clearing both lists together keeps the index pairing between slots and
                // checkboxes.
                slots.clear();
                checkBoxes.clear();
                try {
                    JSONObject jsonResponse = new JSONObject(response.get("data").toString());

                    // SLOT arrives as a string holding a JSON array; an empty string or the text
                    // null means no slots, which renders an empty list with the book button
                    // hidden.
                    if (!jsonResponse.getString("SLOT").isEmpty() && !jsonResponse.getString("SLOT").equalsIgnoreCase("null")) {
                        JSONArray slotArray = new JSONArray(jsonResponse.getString("SLOT"));
                        for (int i = 0; i < slotArray.length(); i++) {
                            JSONObject slotObject = slotArray.getJSONObject(i);
                            String slotId = slotObject.getString("id");
                            String startTime = slotObject.getString("startTime");
                            String endTime = slotObject.getString("endTime");
                            String availableSlot = slotObject.getString("availableSlot");
                            KeyCollectionSlot slot = new KeyCollectionSlot(slotId, startTime, endTime, availableSlot);
                            slots.add(slot);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showSlots();
            } else if (!requestSuccess && isAdded()) {
                String error = response.get("error").toString();
                // Only these three codes reveal the no-slots layout; any other error leaves both
                // layouts hidden with just the spinner gone.
                if (error.equalsIgnoreCase("NO_SLOT_AVAILABLE") || error.equalsIgnoreCase("CLOSED_TODAY") || error.equalsIgnoreCase("NO_SCHEDULE_AVAILABLE")) {
                    noSlotsLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private class BookMyKCAppointmentTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        String slotId;

        /**
         * The slot id is captured when the task is created, so later checkbox changes do not alter
         * the request.
         */
        BookMyKCAppointmentTask(String _slotId) {
            this.slotId = _slotId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.put("sAction", "bookMyKCAppointment");
            requestParams.put("sToken", sessionToken);
            requestParams.put("sDate", selectedDate);
            requestParams.put("iSlotId", slotId);
            response = webService.invokeProjectService(requestParams);
            requestSuccess = Boolean.parseBoolean(response.get("success").toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The loading dialog is dismissed before the isAdded check so it closes even when the
            // fragment has gone.
            CommonUtilities.dismissProgressDialog();
            if (!isAdded()) {
                return;
            }
            if (requestSuccess) {
                showBookingSuccessDialog();
            } else {
                String error = response.get("error").toString();
                // BOOKING_EXIST shows the failure dialog; SLOT_FULL, DISABLED_BOOKING and any
                // unlisted error show a generic failure message.
                if (error.equalsIgnoreCase("SLOT_FULL")) {
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.failed), false);
                } else if (error.equalsIgnoreCase("BOOKING_EXIST")) {
                    showBookingFailedDialog();
                } else if (error.equalsIgnoreCase("DISABLED_BOOKING")) {
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.failed), false);
                } else {
                    CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.failed), false);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The booking uses the shared loading dialog rather than the inline progress bar that
            // the slot fetch uses.
            CommonUtilities.showLoadingDialog(getContext(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Shows a non-cancelable failure dialog for the BOOKING_EXIST case. Its OK only dismisses it,
     * leaving the list on screen so another time can be chosen.
     */
    private void showBookingFailedDialog() {
        View viewDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common3, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(viewDialog);
        builder.setCancelable(false);
        Button okay = viewDialog.findViewById(R.id.btn_ok);
        final ImageView dialogIcon = viewDialog.findViewById(R.id.img_icon);
        final TextView dialogMsg = viewDialog.findViewById(R.id.tv_msg);
        final TextView dialogTitle = viewDialog.findViewById(R.id.tv_title);
        LinearLayout dl = viewDialog.findViewById(R.id.layout_root);
        // The custom backgrounds are applied only from Lollipop on; older versions keep the
        // layout's own defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dl.setBackgroundResource(R.drawable.common_dialog);
            okay.setBackgroundResource(R.drawable.common_dialog_button3);
        }

        dialogIcon.setImageResource(R.drawable.icn_error);
        dialogMsg.setText(getResources().getString(R.string.txt_kc_booking_failed_pending));
        dialogTitle.setText(getString(R.string.failed));

        // The dialog is stored in the shared field, which the OK listener reads at click time, so
        // it dismisses the most recently created dialog.
        dialog = builder.create();
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }


    /**
     * Uses the same dialog layout as the failure case with the success icon and text. Every period
     * in the message becomes an exclamation mark, and OK dismisses the dialog then calls
     * returnToMain.
     */
    private void showBookingSuccessDialog() {
        View viewDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common3, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(viewDialog);
        builder.setCancelable(false);
        Button okay = viewDialog.findViewById(R.id.btn_ok);
        final ImageView dialogIcon = viewDialog.findViewById(R.id.img_icon);
        final TextView dialogMsg = viewDialog.findViewById(R.id.tv_msg);
        final TextView dialogTitle = viewDialog.findViewById(R.id.tv_title);
        LinearLayout dl = viewDialog.findViewById(R.id.layout_root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dl.setBackgroundResource(R.drawable.common_dialog);
            okay.setBackgroundResource(R.drawable.common_dialog_button3);
        }

        dialogIcon.setImageResource(R.drawable.dialog_icon_thick);
        dialogMsg.setText(getResources().getString(R.string.txt_kc_appointment_success).replace(".", "!"));
        dialogTitle.setText(getResources().getString(R.string.success));

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                returnToMain();
            }
        });
    }
}
