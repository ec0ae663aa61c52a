package stubs.maps;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in for MapView's map, which Google Play services (not here) would create: a Robolectric
 * shadow, registered in src/test/resources/robolectric.properties, whose getMapAsync hands the
 * callback the view's PlainMap. It extends ShadowViewGroup, since a view's shadow follows the
 * view's class tree.
 */
@Implements(MapView.class)
public class PlainMapView extends ShadowViewGroup {

    private GoogleMap map;

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        map = PlainMap.whenReady(map, callback);
    }
}
