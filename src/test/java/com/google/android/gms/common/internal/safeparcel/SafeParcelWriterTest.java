/*
 * Reads back, int by int, what SafeParcelWriter writes. An object starts with a header whose
 * length is filled in only when the object is finished. Each field then starts with its id in the
 * low 16 bits and its byte size in the high 16. A variable-size field uses 0xffff there instead
 * and follows it with a separate size int. The tests also pin down how null strings and null list
 * elements are written.
 */
package com.google.android.gms.common.internal.safeparcel;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SafeParcelWriterTest {

    @Test
    public void writesEachFieldBehindItsIdAndSize() {
        Parcel parcel = Parcel.obtain();
        int object = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 2, 7);
        SafeParcelWriter.writeLong(parcel, 3, 9L);
        SafeParcelWriter.writeBoolean(parcel, 4, true);
        SafeParcelWriter.writeFloat(parcel, 5, 1.5f);
        SafeParcelWriter.writeString(parcel, 6, "hi", false);
        SafeParcelWriter.writeString(parcel, 7, null, true);
        SafeParcelWriter.writeString(parcel, 8, null, false);
        SafeParcelWriter.finishObjectHeader(parcel, object);
        int end = parcel.dataPosition();
        parcel.setDataPosition(0);
        // The object header is the id 20293 with 0xffff in the high half. It is followed by the
        // length of everything after these two ints, hence end minus 8.
        assertEquals(20293 | 0xffff0000, parcel.readInt());
        assertEquals(end - 8, parcel.readInt());
        // Worked example: int field 2 of 4 bytes packs as 2 | 4 << 16, which is 0x00040002; the
        // long field 3 below takes 8 bytes.
        assertEquals(2 | 4 << 16, parcel.readInt());
        assertEquals(7, parcel.readInt());
        assertEquals(3 | 8 << 16, parcel.readInt());
        assertEquals(9L, parcel.readLong());
        assertEquals(4 | 4 << 16, parcel.readInt());
        // A boolean is written as a 4-byte int, 1 for true.
        assertEquals(1, parcel.readInt());
        assertEquals(5 | 4 << 16, parcel.readInt());
        assertEquals(1.5f, parcel.readFloat(), 0);
        // A string takes the long form, id 6 with 0xffff above it. The size int that follows must
        // equal the bytes readString consumes.
        assertEquals(6 | 0xffff0000, parcel.readInt());
        int size = parcel.readInt();
        int start = parcel.dataPosition();
        assertEquals("hi", parcel.readString());
        assertEquals(parcel.dataPosition() - start, size);
        // A null string written with true gives a header of size 0, which is 7 | 0 << 16, that is
        // 7. A null written with false writes nothing at all, so the parcel ends right here.
        assertEquals(7, parcel.readInt());
        assertEquals(end, parcel.dataPosition());
        parcel.recycle();
    }

    @Test
    public void writesListElementsWithTheirLengthOrZeroForNull() {
        Parcel parcel = Parcel.obtain();
        // A list of one Location and one null, with false passed, which the reads below show
        // writes the list even though one element is null.
        SafeParcelWriter.writeTypedList(parcel, 9, Arrays.asList(new Location("gps"), null), false);
        int end = parcel.dataPosition();
        parcel.setDataPosition(0);
        assertEquals(9 | 0xffff0000, parcel.readInt());
        assertEquals(end - 8, parcel.readInt());
        // The list body is the element count 2, then each element is preceded by its own length,
        // and a null element is just a length of 0.
        assertEquals(2, parcel.readInt());
        int length = parcel.readInt();
        int start = parcel.dataPosition();
        assertEquals("gps", Location.CREATOR.createFromParcel(parcel).getProvider());
        assertEquals(parcel.dataPosition() - start, length);
        assertEquals(0, parcel.readInt());
        assertEquals(end, parcel.dataPosition());
        parcel.recycle();
    }
}
