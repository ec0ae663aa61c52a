package stubs.maps;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for BitmapDescriptorFactory, whose marker icons Google Play services (not here) would
 * make: a Robolectric shadow, registered in src/test/resources/robolectric.properties. The default
 * marker's icon in a hue holds that hue.
 */
@Implements(BitmapDescriptorFactory.class)
public class PlainMarkerIcons {

    @Implementation
    protected static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(ObjectWrapper.wrap(hue));
    }
}
