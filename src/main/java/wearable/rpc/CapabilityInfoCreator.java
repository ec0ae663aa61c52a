package wearable.rpc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import wearable.rpc.m1_2;

public final class CapabilityInfoCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {
        int end = k3.b_2.A(in);
        String name = null;
        ArrayList arrayList = null;
        while (in.dataPosition() < end) {
            int current = k3.b_2.s(in);
            switch (k3.b_2.l(current)) {
                case 2:
                    name = k3.b_2.f(in, current);
                    break;
                case 3:
                    arrayList = k3.b_2.j(in, current, m1_2.CREATOR);
                    break;
                default:
                    k3.b_2.z(in, current);
                    break;
            }
        }
        k3.b_2.k(in, end);
        return new CapabilityInfo(name, arrayList);
    }

    @Override
    public final Object[] newArray(int size) {
        return new CapabilityInfo[size];
    }
}
