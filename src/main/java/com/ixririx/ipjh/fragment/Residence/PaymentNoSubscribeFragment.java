/*
 * Shows a fixed screen telling the user there is no e-billing subscription, with a back button.
 * onCreate reads the session details and the caller's FRAGMENT_FROM values, which are only logged
 * here. onCreateView inflates the layout, sets the header title and wires the back button to pop
 * the back stack.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

public class PaymentNoSubscribeFragment extends Fragment {
    private LinearLayout noSubscriptionLayout;
    private ImageButton backButton;
    private TextView hostNameText;
    private String token = "", userType = "", userId = "", userName = "", condoId, companyId,fragmentFrom,fragmentFromRoot;
    private SessionManager sessionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Applied before the user details are read, in the same order as the other payment
        // screens.
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        Log.d("PaymentNoSubscribeFragment","usertype: " + userType);

        Bundle bundle = getArguments();
        // Arguments are optional here, since nothing on this screen depends on them.
        if(bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");

            Log.d("PaymentNoSubscribeFragment","bundle: " + bundle + fragmentFrom);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_no_subscribe, container, false);

        initViews(view);
        // Must follow initViews, which assigns the backButton used here.
        setListeners();

        return view;
    }

    public void initViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameText = (TextView) view.findViewById(R.id.tv_host_name);
        noSubscriptionLayout = (LinearLayout) view.findViewById(R.id.ll_no_subscription);

        //Set to screen
        hostNameText.setText(getResources().getString(R.string.txt_e_billing));
    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the latest back-stack entry, returning to the screen that opened this
                // one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }
}
