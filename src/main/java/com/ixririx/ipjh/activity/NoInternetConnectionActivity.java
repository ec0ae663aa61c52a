/*
 * Shows a blocking screen while the device has no network, and closes it when connectivity
 * returns, when a finish broadcast arrives, or when the user picks offline mode. The user type is
 * copied from CommonUtilities.lastFragmentName in onCreate. It decides which static flag on the
 * resident or committee home screen is cleared whenever this screen closes. onResume rechecks
 * connectivity each time the user comes back, for example from Wi-Fi settings. A receiver
 * registered in onCreate and unregistered in onDestroy listens for the finish action, and Back
 * must be pressed twice within two seconds to leave the app.
 */
package com.ixririx.ipjh.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;

public class NoInternetConnectionActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Finishes on the finish action and clears the same flag as finishIfConnected, matching
     * exactly "RESIDENT" or "ADMIN"; any other user type only finishes.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("FINISH_NO_INTERNET_CONNECTION_ACTIVITY")){
                finish();
                if (userType != null && !userType.isEmpty()) {
                    if (userType.equals("RESIDENT")) {
                        ResidenceHomeActivityBM.isNoInternetActivityShown = false;
                    } else if (userType.equals("ADMIN")) {
                        CommitteeHomeActivityBM.requestNotificationPermission = false;
                    }
                }
            }
        }
    };

    private Button onlineSettingButton, goOfflineButton;
    private TextView messageView;
    /**
     * Static, so the last press time outlives a single instance of this screen and is shared by
     * all of them.
     */
    private static long lastBackPressTime;
    /**
     * Set in onCreate before bindViews and the click listeners read it.
     */
    private String userType;

    /**
     * Matches only the finish action; a new filter is built for each registration call.
     */
    private static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Register to receive action based broadcast intent
        intentFilter.addAction("FINISH_NO_INTERNET_CONNECTION_ACTIVITY");
        return intentFilter;
    }

    /**
     * A null active network counts as offline, and a network that is still connecting counts as
     * connected. The isFinishing check keeps a resume during a finish that is already under way
     * from finishing and clearing flags a second time.
     */
    private void finishIfConnected() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

        Log.d("NoInternetConnectionActivity", "isconnected after onResume: "+ isConnected);
        Log.d("NoInternetConnectionActivity", "is finishing: "+ isFinishing());
        if (isConnected && !isFinishing()) {
            finish();
            if (userType != null && !userType.isEmpty()) {
                if (userType.equals("RESIDENT")) {
                    ResidenceHomeActivityBM.isNoInternetActivityShown = false;
                } else if (userType.equals("ADMIN")) {
                    CommitteeHomeActivityBM.requestNotificationPermission = false;
                }
            }
        }
    }

    private void bindViews() {
        onlineSettingButton = findViewById(R.id.btn_online_setting);
        goOfflineButton = findViewById(R.id.btn_go_offline);
        messageView = findViewById(R.id.tv_msg);

        // Matched case-insensitively here, unlike the exact matches elsewhere; other user types
        // keep the layout's default message.
        if (userType.equalsIgnoreCase("ADMIN"))
            messageView.setText(getResources().getString(R.string.txt_offline_admin_msg));
    }

    private void setClickListeners() {
        onlineSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system Wi-Fi settings; when the user returns, onResume runs
                // finishIfConnected again.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });

        goOfflineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent broadcastIntent = null;
                // Resident and admin both broadcast "GO_OFFLINE_MODE" and then close the screen; a
                // null or empty user type makes the button do nothing.
                if (userType != null && !userType.isEmpty()) {
                    if (userType.equals("RESIDENT")) {
                        broadcastIntent = new Intent("GO_OFFLINE_MODE");
                        ResidenceHomeActivityBM.isNoInternetActivityShown = false;
                    } else if (userType.equals("ADMIN")) {
                        broadcastIntent = new Intent("GO_OFFLINE_MODE");
                        CommitteeHomeActivityBM.requestNotificationPermission = false;
                    }
                    sendBroadcast(broadcastIntent);

                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Example: a press at t=0 shows the toast; a press at t=1500 falls inside 0+2000 and
        // closes the task; a press at t=2500 instead shows the toast again.
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            // Finish all activities from this task and returns to the home screen
            finishAffinity();
        } else {
            Toast.makeText(getBaseContext(),
                    getResources().getString(R.string.txt_press_back_leave),
                    Toast.LENGTH_SHORT).show();
        }
        // Updated on every press, so each toast starts a new two-second window.
        lastBackPressTime = System.currentTimeMillis();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet_connection);

        CommonUtilities.setOrientationByScreenSize(this);
        // Read once here; later changes to lastFragmentName do not reach this screen.
        userType = CommonUtilities.lastFragmentName;

        try {
            // From API 33 a runtime receiver must state whether it is exported, so ContextCompat
            // is given the flag there; on older versions the plain call is used. A failed
            // registration is only logged, so the screen still opens.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.registerReceiver(this, finishReceiver, createIntentFilter(), ContextCompat.RECEIVER_EXPORTED);
            } else {
                registerReceiver(finishReceiver, createIntentFilter());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        bindViews();
        setClickListeners();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.d("NoInternetConnectionActivity", "on resume");
        super.onResume();
        // Runs after super.onResume on every resume, including the first one after onCreate, so a
        // device that is already online closes the screen at once.
        finishIfConnected();
    }
}
