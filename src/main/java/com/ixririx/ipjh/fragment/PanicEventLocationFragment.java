/*
 * Shows the location of a panic event on a map. onCreate loads the session user details and reads
 * the place name and coordinates from the arguments. onCreateView shows the place name, starts the
 * MapView and requests the map asynchronously. Once the map is ready, a single marker is placed at
 * the parsed coordinates and the camera zooms to it; tapping the marker opens the point in an
 * external maps app through a geo URI. The ready callback also checks the fine-location
 * permission, enabling the my-location layer if it is already granted, and the permission outcome
 * is recorded in CommonUtilities.isProfileLoaded. The lifecycle overrides forward pause, resume,
 * destroy and low-memory calls to the MapView.
 */
package com.ixririx.ipjh.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

import com.loopj.android.http.RequestParams;

/**
 * A simple {@link Fragment} subclass.
 */
public class PanicEventLocationFragment extends Fragment {
    private ImageButton backButton;
    private TextView hostNameView, locationView;
    /**
     * Coordinates arrive as strings and are parsed only when the map is ready.
     */
    private String location, latitude, longitude;
    private GoogleMap googleMap;

    private MapView mapView;

    ProgressDialog progressDialog;

    RequestParams locationHelper = new RequestParams();

    private SessionManager sessionManager;

    private String fragmentFrom, token = "", userId = "", companyId, condoId, userType = "";

    /**
     * A final int with a constant initializer, so it can serve as a case label in
     * onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 1;

    private static final String TAG = "PanicEventLocationFragment";


    public PanicEventLocationFragment() {
        // Required empty public constructor
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener) {

        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("I'm sure", null)
                .setNegativeButton("Retry", onClickListener)
                .create()
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();

        // Session values are read by key from the map returned by getUserDetails, so a missing key
        // yields null.
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        Bundle bundle = this.getArguments();
        // Without arguments, location, latitude and longitude stay null: the location text is
        // empty and the map falls back to 0.0, 0.0.
        if (bundle != null) {

            fragmentFrom = this.getArguments().getString("FRAGMENT_FROM");
            location = this.getArguments().getString("Location");
            latitude = this.getArguments().getString("Latitude");
            longitude = this.getArguments().getString("Longitude");

            Log.d(TAG, "bundle: " + bundle + fragmentFrom);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_panic_event_location, container, false);

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        hostNameView = (TextView) view.findViewById(R.id.tv_host_name);

        mapView = (MapView) view.findViewById(R.id.mv_location);

//        initialize view
        locationView = (TextView) view.findViewById(R.id.tv_location);

//        set text view
        hostNameView.setText(getResources().getString(R.string.txt_location));
        locationView.setText(location);

//          set on click listener to back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pops the top back-stack entry, returning to whichever fragment added this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // A MapView needs its host to forward lifecycle calls. onCreate and onResume are called
        // here because the view only exists from this point on.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        try {
            // Initialization failures are printed and ignored, so the map request below still
            // runs.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mGoogleMap) {
                googleMap = mGoogleMap;

                // Each coordinate stays 0.0 until it is parsed, and the first failure skips the
                // rest. Latitude "3.1" with a null longitude puts the marker at 3.1, 0.0; a null
                // latitude gives 0.0, 0.0.
                Double Lat = 0.0, Long = 0.0;
                try {
                    Lat = Double.parseDouble(latitude);
                    Long = Double.parseDouble(longitude);
                } catch (Exception e) {

                    Log.d(TAG, "Error :" + e.getMessage());
                }
                LatLng latLng = new LatLng(Lat, Long);

                googleMap.addMarker(new MarkerOptions().position(latLng).title("Location"));
                // These copies are never reassigned, so the anonymous listener below can capture
                // them.
                Double LatFinal = Lat;
                Double LongFinal = Long;

                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // For 3.1 and 101.6 the URI is "geo:3.1,101.6?q=3.1,101.6". Returning true
                        // stops the map's default marker-click handling.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + String.valueOf(LatFinal) + "," + String.valueOf(LongFinal) + "?q=" + String.valueOf(LatFinal) + "," + String.valueOf(LongFinal)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return true;
                    }
                });

                // Zoom level 12 is fixed; the camera animates from its current position to the
                // marker.
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(12).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                // The my-location layer needs fine-location permission, so it is enabled only when
                // that permission is already granted. Otherwise the permission is requested, with
                // an explanation first if the system says one should be shown.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        showPermissionRationale(getString(R.string.fine_location_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Calling the fragment's own requestPermissions routes the answer
                                // to this fragment's onRequestPermissionsResult.
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
                            }
                        });
                    } else {
                        // No explanation needed; request the permission
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);

                        // permissionRequestCode is an app-defined int constant. The callback method gets the
                        // result of the request.
                    }
                } else {

                    // Permission has already been granted
                    CommonUtilities.isProfileLoaded = true;
                    googleMap.setMyLocationEnabled(true);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After the fragment's own teardown, the MapView releases its resources.
        mapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Make sure it's our original location request.
        switch (requestCode) {
            case permissionRequestCode:
                // An empty grant array means the request was interrupted, and it counts as denied
                // just like an explicit refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // We can now safely use the API we requested access to
                    CommonUtilities.isProfileLoaded = true;

                } else {
                    // Permission was denied or request was cancelled
                    CommonUtilities.isProfileLoaded = false;
                }

                break;

            default:
                // Request codes other than permissionRequestCode fall through to the default
                // Fragment handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }
}
