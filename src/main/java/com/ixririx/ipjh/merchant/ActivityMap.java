package com.ixririx.ipjh.merchant;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixririx.ipjh.merchant_getset.Storegetset;

/**
 * The nearby stores of the explore screen on a map, one marker each, opened from its location
 * button.
 */
public class ActivityMap extends AppCompatActivity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(android.R.id.content + 1);
        setContentView(frame);
        MapFragment mapFragment = MapFragment.newInstance();
        getFragmentManager().beginTransaction().add(frame.getId(), mapFragment).commit();
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (ExploreFragment.stores == null) {
            return;
        }
        LatLng last = null;
        for (Storegetset store : ExploreFragment.stores) {
            try {
                last = new LatLng(Double.parseDouble(store.getLatitude()), Double.parseDouble(store.getLongitude()));
                googleMap.addMarker(new MarkerOptions().position(last).title(store.getName()));
            } catch (NumberFormatException | NullPointerException e) {
                // a store without a position gets no marker
            }
        }
        if (last != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(last, 13));
        }
    }
}
