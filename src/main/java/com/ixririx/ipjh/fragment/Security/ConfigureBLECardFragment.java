/*
 * Configures, for each of four button ids, which level's channel and ID range a connected
 * Bluetooth LE device uses, or clears a button, by writing packets to one GATT characteristic.
 * Control runs from onCreateView through checkBluetooth and connectBleService, which registers a
 * broadcast receiver and binds BLELiftService. A five-second timer tears the attempt down unless
 * service discovery arrives first. Discovery locates the configuration characteristic and starts
 * ConfigBleCardTask, whose parsed block, level and board lists later fill the spinners of the
 * per-button dialog. The fragment fields are shared state written by the background task, the
 * receiver, the timer and the dialog listeners, so these steps must happen in the order connect,
 * discover, fetch, configure.
 */
package com.ixririx.ipjh.fragment.Security;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.BLE_lift.BLELiftService;
import com.ixririx.ipjh.BLE_lift.BLELiftUtils;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.SearchableSpinner.SearchableSpinner;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Holds one connection attempt at a time; the boolean flags record which of receiver registration,
 * service binding and timer ticking are active, so each teardown path undoes only what was
 * actually done.
 */
public class ConfigureBLECardFragment extends Fragment {
    /**
     * Filled from the session in onCreate; the token is sent with every block-list request.
     */
    private String companyId = "", userId = "", token = "", userType = "";
    private SessionManager sessionManager;
    /**
     * Static, so one slot is shared by the level dialog, the connection-failed dialog and any
     * other instance of this fragment; the disconnect, timeout and onStop paths dismiss whatever
     * dialog it currently holds.
     */
    static AlertDialog dialog;
    /**
     * Sent as the sAction parameter of the block-list request.
     */
    private String actionName = "configBleCard";
    /**
     * The plain names are scratch slots overwritten while each JSON entry is parsed; the selected*
     * values hold the current dialog choice and are what the OK button sends, with selectedLevelNo
     * "0" meaning clear mode.
     */
    String levelNo, selectedLevelNo = "", channel, startId, endId, selectedStartId = "", selectedEndId = "", blockId, blockName, levelId, boardData, levelData;
    JSONArray blockArray;
    String selectedChannel = "";
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private String fromFragment = "";
    private String deviceName = "", deviceAddress = "";
    private String selectedBlock = "";
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop; while it is null
     * the OK button writes nothing.
     */
    BLELiftService bleService;
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    private ImageButton backButton;
    private TextView hostNameText;
    private RelativeLayout configButtonLayout, button1Layout, button2Layout, button3Layout, button4Layout, connectionFailLayout;
    private Button retryButton;

    /**
     * These four are written on the background thread in doInBackground and read on the main
     * thread in onPostExecute.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> responseMap;
    Boolean requestSuccess;
    String errorMessage;
    /**
     * blockList collects every parsed block; levelList and boardList are replaced with new lists
     * for each block and level during parsing, so afterwards they point at the lists built last.
     */
    private ArrayList<HashMap<String, Object>> blockList = new ArrayList<>(), levelList = new ArrayList<>(), boardList = new ArrayList<>();
    private ArrayList<String> blockNames = new ArrayList<>();
    /**
     * levelItems holds the chosen block's raw level maps; levelEntries is the flattened list with
     * one entry per level that has a board, index-aligned with the level spinner.
     */
    private ArrayList<HashMap<String, Object>> levelItems = new ArrayList<>();
    private ArrayList<HashMap<String, String>> levelEntries = new ArrayList<>();

    /**
     * Stays null until service discovery finds the configuration characteristic, and is reset at
     * the start of every connection attempt.
     */
    BluetoothGattCharacteristic configCharacteristic = null;

    private CountDownTimer timeoutTimer = null;
    /**
     * timerTicking is set on each tick of the connection timeout and cleared when it finishes or a
     * new attempt starts; the disconnect handler uses it to choose between a light and a full
     * teardown. The registered and bound flags guard unregisterReceiver and unbindService, which
     * throw if called for something not registered or bound.
     */
    private boolean timerTicking = false, gattConnected = false, gattReceiverRegistered = false, serviceBound = false;
    private AccountSettingManager accountSettingManager;

    /**
     * Fetches the block tree from the web service off the main thread and appends to blockList;
     * fetchBlockList starts it after emptying blockList.
     */
    private class ConfigBleCardTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action, token;

        ConfigBleCardTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            responseMap = webService.invokeProjectService(requestParams);
            // Any success value other than the text true, in any letter case, counts as failure;
            // the error text is read whatever the outcome.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseMap));
            if (requestSuccess) {
                try {
                    // Expected shape: data is an array of blocks {blockId, block, level}, where
                    // level is an array of {levelId, levelNo, board} or null, and board is an
                    // array of {channel, startId, endId} or null.
                    blockArray = new JSONArray(responseMap.get("data").toString());
                    for (int i=0; i<blockArray.length(); i++) {
                        JSONObject obj = blockArray.getJSONObject(i);

                        blockId = obj.getString("blockId");
                        blockName = obj.getString("block");
                        levelData = obj.getString("level");

                        HashMap<String, Object> blockMap = new HashMap<>();

                        blockMap.put("blockId", blockId);
                        blockMap.put("block", blockName);
                        // org.json's getString returns the text "null" for a JSON null, so this
                        // string test is how a block without levels is recognised; such a block is
                        // stored without a levelList key.
                        if (!levelData.equalsIgnoreCase("null")) {
                            JSONArray levelArray = new JSONArray(obj.get("level").toString());
                            levelList = new ArrayList<>();
                            for (int x=0; x<levelArray.length(); x++) {
                                JSONObject levelObj = levelArray.getJSONObject(x);
                                levelId = levelObj.getString("levelId");
                                levelNo = levelObj.getString("levelNo");
                                boardData = levelObj.getString("board");

                                HashMap<String, Object> levelMap = new HashMap<>();
                                levelMap.put("levelId", levelId);
                                levelMap.put("levelNo", levelNo);
                                // Same test for boards; a level without boards gets no boardList
                                // key, and populateLevelSpinner skips it later.
                                if (!boardData.equalsIgnoreCase("null")) {
                                    JSONArray boardArray = new JSONArray(levelObj.get("board").toString());
                                    boardList = new ArrayList<>();
                                    for (int y=0; y<boardArray.length(); y++) {
                                        JSONObject boardObj = boardArray.getJSONObject(y);
                                        channel = boardObj.getString("channel");
                                        startId = boardObj.getString("startId");
                                        endId = boardObj.getString("endId");

                                        HashMap<String, Object> boardMap = new HashMap<>();
                                        boardMap.put("channel", channel);
                                        boardMap.put("startId", startId);
                                        boardMap.put("endId", endId);
                                        boardList.add(boardMap);
                                    }
                                    Log.d("ConfigureBLECardFragment", "Board list[" + boardList.size() + "]: " + String.valueOf(boardList));
                                    levelMap.put("boardList", boardList);
                                }
                                levelList.add(levelMap);
                            }
                            Log.d("ConfigureBLECardFragment", "Level list[" + levelList.size() + "]: " + String.valueOf(levelList));
                            blockMap.put("levelList", levelList);
                        }
                        blockList.add(blockMap);
                    }
                    Log.d("ConfigureBLECardFragment", "Block list[" + blockList.size() + "]: " + String.valueOf(blockList));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ConfigureBLECardFragment", "Fail to catch json data. ");
                }
            } else {
                Log.e("ConfigureBLECardFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            Log.d("ConfigureBLECardFragment", "status: " + requestSuccess);

            // isAdded keeps the view updates from running after the fragment was detached while
            // the request was in flight.
            if (isAdded()) {
                // Buttons appear only if the request succeeded, at least one block was parsed and
                // levelList, the list built for the last block that had levels, is non-empty.
                // Example: block A with levels then block B with a null level leaves levelList
                // holding A's levels, so the buttons show. Otherwise the failure layout appears
                // with its retry button hidden.
                if (requestSuccess && !blockList.isEmpty() && !levelList.isEmpty()) {
                    connectionFailLayout.setVisibility(View.GONE);
                    configButtonLayout.setVisibility(View.VISIBLE);
                } else {
                    configButtonLayout.setVisibility(View.GONE);
                    connectionFailLayout.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Pairs with the dismiss in onPostExecute; service discovery dismisses the connection
            // spinner just before this loading dialog is shown.
            CommonUtilities.showLoadingDialog(getActivity(), getString(R.string.loading_progress));
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();

        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        // RESIDENTOWNER is folded into RESIDENT; every other user type passes through unchanged.
        if (userType.equalsIgnoreCase("RESIDENTOWNER")) {
            userType = "RESIDENT";
        }
        Log.d("ConfigureBLECardFragment", "Usertype: " + userType);
        userId = user.get("userid");

        // The arguments carry the chosen device; without them deviceName and deviceAddress stay
        // empty, so the header shows the unknown-device text and connect receives an empty
        // address.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            deviceName = bundle.getString("device_name");
            deviceAddress = bundle.getString("device_address");
        }

        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_configure_ble_card, container, false);

        // Views must be bound and listeners set before checkBluetooth, because it changes layout
        // visibility and may start the connection right away.
        bindViews(rootView);
        setClickListeners();
        checkBluetooth();

        return rootView;
    }

    private void bindViews(View rootView) {
        backButton = rootView.findViewById(R.id.img_navigate_back);
        hostNameText = rootView.findViewById(R.id.tv_host_name);
        configButtonLayout = rootView.findViewById(R.id.rl_configuration_button);
        button1Layout = rootView.findViewById(R.id.rl_button1);
        button2Layout = rootView.findViewById(R.id.rl_button2);
        button3Layout = rootView.findViewById(R.id.rl_button3);
        button4Layout = rootView.findViewById(R.id.rl_button4);
        connectionFailLayout = rootView.findViewById(R.id.rl_connection_fail);
        retryButton = rootView.findViewById(R.id.btn_retry);

        String hostName;
        // A name X with address Y shows as "X Y"; a null or empty name shows the unknown-device
        // string even when an address is known.
        if(deviceName != null && !deviceName.isEmpty()){
            hostName = deviceName + " " + deviceAddress;
        } else {
            hostName = getString(R.string.txt_unknown_device);
        }
        hostNameText.setText(hostName);
    }

    private void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Each of the four layouts opens the same dialog with a two-digit id, "01" to "04", which
        // goes into the packets unchanged and is shown to the user with its zero removed.
        button1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLevelDialog("01");
            }
        });

        button2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLevelDialog("02");
            }
        });
        button3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLevelDialog("03");
            }
        });
        button4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLevelDialog("04");
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reruns the whole check, so a new attempt registers the receiver and binds
                // the service again from cleared flags.
                checkBluetooth();
            }
        });
    }

    /**
     * Builds a non-cancelable dialog for one button id whose choices land in the selected* fields.
     * OK writes only when both the service and the configuration characteristic are present;
     * otherwise the tap does nothing and the dialog stays open.
     */
    private void showLevelDialog(String buttonId) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dialog_ble_card_configuration, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        TextView buttonText = view.findViewById(R.id.tv_button);
        SearchableSpinner blockSpinner = view.findViewById(R.id.spin_block);
        SearchableSpinner levelSpinner = view.findViewById(R.id.spin_level);
        Button okButton = (Button) view.findViewById(R.id.btn_positive);
        Button cancelButton = (Button) view.findViewById(R.id.btn_negative);

        // Both spinners start disabled; populateBlockSpinner enables the block spinner, and
        // populateLevelSpinner enables the level spinner after a block is picked.
        blockSpinner.setEnabled(false);
        levelSpinner.setEnabled(false);

        blockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Fresh lists on every block change, because populateLevelSpinner appends to
                // levelEntries and would otherwise mix in levels from the previously chosen block.
                levelItems = new ArrayList<>();
                levelEntries = new ArrayList<>();

                levelSpinner.setAdapter(null);
                levelSpinner.setEnabled(false);

                // Position 0 is the clear-level entry added first by populateBlockSpinner;
                // choosing it sets selectedLevelNo to "0", which the OK handler treats as clear
                // mode, so OK is enabled at once.
                if (i == 0) {
                    selectedLevelNo = "0";
                    selectedBlock = "";
                    selectedChannel = "";
                    selectedStartId = "";
                    selectedEndId = "";
                    okButton.setEnabled(true);
                    okButton.setAlpha(1);
                } else {
                    // blockNames holds the clear entry at 0, so position i names blockList entry
                    // i-1; the name, not the index, is what populateLevelSpinner uses to find the
                    // levels.
                    selectedBlock = blockNames.get(i);
                    // OK stays disabled until the level listener fires, so access mode cannot be
                    // sent without a channel and ID range.
                    okButton.setEnabled(false);
                    okButton.setAlpha((float) 0.7);
                    populateLevelSpinner(levelSpinner);
                }
                Log.d("ConfigureBLECardFragment", "Selected block: " + selectedBlock);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // levelEntries and the level adapter are built together in populateLevelSpinner,
                // so index i refers to the same level in both.
                selectedLevelNo = levelEntries.get(i).get("levelNo");
                selectedChannel = levelEntries.get(i).get("channel");
                selectedStartId = levelEntries.get(i).get("startId");
                selectedEndId = levelEntries.get(i).get("endId");
                okButton.setEnabled(true);
                okButton.setAlpha(1);
                Log.d("ConfigureBLECardFragment", "Selected level: " + selectedLevelNo + "\nSelected channel: " + selectedChannel + "\nSelected startId: " + selectedStartId + "\nSelected endId: " + selectedEndId);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            cancelButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        try {
            // Example: "03" becomes "3" for the dialog title.
            buttonText.setText(buttonId.replace("0",""));
            populateBlockSpinner(blockSpinner);
        } catch (Exception e) {
            Log.e(ConfigureBLECardFragment.class.getSimpleName(), "" + e.getMessage());
        }

        // Kept in the static dialog field so the disconnect and timeout handlers can close it if
        // the link drops while it is open.
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bleService != null && configCharacteristic != null) {
                    // Clear mode sends one packet; access mode below sends two.
                    if (selectedLevelNo.equals("0")) {
                        bleService.writeCharacteristic(configCharacteristic, BLELiftUtils.buildClearModePacket(buttonId));
                        String clearLevel = getString(R.string.txt_button_cleared).replace("[button]", buttonId.replace("0",""));
                        Toast.makeText(getActivity(), clearLevel, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    } else {
                        // The channel packet goes first and the ID range follows one second later
                        // from the timer; the toast and dismiss wait for that second write.
                        bleService.writeCharacteristic(configCharacteristic, BLELiftUtils.buildAccessModePacket(buttonId, selectedChannel));
                        // Send the id range one second after the access mode packet
                        new CountDownTimer(1000,1000) {
                            public void onTick(long millisUntilFinished) {
                                // unused
                            }

                            public void onFinish() {
                                // If the fragment stopped within that second, onStop has nulled
                                // bleService, so the ID-range packet is never sent and the dialog
                                // is left to the stop path.
                                if (bleService == null || !isAdded()) {
                                    return;
                                }
                                bleService.writeCharacteristic(configCharacteristic, BLELiftUtils.buildRandomIdPacket(buttonId, selectedStartId, selectedEndId));
                                // Example: level "5" on button "02" fills [level] with 5 and
                                // [button] with 2.
                                String configLevel = getString(R.string.txt_level_added).replace("[level]", selectedLevelNo).replace("[button]", buttonId.replace("0",""));
                                Toast.makeText(getActivity(), configLevel, Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                        }.start();
                    }
                }
            }
        });

        // Resets the selections so the next dialog starts without stale values; nothing is written
        // to the device.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedBlock = "";
                selectedLevelNo = "";
                selectedChannel = "";
                selectedStartId = "";
                selectedEndId = "";
                dialog.dismiss();
            }
        });
    }

    /**
     * Rebuilds blockNames for each dialog: the clear-level text at position 0, then each block's
     * name in blockList order.
     */
    private void populateBlockSpinner(SearchableSpinner blockSpinner) {
        blockNames = new ArrayList<String>();
        blockNames.add(getString(R.string.txt_clear_level));

        for (int i=0; i<blockList.size(); i++) {
            HashMap<String, Object> block = blockList.get(i);
            String blockName = (String) block.get("block");
            blockNames.add(blockName);
        }

        ArrayAdapter<String> blockSpinnerAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_with_front_change, blockNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                // Position 0 gets a hidden zero-height row, so the clear-level entry never appears
                // in the drop-down list and is reachable only as the initial selection set below.
                if (position == 0) {
                    TextView mTextView = new TextView(getContext());
                    mTextView.setHeight(0);
                    mTextView.setVisibility(View.GONE);
                    mView = mTextView;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        blockSpinner.setEnabled(true);
        blockSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        blockSpinner.setAdapter(blockSpinnerAdapter);
        blockSpinner.setTitle(getString(R.string.txt_block));
        blockSpinner.setSelection(0);
    }

    /**
     * Fills levelEntries from the block named selectedBlock; it relies on the block listener
     * having just emptied levelItems and levelEntries.
     */
    private void populateLevelSpinner(SearchableSpinner levelSpinner) {
        String levelNo, channel, startId, endId;

        for (int i=0; i<blockList.size(); i++) {
            HashMap<String, Object> block = blockList.get(i);
            String blockName = (String) block.get("block");
            // The first block whose name matches wins, so with duplicate block names the later
            // blocks' levels are never offered; a block without a levelList leaves levelItems
            // empty and the spinner gets no items.
            if (blockName.equals(selectedBlock)) {
                if (block.get("levelList") != null) {
                    levelItems = (ArrayList<HashMap<String, Object>>) block.get("levelList");
                }
                break;
            }
        }

        for (int i=0; i<levelItems.size(); i++) {
            HashMap<String, Object> levelValue = levelItems.get(i);
            String lvlId = (String) levelValue.get("levelId");
            levelNo = (String) levelValue.get("levelNo");
            ArrayList<HashMap<String, Object>> boardList = (ArrayList<HashMap<String, Object>>) levelValue.get("boardList");
            // Only the first board of each level is used for channel and ID range; any further
            // boards are ignored. A level without a "boardList" entry, which happens when the
            // server sent "null" for board, leaves boardList null here, and such a level is skipped.
            if (boardList == null || boardList.isEmpty()) {
                continue;
            }
            HashMap<String, Object> boardValue = boardList.get(0);
            channel = (String) boardValue.get("channel");
            startId = (String) boardValue.get("startId");
            endId = (String) boardValue.get("endId");

            HashMap<String, String> levelMap = new HashMap<>();
            levelMap.put("levelId", lvlId);
            levelMap.put("levelNo", levelNo);
            levelMap.put("channel", channel);
            levelMap.put("startId", startId);
            levelMap.put("endId", endId);
            levelEntries.add(levelMap);
        }

        // Only the level number is shown; two levels with the same number look alike but keep
        // their own channel and IDs through the aligned index.
        List<String> spinnerArray = new ArrayList<String>();
        for (int i=0; i<levelEntries.size(); i++) {
            spinnerArray.add(levelEntries.get(i).get("levelNo"));
        }

        ArrayAdapter<String> levelSpinnerAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_with_front_change, spinnerArray) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View mView;
                // Same hidden row as in the block adapter, so the first level is missing from the
                // drop-down and is chosen only through setSelection(0) below.
                if (position == 0) {
                    TextView mTextView = new TextView(getContext());
                    mTextView.setHeight(0);
                    mTextView.setVisibility(View.GONE);
                    mView = mTextView;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        levelSpinner.setEnabled(true);
        levelSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        levelSpinner.setAdapter(levelSpinnerAdapter);
        levelSpinner.setTitle(getString(R.string.txt_level));
        levelSpinner.setSelection(0);
    }

    private void checkBluetooth() {
        // Initializes Bluetooth adapter.
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Ensures Bluetooth is available on the device and enabled; otherwise shows the connection failed dialog.
        if (bluetoothAdapter == null) {
            // Without an adapter only a toast appears; the layouts are left untouched and no
            // connection is attempted.
            Toast.makeText(getActivity(), getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                // The failure layout shown with the dialog contains the retry button, which reruns
                // this check after Bluetooth is switched on.
                showConnectionFailedDialog();
                configButtonLayout.setVisibility(View.GONE);
                connectionFailLayout.setVisibility(View.VISIBLE);
            } else {
                connectBleService();
            }
        }
    }

    /**
     * The receiver compares incoming actions against these same four strings, so both places must
     * change together.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d(ConfigureBLECardFragment.class.getSimpleName(), "connected");
                // The next event expected is service discovery; nothing is written to the device
                // on connect alone.
                gattConnected = true;

            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                // If no tick has set timerTicking, the disconnect only cancels the timer;
                // otherwise it also unregisters this receiver and unbinds the service, so a retry
                // must register and bind again. Either way any open dialog closes and the failure
                // layout appears.
                if (!timerTicking) {
                    if (timeoutTimer != null) { timeoutTimer.cancel(); }
                    gattConnected = false;
                } else {
                    if (bleService != null) {
                        Log.d(ConfigureBLECardFragment.class.getSimpleName(), "disconnected");
                        if (gattReceiverRegistered){
                            Log.d(ConfigureBLECardFragment.class.getSimpleName(), "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d(ConfigureBLECardFragment.class.getSimpleName(), "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                    }
                }
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                configButtonLayout.setVisibility(View.GONE);
                connectionFailLayout.setVisibility(View.VISIBLE);
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Assumes onServiceConnected has already created timeoutTimer; cancelling here
                // stops the five-second teardown once the device answers.
                timeoutTimer.cancel();

                // Find the lift service and its configuration characteristic.
                for (BluetoothGattService gattService : bleService.getServices()) {
                    // UUID.toString yields lowercase text, which is why lowercase literals are
                    // compared. Only the first matching service is searched, and fetchBlockList
                    // runs only if the configuration characteristic is found in it.
                    if (gattService.getUuid().toString().equals("0000fee9-0000-1000-8000-00805f9b34fb")) {
                        gattCharacteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            if (gattCharacteristic.getUuid().toString().equals("d44bc439-abfd-45a2-b575-925416129600")) {
                                Log.d(ConfigureBLECardFragment.class.getSimpleName(), "gatt discovered");
                                configCharacteristic = gattCharacteristic;
                                // Closes the connection spinner; ConfigBleCardTask then shows its
                                // own loading dialog in onPreExecute.
                                CommonUtilities.dismissProgressDialog();
                                fetchBlockList();
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is a BLELiftService.LocalBinder, which hands back the service object
            // directly.
            bleService = ((BLELiftService.LocalBinder) service).getService();
            // When initialize reports failure the failure dialog is shown, and execution still
            // goes on to connect and start the timeout.
            if (!bleService.initialize()){
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                CommonUtilities.dismissProgressDialog();
                showConnectionFailedDialog();
            }
            bleService.connect(deviceAddress);

            // Five seconds with one-second ticks: discovery must arrive inside that window, or
            // onFinish shows the failure layout and undoes the receiver registration and the
            // service bind.
            timeoutTimer = new CountDownTimer(5000, 1000) {
                public void onTick(long millisUntilFinished) {
                    timerTicking = true;
                }
                public void onFinish() {
                    timerTicking = false;
                    if(dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    CommonUtilities.dismissProgressDialog();
                    configButtonLayout.setVisibility(View.GONE);
                    connectionFailLayout.setVisibility(View.VISIBLE);
                    if (gattReceiverRegistered){
                        Log.d(ConfigureBLECardFragment.class.getSimpleName(), "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d(ConfigureBLECardFragment.class.getSimpleName(), "unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }
            }.start();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service connection is lost unexpectedly; clearing bleService turns
            // the OK button into a no-op until a new bind.
            bleService = null;
        }
    };

    /**
     * Starts one connection attempt: resets all attempt state, registers the GATT receiver, then
     * binds the service; the rest continues in onServiceConnected and the receiver.
     */
    private void connectBleService() {
        CommonUtilities.showLoadingDialog(getActivity(), getString(R.string.loading_progress));

        // Cancelling first keeps a timer from an earlier attempt from tearing down this new one.
        if (timeoutTimer != null) { timeoutTimer.cancel(); }
        timeoutTimer = null;
        gattConnected = false;
        timerTicking = false;
        serviceBound = false;
        gattReceiverRegistered = false;
        // Clearing the characteristic means OK writes nothing until this attempt rediscovers it.
        configCharacteristic = null;
        gattCharacteristics = null;

        Log.d(ConfigureBLECardFragment.class.getSimpleName(), "trying to connect");
        // The flags were just set false, so registration and binding happen on every call.
        if (!gattReceiverRegistered) {
            Log.d(ConfigureBLECardFragment.class.getSimpleName(), "register gatt");
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            ContextCompat.registerReceiver(getActivity(), gattReceiver, createGattIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
            gattReceiverRegistered = true;
        }
        if (!serviceBound) {
            Log.d(ConfigureBLECardFragment.class.getSimpleName(), "bind service");
            Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
            // BIND_AUTO_CREATE creates the service if needed; serviceBound is set at once, before
            // onServiceConnected arrives, so teardown paths unbind even a pending bind.
            getActivity().bindService(gattServiceIntent, serviceConnection, getActivity().BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Builds a one-button error dialog in the shared static slot; its button only dismisses, and
     * reconnecting is left to the retry button in the layout.
     */
    private void showConnectionFailedDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView iconImage = (ImageView) view.findViewById(R.id.img_icon);
        Button okButton = (Button) view.findViewById(R.id.btn_ok);
        TextView titleText = (TextView) view.findViewById(R.id.tv_title);
        TextView messageText = (TextView) view.findViewById(R.id.tv_msg);
        okButton.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            iconImage.setImageResource(R.drawable.icn_error);
            titleText.setTypeface(Typeface.DEFAULT_BOLD);
            titleText.setText(getString(R.string.txt_connection_failed));
            messageText.setText(getString(R.string.txt_make_sure_bt_on));
            okButton.setText(getString(R.string.txt_try_again));
        } catch (Exception e) {
            Log.e(ConfigureBLECardFragment.class.getSimpleName(), "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Runs the request only when the network is available and CommonUtilities reports the device
     * compatible; each other branch dismisses the progress dialog and shows a message dialog.
     */
    private void fetchBlockList() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                // Emptied before the task starts, since doInBackground appends to blockList and a
                // rerun would otherwise duplicate blocks.
                blockList = new ArrayList<>();
                new ConfigureBLECardFragment.ConfigBleCardTask(actionName, token).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                // Unlike the offline branch below, this branch leaves the layouts as they are.
                CommonUtilities.dismissProgressDialog();
                String mErrorMessage = getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), mErrorMessage, false);
            }
        } else { // no_internet_connection
            CommonUtilities.dismissProgressDialog();
            String network_status = getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), network_status, false);
            // Offline: the failure layout is shown with its retry button hidden.
            configButtonLayout.setVisibility(View.GONE);
            connectionFailLayout.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(ConfigureBLECardFragment.class.getSimpleName(), "DESTROY");
        super.onDestroy();
        // Unregisters the receiver if no teardown path has done so already; onStop leaves it
        // registered.
        if (gattReceiverRegistered){
            getActivity().unregisterReceiver(gattReceiver);
            gattReceiverRegistered = false;
        }
    }

    @Override
    public void onStop() {
        Log.d(ConfigureBLECardFragment.class.getSimpleName(), "STOP");
        super.onStop();
        // Unbinds and closes the GATT connection only when a service is held; the failure layout
        // shown below means the screen never resumes in a connected state without a new attempt.
        if(bleService != null) {
            if (serviceBound) {
                getActivity().unbindService(serviceConnection);
                serviceBound = false;
            }
            bleService.closeGatt();
            bleService = null;
        }
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        configButtonLayout.setVisibility(View.GONE);
        connectionFailLayout.setVisibility(View.VISIBLE);
    }
}
