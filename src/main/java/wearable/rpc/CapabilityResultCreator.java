package wearable.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import wearable.rpc.q1_2;
import wearable.rpc.z1_2;

public final class CapabilityResultCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = k3.b_2.A(in);
        int code = 0;
        long v = 0;
        ArrayList arrayList = null;
        while (in.dataPosition() < end) {
            int current = k3.b_2.s(in);
            switch (k3.b_2.l(current)) {
                case 2:
                    code = k3.b_2.u(in, current);
                    break;
                case 3:
                    v = k3.b_2.w(in, current);
                    break;
                case 4:
                    arrayList = k3.b_2.j(in, current, q1_2.CREATOR);
                    break;
                default:
                    k3.b_2.z(in, current);
                    break;
            }
        }
        k3.b_2.k(in, end);
        return new z1_2(code, v, arrayList);
    }

    @Override
    public final Object[] newArray(int size) {
        return new z1_2[size];
    }
}
