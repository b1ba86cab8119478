/*
 * Adapts Android's GATT callbacks onto the GattEventListener given at construction. Only
 * connection state needs logic: connectedGatt remembers which gatt last reached STATE_CONNECTED,
 * so a later non-connected event can tell a lost link from a failed attempt. All other events pass
 * straight through.
 */
package com.ixreno.support.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.ixreno.support.callback.GattEventListener;

/**
 * Turns the GATT's events into a GattEventListener. A GATT that loses a connected link is
 * disconnected; one that loses it before connecting failed to connect.
 */
public class BleGattCallback extends BluetoothGattCallback {
    private final GattEventListener listener;
    /**
     * Set on each successful connection and cleared on that gatt's first non-connected event, so
     * onDisconnected fires once per link; a further such event counts as a failed connect.
     */
    private BluetoothGatt connectedGatt;

    public BleGattCallback(GattEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            connectedGatt = gatt;
            listener.onConnectSuccess();
        } else if (gatt == connectedGatt) {
            connectedGatt = null;
            listener.onDisconnected();
        } else {
            listener.onConnectFail();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A discovery with any other status reaches no one, while onDescriptorWrite forwards
        // whatever its status.
        if (status == BluetoothGatt.GATT_SUCCESS) listener.onServicesDiscovered();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        listener.onDescriptorWrite();
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        listener.onReadRssi(rssi, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        listener.onCharacteristicChanged(characteristic);
    }
}
