/*
 * Checks BleDeviceScanner.open end to end on Robolectric. With LE, an enabled adapter and coarse
 * location, open shows a progress dialog, scans and connects to the advertising tablet; once the
 * size reply comes, it dismisses the dialog and toasts success. Without these conditions it toasts
 * or asks and never scans. setUp installs a fresh module and Recorder before init, because the
 * module is a static singleton.
 */
package com.ixreno.support.bluetooth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.view.View;

import com.ixreno.support.R;
import com.ixreno.support.stubs.TabletStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceScannerTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private Activity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        Recorder.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothModule.getInstance().init(activity);
    }

    @Test
    public void openScansConnectsAndToastsWhenTheTabletAnswers() throws Exception {
        // All three conditions are needed for open to start a scan; the last test shows what open
        // does when they are missing.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        TabletStandIn tablet = new TabletStandIn(activity, "Tablet", ADDRESS, false);
        new BleDeviceScanner().open(activity, activity, new View(activity));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // advertise reaches only the scans already registered, so it must come after open.
        tablet.advertise(-60, new byte[0]);
        // Lets the scan result posted to the main looper be handled, which opens the GATT that
        // acceptConnection takes.
        shadowOf(getMainLooper()).idle();
        tablet.acceptConnection();
        // The library's first write after connecting is this size request; written polls for up to
        // three seconds.
        assertEquals("0464000000000000", tablet.written(3000));
        // Size reply of 40000 by 20000 (0x9c40 and 0x4e20, little-endian); the dialog closes only
        // after this reply.
        tablet.send("0264409c204e0000");
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.connectSuccessBle), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanThatEndsWithNoTabletClosesItsDialog() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        new BleDeviceScanner().open(activity, activity, new View(activity));
        // Ending the scan with nothing found must still dismiss the dialog that open showed.
        BluetoothModule.getInstance().stopScan();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void openWithoutBleThenWithBluetoothOffAndNoPermission() {
        // A null view is enough on paths that never reach the dialog.
        new BleDeviceScanner().open(activity, activity, null);
        assertEquals(activity.getString(R.string.deviceNoBle), ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        new BleDeviceScanner().open(activity, activity, null);
        // With LE present but the adapter off and location not granted, open asks for both and
        // starts no scan.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
