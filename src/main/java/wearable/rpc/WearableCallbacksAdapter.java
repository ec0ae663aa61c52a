package wearable.rpc;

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
import wearable.rpc.z1_2;

public class WearableCallbacksAdapter extends WearableCallbacksStub {

    @Override
    public void A0(x0_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void D(v0_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void F(o1_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void F0(z1_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void H0(t0_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void H1(u1_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void I(e0_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void I1(m0_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void J(r0_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void M1(m_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void S(CapabilityResult capabilityResult) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void S0(x1_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void U0(ParcelFileResult fileResult) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void a0(w_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void b1(y_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void c0(i_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void f1(DataHolder dataHolder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void g1(l0_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void h1(m_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void i0(j0_2 response) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    @Override
    public final void o1(h0_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void r0(o0_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void r1(k_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void x(s1_2 response) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void z0(i1_2 response) {
        throw new UnsupportedOperationException();
    }
}
