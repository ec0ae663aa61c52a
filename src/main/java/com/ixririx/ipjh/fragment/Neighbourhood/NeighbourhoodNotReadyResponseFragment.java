/*
 * Shows one of two panels for the neighbourhood passed in the arguments: RESPONSE "buzz" shows the
 * buzz panel and "invite" shows the not-ready panel with invite and activate actions. The buzz
 * button checks the network and the device, then runs SendBuzzTask, which sends the action and the
 * visited company id through WebService. The task shows a loading dialog first and, when the
 * reply's success flag is true, a success dialog whose OK button opens the search fragment. Each
 * follow-up fragment is added over this one, which is hidden and kept on the back stack. The task
 * and the fragment share the requestParams, response and success fields.
 */
package com.ixririx.ipjh.fragment.Neighbourhood;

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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import com.loopj.android.http.RequestParams;

public class NeighbourhoodNotReadyResponseFragment extends Fragment {
    /**
     * Filled from the arguments in onCreate and left null when no arguments are set; the name and
     * id are forwarded to the follow-up fragments.
     */
    private String visitCompanyId, visitCompanyName, visitPropertyType;
    private TextView fragmentNameText, buzzDescText, inviteManagementText;
    private Button buzzButton, inviteButton, activeButton;
    private RelativeLayout buzzLayout, notReadyLayout;
    private String buzzDescText2, notReadyDescText, responseType;
    /**
     * Sent as the sAction value by SendBuzzTask when the buzz button is tapped.
     */
    private String sendBuzzAction = "sendBuzzToManagement", pendingNote = "";
    private AlertDialog successDialog;
    private ImageButton navigateBackButton;
    SessionManager sessionManager;
    /**
     * Shared with SendBuzzTask: one RequestParams instance is reused for every tap, and each run
     * puts the same two keys into it again. doInBackground writes response and success, and
     * onPostExecute reads success.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> response;
    Boolean success;
    private String companyId = "", pendingTitle = "", pendingSubtitle = "", fragmentBefore= "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity());
        // With a logged-in session, requireLogin is called and the company id is read from the
        // stored user details; otherwise companyId stays "".
        if (sessionManager.isLoggedIn()) {
            sessionManager.requireLogin();
            companyId = sessionManager.getUserDetails().get("companyid");
        }
        // Each key missing from the bundle reads as null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            visitCompanyId = bundle.getString("VISIT_COMPANY_ID");
            visitCompanyName = bundle.getString("VISIT_COMPANY_NAME");
            visitPropertyType = bundle.getString("VISIT_COMPANY_PROPERTY_TYPE");
            responseType = bundle.getString("RESPONSE");
            fragmentBefore = bundle.getString("fragment_before");
        }
        Log.d("NeighbourhoodNotReadyResponseFragment", "bundle: " + bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_neighbourhood_not_ready_response, container, false);
        bindViews(view);
        setClickListeners();
        return view;
    }

    /**
     * Looks up the views, fills the texts and picks the visible panel; setClickListeners uses the
     * fields assigned here, so it must run after this.
     */
    public void bindViews(View view) {
        fragmentNameText = (TextView) view.findViewById(R.id.tv_sn_fragment_name);
        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);

        buzzLayout = (RelativeLayout) view.findViewById(R.id.rl_buzz);
        buzzButton = (Button) view.findViewById(R.id.btn_buzz);
        buzzDescText = (TextView) view.findViewById(R.id.tv_buzz_desc);

        notReadyLayout = (RelativeLayout) view.findViewById(R.id.rl_not_ready);
        inviteButton = (Button) view.findViewById(R.id.btn_invite);
        activeButton = (Button) view.findViewById(R.id.btn_active);
        inviteManagementText = (TextView) view.findViewById(R.id.tv_invite_management);

        fragmentNameText.setText(visitCompanyName);

        buzzDescText2 = getActivity().getResources().getString(R.string.txt_buzz_desc2);
        // String.replace swaps every occurrence of the placeholder, so a resource text "Buzz
        // [Neighbourhood Name] now" with the name "Palm Court" becomes "Buzz Palm Court now".
        buzzDescText2 = buzzDescText2.replace("[Neighbourhood Name]", visitCompanyName);
        buzzDescText.setText(buzzDescText2);

        notReadyDescText = getActivity().getResources().getString(R.string.txt_not_ready_desc2);
        notReadyDescText = notReadyDescText.replace("[Neighbourhood Name]", visitCompanyName);
        inviteManagementText.setText(notReadyDescText);

        // Only "buzz" and "invite" pick a panel; any other value leaves both layouts as the layout
        // file declares them.
        if (responseType.equals("buzz")) {
            buzzLayout.setVisibility(View.VISIBLE);
            notReadyLayout.setVisibility(View.GONE);
        } else if (responseType.equals("invite")) {
            buzzLayout.setVisibility(View.GONE);
            notReadyLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setClickListeners() {
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back stack entry, showing again the fragment that added this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        buzzButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked before the device. Each failure dismisses any open
                // progress dialog and shows its own message; on success the task's onPreExecute
                // opens the loading dialog.
                if (CommonUtilities.isNetworkAvailable(getActivity())) {
                    if (CommonUtilities.isDeviceCompatible()) {
                        NeighbourhoodNotReadyResponseFragment.SendBuzzTask sendBuzzAsyncTask = new NeighbourhoodNotReadyResponseFragment.SendBuzzTask(sendBuzzAction, visitCompanyId);
                        sendBuzzAsyncTask.execute();
                        // execute returns at once, so this flag is cleared before the request
                        // finishes.
                        CommonUtilities.pendingLogout = false;
                    } else {
                        CommonUtilities.dismissProgressDialog();
                        String failStatus = getResources().getString(R.string.lost_connection_to_host);
                        CommonUtilities.showMessageDialog(getActivity(), failStatus, false);
                    }
                } else {
                    CommonUtilities.dismissProgressDialog();
                    String failStatus = getResources().getString(R.string.no_internet_connection);
                    CommonUtilities.showMessageDialog(getActivity(), failStatus, false);
                }
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new VisitorInviteNeighbourhoodFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "NeighbourhoodNotReadyResponseFragment");
                bundle.putString("VISIT_COMPANY_NAME", visitCompanyName);
                fragment.setArguments(bundle);
                // Hiding instead of replacing keeps this fragment's view and state, so popping the
                // entry shows it again unchanged.
                fm.beginTransaction().hide(NeighbourhoodNotReadyResponseFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("NeighbourhoodNotReadyResponseFragment").commit();
            }
        });

        activeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new VisitorSignUpAsMasterAdminFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "NeighbourhoodNotReadyResponseFragment");
                // Only the activate path forwards the company id; the invite path passes just the
                // name.
                bundle.putString("VISIT_COMPANY_ID", visitCompanyId);
                bundle.putString("VISIT_COMPANY_NAME", visitCompanyName);
                fragment.setArguments(bundle);
                fm.beginTransaction().hide(NeighbourhoodNotReadyResponseFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("NeighbourhoodNotReadyResponseFragment").commit();
            }
        });
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs the web call
     * off it.
     */
    private class SendBuzzTask extends AsyncTask<Void, Void, Void> {
        /**
         * This companyId shadows the fragment's field and holds the visited company id from the
         * buzz button, not the logged-in user's.
         */
        private final String action, companyId;
        WebService webService = new WebService();

        SendBuzzTask(String action, String companyId) {
            this.action = action;
            this.companyId = companyId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams.put("sAction", action);
            requestParams.put("iCompanyId", companyId);
            response = webService.invokeProjectService(requestParams);
            // parseBoolean gives true only for the text "true" in any letter case; every other
            // value of the success entry counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            // A failure is only logged; onPostExecute then just closes the loading dialog and
            // shows nothing more.
            if (!success) {
                Log.e("NeighbourhoodNotReadyResponseFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed whatever the outcome, before success decides whether to show the dialog.
            CommonUtilities.dismissProgressDialog();
            if (success) {
                showSuccessDialog();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Builds a dialog that cannot be cancelled, so the OK button is the only way to close it.
     */
    private void showSuccessDialog() {
        View successDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_action_success, null);
        AlertDialog.Builder successDialogBuilder = new AlertDialog.Builder(getActivity());
        successDialogBuilder.setView(successDialogView);
        successDialogBuilder.setCancelable(false);

        Button btnOk = (Button) successDialogView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) successDialogView.findViewById(R.id.tv_msg);
        LinearLayout rootLayout = (LinearLayout) successDialogView.findViewById(R.id.layout_root);
        // The rounded drawables are applied only on API 21 and later; older devices keep the
        // layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }
        try {
            tvMsg.setText(getResources().getString(R.string.txt_buzz_dialog));
        } catch (Exception e) {
            Log.e("NeighbourhoodNotReadyResponseFragment", "" + e.getMessage());
        }

        successDialog = successDialogBuilder.create();
        // A transparent window background leaves only the layout's own background visible around
        // the content.
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        successDialog.show();
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                successDialog.dismiss();
                // OK adds a fresh search fragment over this hidden one, so going back returns here
                // rather than to the search screen.
                Fragment fragment = new SearchNeighbourhoodFragmentNew();
                getActivity().getSupportFragmentManager().beginTransaction().hide(NeighbourhoodNotReadyResponseFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack("NeighbourhoodNotReadyResponseFragment").commit();
            }
        });
    }
}
