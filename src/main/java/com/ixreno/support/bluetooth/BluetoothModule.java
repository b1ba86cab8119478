/*
 * Scans for Bluetooth LE devices, opens a GATT connection to one, enables notifications on one of
 * three vendor service layouts, and turns incoming bytes into button, x, y and wheel values for
 * the registered listeners. It also sends hex-string commands back to the device. Control runs
 * from init and startScan through createBluetoothGattCustom to the GATT callbacks, which discover
 * services and call enableCharacteristics; notifications then pass through handleNotifyData into
 * dispatchFrame, and local broadcasts reach dispatchFrame through onDataReceived. The singleton's
 * fields hold the shared state: serviceUuidNum picks the write characteristic, isFirstBle marks
 * the first size frame, and dataBuffer is filled by both byte paths. init and setInterfaceUsbBle
 * must run before a connection is made.
 */
package com.ixreno.support.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixreno.support.AppConfig;
import com.ixreno.support.bean.DeviceInfo;
import com.ixreno.support.callback.ConnectCallback;
import com.ixreno.support.callback.GattEventListener;
import com.ixreno.support.callback.ScanListener;
import com.ixreno.support.log.AppLog;
import com.ixreno.support.util.HexUtil;
import com.ixreno.support.util.WeakHandler;
import com.ugee.pentabletinterfacelibrary.IBleUsbDataReturnInterface;
import com.ugee.pentabletinterfacelibrary.IUgeeBleInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothModule {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private volatile static BluetoothModule INSTANCE = null;

    /**
     * Set in init; it stays null until init runs, or if the platform has no Bluetooth adapter, and
     * several methods check for that before scanning.
     */
    private BluetoothAdapter mBluetoothAdapter;
    //主服务
    private static UUID serviceUuid1 = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    //特征值描述
    private static UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    //通知数据uuid1
    private static UUID notifyUuid0003 = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");
    //写数据uuid2
    private static UUID writeUuid0002 = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");

    //主服务2
    private static UUID serviceUuidFFE0 = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    //通知数据uuid2
    private static UUID notifyUuidFFE1 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    //写数据uuid3
    private static UUID writeUuid0002Three = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");

    //主服务3
    private static UUID serviceUuidFFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    //通知数据uuid3
    private static UUID notifyUuidFFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    //写数据uuid4
    private static UUID writeUuidFFF2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * Created on the first startScan, so it is bound to the Looper of the thread that first starts
     * a scan, and the scan timeout runs on that thread.
     */
    private Handler scanHandler;

    /**
     * Holds one GATT per connected address; isNewDevice checks it before connecting, and
     * closeAllGatts empties it. mGatt is the most recent entry, and every write and read goes
     * through it.
     */
    private List<BluetoothGatt> mGattList = new ArrayList<>();
    private BluetoothGatt mGatt;

    private static IBleUsbDataReturnInterface mIBleUsbDataReturnInterface;
    private IUgeeBleInterface mIUgeeBleInterface;
    private BluetoothGattCallback mGattCallback;
    /**
     * Set by setCharacteristicNotify to 1, 2 or 3, matching the notify characteristic whose
     * descriptor was last written; writeFrame reads it to choose the write characteristic, and any
     * other value falls back to layout 1.
     */
    private int serviceUuidNum = 1;
    /**
     * Prefixes compared with UUID.toString(), which is lowercase, so they must stay lowercase to
     * match in enableCharacteristics.
     */
    private String serviceNum = "0000ffe0";
    private String notifyUuidNum0003 = "00000003";
    private String serviceNumFFE0 = "0000ffe0";
    private String notifyUuidNumFFE1 = "0000ffe1";
    private String serviceNumFFF0 = "0000fff0";
    private String notifyUuidNumFFF1 = "0000fff1";
    private String mConnectAddress;
    /**
     * The characteristic that currently has notifications enabled; enableCharacteristics switches
     * its notification off before it is replaced.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    /**
     * A readable characteristic waiting for its descriptor write to finish; onDescriptorWrite
     * reads it and clears it.
     */
    private BluetoothGattCharacteristic mPendingRead;
    /**
     * Guards assignments to mNotifyCharacteristic made from enableCharacteristics and disconnect.
     */
    private static final Object lock = new Object();
    /**
     * In milliseconds, since it is passed to postDelayed as the scan timeout.
     */
    private long scanTime = AppConfig.DEFAULT_SCAN_TIME;//扫描时间

    private BluetoothModule() {
    }

    /**
     * The listener is wrapped by one BleGattCallback that createBluetoothGattCustom builds once
     * and reuses, so returnInterface is the data interface captured at that first connection,
     * while the static field is read again on each event.
     */
    private BluetoothGattCallback createGattCallback(Context context, final IBleUsbDataReturnInterface returnInterface) {
        return new BleGattCallback(new GattEventListener() {
            @Override
            public void onServicesDiscovered() {
                // Descriptor writes and the deferred read can only start once the service list
                // exists, which is why enabling waits for this event.
                enableCharacteristics(mGatt);
            }

            @Override
            public void onDescriptorWrite() {
                // One request at a time: the read is issued only after the descriptor write
                // completes, then the slot is cleared so a later descriptor write does not read
                // again.
                if (mPendingRead != null) mGatt.readCharacteristic(mPendingRead);
                mPendingRead = null;
            }

            @Override
            public void onReadRssi(int rssi, int status) {
                AppLog.debug("rssi : " + rssi + ", status : " + status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
                AppLog.debug("接收数据dataCount ：");
                try {
                    // Exceptions are caught here so one bad packet does not end the callback;
                    // frameIndex and frameStart keep their values for the next packet.
                    handleNotifyData(characteristic);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConnectSuccess() {
                // Scanning is stopped once a link exists, and the scan listener is told the scan
                // has ended.
                mBluetoothAdapter.stopLeScan(mScanCallback);
                if (scanListener != null) scanListener.onScanEnd();
                mGatt.discoverServices();
                AppLog.info("onConnSuccess sendOrder");
                mIBleUsbDataReturnInterface.onGetBleUsbConnectType(0);
                // The fixed command is sent from a new thread after a one-second sleep, which
                // keeps the callback thread free while service discovery runs; if no write
                // characteristic is found by then, sendOrder simply returns false.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(1000);
                            sendOrder("0464000000000000");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }

            @Override
            public void onConnectFail() {
                // disconnect also reports 3 and -4 through notifyDisconnected while a GATT is
                // still held, so the listener may receive code 3 more than once here.
                disconnect();
                returnInterface.onGetBleUsbConnectType(3);
                // Clearing the flag keeps a later setConnectCallback from reporting a success that
                // belonged to the failed link.
                mCallbackPending = false;
            }

            @Override
            public void onDisconnected() {
                disconnect();
                returnInterface.onGetBleUsbConnectType(3);
                mIBleUsbDataReturnInterface.onGetBleUsbConnectType(-4);
                mCallbackPending = false;
            }
        });
    }

    /**
     * Must run before scanning or connecting; it sets the adapter and handler and registers the
     * receiver that feeds onDataReceived.
     */
    public void init(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        moduleHandler = new ModuleHandler(this);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_ACTION_ORDER_RESULT);
        // Registered with the local manager, so only broadcasts sent inside this app with this
        // action are received.
        mLocalBroadcastManager.registerReceiver(mOrderResultReceiver, filter);
    }

    public static BluetoothModule getInstance() {
        if (INSTANCE == null) {
            synchronized (BluetoothModule.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BluetoothModule();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Starting a scan always ends the previous one first, calling onScanEnd on the old listener
     * before the new listener replaces it.
     */
    public void startScan(final ScanListener callback) {
        if (scanHandler == null) scanHandler = new Handler();
        if (mScanCallback != null && mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mScanCallback);
        }
        if (this.scanListener != null) {
            this.scanListener.onScanEnd();
        }
        this.scanListener = callback;
        lastDevice = null;
        // A new callback also resets deviceList, so duplicate filtering starts fresh on every
        // scan.
        mScanCallback = new FitLeScanCallback(scanListener);
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startLeScan(mScanCallback);
            if (scanListener != null) {
                AppLog.debug("--startScanDevice-- start : ");
                scanListener.onScanStart();
            }
            // The timeout is scheduled only when the Ugee interface is set; otherwise the scan
            // runs until the first-device path in FitLeScanCallback stops it or stopScan is
            // called.
            if (mIUgeeBleInterface != null) {
                AppLog.debug("--mIUgeeBleInterface != null : scanTime : " + scanTime);
                // Removing the pending task first keeps at most one timeout queued across repeated
                // startScan calls.
                scanHandler.removeCallbacks(scanTimeoutTask);
                scanHandler.postDelayed(scanTimeoutTask, scanTime);
            } else
                Log.e("AndroidRuntime", "mIUgeeBleInterface : null");
        } else
            Log.e("AndroidRuntime", "BluetoothAdapter : null");
    }

    private Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            BluetoothModule.getInstance().stopScan();
        }
    };

    /**
     * Does not remove the pending timeout, which still calls this method again when it fires.
     */
    public void stopScan() {
        AppLog.debug("mBluetoothAdapter.stopLeScan(fitLeScanCallback);");
        if (mBluetoothAdapter != null && mScanCallback != null)
            mBluetoothAdapter.stopLeScan(mScanCallback);
        if (scanListener != null)
            scanListener.onScanEnd();
    }

    // 是否已连接
    public boolean isDeviceConnected(Context context, String address) {
        // Asks the system BluetoothManager rather than mGattList, so a link opened by other code
        // also counts; getRemoteDevice throws IllegalArgumentException for a malformed address.
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return (bm.getConnectionState(mBluetoothAdapter.getRemoteDevice(address), BluetoothGatt.GATT) == BluetoothGatt.STATE_CONNECTED);
    }

    private void closeGatt(BluetoothGatt gatt) {
        if (gatt != null) gatt.close();
    }

    /**
     * Enabling notification on the local side alone is not enough; the client configuration
     * descriptor 0x2902 must also be written on the device. A characteristic that matches none of
     * the three UUIDs is only changed locally and leaves serviceUuidNum as it was.
     */
    private void setCharacteristicNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean isNotify) {
        if (mBluetoothAdapter == null || gatt == null) return;
        gatt.setCharacteristicNotification(characteristic, isNotify);
        byte[] descriptorValue = isNotify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        if (notifyUuid0003.equals(characteristic.getUuid())) {
            serviceUuidNum = 1;
            //获取特征值的描述
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);
            // Without the descriptor the method returns after the local change, but serviceUuidNum
            // has already been updated.
            if (descriptor == null) return;
            descriptor.setValue(descriptorValue);
            gatt.writeDescriptor(descriptor);

        } else if (notifyUuidFFE1.equals(characteristic.getUuid())) {
            serviceUuidNum = 2;
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);
            if (descriptor == null) {
                return;
            }
            descriptor.setValue(descriptorValue);
            gatt.writeDescriptor(descriptor);
        } else if (notifyUuidFFF1.equals(characteristic.getUuid())) {
            serviceUuidNum = 3;
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);
            if (descriptor == null) return;
            descriptor.setValue(descriptorValue);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Collects one 8-byte frame; handleNotifyData and onDataReceived both write into it.
     */
    private byte[] dataBuffer = new byte[8];
    private byte[] dataBufferTwo = new byte[8];
    private byte[] dataBufferThree = new byte[8];
    private boolean mCallbackPending = false;
    private boolean initOk = false;
    public boolean frameStart = false;
    /**
     * Position 0 to 7 in dataBuffer for the frame being built; together with frameStart it carries
     * a partial frame over into the next notification.
     */
    private int frameIndex = 0;

    /**
     * Hex log of the frame being built, cleared after each dispatch.
     */
    StringBuffer stringBuffer = new StringBuffer();

    // 以 0x02 或 0x04 开头，凑满 8 字节为一帧
    private void handleNotifyData(BluetoothGattCharacteristic characteristic) {
        // Bytes are dropped until a 0x02 or 0x04 starts a frame. For example, a packet 00 04 64 10
        // skips 00 and stores 04 64 10 at indices 0 to 2; the next packet continues at index 3. A
        // 0x02 or 0x04 in the middle of a frame does not restart it, because frameIndex is not
        // reset.
        byte[] data = characteristic.getValue();
        if (data != null) {
            Log.e("shuju","stringBuffer : "+data.length);
            for(int i=0;i<data.length;i++){
                if(data[i] == 2 || data[i] == 4) {
                    frameStart = true;
                }
                if(frameStart) {
                    dataBuffer[frameIndex] = data[i];
                    stringBuffer.append(HexUtil.byteToHex(data[i]));
                    frameIndex++;
                    if(frameIndex == 8) {
                        frameStart = false;
                        frameIndex = 0;
                        dispatchFrame(dataBuffer);
                        Log.e("shuju","stringBuffer : "+stringBuffer.toString());
                        // A fresh array is allocated after each dispatch, so the bytes already
                        // passed to dispatchFrame are not overwritten by the next frame.
                        dataBuffer = new byte[8];
                        stringBuffer.setLength(0);
                    }
                }
            }
        }
    }

    /**
     * Returns false when there is no GATT, service or characteristic. Otherwise it returns the
     * result of writeCharacteristic, which reports only whether the write was started, since
     * WRITE_TYPE_NO_RESPONSE gets no confirmation from the device.
     */
    private boolean writeFrame(BluetoothGatt gatt, byte[] data) {
        if (gatt == null) return false;
        BluetoothGattCharacteristic characteristic;
        if (serviceUuidNum == 3) {
            BluetoothGattService service = gatt.getService(serviceUuidFFF0);
            if (service == null) return false;
            characteristic = service.getCharacteristic(writeUuidFFF2);
            if (characteristic == null) return false;
        } else if (serviceUuidNum == 2) {
            BluetoothGattService service = gatt.getService(serviceUuidFFE0);
            if (service == null) return false;
            characteristic = service.getCharacteristic(writeUuid0002Three);
            if (characteristic == null) return false;
        } else {
            BluetoothGattService service = gatt.getService(serviceUuid1);
            if (service == null) return false;
            characteristic = service.getCharacteristic(writeUuid0002);
            if (characteristic == null) return false;
        }
        AppLog.debug("发送数据：");
        HexUtil.bytesToHex(data);
        characteristic.setValue(data);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean dataFlag = gatt.writeCharacteristic(characteristic);
        AppLog.debug("dataFlag ：" + dataFlag);
        return dataFlag;
    }


    /**
     * Services are filtered by the prefixes 0000ffe0 or 0000fff0, and characteristics by 00000003,
     * 0000ffe1 or 0000fff1. If several notify characteristics match, each one switches the
     * previous one off, so the last one found stays active and sets serviceUuidNum.
     */
    private void enableCharacteristics(BluetoothGatt gatt) {
        // 遍历，获得所有服务
        List<BluetoothGattService> gattServices = gatt.getServices();
        if (gattServices == null) return;
        int charaProp;
        // 遍历所有的service
        for (BluetoothGattService gattService : gattServices) {
            String serviceUuid = gattService.getUuid().toString();
            AppLog.debug("uuid wai : " + serviceUuid);
            if (!serviceUuid.startsWith(serviceNum) && !serviceUuid.startsWith(serviceNumFFE0) && !serviceUuid.startsWith(serviceNumFFF0))
                continue;
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            AppLog.error("gattCharacteristics.size() : " + gattCharacteristics.size());
            for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                String characteristicUuid = characteristic.getUuid().toString();
                AppLog.debug("uuid nei : " + characteristicUuid);
                if (!characteristicUuid.startsWith(notifyUuidNum0003) && !characteristicUuid.startsWith(notifyUuidNumFFE1) && !characteristicUuid.startsWith(notifyUuidNumFFF1))
                    continue;
                charaProp = characteristic.getProperties();
                AppLog.debug("charaProp neiTwo : " + charaProp);
                // A readable characteristic is read directly only when it does not notify; a
                // notifying one is deferred to mPendingRead, because its descriptor write below
                // would otherwise collide with the read.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    // 如果有通知操作，则先取消通知，然后再使能
                    if (mNotifyCharacteristic != null) {
                        setCharacteristicNotify(gatt, mNotifyCharacteristic, false);
                        synchronized (lock) {
                            mNotifyCharacteristic = null;
                        }
                    }
                    // The stack takes one request at a time, so a characteristic that is also
                    // notified is read once its descriptor write below completes.
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
                        mPendingRead = characteristic;
                    else
                        gatt.readCharacteristic(characteristic);
                }
                // Notification is enabled last, so the descriptor write it starts is the one whose
                // completion triggers the deferred read.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    synchronized (lock) {
                        mNotifyCharacteristic = characteristic;
                    }
                    setCharacteristicNotify(gatt, characteristic, true);
                }
            }
        }
    }

    private boolean flashSave = false;
    private String pairCode = "00";
    private String flashCode;
    private ConnectCallback mConnectCallback;
    private String flashKeys = "";
    private String flashKeyVals;
    private boolean storageReplyPending = false;
    private boolean getBleFlashClick = false;
    private boolean getBleFlashSuccess = false;
    private String flashSecretKey = "";

    /**
     * Checks run in order and each reports its own code: 4 for an empty address, 5 when Bluetooth
     * is off, 6 when the system already reports the device as connected. Both this method and the
     * callbacks use the static data interface without a null check, so setInterfaceUsbBle must
     * come first.
     */
    public void createBluetoothGattCustom(Context context, String address) {
        if (TextUtils.isEmpty(address)) {
            mIBleUsbDataReturnInterface.onGetBleUsbConnectType(4);
            return;
        } else if (!isBluetoothEnabled()) {
            mIBleUsbDataReturnInterface.onGetBleUsbConnectType(5);
            return;
        } else if (isDeviceConnected(context, address)) {
            mIBleUsbDataReturnInterface.onGetBleUsbConnectType(6);
            return;
        } else {
            mConnectAddress = address;
            AppLog.info("createBluetoothGattCustom address : " + address);
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (mGattCallback == null) {
                mGattCallback = createGattCallback(context, mIBleUsbDataReturnInterface);
                AppLog.debug("mGattCallback init");
            }
            // An address that already has a GATT in the list is ignored, so a repeated call
            // neither reconnects nor changes mGatt until disconnect clears the list.
            if (isNewDevice(address)) {
                // autoConnect is false, so this is a direct connection attempt, and its result
                // arrives in the callback.
                mGatt = device.connectGatt(context, false, mGattCallback);
                mGattList.add(mGatt);
            }
            return;
        }
    }

    /**
     * Compares exact address strings, so the same address in a different letter case counts as
     * new.
     */
    private boolean isNewDevice(String address) {
        for (int i = 0; i < mGattList.size(); i++) {
            if (address.equals(mGattList.get(i).getDevice().getAddress())) {
                return false;
            }
        }
        return true;
    }

    private static final String BROADCAST_ACTION_ORDER_RESULT = "ACTION_ORDER_RESULT";
    private byte[] mData;
    private boolean receivedData = false;
    private String receivedDataMarker = "s";

    private BroadcastReceiver mOrderResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && BROADCAST_ACTION_ORDER_RESULT.equals(intent.getAction())) {

                // Bytes arrive in the orderByte extra, and the whole array is handed to
                // onDataReceived.
                byte[] data = intent.getByteArrayExtra("orderByte");
                onDataReceived(data);
            }
        }
    };
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Bytes 2-9 are copied into the first frame, which is dispatched once byte 9 is in place.
     * Bytes 12-19 go into the second frame, which is dispatched once byte 19 is in place.
     */
    private void onDataReceived(byte[] data) {
        // Two frames are taken from fixed offsets, and the bytes at positions 0, 1, 10 and 11 are
        // skipped. An array shorter than 10 dispatches nothing; one of length 10 to 19 dispatches
        // only the first frame. The first frame uses the same dataBuffer as the notification path.
        mData = data;
        for (int ii = 0; ii < mData.length; ii++) {

            if (ii > 1 && ii < 10)
                dataBuffer[ii - 2] = mData[ii];
            if (ii > 11 && ii < 20)
                dataBufferTwo[ii - 12] = mData[ii];

            if (ii == 9) {
                dispatchFrame(dataBuffer);
            } else if (ii == 19) {
                dispatchFrame(dataBufferTwo);
            }
        }
    }

    /**
     * True until the first 0x64 frame reports the size; disconnect sets it back so the next
     * connection repeats the handshake.
     */
    private boolean isFirstBle = true;

    /**
     * 解析一帧数据并分发
     *
     * @param dataByte
     */
    private void dispatchFrame(byte[] dataByte) {
        // Frames are little-endian: byte 1 is the button, bytes 2 and 3 are x, bytes 4 and 5 are
        // y, and bytes 6 and 7 are the wheel, each read as a signed short. For example, 04 64 10
        // 27 20 4E 00 00 gives button 100, x 0x2710 = 10000 and y 0x4E20 = 20000.
        long frameValue = bytesToLong(dataByte);//字节转换Long;
        String frameHex = HexUtil.bytesToHex(dataByte);
        byte mouse_button = (byte) ((frameValue >> 8) & 0xFF);
        int mouse_x = (short) ((frameValue >> 16) & 0xFFFF);
        int mouse_y = (short) ((frameValue >> 32) & 0xFFFF);
        short mouse_wheel = (short) ((frameValue >> 48) & 0xFFFF);
        AppLog.debug("sendDataReturnInter formatDatas : " + frameHex + ",bleButton : " + mouse_button + ",bleX : " + mouse_x);
        if (null != mIBleUsbDataReturnInterface) {
            // -16 is byte 0xF0. While the first size frame is still missing, a y of 0 only sends
            // the command again and is not forwarded.
            if (mouse_button == -16) {
                AppLog.debug("bleButton==-16 nei ");
                if (mouse_y == 0 && isFirstBle) {
                    sendOrder("0464000000000000");
                    return;
                }
                mIBleUsbDataReturnInterface.onGetBleUsbHardKeyBroad(mouse_button, mouse_x, mouse_y);
            } else if (mouse_button == 100 && isFirstBle) {
                AppLog.info("sendDataReturnInter dataByte[0] : " + dataByte[0] + ",dataByte[1] : " + dataByte[1]);
                // Adding 65536 turns the signed short back into its unsigned value, so bytes FF FF
                // read as -1 become 65535.
                if (mouse_x < 0) {
                    mouse_x = (int) (mouse_x + UNSIGNED_SHORT_RANGE);
                }
                if (mouse_y < 0) {
                    mouse_y = (int) (mouse_y + UNSIGNED_SHORT_RANGE);
                }
                AppLog.info(" maxX : " + mouse_x + ",maxY : " + mouse_y);
                mIBleUsbDataReturnInterface.onGetBleUsbScreenMax(12, mouse_x, mouse_y, 1, mouse_wheel);
                if (mConnectCallback != null) {
                    mConnectCallback.onConnectSuccess();
                    mIBleUsbDataReturnInterface.onGetBleUsbConnectType(0);
                } else {
                    mIBleUsbDataReturnInterface.onGetBleUsbConnectType(0);
                    mCallbackPending = true;
                }
                isFirstBle = false;
            } else if (mouse_button == 0x40 && storageReplyPending) {
                if (mIUgeeBleInterface != null) {
                    mIUgeeBleInterface.onGetBleStorage(HexUtil.bytesToHex(dataByte));
                } else
                    mIBleUsbDataReturnInterface.onGetBleUsbConnectType(8);
                storageReplyPending = false;
            } else if (mouse_button == 0x67) {//判断是否设置flash 存储
                // An x of 1 means the key write was accepted, and that answer starts whichever
                // step getBleStorage or the pair flow queued.
                if (mIUgeeBleInterface != null) {
                    if (mouse_x == 1) {
                        mIUgeeBleInterface.onGetBleFlashFlag(true);
                        if (flashSave)
                            sendStorageCommand(flashKeys, flashKeyVals);
                        if (getBleFlashClick)
                            sendPairCommand(flashSecretKey, flashCode);
                    } else
                        mIUgeeBleInterface.onGetBleFlashFlag(false);
                } else
                    mIBleUsbDataReturnInterface.onGetBleUsbConnectType(8);
            } else if (mouse_button == 0x5A) {
                sendOrder("0464000000000000");
            } else if (mouse_button == 0x66) {
                Log.e("lcq", "key : " + frameHex);
            } else {
                if (mouse_x < 0) {
                    mouse_x = (int) (mouse_x + UNSIGNED_SHORT_RANGE);
                }
                if (mouse_y < 0) {
                    mouse_y = (int) (mouse_y + UNSIGNED_SHORT_RANGE);
                }

                // The wheel keeps its signed value, while x and y are made unsigned as in the size
                // branch.
                mIBleUsbDataReturnInterface.onGetBleUsbDataReturn(mouse_button, mouse_x, mouse_y, mouse_wheel);
            }
        } else {
            AppLog.error("mIBleUsbDataReturnInterface == null");
        }
    }

    /**
     * Requires at least eight bytes; byte 0 is the lowest. Masking each byte with 0xff stops sign
     * extension, so a byte 0x80 adds 128 and not -128.
     */
    public long bytesToLong(byte[] bytes) {
        return (bytes[0] & 0xff)
                | ((long) (bytes[1] & 0xff) << 8)
                | ((long) (bytes[2] & 0xff) << 16)
                | ((long) (bytes[3] & 0xff) << 24)
                | ((long) (bytes[4] & 0xff) << 32)
                | ((long) (bytes[5] & 0xff) << 40)
                | ((long) (bytes[6] & 0xff) << 48)
                | ((long) (bytes[7] & 0xff) << 56);
    }

    /**
     * In list mode every named device is reported once per scan; without the Ugee interface only
     * the first named device is reported, and the scan is then stopped.
     */
    class FitLeScanCallback implements BluetoothAdapter.LeScanCallback {

        private ScanListener listener;

        public FitLeScanCallback(ScanListener listener) {
            this.listener = listener;
            deviceList = new ArrayList<>();
            AppLog.debug("FitLeScanCallback ScanDeviceCallback callback");
        }

        @Override
        public void onLeScan(BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            if (device != null) {
                // Devices with no name are ignored entirely, so they never appear in either mode.
                if (TextUtils.isEmpty(device.getName())) return;
                AppLog.debug("FitLeScanCallback onLeScan  device != null .deviceName : " + device.getName() + ",address : " + device.getAddress());
                if (mIUgeeBleInterface == null) {
                    if (firstDeviceOnly) {
                        DeviceInfo deviceInfo = new DeviceInfo();
                        deviceInfo.name = device.getName();
                        deviceInfo.address = device.getAddress();
                        deviceInfo.rssi = rssi;
                        deviceInfo.scanRecord = scanRecord;
                        if (this.listener != null) this.listener.onDeviceFound(deviceInfo);
                        // Posting with zero delay moves the stop onto the handler's thread instead
                        // of stopping the scan inside its own callback.
                        moduleHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (mBluetoothAdapter != null)
                                    mBluetoothAdapter.stopLeScan(mScanCallback);
                                if (scanListener != null) scanListener.onScanEnd();
                            }
                        }, 0);
                        // firstDeviceOnly is static and only cleared here, so later scans in this
                        // mode report nothing until something sets it back to true.
                        firstDeviceOnly = false;
                    }
                } else {
                    Log.i("shuju","device : "+device.getName());
                    boolean isNewDevice = true;
                    // A linear scan by address over this scan's list; a device is reported on its
                    // first advertisement only, even if later ones carry a different RSSI.
                    for (int i = 0; i < deviceList.size(); i++) {
                        if (device.getAddress().equals(deviceList.get(i).getAddress())) {
                            isNewDevice = false;
                        }
                    }
                    if (isNewDevice) {
                        deviceList.add(device);
                        mIUgeeBleInterface.onGetBleDevice(device, rssi, scanRecord);
                        lastDevice = device;
                    }
                }
            }
        }
    }

    /**
     * Messages are ignored; the shown code uses this handler only to post runnables.
     */
    private class ModuleHandler extends WeakHandler<BluetoothModule> {

        public ModuleHandler(BluetoothModule reference) {
            super(reference);
        }

        @Override
        protected void onHandleMessage(BluetoothModule target, Message msg) {

        }
    }

    /**
     * Built in init, so the first-device path of a scan needs init to have run.
     */
    private ModuleHandler moduleHandler;
    /**
     * Null until the first FitLeScanCallback is created; clearFoundDevices checks for that.
     */
    private List<BluetoothDevice> deviceList;
    private FitLeScanCallback mScanCallback;
    /**
     * Public static, read and cleared by FitLeScanCallback to report a single device.
     */
    public static boolean firstDeviceOnly = true;
    private BluetoothDevice lastDevice = null;

    public static boolean scanPending = true;
    private byte[] sendCmdDataResult = new byte[2];
    private int count = 0;
    private ScanListener scanListener;

    /**
     * The power query follows 50 ms after the pair command. new Handler() binds to the calling
     * thread's Looper, so this must run on a thread that has one.
     */
    private void sendPairCommand(final String secretKey, final String flashCode) {
        String cmd = "0421" + secretKey + flashCode + "04";
        sendOrder(cmd);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sendOrder(AppConfig.CODE_GET_POWER);
            }
        }, 50);
    }

    /**
     * 发送指令
     *
     * @param bleData
     */
    public boolean sendOrder(String bleData) {
        // bleData must be hex with an even length; an odd length makes the last substring call
        // throw. For example, a 16-character string becomes eight two-character strings, which
        // HexUtil.hexToBytes turns into the bytes written through mGatt.
        AppLog.debug("sendOrder bleData : " + bleData);
        String[] strArray = new String[bleData.length() / 2];
        int j = 0, r = bleData.length();
        for (int i = 0; i < r; i += 2) {
            strArray[j] = bleData.substring(i, i + 2);
            AppLog.info("strArray[j] : " + strArray[j]);
            j++;
        }
        byte[] sendData = HexUtil.hexToBytes(strArray);
        return BluetoothModule.getInstance().writeBytes(sendData);
    }

    /**
     * When the connection already completed before a callback was present, the callback is
     * called at once.
     */
    public void setConnectCallback(ConnectCallback callback) {
        // mCallbackPending is set only by the first 0x64 frame and cleared by disconnects and
        // failed connections, so a callback set after the link drops is not called.
        mConnectCallback = callback;
        if (callback != null && mCallbackPending) {
            mCallbackPending = false;
            callback.onConnectSuccess();
        }
    }

    public void setPairCode(String code) {
        this.pairCode = code;
    }

    /**
     * Always writes through mGatt, so with several GATTs open only the most recent connection
     * receives data.
     */
    public boolean writeBytes(byte[] data) {
        return writeFrame(mGatt, data);
    }

    public void clearFoundDevices() {
        if (deviceList != null)
            deviceList.clear();
    }

    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Returns without reporting anything when no GATT is held. Clearing the list lets isNewDevice
     * accept the same address again.
     */
    public void disconnect() {
        if (mGatt == null) {
            return;
        }
        AppLog.debug("断开连接");
        isFirstBle = true;
        synchronized (lock) {
            mNotifyCharacteristic = null;
        }
        mCallbackPending = false;
        closeAllGatts();
        // Listeners are told before mGatt is cleared, so a listener that checks the connection
        // during this call may still find a GATT object.
        notifyDisconnected();
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }

    private void closeAllGatts() {
        for (int i = 0; i < mGattList.size(); i++) {
            closeGatt(mGattList.get(i));
        }
        clearGattList();
    }

    /**
     * 清空数组集合
     */
    private void clearGattList() {
        if (mGattList.size() > 0)
            mGattList.clear();
    }

    /**
     * 断开连接
     */
    private void notifyDisconnected() {
        // Reports 3 and then -4, the same pair onDisconnected sends.
        if (mIBleUsbDataReturnInterface != null) {
            mIBleUsbDataReturnInterface.onGetBleUsbConnectType(3);
            mIBleUsbDataReturnInterface.onGetBleUsbConnectType(-4);
        }
    }

    /**
     * Static and shared by every caller of the singleton; it must be set before
     * createBluetoothGattCustom, which uses it without a null check.
     */
    public static void setInterfaceUsbBle(IBleUsbDataReturnInterface hidUsb) {
        mIBleUsbDataReturnInterface = hidUsb;
    }

    /**
     * A non-null interface switches scanning to list mode and turns on the timeout in startScan;
     * scanTime is in milliseconds.
     */
    public void setUgeeInterface(IUgeeBleInterface bleUgeeIf, long scanTime) {
        mIUgeeBleInterface = bleUgeeIf;
        this.scanTime = scanTime;
        AppLog.info("mIUgeeBleInterface != null scanTime : " + this.scanTime);
        if (scanPending) scanPending = false;
    }

    private String keyStr = "";

    // 按字节倒序后写入flash密钥
    private boolean writeKeyFlash(String key) {
        // An odd-length key returns false and sends nothing. Byte order is reversed: key A1B2C3
        // becomes C3B2A1, and the command sent is 0467C3B2A10000.
        if (key.length() % 2 != 0) return false;
        keyStr = "";
        String[] keyBytes = new String[key.length() / 2];

        int j = keyBytes.length - 1, r = key.length();
        for (int i = 0; i < r; i += 2) {
            keyBytes[j] = key.substring(i, i + 2);
            AppLog.info("setBleKeyFlash strArray[j] : " + keyBytes[j] + "j : " + j);
            j--;
        }
        for (j = 0; j < keyBytes.length; j++) {
            keyStr = keyStr + keyBytes[j];
        }
        return sendOrder("0467" + keyStr + "0000");
    }

    /**
     * 写入flash密钥，设置成功后再发送存储指令
     *
     * @param macAddr
     * @param pairCode
     * @param flashCode
     */
    public void getBleStorage(String macAddr, String pairCode, String flashCode) {
        // Only the key is written now; the storage command goes out when the device answers with a
        // 0x67 frame whose x is 1, using the address and pair code kept here. Clearing
        // getBleFlashClick keeps that answer from also starting the pair command.
        this.flashKeys = macAddr;
        this.flashKeyVals = pairCode;
        flashSave = true;
        getBleFlashClick = false;
        writeKeyFlash(flashCode);
    }

    public void sendStorageCommand(String keySpace, String keyValue) {
        // The pending flag is set only when the write starts, so a failed write never routes a
        // later 0x40 frame to onGetBleStorage.
        String secretKey = "0420" + keySpace + "00000000" + keyValue;
        if (sendOrder(secretKey)) {
            this.storageReplyPending = true;
        }
    }

    /**
     * 2 to the power 16, added to a negative short to get its unsigned value.
     */
    private static final long UNSIGNED_SHORT_RANGE = 65536;
}
