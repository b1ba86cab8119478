/*
 * Registered through BluetoothModule.setInterfaceUsbBle. The button arrives as a signed byte, so
 * key 0xf0 is -16 unless masked with 0xFF.
 */
package com.ugee.pentabletinterfacelibrary;

/**
 * Implemented by the library's caller: connection states, hard keys, screen size and pen data.
 */
public interface IBleUsbDataReturnInterface {
    void onGetBleUsbConnectType(int type);

    void onGetBleUsbHardKeyBroad(byte button, int x, int y);

    void onGetBleUsbScreenMax(int type, int maxX, int maxY, int flag, short wheel);

    void onGetBleUsbDataReturn(byte button, int x, int y, short wheel);
}
