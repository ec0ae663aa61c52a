package com.ixririx.ipjh.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The CCTV cameras chosen in CameraSelectionFragment: the "cameraList" saved in preferences, rows
 * marked "selected" = "Y". The button opens the choice with the whole saved list; the list is
 * reloaded on the choice's "refresh_camera_listing" broadcast.
 */
public class CameraListingFragment extends Fragment {

    private final ArrayList<HashMap<String, Object>> cameras = new ArrayList<>();
    private final ArrayList<HashMap<String, Object>> selectedCameras = new ArrayList<>();
    private ListView listView;
    private View noCameraView;

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadCameras();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_listing, container, false);
        listView = rootView.findViewById(R.id.lv_camera_listing);
        noCameraView = rootView.findViewById(R.id.tv_no_camera);
        rootView.findViewById(R.id.btn_choose_camera).setOnClickListener(v -> {
            Fragment fragment = new CameraSelectionFragment();
            Bundle bundle = new Bundle();
            bundle.putString("FRAGMENT_FROM", "CameraListingFragment");
            bundle.putSerializable("cameraList", new ArrayList<>(cameras));
            fragment.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_container, fragment).hide(this).addToBackStack("CameraListingFragment").commit();
        });
        ContextCompat.registerReceiver(getActivity(), refreshReceiver,
                new IntentFilter("com.ixririx.ipjh.refresh_camera_listing"), ContextCompat.RECEIVER_NOT_EXPORTED);
        loadCameras();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(refreshReceiver);
    }

    private void loadCameras() {
        cameras.clear();
        selectedCameras.clear();
        String saved = getActivity().getSharedPreferences("iPjHAppPref", Context.MODE_PRIVATE).getString("cameraList", "[]");
        try {
            JSONArray rows = new JSONArray(saved);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                HashMap<String, Object> camera = new HashMap<>();
                for (String key : new String[]{"id", "name", "brand", "model", "location", "url", "selected"}) {
                    camera.put(key, row.getString(key));
                }
                cameras.add(camera);
                if ("Y".equals(camera.get("selected"))) {
                    selectedCameras.add(camera);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        noCameraView.setVisibility(selectedCameras.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setAdapter(new SimpleAdapter(getActivity(), selectedCameras, android.R.layout.simple_list_item_2,
                new String[]{"name", "location"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
