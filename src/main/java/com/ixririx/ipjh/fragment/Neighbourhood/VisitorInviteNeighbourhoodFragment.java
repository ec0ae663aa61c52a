/*
 * Shows a form for a name, a neighbourhood and an email, checks that each is filled in, and sends
 * them to the project web service in a background task under the action "sendInviteNeighbourhood".
 * onCreate reads the launch arguments, which decide in initViews whether the neighbourhood field
 * is prefilled and locked or prefilled and editable. The send button starts the task. The task
 * stores its outcome in the fragment's fields response, success and errorMessage, and its
 * onPostExecute reads them to open a result dialog. That dialog's OK button hides this fragment
 * and adds a SearchNeighbourhoodFragmentNew on top of it through the back stack.
 */
package com.ixririx.ipjh.fragment.Neighbourhood;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import com.loopj.android.http.RequestParams;

public class VisitorInviteNeighbourhoodFragment extends Fragment {
    private AlertDialog dialog;
    SessionManager sessionManager;

    //Declaration for API call
    RequestParams requestParams = new RequestParams();
    /**
     * Written on the background thread by the task's doInBackground and read back on the UI thread
     * in onPostExecute.
     */
    HashMap<String, Object> response;
    Boolean success;
    String errorMessage;

    /**
     * Sent as the "sAction" parameter with every invite request.
     */
    private String action = "sendInviteNeighbourhood";
    /**
     * fragmentFrom holds the launching screen's name from the arguments and selects how the
     * neighbourhood field is prefilled.
     */
    private String companyId = "", fragmentFrom = "";
    private String placeholderText = "";
    private String visitCompanyName = "";
    /**
     * The three form values are captured on each send click; searchInput is set only when launched
     * from SearchNeighbourhoodFragmentNew.
     */
    private String nameValue, neighbourhoodValue, emailValue, searchInput;
    private int pendingCount = 0;
    private String fragmentBefore = "";

    private TextView titleView;
    private ImageButton btnNavigateBack;
    private Button sendButton;
    private EditText edtName, edtNeighbourhoodName, edtEmail;
    private LinearLayout layoutVisitor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity());
        // Only a logged-in session leads to requireLogin and to reading the "companyid" entry of
        // the user details.
        if (sessionManager.isLoggedIn()) {
            sessionManager.requireLogin();
            companyId = sessionManager.getUserDetails().get("companyid");
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            // The match ignores case; a missing VISIT_COMPANY_NAME falls back to the current
            // value, the empty string.
            if (fragmentFrom.equalsIgnoreCase("NeighbourhoodNotReadyResponseFragment")) {
                visitCompanyName = bundle.getString("VISIT_COMPANY_NAME", visitCompanyName);
            }

            // A separate if rather than else-if, but one FRAGMENT_FROM value can match at most one
            // of the two names.
            if (fragmentFrom.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")) {
                searchInput = bundle.getString("input_search");
                fragmentBefore = bundle.getString("fragment_before");
            }
        }


        Log.d("VisitorInviteNeighbourhoodFragment", "bundle: " + bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_visitor_invite_neighbourhood_to_join, container, false);
        // initViews must run first, since setListeners uses the view fields it assigns.
        initViews(rootView);
        setListeners();

        return rootView;
    }

    // Initialize views
    public void initViews(View rootView) {
        titleView = rootView.findViewById(R.id.tv_sn_fragment_name);
        btnNavigateBack = rootView.findViewById(R.id.img_navigate_back);
        sendButton = rootView.findViewById(R.id.btn_send);
        edtName = rootView.findViewById(R.id.edt_name);
        edtNeighbourhoodName = rootView.findViewById(R.id.edt_neighbourhood_name);
        edtEmail = rootView.findViewById(R.id.edt_management_email);
        layoutVisitor = rootView.findViewById(R.id.ll_visitor);

        titleView.setText(getResources().getString(R.string.txt_invite_neighbourhood));
        // From the not-ready screen the visited company name is shown and the field is disabled;
        // from the search screen the search text is shown and the field stays editable. Any other
        // source leaves the field as the layout defines it.
        if (fragmentFrom.equalsIgnoreCase("NeighbourhoodNotReadyResponseFragment")) {
            edtNeighbourhoodName.setText(visitCompanyName);
            edtNeighbourhoodName.setEnabled(false);

        } else if (fragmentFrom.equalsIgnoreCase("SearchNeighbourhoodFragmentNew")) {
            edtNeighbourhoodName.setText(searchInput);
            edtNeighbourhoodName.setEnabled(true);
        }
    }

    //hide keyboard function
    public void hideKeyboard(View view) {
        // Uses the activity's input method service and the window token of the given view.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Set Listeners
    public void setListeners() {
        layoutVisitor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                // Returning false leaves the touch unconsumed, so the layout's normal handling
                // still runs after the keyboard is hidden.
                if (view.hasFocus())
                    hideKeyboard(view);
                return false;
            }
        });

        btnNavigateBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the back stack, returning to whatever screen was committed before this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        edtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // b is false when the field loses focus, so the keyboard closes as the user leaves
                // each field.
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        edtNeighbourhoodName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        edtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    hideKeyboard(view);
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset errors.
                edtName.setError(null);
                edtNeighbourhoodName.setError(null);
                edtEmail.setError(null);

                // Stored in fields, then passed to a new task only when all three are non-empty.
                nameValue = edtName.getText().toString();
                neighbourhoodValue = edtNeighbourhoodName.getText().toString();
                emailValue = edtEmail.getText().toString();
                boolean cancel = false;
                // The else-if chain flags only the first empty field, so with name and email both
                // empty only the name gets an error.
                View focusView = null;

                // Check empty fields
                if (TextUtils.isEmpty(nameValue)) {
                    edtName.setError(getString(R.string.error_field_required));
                    focusView = edtName;
                    cancel = true;
                } else if (TextUtils.isEmpty(neighbourhoodValue)) {
                    edtNeighbourhoodName.setError(getString(R.string.error_field_required));
                    focusView = edtNeighbourhoodName;
                    cancel = true;
                } else if (TextUtils.isEmpty(emailValue)) {
                    edtEmail.setError(getString(R.string.error_field_required));
                    focusView = edtEmail;
                    cancel = true;
                }


                // focusView is non-null whenever cancel is true, since each branch that sets
                // cancel also sets focusView.
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // Network availability is checked before device compatibility; either failure
                    // dismisses any progress dialog and shows a message instead of sending.
                    if (CommonUtilities.isNetworkAvailable(getActivity())) {
                        if (CommonUtilities.isDeviceCompatible()) {
                            // A new task is built on every click, because an AsyncTask instance
                            // can execute only once.
                            new VisitorInviteNeighbourhoodTask(action,
                                    nameValue, neighbourhoodValue, emailValue).execute();

                            // Cleared right after the task starts, before its result arrives.
                            CommonUtilities.pendingLogout = Boolean.FALSE;
                        } else {
                            CommonUtilities.dismissProgressDialog();
                            CommonUtilities.showMessageDialog(getActivity(),
                                    getResources().getString(R.string.lost_connection_to_host), false);
                        }
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        CommonUtilities.showMessageDialog(getActivity(),
                                getResources().getString(R.string.no_internet_connection), false);
                    }
                }
            }
        });
    }

    /**
     * An empty message means success and shows the tick icon with the success text; any other
     * message is shown as is with the error icon. The dialog is not cancelable, so only OK closes
     * it.
     */
    private void showResultDialog(String errorMessage) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        View dialogView;
        dialogView = factory.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);
        LinearLayout layoutRoot;
        Button btnOk;
        TextView tvLabel;
        ImageView imgIcon;
        layoutRoot = dialogView.findViewById(R.id.layout_root);
        btnOk = dialogView.findViewById(R.id.btn_ok);
        tvLabel = dialogView.findViewById(R.id.tv_msg);
        imgIcon = dialogView.findViewById(R.id.img_icon);
        // The custom drawable backgrounds are applied only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }
        // If errorMessage is null the equals call throws; the catch logs it and the dialog still
        // opens with the layout's own label text.
        try {
            if (errorMessage.equals("")) {
                imgIcon.setImageResource(R.drawable.dialog_icon_thick);
                errorMessage = getResources().getString(R.string.txt_invitation_sent_successfully);
            } else {
                imgIcon.setImageResource(R.drawable.icn_error);
            }
            tvLabel.setText(errorMessage);
        } catch (Exception e) {
            Log.e("VisitorInviteNeighbourhoodFragment", "" + e.getMessage());
        }

        dialog = alertDialog.create();
        // The transparent window background leaves only the layout's own background visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK moves to the search screen after both success and failure.
                dialog.dismiss();

                Fragment fragment = null;

                fragment = new SearchNeighbourhoodFragmentNew();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();

                bundle.putString("FRAGMENT_FROM", "VisitorInviteNeighbourhoodFragment");
                fragment.setArguments(bundle);
                // Hiding instead of replacing keeps this fragment in the manager; popping this
                // transaction removes the search fragment and shows this form again.
                fragmentManager
                        .beginTransaction()
                        .hide(VisitorInviteNeighbourhoodFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("VisitorInviteNeighbourhoodFragment")
                        .commit();

            }
        });

    }

    /**
     * onPreExecute shows a loading dialog on the UI thread, doInBackground calls the service off
     * the UI thread, and onPostExecute dismisses the dialog and shows the result.
     */
    private class VisitorInviteNeighbourhoodTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task creates its own WebService instance.
         */
        WebService webService = new WebService();
        private final String action;
        private final String name;
        private final String neighbourhood;
        private final String email;

        VisitorInviteNeighbourhoodTask(String action, String name, String neighbourhood, String email) {
            this.action = action;
            this.name = name;
            this.neighbourhood = neighbourhood;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The fragment's shared requestParams gets the same four keys on every run, each one
            // replacing the value from the previous send.
            requestParams.put("sAction", action);
            requestParams.put("sName", name);
            requestParams.put("sNeighbourhood", neighbourhood);
            requestParams.put("sEmail", email);
            response = webService.invokeProjectService(requestParams);

            // The "success" entry is turned into text and parsed; parseBoolean returns true only
            // for "true" in any case, so "1" or "yes" count as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (!success) {
                Log.e("VisitorInviteNeighbourhoodFragment", "Couldn't get any data from the url");
                // errorMessage is set only on failure; after a success it keeps any earlier value,
                // but onPostExecute passes an empty string then.
                errorMessage = response.get("error").toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            CommonUtilities.dismissProgressDialog();
            // Reads the success flag that doInBackground left in the fragment's field.
            if (success) {
                showResultDialog("");
            } else {
                showResultDialog(errorMessage);
            }
        }
    }

}
