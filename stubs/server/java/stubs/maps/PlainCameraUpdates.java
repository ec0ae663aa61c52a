package stubs.maps;

import android.content.res.Resources;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for CameraUpdateFactory, whose camera moves Google Play services (not here) would make:
 * a Robolectric shadow, registered in src/test/resources/robolectric.properties. Each move holds
 * the camera position it ends at, which PlainMap takes.
 */
@Implements(CameraUpdateFactory.class)
public class PlainCameraUpdates {

    /** Google's maps are 256 dp wide at zoom 0 and zoom in at most to 21. */
    private static final double WORLD_DP = 256, MAX_ZOOM = 21;

    @Implementation
    protected static CameraUpdate newCameraPosition(CameraPosition position) {
        return ReflectionHelpers.callConstructor(CameraUpdate.class,
                ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(position)));
    }

    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return newCameraPosition(CameraPosition.fromLatLngZoom(target, zoom));
    }

    /** The bounds' centre, at the greatest zoom that shows them in width x height px less the padding on each side. */
    @Implementation
    protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double world = WORLD_DP * Resources.getSystem().getDisplayMetrics().density;
        double wide = (bounds.northeast.longitude - bounds.southwest.longitude + 360) % 360 / 360;
        double tall = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoom = Math.min(MAX_ZOOM, Math.min(log2((width - 2 * padding) / world / wide),
                log2((height - 2 * padding) / world / tall)));
        return newLatLngZoom(bounds.getCenter(), (float) zoom);
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
