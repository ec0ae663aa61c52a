package com.ixririx.ipjh.fragment;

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
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.BLE_lift.BLELiftService;
import com.ixririx.ipjh.BLE_lift.BleEncryptUtils;
import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.fragment.Security.SelectBLEConfigurationFragment;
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

public class LiftAccessListingFragment extends Fragment {

    /**
     * Static, so it is shared by every instance of this fragment; each show*Dialog method replaces
     * it, and the scan, connect and write callbacks dismiss whichever dialog it currently refers
     * to.
     */
    private static AlertDialog alertDialog;

    /**
     * Scratch fields that both JSON parsers overwrite for every block, level and board they read,
     * so after parsing they hold the values of the last item read.
     */
    private String blockId;
    private String blockName;
    private String levelValue;
    private String levelId;
    private String levelNo;
    private String boardValue;
    private String liftId;
    private String channelId;
    private String boardId;
    private String boardAddress;
    private String channel;

    /**
     * Sent as sAction: the first for a user's own lift access, the second when the fragment was
     * opened from a visit detail.
     */
    private String getLiftAccessAction = "getBleLiftAcess";
    private String getVisitorLiftAccessAction = "getBleLiftAcessVisitor";
    private String token = "";
    private String companyId = "";
    private String userType = "";
    private String userId = "";
    /**
     * Only the value "MyVisitDetail2" switches the fragment into visitor mode in onCreate.
     */
    private String fragmentFrom = "";
    private String visitorId = "";
    private String dataJson;
    /**
     * Both are filled by GetLiftAccessTask from the response's "error" entry.
     */
    String fetchError;
    String errorMessage;
    /**
     * Read once in onCreate, so the offline paths keep parsing this snapshot even after a later
     * online fetch has written a newer cache.
     */
    private String savedLiftDetails;

    private boolean isVisitor = false;
    /**
     * Boxed and left null until the first GetLiftAccessTask finishes its background step.
     */
    Boolean success;

    private SessionManager sessionManager;

    /**
     * Replaced with a fresh instance for each request in GetLiftAccessTask.doInBackground.
     */
    RequestParams requestParams = new RequestParams();
    HashMap<String, Object> responseMap;

    /**
     * The parsers append block maps here, so every caller clears it or assigns a new list before
     * parsing.
     */
    private ArrayList<HashMap<String, Object>> blockList = new ArrayList<HashMap<String, Object>>();
    /**
     * Replaced per block while parsing, so afterwards it holds the levels of the last block that
     * had a level array; the single-block view and onPostExecute rely on this list.
     */
    private ArrayList<HashMap<String, Object>> levelList = new ArrayList<HashMap<String, Object>>();
    /**
     * Replaced per level while parsing; each level map keeps a reference to its own list, so the
     * field itself matters only during parsing.
     */
    private ArrayList<HashMap<String, Object>> boardList = new ArrayList<HashMap<String, Object>>();
    JSONArray liftData;

    private String defaultCode = "A50401";

    private LiftAdapter liftAdapter = null;
    private BlockAdapter blockAdapter = null;
    private RecyclerView.LayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;

    /**
     * Set by the Cancel button of the searching dialog and cleared by startScan; connectTimer's
     * finish checks it to stop further connect retries.
     */
    private boolean searchCancelled = false;
    /**
     * Set by WriteSuccessBroadcastReceiver and read by the three-second timer in
     * writeAccessCommand, which clears it again after a success.
     */
    private boolean writeSucceeded = false;
    /**
     * Milliseconds of one scan window, starting at 5000 and growing by 1000 per scan retry;
     * resetConnectionState puts it back to 5000.
     */
    private long scanPeriod = 5000;
    /**
     * Milliseconds allowed for one connection, starting at 4000 and growing by 500 per connect
     * retry; resetConnectionState puts it back to 4000.
     */
    private long connectPeriod = 4000;
    /**
     * Created anew in startScan, so setScanning and the connect retry logic, which post on it,
     * depend on startScan having run first.
     */
    private Handler handler;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    //BLE lift service
    private BLELiftService liftService;
    /**
     * Obtained in prepareScanFilters on Lollipop and later; it stays null on older releases, where
     * the adapter's legacy scan calls are used instead.
     */
    private BluetoothLeScanner leScanner;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private List<BluetoothGattCharacteristic> gattCharacteristics;

    //scan record and BLE callback
    private List<ScanResult> scanResults;
    /**
     * Kept in index step with the device list inside NearbyLeDeviceAdapter: scanRecords on
     * pre-Lollipop releases, scanResults on later ones.
     */
    private List<byte[]> scanRecords;
    private List<ScanFilter> scanFilters;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;
    private ScanSettings scanSettings;

    //found devices and their rssi
    private NearbyLeDeviceAdapter deviceAdapter;
    /**
     * Holds one RSSI value per matched device, at the same index as the device in
     * NearbyLeDeviceAdapter.
     */
    private List<Integer> deviceRssiList;

    /**
     * connectTimer bounds one GATT connection attempt; scanTimer bounds the whole search,
     * including rescans and connection, and is cancelled once a write starts.
     */
    private CountDownTimer connectTimer = null;
    private CountDownTimer scanTimer = null;

    /**
     * True from setScanning(true) until setScanning(false); the delayed scan check does nothing
     * once it has been cleared.
     */
    private boolean scanning;
    /**
     * True while connectTimer is counting down; a GATT disconnect during that time triggers an
     * immediate reconnect instead of ending the attempt.
     */
    private boolean connectAttemptActive = false;
    private boolean gattConnected = false;
    /**
     * These two flags guard every unregisterReceiver and unbindService call, since Android throws
     * IllegalArgumentException when a receiver or binding that is not active is released.
     */
    private boolean gattReceiverRegistered = false;
    private boolean serviceBound = false;
    /**
     * Set while an access command is pending, so lift taps are ignored until the write timer
     * clears it.
     */
    private boolean writing = false;
    /**
     * connectRetryCount allows up to six reconnect rounds and scanRetryCount up to two extra scan
     * windows per round.
     */
    private int connectRetryCount = 0;
    private int scanRetryCount = 0;

    /**
     * Registered in onCreate and released in onDestroy, so it outlives any single view of the
     * fragment.
     */
    public WriteSuccessBroadcastReceiver writeStatusReceiver = new WriteSuccessBroadcastReceiver();

    private TextView headerText;
    /**
     * Points at the message view of the most recent scan status dialog, which the connect retry
     * runnable updates with the retry count.
     */
    private TextView messageText;
    private TextView lastUpdateText;
    private ImageButton backButton;
    private ImageButton questionButton;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView singleBlockList;
    private RecyclerView multiBlockList;
    private LinearLayout rootLayout;
    private LinearLayout singleBlockLayout;
    private LinearLayout multiBlockLayout;
    private RelativeLayout noAccessLayout;
    private FloatingActionButton configButton;

    /**
     * Set by connectToLift for the board that was found, then used by serviceConnection to connect
     * and by writeAccessCommand to build the packet.
     */
    private String deviceAddress;
    private String deviceChannel;
    private AccountSettingManager accountSettings;
    /**
     * The icon of the tapped level; writeAccessCommand switches it on during a write and off
     * afterwards.
     */
    private ImageView lockImage;
    /**
     * The board maps of the tapped level, which both prepareScanFilters and the scan callbacks
     * read.
     */
    private ArrayList<HashMap<String, Object>> scanBoards;
    /**
     * Shared by all lift tiles, so the three-second tap debounce applies across tiles, not per
     * tile.
     */
    private long lastClickTime = 0;


    /**
     * Loads session data, works out visitor mode and the cached lift JSON, and registers the write
     * status receiver; it must run before onCreateView because bindViews reads userType,
     * accountSettings and savedLiftDetails.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> userData = sessionManager.getUserDetails();
        token = userData.get("token");
        companyId = userData.get("companyid");
        userType = userData.get("usertype");
        // RESIDENTOWNER is sent to the server as RESIDENT through the sType parameter.
        if(userType.equalsIgnoreCase("RESIDENTOWNER")){
            userType = "RESIDENT";
        }
        Log.d("LiftAccessListingFragment", "Usertype: " + userType );
        userId = userData.get("userid");
        final Bundle arguments = getArguments();
        if(arguments != null){
            fragmentFrom = arguments.getString("FRAGMENT_FROM");
            visitorId = arguments.getString("visitorId");
            // visitorId is read whatever the source, but it is only sent when this check turns on
            // visitor mode.
            if (fragmentFrom != null && fragmentFrom.equals("MyVisitDetail2")) {
                isVisitor = true;
                Log.d("LiftAccessListingFragment", "visitor id: " + visitorId);
            } else {
                isVisitor = false;
            }
        } else {
            isVisitor = false;
        }
        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());
        // Visitor access and the user's own access are cached under separate keys, so each mode
        // reads back only its own data.
        savedLiftDetails = isVisitor? accountSettings.getLiftDetailsMyVisit() : accountSettings.getLiftDetails();
        Log.d("LiftAccessListingFragment", "lift details from shared preference: " + savedLiftDetails);

        // This receiver is registered once per fragment creation and unregistered in onDestroy. It
        // stays registered beyond the view's lifetime so that write confirmations are caught
        // whenever they arrive.
        IntentFilter filter = new IntentFilter("com.ixririx.ipjh.WRITE_STATUS");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        ContextCompat.registerReceiver(getActivity(), writeStatusReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(com.ixririx.ipjh.R.layout.fragment_lift_access_listing, container, false);
        // Recreated with each view; connectToLift initialises it with the found board's address
        // before any packet is built.
        bleEncryptUtils = new BleEncryptUtils();
        // bindViews must come first because setListeners attaches listeners to the views it looks
        // up, and it also starts loading the lift list.
        bindViews(view);
        setListeners();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (gattReceiverRegistered) {
            getActivity().unregisterReceiver(gattReceiver);
            gattReceiverRegistered = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the single registration in onCreate.
        getActivity().unregisterReceiver(writeStatusReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // stop the scanning
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && scanning) {
            setScanning(false);
        }

        //disconnect service
        if (liftService != null) {
            // The binding is released only when liftService is set, which happens once
            // onServiceConnected has run.
            if (serviceBound) {
                getActivity().unbindService(serviceConnection);
                serviceBound = false;
            }
            liftService.closeGatt();
            liftService = null;
        }
    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops this fragment off the back stack, then hides the host's action bar.
                getActivity().getSupportFragmentManager().popBackStack();
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        });

        questionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAccessHelpDialog();
            }
        });

        // The host home's offline flag, chosen by CommonUtilities.lastFragmentName, decides
        // between re-parsing the cached snapshot and fetching again; any other last fragment name
        // always fetches.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtilities.lastFragmentName.equals("RESIDENT")) {
                    if (ResidenceHomeActivityBM.offlineMode) {
                        refreshLayout.setRefreshing(true);
                        // Cleared first because parseLiftJson appends to blockList rather than
                        // replacing it.
                        blockList.clear();
                        parseLiftJson(savedLiftDetails);
                        refreshLayout.setRefreshing(false);
                    } else {
                        refreshLiftAccess();
                    }
                }
                else if (CommonUtilities.lastFragmentName.equals("ADMIN")) {
                    if (CommitteeHomeActivityBM.offlineMode) {
                        refreshLayout.setRefreshing(true);
                        blockList.clear();
                        parseLiftJson(savedLiftDetails);
                        refreshLayout.setRefreshing(false);
                    } else {
                        refreshLiftAccess();
                    }
                }
                else {
                    refreshLiftAccess();
                }
            }
        });

        // The configuration screen is added on top while this fragment is hidden, not replaced, so
        // back navigation returns to this instance with its view intact; the button is shown only
        // to SECGUARDHS users.
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectBLEConfigurationFragment fragment = new SelectBLEConfigurationFragment();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.frame_container, fragment)
                        .hide(LiftAccessListingFragment.this)
                        .addToBackStack("LiftAccessListingFragment")
                        .commit();
            }
        });
    }

    /**
     * Builds one collapsible card per block, each holding a nested RecyclerView of that block's
     * levels backed by its own LiftAdapter.
     */
    public class BlockAdapter extends RecyclerView.Adapter<BlockAdapter.ViewHolder> {

        private ArrayList<HashMap<String, Object>> blocks = new ArrayList<HashMap<String, Object>>();

        public BlockAdapter(ArrayList<HashMap<String, Object>> blocks) {
            // Keeps a reference to the list it is given, so clearing blockList elsewhere also
            // empties this adapter's data.
            this.blocks = blocks;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(com.ixririx.ipjh.R.layout.list_single_block_for_lift_access, parent, false);
            ViewHolder vh = new ViewHolder(itemView);
            return vh;
        }

        @Override
        public void onBindViewHolder(BlockAdapter.ViewHolder viewHolder, int position) {
            HashMap<String, Object> data = blocks.get(position);
            Log.d("LiftAccessListingFragment", "data " + position + ": " + data.toString());

            String blockId = (String) data.get("blockId");
            String blockName = (String) data.get("block");
            // A block whose "level" was JSON null has no "levelList" entry; the empty list makes
            // such a card show no lifts instead of failing.
            ArrayList<HashMap<String, Object>> successLevelList = (ArrayList<HashMap<String, Object>>) data.get("levelList");
            if (successLevelList == null) {
                successLevelList = new ArrayList<HashMap<String, Object>>();
            }
            viewHolder.blockNameText.setText(blockName);

            viewHolder.liftList.setNestedScrollingEnabled(false);
            // More than three levels use a two-column grid, so four levels give two rows of two;
            // three or fewer are stacked in one column.
            if (successLevelList.size() > 3) {
                // A new layout manager is made for each bind because a layout manager can be
                // attached to only one RecyclerView; the fragment-wide fields end up pointing at
                // the last one made.
                gridLayoutManager = new GridLayoutManager(getActivity(), 2);
                viewHolder.liftList.setLayoutManager(gridLayoutManager);
            } else {
                linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                viewHolder.liftList.setLayoutManager(linearLayoutManager);
            }

            // The fragment's liftAdapter field is overwritten on every bind, so afterwards it
            // refers to the adapter of the last bound block.
            liftAdapter = new LiftAdapter(successLevelList);
            liftAdapter.notifyDataSetChanged();
            viewHolder.liftList.setAdapter(liftAdapter);

            // The expansion state lives on the ViewHolder, not in the block data, so it follows
            // the recycled view; iv_indicator_vert is shown while expanded and iv_indicator_horz
            // while collapsed.
            viewHolder.titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (viewHolder.expanded) {
                        viewHolder.contentsLayout.setVisibility(View.GONE);
                        viewHolder.expandIndicator.setVisibility(View.GONE);
                        viewHolder.collapseIndicator.setVisibility(View.VISIBLE);
                        viewHolder.expanded = false;
                    } else {
                        viewHolder.contentsLayout.setVisibility(View.VISIBLE);
                        viewHolder.expandIndicator.setVisibility(View.VISIBLE);
                        viewHolder.collapseIndicator.setVisibility(View.GONE);
                        viewHolder.expanded = true;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return blocks.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout titleLayout;
            LinearLayout contentsLayout;
            TextView blockNameText;
            ImageView expandIndicator;
            ImageView collapseIndicator;
            RecyclerView liftList;
            /**
             * Starts true, so the first tap on a card's title collapses it.
             */
            boolean expanded = true;

            public ViewHolder(View view) {
                super(view);
                titleLayout = (LinearLayout) view.findViewById(com.ixririx.ipjh.R.id.ll_block_title);
                contentsLayout = (LinearLayout) view.findViewById(com.ixririx.ipjh.R.id.ll_block_contents);
                blockNameText = (TextView) view.findViewById(com.ixririx.ipjh.R.id.tv_block);
                expandIndicator = (ImageView) view.findViewById(com.ixririx.ipjh.R.id.iv_indicator_vert);
                collapseIndicator = (ImageView) view.findViewById(com.ixririx.ipjh.R.id.iv_indicator_horz);
                liftList = (RecyclerView) view.findViewById(com.ixririx.ipjh.R.id.rv_lift);
            }
        }
    }

    /**
     * Shows one tile per level; tapping a tile starts the Bluetooth search for that level's
     * boards.
     */
    public class LiftAdapter extends RecyclerView.Adapter<LiftAdapter.ViewHolder> {

        private ArrayList<HashMap<String, Object>> levels = new ArrayList<HashMap<String, Object>>();

        public LiftAdapter(ArrayList<HashMap<String, Object>> levels) {
            this.levels = levels;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(com.ixririx.ipjh.R.layout.grid_item_lift, parent, false);
            ViewHolder vh = new ViewHolder(itemView);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            HashMap<String, Object> data = levels.get(position);
            Log.d("LiftAccessListingFragment", "data " + position + ": " + data.toString());

            String levelId = (String) data.get("levelId");
            String levelNo = (String) data.get("levelNo");
            // Null when the level's "board" was JSON null; startLiftConnection then scans with an
            // empty board list, which can never match.
            final ArrayList<HashMap<String, Object>> boardData = (ArrayList<HashMap<String, Object>>) data.get("boardList");
            holder.liftNameText.setText(levelNo);

            holder.liftLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long clickTimeInMilis = System.currentTimeMillis();
                    // Taps less than 3000 ms after the last accepted tap are dropped: with an
                    // accepted tap at 10000, a tap at 12500 is ignored and one at 13100 is
                    // accepted, because lastClickTime moves only on accepted taps.
                    if(clickTimeInMilis - lastClickTime > 3000) { //detect if duplicated click
                        lastClickTime = clickTimeInMilis;
                        // An accepted tap still updates lastClickTime even when a pending write
                        // makes it do nothing.
                        if(!writing){
                            startLiftConnection(boardData, holder.liftIcon);
                        }
                    } else {
                        Log.d("LiftAccessListingFragment", "click too fast, speed: " + (clickTimeInMilis - lastClickTime) + "ms");
                    }

                }
            });
        }

        @Override
        public int getItemCount() {
            return levels.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout liftLayout;
            ImageView liftIcon;
            TextView liftNameText;

            public ViewHolder(View view) {
                super(view);
                liftLayout = (RelativeLayout) view.findViewById(com.ixririx.ipjh.R.id.rl_lift);
                liftNameText = (TextView) view.findViewById(com.ixririx.ipjh.R.id.tv_lift);
                liftIcon = (ImageView) view.findViewById(com.ixririx.ipjh.R.id.iv_lift);
            }
        }
    }

    /**
     * Looks up the views, sets the configuration button's visibility, then loads the list from
     * cache or server, so every new view of the fragment reloads its data.
     */
    private void bindViews(View view) {
        rootLayout = (LinearLayout) view.findViewById(com.ixririx.ipjh.R.id.ll_root);
        singleBlockLayout = (LinearLayout) view.findViewById(com.ixririx.ipjh.R.id.ll_lift_single_block);
        multiBlockLayout = (LinearLayout) view.findViewById(com.ixririx.ipjh.R.id.ll_lift_multi_block);
        noAccessLayout = (RelativeLayout) view.findViewById(com.ixririx.ipjh.R.id.rl_no_lift_access);
        singleBlockList = (RecyclerView) view.findViewById(com.ixririx.ipjh.R.id.rv_lift_single_block);
        multiBlockList = (RecyclerView) view.findViewById(com.ixririx.ipjh.R.id.rv_lift_multi_block);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(com.ixririx.ipjh.R.id.srl_refresh);
        headerText = (TextView) view.findViewById(com.ixririx.ipjh.R.id.tv_header);
        backButton = view.findViewById(com.ixririx.ipjh.R.id.img_navigate_back);
        questionButton = view.findViewById(com.ixririx.ipjh.R.id.img_question);
        lastUpdateText = view.findViewById(com.ixririx.ipjh.R.id.tv_last_update);
        configButton = view.findViewById(R.id.fab_configuration);

        configButton.setVisibility(userType.equalsIgnoreCase("SECGUARDHS")? View.VISIBLE : View.GONE);

        // The cache is used directly only when the host home reports offline mode; otherwise the
        // online path runs, and it falls back to the cache itself when there is no network.
        boolean loadCache = false;
        if (CommonUtilities.lastFragmentName.equals("RESIDENT")) {
            if (ResidenceHomeActivityBM.offlineMode) {
                loadCache = true;
            }
        } else if (CommonUtilities.lastFragmentName.equals("ADMIN")) {
            if (CommitteeHomeActivityBM.offlineMode) {
                loadCache = true;
            }
        }
        if(loadCache){
            showCachedLiftList();
        } else {
            loadOnlineLiftList();
        }
    }

    private void showCachedLiftList() {
        // In offline mode the help button turns into a disabled offline icon, and the last update
        // label replaces its [date] placeholder with the stored date.
        questionButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_wifi_off_white));
        questionButton.setEnabled(false);

        String latestUpdateDate = accountSettings.getLatestUpdateBleLift();
        Log.d("LiftAccessListingFragment", "last update: " + latestUpdateDate);
        if(latestUpdateDate != null && !latestUpdateDate.isEmpty()){
            lastUpdateText.setVisibility(View.VISIBLE);
            lastUpdateText.setText(getResources().getString(R.string.txt_last_update_date).replace("[date]", latestUpdateDate));
        } else {
            lastUpdateText.setVisibility(View.GONE);
        }

        // A fresh list because parseLiftJson appends to blockList.
        blockList = new ArrayList<HashMap<String, Object>>();
        parseLiftJson(savedLiftDetails);
    }

    private void loadOnlineLiftList() {
        // Restores the help icon and enables it, undoing what showCachedLiftList may have changed
        // earlier.
        questionButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.icn_question_white));
        questionButton.setEnabled(true);

        lastUpdateText.setVisibility(View.GONE);
        fetchLiftAccess();
    }

    //fetch lift data from the server, or use the saved copy when offline
    private void fetchLiftAccess() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            // With a network but an incompatible device, only the lost-connection dialog is shown
            // and no list is loaded.
            if (CommonUtilities.isDeviceCompatible()) {

                blockList = new ArrayList<HashMap<String, Object>>();
                if(isVisitor) {
                    // In visitor mode the visitor id travels in the task's type argument, which
                    // doInBackground sends as iVisitorId instead of sType.
                    new GetLiftAccessTask(getVisitorLiftAccessAction, token, visitorId).execute();
                } else {
                    new GetLiftAccessTask(getLiftAccessAction, token, userType).execute();
                }
                CommonUtilities.pendingLogout = false;

            } else {
                CommonUtilities.dismissProgressDialog();
                String accountTitle = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), accountTitle, false);
            }
        } else {
            // Without any network the snapshot read in onCreate is shown, with no message to the
            // user.
            blockList = new ArrayList<HashMap<String, Object>>();
            parseLiftJson(savedLiftDetails);
            CommonUtilities.dismissProgressDialog();
        }
    }

    /**
     * Turns the cached JSON array into the same block, level and board map tree that
     * GetLiftAccessTask builds, then chooses the view; blocks whose "level" is JSON null get no
     * "levelList" and levels whose "board" is null get no "boardList".
     */
    private void parseLiftJson(String liftJson){
        // Both a missing cache and the literal text "null" lead to the no-access layout in the
        // else branch.
        if (liftJson != null && !liftJson.equalsIgnoreCase("null")) {
            try {
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
                JSONArray liftData = new JSONArray(liftJson);
                for (int i = 0; i < liftData.length(); i++) {
                    JSONObject data = liftData.getJSONObject(i);
                    blockId = data.getString("blockId");
                    blockName = data.getString("block");
                    // getString returns the text form of the value, so a JSON null level reads as
                    // "null" and an array reads as its JSON text, which is parsed again below.
                    levelValue = data.getString("level");

                    HashMap<String, Object> blockMap = new HashMap<String, Object>();
                    blockMap.put("blockId", blockId);
                    blockMap.put("block", blockName);
                    if (!levelValue.equalsIgnoreCase("null")) {
                        JSONArray level = new JSONArray(data.get("level").toString());
                        levelList = new ArrayList<HashMap<String, Object>>();
                        for (int m = 0; m < level.length(); m++) {
                            JSONObject jsonLevel = level.getJSONObject(m);
                            levelId = jsonLevel.getString("levelId");
                            levelNo = jsonLevel.getString("levelNo");
                            boardValue = jsonLevel.getString("board");

                            HashMap<String, Object> levelMap = new HashMap<String, Object>();
                            levelMap.put("levelId", levelId);
                            levelMap.put("levelNo", levelNo);
                            if (!boardValue.equalsIgnoreCase("null")) {
                                JSONArray board = new JSONArray(jsonLevel.get("board").toString());
                                boardList = new ArrayList<HashMap<String, Object>>();
                                for (int n = 0; n < board.length(); n++) {
                                    JSONObject jsonBoard = board.getJSONObject(n);

                                    liftId = jsonBoard.getString("liftId");
                                    channelId = jsonBoard.getString("channelId");
                                    boardId = jsonBoard.getString("boardId");
                                    boardAddress = jsonBoard.getString("boardAddress");
                                    channel = jsonBoard.getString("channel");
                                    // Raw 12-character addresses from the cache are put in colon
                                    // form here, matching the formatting the online parser
                                    // applies.
                                    boardAddress = formatBoardAddress(boardAddress);
                                    HashMap<String, Object> boardMap = new HashMap<String, Object>();
                                    boardMap.put("liftId", liftId);
                                    boardMap.put("channelId", channelId);
                                    boardMap.put("boardId", boardId);
                                    boardMap.put("boardAddress", boardAddress);
                                    boardMap.put("channel", channel);

                                    boardList.add(boardMap);
                                }
                                Log.d("LiftAccessListingFragment", "Board list(session) [" + boardList.size() + "]: " + boardList);
                                levelMap.put("boardList", boardList);
                            }
                            levelList.add(levelMap);
                        }
                        Log.d("LiftAccessListingFragment", "Level list(session) [" + levelList.size() + "]: " + levelList);
                        blockMap.put("levelList", levelList);
                    }


                    blockList.add(blockMap);
                }

                Log.d("LiftAccessListingFragment", "Block list(session) [" + blockList.size() + "]: " + blockList);
                CommonUtilities.dismissProgressDialog();

                // Skips all view work when the fragment is no longer attached, since getActivity
                // and the resources are then unavailable.
                if (isAdded()) {
                    if (blockList.isEmpty()) {
                        refreshLayout.setVisibility(View.GONE);
                        headerText.setVisibility(View.GONE);
                        rootLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.color.white));
                        noAccessLayout.setVisibility(View.VISIBLE);
                    } else {
                        noAccessLayout.setVisibility(View.GONE);
                        rootLayout.setBackgroundColor(Color.parseColor("#787878"));
                        headerText.setVisibility(View.VISIBLE);
                        refreshLayout.setVisibility(View.VISIBLE);

                        // Several blocks get collapsible cards; a single block shows its levels
                        // directly, using levelList, which holds that block's levels because it
                        // was the last one parsed.
                        if (blockList.size() > 1) {
                            singleBlockLayout.setVisibility(View.GONE);
                            multiBlockLayout.setVisibility(View.VISIBLE);

                            linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                            multiBlockList.setLayoutManager(linearLayoutManager);

                            blockAdapter = new BlockAdapter(blockList);
                            blockAdapter.notifyDataSetChanged();
                            multiBlockList.setAdapter(blockAdapter);
                        } else {
                            multiBlockLayout.setVisibility(View.GONE);
                            singleBlockLayout.setVisibility(View.VISIBLE);

                            // Same rule as in BlockAdapter: more than three levels give a
                            // two-column grid.
                            if (levelList.size() > 3) {
                                gridLayoutManager = new GridLayoutManager(getActivity(), 2);
                                singleBlockList.setLayoutManager(gridLayoutManager);
                            } else {
                                linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                                singleBlockList.setLayoutManager(linearLayoutManager);
                            }

                            liftAdapter = new LiftAdapter(levelList);
                            liftAdapter.notifyDataSetChanged();
                            singleBlockList.setAdapter(liftAdapter);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A missing or "null" cache always shows the no-access layout on a white background.
            refreshLayout.setVisibility(View.GONE);
            headerText.setVisibility(View.GONE);
            rootLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.color.white));
            noAccessLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts a colon between each pair of characters in a 12-character address, for example
     * "001122AABBCC" becomes "00:11:22:AA:BB:CC"; null, "null", addresses that already contain a
     * colon and any other length, such as "0011", are returned unchanged, and the letter case is
     * kept.
     */
    private String formatBoardAddress(String address) {
        if (address == null || address.equals("null") || address.contains(":") || address.length() != 12) {
            return address;
        }
        StringBuilder output = new StringBuilder();
        for (int k = 0; k < address.length(); k = k + 2) {
            if (k > 0) output.append(':');
            output.append(address, k, k + 2);
        }
        return output.toString();
    }

    /**
     * Calls the project web service off the main thread, caches the raw data with a timestamp, and
     * builds the block tree into the fragment's blockList and levelList, which onPostExecute then
     * renders.
     */
    private class GetLiftAccessTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String type;

        GetLiftAccessTask(String action, String token, String type) {
            this.action = action;
            this.token = token;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog stays up until onPostExecute dismisses it.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            requestParams = new RequestParams();
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            // The fragment's visitor flag chooses the parameter name under which the type argument
            // is sent.
            if(isVisitor){
                requestParams.put("iVisitorId", type);
            } else {
                requestParams.put("sType", type);
            }

            responseMap = webService.invokeProjectService(requestParams);
            // success, errorMessage and the lists are fragment fields written on the background
            // thread and read later in onPostExecute.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            errorMessage = responseMap.get("error").toString();
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {
                try {
                    // The data is parsed as an array before anything is saved, so data that is not
                    // a JSON array throws here and leaves the cache untouched.
                    liftData = new JSONArray(responseMap.get("data").toString());
                    dataJson = responseMap.get("data").toString();
                    if(isVisitor) {
                        // The raw server text is cached, not the formatted tree, which is why
                        // parseLiftJson formats board addresses again when it reads the cache.
                        accountSettings.saveLiftDetailsMyVisit(dataJson, CommonUtilities.getCurrentDateTime());
                    } else {
                        accountSettings.saveLiftDetails(dataJson, CommonUtilities.getCurrentDateTime());
                    }
                    for (int i = 0; i < liftData.length(); i++) {
                        JSONObject data = liftData.getJSONObject(i);
                        blockId = data.getString("blockId");
                        blockName = data.getString("block");
                        levelValue = data.getString("level");

                        HashMap<String, Object> blockMap = new HashMap<String, Object>();
                        blockMap.put("blockId", blockId);
                        blockMap.put("block", blockName);
                        if (!levelValue.equalsIgnoreCase("null")) {
                            JSONArray level = new JSONArray(data.get("level").toString());
                            levelList = new ArrayList<HashMap<String, Object>>();
                            for (int m = 0; m < level.length(); m++) {
                                JSONObject jsonLevel = level.getJSONObject(m);
                                levelId = jsonLevel.getString("levelId");
                                levelNo = jsonLevel.getString("levelNo");
                                boardValue = jsonLevel.getString("board");

                                HashMap<String, Object> levelMap = new HashMap<String, Object>();
                                levelMap.put("levelId", levelId);
                                levelMap.put("levelNo", levelNo);
                                if (!boardValue.equalsIgnoreCase("null")) {
                                    JSONArray board = new JSONArray(jsonLevel.get("board").toString());
                                    boardList = new ArrayList<HashMap<String, Object>>();
                                    for (int n = 0; n < board.length(); n++) {
                                        JSONObject jsonBoard = board.getJSONObject(n);

                                        liftId = jsonBoard.getString("liftId");
                                        channelId = jsonBoard.getString("channelId");
                                        boardId = jsonBoard.getString("boardId");
                                        boardAddress = jsonBoard.getString("boardAddress");
                                        channel = jsonBoard.getString("channel");
                                        // The copy cached a few lines above is the raw server data;
                                        // parseLiftJson applies the same reformatting when it
                                        // reads the cached addresses.
                                        if(boardAddress != null && !TextUtils.isEmpty(boardAddress) && !boardAddress.equals("null")){
                                            if(!boardAddress.contains(":")) {
                                                if(boardAddress.length() == 12) {
                                                    // insert ':' between each pair of hex digits
                                                    String output = "";
                                                    // With a 12-character address, k runs 0, 2 … 10;
                                                    // each pair before the last is followed by a colon,
                                                    // and at k = 10, where k + 2 equals 12, the last
                                                    // pair is added without one.
                                                    for (int k = 0; k < boardAddress.length(); k = k + 2) {
                                                        if (k + 2 < boardAddress.length())
                                                            output = output + boardAddress.substring(k, k + 2) + ":";
                                                        if (k + 2 == boardAddress.length())
                                                            output = output + boardAddress.substring(k, k + 2);
                                                    }
                                                    boardAddress = output;
                                                }
                                            }
                                        }
                                        HashMap<String, Object> boardMap = new HashMap<String, Object>();
                                        boardMap.put("liftId", liftId);
                                        boardMap.put("channelId", channelId);
                                        boardMap.put("boardId", boardId);
                                        boardMap.put("boardAddress", boardAddress);
                                        boardMap.put("channel", channel);

                                        boardList.add(boardMap);
                                    }
                                    Log.d("LiftAccessListingFragment", "Board list[" + boardList.size() + "]: " + String.valueOf(boardList));
                                    levelMap.put("boardList", boardList);
                                }
                                levelList.add(levelMap);
                            }
                            Log.d("LiftAccessListingFragment", "Level list[" + levelList.size() + "]: " + String.valueOf(levelList));
                            blockMap.put("levelList", levelList);
                        }


                        blockList.add(blockMap);
                    }

                    Log.d("LiftAccessListingFragment", "Block list[" + blockList.size() + "]: " + String.valueOf(blockList));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("LiftAccessListingFragment", "Fail to catch json data. ");
                }

            } else {
                // A failed response passes null to the cache along with a timestamp, so later
                // offline views read no stored lift data.
                if(isVisitor) {
                    accountSettings.saveLiftDetailsMyVisit(null, CommonUtilities.getCurrentDateTime());
                } else {
                    accountSettings.saveLiftDetails(null, CommonUtilities.getCurrentDateTime());
                }
                fetchError = responseMap.get("error").toString();
                Log.e("LiftAccessListingFragment", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            Log.d("LiftAccessListingFragment", "status: " + success);

            if (isAdded()) {
                // levelList holds the last parsed block's levels; if no block in this response had
                // a level array, it still holds whatever an earlier parse left there.
                if (success && !blockList.isEmpty() && !levelList.isEmpty()) {

                    noAccessLayout.setVisibility(View.GONE);
                    rootLayout.setBackgroundColor(Color.parseColor("#787878"));
                    headerText.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.VISIBLE);

                    try {
                        // Same layout choice as parseLiftJson: cards for several blocks, a direct
                        // level list for one.
                        if (blockList.size() > 1) {
                            singleBlockLayout.setVisibility(View.GONE);
                            multiBlockLayout.setVisibility(View.VISIBLE);

                            linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                            multiBlockList.setLayoutManager(linearLayoutManager);

                            blockAdapter = new BlockAdapter(blockList);
                            blockAdapter.notifyDataSetChanged();
                            multiBlockList.setAdapter(blockAdapter);
                        } else {
                            multiBlockLayout.setVisibility(View.GONE);
                            singleBlockLayout.setVisibility(View.VISIBLE);

                            if (levelList.size() > 3) {
                                gridLayoutManager = new GridLayoutManager(getActivity(), 2);
                                singleBlockList.setLayoutManager(gridLayoutManager);
                            } else {
                                linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                                singleBlockList.setLayoutManager(linearLayoutManager);
                            }

                            liftAdapter = new LiftAdapter(levelList);
                            liftAdapter.notifyDataSetChanged();
                            singleBlockList.setAdapter(liftAdapter);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // Failure, no blocks or no levels all lead to the no-access layout on a white
                    // background.
                    refreshLayout.setVisibility(View.GONE);
                    headerText.setVisibility(View.GONE);
                    rootLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.color.white));
                    noAccessLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Unlike fetchLiftAccess, a missing network here shows a message instead of falling back to
     * the cache.
     */
    private void refreshLiftAccess() {
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            if (CommonUtilities.isDeviceCompatible()) {

                refreshLayout.setRefreshing(true);
                // fetchLiftAccess then assigns a new blockList, so adapters that still hold the
                // old list see it empty.
                blockList.clear();
                fetchLiftAccess();

                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                String accountTitle = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), accountTitle, false);
            }
        } else {
            CommonUtilities.dismissProgressDialog();
            String accountTitle = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), accountTitle, false);
        }
        // The swipe spinner is cleared straight after the task starts; progress is shown by the
        // loading dialog from onPreExecute instead.
        refreshLayout.setRefreshing(false);
    }

    /*BLE CODE*/

    private BleEncryptUtils bleEncryptUtils;

    /**
     * Lists the four GATT event actions that gattReceiver compares against; a new event must be
     * added both here and there.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.microchip.bluetoothsmartdiscover.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    //service connection between activity and service
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        // Takes the service from its LocalBinder and initialises it; if initialise fails, any open
        // dialog is replaced by the connection-failed dialog, then the connection and its
        // countdown start.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            liftService = ((BLELiftService.LocalBinder) service).getService();
            if (!liftService.initialize()) {
                if (alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();
                showConnectionFailedDialog();
            }
            // connect to the board once the service is ready
            liftService.connect(deviceAddress);
            Log.d("LiftAccessListingFragment", "connect to the address, connect period is " + connectPeriod);
            // Ticks once a second for connectPeriod milliseconds; only onFinish runs the retry
            // logic, and cancelling the timer, as service discovery does, skips it.
            connectTimer = new CountDownTimer(connectPeriod, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    connectAttemptActive = true;
                }

                // When the connection window ends without being cancelled: connect retry n runs
                // after 500 ms with connectPeriod raised by 500, so the sixth retry gets 7000 ms,
                // and scan counters reset before a fresh scan; after six retries the attempt ends
                // with a failure toast.
                @Override
                public void onFinish() {
                    connectAttemptActive = false;
                    if (!searchCancelled) {
                        if (connectRetryCount < 6) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    connectRetryCount++;
                                    connectPeriod = connectPeriod + 500;
                                    // The searching dialog stays open during retries, because
                                    // startScan shows a new one only when connectRetryCount is
                                    // zero and the count has just been raised.
                                    messageText.setText(getResources().getString(R.string.txt_searching_for_lift_retrying).replace("[count]", String.valueOf(connectRetryCount)));
                                    scanRetryCount = 0;
                                    scanPeriod = 5000;
                                    cancelScanTimer();
                                    startScan();

                                    Log.d("LiftAccessListingFragment", "Retry count: " + connectRetryCount);
                                }
                            }, 500);
                        } else {
                            cancelScanTimer();
                            if (alertDialog != null && alertDialog.isShowing()) {
                                alertDialog.dismiss();

                                Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                            }
                            resetConnectionState();
                        }
                    }

                    // The receiver and binding are released right away, before the delayed retry
                    // runs, so the retry's connectToLift registers and binds anew.
                    if (gattReceiverRegistered) {
                        Log.d("LiftAccessListingFragment", "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("LiftAccessListingFragment", "unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                }
            }.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service process goes away unexpectedly; the reference is dropped so
            // later code does not use a dead service.
            liftService = null;
        }
    };

    // handles various events fired by the Service.
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_CONNECTED")) {
                gattConnected = true;
                Log.d("LiftAccessListingFragment", "connected");
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_DISCONNECTED")) {

                // connectAttemptActive is true only while connectTimer is running, so drops during
                // that window are retried at once.
                if (connectAttemptActive) {
                    // still within the connect period, connect again
                    if (liftService != null) {
                        liftService.connect(deviceAddress);
                    }
                } else {
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }
                    gattConnected = false;
                }
            } else if (action.equals("com.microchip.bluetoothsmartdiscover.ACTION_GATT_SERVICES_DISCOVERED")) {
                //connect success, cancel connect timer
                if (connectTimer != null) {
                    // Stops the connect timer so its retry logic does not run once the board's
                    // services are known.
                    connectTimer.cancel();
                }
                for (BluetoothGattService gattService : liftService.getServices()) {
                    if (gattService.getUuid().toString().equals("ad11cf40-063f-11e5-be3e-0002a5d5c51b")) {
                        gattCharacteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            if (gattCharacteristic.getUuid().toString().equals("bf3fbd80-063f-11e5-9e69-0002a5d5c503")) {
                                Log.d("LiftAccessListingFragment", "gatt discovered");

                                writeCharacteristic = gattCharacteristic;
                                writeAccessCommand();
                                return;
                            }
                        }
                        // Only the first service with the matching UUID is searched; if it lacks
                        // the characteristic nothing is written, and with connectTimer already
                        // cancelled the scan timeout ends the attempt.
                        return;
                    }
                }
            }
        }
    };

    //write command to board
    private void writeAccessCommand() {
        // Marks a write as pending and cancels the scan timeout so it cannot reset the counters
        // while the write is in progress.
        writing = true;
        //cancel scan timer
        cancelScanTimer();

        lockImage.setImageResource(R.drawable.icn_lift_on);
        //write access command to board
        liftService.writeCharacteristic(writeCharacteristic, bleEncryptUtils.buildA10601Packet(deviceChannel));

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }


        //after a short wait, check whether the write was confirmed and clean up
        new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // A confirmed write releases the receiver and binding, turns the icon off, resets
                // counters and clears both flags, so the next tap starts clean.
                if (writeSucceeded) {
                    if (gattReceiverRegistered) {
                        Log.d("LiftAccessListingFragment", "unregister gatt");
                        getActivity().unregisterReceiver(gattReceiver);
                        gattReceiverRegistered = false;
                    }
                    if (serviceBound) {
                        Log.d("LiftAccessListingFragment", "unbind service");
                        getActivity().unbindService(serviceConnection);
                        serviceBound = false;
                    }
                    lockImage.setImageResource(R.drawable.icn_lift_off);
                    resetConnectionState();

                    writing = false;
                    writeSucceeded = false;
                } else {
                    // With fewer than six connect retries used, the unconfirmed write is reported
                    // after 200 ms with a toast and the same cleanup as a success; no new scan is
                    // started from here.
                    if (connectRetryCount < 6) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (alertDialog != null && alertDialog.isShowing()) {
                                    alertDialog.dismiss();
                                }
                                Toast.makeText(getActivity(), "Something went wrong, please try again " + 30 + " seconds", Toast.LENGTH_SHORT).show();
                                lockImage.setImageResource(R.drawable.icn_lift_off);
                                if (gattReceiverRegistered) {
                                    Log.d("LiftAccessListingFragment", "unregister gatt");
                                    getActivity().unregisterReceiver(gattReceiver);
                                    gattReceiverRegistered = false;
                                }
                                if (serviceBound) {
                                    Log.d("LiftAccessListingFragment", "unbind service");
                                    getActivity().unbindService(serviceConnection);
                                    serviceBound = false;
                                }
                                resetConnectionState();

                                writing = false;
                                writeSucceeded = false;
                            }
                        }, 200);
                    } else {
                        // After six connect retries only the counters and the writing flag are
                        // reset; the failure toast appears only if a dialog was still showing.
                        Log.d("LiftAccessListingFragment", "not written, retry 6 times");
                        resetConnectionState();

                        writing = false;
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();

                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            }
        }.

                start();
    }

    /**
     * Any broadcast with the WRITE_STATUS action sets writeSucceeded, whatever its text extra
     * says; the text only chooses which log line is written.
     */
    public class WriteSuccessBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.ixririx.ipjh.WRITE_STATUS".equals(intent.getAction())) {
                writeSucceeded = true;
                String text = intent.getStringExtra("com.ixririx.ipjh.WRITE_TEXT");
                String s = "";
                if (text.equals("Write Success"))
                    s = "intent and string extra success";
                else
                    s = " intent but string extra fail: " + text;

                Log.d("LiftAccessListingFragment", s);
            } else Log.d("LiftAccessListingFragment", "failed intent");
        }
    }

    /**
     * Builds one address filter per board of the tapped level; ScanFilter.Builder accepts only
     * upper-case colon-separated addresses, which is why the stored address is upper-cased and why
     * formatBoardAddress adds colons.
     */
    private void prepareScanFilters() {
        //add device address filter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getBluetoothLeScanner can return null while Bluetooth is off; setScanning checks for
            // null before starting or stopping.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            // With no boards the list stays empty, which puts no address filter on the scan; the
            // callback then compares every result against an empty board list and never matches.
            scanFilters = new ArrayList<>();
            for (int k = 0; k < scanBoards.size(); k++) {
                String deviceAddress = ((String) scanBoards.get(k).get("boardAddress")).toUpperCase();
                ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(deviceAddress).build();
                scanFilters.add(filter);
            }
        }
    }

    private void createScanCallbacks() {
        // Older releases use the legacy adapter callback with the raw advertisement record; newer
        // ones use ScanCallback with the filters and settings from prepareScanFilters.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) { //for scan with advertisement record
            leScanCallback =
                    new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                            for (int p = 0; p < scanBoards.size(); p++) {
                                HashMap<String, Object> boardData = scanBoards.get(p);
                                String boardAddress = (String) boardData.get("boardAddress");
                                String channel = (String) boardData.get("channel");
                                // The match is a case-insensitive string comparison against
                                // the address the platform reports. A stored board address only
                                // matches when it has the same colon layout.
                                if (device.getAddress().equalsIgnoreCase(boardAddress)) {
                                    Log.d("LiftAccessListingFragment", "device " + boardAddress + " found");
                                    // Adding the device makes deviceAdapter non-empty, which stops
                                    // the delayed scan-window check in setScanning from rescanning
                                    // or reporting the lift as not found.
                                    deviceAdapter.addDeviceWithRecord(device, rssi, scanRecord);
                                    deviceAdapter.notifyDataSetChanged();
                                    setScanning(false);
                                    connectToLift(boardAddress, channel);
                                    break;
                                }
                            }
                        }
                    };
        } else { //for (scan without advertisement record)
            scanCallback =
                    new ScanCallback() {
                        @Override
                        public void onScanResult(final int callbackType, final ScanResult result) {
                            for (int p = 0; p < scanBoards.size(); p++) {
                                HashMap<String, Object> boardData = scanBoards.get(p);
                                String boardAddress = (String) boardData.get("boardAddress");
                                String channel = (String) boardData.get("channel");
                                // As in the legacy callback, a case-insensitive string match is needed. The
                                // first matching board stops the scan and starts the connection,
                                // so any other listed boards are ignored for this attempt.
                                if (result.getDevice().getAddress().equalsIgnoreCase(boardAddress)) {
                                    Log.d("LiftAccessListingFragment", "device " + boardAddress + " found");
                                    // Same effect as the legacy path: once the device is recorded
                                    // and scanning is cleared, the scan-window check stays idle
                                    // while connectToLift takes over.
                                    deviceAdapter.addDeviceWithResult(result.getDevice(), result.getRssi(), result);
                                    deviceAdapter.notifyDataSetChanged();
                                    setScanning(false);
                                    connectToLift(boardAddress, channel);
                                    break;
                                }
                            }
                        }

                        @Override
                        public void onBatchScanResults(List<ScanResult> results) {
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            // A failed scan is only logged; the scan-window check or the scan
                            // timeout then ends the attempt.
                            Log.d("LiftAccessListingFragment", "Scan fail" + String.valueOf(errorCode));
                            if (searchCancelled) {
                                Log.d("LiftAccessListingFragment", "cancel searching");

                            }
                        }
                    };
        }
    }

    //scan for nearby devices
    private void startScan() {
        // Each attempt gets a new handler, device record and result lists, so devices matched in
        // an earlier attempt do not count as found.
        handler = new Handler();
        deviceAdapter = new NearbyLeDeviceAdapter();
        deviceRssiList = new ArrayList<>();

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            scanRecords = new ArrayList<>();
        } else {
            scanResults = new ArrayList<>();
        }

        // Callbacks and filters must exist before setScanning(true), which passes them to the
        // platform scan call.
        createScanCallbacks();

        prepareScanFilters();

        searchCancelled = false;
        scanning = true;
        // Only the first attempt opens the searching dialog; connect retries keep it and update
        // its text.
        if (connectRetryCount == 0)
            showScanStatusDialog("SEARCHING");

        startScanTimeout();
        setScanning(true);
    }

    private void startScanTimeout() {
        // The whole search is bounded by three scan windows plus one connection window plus one
        // second, for example 5000 × 3 + 4000 + 1000 = 20000 ms on the first attempt, or 15000 +
        // 5500 + 1000 = 21500 ms on the third connect retry.
        long period = scanPeriod * 3 + connectPeriod + 1000;
        scanTimer = new CountDownTimer(period, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();

                resetConnectionState();
                if (isAdded()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_connection_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }.start();
    }

    //register the GATT receiver and bind the lift service for the found board
    private void connectToLift(String deviceAddress, String deviceChannel) {
        this.deviceAddress = deviceAddress;
        this.deviceChannel = deviceChannel;
        // The encryption helper is keyed with the upper-case board address, and writeAccessCommand
        // later builds its packet with it.
        String upperAddress = deviceAddress.toUpperCase();
        bleEncryptUtils.initWithMacAddress(upperAddress);
        // Clears the per-connection state; because both registration flags are set false here, the
        // two blocks below always register the receiver and bind the service.
        connectTimer = null;
        gattConnected = false;
        connectAttemptActive = false;
        serviceBound = false;
        gattReceiverRegistered = false;
        writeCharacteristic = null;
        gattCharacteristics = null;
        Log.d("LiftAccessListingFragment", "trying to connect");
        if (!gattReceiverRegistered) {
            Log.d("LiftAccessListingFragment", "register gatt");
            ContextCompat.registerReceiver(getActivity(), gattReceiver, createGattIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
            gattReceiverRegistered = true;
        }
        if (!serviceBound) {
            Log.d("LiftAccessListingFragment", "bind service");
            Intent intent = new Intent(getActivity(), BLELiftService.class);
            // Binding is asynchronous; the flow continues in serviceConnection.onServiceConnected
            // once the service is up.
            getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    private void setScanning(boolean scanEnable) {
        // Starting a scan posts a check after scanPeriod: with no device found the window grows by
        // 1000 ms up to two times, so windows of 5000, 6000 and 7000 ms report "not found" after
        // about 18000 ms, just before the 20000 ms scan timeout.
        if (scanEnable) {
            Log.d("LiftAccessListingFragment", "scanning, scan period: " + scanPeriod);
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (deviceAdapter.isEmpty()) { //device not found
                        // scanning is false once a device was found or the search was cancelled,
                        // and the check then does nothing.
                        if (scanning) {
                            if (scanRetryCount < 2) {
                                scanRetryCount++;
                                scanPeriod = scanPeriod + 1000;
                                Log.d("LiftAccessListingFragment", "retry search count: " + scanRetryCount);
                                if (!searchCancelled)
                                    setScanning(false);

                                setScanning(true);
                            } else {
                                if (!searchCancelled)
                                    setScanning(false);
                                if (alertDialog != null && alertDialog.isShowing())
                                    alertDialog.dismiss();
                                // The scan timeout is cancelled so it does not show a second
                                // failure after the not-found dialog.
                                cancelScanTimer();

                                if (gattReceiverRegistered) {
                                    Log.d("LiftAccessListingFragment", "unregister gatt from service connection timeout timer");
                                    getActivity().unregisterReceiver(gattReceiver);
                                    gattReceiverRegistered = false;
                                }
                                if (serviceBound) {
                                    Log.d("LiftAccessListingFragment", "unbind service from service connection timeout timer");
                                    getActivity().unbindService(serviceConnection);
                                    serviceBound = false;
                                }

                                showScanStatusDialog("LIFT_NOT_FOUND");
                            }
                        }
                    }
                }

            }, scanPeriod);
            // Set before the platform call so a stop request that comes in quickly still sees a
            // scan to stop.
            scanning = true;
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                // Without a scanner no scan starts, but the posted check still runs, so the
                // attempt ends as not found.
                if (leScanner != null)
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
            }

        } else {
            if (scanning) {
                Log.d("LiftAccessListingFragment", "stop scanning");
                scanning = false;
                // With Bluetooth off, only the flag is cleared and no platform stop call is made.
                if (bluetoothAdapter.isEnabled()) {
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    } else {
                        if (leScanner != null)
                            leScanner.stopScan(scanCallback);
                    }
                }
            }
        }
    }

    /**
     * Restores only the counters and periods to their starting values; flags, timers, the receiver
     * and the binding are handled by the callers.
     */
    private void resetConnectionState() {
        connectRetryCount = 0;
        scanRetryCount = 0;
        scanPeriod = 5000;
        connectPeriod = 4000;
    }

    /**
     * A non-cancelable error dialog whose button only closes it; it replaces the shared static
     * alertDialog.
     */
    private void showConnectionFailedDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView iconImage = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button okBtn = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView titleText = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView messageText = (TextView) dialogView.findViewById(R.id.tv_msg);

        okBtn.setAllCaps(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            iconImage.setImageResource(R.drawable.icn_error);
            titleText.setTypeface(Typeface.DEFAULT_BOLD);
            titleText.setText(getResources().getString(R.string.txt_connection_failed));
            messageText.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            okBtn.setText(getResources().getString(R.string.txt_try_again));
        } catch (Exception e) {
            Log.e("LiftAccessListingFragment", "" + e.getMessage());
        }

        alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new
                ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * A help dialog that closes on back or an outside touch; the support address is put in place
     * of the [email] placeholder as coloured HTML text.
     */
    private void showAccessHelpDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_door_access_question, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        TextView contactText = (TextView) dialogView.findViewById(R.id.tv_contact);
        TextView selectText = (TextView) dialogView.findViewById(R.id.tv_select_access);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog_greeting);
        }

        try {
            selectText.setText(getResources().getString(R.string.txt_select_level));
            contactText.setText(Html.fromHtml(getResources().getString(R.string.txt_contact_for_technical_issues).replace("[email]", "<font color='#01BAF3'>support@helpdesk.example</font>")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        alertDialog = dialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.getWindow().setBackgroundDrawable(new
                ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Builds either the searching dialog or the lift-not-found dialog, and points the messageText
     * field at its message view so retries can update the text.
     */
    private void showScanStatusDialog(final String action) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView iconImage = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button okBtn = (Button) dialogView.findViewById(R.id.btn_ok);
        messageText = (TextView) dialogView.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            if (action.equalsIgnoreCase("SEARCHING")) {
                iconImage.setImageResource(R.drawable.icn_ble_lift_blue);
                messageText.setText(getResources().getString(R.string.txt_searching_for_lift));
                okBtn.setText(getResources().getString(R.string.txt_action_cancel));
            } else if (action.equalsIgnoreCase("LIFT_NOT_FOUND")) {
                iconImage.setImageResource(R.drawable.icon_alert);
                messageText.setText(getResources().getString(R.string.txt_no_lift_found));
                okBtn.setText(getResources().getString(R.string.txt_action_ok).toUpperCase());
            }
        } catch (Exception e) {
            Log.e("LiftAccessListingFragment", "" + e.getMessage());
        }

        alertDialog = dialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new
                ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                cancelScanTimer();
                // Cancelling a search marks it cancelled, which stops connect retries in
                // connectTimer's finish, stops scanning and resets counters; for "not found", only
                // the counters are reset.
                if (action.equalsIgnoreCase("SEARCHING")) {
                    Log.d("LiftAccessListingFragment", "stop scan");

                    // Cleanup happens here only when a GATT link is up; otherwise connectTimer's
                    // finish releases the receiver and binding if a connection had started.
                    if (gattConnected) {
                        liftService.disconnect();
                        if (gattReceiverRegistered) {
                            Log.d("LiftAccessListingFragment", "unregister gatt");
                            getActivity().unregisterReceiver(gattReceiver);
                            gattReceiverRegistered = false;
                        }
                        if (serviceBound) {
                            Log.d("LiftAccessListingFragment", "unbind service");
                            getActivity().unbindService(serviceConnection);
                            serviceBound = false;
                        }
                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                    }
                    searchCancelled = true;
                    setScanning(false);
                    resetConnectionState();
                } else if (action.equalsIgnoreCase("LIFT_NOT_FOUND")) {
                    resetConnectionState();
                }
            }
        });
    }


    private void cancelScanTimer() {
        // Safe to call before any scan has run, when scanTimer is still null.
        if (scanTimer != null)
            scanTimer.cancel();
    }

    /**
     * Checks that Bluetooth exists and is on, then stores the tapped level's boards and icon,
     * vibrates for 1000 ms and starts the search; a switched-off adapter shows the
     * connection-failed dialog instead.
     */
    private void startLiftConnection(ArrayList<HashMap<String, Object>> boardData, ImageView imageView) {
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();


        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        } else if (!bluetoothAdapter.isEnabled()) {
            showConnectionFailedDialog();
        } else {
            // A level without boards gets an empty list, so the scan runs but no result can match.
            scanBoards = boardData != null ? boardData : new ArrayList<HashMap<String, Object>>();
            lockImage = imageView;
            CommonUtilities.vibrate(getActivity(), 1000);
            startScan();
        }
    }

    /**
     * Keeps a record of matched devices rather than backing any visible list; BaseAdapter.isEmpty,
     * which is true when getCount is zero, is what the scan-window check in setScanning reads.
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
         * Keeps devices, deviceRssiList and scanResults aligned by index: a new device is appended
         * to all three, and a known one, matched through BluetoothDevice equality, has its RSSI
         * and result replaced at its index; remove gets an int, so it removes by position, not by
         * value.
         */
        public void addDeviceWithResult(BluetoothDevice device, int rssi, ScanResult result) { //if no device in list, add device to list
            if (!devices.contains(device)) {
                devices.add(device);
                deviceRssiList.add(rssi);
                scanResults.add(result);
            } else { //if device in list, update rssi and result by index
                deviceRssiList.remove(devices.indexOf(device));
                deviceRssiList.add(devices.indexOf(device), rssi);
                scanResults.remove(devices.indexOf(device));
                scanResults.add(devices.indexOf(device), result);
            }
        }

        /**
         * The pre-Lollipop counterpart, keeping scanRecords aligned by index with the device list
         * in the same way.
         */
        public void addDeviceWithRecord(BluetoothDevice device, int rssi, byte[] record) { //if no device in list, add device to list
            if (!devices.contains(device)) {
                devices.add(device);
                deviceRssiList.add(rssi);
                scanRecords.add(record);
            } else { //if device in list, update rssi and record by index
                deviceRssiList.remove(devices.indexOf(device));
                deviceRssiList.add(devices.indexOf(device), rssi);
                scanRecords.remove(devices.indexOf(device));
                scanRecords.add(devices.indexOf(device), record);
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
        public View getView(int position, View view, ViewGroup viewGroup) {
            return view;
        }
    }


}
