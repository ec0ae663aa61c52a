/*
 * Lets a signed-in user pick a block, lift and BLE controller board from a server-supplied tree,
 * then pushes a configuration to that board over Bluetooth LE. A background task fetches the tree,
 * and three spinners narrow each other down to a board address and id range. The configure button
 * scans for that one address. On a match it registers a GATT broadcast receiver and binds
 * BLELiftService; the service connection starts a connect timeout, and service discovery finds the
 * target characteristic and runs the add-id or delete-all sequence. Shared flags let the cancel,
 * timeout, disconnect, finish and destroy paths release the receiver, binding and scan without
 * repeating a release.
 */
package com.ixririx.ipjh.fragment.Security;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

public class ConfigureBLEControllerFragment extends Fragment {

    /**
     * Sent as the sAction parameter when loadControllerData starts the fetch.
     */
    private String configAction = "configBleController";
    /**
     * Session values filled in onCreate; userToken is sent as sToken with the fetch.
     */
    private String userToken = "";
    private String companyId = "";
    private String userType = "";
    private String userId = "";
    /**
     * Rebuilt in doInBackground before each call, so parameters from an earlier fetch do not carry
     * over.
     */
    RequestParams request = new RequestParams();

    /**
     * Scratch values written while doInBackground walks the JSON; each holds only the latest
     * block, lift or board read, and the maps built there copy them out.
     */
    private String currentBlockId, currentBlock, currentLift;
    private String currentLiftId, currentLiftName, currentBoard;
    private String currentBoardId, currentBoardAddress, currentStartId, currentEndId;

    /**
     * Written on the worker thread in doInBackground and read in onPostExecute on the UI thread;
     * AsyncTask orders those two steps, so no locking is used.
     */
    HashMap<String, Object> response;
    JSONArray blockData;
    /**
     * Top of the tree. Each map has "blockId" and "block", plus "liftList" when the block has
     * lifts. Each lift map has "liftId", "liftName" and, when present, "boardList". Each board map
     * has "boardId", "boardAddress", "startId" and "endId". All values are strings.
     */
    private ArrayList<HashMap<String, Object>> blockList = new ArrayList<>();
    /**
     * Replaced with new lists per block and per lift, because the maps keep references to them.
     */
    private ArrayList<HashMap<String, Object>> liftsOfBlock = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> boardsOfLift = new ArrayList<>();
    /**
     * Block names in blockList order, so one spinner position indexes both lists.
     */
    private ArrayList<String> blockNames = new ArrayList<>();
    /**
     * Lift and board lists of the current block and lift; the selection listeners reset them to
     * empty before the populate methods look up the chosen entry.
     */
    private ArrayList<HashMap<String, Object>> currentLiftList = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> currentBoardList = new ArrayList<>();
    Boolean success;
    String errorMessage;

    /**
     * Selections made through the spinners; selectedBoardAddress drives both the scan filter and
     * the address match in the scan callbacks.
     */
    private String selectedLift = "";
    private String selectedBlock = "";
    private String selectedBoardAddress = "";
    private String startIdText = "";
    private String endIdText = "";
    /**
     * startIndex..endIndex is the inclusive id range of the selected board; currentId and
     * idsPerStep are the loop counter and range size used by the add_id sequence.
     */
    private int startIndex, endIndex, currentId, idsPerStep;
    /**
     * "add_id" or "delete_all_id", set by the configuration-type spinner; runConfiguration
     * switches on it.
     */
    private String configType = "";

    private TextView hostNameView;
    private ImageButton backButton;
    private ScrollView scrollView;
    private LinearLayout rootLayout;
    private LinearLayout controllerLayout;
    private RelativeLayout noControllerLayout;
    private SearchableSpinner blockSpinner;
    private SearchableSpinner liftSpinner;
    private SearchableSpinner controllerSpinner;
    private Spinner configTypeSpinner;
    private Button configureButton;
    /**
     * Static, so the current message and progress dialogs are shared by every instance of this
     * fragment; each show method overwrites the reference with the dialog it just created.
     */
    private static AlertDialog messageDialog;
    private static AlertDialog progressDialog;
    private SessionManager sessionManager;
    private AccountSettingManager accountSettings;

    /**
     * Set when the user cancels the search dialog. It keeps the scan timeout from stopping the
     * scan again, mutes the connect-timeout toast and suppresses the not-found dialog in
     * onScanFailed.
     */
    private boolean searchCancelled = false;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onDestroy; checked before
     * disconnecting on cancel and before handling a GATT disconnect.
     */
    private BLELiftService liftService;
    private List<BluetoothGattCharacteristic> gattCharacteristics;
    /**
     * The characteristic every configuration packet is written to; found during service discovery
     * and reset to null at each connect attempt.
     */
    private BluetoothGattCharacteristic targetCharacteristic = null;
    /**
     * Five-second limit on reaching service discovery, created in onServiceConnected; cancelled on
     * discovery, on an early disconnect, on user cancel and in onDestroy.
     */
    private CountDownTimer connectTimer = null;
    private String targetAddress;

    /**
     * True from the connect timer's first tick until it finishes. cancel() does not reset it, so
     * after discovery it stays true and a later disconnect is handled as a drop during
     * configuration.
     */
    private boolean timeoutTicking = false;
    private boolean gattConnected = false;
    /**
     * gattReceiverRegistered and serviceBound guard unregisterReceiver and unbindService, which
     * several cleanup paths call, so each release happens at most once per connect.
     */
    private boolean gattReceiverRegistered = false;
    private boolean serviceBound = false;
    /**
     * Set when the link drops during configuration; the add_id loop checks it to stop writing ids
     * and to skip the completion step.
     */
    private boolean disconnected = false;
    private BluetoothAdapter bluetoothAdapter;
    private Handler handler;
    private BluetoothManager bluetoothManager;

    private ProgressBar progressBar;
    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;

    private List<ScanFilter> scanFilters;

    /**
     * Parallel to the adapter's device list: index i of rssiList and of scanResults (API 21+) or
     * scanRecords (older) belongs to device i.
     */
    private List<ScanResult> scanResults;
    private List<Integer> rssiList;
    private List<byte[]> scanRecords;
    /**
     * True while a scan runs. It makes stopping idempotent and lets the timeout tell a found
     * device, whose callback already stopped the scan, from no device at all.
     */
    private boolean scanning;

    /**
     * Holds the matched devices; the scan timeout and onScanFailed check whether it is empty to
     * decide that the lift was not found.
     */
    private NearbyLeDeviceAdapter deviceAdapter;

    /**
     * Only one of the two callbacks is created, chosen by API level in createScanCallbacks, and
     * the same instance is passed to both start and stop.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;

    private ScanCallback scanCallback;

    /**
     * Reads the logged-in user's token, company, type and id; a RESIDENTOWNER type is stored as
     * RESIDENT.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin(); // Check login
        HashMap<String, String> user = sessionManager.getUserDetails();
        userToken = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        if (userType.equalsIgnoreCase("RESIDENTOWNER")){
            userType = "RESIDENT";
        }
        Log.d("ConfigureBLEControllerFragment", "Usertype: "+ userType);
        userId = user.get("userid");

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before listeners are attached and before the fetch starts, because the
        // fetch's result handling toggles the layouts and fills the spinners.
        View view = inflater.inflate(R.layout.fragment_configure_ble_controller,container,false);
        initViews(view);
        setUpListeners();
        loadControllerData();
        return view;
    }

    /**
     * Starts the fetch only when the network is up and the device passes the compatibility check.
     * blockList is emptied first because doInBackground appends to it. With no network the
     * no-controller layout is shown; a failed compatibility check only shows a message.
     */
    private void loadControllerData(){
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {
                blockList = new ArrayList<>();
                // execute runs doInBackground off the UI thread; the spinners are filled later in
                // onPostExecute.
                new ConfigBleControllerTask(configAction, userToken).execute();
                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String lost_con = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), lost_con, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String no_con = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), no_con, false);
            controllerLayout.setVisibility(View.GONE);
            noControllerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the controller tree and turns the JSON into blockList on a worker thread;
     * onPreExecute shows a loading dialog, and onPostExecute fills the spinners or shows the empty
     * state.
     */
    private class ConfigBleControllerTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        WebService webService = new WebService();

        ConfigBleControllerTask(String action, String token) {
            this.action = action;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... params) {
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            response = webService.invokeProjectService(request);
            // success and errorMessage are taken from the string forms of the response map's
            // "success" and "error" entries.
            success = Boolean.parseBoolean(response.get("success").toString());
            errorMessage = response.get("error").toString();

            Log.d("RESPONSE",String.valueOf(response));
            if (success) {
                try {
                    // data has to parse as a JSON array of blocks. A missing key or bad JSON lands
                    // in the catch and leaves blockList with the blocks completed before the
                    // failure, since a block is added only after its lifts and boards are read.
                    blockData = new JSONArray(response.get("data").toString());
                    for (int b=0; b<blockData.length(); b++){
                        JSONObject tempBlock = blockData.getJSONObject(b);
                        currentBlockId = tempBlock.getString("blockId");
                        currentBlock = tempBlock.getString("block");
                        currentLift = tempBlock.getString("lift");

                        HashMap<String, Object> block = new HashMap<>();
                        block.put("blockId", currentBlockId);
                        block.put("block", currentBlock);
                        // getString on a JSON null yields the text "null", so this comparison
                        // leaves a block whose lift value is null without a "liftList" entry;
                        // boards get the same check below.
                        if (!currentLift.equalsIgnoreCase("null")) {
                            // The lift value is parsed again from its string form, so it must
                            // itself be a JSON array.
                            JSONArray liftData = new JSONArray(tempBlock.get("lift").toString());
                            // A new list per block is needed because the block map keeps this
                            // reference; reusing one list would make every block share the same
                            // lifts.
                            liftsOfBlock = new ArrayList<>();
                            for (int l = 0; l < liftData.length(); l++) {
                                JSONObject tempLift = liftData.getJSONObject(l);
                                currentLiftId = tempLift.getString("liftId");
                                currentLiftName = tempLift.getString("liftName");
                                currentBoard = tempLift.getString("board");

                                HashMap<String, Object> liftMap = new HashMap<>();
                                liftMap.put("liftId", currentLiftId);
                                liftMap.put("liftName", currentLiftName);
                                if (!currentBoard.equalsIgnoreCase("null")) {
                                    JSONArray boardData = new JSONArray(tempLift.get("board").toString());
                                    // New list per lift, for the same reason as liftsOfBlock: the
                                    // lift map keeps the reference.
                                    boardsOfLift = new ArrayList<>();
                                    for (int i = 0; i < boardData.length(); i++) {
                                        JSONObject tempBoard = boardData.getJSONObject(i);

                                        currentBoardId = tempBoard.getString("boardId");
                                        currentBoardAddress = tempBoard.getString("boardAddress");
                                        currentStartId = tempBoard.getString("startId");
                                        currentEndId = tempBoard.getString("endId");

                                        HashMap<String, Object> boardMap = new HashMap<>();
                                        boardMap.put("boardId", currentBoardId);
                                        boardMap.put("boardAddress", currentBoardAddress);
                                        boardMap.put("startId", currentStartId);
                                        boardMap.put("endId", currentEndId);

                                        boardsOfLift.add(boardMap);
                                    }
                                    Log.d("ConfigureBLEControllerFragment", "Board list[" + boardsOfLift.size() + "]: " + String.valueOf(boardsOfLift));
                                    liftMap.put("boardList", boardsOfLift); //nest in
                                }
                                liftsOfBlock.add(liftMap);
                            }
                            Log.d("ConfigureBLEControllerFragment", "Lift list[" + liftsOfBlock.size() + "]: " + String.valueOf(liftsOfBlock));
                            block.put("liftList", liftsOfBlock); //nest in
                        }
                        blockList.add(block);
                    }
                    Log.d("ConfigureBLEControllerFragment","Block list["+blockList.size()+"]: "+String.valueOf(blockList));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ConfigureBLEControllerFragment","Fail to catch json data. ");
                }
            } else {
                Log.e("ConfigureBLEControllerFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            Log.d("ConfigureBLEControllerFragment","status: "+success);
            // isAdded keeps the views from being touched after the fragment has left its activity,
            // since the fetch can outlive it.
            if (isAdded()) {
                // The spinners are filled only when the call succeeded and at least one block was
                // parsed; otherwise the empty-state layout is shown.
                if (success && !blockList.isEmpty()) {
                    noControllerLayout.setVisibility(View.GONE);
                    controllerLayout.setVisibility(View.VISIBLE);
                    try {
                        // The configuration types are filled before the block spinner, so
                        // configType has its list in place before any block, lift or controller is
                        // chosen.
                        populateConfigTypeSpinner();
                        populateBlockSpinner();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                } else {
                    controllerLayout.setVisibility(View.GONE);
                    noControllerLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Used by the touch and focus listeners so that tapping outside a field, or leaving a spinner,
     * closes the soft keyboard.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Builds the non-cancelable configuration dialog and keeps its bar in progressBar, which
     * runConfiguration and the add_id loop then advance. It must run before their setProgress
     * calls, because this is where the bar is assigned.
     */
    private void showProgressDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dialog_common_progress2, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        TextView descView = (TextView) view.findViewById(R.id.tv_progress_desc);
        descView.setText(getString(R.string.txt_configure_process_warning));

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.ll_root);
        TextView statusView = (TextView) view.findViewById(R.id.tv_progress_status);
        statusView.setText(getString(R.string.txt_configurating));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
        }

        progressBar = (ProgressBar)view.findViewById(R.id.pb_download);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        // The bar starts at 2 of 100; the first write in runConfiguration moves it to 10.
        progressBar.setProgress(2);

        progressDialog = builder.create();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
        Log.d("ConfigureBLEControllerFragment", "shown");

    }

    /**
     * Shows one of four states chosen by the status text. SEARCHING offers a cancel button;
     * LIFT_NOT_FOUND, FAIL_DC and CONFIG_DONE show an alert or done icon with OK. Any other text
     * keeps the layout's defaults. The new dialog overwrites messageDialog, so callers that may
     * have one showing dismiss it first.
     */
    private void  showStatusDialog(final String status){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dialog_common, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView icon = (ImageView) view.findViewById(R.id.img_icon);
        Button btnAccept = (Button) view.findViewById(R.id.btn_ok);
        TextView statusdesc = (TextView) view.findViewById(R.id.tv_msg);

        // The rounded dialog and button backgrounds are only applied from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnAccept.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            if (status.equalsIgnoreCase("SEARCHING")){
                icon.setImageResource(R.drawable.icn_ble_lift_blue);
                statusdesc.setText(getResources().getString(R.string.txt_searching_for_lift));
                btnAccept.setText(getResources().getString(R.string.txt_action_cancel));
            }else if (status.equalsIgnoreCase("LIFT_NOT_FOUND")) {
                icon.setImageResource(R.drawable.icon_alert);
                statusdesc.setText(getResources().getString(R.string.txt_no_lift_found));
                btnAccept.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }else if (status.equalsIgnoreCase("FAIL_DC")) {
                icon.setImageResource(R.drawable.icon_alert);
                statusdesc.setText(getResources().getString(R.string.txt_configuration_fail_dc));
                btnAccept.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }else if (status.equalsIgnoreCase("CONFIG_DONE")){
                icon.setImageResource(R.drawable.dialog_icon_thick);
                statusdesc.setText(getResources().getString(R.string.txt_configuration_done));
                btnAccept.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }
        }catch (Exception ex){
            Log.e("ConfigureBLEControllerFragment", ""+ex.getMessage());
        }

        messageDialog = builder.create();
        messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        messageDialog.show();

        // Cancelling a search stops the scan, disconnects a connection that is up or being made, and
        // releases the receiver, binding and timer. searchCancelled also keeps the connect timeout
        // from showing its toast.
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For every status except SEARCHING, the button only closes the dialog.
                messageDialog.dismiss();
                if (status.equalsIgnoreCase("SEARCHING")) {
                    Log.d("ConfigureBLEControllerFragment", "stop scan");
                    if (gattConnected || (serviceBound && liftService != null)){
                        liftService.disconnect();
                    }
                    if (gattReceiverRegistered) {
                        Log.d("ConfigureBLEControllerFragment", "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("ConfigureBLEControllerFragment", "unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }
                    searchCancelled = true;
                    scanLeDevices(false);
                }
            }
        });

    }

    private void initViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);
        scrollView = (ScrollView) view.findViewById(R.id.sv_controller);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        controllerLayout = (LinearLayout) view.findViewById(R.id.ll_controller);
        noControllerLayout = (RelativeLayout) view.findViewById(R.id.rl_no_controller);
        blockSpinner = (SearchableSpinner) view.findViewById(R.id.spin_block);
        liftSpinner = (SearchableSpinner) view.findViewById(R.id.spin_lift);
        controllerSpinner = (SearchableSpinner) view.findViewById(R.id.spin_controller);
        configTypeSpinner = (Spinner) view.findViewById(R.id.spin_configuration_type);
        configureButton = (Button) view.findViewById(R.id.btn_configure);
    }

    /**
     * Shown when Bluetooth is off or the service fails to initialize. Its try-again button only
     * closes the dialog, so a retry means pressing configure again.
     */
    private void showConnectionFailedDialog(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.dialog_common2, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        ImageView icon = (ImageView) view.findViewById(R.id.img_icon);
        Button btnAccept = (Button) view.findViewById(R.id.btn_ok);
        TextView dialogTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView statusdesc = (TextView) view.findViewById(R.id.tv_msg);

        btnAccept.setAllCaps(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnAccept.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            icon.setImageResource(R.drawable.icn_error);
            dialogTitle.setTypeface(Typeface.DEFAULT_BOLD);
            dialogTitle.setText(getResources().getString(R.string.txt_connection_failed));
            statusdesc.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            btnAccept.setText(getResources().getString(R.string.txt_try_again));
        }catch (Exception ex){
            Log.e("ConfigureBLEControllerFragment", ""+ex.getMessage());
        }

        messageDialog = builder.create();
        messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        messageDialog.show();

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageDialog.dismiss();
            }
        });
    }

    /**
     * Prepares a fresh device list and the per-API storage, then creates the callbacks and scanner
     * before the scan starts. Only one of scanResults and scanRecords is created, the one the
     * active callback fills. The flags are reset so that state left from a cancelled or finished
     * search does not carry over.
     */
    private void startSearch(){
        // This Handler is created from the click path on the UI thread and runs the scan timeout;
        // onDestroy removes its pending callbacks.
        handler = new Handler();
        deviceAdapter = new NearbyLeDeviceAdapter();
        rssiList = new ArrayList<Integer>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            scanRecords = new ArrayList<>();
        } else {
            scanResults = new ArrayList<>();
        }
        createScanCallbacks();
        setupScanner();
        searchCancelled = false;
        scanning = true;
        disconnected = false;
        showStatusDialog("SEARCHING");
        scanLeDevices(true);
    }

    /**
     * Three outcomes: no adapter shows a toast, an enabled adapter starts the search, and a
     * disabled one shows the connection-failed dialog.
     */
    private void checkBluetoothAndStart(){
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        }else if (bluetoothAdapter.isEnabled() == true) {
            startSearch();
        } else{
            showConnectionFailedDialog();
        }
    }

    /**
     * Lists the four broadcast actions the receiver is registered for; onReceive has no branch for
     * the data-available action, so those broadcasts do nothing here.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");

        return intentFilter;
    }

    /**
     * With true, starts the scan and schedules a five-second timeout; with false, stops a running
     * scan once. Example: no result matches within 5 s, so the timeout sees an empty adapter with
     * scanning still true, swaps the dialog for LIFT_NOT_FOUND and stops the scan. If the board
     * was found, the callback already cleared scanning, and the timeout's stop call does nothing.
     */
    private void scanLeDevices(final boolean enable) {
        if (enable) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Both conditions are needed: a match and a cancel each clear scanning, so the
                    // not-found dialog appears only when the scan ran the full five seconds
                    // without a match.
                    if (deviceAdapter.isEmpty() == true && scanning == true) {
                        if (messageDialog != null && messageDialog.isShowing()) {
                            messageDialog.dismiss();
                        }
                        showStatusDialog("LIFT_NOT_FOUND");
                    }
                    if (!searchCancelled) {
                        scanLeDevices(false);
                    }
                }
            }, 5000);
            scanning = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // The pre-21 call takes only the callback, with no address filter, so the callback
                // itself compares addresses.
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                if (leScanner != null) {
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }
        } else {
            // The scanning check makes repeated stop calls from the callback, the timeout, a
            // cancel and onDestroy harmless.
            if (scanning) {
                Log.d("ConfigureBLEControllerFragment", "stop scanning");
                scanning = false;
                // The stop request is only sent while the adapter is on; scanning is cleared
                // either way.
                if (bluetoothAdapter.isEnabled()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    } else {
                        if (leScanner != null) {
                            leScanner.stopScan(scanCallback);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears all per-attempt state, then registers the GATT receiver and binds BLELiftService. The
     * connect itself happens in onServiceConnected once the bind completes. Because the flags are
     * reset first, both steps run on every call.
     */
    private void connectToDevice(String address) {
        targetAddress = address;
        connectTimer = null;
        gattConnected = false;
        timeoutTicking = false;
        serviceBound = false;
        gattReceiverRegistered = false;
        targetCharacteristic = null;
        gattCharacteristics = null;

        Log.d("ConfigureBLEControllerFragment", "trying to connect");

        if (gattReceiverRegistered == false) {
            Log.d("ConfigureBLEControllerFragment", "register gatt");
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within this app.
            androidx.core.content.ContextCompat.registerReceiver(getActivity(), gattReceiver, createGattIntentFilter(), androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);
            gattReceiverRegistered = true;
        }

        if (serviceBound == false) {
            Log.d("ConfigureBLEControllerFragment", "bind service");
            Intent gattServiceIntent = new Intent(getActivity(), BLELiftService.class);
            // BIND_AUTO_CREATE creates the service if it is not running. serviceBound is set right
            // away, before the connection callback arrives, so cleanup paths unbind even if that
            // callback has not come yet.
            getActivity().bindService(gattServiceIntent, serviceConnection, getActivity().BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Keeps the devices matched during a scan and stores their signal strength and scan data in
     * the fragment's parallel lists; getView returns the supplied view unchanged.
     */
    private class NearbyLeDeviceAdapter extends BaseAdapter {
        private ArrayList<BluetoothDevice> devices;
        private LayoutInflater inflater;

        public NearbyLeDeviceAdapter() {
            super();
            devices = new ArrayList<BluetoothDevice>();
            inflater = LayoutInflater.from(getContext());
        }

        /**
         * A new device appends to all three lists; a known one has its entries replaced at the
         * same index, so the lists stay aligned. remove gets an int index, so the Integer list
         * removes by position, not by value. Example: devices [A,B] and B seen again at -60: index
         * 1 is removed from rssiList and scanResults, and -60 and the new result are inserted at
         * index 1.
         */
        public void addOrUpdateResult(BluetoothDevice device, int rssi, ScanResult result) {
            if (!devices.contains(device)) {
                devices.add(device);
                rssiList.add(rssi);
                scanResults.add(result);
            } else {
                rssiList.remove(devices.indexOf(device));
                rssiList.add(devices.indexOf(device), rssi);
                scanResults.remove(devices.indexOf(device));
                scanResults.add(devices.indexOf(device), result);
            }
        }

        /**
         * Pre-API-21 counterpart of addOrUpdateResult, storing the raw scan record bytes in
         * scanRecords instead of a ScanResult.
         */
        public void addOrUpdateRecord(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!devices.contains(device)) {
                devices.add(device);
                rssiList.add(rssi);
                scanRecords.add(scanRecord);
            } else {
                rssiList.remove(devices.indexOf(device));
                rssiList.add(devices.indexOf(device), rssi);
                scanRecords.remove(devices.indexOf(device));
                scanRecords.add(devices.indexOf(device), scanRecord);
            }
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            return(view);
        }
    }

    /**
     * Both callbacks act only on the address chosen in the controller spinner: they record the
     * device, stop the scan and connect. The address is compared even on API 21+, where the scan
     * filter already narrows the results.
     */
    private void createScanCallbacks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (device.getAddress().equals(selectedBoardAddress)) {
                        Log.d("ConfigureBLEControllerFragment", "device " + selectedBoardAddress + " found");
                        deviceAdapter.addOrUpdateRecord(device, rssi, scanRecord);
                        deviceAdapter.notifyDataSetChanged();
                        // Stopping before connecting clears scanning, so the pending timeout does
                        // not report LIFT_NOT_FOUND.
                        scanLeDevices(false);
                        connectToDevice(selectedBoardAddress);
                    }
                }
            };
        } else {
            scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                // Shows LIFT_NOT_FOUND for a failed scan unless the user cancelled, the fragment
                // is detached, or a device was already recorded.
                @Override
                public void onScanFailed(int errorCode) {
                    Log.d("ConfigureBLEControllerFragment", "Scan fail" + String.valueOf(errorCode));
                    if (searchCancelled) {
                        Log.d("ConfigureBLEControllerFragment", "cancel searching");
                    } else if (isAdded() && deviceAdapter.getCount() == 0) {
                        if (messageDialog != null && messageDialog.isShowing()) {
                            messageDialog.dismiss();
                        }
                        showStatusDialog("LIFT_NOT_FOUND");
                    }
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (result.getDevice().getAddress().equals(selectedBoardAddress)) {
                        Log.d("ConfigureBLEControllerFragment", "device " + selectedBoardAddress + " found");
                        deviceAdapter.addOrUpdateResult(result.getDevice(), result.getRssi(), result);
                        deviceAdapter.notifyDataSetChanged();
                        scanLeDevices(false);
                        connectToDevice(selectedBoardAddress);
                    }
                }
            };
        }
    }

    /**
     * Only on API 21+: low-latency scanning filtered to the selected board address.
     * getBluetoothLeScanner returns null when the adapter is off, which scanLeDevices checks
     * before using it.
     */
    private void setupScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanFilters = new ArrayList<ScanFilter>();
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setDeviceAddress(selectedBoardAddress)
                    .build();
            scanFilters.add(scanFilter);
        }
    }

    /**
     * Handles the service's GATT broadcasts. A disconnect before the connect timer's first tick
     * just cancels the timer. After that, a disconnect while the service is set marks the run as
     * disconnected, turns a showing progress dialog into FAIL_DC, and releases the receiver and
     * binding. Service discovery cancels the timer and looks for the target service and
     * characteristic.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the flag is set here; configuration waits for the services-discovered
            // broadcast.
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                Log.d("ConfigureBLEControllerFragment", "connected");
                gattConnected = true;
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {
                if (timeoutTicking == false) {
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }
                    gattConnected = false;
                } else {
                    if (liftService != null) {
                        Log.d("ConfigureBLEControllerFragment", "disconnected");
                        disconnected = true;
                        // FAIL_DC appears only when the progress dialog is up, which is after
                        // configuration started; a drop before that releases the receiver and
                        // binding without it.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            showStatusDialog("FAIL_DC");
                        }
                        if (gattReceiverRegistered) {
                            Log.d("ConfigureBLEControllerFragment", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("ConfigureBLEControllerFragment", "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                    }
                }
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                // Cancelling here ends the five-second connect limit; timeoutTicking stays true,
                // so later disconnects take the branch that reports FAIL_DC.
                connectTimer.cancel();
                for (BluetoothGattService service : liftService.getServices()) {
                    // Services and characteristics are matched on the lower-case string form of
                    // their UUIDs. If the matching service lacks the characteristic, the method
                    // returns without starting configuration.
                    if (service.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        gattCharacteristics = service.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                            if (characteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d("ConfigureBLEControllerFragment", "gatt discovered");
                                targetCharacteristic = characteristic;
                                runConfiguration();
                                return;
                            }
                        }
                        // Only the first matching service is searched
                        return;
                    }
                }
            }
        }
    };

    /**
     * Replaces the searching dialog with the progress dialog and runs the chosen sequence over
     * targetCharacteristic. add_id clears the board, waits three seconds, then writes one id every
     * two seconds. delete_all_id writes the clear packet and finishes at once. Any other
     * configType leaves the progress dialog open with nothing written.
     */
    private void runConfiguration(){
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        showProgressDialog();

        switch (configType){
            case "add_id":
                try {
                    // add_id begins with the same delete-all packet that delete_all_id sends, and
                    // moves the bar to 10.
                    liftService.writeCharacteristic(targetCharacteristic, BLELiftUtils.buildDeleteAllPacket());
                    progressBar.setProgress(10);

                    // Ids are written only after this three-second wait following the delete-all
                    // packet.
                    new CountDownTimer(3000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            final Handler uiHandler = new Handler();
                            currentId = startIndex;
                            // Example: startIndex 1 and endIndex 4 give idsPerStep 4. With integer
                            // math, (id % 4) * 90 / 4 + 10 sets the bar to 32, 55 and 77 for ids
                            // 1, 2 and 3, and id 4, where id % 4 is 0, sets 100. The full run
                            // takes about 3 s, then 8 s of writes, then finishConfiguration's 3 s.
                            idsPerStep = endIndex - startIndex + 1;
                            // The worker thread only paces the run; each write, progress update
                            // and currentId increment is posted to the UI thread through
                            // uiHandler. The two-second sleep gives each posted step time to run
                            // and advance currentId before the loop condition reads it again.
                            new Thread(new Runnable() {
                                public void run() {
                                    // Ends early once the receiver marks a disconnect, and the
                                    // completion step below is then skipped too.
                                    while (currentId <= endIndex && disconnected == false) {
                                        uiHandler.post(new Runnable() {
                                            public void run() {
                                                Log.d("ConfigureBLEControllerFragment", "id: " + currentId);
                                                liftService.writeCharacteristic(targetCharacteristic, BLELiftUtils.buildIdPacket(currentId));
                                                if (currentId % idsPerStep == 0) {
                                                    Log.d("ConfigureBLEControllerFragment", "progress: 100");
                                                    progressBar.setProgress(100);
                                                } else {
                                                    int progressValue = (currentId % idsPerStep) * 90 / idsPerStep + 10;
                                                    Log.d("ConfigureBLEControllerFragment", "progress: " + progressValue);
                                                    progressBar.setProgress(progressValue);
                                                }
                                                currentId++;
                                            }
                                        });
                                        try {
                                            Thread.sleep(2000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Posted after the loop, so completion is queued on the UI
                                    // thread behind the last id's posted write.
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            if (disconnected == false) {
                                                finishConfiguration();
                                            }
                                        }
                                    });
                                }
                            }).start();
                        }
                    }.start();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                break;

            case "delete_all_id":
                // No progress steps here: the bar jumps to 100, and the three-second delay in
                // finishConfiguration is the only wait.
                liftService.writeCharacteristic(targetCharacteristic, BLELiftUtils.buildDeleteAllPacket());
                progressBar.setMax(100);
                progressBar.setProgress(100);
                finishConfiguration();
                break;
        }
    }

    /**
     * Waits three seconds, then unregisters the receiver, unbinds the service, closes the progress
     * dialog and shows CONFIG_DONE. The flags make each release skip anything another path already
     * released.
     */
    private void finishConfiguration(){
        new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (gattReceiverRegistered) {
                    Log.d("ConfigureBLEControllerFragment", "unregister gatt");
                    getActivity().unregisterReceiver(gattReceiver);
                    gattReceiverRegistered = false;
                }
                if (serviceBound) {
                    Log.d("ConfigureBLEControllerFragment", "unbind service");
                    getActivity().unbindService(serviceConnection);
                    serviceBound = false;
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showStatusDialog("CONFIG_DONE");
            }
        }.start();
    }

    /**
     * Called once binding completes. It takes the service from the LocalBinder, initializes it,
     * connects to targetAddress and starts the five-second connect timer. If the timer finishes
     * before discovery cancels it, the search dialog closes, a failure toast appears unless the
     * user cancelled, and the receiver and binding are released.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            liftService = ((BLELiftService.LocalBinder) iBinder).getService();
            if (!liftService.initialize()) {
                if (messageDialog != null && messageDialog.isShowing()) {
                    messageDialog.dismiss();
                }
                showConnectionFailedDialog();
            }
            liftService.connect(targetAddress);
            // CountDownTimer calls onTick when started and then about once a second, so
            // timeoutTicking becomes true almost at once and stays true until onFinish.
            connectTimer = new CountDownTimer(5000, 1000) {
                public void onTick(long millisUntilFinished) {
                    timeoutTicking = true;
                }

                public void onFinish() {
                    timeoutTicking = false;
                    if (messageDialog != null && messageDialog.isShowing()) {
                        messageDialog.dismiss();
                    }
                    if (searchCancelled == false) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                    }
                    if (gattReceiverRegistered) {
                        Log.d("ConfigureBLEControllerFragment", "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("ConfigureBLEControllerFragment", "unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            liftService = null;
        }
    };

    /**
     * Releases whatever is still held: pending scan timeouts, a running scan, the connect timer,
     * the binding, the GATT connection and the receiver. Each step is guarded by its flag or a
     * null check, so destroying the fragment before any search only reaches the scan stop, which
     * sees scanning false and does nothing.
     */
    @Override
    public void onDestroy() {
        Log.d("ConfigureBLEControllerFragment", "DESTROY");
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        scanLeDevices(false);
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        if (liftService != null){
            if (serviceBound){
                getActivity().unbindService(serviceConnection);
                serviceBound = false;
            }
            // closeGatt runs whenever liftService is still set, even if another path already
            // released the binding.
            liftService.closeGatt();
            liftService = null;
        }
        if (gattReceiverRegistered){
            getActivity().unregisterReceiver(gattReceiver);
            gattReceiverRegistered = false;
        }
    }

    @Override
    public void onStop() {
        Log.d("ConfigureBLEControllerFragment", "STOP");
        super.onStop();
    }

    /**
     * Wires keyboard handling, back navigation and the cascading selections. Choosing a block
     * refills the lifts, choosing a lift refills the controllers, and choosing a controller sets
     * the address and id range used when configure is pressed.
     */
    private void setUpListeners(){
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(r);
                // Example: a root view 2000 px tall with the visible frame ending at 1200 gives
                // keypadHeight 800. That exceeds 15% of the height (300), so the configure button
                // hides while the keyboard is up.
                int screenHeight = rootLayout.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                Log.d("ConfigureBLEControllerFragment", "keypadHeight = " + keypadHeight);
                configureButton.setVisibility(keypadHeight > screenHeight * 0.15?View.GONE:View.VISIBLE);
            }
        });
        // Returning false lets the touch continue to the view's own handling, such as scrolling.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });
        blockSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(v);
                }
            }
        });
        liftSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(v);
                }
            }
        });
        controllerSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(v);
                }
            }
        });
        configTypeSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    hideKeyboard(v);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        configTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 maps to add_id and 1 to delete_all_id, in the order
                // populateConfigTypeSpinner adds them.
                switch (i) {
                    case 0:
                        configType = "add_id";
                        break;
                    case 1:
                        configType = "delete_all_id";
                }
                Log.d("ConfigureBLEControllerFragment", "selected configuration: "+ configType);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        blockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The lift and controller lists and spinners are cleared first, so a block with no
                // lifts leaves both spinners empty.
                currentLiftList = new ArrayList<>();
                currentBoardList = new ArrayList<>();
                liftSpinner.setAdapter(null);
                controllerSpinner.setAdapter(null);
                selectedBlock = blockNames.get(i);
                Log.d("ConfigureBLEControllerFragment", "selected block: "+ selectedBlock);
                populateLiftSpinner();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        liftSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                currentBoardList = new ArrayList<>();
                controllerSpinner.setAdapter(null);
                // The lift is identified by its name; populateControllerSpinner then uses the
                // first lift with that name.
                selectedLift = (String) currentLiftList.get(i).get("liftName");
                Log.d("ConfigureBLEControllerFragment", "selected lift: "+ selectedLift);
                populateControllerSpinner();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        controllerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each controller choice resets the configuration type to add_id.
                configTypeSpinner.setSelection(0);
                selectedBoardAddress = (String) currentBoardList.get(i).get("boardAddress");
                startIdText = (String) currentBoardList.get(i).get("startId");
                endIdText = (String) currentBoardList.get(i).get("endId");
                // startId and endId must be decimal integer strings, since they are parsed here
                // into the inclusive range that add_id writes.
                startIndex = Integer.parseInt(startIdText);
                endIndex = Integer.parseInt(endIdText);
                Log.d("ConfigureBLEControllerFragment", "selected board: "+ selectedBoardAddress);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        configureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBluetoothAndStart();
            }
        });

    }

    /**
     * Lists block names in blockList order and selects position 0; the block listener maps a
     * position back to a name through blockNames.
     */
    private void populateBlockSpinner() {
        //create array list for block
        blockNames = new ArrayList<>();
        for (int i=0; i<blockList.size(); i++){
            String block_id = (String) blockList.get(i).get("block");
            blockNames.add(block_id);
        }

        //Add data from array list to spinner & format them
        final ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, blockNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;
                // In the popup only, position 0 is replaced by a hidden zero-height view, so the
                // first entry is not offered in the list, while the closed spinner still shows it
                // as the initial selection.
                if (position == 0) {
                    // Create a new TextView
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    // Set the spinner header not to be visible in popup menu
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    // Use the default view for all other items
                    v = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        blockSpinner.setAdapter(aa);
        blockSpinner.setTitle(getResources().getString(R.string.txt_block));
        blockSpinner.setSelection(0);
    }

    private void populateLiftSpinner() {

        // Uses the first block whose name equals selectedBlock, so blocks sharing a name resolve
        // to the first one because of the break.
        for (int i=0; i<blockList.size(); i++){
            HashMap<String, Object> item = blockList.get(i);
            String liftBlock = (String) item.get("block");
            if (liftBlock.equals(selectedBlock)){
                // A block without lifts has no list, so the empty list set on selection is kept.
                if (item.get("liftList") != null) {
                    currentLiftList = (ArrayList<HashMap<String, Object>>) item.get("liftList");
                }
                break;
            }
        }

        //create array list for Lift
        List<String> liftList = new ArrayList<String>();
        for (int i=0; i<currentLiftList.size(); i++){
            String lift_name = (String) currentLiftList.get(i).get("liftName");
            liftList.add(lift_name);
        }

        //Add data from array list to spinner & format them
        final ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, liftList) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;
                if (position == 0) {
                    // Create a new TextView
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    // Set the spinner header not to be visible in popup menu
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    // Use the default view for all other items
                    v = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        liftSpinner.setAdapter(aa);
        liftSpinner.setTitle(getResources().getString(R.string.txt_lift));
        liftSpinner.setSelection(0);
    }

    private void populateControllerSpinner() {

        // Uses the first lift whose name equals selectedLift, by the same first-match rule as the
        // block lookup.
        for (int i=0; i<currentLiftList.size(); i++){
            HashMap<String, Object> lift = currentLiftList.get(i);
            String actualLift = (String) lift.get("liftName");
            if (actualLift.equals(selectedLift)){
                // A lift without boards has no "boardList", so the empty list set on selection is kept.
                if (lift.get("boardList") != null) {
                    currentBoardList = (ArrayList<HashMap<String, Object>>) lift.get("boardList");
                }
                break;
            }
        }

        //create array list for controller
        List<String> controllerList = new ArrayList<String>();
        // The spinner shows board addresses; controllerSpinner's listener reads the board map at
        // the same position, so this list has to keep currentBoardList order.
        for (int i=0; i<currentBoardList.size(); i++){
            HashMap<String, Object> board = currentBoardList.get(i);
            String board_id = (String) board.get("boardId");
            String board_address = (String) board.get("boardAddress");
            controllerList.add(board_address);
        }

        //Add data from array list to spinner & format them
        final ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, controllerList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v;
                if (position == 0) {
                    // Create a new TextView
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    // Set the spinner header not to be visible in popup menu
                    tv.setVisibility(View.GONE);
                    v = tv;
                } else {
                    // Use the default view for all other items
                    v = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };

        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        controllerSpinner.setAdapter(aa);
        controllerSpinner.setTitle(getResources().getString(R.string.txt_ble_controller));
        controllerSpinner.setSelection(0);
    }

    /**
     * Unlike the other spinners, no entry is hidden here: both configuration types appear in the
     * popup.
     */
    private void populateConfigTypeSpinner() {
        //create array list for configuration type
        List<String> list = new ArrayList<String>();
        list.add(getResources().getString(R.string.txt_add_id)); //0: add
        list.add(getResources().getString(R.string.txt_delete_all_id)); //1: delete

        //Add data from array list to spinner & format them
        final ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, list) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, null, parent);
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        configTypeSpinner.setAdapter(aa);
        configTypeSpinner.setSelection(0);
    }

}
