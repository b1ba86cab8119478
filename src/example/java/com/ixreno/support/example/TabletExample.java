/*
 * Runs the library end to end inside Robolectric against TabletStandIn and prints every callback
 * the library makes. It first grants the conditions BleDeviceScanner.open checks, then registers a
 * printing IBleUsbDataReturnInterface, inits the module and opens the scanner. It then plays the
 * tablet's part in order: advertise, accept the GATT, read the library's request, reply with the
 * screen size and push the pen frames. Each main-looper idle lets posted scan and UI work run
 * before the next step.
 */
package com.ixreno.support.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ixreno.support.bluetooth.BleDeviceScanner;
import com.ixreno.support.bluetooth.BluetoothModule;
import com.ixreno.support.stubs.TabletStandIn;
import com.ugee.pentabletinterfacelibrary.IBleUsbDataReturnInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's part, under Robolectric: finds and connects the tablet stand-in with one call, which
 * then answers with the screen size -Dsize=maxX,maxY and sends the pen frames -Dframes=hex,hex,...
 * Prints what the library reports.
 */
@RunWith(RobolectricTestRunner.class)
public class TabletExample {

    @Test
    public void run() throws Exception {
        // Two comma-separated decimals, each parsed with Integer.parseInt, so a value without a
        // comma throws at the parse below.
        String[] size = System.getProperty("size", "21600,13500").split(",");
        String[] frames = System.getProperty("frames", "0211e803d0070000,0210c409a00f0000").split(",");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without the LE feature, an enabled adapter and coarse location, open only toasts or asks
        // instead of scanning, as BleDeviceScannerTest shows.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        TabletStandIn tablet = new TabletStandIn(activity, "Pen tablet", "00:11:22:33:44:55", false);

        BluetoothModule.setInterfaceUsbBle(new IBleUsbDataReturnInterface() {
            @Override
            public void onGetBleUsbConnectType(int type) {
                System.out.println("connect type " + type);
            }

            @Override
            public void onGetBleUsbHardKeyBroad(byte button, int x, int y) {
                // The button is masked with 0xFF, so a key byte 0xf0 prints 240 rather than the
                // -16 that Recorder logs.
                System.out.println("hard key " + (button & 0xFF) + " x " + x + " y " + y);
            }

            @Override
            public void onGetBleUsbScreenMax(int type, int maxX, int maxY, int flag, short wheel) {
                System.out.println("screen max x " + maxX + " y " + maxY + " wheel " + wheel);
            }

            @Override
            public void onGetBleUsbDataReturn(byte button, int x, int y, short wheel) {
                System.out.println("pen button " + (button & 0xFF) + " x " + x + " y " + y + " wheel " + wheel);
            }
        });
        BluetoothModule.getInstance().init(activity);
        new BleDeviceScanner().open(activity, activity, activity.getWindow().getDecorView());

        tablet.advertise(-60, new byte[0]);
        // Lets the main looper handle the advertised tablet so that the library opens its GATT;
        // acceptConnection takes the GATT last opened and fails if there is none.
        shadowOf(Looper.getMainLooper()).idle();
        tablet.acceptConnection();
        // Waits up to three seconds and prints null if the library wrote nothing.
        System.out.println("tablet received " + tablet.written(3000));
        int maxX = Integer.parseInt(size[0].trim()), maxY = Integer.parseInt(size[1].trim());
        // The size reply is 0x02, 0x64, then maxX and maxY as little-endian 16-bit values, then
        // two zero bytes; 21600 (0x5460) and 13500 (0x34bc) give 02646054bc340000. Values above
        // 65535 lose their high bits.
        tablet.send(String.format("0264%02x%02x%02x%02x0000", maxX & 0xFF, maxX >> 8 & 0xFF, maxY & 0xFF, maxY >> 8 & 0xFF));
        // Runs the posted work so that the connect-success toast exists to print.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        for (String frame : frames) tablet.send(frame.trim());
    }
}
