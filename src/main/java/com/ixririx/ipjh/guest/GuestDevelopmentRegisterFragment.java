/*
 * Collects a guest's registration details for the project whose id arrives in the fragment
 * arguments, and posts them to the project web service. onCreate reads the id, then onCreateView
 * inflates the form and wires up the back button, the home-type spinner and the submit handler.
 * Submit checks the required fields, adds country codes to the phone numbers and hands everything
 * to submitRegistration, which checks connectivity before starting submitRegistrationTask. The
 * task sends the request off the UI thread and stores the outcome in the shared isSuccess,
 * errorMessage and response fields. Back on the UI thread it shows either a success dialog that
 * closes this screen or a short error toast.
 */
package com.ixririx.ipjh.guest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.CCP.CountryCodePicker;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;
import java.util.Objects;

import com.loopj.android.http.RequestParams;

public class GuestDevelopmentRegisterFragment extends Fragment {
    public final static String TAG = GuestDevelopmentRegisterFragment.class.getSimpleName();
    private EditText fullNameInput, addressInput, cityInput, postcodeInput, officeTelInput, houseTelInput, mobileInput, emailInput
            , precinctInput;
    private Button submitButton;
    private Spinner homeTypeSpinner;
    private CountryCodePicker mobileCountryPicker, homeCountryPicker, officeCountryPicker;
    private ImageButton backButton;
    private String projectId;
    /**
     * Kept as a field so the OK button's listener can dismiss the same dialog instance that was
     * shown.
     */
    private AlertDialog successDialog;
    /**
     * Replaced with a fresh instance on every doInBackground run, so no parameters carry over from
     * an earlier submission.
     */
    private RequestParams requestParams = new RequestParams();
    /**
     * Written on the background thread in doInBackground and read in onPostExecute; it stays null
     * until the first request has finished.
     */
    private Boolean isSuccess;
    private String errorMessage;
    private HashMap<String, Object> response;
    private String[] homeTypes = null;
    /**
     * Sent as the home type while the spinner still shows its placeholder at position 0; a real
     * selection overwrites it on submit.
     */
    private String selectedHomeType = "Select All";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments or an empty bundle, projectId stays null and is sent that way as
        // iProjectId.
        Bundle receivedBundle = this.getArguments();
        if (receivedBundle != null && !receivedBundle.isEmpty()) {
            projectId = receivedBundle.getString("projectId");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_guest_development_register, container, false);
        initViews(rootView);
        // Must run after initViews, because it dereferences the buttons and the spinner that
        // initViews looks up.
        setupListeners();
        return rootView;
    }

    private void initViews(View view) {
        // The back button and the title live inside the included toolbar layout, so they are
        // looked up through it rather than through the root view.
        View toolbarLayout = view.findViewById(R.id.layout_toolbar);

        backButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_back_btn);

        TextView toolbarTitle = (TextView) toolbarLayout.findViewById(R.id.toolbar_title);

        fullNameInput = (EditText) view.findViewById(R.id.edt_full_name);
        addressInput = (EditText) view.findViewById(R.id.edt_address);
        cityInput = (EditText) view.findViewById(R.id.edt_city);
        postcodeInput = (EditText) view.findViewById(R.id.edt_postcode);
        officeTelInput = (EditText) view.findViewById(R.id.edt_office_tel);
        houseTelInput = (EditText) view.findViewById(R.id.edt_house_tel);
        mobileInput = (EditText) view.findViewById(R.id.edt_mobile_no);
        emailInput = (EditText) view.findViewById(R.id.edt_email);
        precinctInput = (EditText) view.findViewById(R.id.edt_precinct);
        submitButton = view.findViewById(R.id.btn_submit);
        homeTypeSpinner = view.findViewById(R.id.spin_home_types);
        mobileCountryPicker = view.findViewById(R.id.ccp);
        homeCountryPicker = view.findViewById(R.id.ccp_home);
        officeCountryPicker = view.findViewById(R.id.ccp_office);

        // requireNonNull throws if the fragment is not attached to an activity when the views are
        // set up.
        toolbarTitle.setText(Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_register));
    }

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) Objects.requireNonNull(getActivity()).
                getSystemService(Activity.INPUT_METHOD_SERVICE);

        // The window token comes from the given view; flag 0 requests no special hide conditions.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void setupListeners() {
        // BackButton handler
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the top entry of the activity's fragment back stack, which returns to the
                // previous screen.
                Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        // Sets up the spinner's adapter here, before any submit can read the selected item.
        initHomeTypeSpinner();

        // Submit Button handler
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean cancel = false;
                View focusView = null;

                // Store values at the time of submit
                String fullName = fullNameInput.getText().toString();
                String address = addressInput.getText().toString();
                String city = cityInput.getText().toString();
                String postcode = postcodeInput.getText().toString();
                String officeTel = officeTelInput.getText().toString();
                String houseTel = houseTelInput.getText().toString();
                String mobile = mobileInput.getText().toString();
                String email = emailInput.getText().toString();
                String precinct = precinctInput.getText().toString();

                // Six fields are required: full name, address, city, postcode, mobile and email.
                // Office phone, house phone and precinct may be blank. Text that is only
                // whitespace counts as empty, but the untrimmed text is what gets sent.
                if (TextUtils.isEmpty(fullName.trim())) {
                    fullNameInput.setError(Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_field_required));
                    focusView = fullNameInput;
                }
                if (TextUtils.isEmpty(address.trim())) {
                    addressInput.setError(Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_field_required));
                    // Each check marks its own field with an error, but it sets focusView only if
                    // no earlier field failed. Focus therefore goes to the first invalid field in
                    // form order: with city and email both empty, city gets focus.
                    if (focusView == null) {
                        focusView = addressInput;
                    }
                }
                if (TextUtils.isEmpty(city.trim())) {
                    cityInput.setError(Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_field_required));
                    if (focusView == null) {
                        focusView = cityInput;
                    }
                }
                if (TextUtils.isEmpty(postcode.trim())) {
                    postcodeInput.setError(Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_field_required));
                    if (focusView == null) {
                        focusView = postcodeInput;
                    }
                }

                if (TextUtils.isEmpty(mobile.trim())) {
                    mobileInput.setError(Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_field_required));
                    if (focusView == null) {
                        focusView = mobileInput;
                    }
                }

                if (TextUtils.isEmpty(email.trim())) {
                    emailInput.setError(Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_field_required));
                    if (focusView == null) {
                        focusView = emailInput;
                    }
                }

                if (focusView != null) {
                    cancel = true;
                    // There was an error, focus the first error field
                    final View firstErrorView = focusView;
                    // Posting the request delays the focus change until the current click has been
                    // handled, rather than changing focus in the middle of the event.
                    focusView.post(() -> firstErrorView.requestFocus());
                }

                if (!cancel) {
                    hideKeyboard(view);

                    // Position 0 is the hidden "please select" placeholder, so in that case
                    // selectedHomeType keeps whatever value it already holds.
                    if (homeTypeSpinner.getSelectedItemPosition() != 0) {
                        selectedHomeType = homeTypeSpinner.getSelectedItem().toString();
                    }

                    String countryCode = mobileCountryPicker.getSelectedCountryCodeWithPlus();
                    // The mobile number always gets a prefix because the field is required; for
                    // example, code "+60" and "123456789" give "+60123456789".
                    String newMobile = countryCode + mobile;
                    // Optional phone numbers get a prefix only when something was typed and the
                    // text is not the literal "null". A blank field is sent as an empty string,
                    // not as a lone country code.
                    if (!TextUtils.isEmpty(houseTel) && !houseTel.equalsIgnoreCase("null")) {
                        houseTel = homeCountryPicker.getSelectedCountryCodeWithPlus() + houseTel;
                    }

                    if (!TextUtils.isEmpty(officeTel) && !officeTel.equalsIgnoreCase("null")) {
                        officeTel = officeCountryPicker.getSelectedCountryCodeWithPlus() + officeTel;
                    }
                    submitRegistration(fullName, address, city, postcode, officeTel, houseTel, newMobile, email, selectedHomeType
                            , precinct);
                }
            }
        });
    }

    private void submitRegistration(String fullName, String address, String city, String postcode, String officeTel, String houseTel,
                                    String mobile, String email, String homeType, String precinct) {
        // Checks the network first and device compatibility second. Either failure dismisses any
        // progress dialog and shows a message without starting the task.
        if (CommonUtilities.isNetworkAvailable(Objects.requireNonNull((Context) getActivity()))) {
            if (CommonUtilities.isDeviceCompatible()) {
                new submitRegistrationTask(fullName, address, city, postcode, officeTel, houseTel, mobile, email, homeType
                        , precinct).execute();
                // Cleared as soon as the task is queued, not when the request finishes.
                CommonUtilities.pendingLogout = Boolean.FALSE;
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
     * Built from the shared dialog_common layout and shown only from onPostExecute after a
     * successful request.
     */
    private void showSuccessDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        final LinearLayout rootLayout = dialogView.findViewById(R.id.layout_root);
        final Button okButton = dialogView.findViewById(R.id.btn_ok);
        final TextView infoMessage = dialogView.findViewById(R.id.tv_msg);
        final ImageView iconImage = dialogView.findViewById(R.id.img_icon);

        // The custom backgrounds are applied only from Lollipop onward; older devices keep the
        // layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            iconImage.setImageResource(R.drawable.dialog_icon_thick);
            infoMessage.setText(getResources().getString(R.string.txt_register_success));
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        successDialog = dialogBuilder.create();
        // A transparent window background leaves the inflated layout's background as the only
        // visible frame around the dialog.
        Objects.requireNonNull(successDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        successDialog.setCanceledOnTouchOutside(true);
        successDialog.show();
        // Cancelling the dialog by touching outside it leaves the registration screen, exactly as
        // the OK button does.
        successDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss does not fire the OnCancelListener, so the back stack is popped only
                // once on this path, not twice.
                successDialog.dismiss();
                Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * The array order is the spinner's position order. Entry 0 is a prompt that the drop-down
     * hides, and submit treats it as no choice.
     */
    public void initHomeTypeSpinner() {
        homeTypes = new String[9];
        homeTypes[0] = getResources().getString(R.string.txt_please_select);
        homeTypes[1] = getResources().getString(R.string.txt_select_all);
        homeTypes[2] = getResources().getString(R.string.txt_bungalow);
        homeTypes[3] = getResources().getString(R.string.txt_semi_detached);
        homeTypes[4] = getResources().getString(R.string.txt_terrace);
        homeTypes[5] = getResources().getString(R.string.txt_condominium);
        homeTypes[6] = getResources().getString(R.string.txt_apartment);
        homeTypes[7] = getResources().getString(R.string.txt_bungalow_lot);
        homeTypes[8] = getResources().getString(R.string.txt_commercial);

        homeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // On each selection, the closed spinner's displayed row (child 0) is resized to
            // common_tittle_size. The size is given in pixels because getDimension already returns
            // a pixel value.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_tittle_size));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // An anonymous subclass, so that the placeholder at position 0 can be replaced in the
        // drop-down while the closed spinner can still display it.
        ArrayAdapter<String> homeTypeAdapter = new ArrayAdapter<String>(Objects.requireNonNull((Context) getActivity()), R.layout.spinner_with_front_change, homeTypes) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                if (position == 0) {
                    // Hide the placeholder entry from the drop-down list
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    // convertView is passed as null, so a recycled zero-height placeholder view is
                    // never reused for a real entry; every other row is inflated fresh.
                    mView = super.getDropDownView(position, null, parent);
                }

                // Runs for every drop-down row produced, keeping the list's vertical scrollbar
                // turned off.
                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        homeTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        homeTypeSpinner.setAdapter(homeTypeAdapter);
    }

    /**
     * Carries one submission's values, captured when the task is built. Submit creates a new task
     * each time because an AsyncTask instance can run only once.
     */
    private class submitRegistrationTask extends AsyncTask<Void, Void, Void> {
        private String name, address, city, postcode, officeTel, houseTel, mobile, email, projectType, precinct;
        /**
         * A separate WebService is created for each task instance.
         */
        WebService webService = new WebService();

        submitRegistrationTask(String name, String address, String city, String postcode, String officeTel, String houseTel,
                               String mobile, String email, String projectType, String precinct) {
            this.name = name;
            this.address = address;
            this.city = city;
            this.postcode = postcode;
            this.officeTel = officeTel;
            this.houseTel = houseTel;
            this.mobile = mobile;
            this.email = email;
            this.projectType = projectType;
            this.precinct = precinct;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog appears on the UI thread before the request starts; onPostExecute
            // dismisses it if the fragment is still added.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new RequestParams();
            requestParams.put("sAction", "addProjectRegistration");
            requestParams.put("sApplication", "ANDROID");
            requestParams.put("sProject", "PJH");
            // projectId is read from the enclosing fragment when the task runs, not when it is
            // built.
            requestParams.put("iProjectId", projectId);
            requestParams.put("sName", name);
            requestParams.put("sAddress", address);
            requestParams.put("sCity", city);
            requestParams.put("sPostcode", postcode);
            requestParams.put("sOfficeNo", officeTel);
            requestParams.put("sHouseNo", houseTel);
            requestParams.put("sMobile", mobile);
            requestParams.put("sEmail", email);
            requestParams.put("sProjectType", projectType);
            requestParams.put("sPrecinct", precinct);

            // Runs on the background thread and supplies the response map that the next lines
            // read.
            response = webService.invokeProjectService(requestParams);
            // parseBoolean gives true only for "true" in any letter case; any other value, such as
            // "1", counts as failure. Both "success" and "error" must map to non-null values, or
            // requireNonNull throws NullPointerException.
            isSuccess = Boolean.parseBoolean(Objects.requireNonNull(response.get("success")).toString());
            errorMessage = Objects.requireNonNull(response.get("error")).toString();

            Log.d("RESPONSE", "" + response);

            if (isSuccess) {
                Log.d(TAG, "registration Success");
            } else {
                CommonUtilities.dismissProgressDialog();
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // isAdded() guards the UI work so that no dialog is shown on a fragment that has been
            // detached while the request ran.
            if (isAdded()) {
                CommonUtilities.dismissProgressDialog();
                try {
                    if (isSuccess) {
                        showSuccessDialog();
                    } else {
                        Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
