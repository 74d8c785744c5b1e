package com.google.android.gms.common.internal.f0;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Writes fields as an int header (id in the low 16 bits, size in the high 16 bits), followed by
 * the payload.
 */
public class c_2 {
    public static int a(Parcel parcel) {
        // Returns the position that must be passed to b after all fields are written.
        return m(parcel, 20293);
    }

    public static void b(Parcel parcel, int i) {
        o(parcel, i);
    }

    public static void c(Parcel parcel, int i, boolean z) {
        p(parcel, i, 4);
        parcel.writeInt(z ? 1 : 0);
    }

    public static void d(Parcel parcel, int i, Bundle bundle, boolean z) {
        if (bundle == null) {
            // With z set, a null value is written as a zero-size field. Otherwise the field is
            // left out.
            if (z) {
                p(parcel, i, 0);
            }
            return;
        }
        int beginHeader = m(parcel, i);
        parcel.writeBundle(bundle);
        o(parcel, beginHeader);
    }

    public static void e(Parcel parcel, int i, float f2) {
        p(parcel, i, 4);
        parcel.writeFloat(f2);
    }

    public static void f(Parcel parcel, int i, IBinder iBinder, boolean z) {
        if (iBinder == null) {
            if (z) {
                p(parcel, i, 0);
            }
            return;
        }
        int beginHeader = m(parcel, i);
        parcel.writeStrongBinder(iBinder);
        o(parcel, beginHeader);
    }

    public static void g(Parcel parcel, int i, int i2) {
        p(parcel, i, 4);
        parcel.writeInt(i2);
    }

    public static void h(Parcel parcel, int i, long j) {
        p(parcel, i, 8);
        parcel.writeLong(j);
    }

    public static void i(Parcel parcel, int i, Parcelable t, int i2, boolean z) {
        if (t == null) {
            if (z) {
                p(parcel, i, 0);
            }
            return;
        }
        int beginHeader = m(parcel, i);
        t.writeToParcel(parcel, i2);
        o(parcel, beginHeader);
    }

    public static void j(Parcel parcel, int i, String str, boolean z) {
        if (str == null) {
            if (z) {
                p(parcel, i, 0);
            }
            return;
        }
        int beginHeader = m(parcel, i);
        parcel.writeString(str);
        o(parcel, beginHeader);
    }

    public static <T extends Parcelable> void k(Parcel parcel, int i, T[] tArr, int i2, boolean z) {
        if (tArr == null) {
            if (z) {
                p(parcel, i, 0);
                return;
            }
            return;
        }
        int beginHeader = m(parcel, i);
        int length = tArr.length;
        parcel.writeInt(length);
        // Each element is written as a length-prefixed parcelable, or as a single 0 when null.
        for (int i3 = 0; i3 < length; i3++) {
            T t = tArr[i3];
            if (t == null) {
                parcel.writeInt(0);
            } else {
                n(parcel, t, i2);
            }
        }
        o(parcel, beginHeader);
    }

    public static <T extends Parcelable> void l(Parcel parcel, int i, List<T> list, boolean z) {
        if (list == null) {
            if (z) {
                p(parcel, i, 0);
                return;
            }
            return;
        }
        int beginHeader = m(parcel, i);
        int size = list.size();
        parcel.writeInt(size);
        for (int i2 = 0; i2 < size; i2++) {
            T t = list.get(i2);
            if (t == null) {
                parcel.writeInt(0);
            } else {
                // List elements always use flags 0, unlike k.
                n(parcel, t, 0);
            }
        }
        o(parcel, beginHeader);
    }

    // Writes a header with a placeholder size and returns the position after it
    private static int m(Parcel parcel, int i) {
        // 0xffff in the high half marks that the real size follows in the next int.
        parcel.writeInt(i | 0xffff0000);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    // Writes the parcelable prefixed by its written length
    private static <T extends Parcelable> void n(Parcel parcel, T t, int i) {
        int dataPosition = parcel.dataPosition();
        // Placeholder, later overwritten with the element's byte length.
        parcel.writeInt(1);
        int dataPosition2 = parcel.dataPosition();
        t.writeToParcel(parcel, i);
        int dataPosition3 = parcel.dataPosition();
        parcel.setDataPosition(dataPosition);
        parcel.writeInt(dataPosition3 - dataPosition2);
        parcel.setDataPosition(dataPosition3);
    }

    // Fills in the size placeholder written by m
    private static void o(Parcel parcel, int i) {
        int dataPosition = parcel.dataPosition();
        // The size slot is the 4 bytes just before i. Example: a payload from 100 to 140 stores
        // 40.
        parcel.setDataPosition(i - 4);
        parcel.writeInt(dataPosition - i);
        parcel.setDataPosition(dataPosition);
    }

    // Small sizes are packed into the upper 16 bits of the field id
    private static void p(Parcel parcel, int i, int i2) {
        if (i2 >= 65535) {
            parcel.writeInt(i | 0xffff0000);
            parcel.writeInt(i2);
            return;
        }
        // Example: field 2 with size 4 is written as 0x00040002.
        parcel.writeInt(i | (i2 << 16));
    }
}
