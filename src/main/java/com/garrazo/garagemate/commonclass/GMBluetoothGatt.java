/*
 * Keeps the Bluetooth adapter, manager, GATT connection and legacy LE scan callback in static
 * fields, so every screen shares one set. initLeScanCallback() creates an empty device map and a
 * callback that adds each GM-named device it sees during a scan. getScannedDevices() returns that
 * same map, and clearScannedDevices() empties it. The map is null until initLeScanCallback() has
 * run.
 */
package com.garrazo.garagemate.commonclass;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.util.SparseArray;

public class GMBluetoothGatt {

    public static BluetoothAdapter mBluetoothAdapter;
    public static BluetoothManager manager;
    public static BluetoothGatt mBluetoothGatt;
    public static BluetoothAdapter.LeScanCallback mLeScanCallback; // API < 21

    /**
     * Devices are keyed by BluetoothDevice.hashCode(), which comes from the hardware address. A
     * repeated advertisement from the same receiver therefore replaces its entry with the latest
     * rssi and scan record instead of adding a duplicate.
     */
    public static SparseArray<GMBluetoothDevice> mDevices; // this is the list of saved advertiser info responses

    /**
     * Each call replaces both the map and the callback. Because a callback reads the static
     * mDevices field when it runs, even an older callback writes into the newest map.
     */
    public static void initLeScanCallback() {
        mDevices = new SparseArray<GMBluetoothDevice>();
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi,
                                 final byte[] scanRecord) {
                // keep only receivers whose name is "GM" followed by five characters
                if (device.getName() != null && device.getName().length() == Constant.GM_LENGTH && device.getName().substring(0,2).equals(Constant.GM_PREFIX)) {
                    mDevices.put(device.hashCode(), new GMBluetoothDevice(device, rssi, scanRecord));
                }
            }
        };

    }

    /**
     * This returns the live map rather than a copy, so later scan results and
     * clearScannedDevices() are visible to whoever holds it.
     */
    public static SparseArray<GMBluetoothDevice> getScannedDevices() {
        return mDevices;
    }

    public static void clearScannedDevices() {
        // The null check means a clear requested before initLeScanCallback() does nothing.
        if (mDevices!= null) {
            mDevices.clear();
        }
    }
}
