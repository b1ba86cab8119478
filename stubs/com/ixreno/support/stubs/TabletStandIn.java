/*
 * Plays the tablet's side through Robolectric's Bluetooth shadows. advertise feeds each registered
 * LE scan callback, and acceptConnection, refuseConnection and dropLink act on the GATT last
 * opened to its device. send raises notifications on the notify characteristic, and written polls
 * every 20 ms for what the library wrote, then clears it.
 */
package com.ixreno.support.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A stand-in for the pen tablet, a Bluetooth LE device: not the tablet itself. It is driven
 * through Robolectric's Bluetooth shadows, and sends only what its caller tells it to.
 */
public class TabletStandIn {
    private final BluetoothManager manager;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notify;
    private final BluetoothGattCharacteristic write;
    private final BluetoothGattDescriptor config;
    private BluetoothGatt gatt;

    /**
     * fff0: the tablet offers service fff0 with notify fff1 and write fff2; else ffe0 with
     * write 0002 and notify 0003. Either notify characteristic carries descriptor 2902.
     */
    public TabletStandIn(Context context, String name, String address, boolean fff0) {
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        device = manager.getAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(uuid(fff0 ? "fff0" : "ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        write = new BluetoothGattCharacteristic(uuid(fff0 ? "fff2" : "0002"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(uuid(fff0 ? "fff1" : "0003"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        config = new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE);
        notify.addDescriptor(config);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /** Hands itself, with this rssi and scan record, to each LE scan that is running. */
    public void advertise(int rssi, byte[] scanRecord) {
        BluetoothAdapter adapter = manager.getAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, scanRecord);
        }
    }

    /** Accepts the GATT last opened to it: offers its service, counts as connected, reports it. */
    public void acceptConnection() {
        gatt = latestGatt();
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        shadowOf(gatt).notifyConnection(device.getAddress());
    }

    /** Refuses the GATT last opened to it. */
    public void refuseConnection() {
        BluetoothGatt opened = latestGatt();
        shadowOf(opened).getGattCallback().onConnectionStateChange(opened, BluetoothGatt.GATT_FAILURE,
                BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Drops the connected link. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /**
     * Throws IndexOutOfBoundsException when no GATT has yet been opened to this device.
     */
    private BluetoothGatt latestGatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** Sends each hex string as one notification on its notify characteristic. */
    public void send(String... hexNotifications) {
        for (String hex : hexNotifications) {
            byte[] value = new byte[hex.length() / 2];
            for (int i = 0; i < value.length; i++) {
                value[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            notify.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        }
    }

    /**
     * The bytes last written to its write characteristic, in hex, waiting up to waitMs for them;
     * null when none came. Taking them clears them.
     */
    public String written(long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        while (write.getValue() == null && System.currentTimeMillis() < end) Thread.sleep(20);
        byte[] value = write.getValue();
        if (value == null) return null;
        write.setValue((byte[]) null);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Whether the library wrote ENABLE_NOTIFICATION_VALUE to descriptor 2902. */
    public boolean notificationsEnabled() {
        return Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
    }
}
