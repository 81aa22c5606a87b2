/*
 * Rebuilds a PayloadTransferUpdate from a safe-parcel stream in the same steps as the other
 * creators here. It finds the object's end from its header, reads fields until that end, checks
 * the position and then constructs the object. The four ids are dispatched with nested if
 * statements instead of a switch.
 */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import android.os.Parcel;
import android.os.Parcelable;

public final class PayloadTransferUpdateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Each field stays 0 when absent. Ids 1, 3 and 4 read longs and id 2 reads an int. Any
        // other id goes to the innermost else.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        long field1 = 0;
        long field3 = 0;
        long field4 = 0;
        int field2 = 0;
        // A repeated id keeps the last value read, because each match overwrites its local.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            SafeParcelReader.skipUnknownField(parcel, header);
                        } else {
                            field4 = SafeParcelReader.readLong(parcel, header);
                        }
                    } else {
                        field3 = SafeParcelReader.readLong(parcel, header);
                    }
                } else {
                    field2 = SafeParcelReader.readInt(parcel, header);
                }
            } else {
                field1 = SafeParcelReader.readLong(parcel, header);
            }
        }
        // Fails the read unless the last field ended exactly at the object's end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Constructor order is fields 1, 2, 3, 4, matching the ids.
        return new PayloadTransferUpdate(field1, field2, field3, field4);
    }

    @Override
    public final Object[] newArray(int size) {
        // Allocates an array for the framework; its elements start as null.
        return new PayloadTransferUpdate[size];
    }
}
