/*
 * Handles the GATT callbacks for one connection and drives the OTA sequence from them. After a
 * connect it starts service discovery. onServicesDiscovered finds the configured OTA service and
 * characteristics, hands them to the PxiBleOTAexecuter and requests a 512-byte MTU. onMtuChanged
 * then posts the transfer work to a private HandlerThread, so that the long-running task does not
 * block the callback thread. Device notifications and read/write statuses come back as IPCConstant
 * static flags and executer setters, which the transfer code reads. UI changes are sent as
 * Messages to uiHadler, so setUIhadler must be called before connecting, or the first callback
 * that sends a message will fail.
 */
package com.example.jackhsueh.ble_ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.List;

public class BleStateHandler extends BluetoothGattCallback {

    private final String TAG = "BleStateHandler";
    private long id;
    private Handler uiHadler;
    private HandlerThread handlerThread;
    private Handler workHandler;
    private BluetoothGatt bluetoothGatt;
    private PxiBleOTAexecuter pxiBleOTAexecuter;
    private Context context;

    /**
     * Starts this instance's own worker thread at construction. That thread is quit on disconnect,
     * so the instance serves a single connection.
     */
    public BleStateHandler(long id) {
        this.id = id;

        handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();

        workHandler = new Handler(handlerThread.getLooper());

        pxiBleOTAexecuter = new PxiBleOTAexecuter();
    }

    public void setUIhadler(Handler uiHadler) {
        this.uiHadler = uiHadler;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        Log.d(TAG, "onCharacteristicChanged");

        byte[] rdata = characteristic.getValue();
        int valA = 0;

        // The first byte of the notification is the command opcode it answers. Any opcode other
        // than these three is ignored.
        switch (rdata[0]){
            case IPCConstant.CMD_FW_WRITE:
                // The CRC arrives as two bytes, low byte first, in the last two positions. For
                // example, {0x17, 0x34, 0x12} gives 0x1234. In the 4-byte form, byte 1 is skipped.
                // For any other length the old crc is kept, but notify_prn is still set.
                if(rdata.length == 3){
                    valA = rdata[1]&0xff;
                    IPCConstant.crc = ((rdata[2]&0xff)<<8) | valA;
                }else if(rdata.length == 4){
                    valA = rdata[2]&0xff;
                    IPCConstant.crc = ((rdata[3]&0xff)<<8) | valA;
                }

                IPCConstant.notify_prn = true;
                Log.d(TAG, "notify_prn");
                break;

            case IPCConstant.CMD_FW_UPGRADE:
                // The 4-byte form counts as success only when byte 1 is zero, while the 3-byte
                // form always counts as success. notify_upgrade is set in every case, so a reply
                // is signalled even when the upgrade failed.
                if (rdata.length == 4 && rdata[1]==0){
                    IPCConstant.notify_upgrade_success = true;
                }
                if (rdata.length == 3) {
                    IPCConstant.notify_upgrade_success = true;
                }
                IPCConstant.notify_upgrade = true;
                Log.d(TAG, "notify_upgrade");
                break;

            case IPCConstant.CMD_FW_CREATE:
                IPCConstant.notify_obj_create = true;
                Log.d(TAG, "notify_obj_create");
                break;
        }

    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        //connected
        if (newState == BluetoothProfile.STATE_CONNECTED) {

            Log.d(TAG, "STATE_CONNECTED "+this.id);

            updateInfoLineTitle(IPCConstant.UI_BLE_STATUS_TEXT_CONNECTED);

            // The connection continues in onServicesDiscovered once discovery finishes.
            gatt.discoverServices();
        }

        //disconnected
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.d(TAG, "STATE_DISCONNECTED "+this.id);

            // The reconnect flag chooses the path. Without it the GATT is closed and the scan
            // button is reset. With it the device address is saved so the UI can reconnect to the
            // same device.
            if(!IPCConstant.reconnect){
                gatt.close();
                uiHadler.sendEmptyMessage(IPCConstant.UI_CMD_SCAN_BTN_UNCHECK);
            }else{
                IPCConstant.address = gatt.getDevice().getAddress();
                uiHadler.sendEmptyMessage(IPCConstant.UI_CMD_RECONNECT);
            }

            // Stop the running task, its worker thread and the transfer timer whichever path was
            // taken (a reconnect makes a new handler), and allow the OTA handler to be added again.
            pxiBleOTAexecuter.setCheckStopTask(true);
            handlerThread.quitSafely();

            IPCConstant.ota_handler_add = false;


            pxiBleOTAexecuter.stoptCountTransimitTime();

            uiHadler.sendEmptyMessage(IPCConstant.UI_CMD_DEVICE_CLICK_RESPONSED);
        }

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        List<BluetoothGattService> services = gatt.getServices();

        for (BluetoothGattService gattService:services) {

            Log.d(TAG, gattService.getUuid().toString());

            // Only the first service that matches the configured UUID is examined, because of the
            // break below. OTA_New_Flow is reset here and becomes true only if the retransmit
            // characteristic is present, and that choice decides between task2 and task later.
            if (PxiBleOTAhelper.getInstance().getOTA128bitServiceUUID().equals(gattService.getUuid())){

                    Log.d(TAG, "Find Service : "+gattService.getUuid());
                    IPCConstant.OTA_New_Flow = false;

                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic checkCharact:gattCharacteristics) {

                        Log.d(TAG, "Character UUID : "+checkCharact.getUuid());

                        if (PxiBleOTAhelper.getInstance().getOTA128bitReadWriteUUID().equals(checkCharact.getUuid())){

                            pxiBleOTAexecuter.setPxiOTAReadWritecharacteristic (checkCharact);
                            pxiBleOTAexecuter.setOTAgatt(gatt);
                            pxiBleOTAexecuter.setUIhandler(uiHadler);

                            Log.d(TAG, "Find Characteristics");

                            updateInfoLineTitle(IPCConstant.UI_BLE_STATUS_TEXT_FIND_SERVICE);

                            uiHadler.sendEmptyMessage(IPCConstant.UI_CMD_SCAN_BTN_UNCHECK);

                            // The result of this request arrives in onMtuChanged. The flag set
                            // next tells that callback that this MTU change should start the
                            // transfer.
                            gatt.requestMtu(512);

                            IPCConstant.ota_trigger_mtu_req = true;


                        }else if (PxiBleOTAhelper.getInstance().getOTA128bitRetransmitUUID().equals(checkCharact.getUuid())){

                                pxiBleOTAexecuter.setPxiOTARetransmitcharacteristic(checkCharact);
                                pxiBleOTAexecuter.setOTAgatt(gatt);

                                Log.d(TAG, "Find Retransmit Characteristics");

                                IPCConstant.OTA_New_Flow = true;
                        }

                    }

                    break;
                }
        }

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        // The status is stored for the executer to check, even on success. Any failure also
        // disconnects, which runs the stop and cleanup path in onConnectionStateChange.
        pxiBleOTAexecuter.setGattReadStatus(status);

        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "read fail" + status);
            updateInfoContentOnUI("Characteristic Read Fail: " + status);
            gatt.disconnect();
        }

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        pxiBleOTAexecuter.setGattWriteStatus(status);

        if(status != BluetoothGatt.GATT_SUCCESS) {

            Log.d(TAG, "write fail"+status);
            updateInfoContentOnUI("Characteristic Write Fail: "+status);
            gatt.disconnect();

        }

    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        Log.d(TAG, "onMtuChanged:"+mtu);

        // The steps run in order: clear notify_prn, handle the retransmit characteristic, then
        // check the version. If reconnect is set, the run stops before the timer starts. On the
        // new flow, task2 runs only when the spec check passed. On the old flow, task runs with no
        // such check.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                IPCConstant.notify_prn = false;
                pxiBleOTAexecuter.OTARetransmit();
                pxiBleOTAexecuter.ota_version_check();

                if(IPCConstant.reconnect){
                    return;
                }

                pxiBleOTAexecuter.startCountTransimitTime();
                if(IPCConstant.OTA_New_Flow){
                    if(IPCConstant.spec_check_result == IPCConstant.OTA_SPEC_CHECK_OK){
                        pxiBleOTAexecuter.task2();
                    }
                }
                else{
                    pxiBleOTAexecuter.task();
                }
            }
        };

        // A pending retransmit makes this MTU change stop the running loop instead of starting a
        // new one. Otherwise work starts only after the requestMtu issued in onServicesDiscovered.
        // Clearing the trigger means a later MTU change cannot start a second run.
        if (IPCConstant.ota_retransmit){
            IPCConstant.ota_retransmit = false;
            IPCConstant.ota_exit_loop = true;
            pxiBleOTAexecuter.setCheckStopTask(true);
        }else{
            if (IPCConstant.ota_trigger_mtu_req){
                workHandler.post(runnable);
                IPCConstant.ota_trigger_mtu_req = false;
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        Log.d(TAG, "onDescriptorWrite" +status);
        // Acts as a one-way latch: the first descriptor write sets it, whatever the status, and
        // this callback never clears it.
        if (!IPCConstant.descriptor_write_done) {
            IPCConstant.descriptor_write_done = true;
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
    }

    /**
     * Each helper wraps the text in a Message with the matching UI command code as what and the
     * text as obj, and sends it to uiHadler.
     */
    private void updateInfoLineTitle (String msg) {
        Message msg_status_update = new Message();
        msg_status_update.what = IPCConstant.UI_CMD_UPDATE_OTA_STEP;
        msg_status_update.obj = msg;
        uiHadler.sendMessage(msg_status_update);
    }

    private void updateInfoContentOnUI (String msg) {
        Message msg_error_update = new Message();
        msg_error_update.what = IPCConstant.UI_CMD_UPDATE_ERROR_MSG;
        msg_error_update.obj = msg;
        uiHadler.sendMessage(msg_error_update);
    }

    private void updateInfoTimerCountOnUI (String msg) {
        Message msg_timer_count_update = new Message();
        msg_timer_count_update.what = IPCConstant.UI_CMD_UPDATE_TIMER_COUNTE;
        msg_timer_count_update.obj = msg;
        uiHadler.sendMessage(msg_timer_count_update);
    }

}
