package wearable.rpc;

import android.os.Parcel;
import android.os.Parcelable;

public final class CapabilityResultCreatorImpl implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = k3.b_2.A(in);
        int code = 0;
        CapabilityInfo capability = null;
        while (in.dataPosition() < end) {
            int current = k3.b_2.s(in);
            switch (k3.b_2.l(current)) {
                case 2:
                    code = k3.b_2.u(in, current);
                    break;
                case 3:
                    capability = k3.b_2.e(in, current, CapabilityInfo.CREATOR);
                    break;
                default:
                    k3.b_2.z(in, current);
                    break;
            }
        }
        k3.b_2.k(in, end);
        return new CapabilityResult(code, capability);
    }

    @Override
    public final Object[] newArray(int size) {
        return new CapabilityResult[size];
    }
}
