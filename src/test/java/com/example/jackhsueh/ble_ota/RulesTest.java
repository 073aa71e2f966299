/*
 * Checks helper, scan-handler and notification rules directly on the app's objects, without a
 * whole update run. The tests share the single PxiBleOTAhelper instance and the static IPCConstant
 * fields, so each test sets every value it reads.
 */
package com.example.jackhsueh.ble_ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.UUID;

/** The rules the user flows rest on, where the flows' own runs do not reach every branch. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final PxiBleOTAhelper helper = PxiBleOTAhelper.getInstance();

    @Test
    public void checksumTableHasOneRunningEntryPerStartedBlock() {
        byte[] image = new byte[4097];
        Arrays.fill(image, (byte) 0xFF);
        // A 4096-byte block of 0xFF sums to 4096 * 255 = 1044480, whose low 16 bits are 0xF000 =
        // 61440; that checksum set as IPCConstant.crc must pass block 0.
        helper.setSourceFile(Arrays.copyOf(image, 4096));
        assertEquals(4096 * 255 & 0xffff, helper.getSourceFileCRC());
        IPCConstant.crc = 4096 * 255 & 0xffff;
        assertTrue(helper.CheckCRC((short) 0));

        // One more 0xFF byte gives 4097 * 255 & 0xffff = 61695 for the whole file, while table
        // entry 0 stays block 0's 61440. The crc still left at 61440 must not pass block 1.
        helper.setSourceFile(image);
        assertEquals(4097 * 255 & 0xffff, helper.getSourceFileCRC());
        assertEquals(4096 * 255 & 0xffff, helper.GetChecksumTable(0));
        assertFalse(helper.CheckCRC((short) 1));

        // An empty image sums to 0 and has no table entry, so checking block 0 is expected to
        // throw.
        helper.setSourceFile(new byte[0]);
        assertEquals(0, helper.getSourceFileCRC());
        try {
            helper.CheckCRC((short) 0);
            throw new AssertionError("an empty image has no block");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void fileVersionDefaultsWhenMissingAndIsCutPastTenCharacters() {
        // A null version falls back to "A.N.D"; ten characters are kept whole and an eleventh is
        // dropped.
        helper.setOtaFileVersion(null);
        assertEquals("A.N.D", helper.getOtaFileVersion());
        helper.setOtaFileVersion("1234567890");
        assertEquals("1234567890", helper.getOtaFileVersion());
        helper.setOtaFileVersion("12345678901");
        assertEquals("1234567890", helper.getOtaFileVersion());
    }

    @Test
    public void scanKeepsOneRowPerNameAndFiltersOnTheConfiguredName() {
        BleDevListViewAdapter adapter = new BleDevListViewAdapter(RuntimeEnvironment.getApplication());
        BleScanResultHandler handler = new BleScanResultHandler();
        handler.setBleDevListViewAdapter(adapter);
        // The configured name is lower case and the advertised one upper case, yet "D6AA" is
        // listed, so the filter match is expected to ignore case.
        helper.setOtaDeviceName("d6aa");
        helper.setEnableFilterDev(true);
        for (int i = 0; i < 3; i++) {
            handler.onScanResult(0, advertisement("D6AA", "00:11:22:33:44:01"));
            handler.onScanResult(0, advertisement("D6AB", "00:11:22:33:44:02"));
        }
        // Three rounds of the same two advertisements leave one row: repeats add nothing and
        // "D6AB" is filtered out.
        assertEquals(1, adapter.getCount());
        assertEquals("D6AA", adapter.getDataSource().get(0).getName());

        helper.setEnableFilterDev(false);
        // With the filter off, the second "D6AB" address ends up as that name's single row, and
        // the nameless device adds no row, so the count is 2.
        handler.onScanResult(0, advertisement("D6AB", "00:11:22:33:44:02"));
        handler.onScanResult(0, advertisement("D6AB", "00:11:22:33:44:03"));
        handler.onScanResult(0, advertisement(null, "00:11:22:33:44:04"));
        assertEquals(2, adapter.getCount());
        assertTrue(adapter.getDataSource().contains(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:03")));
    }

    @Test
    public void notificationsSetTheChecksumAndUpgradeFlags() {
        BleStateHandler handler = new BleStateHandler(0);
        BluetoothGattCharacteristic changed = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        IPCConstant.crc = 0x1234;
        changed.setValue(new byte[]{IPCConstant.CMD_FW_WRITE, 1});
        // A two-byte write notification sets notify_prn and leaves crc at the value set before.
        handler.onCharacteristicChanged(null, changed);
        assertEquals(0x1234, IPCConstant.crc);
        assertTrue(IPCConstant.notify_prn);

        IPCConstant.notify_upgrade_success = false;
        // The upgrade answer's two bytes, read little-endian, are 0x1234, the same as
        // IPCConstant.crc at this point; both upgrade flags must be set.
        changed.setValue(new byte[]{IPCConstant.CMD_FW_UPGRADE, 0x34, 0x12});
        handler.onCharacteristicChanged(null, changed);
        assertTrue(IPCConstant.notify_upgrade && IPCConstant.notify_upgrade_success);
    }

    private static ScanResult advertisement(String name, String address) {
        // The result carries no scan record, an RSSI of -50 and a timestamp of 0; the device name
        // is set through the Robolectric shadow.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return new ScanResult(device, null, -50, 0);
    }
}
