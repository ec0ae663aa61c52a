/*
 * Offers two images, and each opens a QR scanning fragment that is told which image started it
 * through FRAGMENT_FROM_ROOT: "ScanQRSelectionFragment" or "ScanPassCheckOut". The scanner is
 * ScanQRcodeFragment2 from API 23 up and ScanQRcodeFragment below that. It is added over this
 * fragment, which is hidden, in one back-stack transaction. onCreate reads the session and locks
 * the activity to portrait. onCreateView binds the views and wires the listeners, and the back
 * button swaps in SecurityHomeBottomMenuFragment, then pops the back stack to its first entry.
 */
package com.ixririx.ipjh.fragment;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Security.SecurityHomeBottomMenuFragment;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

public class ScanQRSelectionFragment extends Fragment {
    private static final String TAG = "ScanQRSelectionFragment";

    private SessionManager sessionManager;
    private String token;
    private String userId;
    private String userType;
    private String condoId;

    private String fragmentFromRoot = "";

    View rootView;
    private TextView titleText;
    private ImageButton backButton;
    private ImageView visitorPassImage;
    private ImageView visitorQrImage;

    /**
     * The argument is a back-stack index, not a count. The entry at that index and every entry
     * above it are popped, so 0 empties the stack: with entries [A, B, C], popBackStackTo(0) pops
     * all three. Nothing happens when the stack is empty.
     */
    private void popBackStackTo(int inclusive) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(inclusive).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void bindViews() {
        titleText = rootView.findViewById(R.id.tv_qr_fragment_name);
        visitorQrImage = rootView.findViewById(R.id.ivVisitorQr);
        visitorPassImage = rootView.findViewById(R.id.ivVisitorPass);

        titleText.setText(getActivity().getResources().getString(R.string.txt_scan_qr_code));
    }

    private void setupClickListeners(){
        visitorQrImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // android >= Marshmallow
                Fragment fragment = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    fragment = new ScanQRcodeFragment2();
                } else {
                    fragment = new ScanQRcodeFragment();
                }

                // This origin tag is the only difference from the pass image's handler.
                Bundle qrBundle = new Bundle();
                qrBundle.putString("FRAGMENT_FROM_ROOT", "ScanQRSelectionFragment");
                fragment.setArguments(qrBundle);

                // Adding the scanner and hiding this fragment keeps this fragment and its views in
                // place, and Back reverses the whole transaction.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, fragment).hide(ScanQRSelectionFragment.this).addToBackStack("ScanQRSelectionFragment").commit();
            }
        });

        visitorPassImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Fragment fragment = null;
                // android >= Marshmallow
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    fragment = new ScanQRcodeFragment2();
                } else {
                    fragment = new ScanQRcodeFragment();
                }

                Bundle passCheckOutBundle = new Bundle();
                passCheckOutBundle.putString("FRAGMENT_FROM_ROOT", "ScanPassCheckOut");
                fragment.setArguments(passCheckOutBundle);

                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, fragment).hide(ScanQRSelectionFragment.this).addToBackStack("ScanQRSelectionFragment").commit();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        Log.d(TAG, "on create");
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        userType = user.get("usertype");
        condoId = user.get("condoid");

        // The orientation is set on the host activity, so it applies to whatever that activity
        // shows next, not only to this fragment.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle bundle = getArguments();
        // Arguments are required here, because a fragment created without a bundle fails on this
        // getString call.
        fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.fragment_qr_selection, container, false);

        backButton = rootView.findViewById(R.id.img_navigate_back);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Fragment fragment = new SecurityHomeBottomMenuFragment();

                // The commit only queues the replace. popBackStackTo then reads the first
                // back-stack entry right away and queues its pop after the replace.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).hide(ScanQRSelectionFragment.this).addToBackStack("ScanQRSelectionFragment").commit();

                popBackStackTo(0);
            }
        });


        // bindViews must run before setupClickListeners, because the listeners attach to the image
        // views it looks up.
        bindViews();
        setupClickListeners();

        return rootView;
    }
}
