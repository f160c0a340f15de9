package com.garrazo.garagemate.commonclass;

import android.bluetooth.BluetoothDevice;

/**
 * A receiver seen in a scan, with the signal strength and the advertisement it sent.
 */
public class GMBluetoothDevice {

    private BluetoothDevice device;
    private int rssi;
    private byte[] scanRecord;

    public GMBluetoothDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
