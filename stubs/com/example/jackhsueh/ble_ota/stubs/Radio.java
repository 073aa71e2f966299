/*
 * Stand-in for the phone's Bluetooth radio: puts the OTA devices in range into Robolectric's
 * Bluetooth shadows. The adapter is on; LE devices are the scanner's results, delivered when the
 * app starts a scan; classic devices are announced with ACTION_FOUND while discovery runs; bonded
 * devices are the adapter's bonded set; connectGatt reaches the device.
 */
package com.example.jackhsueh.ble_ota.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Radio {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final List<OtaDevice> devices;
    private boolean announced;

    public Radio(List<OtaDevice> devices) {
        this.devices = devices;
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (OtaDevice device : devices) {
            BluetoothDevice remote = adapter.getRemoteDevice(device.address);
            device.attach(remote);
            if (device.bonded) {
                bonded.add(remote);
            }
            if (!device.classic) {
                shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(remote, null, -50, 0));
            }
        }
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** Announces the classic devices once each time discovery starts. */
    public void listen(Context context) {
        if (adapter.isDiscovering() && !announced) {
            for (OtaDevice device : devices) {
                if (device.classic) {
                    context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(device.address)));
                }
            }
        }
        announced = adapter.isDiscovering();
    }
}
