/*
 * Given to BluetoothModule.setConnectCallback; if it is registered after a connection completes,
 * it is called at once.
 */
package com.ixreno.support.callback;

public interface ConnectCallback {
    void onConnectSuccess();
}
