/*
 * Runs a BLE scan-and-connect flow started by open(), which stores the caller's activity, context
 * and view, registers this object as the module's connect callback, checks BLE support, and asks
 * for coarse location permission before scanning. Scan events arrive from the BluetoothModule
 * singleton: onDeviceFound collects devices by address, and onScanEnd moves them into the list
 * and, while scanPending is set, connects to one of them. A progress dialog is used only when a
 * non-null view was passed, and onConnectSuccess closes it on the UI thread.
 */
package com.ixreno.support.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixreno.support.R;
import com.ixreno.support.callback.ConnectCallback;
import com.ixreno.support.bean.DeviceInfo;
import com.ixreno.support.callback.ScanListener;
import com.ixreno.support.log.AppLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 扫描BLE设备，连接
 **/
public class BleDeviceScanner implements ConnectCallback, ScanListener {
    /**
     * Used only in null checks, which decide whether the progress dialog is created and shown.
     */
    private View view = null;
    private ProgressDialog progressDialog;
    private ArrayList<DeviceInfo> devices;
    /**
     * Keyed by device address, so a device reported twice keeps one entry, the latest.
     */
    private HashMap<String, DeviceInfo> deviceMap;
    private Activity activity;
    private Context context;

    private void initView(Context context) {
        if (view != null) {
            progressDialog = new ProgressDialog(context);
        }
        devices = new ArrayList<>();
        startScan();
    }


    /**
     * 开始扫描
     */
    private void startScan() {
        AppLog.debug("开始扫描...");
        // A fresh map per scan keeps results of an earlier scan from being connected to.
        deviceMap = new HashMap<>();
        if (devices != null) {
            devices.clear();
        } else {
            devices = new ArrayList<>();
        }
        // Passing this as the listener routes onScanStart, onDeviceFound and onScanEnd back to
        // this object.
        BluetoothModule.getInstance().startScan(this);
    }

    /**
     * 打开蓝牙
     */
    private boolean ensureBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter == null) {
            Toast.makeText(context, context.getString(R.string.deviceNoBle),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!adapter.isEnabled()) {
            Intent enableBleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBleIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            // The request returns at once, so true means only that an adapter exists, not that
            // Bluetooth is already on.
            context.startActivity(enableBleIntent);
        }
        return true;
    }

    /**
     * 判断设备是否已打开蓝牙和是否支持蓝牙 BLE
     */
    private void checkBleSupport() {
        // On SDK levels below KITKAT the feature check is skipped and the enable step runs.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Toast.makeText(activity, context.getString(R.string.deviceNoBle),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // checkBleSupport only shows toasts; open() continues to the permission check and scan
        // either way.
        if (!ensureBluetoothEnabled()) {
            Toast.makeText(activity, activity.getString(R.string.bleOpen), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onConnectSuccess() {
        // Runs on the UI thread because the dialog and the toast touch views.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // the dialog only exists when a view was passed to open()
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(activity, activity.getString(R.string.connectSuccessBle),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 开放外部调用方法，直接调用即可去扫描设备连接设备
     */
    public void open(Context context, Activity activity, View view) {
        BluetoothModule.getInstance().clearFoundDevices();
        this.activity = activity;
        this.context = context;
        this.view = view;
        // Registered before any check, so connection results from the module reach this instance.
        BluetoothModule.getInstance().setConnectCallback(this);

        //检测蓝牙是否开启，蓝牙是否支持
        checkBleSupport();
        //检测定位权限是否开启
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this.context,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 检查权限
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            // Returning here skips initView, so no scan starts on this call.
            return;
        }
        BluetoothModule.firstDeviceOnly = true;
        initView(context);
    }



    @Override
    public void onDeviceFound(DeviceInfo device) {

        this.deviceMap.put(device.address, device);
    }

    @Override
    public void onScanStart() {
        if (view != null) {
            // Relies on initView having created the dialog, which it does whenever view is
            // non-null.
            this.progressDialog.setMessage(this.activity.getString(R.string.onStartScan));
            this.progressDialog.show();
        }
    }

    @Override
    public void onScanEnd() {
        // Adds to the list on each call; startScan is what clears it.
        this.devices.addAll(this.deviceMap.values());
        AppLog.debug("mDatas.size() : " + devices.size());
        if (BluetoothModule.scanPending && view != null && this.progressDialog != null) {
            this.progressDialog.setMessage(this.activity.getString(R.string.onStartConnectDevice));
            this.progressDialog.show();
        }
        // Connects once to the tablet found; the map is emptied so later onScanEnd calls do not.
        if (BluetoothModule.scanPending && !this.deviceMap.isEmpty()) {
            // The device comes from HashMap iteration order, not from discovery order.
            DeviceInfo device = this.deviceMap.values().iterator().next();
            // Clearing first means a repeated onScanEnd finds an empty map and does not connect
            // again.
            this.deviceMap.clear();
            BluetoothModule.getInstance().createBluetoothGattCustom(this.context, device.address);
        } else if (this.progressDialog != null && (!BluetoothModule.scanPending || this.devices.isEmpty())) {
            // No connection follows this scan, so its dialog is closed.
            this.progressDialog.dismiss();
        }
    }
}
