/*
 * Shows a resident's billing screen with an invoices tab, a payments-history tab and a toolbar
 * button that starts a payment. onCreate reads the session token and the caller's arguments.
 * onCreateView builds the toolbar and starts GetMyInvoicesTask, which posts the token to the
 * project web service and stores the subscription flag, the other-payment setup flag and the
 * invoice JSON in fields. Only when that request succeeds does onPostExecute attach the pager
 * adapter and tab strip and reveal the payment button, whose click handler branches on those
 * stored fields. Each payment screen is added on top of this hidden fragment and pushed on the
 * back stack under "TabPaymentFragment".
 */
package com.ixririx.ipjh.Tab_PageViewer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Residence.OtherPaymentFragment;
import com.ixririx.ipjh.fragment.Residence.PaymentHistoryFragment;
import com.ixririx.ipjh.fragment.Residence.PaymentInvoiceListingFragment;
import com.ixririx.ipjh.fragment.Residence.PaymentNoSubscribeFragment;
import com.ixririx.ipjh.fragment.Residence.PaymentPendingFragment;
import com.ixririx.ipjh.fragment.Residence.ResidenceHomeBottomMenuFragment;
import com.ixririx.ipjh.helper.TabLayoutHelper;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class TabPaymentFragment extends Fragment {

    private ViewPager viewPager;
    /**
     * Number of pager pages; MyAdapter.getItem and getPageTitle handle positions 0 and 1 only, so
     * raising this without adding cases makes them return null.
     */
    private int tabCount = 2;
    /**
     * response, success and errorMessage are written by doInBackground on the worker thread and
     * read by onPostExecute on the main thread; success stays null until a request has completed.
     */
    HashMap<String, Object> response;
    Boolean success;
    String errorMessage;
    private TabLayoutHelper tabLayoutHelper;
    /**
     * Sent as sAction, and also the value doInBackground checks before parsing the invoice
     * payload.
     */
    private String invoicesAction = "getMyInvoices2";
    private String paymentAction = "getMyInvoicesPayment";
    /**
     * One instance shared by every task run; each run puts the same seven keys again before
     * calling the service.
     */
    RequestParams requestParams = new RequestParams();
    ArrayList<HashMap<String, Object>> dataList = new ArrayList<>();
    JSONArray dataArray;
    private TabLayout tabLayout;
    /**
     * True only when the first element of the invoices array has status "Pending" in any letter
     * case; it decides whether the payment-type dialog offers the invoice button.
     */
    private boolean firstInvoicePending = false;
    private boolean isLoading = false;
    private String companyId = "";
    private String userId = "";
    private String token = "";
    private String userType="";
    private Boolean loggedIn = false;
    private String fragmentFromRoot;
    /**
     * The back button goes to the home fragment only when this is "Y" in any case and
     * fragmentFromRoot names that home fragment.
     */
    private String afterPayment = "N";
    private ProgressDialog progressDialog;
    /**
     * subscribed and setupOtherPayment hold the "Y"/"N" text from the last element of the
     * response's data array.
     */
    private String subscribed;
    private String invoices;//JSON array of invoices, or "null" when there are none
    private ImageButton toolbarIcon;
    /**
     * Shared by both dialog builders; each click listener dismisses whichever dialog this field
     * currently holds.
     */
    private AlertDialog dialog;
    private String setupOtherPayment;
    SessionManager sessionManager;

    /**
     * When the first invoice is not pending, the invoice button is hidden and the other-payment
     * button takes the dialog background; otherwise the two buttons get separate backgrounds.
     * Either choice hides this fragment and adds the chosen screen with FRAGMENT_FROM and
     * FRAGMENT_FROM_ROOT, so back returns here.
     */
    private void showPaymentTypeDialog() {
        View v;
        LayoutInflater lf = LayoutInflater.from(getActivity());
        v = lf.inflate(R.layout.dialog_payment_type, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setCancelable(true);

        Button btnInvoicePayment = (Button) v.findViewById(R.id.btn_invoice_payment);
        Button btnOtherPayment = (Button) v.findViewById(R.id.btn_other_payment);
        LinearLayout layoutRoot = (LinearLayout) v.findViewById(R.id.layout_root);

        if (!firstInvoicePending) {
            btnInvoicePayment.setVisibility(View.GONE);

            // These backgrounds are applied only on API 21 and later; older devices keep the
            // layout's defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layoutRoot.setBackgroundResource(R.drawable.common_dialog);
                btnOtherPayment.setBackgroundResource(R.drawable.common_dialog);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                layoutRoot.setBackgroundResource(R.drawable.common_dialog);
                btnInvoicePayment.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                btnOtherPayment.setBackgroundResource(R.drawable.common_dialog_button_white);
            }
        }

        dialog = builder.create();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnInvoicePayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Fragment fragment = new PaymentInvoiceListingFragment();
                FragmentManager fm = TabPaymentFragment.this.getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "TabPaymentFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                fragment.setArguments(bundle);
                // Hide plus add, rather than replace, keeps this fragment's view and loaded fields
                // alive; popping the back-stack entry reverses both steps.
                fm.beginTransaction().hide(TabPaymentFragment.this).add(R.id.frame_container, fragment)
                        .addToBackStack("TabPaymentFragment").commit();
            }
        });

        btnOtherPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Fragment fragment = new OtherPaymentFragment();
                FragmentManager fm = TabPaymentFragment.this.getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "TabPaymentFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                fragment.setArguments(bundle);
                fm.beginTransaction().hide(TabPaymentFragment.this).add(R.id.frame_container, fragment)
                        .addToBackStack("TabPaymentFragment").commit();
            }
        });
    }

    /**
     * Non-cancelable alert reached from the toolbar handler when no payment branch matches, e.g.
     * setupOthPayment "N" with invoices "null"; only the OK button closes it.
     */
    private void showNoInvoiceDialog(){
        View v;
        LayoutInflater lf = LayoutInflater.from(getActivity());
        v = lf.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setCancelable(false);

        LinearLayout layoutRoot = v.findViewById(R.id.layout_root);
        ImageView imgIcon = v.findViewById(R.id.img_icon);
        Button btnOk = v.findViewById(R.id.btn_ok);
        TextView tvMsg = v.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A failure while setting the icon or message is only logged, and the dialog is still
        // shown.
        try {
            imgIcon.setImageResource(R.drawable.icon_alert);
            tvMsg.setText(getResources().getString(R.string.txt_no_pending_invoices_no_other_payment_msg));
        } catch (Exception e) {
            Log.e("TabPaymentFragment", "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * If the network or device check fails, the task never runs, so the pager stays empty and the
     * toolbar icon stays hidden behind the shown message.
     */
    private void loadInvoices() {
        Context context = getActivity();
        if (CommonUtilities.isNetworkAvailable(context)) {
            if (CommonUtilities.isDeviceCompatible()) {
                new GetMyInvoicesTask(invoicesAction, token).execute();
                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String deviceNotCompatibleMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(context, deviceNotCompatibleMsg, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String noInternetMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(context, noInternetMsg, false);
        }
    }

    /**
     * Pages are built on demand for the child fragment manager. The adapter is created only after
     * a successful response, so page 1 receives the parsed subscribed value.
     */
    private class MyAdapter extends FragmentPagerAdapter {

        MyAdapter(FragmentManager fm) {

            super(fm);
        }

        @Override
        public int getCount() {

            return tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle;
            Fragment fragment;
            switch (position) {
                case 0:
                    bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "TabPaymentFragment");
                    fragment = new PaymentPendingFragment();
                    fragment.setArguments(bundle);
                    return fragment;
                case 1:
                    bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "TabPaymentFragment");
                    bundle.putString("bundleSubscribed", subscribed);
                    fragment = new PaymentHistoryFragment();
                    fragment.setArguments(bundle);
                    return fragment;
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.txt_invoices);
                case 1:
                    return getResources().getString(R.string.txt_payments);
            }
            return null;
        }
    }

    /**
     * Token, ids and arguments are read only for a logged-in session; otherwise token stays "",
     * fragmentFromRoot stays null and afterPayment keeps "N".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity());
        if(sessionManager.isLoggedIn()){
            loggedIn = true;
            sessionManager.requireLogin();
            HashMap<String,String> user = sessionManager.getUserDetails();
            token = user.get("token");
            companyId = user.get("companyid");
            userId = user.get("userid");
            userType = user.get("usertype");
            Log.d("TabPaymentFragment","usertype: " + userType);
            Log.d("TabPaymentFragment","userId: " + userId);

            Bundle bundle = getArguments();
            if(bundle != null){
                fragmentFromRoot = bundle.getString("FRAGMENT_FROM");
                // Replaces the "N" default with whatever the bundle holds, and that can be null.
                // The back handler compares both afterPayment and fragmentFromRoot
                // against literals.
                afterPayment = bundle.getString("After_Payment");
                Log.d("TabPaymentFragment","bundle: " + bundle);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_tab_viewer,null);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        TextView toolbarTitle = rootView.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getResources().getString(R.string.txt_e_billing));

        toolbarIcon = rootView.findViewById(R.id.toolbar_icon);//hidden until loaded
        toolbarIcon.setVisibility(View.GONE);
        toolbarIcon.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_make_payment));
        ImageButton btnBackBtn = rootView.findViewById(R.id.toolbar_back_btn);
        btnBackBtn.setVisibility(View.VISIBLE);
        btnBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: arguments FRAGMENT_FROM "ResidenceHomeBottomMenuFragment" and
                // After_Payment "y" replace the container with a new home fragment; any other pair
                // just pops the back stack.
                if ("Y".equalsIgnoreCase(afterPayment) && "ResidenceHomeBottomMenuFragment".equalsIgnoreCase(fragmentFromRoot)) {
                    Fragment fragment = new ResidenceHomeBottomMenuFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                } else {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.popBackStack();
                }
            }
        });

        // The request starts each time the view is created, and its result configures the pager
        // later, asynchronously.
        loadInvoices();

        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft;
                // Subscribed users: setup "Y" with invoices present opens the choice dialog, setup
                // "Y" with invoices "null" opens other payment directly, setup "N" with invoices
                // present opens the invoice listing, anything else shows the no-invoice alert.
                // Non-subscribed users get the no-subscription screen.
                if (subscribed.equalsIgnoreCase("Y")) {
                    if (setupOtherPayment.equalsIgnoreCase("Y") && !invoices.equalsIgnoreCase("null")) {
                        showPaymentTypeDialog();
                    } else if (setupOtherPayment.equalsIgnoreCase("Y") && invoices.equalsIgnoreCase("null")) {
                        Fragment fragment = new OtherPaymentFragment();
                        FragmentManager fm = TabPaymentFragment.this.getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", "TabPaymentFragment");
                        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                        fragment.setArguments(bundle);
                        ft = fm.beginTransaction().hide(TabPaymentFragment.this).add(R.id.frame_container, fragment);
                        ft.addToBackStack("TabPaymentFragment").commit();
                    } else if (setupOtherPayment.equalsIgnoreCase("N") && !invoices.equalsIgnoreCase("null")) {
                        Fragment fragment = new PaymentInvoiceListingFragment();
                        FragmentManager fm = TabPaymentFragment.this.getActivity().getSupportFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", "TabPaymentFragment");
                        bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                        fragment.setArguments(bundle);
                        ft = fm.beginTransaction().hide(TabPaymentFragment.this).add(R.id.frame_container, fragment);
                        ft.addToBackStack("TabPaymentFragment").commit();

                    } else {
                        showNoInvoiceDialog();
                    }
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "TabPaymentFragment");
                    bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);

                    Fragment fragment = new PaymentNoSubscribeFragment();
                    fragment.setArguments(bundle);

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    ft = fragmentManager.beginTransaction().hide(TabPaymentFragment.this).add(R.id.frame_container, fragment);
                    ft.addToBackStack("TabPaymentFragment").commit();
                }
            }
        });

        return rootView;
    }

    /**
     * doInBackground runs the blocking web call off the main thread and writes its results into
     * the outer fragment's fields; onPostExecute applies them on the main thread.
     */
    private class GetMyInvoicesTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;

        GetMyInvoicesTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Filter and paging parameters are sent as empty strings.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            //Add Parameters
            requestParams.put("sType", "");
            requestParams.put("sSearchFrom", "");
            requestParams.put("sSearchTo", "");
            requestParams.put("iLastId", "");
            requestParams.put("iLimit", "");

            response = webService.invokeProjectService(requestParams);
            //assign response to success and error
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {
                try {
                    // loadInvoices passes this same field as action, so this branch runs for every
                    // task it starts.
                    if (action == invoicesAction) {
                        dataArray = new JSONArray(response.get("data").toString());
                        // Each iteration overwrites the three fields, so with several data objects
                        // the last one wins; an empty array leaves their earlier values, which are
                        // null on the first load.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataObj_all = dataArray.getJSONObject(i);
                            subscribed = dataObj_all.getString("subscribed");
                            setupOtherPayment = dataObj_all.getString("setupOthPayment");
                            invoices = dataObj_all.getString("invoices");
                        }
                        if (!invoices.equalsIgnoreCase("null")) {
                            JSONArray myInvoices = new JSONArray(invoices);
                            // Only index 0 sets firstInvoicePending: statuses ["Pending","Paid"]
                            // give true, ["Paid","Pending"] give false, and an empty array leaves
                            // the previous value.
                            for (int i = 0; i < myInvoices.length(); i++) {
                                JSONObject myInvoicesObj = myInvoices.getJSONObject(i);
                                String firstInvoiceStatus = myInvoicesObj.getString("status");
                                if (i == 0){
                                    Log.d("TabPaymentFragment","firstinvoicestatus: " + firstInvoiceStatus);
                                    firstInvoicePending = firstInvoiceStatus.equalsIgnoreCase("Pending");
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // On a parse error success is still true, so onPostExecute builds the tabs
                    // from whatever fields were set before the error.
                    e.printStackTrace();
                    Log.d("TabPaymentFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("TabPaymentFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // isAdded() guards against the fragment being detached while the request ran. A failed
            // request leaves the view without tabs or toolbar icon.
            if (isAdded() && success){
                // The adapter is attached here rather than in onCreateView so that page 1 gets the
                // parsed subscribed value.
                viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
                viewPager.setOffscreenPageLimit(tabCount);

                Bundle bundle = getArguments();
                if (bundle != null){
                    // getInt returns 0 when the key is absent, so the invoices tab is selected by
                    // default.
                    int previousTab = bundle.getInt("PREVIOUS_TAB");
                    viewPager.setCurrentItem(previousTab);
                }

                // Posting defers tab setup until after the current main-thread work, when the
                // pager already has its adapter.
                tabLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        tabLayout.setupWithViewPager(viewPager);
                        tabLayoutHelper = new TabLayoutHelper(tabLayout,viewPager);
                        tabLayoutHelper.setAutoAdjustEnabled(true);
                    }
                });

                toolbarIcon.setVisibility(View.VISIBLE);
            }
        }
    }

}
