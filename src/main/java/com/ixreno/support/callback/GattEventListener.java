/*
 * Receives BleGattCallback's events; a connect failure and a disconnection are told apart by
 * whether the gatt had connected.
 */
package com.ixreno.support.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public interface GattEventListener {
    void onConnectSuccess();

    void onConnectFail();

    void onDisconnected();

    void onServicesDiscovered();

    void onDescriptorWrite();

    void onReadRssi(int rssi, int status);

    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);
}
