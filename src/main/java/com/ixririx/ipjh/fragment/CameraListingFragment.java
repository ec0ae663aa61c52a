package com.ixririx.ipjh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The estate's CCTV cameras (getCameras) that were chosen in CameraSelectionFragment: the choice is
 * the "cameraList" saved in preferences, rows marked "selected" = "Y". The button opens the choice
 * with every camera of the estate; the rows are marked again on the choice's
 * "refresh_camera_listing" broadcast. A row opens its camera's url in a WebviewFragment.
 */
public class CameraListingFragment extends Fragment {

    private final ArrayList<HashMap<String, Object>> cameras = new ArrayList<>();
    private final ArrayList<HashMap<String, Object>> selectedCameras = new ArrayList<>();
    private ListView listView;
    private View noCameraView;
    private String token = "", companyId = "";

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showCameras();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        companyId = user.get("companyid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_listing, container, false);
        listView = rootView.findViewById(R.id.lv_camera_listing);
        noCameraView = rootView.findViewById(R.id.tv_no_camera);
        rootView.findViewById(R.id.btn_choose_camera).setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM", "CameraListingFragment");
            bundle.putSerializable("cameraList", new ArrayList<>(cameras));
            open(new CameraSelectionFragment(), bundle);
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Bundle bundle = new Bundle();
            bundle.putString("url", (String) selectedCameras.get(position).get("url"));
            bundle.putString("title", (String) selectedCameras.get(position).get("name"));
            open(new WebviewFragment(), bundle);
        });
        ContextCompat.registerReceiver(getActivity(), refreshReceiver,
                new IntentFilter("com.ixririx.ipjh.refresh_camera_listing"), ContextCompat.RECEIVER_NOT_EXPORTED);
        showCameras();
        if (CommonUtilities.isNetworkAvailable(getActivity()) && CommonUtilities.isDeviceCompatible()) {
            new GetCamerasTask(token, companyId).execute();
            CommonUtilities.pendingLogout = false;
        } else {
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(refreshReceiver);
    }

    private void open(Fragment fragment, Bundle bundle) {
        fragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.frame_container, fragment).hide(this).addToBackStack("CameraListingFragment").commit();
    }

    /** Marks each camera with the saved choice and lists the chosen ones. */
    private void showCameras() {
        Set<String> chosen = new HashSet<>();
        String saved = getActivity().getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE).getString("cameraList", "[]");
        try {
            JSONArray rows = new JSONArray(saved);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if ("Y".equals(row.optString("selected"))) {
                    chosen.add(row.optString("id"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        selectedCameras.clear();
        for (HashMap<String, Object> camera : cameras) {
            boolean isChosen = chosen.contains(camera.get("id"));
            camera.put("selected", isChosen ? "Y" : "N");
            if (isChosen) {
                selectedCameras.add(camera);
            }
        }
        noCameraView.setVisibility(selectedCameras.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setAdapter(new SimpleAdapter(getActivity(), selectedCameras, android.R.layout.simple_list_item_2,
                new String[]{"name", "location"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    /** Fetches the estate's cameras off the main thread; a failed call (No Record among them) leaves none. */
    private class GetCamerasTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> {
        private final String token;
        private final String companyId;

        GetCamerasTask(String token, String companyId) {
            this.token = token;
            this.companyId = companyId;
        }

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(Void... voids) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("sAction", "getCameras");
            requestParams.put("sToken", token);
            requestParams.put("iCompanyId", companyId);
            HashMap<String, Object> response = new WebService().invokeProjectService(requestParams);
            ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
            if (Boolean.parseBoolean(response.get("success").toString())) {
                try {
                    JSONArray data = new JSONArray(response.get("data").toString());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject row = data.getJSONObject(i);
                        HashMap<String, Object> camera = new HashMap<>();
                        for (String key : new String[]{"id", "name", "brand", "model", "location", "url"}) {
                            camera.put(key, row.getString(key));
                        }
                        rows.add(camera);
                    }
                } catch (JSONException e) {
                    Log.d("CameraListingFragment", "JSON error: " + e.getMessage());
                }
            } else {
                Log.e("CameraListingFragment", "getCameras: " + response.get("error"));
            }
            return rows;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> rows) {
            if (isAdded()) {
                cameras.clear();
                cameras.addAll(rows);
                showCameras();
            }
        }
    }
}
