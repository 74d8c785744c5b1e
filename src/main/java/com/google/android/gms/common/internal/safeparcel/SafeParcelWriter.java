/*
 * Serialises object fields into a Parcel as self-describing fields that a reader can skip by size.
 * Fixed-size values put their size in the header up front. Variable-size values write a
 * placeholder size, write the payload, then seek back to patch the size and return to the end.
 * Callers must write all fields between beginObjectHeader and finishObjectHeader, passing along
 * the returned position, so the whole object is itself one sized field. The writeNull flag on the
 * nullable writers chooses between an empty field and no field at all.
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Writes fields as an int header (id in the low 16 bits, size in the high 16 bits), followed by
 * the payload.
 */
public class SafeParcelWriter {
    public static int beginObjectHeader(Parcel parcel) {
        // Returns the position that must be passed to finishObjectHeader after all fields are written.
        return beginVariableData(parcel, 20293);
    }

    public static void finishObjectHeader(Parcel parcel, int start) {
        finishVariableData(parcel, start);
    }

    public static void writeBoolean(Parcel parcel, int id, boolean value) {
        writeHeader(parcel, id, 4);
        // A boolean takes a full 4-byte int, 1 or 0, matching the size declared in its header.
        parcel.writeInt(value ? 1 : 0);
    }

    public static void writeBundle(Parcel parcel, int id, Bundle bundle, boolean writeNull) {
        if (bundle == null) {
            // With writeNull set, a null value is written as a zero-size field. Otherwise the field is
            // left out.
            if (writeNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        // The bundle's size is unknown until parcel.writeBundle has finished, so it uses the
        // placeholder form.
        int beginHeader = beginVariableData(parcel, id);
        parcel.writeBundle(bundle);
        finishVariableData(parcel, beginHeader);
    }

    public static void writeFloat(Parcel parcel, int id, float value) {
        writeHeader(parcel, id, 4);
        parcel.writeFloat(value);
    }

    public static void writeIBinder(Parcel parcel, int id, IBinder iBinder, boolean writeNull) {
        if (iBinder == null) {
            if (writeNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        int beginHeader = beginVariableData(parcel, id);
        parcel.writeStrongBinder(iBinder);
        finishVariableData(parcel, beginHeader);
    }

    public static void writeInt(Parcel parcel, int id, int value) {
        writeHeader(parcel, id, 4);
        parcel.writeInt(value);
    }

    public static void writeLong(Parcel parcel, int id, long value) {
        writeHeader(parcel, id, 8);
        parcel.writeLong(value);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable parcelable, int flags, boolean writeNull) {
        if (parcelable == null) {
            if (writeNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        int beginHeader = beginVariableData(parcel, id);
        parcelable.writeToParcel(parcel, flags);
        finishVariableData(parcel, beginHeader);
    }

    public static void writeString(Parcel parcel, int id, String str, boolean writeNull) {
        if (str == null) {
            if (writeNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        int beginHeader = beginVariableData(parcel, id);
        parcel.writeString(str);
        finishVariableData(parcel, beginHeader);
    }

    public static <T extends Parcelable> void writeTypedArray(Parcel parcel, int id, T[] array, int flags, boolean writeNull) {
        if (array == null) {
            if (writeNull) {
                writeHeader(parcel, id, 0);
                return;
            }
            return;
        }
        int beginHeader = beginVariableData(parcel, id);
        int length = array.length;
        // The element count comes first, so a reader knows how many entries follow.
        parcel.writeInt(length);
        // Each element is written as a length-prefixed parcelable, or as a single 0 when null.
        for (int i = 0; i < length; i++) {
            T item = array[i];
            if (item == null) {
                parcel.writeInt(0);
            } else {
                writeTypedItemWithSize(parcel, item, flags);
            }
        }
        finishVariableData(parcel, beginHeader);
    }

    public static <T extends Parcelable> void writeTypedList(Parcel parcel, int id, List<T> list, boolean writeNull) {
        if (list == null) {
            if (writeNull) {
                writeHeader(parcel, id, 0);
                return;
            }
            return;
        }
        int beginHeader = beginVariableData(parcel, id);
        int size = list.size();
        parcel.writeInt(size);
        for (int i = 0; i < size; i++) {
            T item = list.get(i);
            if (item == null) {
                parcel.writeInt(0);
            } else {
                // List elements always use flags 0, unlike writeTypedArray.
                writeTypedItemWithSize(parcel, item, 0);
            }
        }
        finishVariableData(parcel, beginHeader);
    }

    // Writes a header with a placeholder size and returns the position after it
    private static int beginVariableData(Parcel parcel, int id) {
        // 0xffff in the high half marks that the real size follows in the next int.
        parcel.writeInt(id | 0xffff0000);
        // This zero is the size placeholder; the returned position is the first payload byte,
        // which finishVariableData uses to measure and locate the slot.
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    // Writes the parcelable prefixed by its written length
    private static <T extends Parcelable> void writeTypedItemWithSize(Parcel parcel, T item, int flags) {
        int lengthPosition = parcel.dataPosition();
        // Placeholder, later overwritten with the element's byte length.
        parcel.writeInt(1);
        int start = parcel.dataPosition();
        item.writeToParcel(parcel, flags);
        int end = parcel.dataPosition();
        // These steps seek back, patch the length, and restore the end so the next write appends.
        // Example: a placeholder at 196, with an item written from 200 to 236, stores 36 at 196,
        // and writing continues at 236.
        parcel.setDataPosition(lengthPosition);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    // Fills in the size placeholder written by beginVariableData
    private static void finishVariableData(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        // The size slot is the 4 bytes just before start. Example: a payload from 100 to 140 stores
        // 40.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        // Restoring the end position is needed; otherwise the next field would overwrite the
        // payload.
        parcel.setDataPosition(end);
    }

    // Small sizes are packed into the upper 16 bits of the field id
    private static void writeHeader(Parcel parcel, int id, int size) {
        // 0xffff in the size half is the marker for the long form, so any size from 65535 up is
        // written as a second int. Example: a size of 70000 writes id|0xffff0000 and then 70000.
        if (size >= 65535) {
            parcel.writeInt(id | 0xffff0000);
            parcel.writeInt(size);
            return;
        }
        // Example: field 2 with size 4 is written as 0x00040002.
        parcel.writeInt(id | (size << 16));
    }
}
