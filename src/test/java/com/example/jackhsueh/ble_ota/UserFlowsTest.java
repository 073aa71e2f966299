/*
 * Drives the whole app through Phone with text commands (tap, type, item, file, wait, back), each
 * of which returns the screen as text. The tests then check that text together with the saved
 * preferences, the shared helper, the static IPCConstant fields and the firmware and version each
 * Phone device ends up holding. A transfer runs on its own thread, so the tests advance Phone's
 * time in small waits until an expected text or flag appears.
 */
package com.example.jackhsueh.ble_ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.example.jackhsueh.ble_ota.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** One test a flow that a user runs, run as a user runs it: the app on the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public class UserFlowsTest {
    private final PxiBleOTAhelper helper = PxiBleOTAhelper.getInstance();

    @Test
    public void startShowsTheVersionAsksForLocationAndAppliesDefaults() {
        Phone phone = new Phone();
        String screen = phone.screen();
        // Before a file is chosen, the scan and bonded-device buttons are disabled; the file test
        // shows that a valid file enables them.
        assertTrue(screen.contains("Status_textView: BLE OTA (V1.50)"));
        assertTrue(screen.contains("BTN_SCAN: IDLE [off] (disabled)"));
        assertTrue(screen.contains("BTN_GET_BOND_DEV: Bonded devices (disabled)"));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(phone.activity()).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("D6AA", helper.getOtaDeviceName());
        assertEquals(20, helper.getPayloadSize());
        assertEquals(10, helper.getWriteDelay());
    }

    @Test
    public void startClosesWithoutBluetoothOrLocationAndAsksToEnableBluetooth() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Without Bluetooth support, the activity finishes at once and shows a toast.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        MainActivity off = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started;
        // Started activities are taken one by one until the enable-Bluetooth request appears; if
        // there is none, started becomes null and the loop throws.
        do {
            started = shadowOf(off).getNextStartedActivity();
        } while (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.getAction()));
        // When location is denied, Phone is expected to keep no activity.
        assertNull(new Phone("deny-location").activity());
    }

    @Test
    public void choosingAFileTakesOnlyOtaNamesAndPreparesTheImage() throws Exception {
        Phone phone = new Phone();
        byte[] raw = firmware(300);
        phone.run("tap BTN_FILE_OPEN");
        // The name without OTA in it is refused: the buttons stay disabled and the file info stays
        // empty.
        String screen = phone.run("file " + file("D6AA_1_0_1.o", raw));
        assertTrue(screen.contains("toast: OTA file illegal！"));
        assertTrue(screen.contains("BTN_SCAN: IDLE [off] (disabled)"));
        assertTrue(screen.contains("TV_BIN_FILE_INFO: \n"));

        phone.run("tap BTN_FILE_OPEN");
        screen = phone.run("file " + file("D6AA_OTA_1_0_1.o", raw));
        assertTrue(screen.contains("File Name:D6AA_OTA_1_0_1.o"));
        assertFalse(screen.contains("(disabled)"));
        // The version is taken from the accepted file name, here "1_0_1".
        assertEquals("1_0_1", helper.getOtaFileVersion());
        byte[] image = helper.getSourceFile();
        // The 300 raw bytes become a 384-byte image padded with zeros. The 16-byte runs at 32 and
        // 48 swap places, raw 128..144 lands at 144..160, and bytes 160..300 keep their places.
        assertEquals(384, image.length);
        assertArrayEquals(Arrays.copyOfRange(raw, 48, 64), Arrays.copyOfRange(image, 32, 48));
        assertArrayEquals(Arrays.copyOfRange(raw, 32, 48), Arrays.copyOfRange(image, 48, 64));
        assertArrayEquals(Arrays.copyOfRange(raw, 128, 144), Arrays.copyOfRange(image, 144, 160));
        assertArrayEquals(Arrays.copyOfRange(raw, 160, 300), Arrays.copyOfRange(image, 160, 300));
        assertArrayEquals(new byte[84], Arrays.copyOfRange(image, 300, 384));
        // At 384 bytes the image fits in one 4096-byte block, so table entry 0 equals the 16-bit
        // sum of the whole image.
        assertEquals(sum(image), helper.GetChecksumTable(0));
    }

    @Test
    public void scanListsAdvertisedAndDiscoveredDevicesUntilSwitchedOff() throws Exception {
        // Each device is written as name, address and options; the classic one is found by
        // discovery, not by the LE scan.
        Phone phone = chosen(300, "D6AA,00:11:22:33:44:01", "D6AB,00:11:22:33:44:02,classic");
        String screen = phone.run("tap BTN_SCAN");
        assertTrue(screen.contains("Status_textView: Acme BLE OTA Discovering..."));
        assertTrue(screen.contains("D6AA 00:11:22:33:44:01"));
        assertTrue(screen.contains("D6AB 00:11:22:33:44:02"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // A second tap switches scanning off, stops discovery and leaves no LE scan callback
        // registered.
        assertTrue(phone.run("tap BTN_SCAN").contains("BTN_SCAN: IDLE [off]"));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        phone.run("tap BTN_SCAN");
        // With Bluetooth off and no always-available BLE scan, neither tap turns scanning on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        assertTrue(phone.run("tap BTN_SCAN").contains("BTN_SCAN: IDLE [off]"));
        assertTrue(phone.run("tap BTN_SCAN").contains("BTN_SCAN: IDLE [off]"));
    }

    @Test
    public void bondedDevicesReplaceTheList() throws Exception {
        Phone phone = chosen(300, "D6AA,00:11:22:33:44:01,bonded", "D6AB,00:11:22:33:44:02");
        phone.run("tap BTN_SCAN");
        String screen = phone.run("tap BTN_GET_BOND_DEV");
        assertTrue(screen.contains("row 0: D6AA 00:11:22:33:44:01"));
        assertFalse(screen.contains("D6AB"));
    }

    @Test
    public void clearEmptiesTheList() throws Exception {
        Phone phone = chosen(300, "D6AA,00:11:22:33:44:01");
        assertTrue(phone.run("tap BTN_SCAN").contains("row 0"));
        assertFalse(phone.run("tap BTN_CLEAR").contains("row 0"));
    }

    @Test
    public void settingsShowDefaultsAndAreSavedAndApplied() throws Exception {
        Phone phone = new Phone();
        String screen = phone.run("tap BTN_OTA_SETTING");
        for (String shown : new String[]{"ET_BLE_DEVICE_NAME: D6AA", "ET_UUID_SERVICE: FF00", "ET_UUID_CHARACTERISTICE: FF01",
                "ET_UUID_CHARACTERISTICE2: FF02", "ET_PAYLOAD: 20", "ET_WRITE_DELAY: 10", "ET_WRITE_CHECK_DELAY: 10",
                "spinner: Main firmware", "Filter by device name [off]", "Version check [off]"}) {
            assertTrue(shown, screen.contains(shown));
        }
        phone.run("type ET_PAYLOAD");
        // An empty payload is refused; so is the service UUID "FF0G", which is not hex, and
        // nothing is saved.
        assertTrue(phone.run("tap BTN_CHANGE_SETTING").contains("toast: Setting illegal！"));
        phone.run("type ET_PAYLOAD 20");
        phone.run("type ET_UUID_SERVICE FF0G");
        assertTrue(phone.run("tap BTN_CHANGE_SETTING").contains("toast: Setting illegal！"));
        assertNull(preferences().getString(IPCConstant.PXI_OTA_SERVICE_UUID, null));
        phone.run("type ET_UUID_SERVICE FF00");
        phone.run("type ET_BLE_DEVICE_NAME D6BB");
        phone.run("type ET_PAYLOAD 100");
        phone.run("item spinner 2");
        phone.run("tap SWITCH_FILTER_DEV");
        // The filter switch is applied to the helper at the tap, before the settings are saved.
        assertTrue(helper.isEnableFilterDev());
        assertTrue(phone.run("tap BTN_CHANGE_SETTING").contains("toast: Done"));
        assertEquals("D6BB", preferences().getString(IPCConstant.PXI_OTA_DEVICE_NAME, null));
        assertEquals(2, helper.getOtaTarget());
        // The payload is cleared here so that the 100 seen after going back can only come from the
        // saved settings being read again.
        helper.setPayloadSize(0);
        assertTrue(phone.run("back").startsWith("== MainActivity"));
        assertEquals(100, helper.getPayloadSize());
    }

    @Test
    public void oldFlowUpdateLeavesTheImageOnTheDevice() throws Exception {
        // A 60 ms write delay slows the transfer; chosen keeps this value, because it only writes
        // its default of 0 when none is set.
        preferences().edit().putString(IPCConstant.PXI_OTA_WRITE_DELAY, "60").commit();
        // 5000 bytes need two 4096-byte blocks.
        Phone phone = chosen(5000, "D6AA,00:11:22:33:44:01");
        phone.run("tap BTN_SCAN");
        assertTrue(phone.run("item LIST_VIEW_BLE_DEV 0").contains("toast: OTA start"));
        until(phone, "PXI BLE OTA Done");
        assertFalse(phone.screen().contains("TV_TIME_COUNTER_INFO: \n"));
        assertArrayEquals(helper.getSourceFile(), phone.devices.get(0).firmware());
        assertEquals("1_0_1", phone.devices.get(0).version());
    }

    @Test
    public void newFlowUpdateResumesAtTheBlocksTheDeviceHolds() throws Exception {
        // The first run fails with write status 3 and leaves no firmware on the device. The second
        // run starts from the offset the device reports, which is 1 here, and completes the image.
        Phone phone = chosen(5000, "D6AA,00:11:22:33:44:01,new,refuse=26");
        phone.run("tap BTN_SCAN");
        phone.run("item LIST_VIEW_BLE_DEV 0");
        until(phone, "Characteristic Write Fail: 3");
        assertNull(phone.devices.get(0).firmware());
        phone.run("item LIST_VIEW_BLE_DEV 0");
        until(phone, "PXI BLE OTA Done");
        assertEquals(1, IPCConstant.offset);
        assertArrayEquals(helper.getSourceFile(), phone.devices.get(0).firmware());
    }

    @Test
    public void refusedWriteDisconnectsAndABadUpgradeStatusFails() throws Exception {
        // One block; its byte is garbled, the create for its retransmit refused, and the device
        // keeps the bad block, so the resumed transfer goes straight to a failing upgrade.
        Phone phone = chosen(3000, "D6AA,00:11:22:33:44:01,new,lose=0,refuse=19");
        phone.run("tap BTN_SCAN");
        phone.run("item LIST_VIEW_BLE_DEV 0");
        until(phone, "Characteristic Write Fail: 3");
        // After the failure, the timer text must not change over 1.2 s of phone time, which shows
        // the count was stopped; scanning is off and the row is kept.
        String timer = timer(phone.screen());
        String screen = phone.run("wait 1.2");
        assertEquals(timer, timer(screen));
        assertTrue(screen.contains("BTN_SCAN: IDLE [off]"));
        assertTrue(screen.contains("row 0: D6AA"));
        phone.run("item LIST_VIEW_BLE_DEV 0");
        // The retry ends in the upgrade failure text followed by 255, the status that upgrade()
        // appends when the upgrade does not succeed.
        until(phone, IPCConstant.PXI_OTA_FAILURE_TEXT_OTA_FW_UPGRADE + 255);
        assertNull(phone.devices.get(0).firmware());
    }

    @Test
    public void checksumMismatchFailsTheOldFlowAndIsRetransmittedInTheNewFlow() throws Exception {
        // Both devices corrupt a block. The new-flow device gets it sent again and finishes; the
        // old-flow device fails with the write error text and keeps no firmware.
        Phone phone = chosen(5000, "D6AA,00:11:22:33:44:01,new,lose=1", "D6AB,00:11:22:33:44:02,lose=1,classic");
        phone.run("tap BTN_SCAN");
        phone.run("item LIST_VIEW_BLE_DEV 0");
        until(phone, "PXI BLE OTA Done");
        assertArrayEquals(helper.getSourceFile(), phone.devices.get(0).firmware());
        phone.run("item LIST_VIEW_BLE_DEV 1");
        until(phone, IPCConstant.PXI_OTA_FAILURE_TEXT_WRITE_ERROR);
        assertNull(phone.devices.get(1).firmware());
    }

    @Test
    public void versionCheckRestartsAnApplicationAndHoldsBackTheSameVersion() throws Exception {
        preferences().edit().putBoolean(IPCConstant.PXI_OTA_IS_ENABLE_VERSION_CHECK, true).commit();
        // The first device runs in application mode with an older version and must restart and
        // take the file. The second already has 1_0_1, so its update is held back with the
        // same-version message.
        Phone phone = chosen(5000, "D6AA,00:11:22:33:44:01,new,app,version=1_0_0", "D6AB,00:11:22:33:44:02,new,version=1_0_1,classic");
        phone.run("tap BTN_SCAN");
        phone.run("item LIST_VIEW_BLE_DEV 0");
        until(phone, "PXI BLE OTA Done");
        // After the restart, IPCConstant.address is expected to hold the first device's address.
        assertEquals("00:11:22:33:44:01", IPCConstant.address);
        assertEquals("1_0_1", phone.devices.get(0).version());
        assertArrayEquals(helper.getSourceFile(), phone.devices.get(0).firmware());
        phone.run("item LIST_VIEW_BLE_DEV 1");
        until(phone, "Device already has version 1_0_1");
        assertNull(phone.devices.get(1).firmware());
    }

    @Test
    public void tappingADeviceDuringARetransmitPausesTheFlow() throws Exception {
        // A 40 ms write delay keeps the retransmit going long enough for the second tap to land
        // during it.
        preferences().edit().putString(IPCConstant.PXI_OTA_WRITE_DELAY, "40").commit();
        Phone phone = chosen(5000, "D6AA,00:11:22:33:44:01,new,lose=0");
        phone.run("tap BTN_SCAN");
        phone.run("item LIST_VIEW_BLE_DEV 0");
        until(phone, () -> IPCConstant.ota_retransmit);
        assertTrue(phone.run("item LIST_VIEW_BLE_DEV 0").contains("OTA flow Pause"));
        phone.run("wait 1");
        // One second after the pause, ota_retransmit is back to false, the device holds no
        // firmware and no done text is shown.
        assertFalse(IPCConstant.ota_retransmit);
        assertNull(phone.devices.get(0).firmware());
        assertFalse(phone.screen().contains("PXI BLE OTA Done"));
    }

    @Test
    public void exitEndsTheProcess() throws Exception {
        Phone phone = new Phone();
        SecurityManager before = System.getSecurityManager();
        // The SecurityManager allows every permission but turns System.exit into an exception that
        // carries the status. It is restored in the finally block so later tests are not affected.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            phone.run("tap BTN_EXIT");
            fail("the process went on");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** A phone whose app has a firmware file of the given size chosen, with fast transfers. */
    private Phone chosen(int size, String... devices) throws Exception {
        SharedPreferences preferences = preferences();
        // The payload is set to 200 for fast transfers; a write delay saved earlier by the test is
        // kept, and 0 is used otherwise.
        preferences.edit().putString(IPCConstant.PXI_OTA_PAYLOAD_SIZE, "200")
                .putString(IPCConstant.PXI_OTA_WRITE_DELAY, preferences.getString(IPCConstant.PXI_OTA_WRITE_DELAY, "0")).commit();
        Phone phone = new Phone(devices);
        phone.run("tap BTN_FILE_OPEN");
        phone.run("file " + file("D6AA_OTA_1_0_1.o", firmware(size)));
        return phone;
    }

    private static void until(Phone phone, String shown) throws Exception {
        until(phone, () -> phone.screen().contains(shown));
    }

    private static void until(Phone phone, BooleanSupplier condition) throws Exception {
        // Waits at most 300 steps of 0.02 s, which is 6 s of phone time, then fails with the
        // screen as the message.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            phone.run("wait 0.02");
        }
        assertTrue(phone.screen(), condition.getAsBoolean());
    }

    private static String timer(String screen) {
        // (?s) lets .* cross line ends, so only the rest of the TV_TIME_COUNTER_INFO line is kept.
        return screen.replaceAll("(?s).*TV_TIME_COUNTER_INFO: ([^\n]*).*", "$1");
    }

    private static SharedPreferences preferences() {
        // These are the same preferences the app reads under IPCConstant.PXI_BLE_CONFIG.
        return RuntimeEnvironment.getApplication().getSharedPreferences(IPCConstant.PXI_BLE_CONFIG, Context.MODE_PRIVATE);
    }

    private static String file(String name, byte[] content) throws Exception {
        // A fresh temporary directory keeps the exact file name, which the app reads the version
        // from.
        File file = new File(Files.createTempDirectory("fw").toFile(), name);
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    static byte[] firmware(int size) {
        byte[] firmware = new byte[size];
        for (int i = 0; i < size; i++) {
            // The i / 256 term shifts the pattern every 256 bytes; for example, i = 300 gives 2100
            // + 1 = 2101, stored as byte 53.
            firmware[i] = (byte) (i * 7 + i / 256);
        }
        return firmware;
    }

    static int sum(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) {
            // Bytes are added as unsigned values and only the low 16 bits are kept; for example,
            // {0xFF, 0x01} sums to 256.
            sum += b & 0xff;
        }
        return sum & 0xffff;
    }
}
