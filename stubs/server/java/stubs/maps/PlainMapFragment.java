package stubs.maps;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for MapFragment's map, which Google Play services (not here) would create: a Robolectric
 * shadow, registered in src/test/resources/robolectric.properties, whose getMapAsync hands the
 * callback the fragment's PlainMap.
 */
@Implements(MapFragment.class)
public class PlainMapFragment {

    private GoogleMap map;

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        map = PlainMap.whenReady(map, callback);
    }
}
