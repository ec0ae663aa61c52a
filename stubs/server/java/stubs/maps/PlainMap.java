package stubs.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google's map (play-services-maps), whose GoogleMap is drawn by the Google Play
 * services app, which can't be had here: a Robolectric shadow, registered in
 * src/test/resources/robolectric.properties for the tests and the start command. The map keeps
 * the markers put on it, where its camera points (moves and animations end there at once), its
 * marker click listener and whether it shows the phone's position. PlainMapFragment and
 * PlainMapView hand it to getMapAsync's callback; PlainCameraUpdates and PlainMarkerIcons make the
 * camera moves and marker icons it takes.
 */
@Implements(GoogleMap.class)
public class PlainMap {

    final List<MarkerOptions> markers = new ArrayList<>();
    CameraPosition camera;
    GoogleMap.OnMarkerClickListener onMarkerClick;
    boolean myLocationEnabled;

    /**
     * getMapAsync of a map's fragment or view: the map (made at the first call, then the same one)
     * goes to the callback once the main thread is free, as Play services hands it over when the
     * map is ready.
     */
    static GoogleMap whenReady(GoogleMap map, OnMapReadyCallback callback) {
        GoogleMap ready = map != null ? map : Shadow.newInstanceOf(GoogleMap.class);
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
        return ready;
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        markers.add(options);
        return Shadow.newInstanceOf(Marker.class);
    }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        camera = ObjectWrapper.unwrap(update.zzb());
    }

    @Implementation
    protected void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    @Implementation
    protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        onMarkerClick = listener;
    }

    @Implementation
    protected void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }
}
