// Stand-in for Google Nearby Connections' PayloadTransferUpdate (play-services-nearby is not
// served): the four fields that PayloadTransferUpdateCreator reads, kept as given.
package com.google.android.gms.nearby.connection;

import android.os.Parcelable;

public final class PayloadTransferUpdate {

    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<PayloadTransferUpdate> CREATOR = new PayloadTransferUpdateCreator();

    final long field1;
    final int field2;
    final long field3;
    final long field4;

    PayloadTransferUpdate(long field1, int field2, long field3, long field4) {
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.field4 = field4;
    }
}
