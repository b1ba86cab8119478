/*
 * Registered with BluetoothModule.setUgeeInterface; without it, the tests expect flash and storage
 * replies to arrive as connect type 8.
 */
package com.ugee.pentabletinterfacelibrary;

import android.bluetooth.BluetoothDevice;

/**
 * Implemented by the library's caller: tablets found by a scan and the tablet's flash replies.
 */
public interface IUgeeBleInterface {
    void onGetBleDevice(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onGetBleStorage(String data);

    void onGetBleFlashFlag(boolean success);
}
