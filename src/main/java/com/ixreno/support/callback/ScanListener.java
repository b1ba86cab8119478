/*
 * Passed to BluetoothModule.startScan; the tests expect an onScanEnd after each onScanStart.
 */
package com.ixreno.support.callback;

import com.ixreno.support.bean.DeviceInfo;

public interface ScanListener {
    void onScanStart();

    void onDeviceFound(DeviceInfo device);

    void onScanEnd();
}
