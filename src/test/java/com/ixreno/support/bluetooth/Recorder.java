/*
 * Implements every callback interface the library uses and logs each call as one string, so a test
 * can compare an exact ordered list. install gives each test a fresh module singleton, a fresh
 * LocalBroadcastManager and reset static flags, and registers the new Recorder as the data
 * interface. take hands back the log and clears it.
 */
package com.ixreno.support.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixreno.support.bean.DeviceInfo;
import com.ixreno.support.callback.ConnectCallback;
import com.ixreno.support.callback.ScanListener;
import com.ugee.pentabletinterfacelibrary.IBleUsbDataReturnInterface;
import com.ugee.pentabletinterfacelibrary.IUgeeBleInterface;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The caller's side: records each call the library makes, one line a call. */
class Recorder implements IBleUsbDataReturnInterface, IUgeeBleInterface, ScanListener, ConnectCallback {
    /**
     * Guarded by the recorder's lock: add and take are synchronized, so a call arriving from
     * another thread is neither lost nor seen half-added.
     */
    private final List<String> calls = new ArrayList<>();

    /** A new module and LocalBroadcastManager, as in a new process, reporting to a new Recorder. */
    static Recorder install() throws Exception {
        // Nulls the static singletons by reflection so that the next getInstance builds new ones;
        // otherwise these statics would carry state from one test to the next.
        reset(BluetoothModule.class, "INSTANCE");
        reset(LocalBroadcastManager.class, "mInstance");
        // These static flags outlive a test, so each install puts them back to these values.
        BluetoothModule.firstDeviceOnly = true;
        BluetoothModule.scanPending = true;
        Recorder recorder = new Recorder();
        BluetoothModule.setInterfaceUsbBle(recorder);
        return recorder;
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // Setting the field with a null target works only for a static field; a wrong name throws
        // NoSuchFieldException.
        f.set(null, null);
    }

    /** The calls so far, which are then forgotten. */
    synchronized List<String> take() {
        List<String> taken = new ArrayList<>(calls);
        calls.clear();
        return taken;
    }

    private synchronized void add(String call) {
        calls.add(call);
    }

    @Override
    public void onGetBleUsbConnectType(int type) {
        add("type " + type);
    }

    @Override
    public void onGetBleUsbHardKeyBroad(byte button, int x, int y) {
        // The byte is printed signed, so key 0xf0 appears as -16.
        add("key " + button + " " + x + " " + y);
    }

    @Override
    public void onGetBleUsbScreenMax(int type, int maxX, int maxY, int flag, short wheel) {
        add("max " + type + " " + maxX + " " + maxY + " " + flag + " " + wheel);
    }

    @Override
    public void onGetBleUsbDataReturn(byte button, int x, int y, short wheel) {
        add("pen " + button + " " + x + " " + y + " " + wheel);
    }

    @Override
    public void onGetBleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        add("device " + device.getName() + " " + rssi);
    }

    @Override
    public void onGetBleStorage(String data) {
        add("storage " + data);
    }

    @Override
    public void onGetBleFlashFlag(boolean success) {
        add("flash " + success);
    }

    @Override
    public void onScanStart() {
        add("scanStart");
    }

    @Override
    public void onDeviceFound(DeviceInfo device) {
        // The scan record is read for its length, so a null record throws here.
        add("found " + device.name + " " + device.address + " " + device.rssi + " " + device.scanRecord.length);
    }

    @Override
    public void onScanEnd() {
        add("scanEnd");
    }

    @Override
    public void onConnectSuccess() {
        add("connected");
    }
}
