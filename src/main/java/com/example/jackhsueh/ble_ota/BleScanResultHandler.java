/*
 * Collects BLE scan results into the device list shown by a list adapter. Each named result goes
 * into a map keyed by the advertised name, and the adapter's data is then rebuilt from the map's
 * values. When the shared helper's filter is on, only names that match the configured OTA device
 * name (ignoring case) are kept. setBleDevListViewAdapter has to be called before any named result
 * arrives, because onScanResult uses the adapter directly. Batch results and scan failures are
 * only logged.
 */
package com.example.jackhsueh.ble_ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

public class BleScanResultHandler extends ScanCallback {

    private final String TAG = "BleScanResultHandler";
    private BleDevListViewAdapter bleDevListViewAdapter;
    /**
     * Keyed by device name, so two devices that advertise the same name end up as one entry, and
     * the later result replaces the earlier one.
     */
    private HashMap<String, BluetoothDevice> bluetoothDeviceMap = new HashMap<>();

    public void setBleDevListViewAdapter(BleDevListViewAdapter adapter) {
        this.bleDevListViewAdapter = adapter;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);

        BluetoothDevice ble_dev = result.getDevice();

        // A result without a name is dropped here, so unnamed devices never reach the map or the
        // list.
        if (ble_dev!=null && ble_dev.getName()!=null) {

            Log.d(TAG, "discover:" + ble_dev.getName());

            if (PxiBleOTAhelper.getInstance().isEnableFilterDev()) {
                if (ble_dev.getName().equalsIgnoreCase(PxiBleOTAhelper.getInstance().getOtaDeviceName())) {
                    bluetoothDeviceMap.put( result.getDevice().getName() , result.getDevice());
                    // Clearing the list and refilling it from the map leaves one list row per
                    // distinct name, so a device seen again does not add a duplicate row.
                    bleDevListViewAdapter.getDataSource().clear();
                    for (BluetoothDevice device : bluetoothDeviceMap.values()) {
                        bleDevListViewAdapter.getDataSource().add(device);
                        bleDevListViewAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                bluetoothDeviceMap.put( result.getDevice().getName() , result.getDevice());
                bleDevListViewAdapter.getDataSource().clear();
                for (BluetoothDevice device : bluetoothDeviceMap.values()) {
                    bleDevListViewAdapter.getDataSource().add(device);
                    bleDevListViewAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        Log.d(TAG, "onScanFailed:"+errorCode);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);

        Log.d(TAG, "onBatchScanResults:");
        for (ScanResult result:results) {
            if (result.getDevice().getName()!=null)
                Log.d(TAG, result.getDevice().getName());
        }

    }
}
