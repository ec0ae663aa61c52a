/*
 * Collects a visitor's email, checks its format, asks a web service whether it is already
 * registered, and then opens one of two next screens. Company, property, occupancy and owner name
 * and mobile arrive as arguments in onCreate. They are passed on, together with the typed email,
 * in the bundle of whichever screen comes next. The next button checks the input,
 * validateEmailIfOnline checks the network and the device, and validateEmailTask sends the request
 * in the background. The task stores the outcome in fields that onPostExecute then reads on the UI
 * thread to pick the route. Focus and touch listeners hide the soft keyboard.
 */
package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorSignUpEmailValidationFragment extends Fragment {

    private final String TAG = "VisitorSignUpEmailValidationFragment";
    /**
     * Passed to each validateEmailTask and written as the sAction request parameter.
     */
    private final String validateAction = "validateEmail2";

    private ImageButton backButton;
    private FrameLayout visitorLayout;
    private AutoCompleteTextView emailInput;
    private Button nextButton;

    /**
     * Shared between the two halves of validateEmailTask: doInBackground writes success,
     * responseMap and responseData, and onPostExecute reads success after it.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> responseMap;
    Boolean success;
    JSONObject responseData;

    /**
     * All default to "" so the bundle lookups never meet null when no arguments arrive.
     */
    private String companyId = "", propertyId = "", occupancy = "", ownerName = "", ownerMobile = "", ownerEmail = "", emailExists = "";

    /**
     * Must run before setClickListeners, which attaches listeners to these fields; onCreateView
     * calls them in that order.
     */
    private void bindViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        visitorLayout = (FrameLayout) view.findViewById(R.id.fl_visitor);
        emailInput = (AutoCompleteTextView) view.findViewById(R.id.txt_email);
        nextButton = (Button) view.findViewById(R.id.btn_next);
    }

    private boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry, returning to the screen that added this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        backButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        visitorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard only when the layout itself holds focus; returning false lets
                // the touch go on to normal handling.
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Kept in the field so the task and the bundle for the next screen both use this
                // exact text.
                ownerEmail = emailInput.getText().toString();
                // The empty case is tested first so it gets its own message. Example: "" shows the
                // required-field error, and "john@" shows the invalid-email error.
                if (ownerEmail.isEmpty()) {
                    emailInput.setError(getResources().getString(R.string.error_field_required));
                } else if (!isValidEmail(ownerEmail)) {
                    emailInput.setError(getResources().getString(R.string.error_invalid_email));
                } else {
                    // Clears any earlier error before the request starts.
                    emailInput.setError(null);
                    validateEmailIfOnline();
                }
            }
        });

    }

    /**
     * Starts the check only when the network is available and the device is compatible. In either
     * failing case it dismisses any progress dialog and shows a message dialog, and the screen
     * stays put.
     */
    private void validateEmailIfOnline() {
        String message;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                new validateEmailTask(validateAction, ownerEmail).execute();
                // Reset right after the task is launched, not after it finishes.
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                message = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), message, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            message = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), message, false);
        }

    }


    /**
     * Runs the registration check off the UI thread, then navigates from onPostExecute with the
     * result held in the fragment's fields.
     */
    private class validateEmailTask extends AsyncTask<Void, Void, Void> {

        /**
         * A new WebService is created for each task instance.
         */
        private WebService webService = new WebService();
        private final String action;
        private final String email;

        public validateEmailTask(String action, String email) {
            this.action = action;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before doInBackground starts; doInBackground dismisses it
            // when it finishes.
            CommonUtilities.showLoadingDialog(getContext(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The same RequestParams instance is reused across calls, so these two keys are
            // written again on every run.
            requestParams.put("sAction", action);
            requestParams.put("sEmail", email);

            responseMap = webService.invokeProjectService(requestParams);
            // Parses the text of the "success" entry. Only "true" in any letter case gives true;
            // any other text gives false.
            success = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {
                try {
                    responseData = new JSONObject(responseMap.get("data").toString());
                    // Set only by a check that succeeds and reads; a reply that cannot be read
                    // counts as a failed check.
                    emailExists = responseData.getString("exist");

                } catch (JSONException e) {
                    success = false;
                    e.printStackTrace();
                }
            } else {
                // A failed call leaves emailExists untouched, and onPostExecute stops on success
                // being false.
                Log.e(TAG, "Webservice call failed, error message: " + responseMap.get("reason").toString());
            }

            CommonUtilities.dismissProgressDialog();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A screen left or recreated meanwhile is no longer added and shows nothing.
            if (!isAdded()) return;

            // A failed check says so and stays on this screen, so an earlier run's flag is not
            // used.
            if (!success) {
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.error_retry), false);
                return;
            }

            // The comparison ignores case, so "y" also counts as registered. Any other value, such
            // as "N", goes to the activation form. When this point is reached, emailExists was set
            // by this run, because a missing "exist" key throws and turns success false.
            if (emailExists.equalsIgnoreCase("Y")) {
                // Email already registered
                Fragment selectedFragment = new VisitorSignUpEmailRegisteredFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("COMPANY_ID", companyId);
                bundle.putString("PROPERTY_ID", propertyId);
                bundle.putString("OCCUPANCY", occupancy);
                bundle.putString("OWNER_EMAIL", ownerEmail);
                bundle.putString("OWNER_NAME", ownerName);
                bundle.putString("OWNER_MOBILE", ownerMobile);
                selectedFragment.setArguments(bundle);
                // The hide and add are one transaction placed on the back stack, so going back
                // brings this screen back into the container. Both steps commit also after the
                // user left the app meanwhile (state saved), so the next screen is shown on return.
                fragmentManager.beginTransaction()
                        .hide(VisitorSignUpEmailValidationFragment.this)
                        .add(R.id.frame_container, selectedFragment)
                        .addToBackStack("VisitorSignUpEmailRegisteredFragment")
                        .commitAllowingStateLoss();

            } else {
                // Email not registered yet, continue to the activation form
                Fragment selectedFragment = new VisitorSignUpActivationFormFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("COMPANY_ID", companyId);
                bundle.putString("PROPERTY_ID", propertyId);
                bundle.putString("OCCUPANCY", occupancy);
                bundle.putString("OWNER_NAME", ownerName);
                bundle.putString("OWNER_EMAIL", ownerEmail);
                bundle.putString("OWNER_MOBILE", ownerMobile);
                selectedFragment.setArguments(bundle);
                // Same hide-and-add back-stack transaction as in the registered branch, under a
                // different back-stack name.
                fragmentManager.beginTransaction()
                        .hide(VisitorSignUpEmailValidationFragment.this)
                        .add(R.id.frame_container, selectedFragment)
                        .addToBackStack("VisitorSignUpActivationFragment")
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Reads only the keys that are present; a missing key keeps its "" default. OWNER_EMAIL is not
     * read here because the user types it on this screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            companyId = bundle.getString("COMPANY_ID", companyId);
            propertyId = bundle.getString("PROPERTY_ID", propertyId);
            occupancy = bundle.getString("OCCUPANCY", occupancy);
            ownerName = bundle.getString("OWNER_NAME", ownerName);
            ownerMobile = bundle.getString("OWNER_MOBILE", ownerMobile);
        }
        Log.d(TAG, "bundle: " + bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visitor_sign_up_email_validation, container, false);

        bindViews(view);
        setClickListeners();

        return view;
    }

    /**
     * Uses the given view's window token with no flags, so any view in this window can be passed.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
