/*
 * Lets a resident rate a key collection booking from one to five stars with an optional remark,
 * and sends that rating to the project web service. onCreate reads the session token and the
 * booking id from the fragment arguments. onCreateView binds the views and listeners. Submit
 * requires a nonzero rating; submitRating then checks the network and the device before
 * AddRatingTask posts the rating in the background. On success, a dialog's OK button routes back
 * according to fragment_from, and when the host is the rating activity it first clears the key
 * collection preference flags.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.DefectReportRateReviewActivity;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import com.loopj.android.http.RequestParams;

public class ResidentKeyCollectionRatingFragment extends Fragment {

    private AccountSettingManager accountSettings;
    private ImageButton backButton;
    private ImageButton toolbarIcon;
    private RatingBar ratingBar;
    private TextView ratingDesc;
    private Button submitButton;
    private LinearLayout rootLayout;
    private AlertDialog dialog;
    private String token;
    private TextInputEditText remarkInput;

    // pref
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    // web service
    RequestParams request = new RequestParams();
    /**
     * Written by AddRatingTask.doInBackground and read in onPostExecute, which AsyncTask runs on
     * the main thread after the background work ends.
     */
    HashMap<String, Object> response;
    boolean success = false;
    /**
     * Defaults to an empty string so the equalsIgnoreCase routing checks work when no arguments
     * were passed. In that case the dialog's OK button only dismisses the dialog.
     */
    private String fragmentFrom = "";
    /**
     * Replaced by the argument value, which becomes null if the bundle lacks "iBookingId" because
     * no default is given there.
     */
    private String bookingId = "";

    /**
     * Loaded from preferences in clearRatingState to decide whether a defect rating screen should
     * follow this one.
     */
    private boolean isDefect = false;
    private boolean isDefectRated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(getActivity());
        HashMap<String, String> sessionData = session.getUserDetails();
        token = sessionData.get("token");
        accountSettings = new AccountSettingManager(getActivity());

        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("fragment_from", "");
            bookingId = bundle.getString("iBookingId");
            Log.d("ResidentKeyCollectionRatingFragment", "bundle: " + bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resident_key_collection_rating, container, false);
        preferences = getActivity().getApplicationContext().getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        bindViews(view);
        setListeners();
        return view;
    }

    /**
     * Starts the upload only if both checks pass. A network that is available on a device that
     * fails isDeviceCompatible shows the lost-connection message instead of the no-internet one.
     */
    private void submitRating() {
        String noNetwork = getResources().getString(R.string.no_internet_connection);
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new AddRatingTask().execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                noNetwork = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), noNetwork, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), noNetwork, false);
        }
    }

    /**
     * Runs only on the path where this fragment is hosted by the rating activity, just before that
     * activity finishes.
     */
    private void clearRatingState() {
        Log.d("ResidentKeyCollectionRatingFragment", "rate pref all2: " + preferences.getAll());

        // Both defect flags default to false, so a device that never stored them skips the defect
        // screen.
        isDefect = preferences.getBoolean("isDefect", false);
        isDefectRated = preferences.getBoolean("isDefectRated", false);
        // Removes the key collection rating flags and commits them synchronously before
        // accountSettings.getAccountSettingsMap(), so the refresh reads the cleared values.
        preferencesEditor.remove("isKeyCollect");
        preferencesEditor.remove("bookingId");
        preferencesEditor.remove("isKeyCollectRated");
        preferencesEditor.commit();
        accountSettings.getAccountSettingsMap();


        // Opens the defect rating screen only for a defect that exists and has not yet been rated.
        // The ticketId is passed as an empty string when it was never stored.
        if (isDefect && !isDefectRated) {
            String defectId = preferences.getString("ticketId", "");
            Intent intent = new Intent(getActivity(), DefectReportRateReviewActivity.class);
            intent.putExtra("fragment_from", "ResidentKeyCollectionRatingFragment");
            intent.putExtra("type_id", defectId);
            startActivity(intent);

        }

        Log.d("ResidentKeyCollectionRatingFragment", "rate pref all3: " + preferences.getAll());
    }

    private void hideKeyboard(View v) {

        // Uses the window token of whichever view was tapped, so any view attached to this window
        // can be passed in.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

    }

    private void bindViews(View v) {

        backButton = (ImageButton) v.findViewById(R.id.img_navigate_back);
        toolbarIcon = (ImageButton) v.findViewById(R.id.toolbar_icon);
        ratingBar = (RatingBar) v.findViewById(R.id.rb_key_collection);
        ratingDesc = (TextView) v.findViewById(R.id.tv_rating_desc);
        submitButton = (Button) v.findViewById(R.id.btn_submit);
        rootLayout = (LinearLayout) v.findViewById(R.id.ll_root);
        remarkInput = v.findViewById(R.id.edt_remark);

        // A step of one keeps every rating a whole number of stars. Starting at zero forces the
        // user to pick a value before submit is accepted.
        ratingBar.setStepSize((float) 1.0);
        ratingBar.setRating((float) 0.0);

        // When the rating activity hosts this fragment, back navigation is hidden, so the success
        // dialog is the only way out of the screen.
        if (fragmentFrom.equalsIgnoreCase("ResidentKeyCollectionRatingActivity")) {
            backButton.setVisibility(View.INVISIBLE);
            toolbarIcon.setVisibility(View.INVISIBLE);
        }

    }

    private void setListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                // The cast truncates the float rating. With a step size of one, zero here means no
                // star was chosen.
                if (((int) ratingBar.getRating()) != 0) {

                    submitRating();

                } else {
                    Toast.makeText(getContext(), "Please state your rating", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean fromUser) {

                hideKeyboard(ratingBar);

                String desc = "";
                // For example, a value of 3.0 becomes 3 and shows the three-star message. A value
                // outside 0 to 5 returns early and leaves the previous description in place.
                int star = (int) v;

                switch (star) {

                    case 0:
                        desc = "";
                        break;
                    case 1:
                        desc = getString(R.string.txt_one_star_msg);
                        break;
                    case 2:
                        desc = getString(R.string.txt_two_star_msg);
                        break;
                    case 3:
                        desc = getString(R.string.txt_three_star_msg);
                        break;
                    case 4:
                        desc = getString(R.string.txt_four_star_msg);
                        break;
                    case 5:
                        desc = getString(R.string.txt_five_star_msg);
                        break;
                    default:
                        return;
                }

                ratingDesc.setText(desc);
            }
        });

    }

    /**
     * The dialog is not cancelable, so the user must press OK, and pressing OK is what triggers
     * the navigation.
     */
    private void showSuccessDialog() {

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common3, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        ImageView icon = (ImageView) dialogView.findViewById(R.id.img_icon);
        TextView msg = dialogView.findViewById(R.id.tv_msg);
        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        // The custom backgrounds are applied only on Lollipop and later. Older versions keep the
        // layout's default styling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button3);
        }

        icon.setImageResource(R.drawable.dialog_icon_thick);
        msg.setText(getResources().getString(R.string.txt_rating_successfully_added) + "!");

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                FragmentManager fm;
                Fragment newFragment;
                // Routes by caller. The activity host clears the preference flags and finishes.
                // The main fragment caller clears the whole back stack and shows a fresh main
                // fragment. The history caller drops two back stack entries and shows a fresh
                // history fragment.
                if (fragmentFrom.equalsIgnoreCase("ResidentKeyCollectionRatingActivity")) {
                    clearRatingState();
                    getActivity().finish();
                    return;
                } else if (fragmentFrom.equalsIgnoreCase("ResidentKeyCollectionMainFragment")) {
                    newFragment = new ResidentKeyCollectionMainFragment();
                    fm = getActivity().getSupportFragmentManager();
                    // Popping inclusively with a null name removes every back stack entry
                    // immediately, so the new main fragment becomes the only screen on the stack.
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else if (fragmentFrom.equalsIgnoreCase("ResidentKeyCollectionHistoryFragment")) {
                    newFragment = new ResidentKeyCollectionHistoryFragment();
                    fm = getActivity().getSupportFragmentManager();
                    // The two pops are queued, which removes this rating screen and the entry
                    // beneath it before the replace transaction below runs.
                    fm.popBackStack();
                    fm.popBackStack();
                } else {
                    return;
                }
                // Adds the new screen to the back stack, so pressing back from it returns to
                // whatever remains beneath.
                fm.beginTransaction().replace(R.id.frame_container, newFragment).addToBackStack(null).commit();
            }
        });
    }

    /**
     * Reads the UI values on the main thread before the background call, because doInBackground
     * must not touch views.
     */
    private class AddRatingTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();

        String rating;
        String remark;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getContext(), getString(R.string.loading_progress));
            // Truncates the float rating to a whole-number string. For example, 4.0 becomes "4".
            rating = Integer.toString((int)ratingBar.getRating());
            remark = remarkInput.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            /*.........................Service Call...................................*/
            request.put("sAction", "addKCRating");
            request.put("sToken", token);
            request.put("iBookingId", bookingId);
            request.put("iRating", rating);
            request.put("sRemark", remark);
            response = webService.invokeProjectService(request);
            // parseBoolean returns true only for the text "true", ignoring case. Any other value
            // the service returns counts as a failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissProgressDialog();
            // Shows the toast and the success dialog together on success. On failure only the
            // toast appears and the screen stays open for another attempt.
            boolean dispFlag = success;
            Context co = getContext();
            if (dispFlag) {
                Toast.makeText(co, "Rating Successfully submitted", Toast.LENGTH_SHORT).show();
                showSuccessDialog();
            } else {
                Toast.makeText(co, "Fail to add rating", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
