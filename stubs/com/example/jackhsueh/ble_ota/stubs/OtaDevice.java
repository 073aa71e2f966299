/*
 * Stand-in for the OTA device, a BLE peripheral (not a rebuilt firmware): the device side of the
 * OTA protocol over Robolectric's BluetoothGatt shadow. It serves service FF00 with
 * the read/write characteristic FF01 and, for a new-flow device, FF02, answers every frame from
 * what it has received, and delivers every GATT callback from its own thread, never inside the
 * app's call. Options: new flow, application mode (asks for a restart until {0x29}), its version,
 * refuse the Nth write, garble one byte of block N once.
 */
package com.example.jackhsueh.ble_ota.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Connecting swaps the shadow's callback for a Link, so each app call is turned into device work
 * on the single radio thread. A write is counted and applied under the device's lock; the app then
 * gets the write status, followed by any notification. Notifications are sent only while
 * notifications are enabled on FF01 on a live connection. A read hands out the one pending answer
 * and clears it, so a second read, or a read with no answer waiting, fails with
 * GATT_READ_NOT_PERMITTED. Checksums are the low 16 bits of the byte sum of the received image.
 */
public class OtaDevice {
    private static final int BLOCK = 4096;
    private static final int MAX_MTU = 517;
    private static final byte LOADER_MODE = 0x00, APPLICATION_MODE = 0x04, UPGRADE_GOOD = 0, UPGRADE_BAD = (byte) 0xFF;
    private static final UUID CCCD = uuid("2902");

    final String name, address;
    boolean newFlow, applicationMode, bonded, classic;
    int refuseWrite, loseBlock = -1;
    private String version = "0";
    private final Executor radioThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "OtaDevice");
        thread.setDaemon(true);
        return thread;
    });

    private int writes;
    private byte[] image = new byte[0], firmware, answer;
    private int received, checksum, block, blockLength, blockReceived, heldBlocks;
    private String newVersion;
    private boolean newFlowTransfer;

    /** NAME,ADDRESS[,new][,app][,version=V][,bonded][,classic][,refuse=N][,lose=N] */
    public OtaDevice(String spec) {
        String[] parts = spec.split(",");
        name = parts[0];
        address = parts[1];
        for (String option : Arrays.asList(parts).subList(2, parts.length)) {
            String[] pair = option.split("=", 2);
            switch (pair[0]) {
                case "new": newFlow = true; break;
                case "app": applicationMode = true; break;
                case "bonded": bonded = true; break;
                case "classic": classic = true; break;
                case "version": version = pair[1]; break;
                case "refuse": refuseWrite = Integer.parseInt(pair[1]); break;
                case "lose": loseBlock = Integer.parseInt(pair[1]); break;
                default: throw new IllegalArgumentException("unknown device option " + option);
            }
        }
    }

    /** The image of the last good upgrade, or null. */
    public synchronized byte[] firmware() {
        return firmware;
    }

    public synchronized String version() {
        return version;
    }

    /** Lets the app's connectGatt to this device reach it. */
    void attach(BluetoothDevice device) {
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
    }

    private void connect(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(uuid("FF00"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic readWrite = characteristic("FF01");
        service.addCharacteristic(readWrite);
        shadowOf(gatt).allowCharacteristicNotification(readWrite);
        if (newFlow) {
            BluetoothGattCharacteristic retransmit = characteristic("FF02");
            service.addCharacteristic(retransmit);
            shadowOf(gatt).allowCharacteristicNotification(retransmit);
        }
        shadowOf(gatt).addDiscoverableService(service);
        Link link = new Link(gatt, shadowOf(gatt).getGattCallback());
        shadowOf(gatt).setGattCallback(link);
        radioThread.execute(() -> shadowOf(gatt).notifyConnection(address));
    }

    /**
     * Sits between the shadow and the app's callback: the shadow calls it inside the app's call,
     * and it hands each event to the device's thread.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        volatile boolean connected, notifying;
        volatile int mtu = 23;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            notifying &= connected;
            radioThread.execute(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            radioThread.execute(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            this.mtu = Math.min(mtu, MAX_MTU);
            radioThread.execute(() -> app.onMtuChanged(g, this.mtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean ff01 = descriptor.getCharacteristic().getUuid().equals(uuid("FF01"));
            radioThread.execute(() -> {
                if (ff01) {
                    notifying = enable && connected;
                }
                app.onDescriptorWrite(g, descriptor, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            radioThread.execute(() -> receive(this, characteristic, frame));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            radioThread.execute(() -> {
                byte[] reply = takeAnswer();
                if (reply != null) {
                    characteristic.setValue(reply);
                }
                app.onCharacteristicRead(g, characteristic, reply == null ? BluetoothGatt.GATT_READ_NOT_PERMITTED : BluetoothGatt.GATT_SUCCESS);
            });
        }
    }

    private synchronized byte[] takeAnswer() {
        byte[] reply = answer;
        answer = null;
        return reply;
    }

    private void receive(Link link, BluetoothGattCharacteristic characteristic, byte[] frame) {
        if (!link.connected) {
            return;
        }
        byte[] notification;
        synchronized (this) {
            // An old-flow device does not know the new flow's INIT NEW and CREATE.
            if (++writes == refuseWrite || !newFlow && (frame[0] == 0x27 || frame[0] == 0x25)) {
                link.app.onCharacteristicWrite(link.gatt, characteristic, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
                return;
            }
            notification = handle(frame, link);
        }
        link.app.onCharacteristicWrite(link.gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        if (frame[0] == 0x29) {
            shadowOf(link.gatt).notifyDisconnection(address);
        } else if (notification != null && link.notifying) {
            BluetoothGattCharacteristic changed = characteristic("FF01");
            changed.setValue(notification);
            link.app.onCharacteristicChanged(link.gatt, changed);
        }
    }

    /** Applies one frame; returns the notification it causes, if any. */
    private byte[] handle(byte[] frame, Link link) {
        ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        byte command = in.get();
        switch (command) {
            case 0x23: // GET INFO
                answer = frame(2 + version.length()).put(command).put(applicationMode ? APPLICATION_MODE : LOADER_MODE)
                        .put(version.getBytes(StandardCharsets.US_ASCII)).array();
                return null;
            case 0x29: // restart into the loader
                applicationMode = false;
                return null;
            case 0x10: // INIT
                newFlowTransfer = false;
                return null;
            case 0x24: // GET MTU
                answer = frame(3).put(command).putShort((short) link.mtu).array();
                return null;
            case 0x16: // FLASH ERASE
                image = new byte[in.getInt()];
                received = 0;
                return null;
            case 0x11: // SET FW INFO
                in.getInt();
                checksum = in.getShort() & 0xffff;
                newVersion = rest(in);
                return null;
            case 0x27: { // INIT NEW
                in.get();
                int size = in.getInt();
                int newChecksum = in.getShort() & 0xffff;
                String initVersion = rest(in);
                if (!newFlowTransfer || size != image.length || newChecksum != checksum || !initVersion.equals(newVersion)) {
                    image = new byte[size];
                    heldBlocks = 0;
                }
                newFlowTransfer = true;
                checksum = newChecksum;
                newVersion = initVersion;
                answer = frame(5).put(command).putShort((short) BLOCK).putShort((short) heldBlocks).array();
                return null;
            }
            case 0x25: // CREATE: a partial block is dropped
                block = in.getShort() & 0xffff;
                blockLength = in.getShort() & 0xffff;
                blockReceived = 0;
                return frame(3).put(command).putShort((short) block).array();
            case 0x17: { // data
                int count = in.get() & 0xff;
                int position = newFlowTransfer ? block * BLOCK + blockReceived : received;
                for (int i = 0; i < count; i++) {
                    byte data = in.get();
                    if ((position + i) / BLOCK == loseBlock) {
                        data = (byte) ~data;
                        loseBlock = -1;
                    }
                    image[position + i] = data;
                }
                if (newFlowTransfer) {
                    blockReceived += count;
                    if (blockReceived < blockLength) {
                        return null;
                    }
                    heldBlocks = block + 1;
                    return frame(4).put(command).put((byte) block).putShort(sum(block * BLOCK + blockLength)).array();
                }
                received += count;
                return received % BLOCK == 0 || received == image.length
                        ? frame(3).put(command).putShort(sum(received)).array() : null;
            }
            case 0x18: { // UPGRADE
                short sum = sum(image.length);
                boolean good = (sum & 0xffff) == checksum;
                if (good) {
                    firmware = image.clone();
                    version = newVersion;
                    heldBlocks = 0;
                }
                return frame(4).put(command).put(good ? UPGRADE_GOOD : UPGRADE_BAD).putShort(sum).array();
            }
            default: // CONNECTION UPDATE and the rest: accepted
                return null;
        }
    }

    private short sum(int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += image[i] & 0xff;
        }
        return (short) sum;
    }

    private static String rest(ByteBuffer in) {
        byte[] bytes = new byte[in.remaining()];
        in.get(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private static ByteBuffer frame(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static BluetoothGattCharacteristic characteristic(String id) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(id),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }
}
