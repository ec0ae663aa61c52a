package wearable.rpc;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

import wearable.rpc.e0_2;
import wearable.rpc.h0_2;
import wearable.rpc.i1_2;
import wearable.rpc.i_2;
import wearable.rpc.j0_2;
import wearable.rpc.k_2;
import wearable.rpc.l0_2;
import wearable.rpc.m0_2;
import wearable.rpc.m_2;
import wearable.rpc.o0_2;
import wearable.rpc.o1_2;
import wearable.rpc.r0_2;
import wearable.rpc.s1_2;
import wearable.rpc.t0_2;
import wearable.rpc.u1_2;
import wearable.rpc.v0_2;
import wearable.rpc.w_2;
import wearable.rpc.x0_2;
import wearable.rpc.x1_2;
import wearable.rpc.y_2;
import wearable.rpc.z0_2;
import wearable.rpc.z1_2;

public abstract class WearableCallbacksStub extends e4.b_2 implements z0_2 {
    public WearableCallbacksStub() {
        super("com.google.android.gms.wearable.internal.IWearableCallbacks");
    }
    
    @Override
    protected final boolean d1(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 2:
                I1(e4.c_2.a(data, m0_2.CREATOR));
                break;
            case 3:
                x(e4.c_2.a(data, s1_2.CREATOR));
                break;
            case 4:
                H0(e4.c_2.a(data, t0_2.CREATOR));
                break;
            case 5:
                f1(e4.c_2.a(data, DataHolder.CREATOR));
                break;
            case 6:
                a0(e4.c_2.a(data, w_2.CREATOR));
                break;
            case 7:
                S0(e4.c_2.a(data, x1_2.CREATOR));
                break;
            case 8:
                D(e4.c_2.a(data, v0_2.CREATOR));
                break;
            case 9:
                A0(e4.c_2.a(data, x0_2.CREATOR));
                break;
            case 10:
                J(e4.c_2.a(data, r0_2.CREATOR));
                break;
            case 11:
                r(e4.c_2.a(data, Status.CREATOR));
                break;
            case 12:
                F0(e4.c_2.a(data, z1_2.CREATOR));
                break;
            case 13:
                r0(e4.c_2.a(data, o0_2.CREATOR));
                break;
            case 14:
                F(e4.c_2.a(data, o1_2.CREATOR));
                break;
            case 15:
                h1(e4.c_2.a(data, m_2.CREATOR));
                break;
            case 16:
                M1(e4.c_2.a(data, m_2.CREATOR));
                break;
            case 17:
                U0(e4.c_2.a(data, ParcelFileResult.CREATOR));
                break;
            case 18:
                I(e4.c_2.a(data, e0_2.CREATOR));
                break;
            case 19:
                c0(e4.c_2.a(data, i_2.CREATOR));
                break;
            case 20:
                r1(e4.c_2.a(data, k_2.CREATOR));
                break;
            case 22:
                S(e4.c_2.a(data, CapabilityResult.CREATOR));
                break;
            case 23:
                b1(e4.c_2.a(data, y_2.CREATOR));
                break;
            case 26:
                z0(e4.c_2.a(data, i1_2.CREATOR));
                break;
            case 27:
                H1(e4.c_2.a(data, u1_2.CREATOR));
                break;
            case 28:
                o1(e4.c_2.a(data, h0_2.CREATOR));
                break;
            case 29:
                g1(e4.c_2.a(data, l0_2.CREATOR));
                break;
            case 30:
                i0(e4.c_2.a(data, j0_2.CREATOR));
                break;
            default:
                return false;
        }
        reply.writeNoException();
        return true;
    }
}
