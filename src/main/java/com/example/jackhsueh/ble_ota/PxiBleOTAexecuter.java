/*
 * Runs the OTA transfer of one connection on BleStateHandler's worker thread. Frames start with
 * an IPCConstant command byte and carry little-endian numbers; they are written to the read/write
 * characteristic, and the task waits for the status handed over by setGattWriteStatus (and by
 * setGattReadStatus for a read) and for the notification flags that BleStateHandler sets in
 * IPCConstant. Every wait polls each writeCheckDelay ms, gives up after WAIT_LIMIT_MS, and ends at
 * once when the task is stopped (disconnect) or IPCConstant.ota_exit_loop is set (pause). A write
 * or read that the device refuses is shown and disconnected by BleStateHandler, and a stopped task
 * shows nothing more; any other failure shows its PXI_OTA_FAILURE_TEXT_* and the step's status.
 */
package com.example.jackhsueh.ble_ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.function.BooleanSupplier;

class PxiBleOTAexecuter {

    private final String TAG = "PxiBleOTAexecuter";
    private static final String UI_BLE_STATUS_TEXT_OTA_DONE = "PXI BLE OTA Done";
    private static final String UI_OTA_VERSION_TEXT_SAME = "Device already has version ";
    private static final int BLOCK_SIZE = 4096;
    private static final int MAX_RETRANSMIT = 3;
    private static final long WAIT_LIMIT_MS = 5000;
    private static final int NO_ANSWER = -1;

    private final PxiBleOTAhelper helper = PxiBleOTAhelper.getInstance();
    private BluetoothGattCharacteristic readWriteCharacteristic;
    private BluetoothGattCharacteristic retransmitCharacteristic;
    private BluetoothGatt gatt;
    private Handler uiHandler;
    private volatile int gattWriteStatus = NO_ANSWER;
    private volatile int gattReadStatus = NO_ANSWER;
    private volatile boolean checkStopTask = false;
    private volatile Timer transmitTimer;

    public void setPxiOTAReadWritecharacteristic(BluetoothGattCharacteristic characteristic) {
        readWriteCharacteristic = characteristic;
    }

    public void setPxiOTARetransmitcharacteristic(BluetoothGattCharacteristic characteristic) {
        retransmitCharacteristic = characteristic;
    }

    public void setOTAgatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public void setUIhandler(Handler uiHandler) {
        this.uiHandler = uiHandler;
    }

    public void setGattWriteStatus(int status) {
        gattWriteStatus = status;
    }

    public void setGattReadStatus(int status) {
        gattReadStatus = status;
    }

    public void setCheckStopTask(boolean stop) {
        checkStopTask = stop;
    }

    /**
     * Enables notifications on the read/write characteristic, and on the retransmit one where the
     * device has it; the device notifies nothing before this.
     */
    public void OTARetransmit() {
        enableNotification(readWriteCharacteristic);
        if (retransmitCharacteristic != null) {
            enableNotification(retransmitCharacteristic);
        }
    }

    /**
     * With version check on, asks the device for its process and version. A device in application
     * mode is told to restart into its loader (reconnect); one that already has the file's version
     * fails the spec check, so the new flow does not start.
     */
    public void ota_version_check() {
        IPCConstant.reconnect = false;
        IPCConstant.spec_check_result = IPCConstant.OTA_SPEC_CHECK_OK;
        if (!helper.isEnableVersionCheck()
                || request(new byte[]{IPCConstant.CMD_FW_GET_INFO}) != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        byte[] info = readWriteCharacteristic.getValue();
        IPCConstant._ota_process = info[1];
        String version = new String(info, 2, info.length - 2, StandardCharsets.US_ASCII);
        Log.d(TAG, "process " + info[1] + " version " + version);
        if (IPCConstant._ota_process == IPCConstant.OTA_RECONNECT) {
            IPCConstant.reconnect = true;
            write(new byte[]{IPCConstant.CMD_FW_OTA_DISCONNECT});
        } else if (version.equals(helper.getOtaFileVersion())) {
            IPCConstant.spec_check_result = IPCConstant.OTA_FW_IMG_VERSION_ERROR;
            show(IPCConstant.UI_CMD_UPDATE_ERROR_MSG, UI_OTA_VERSION_TEXT_SAME + version);
        }
    }

    public void startCountTransimitTime() {
        transmitTimer = new Timer();
        transmitTimer.scheduleAtFixedRate(new TimerTask() {
            private int seconds = 0;

            @Override
            public void run() {
                show(IPCConstant.UI_CMD_UPDATE_TIMER_COUNTE, String.valueOf(++seconds));
            }
        }, 1000, 1000);
    }

    public void stoptCountTransimitTime() {
        if (transmitTimer != null) {
            transmitTimer.cancel();
        }
    }

    /**
     * Old flow: init, MTU, connection update, erase, firmware info, then the image block by block,
     * each block's checksum compared with the device's, and the upgrade.
     */
    public void task() {
        byte[] image = helper.getSourceFile();
        if (!command(IPCConstant.UI_BLE_STATUS_TEXT_OTA_INIT, IPCConstant.PXI_OTA_FAILURE_TEXT_OTA_INIT,
                new byte[]{IPCConstant.CMD_FW_INIT, (byte) helper.getOtaTarget()})) {
            return;
        }
        show(IPCConstant.UI_CMD_UPDATE_OTA_STEP, IPCConstant.UI_BLE_STATUS_TEXT_OTA_GET_MTU);
        if (!check(request(new byte[]{IPCConstant.CMD_FW_GET_MTU_SIZE}), IPCConstant.PXI_OTA_FAILURE_TEXT_OTA_GET_MTU)) {
            return;
        }
        IPCConstant.mtu_size = littleEndian(readWriteCharacteristic.getValue()).getShort(1);
        if (!command(IPCConstant.UI_BLE_STATUS_TEXT_OTA_CONNECION_UPDATE, IPCConstant.PXI_OTA_FAILURE_TEXT_OTA_CONNECION_UPDATE,
                new byte[]{IPCConstant.CMD_FW_CONN_PARAM_SET})
                || !command(IPCConstant.UI_BLE_STATUS_TEXT_OTA_FLASH_ERASE, IPCConstant.PXI_OTA_FAILURE_TEXT_OTA_FLASH_ERASE,
                littleEndian(new byte[5]).put(IPCConstant.CMD_FW_ERASE).putInt(image.length).array())
                || !command(IPCConstant.UI_BLE_STATUS_TEXT_OTA_SET_FLASH_ADDR, IPCConstant.PXI_OTA_FAILURE_TEXT_OTA_SET_FW_INFO,
                firmwareInfo(IPCConstant.CMD_FW_SET_ADDRESS, image))) {
            return;
        }
        for (short block = 0; block < blockCount(image); block++) {
            if (!check(sendBlock(image, block), IPCConstant.PXI_OTA_FAILURE_TEXT_WRITE_ERROR)) {
                return;
            }
            if (!helper.CheckCRC(block)) {
                fail(IPCConstant.PXI_OTA_FAILURE_TEXT_WRITE_ERROR, IPCConstant.crc);
                return;
            }
        }
        upgrade();
    }

    /**
     * New flow: init with the firmware info, whose answer gives the object size and the number of
     * blocks the device already holds; from there each block is created, sent and checked, and
     * sent again after a new create while its checksum differs.
     */
    public void task2() {
        byte[] image = helper.getSourceFile();
        show(IPCConstant.UI_CMD_UPDATE_OTA_STEP, IPCConstant.UI_BLE_STATUS_TEXT_OTA_INIT);
        if (!check(request(firmwareInfo(IPCConstant.CMD_FW_INIT_NEW, image)), IPCConstant.PXI_OTA_FAILURE_TEXT_OTA_INIT_NEW)) {
            return;
        }
        ByteBuffer answer = littleEndian(readWriteCharacteristic.getValue());
        IPCConstant.max_object_size = answer.getShort(1) & 0xffff;
        IPCConstant.offset = answer.getShort(3);
        for (short block = IPCConstant.offset; block < blockCount(image); block++) {
            boolean passed = false;
            for (int attempt = 0; !passed && attempt <= MAX_RETRANSMIT && !IPCConstant.ota_exit_loop; attempt++) {
                show(IPCConstant.UI_CMD_UPDATE_OTA_STEP, IPCConstant.UI_BLE_STATUS_TEXT_OTA_CREATE);
                int length = Math.min(BLOCK_SIZE, image.length - block * BLOCK_SIZE);
                IPCConstant.notify_obj_create = false;
                int status = write(littleEndian(new byte[5]).put(IPCConstant.CMD_FW_CREATE).putShort(block).putShort((short) length).array());
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    status = waitFor(() -> IPCConstant.notify_obj_create) ? sendBlock(image, block) : NO_ANSWER;
                }
                if (!check(status, IPCConstant.PXI_OTA_FAILURE_TEXT_OTA_FW_WRITE)) {
                    IPCConstant.ota_retransmit = false;
                    return;
                }
                passed = helper.CheckCRC(block);
                IPCConstant.ota_retransmit = !passed;
            }
            IPCConstant.ota_retransmit = false;
            if (!passed) {
                if (IPCConstant.ota_exit_loop) {
                    stoptCountTransimitTime();
                } else {
                    fail(IPCConstant.PXI_OTA_FAILURE_TEXT_OTA_FW_WRITE, IPCConstant.crc);
                }
                return;
            }
        }
        upgrade();
    }

    private void upgrade() {
        IPCConstant.notify_upgrade = false;
        IPCConstant.notify_upgrade_success = false;
        int status = write(new byte[]{IPCConstant.CMD_FW_UPGRADE});
        if (status == BluetoothGatt.GATT_SUCCESS && !waitFor(() -> IPCConstant.notify_upgrade)) {
            status = NO_ANSWER;
        }
        if (!check(status, IPCConstant.PXI_OTA_FAILURE_TEXT_OTA_FW_UPGRADE)) {
            return;
        }
        stoptCountTransimitTime();
        if (IPCConstant.notify_upgrade_success) {
            show(IPCConstant.UI_CMD_UPDATE_OTA_STEP, UI_BLE_STATUS_TEXT_OTA_DONE);
        } else {
            fail(IPCConstant.PXI_OTA_FAILURE_TEXT_OTA_FW_UPGRADE, IPCConstant.RET_FW_CHECKSUM_ERROR & 0xff);
        }
    }

    /**
     * Sends one block in packets {CMD_FW_WRITE, n, n bytes} that never cross the block's end, then
     * waits for the device's checksum notification.
     */
    private int sendBlock(byte[] image, int block) {
        int packetSize = helper.getPayloadSize();
        if (IPCConstant.mtu_size > 3) {
            packetSize = Math.min(packetSize, IPCConstant.mtu_size - 3);
        }
        int end = Math.min(image.length, (block + 1) * BLOCK_SIZE);
        IPCConstant.notify_prn = false;
        for (int position = block * BLOCK_SIZE; position < end; ) {
            int count = Math.min(packetSize - 2, end - position);
            byte[] packet = new byte[count + 2];
            packet[0] = IPCConstant.CMD_FW_WRITE;
            packet[1] = (byte) count;
            System.arraycopy(image, position, packet, 2, count);
            int status = write(packet);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return status;
            }
            position += count;
            sleep(helper.getWriteDelay());
        }
        return waitFor(() -> IPCConstant.notify_prn) ? BluetoothGatt.GATT_SUCCESS : NO_ANSWER;
    }

    private void enableNotification(BluetoothGattCharacteristic characteristic) {
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(UUID.fromString(IPCConstant.CLIENT_CHARACTERISTIC_CONFIGURATION));
        IPCConstant.descriptor_write_done = false;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (gatt.writeDescriptor(descriptor)) {
            waitFor(() -> IPCConstant.descriptor_write_done);
        }
    }

    /**
     * {command, [target,] size32, checksum16, version ASCII}: the target only for INIT NEW.
     */
    private byte[] firmwareInfo(byte command, byte[] image) {
        byte[] version = helper.getOtaFileVersion().getBytes(StandardCharsets.US_ASCII);
        boolean withTarget = command == IPCConstant.CMD_FW_INIT_NEW;
        ByteBuffer frame = littleEndian(new byte[(withTarget ? 8 : 7) + version.length]).put(command);
        if (withTarget) {
            frame.put((byte) helper.getOtaTarget());
        }
        return frame.putInt(image.length).putShort((short) helper.getSourceFileCRC()).put(version).array();
    }

    private boolean command(String step, String failure, byte[] frame) {
        show(IPCConstant.UI_CMD_UPDATE_OTA_STEP, step);
        return check(write(frame), failure);
    }

    /**
     * True for a successful step; otherwise the task ends with the timer stopped, and a step that
     * got no answer in time shows its failure text.
     */
    private boolean check(int status, String failure) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            return true;
        }
        stoptCountTransimitTime();
        if (status == NO_ANSWER && !checkStopTask && !IPCConstant.ota_exit_loop) {
            fail(failure, status);
        }
        return false;
    }

    private void fail(String failure, int status) {
        stoptCountTransimitTime();
        show(IPCConstant.UI_CMD_UPDATE_ERROR_MSG, failure + status);
    }

    private int write(byte[] frame) {
        gattWriteStatus = NO_ANSWER;
        readWriteCharacteristic.setValue(frame);
        if (!checkStopTask && gatt.writeCharacteristic(readWriteCharacteristic)) {
            waitFor(() -> gattWriteStatus != NO_ANSWER);
        }
        return gattWriteStatus;
    }

    /**
     * Writes a frame, then reads the device's answer into the read/write characteristic.
     */
    private int request(byte[] frame) {
        int status = write(frame);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return status;
        }
        gattReadStatus = NO_ANSWER;
        if (gatt.readCharacteristic(readWriteCharacteristic)) {
            waitFor(() -> gattReadStatus != NO_ANSWER);
        }
        return gattReadStatus;
    }

    private boolean waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + WAIT_LIMIT_MS;
        while (!done.getAsBoolean()) {
            if (checkStopTask || IPCConstant.ota_exit_loop || System.currentTimeMillis() > deadline) {
                return false;
            }
            sleep(Math.max(1, helper.getWriteCheckDelay()));
        }
        return true;
    }

    private static int blockCount(byte[] image) {
        return (image.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
    }

    private static ByteBuffer littleEndian(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void show(int what, String text) {
        uiHandler.obtainMessage(what, text).sendToTarget();
    }
}
