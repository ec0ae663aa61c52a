/*
 * Shows a checklist of cameras passed in through the fragment arguments and lets the user tick at
 * most five of them. onCreate reads the session and the "cameraList" argument. onCreateView then
 * binds the views, wires the buttons and turns that argument into cameraItems, which the inner
 * adapter renders and edits in place. selectedCount is shared between loading, the adapter's
 * checkbox listener and the limit check, and is meant to match the number of rows marked "Y". The
 * start button writes cameraItems as JSON to shared preferences, broadcasts a refresh intent and
 * returns to the previous fragment, while the back button returns without saving.
 */
package com.ixririx.ipjh.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

public class CameraSelectionFragment extends Fragment{

    Fragment parentFragment = null;
    RequestParams apiClient = new RequestParams();

    SessionManager sessionManager;
    private AccountSettingManager settingManager;
    private SharedPreferences prefs;

    private ListView cameraListView;
    private CustomCameraAdapter cameraAdapter;
    /**
     * Rows shown by the list, one map per camera with string values for id, name, brand, model,
     * location, url and selected. The adapter and the start button both work on this same list
     * object.
     */
    ArrayList<HashMap<String,Object>> cameraItems = new ArrayList<>();
    private LinearLayout cameraLayout;
    private TextView hostNameView;
    private ImageButton backButton;
    private Button startButton;


    private String companyId = "";
    private String userId = "";
    private String token = "";
    private String userType = "";
    private Boolean loggedIn = false;
    private String fragmentSource = "";
    /**
     * Count of rows whose selected value is "Y". It is raised while loading and changed by the
     * checkbox listener, which refuses new ticks once it reaches five.
     */
    private int selectedCount = 0;

    /**
     * Camera maps from the "cameraList" argument; this stays null when the fragment has no
     * arguments.
     */
    ArrayList<HashMap<String,Object>> preselectedCameras;

    ProgressDialog progressDialog;
    private AlertDialog maxCameraDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getActivity().getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(getActivity());
        sessionManager = new SessionManager(getActivity());

        // Session values are copied only when logged in; otherwise the token and ids keep their
        // empty defaults.
        if (sessionManager.isLoggedIn()) {
            this.loggedIn = true;
            sessionManager.requireLogin();
            // get user data from session
            HashMap<String, String> user = sessionManager.getUserDetails();

            this.token = user.get("token");
            this.companyId = user.get("companyid");
            this.userId = user.get("userid");
            this.userType = user.get("usertype");
        }

        final Bundle args = this.getArguments();
        if (args != null){
            this.fragmentSource = args.getString("FRAGMENT_FROM");
            // Unchecked cast: the argument is taken to hold a list of string-keyed maps.
            preselectedCameras = (ArrayList<HashMap<String,Object>>) args.getSerializable("cameraList");
            Log.d("CameraSelectionFragment","bundle: " + args);
        }

        settingManager = new AccountSettingManager(getActivity().getApplicationContext());
        settingManager.getAccountSettingsMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_selection, container, false);

        initViews(rootView);
        setListeners();
        // Runs after initViews, because loadCameraList sets an adapter on cameraListView.
        loadCameraList();

        return rootView;
    }

    public void initViews(View view){
        cameraListView = view.findViewById(R.id.lv_camera);
        cameraLayout = view.findViewById(R.id.ll_camera);
        hostNameView = view.findViewById(R.id.tv_host_name);
        backButton = view.findViewById(R.id.img_navigate_back);

        startButton = view.findViewById(R.id.btn_start);

        hostNameView.setText(getResources().getString(R.string.txt_live_view_or_stream));
    }

    /**
     * Converts preselectedCameras into cameraItems through a JSONArray, so every map must carry
     * all seven keys. getString throws on a missing key; the catch then logs it and no adapter is
     * set, so the list stays empty. Each call appends to cameraItems and adds to selectedCount
     * without clearing them first. Example: three maps with selected "Y", "n" and "y" give three
     * rows and a selectedCount of 2, since the check ignores case.
     */
    public void loadCameraList(){
        try {
            JSONArray jsonArray = new JSONArray(preselectedCameras);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject camObj = jsonArray.getJSONObject(i);
                String cameraID = camObj.getString("id");
                String cameraName = camObj.getString("name");
                String cameraBrand = camObj.getString("brand");
                String cameraModel = camObj.getString("model");
                String cameraLocation = camObj.getString("location");
                String cameraURL = camObj.getString("url");
                String cameraSelected = camObj.getString("selected");

                HashMap<String , Object> cameraMap = new HashMap<String, Object>();
                cameraMap.put("id",cameraID);
                cameraMap.put("name",cameraName);
                cameraMap.put("brand",cameraBrand);
                cameraMap.put("model",cameraModel);
                cameraMap.put("location",cameraLocation);
                cameraMap.put("url",cameraURL);
                cameraMap.put("selected",cameraSelected);

                cameraItems.add(cameraMap);

                if (cameraSelected.equalsIgnoreCase("Y")){
                    selectedCount++;
                }
            }

            // Empty from/to arrays give SimpleAdapter's own binding nothing to do; getView fills
            // every row itself.
            cameraAdapter = new CustomCameraAdapter(getActivity(), cameraItems, R.layout.list_single_camera_selection_item,new String[] {}, new int[] {} );
            cameraListView.setAdapter(cameraAdapter);
            cameraListView.setTextFilterEnabled(true);
            cameraAdapter.notifyDataSetChanged();
        }catch (JSONException e) {
            Log.d("CameraSelectionFragment", "JSON error: " + e.getMessage());
        }
    }

    public void setListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CameraSelectionFragment","camera list finalise: " + cameraItems);

                // Serializes every row, ticked or not, so the selected flag travels with each
                // camera.
                JSONArray jsonArray = new JSONArray(cameraItems);
                Log.d("CameraSelectionFragment","cameralist json: " + jsonArray);

                // apply updates the in-memory preferences at once, so a receiver of the broadcast
                // below that reads "cameraList" sees the new value.
                prefs.edit().putString("cameraList", jsonArray.toString()).apply();

                getActivity().sendBroadcast(new Intent("com.ixririx.ipjh.refresh_camera_listing"));

                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Draws each camera row with a ViewHolder and writes checkbox changes straight into the
     * cameraItems maps. This works because the items list here and cameraItems are the same list.
     */
    public class CustomCameraAdapter extends SimpleAdapter {
        private ArrayList<HashMap<String,Object>> items = new ArrayList<>();

        public LayoutInflater inflater = null;
        private Context context;
        private ImageLoader dataHelper = ImageLoader.getInstance();
        private ArrayList<ProgressBar> progressBars = new ArrayList<>();

        public CustomCameraAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            // Keeps the list passed in; the cast assumes an ArrayList of HashMaps.
            items = (ArrayList<HashMap<String,Object>>) data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowView = convertView;
            try{

                if (null == rowView) {
                    rowView = inflater.inflate(R.layout.list_single_camera_selection_item, null);
                    holder = new ViewHolder();
                    holder.nameView = (TextView) rowView.findViewById(R.id.tv_camera_name);
                    holder.locationView = (TextView) rowView.findViewById(R.id.tv_camera_location);
                    holder.checkBox = (CheckBox) rowView.findViewById(R.id.cb_tick);
                    rowView.setTag(holder);
                } else {
                    holder = (ViewHolder) rowView.getTag();
                }

                // getItem returns the map at this position of the data list, which is the same
                // object the listener below edits through cameraItems.
                final HashMap<String, Object> each = (HashMap<String, Object>) getItem(position);

                String name = (String) each.get("name");
                String location = (String) each.get("location");
                String selected = (String) each.get("selected");

                // A location holding the text "null" is shown as a dash.
                if (location.equalsIgnoreCase("null")){
                    location = "-";
                }

                holder.nameView.setText(name);
                holder.locationView.setText(location);
                // a recycled row still carries the listener of its previous position
                holder.checkBox.setOnCheckedChangeListener(null);
                // setChecked fires any attached listener, so it runs only after the old one is
                // removed; otherwise rebinding a row would change selectedCount.
                holder.checkBox.setChecked("Y".equals(selected));

                final ViewHolder finalHolder = holder;

                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean ischeck) {
                        Log.d("CameraSelectionFragment","totalselection: " + selectedCount);
                        Log.d("CameraSelectionFragment","ischeck: " + ischeck);

                        if(ischeck ) {
                            // at most 5 cameras can be selected
                            if (selectedCount >= 5){
                                showMaxCameraDialog();
                                // Unchecking here re-enters this listener with ischeck false. The
                                // row is still "N", so the guard below leaves the count alone.
                                // Example: with five ticked, a sixth tick shows the dialog,
                                // reverts the box, and selectedCount stays 5.
                                finalHolder.checkBox.setChecked(false);
                            }else{
                                selectedCount++;
                                cameraItems.get(position).put("selected", "Y");
                            }

                        } else if ("Y".equals(cameraItems.get(position).get("selected"))) {
                            // Only rows recorded as "Y" lower the count, so the revert above and
                            // repeated unchecks cannot push it below the real number of ticked
                            // rows.
                            selectedCount--;
                            cameraItems.get(position).put("selected", "N");
                        }
                        Log.d("CameraSelectionFragment","2totalselection: " + selectedCount);
                    }
                });

            } catch (Exception ex) {
                // Any failure while binding is logged, and the row view is returned as it stands.
                Log.e("CameraSelectionFragment","Error :" + ex.getMessage());
            }

            return rowView;
        }

        private class ViewHolder {
            TextView nameView;
            TextView locationView;
            CheckBox checkBox;
        }
    }

    /**
     * Builds the limit alert from the shared dialog layout. It cannot be cancelled by the back key
     * or by outside taps, so the user closes it with the OK button.
     */
    private void showMaxCameraDialog() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        View deleteDialogView = factory.inflate(R.layout.dialog_common,
                null);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setView(deleteDialogView);
        builder.setCancelable(false);

        LinearLayout llBg = deleteDialogView.findViewById(R.id.layout_root);
        Button btnOk = deleteDialogView.findViewById(R.id.btn_ok);
        TextView msgContent = (TextView) deleteDialogView
                .findViewById(R.id.tv_msg);

        ImageView imgIcon = (ImageView) deleteDialogView.findViewById(R.id.img_icon);

        // The drawable backgrounds are applied only on API 21 and above; older versions keep the
        // layout's own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            llBg.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {

            imgIcon.setImageResource(R.drawable.icon_alert);
            msgContent.setText(getResources().getString(R.string.txt_maximum_camera_selected_alert_msg));

        } catch (Exception ex) {
            Log.e("CameraSelectionFragment", "" + ex.getMessage());
        }

        maxCameraDialog = builder.create();
        // A transparent window lets the inflated layout's background set the dialog's look.
        maxCameraDialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        maxCameraDialog.show();

        // The listener is attached after show(); it only needs to be in place before the user
        // taps.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                maxCameraDialog.dismiss();
            }
        });
    }
}
