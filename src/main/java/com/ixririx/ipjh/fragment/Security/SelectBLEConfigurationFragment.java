/*
 * Lets a logged-in user choose between two BLE setup screens: the controller configuration and the
 * card listing. onCreate enforces login and reads session values. onCreateView wires the back
 * button to pop the back stack, and wires each button to add its screen in frame_container while
 * hiding this one, under the back-stack name "SelectBLEConfigurationFragment", so going back
 * returns here.
 */
package com.ixririx.ipjh.fragment.Security;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

public class SelectBLEConfigurationFragment extends Fragment {

    private SessionManager sessionManager;

    //Vars
    private String token, companyId, userType, userId;

    //ImageButton
    private ImageButton imageButton;

    //Button
    private Button btnController, btnCard;


    /**
     * These defaults are replaced from the session in onCreate.
     */
    public SelectBLEConfigurationFragment() {
        // Required empty public constructor
        token = "";
        companyId = "";
        userType = "";
        userId = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session Manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());

        // Login is enforced before the session details are read.
        sessionManager.requireLogin();

        // get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();

        // get token
        token = user.get("token");

        // get companyid
        companyId = user.get("companyid");

        // get usertype
        userType = user.get("usertype");

        // get userId
        userId = user.get("userid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_select_ble_configuration, container, false);

        //imageButton object
        imageButton = (ImageButton) rootView.findViewById(R.id.img_navigate_back);

        //Button object
        btnController = (Button) rootView.findViewById(R.id.btn_ble_controller);
        btnCard = (Button) rootView.findViewById(R.id.btn_ble_card);

        //onclick listener
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the transaction that added this screen, showing whatever it hid.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        //Button onClickListener
        btnController.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Switch to ConfigureBLEControllerFragment
                Fragment newFragmentBLE = new ConfigureBLEControllerFragment();
                // Add plus hide keeps this fragment's view alive; popping the entry removes the
                // controller screen and shows this one again.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.frame_container, newFragmentBLE)
                        .hide(SelectBLEConfigurationFragment.this)
                        .addToBackStack("SelectBLEConfigurationFragment")
                        .commit();

            }
        });

        btnCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //BLECardListingFragment
                Fragment newFragmentBLE = new BLECardListingFragment();
                // Same pattern as the controller button and the same back-stack name, so both
                // screens return here the same way.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.frame_container, newFragmentBLE)
                        .hide(SelectBLEConfigurationFragment.this)
                        .addToBackStack("SelectBLEConfigurationFragment")
                        .commit();
            }
        });


        return rootView;
    }

}
