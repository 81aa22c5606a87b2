/*
 * Rebuilds a Strategy from a SafeParcel-encoded parcel. It reads the object header, collects two
 * int fields by ID and skips any others, then checks that the parcel ended exactly at the end the
 * header declared.
 */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import android.os.Parcel;
import android.os.Parcelable;

public final class StrategyCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int field4 = 0;
        int field3 = 0;
        // Fields may arrive in any order. IDs 3 and 4 each default to 0 when absent, and a
        // repeated ID keeps the last value read.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 3) {
                if (fieldId != 4) {
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    field4 = SafeParcelReader.readInt(parcel, header);
                }
            } else {
                field3 = SafeParcelReader.readInt(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new Strategy(field3, field4);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Strategy[size];
    }
}
