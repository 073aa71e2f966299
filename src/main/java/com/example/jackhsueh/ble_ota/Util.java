/*
 * Expands a short id into the 128-bit Bluetooth Base UUID string, for example "FF01" to
 * 0000FF01-0000-1000-8000-00805f9b34fb, and masks values to unsigned bytes.
 */
package com.example.jackhsueh.ble_ota;

public class Util {
    static final String getUUID(String id) {
        StringBuffer buffer = new StringBuffer();
        final String base_uuid = "-0000-1000-8000-00805f9b34fb";
        buffer = buffer.append("0000");
        buffer = buffer.append(id);
        buffer = buffer.append(base_uuid);
        return buffer.toString();
    }

    public static final short getUint8(short data) {
        return (short) (data & 0xff);
    }
}
