/*
 * Scans for nearby Bluetooth LE devices for a five-second window and lists them so the user can
 * pick one to configure. onCreateView wires the views and listeners, then checkBluetoothAndScan
 * either shows an error dialog when Bluetooth is off or calls startScanning. startScanning builds
 * a fresh adapter and record lists, sets up the callbacks and scanner, and starts the scan through
 * setScanning. Scan callbacks move to the UI thread and add or update entries in the adapter,
 * whose device list shares its indexes with rssiList and with rawScanRecords (before Lollipop) or
 * scanResults (Lollipop and later). A delayed task stops the scan and shows either the list or the
 * empty-state layout, and tapping a row's icon opens ConfigureBLECardFragment for that device.
 */
package com.ixririx.ipjh.fragment.Security;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BLECardListingFragment extends Fragment {

    private ImageButton navigateBackButton;
    private SwipeRefreshLayout refreshLayout;
    private ListView bleCardListView;
    private RelativeLayout noBleCardLayout;
    private TextView noBleCardNearbyText;
    private Button rescanButton;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bleScanner;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    /**
     * Set to true when a scan starts and cleared by the delayed stop task or by
     * setScanning(false), whose stop branch acts only while this is true.
     */
    private boolean scanning;
    /**
     * Created in startScanning, so it stays null if no scan was ever started; onDestroyView checks
     * for that.
     */
    private Handler handler;

    /**
     * These lists are kept index-aligned with the adapter's device list, and only the one matching
     * the running API level is allocated.
     */
    private List<byte[]> rawScanRecords;
    private List<ScanResult> scanResults;
    private List<Integer> rssiList;

    private NearbyLeDeviceAdapter nearbyDeviceAdapter;
    /**
     * Static, so the confirm button dismisses whichever dialog was stored here most recently.
     */
    private static AlertDialog bluetoothErrorDialog;

    private SessionManager sessionManager;
    private String token = "";
    private String companyId = "";
    private String userType = "";
    private String userId = "";

    public BLECardListingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check user session
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        // A key missing from the session map yields null, which replaces the empty-string default
        // of the matching field.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
        userType = user.get("usertype");
        userId = user.get("userid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mView = inflater.inflate(R.layout.fragment_ble_card_listing, container, false);

        initViews(mView);
        initListeners();
        // Must run after initViews, because the Bluetooth-off branch changes the visibility of
        // refreshLayout and noBleCardLayout.
        checkBluetoothAndScan();

        return mView;
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            // Removing pending callbacks drops the five-second stop task, so it cannot touch views
            // after they are destroyed.
            handler.removeCallbacksAndMessages(null);
        }
        // Stops a scan that is still running; this does nothing when scanning is already false.
        setScanning(false);
        // Closes the loading dialog that startScanning may have left open if the view is destroyed
        // before the window ends.
        CommonUtilities.dismissProgressDialog();
        super.onDestroyView();
    }

    private void showBluetoothErrorDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View promptView = layoutInflater.inflate(R.layout.dialog_common2, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setCancelable(false);

        LinearLayout layoutRoot = promptView.findViewById(R.id.layout_root);
        ImageView imageIcon = promptView.findViewById(R.id.img_icon);
        Button btnConfirm = promptView.findViewById(R.id.btn_ok);
        TextView tvTitle = promptView.findViewById(R.id.tv_title);
        TextView tvMsg = promptView.findViewById(R.id.tv_msg);

        btnConfirm.setAllCaps(false);

        // The custom drawable backgrounds are applied only on Lollipop and later; older versions
        // keep the layout defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnConfirm.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // Resource lookups are wrapped so that a failure is only logged and the dialog still shows
        // with the layout's own text.
        try {
            imageIcon.setImageResource(R.drawable.icn_error);
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            tvTitle.setText(getResources().getString(R.string.txt_connection_failed));
            tvMsg.setText(getResources().getString(R.string.txt_make_sure_bt_on));
            btnConfirm.setText(getResources().getString(R.string.txt_try_again));
        } catch (Exception e) {
            Log.e("BLECardListingFragment", "" + e.getMessage());
        }

        bluetoothErrorDialog = alertDialogBuilder.create();
        // A transparent window background lets the inflated layout's own background be the visible
        // shape of the dialog.
        bluetoothErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        bluetoothErrorDialog.show();

        // Only dismisses the dialog; a new scan comes from the rescan button or from pull to
        // refresh.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bluetoothErrorDialog.dismiss();
            }
        });
    }

    /**
     * Also called from pull to refresh and the rescan button, so each call that finds Bluetooth
     * enabled starts a new scan with a new adapter.
     */
    private void checkBluetoothAndScan() {

        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // shows an error dialog asking the user to turn Bluetooth on.
        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_support_bluetooth), Toast.LENGTH_SHORT).show();
        } else {
            // When Bluetooth is turned off, any earlier list is hidden and the empty-state layout
            // is shown alongside the dialog.
            if (!bluetoothAdapter.isEnabled()) {
                showBluetoothErrorDialog();
                // hide all components that leads to bluetooth listing
                refreshLayout.setVisibility(View.GONE);
                noBleCardLayout.setVisibility(View.VISIBLE);
            } else {
                startScanning();
            }
        }
    }

    private void initViews(View view) {
        navigateBackButton = view.findViewById(R.id.img_navigate_back);
        refreshLayout = view.findViewById(R.id.srl_refresh);
        bleCardListView = view.findViewById(R.id.lv_ble_card);
        noBleCardLayout = view.findViewById(R.id.rl_no_ble_card);
        noBleCardNearbyText = view.findViewById(R.id.tv_no_ble_card_nearby);
        rescanButton = view.findViewById(R.id.btn_rescan);
    }

    /**
     * Order matters: the callbacks and scanner must exist before setScanning(true) hands them to
     * the platform.
     */
    private void startScanning() {
        handler = new Handler();

        // Initializes list view adapter.
        nearbyDeviceAdapter = new NearbyLeDeviceAdapter(getActivity());
        rssiList = new ArrayList<>();
        // The pre-Lollipop callback fills rawScanRecords and the newer one fills scanResults, so
        // only that list is allocated here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            rawScanRecords = new ArrayList<>();
        } else {
            scanResults = new ArrayList<>();
        }

        // show loading dialog
        CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));

        initScanCallbacks();
        initBleScanner();

        scanning = true;
        setScanning(scanning);
    }

    /**
     * Passing true posts the stop task first and then starts the scan. Passing false stops a
     * running scan without touching the views.
     */
    private void setScanning(boolean enable) {
        if (enable) {
            final boolean finalEnable = enable;
            // stop the scan after a fixed period and show the result
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // finalEnable is always true here, so this clears scanning when the window
                    // ends.
                    scanning = !finalEnable;
                    // Stop calls are made only while the adapter is enabled, and the view update
                    // below runs either way.
                    if (bluetoothAdapter.isEnabled()) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            bluetoothAdapter.stopLeScan(leScanCallback);
                        } else {
                            if(bleScanner != null) {
                                bleScanner.stopScan(scanCallback);
                            }
                        }
                    }
                    // The list view gets its adapter only here, so rows appear once the window
                    // ends even though the callbacks notify the adapter earlier.
                    if(nearbyDeviceAdapter.isEmpty()){
                        refreshLayout.setVisibility(View.GONE);
                        noBleCardLayout.setVisibility(View.VISIBLE);
                    } else{
                        noBleCardLayout.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.VISIBLE);
                        bleCardListView.setAdapter(nearbyDeviceAdapter);
                        nearbyDeviceAdapter.notifyDataSetChanged();
                    }
                    // Closes the loading dialog opened in startScanning, after the list or empty
                    // state has been chosen.
                    CommonUtilities.dismissProgressDialog();
                }
            }, 5000L);

            // The stop task is posted before the scan starts, so a scan started at time t is
            // stopped and shown at t plus 5000 ms.
            scanning = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                // getBluetoothLeScanner can return null when Bluetooth is off, in which case no
                // scan starts and the delayed task shows the empty state.
                if(bleScanner != null) {
                    bleScanner.startScan(scanFilters, scanSettings, scanCallback);
                }
            }
        } else {
            // This guard keeps a second stop request, such as one from onDestroyView after the
            // timer fired, from calling stop again.
            if(scanning) {
                Log.d("BLECardListingFragment", "stop scanning");
                scanning = false;
                if (bluetoothAdapter.isEnabled()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    } else {
                        if(bleScanner != null) {
                            bleScanner.stopScan(scanCallback);
                        }
                    }
                }
            }
        }
    }

    /**
     * Low-latency mode returns results quickly within the short window. The filter limits results
     * to advertisements carrying that service UUID, while the pre-Lollipop path starts its scan
     * without any filter.
     */
    private void initBleScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanFilters = new ArrayList();
            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fee9-0000-1000-8000-00805f9b34fb")).build();
            scanFilters.add(scanFilter);
        }
    }

    /**
     * Builds only the callback type that the running API level uses; the other callback field
     * keeps its previous value.
     */
    private void initScanCallbacks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
                    Log.i("Result + RSSI", scanRecord.toString() + rssi);
                    // Adapter updates and notifyDataSetChanged are posted to the UI thread because
                    // the list data backs a view.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nearbyDeviceAdapter.addOrUpdateRawRecord(bluetoothDevice, rssi, scanRecord);
                            nearbyDeviceAdapter.notifyDataSetChanged();
                        }
                    });
                }
            };
        } else {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    Log.i("Result + RSSI", result.toString() + result.getRssi());
                    Activity activity = getActivity();
                    // If the fragment has no activity, the result is dropped.
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        nearbyDeviceAdapter.addOrUpdateScanResult(result.getDevice(), result.getRssi(), result);
                        nearbyDeviceAdapter.notifyDataSetChanged();
                    });
                }

                // With no report delay configured, results arrive one at a time through
                // onScanResult, so batches are not handled.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // no-op
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // A failure is only logged; the delayed task still ends the window and shows
                    // the empty state if nothing was found.
                    Log.d("BLECardListingFragment", "Scan fail" + String.valueOf(errorCode));
                }
            };
        }
    }

    private void initListeners() {
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The scan runs asynchronously, so the spinner is cleared as soon as the call
                // returns; progress is shown by the loading dialog instead.
                refreshLayout.setRefreshing(true);
                checkBluetoothAndScan();
                refreshLayout.setRefreshing(false);
            }
        });

        rescanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBluetoothAndScan();
            }
        });
    }

    /**
     * Holds the discovered devices in first-seen order, and each index also selects the matching
     * entry in the fragment's RSSI and record lists.
     */
    private class NearbyLeDeviceAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<BluetoothDevice> devices;
        private LayoutInflater inflater = null;

        public NearbyLeDeviceAdapter(Context context) {
            this.context = context;
            devices = new ArrayList();
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Matching uses BluetoothDevice equality, which compares addresses. For example, if device
         * A sits at index 0 with RSSI -70 and is seen again at -60, remove(0) and add(0, -60)
         * replace it in place. Because the argument is an int, remove works by position, not by
         * value.
         */
        public void addOrUpdateScanResult(BluetoothDevice device, int rssi, ScanResult scanResult) {
            if (!devices.contains(device)) {
                devices.add(device);
                rssiList.add(rssi);
                scanResults.add(scanResult);
            } else {
                rssiList.remove(devices.indexOf(device));
                rssiList.add(devices.indexOf(device), rssi);
                scanResults.remove(devices.indexOf(device));
                scanResults.add(devices.indexOf(device), scanResult);
            }
        }

        /**
         * Same in-place update as addOrUpdateScanResult, but it stores the raw advertisement bytes
         * from the pre-Lollipop callback.
         */
        public void addOrUpdateRawRecord(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!devices.contains(device)) {
                devices.add(device);
                rssiList.add(rssi);
                rawScanRecords.add(scanRecord);
            } else {
                rssiList.remove(devices.indexOf(device));
                rssiList.add(devices.indexOf(device), rssi);
                rawScanRecords.remove(devices.indexOf(device));
                rawScanRecords.add(devices.indexOf(device), scanRecord);
            }
        }

        public int getCount() {
            return devices.size();
        }

        public Object getItem(int position) {
            return devices.get(position);
        }

        /**
         * Uses the position as the id, since the list is rebuilt on each scan and has no other
         * stable key.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View viewConvert, ViewGroup parent) {
            ViewHolder viewHolder;
            View view = viewConvert;
            try {
                // A new row is inflated and its views are cached in a ViewHolder tag only when no
                // recycled view is passed in.
                if (viewConvert == null) {
                    view = inflater.inflate(R.layout.list_single_ble_card, null);
                    viewHolder = new ViewHolder();
                    viewHolder.nameView = (TextView) view.findViewById(R.id.tv_device_name);
                    viewHolder.addressView = (TextView) view.findViewById(R.id.tv_device_address);
                    viewHolder.iconView = (ImageView) view.findViewById(R.id.iv_connect);

                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) viewConvert.getTag();
                }
                BluetoothDevice device = devices.get(position);
                final String deviceName = device.getName();
                final String deviceAddress = device.getAddress();

                // An empty or null advertised name falls back to the unknown-device string.
                if (deviceName != null && deviceName.length() > 0)
                    viewHolder.nameView.setText(deviceName);
                else
                    viewHolder.nameView.setText(getResources().getString(R.string.txt_unknown_device));

                viewHolder.addressView.setText(deviceAddress);

                // The listener is set again on every bind, so a recycled row always opens the
                // device it currently shows.
                viewHolder.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Fragment fragment = new ConfigureBLECardFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("FRAGMENT_FROM", "BLECardListingFragment");
                        bundle.putString("device_name", deviceName);
                        bundle.putString("device_address", deviceAddress);
                        fragment.setArguments(bundle);
                        // The transaction adds the new fragment and hides this one instead of
                        // replacing it, so popping the back stack returns here with the list still
                        // in place.
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame_container, fragment).hide(BLECardListingFragment.this).addToBackStack("BLECardListingFragment").commit();
                    }
                });

            } catch (Exception e) {
                // Any failure while binding is printed, and the view, which may be partly filled,
                // is still returned.
                e.printStackTrace();
            }

            return view;
        }

        private class ViewHolder {
            TextView nameView;
            TextView addressView;
            ImageView iconView;
        }
    }

}
