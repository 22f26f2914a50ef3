package com.google.android.gms.internal.ads;

import android.os.Parcel;

public abstract class o00 extends no implements p00 {
    public o00() {
        super("com.google.android.gms.ads.internal.formats.client.INativeAdViewHolderDelegate");
    }

    @Override
    protected final boolean S5(int transactionId, Parcel data, Parcel reply, int flags) {
        if (transactionId == 1) {
            v3.a_2 wrapUnwrap = v3.a_2.a_3.u0(data.readStrongBinder());
            oo.c(data);
            e5(wrapUnwrap);
        } else if (transactionId == 2) {
            i();
        } else if (transactionId != 3) {
            return false;
        } else {
            v3.a_2 wrapUnwrap2 = v3.a_2.a_3.u0(data.readStrongBinder());
            oo.c(data);
            b2(wrapUnwrap2);
        }
        reply.writeNoException();
        return true;
    }
}
