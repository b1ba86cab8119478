/*
 * Drives the BluetoothModule singleton through TabletStandIn and checks every callback it makes
 * through Recorder's log. The tests cover scanning and listing, connecting, the screen-size
 * exchange, frame parsing, commands, flash and storage replies, and disconnects. setUp resets the
 * singleton and enables the adapter. The connect helper opens a GATT and waits for the 0x64
 * request; ready also answers it, because until that reply the library reports no frames. Each
 * test reads recorder.take, so earlier calls never leak into later assertions.
 */
package com.ixreno.support.bluetooth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixreno.support.stubs.TabletStandIn;
import com.ixreno.support.util.HexUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The request the library writes right after connecting; a 0264 frame carrying the screen size
     * answers it.
     */
    private static final String REQUEST = "0464000000000000";
    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    private Recorder recorder;
    private BluetoothModule module;

    @Before
    public void setUp() throws Exception {
        recorder = Recorder.install();
        shadowOf(adapter).setEnabled(true);
        module = BluetoothModule.getInstance();
        module.init(context);
    }

    /** Connects the library to the tablet and waits for its 0x64 request. */
    private TabletStandIn connect(TabletStandIn tablet, String address) throws Exception {
        // Must come before acceptConnection, which takes the GATT last opened to the device.
        module.createBluetoothGattCustom(context, address);
        tablet.acceptConnection();
        assertEquals(REQUEST, tablet.written(3000));
        return tablet;
    }

    /** Connected and the 0x64 reply handled. */
    private TabletStandIn ready() throws Exception {
        TabletStandIn tablet = connect(new TabletStandIn(context, "Tablet", ADDRESS, false), ADDRESS);
        tablet.send("0264409c204e0000");
        recorder.take();
        return tablet;
    }

    @Test
    public void scanReportsTheFirstNamedTabletThenEnds() {
        TabletStandIn unnamed = new TabletStandIn(context, null, "00:11:22:33:44:66", false);
        TabletStandIn tablet = new TabletStandIn(context, "Tablet", ADDRESS, false);
        module.startScan(recorder);
        // The unnamed device is skipped and the named one is reported once despite two adverts;
        // the scan then stops itself after idling. The record length of 3 shows that the scan
        // record is passed through whole.
        unnamed.advertise(-40, new byte[]{1});
        tablet.advertise(-60, new byte[]{2, 1, 6});
        tablet.advertise(-60, new byte[]{2, 1, 6});
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("scanStart", "found Tablet " + ADDRESS + " -60 3", "scanEnd"), recorder.take());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void listingReportsEachTabletOnceUntilTheScanTime() {
        TabletStandIn first = new TabletStandIn(context, "First", ADDRESS, false);
        TabletStandIn second = new TabletStandIn(context, "Second", "00:11:22:33:44:77", false);
        // With an IUgeeBleInterface and a 5000 ms scan time, every device goes to onGetBleDevice
        // and the scan does not stop at the first one.
        module.setUgeeInterface(recorder, 5000);
        module.startScan(recorder);
        first.advertise(-50, new byte[0]);
        first.advertise(-50, new byte[0]);
        second.advertise(-70, new byte[0]);
        // Forgets which devices were reported, so First's next advert is reported again, now with
        // -55.
        module.clearFoundDevices();
        first.advertise(-55, new byte[0]);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals(List.of("scanStart", "device First -50", "device Second -70", "device First -55"), recorder.take());
        // a new scan gets the whole scan time again
        module.startScan(recorder);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals(List.of("scanEnd", "scanStart"), recorder.take());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("scanEnd"), recorder.take());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectionEnablesNotificationsAndReadsTheScreenSize() throws Exception {
        TabletStandIn tablet = connect(new TabletStandIn(context, "Tablet", ADDRESS, false), ADDRESS);
        assertTrue(tablet.notificationsEnabled());
        assertEquals(List.of("type 0"), recorder.take());
        // Bytes 2-3 and 4-5 are x and y, little-endian (0x9c40 = 40000, 0x4e20 = 20000), and bytes
        // 6-7 are the wheel, 3. Type 12 and flag 1 come from the library, followed by a second
        // type 0.
        tablet.send("0264409c204e0300");
        assertEquals(List.of("max 12 40000 20000 1 3", "type 0"), recorder.take());
        // registered after the connection completed: called at once
        module.setConnectCallback(recorder);
        assertEquals(List.of("connected"), recorder.take());
    }

    @Test
    public void connectionRefusedBeforeOpeningOrByTheTablet() throws Exception {
        // The five types expected below arrive in call order: empty address, adapter off, then the
        // attempt the tablet refuses.
        module.createBluetoothGattCustom(context, "");
        shadowOf(adapter).setEnabled(false);
        module.createBluetoothGattCustom(context, ADDRESS);
        shadowOf(adapter).setEnabled(true);
        TabletStandIn tablet = new TabletStandIn(context, "Tablet", ADDRESS, false);
        module.createBluetoothGattCustom(context, ADDRESS);
        tablet.refuseConnection();
        assertEquals(List.of("type 4", "type 5", "type 3", "type -4", "type 3"), recorder.take());
        connect(tablet, ADDRESS);
        recorder.take();
        // Opening again while connected is reported only as type 6.
        module.createBluetoothGattCustom(context, ADDRESS);
        assertEquals(List.of("type 6"), recorder.take());
    }

    @Test
    public void notificationsAreCutIntoFramesReadUnsigned() throws Exception {
        TabletStandIn tablet = ready();
        // Three notifications carry 17 bytes. The leading ff is skipped, and the rest forms two
        // 8-byte frames that straddle notification boundaries. An x of 40000 shows that
        // coordinates are read unsigned.
        tablet.send("ff0211", "409c", "204e05000211000000000000");
        assertEquals(List.of("pen 17 40000 20000 5", "pen 17 0 0 0"), recorder.take());
    }

    @Test
    public void keyFramesAndScreenSizeRequests() throws Exception {
        TabletStandIn tablet = connect(new TabletStandIn(context, "Tablet", ADDRESS, false), ADDRESS);
        recorder.take();
        // Before the size reply, a key frame or any other frame only makes the library write its
        // request again, and nothing is reported.
        tablet.send("02f0010000000000");
        assertEquals(REQUEST, tablet.written(0));
        tablet.send("025a000000000000");
        assertEquals(REQUEST, tablet.written(0));
        assertEquals(List.of(), recorder.take());
        tablet.send("0264409c204e0000");
        recorder.take();
        // After the reply, key frames report byte 0xf0 as -16, with x and y taken from bytes 2-3
        // and 4-5, and no request is written.
        tablet.send("02f0010000000000", "02f0020003000000");
        assertEquals(List.of("key -16 1 0", "key -16 2 3"), recorder.take());
        assertNull(tablet.written(0));
    }

    @Test
    public void commandsGoToTheWriteCharacteristicOnceServicesAreKnown() throws Exception {
        // No GATT exists yet, so sending fails.
        assertFalse(module.sendOrder("0401000000000000"));
        // The fff0 layout checks that the library finds that service's write characteristic too.
        TabletStandIn tablet = new TabletStandIn(context, "Tablet", ADDRESS, true);
        module.createBluetoothGattCustom(context, ADDRESS);
        // The GATT is opened but its services are not yet discovered, so writing still fails.
        assertFalse(module.writeBytes(new byte[]{4, 1}));
        connect(tablet, ADDRESS);
        assertTrue(module.sendOrder("04010a0000000000"));
        assertEquals("04010a0000000000", tablet.written(0));
        assertTrue(module.writeBytes(new byte[]{4, 2}));
        assertEquals("0402", tablet.written(0));
    }

    @Test
    public void flashKeyIsWrittenReversedThenStorageFollowsTheReplies() throws Exception {
        TabletStandIn tablet = ready();
        module.setUgeeInterface(recorder, 1000);
        // The key 0a0b0c is written reversed after 0467, followed by two zero bytes:
        // 04670c0b0a0000.
        module.getBleStorage("a1b2c3d4e5f6", "07", "0a0b0c");
        assertEquals("04670c0b0a0000", tablet.written(0));
        // A success reply reports flash true and then sends the storage command: 0420, the first
        // argument's six bytes, four zero bytes, then 07.
        tablet.send("0267010000000000");
        assertEquals(List.of("flash true"), recorder.take());
        assertEquals("0420a1b2c3d4e5f60000000007", tablet.written(0));
        // The storage reply is passed on as its full hex.
        tablet.send("0240112233445566");
        assertEquals(List.of("storage 0240112233445566"), recorder.take());
    }

    @Test
    public void flashRepliesThatFailOrFindNoInterface() throws Exception {
        TabletStandIn tablet = ready();
        // An odd-length key, 0a0, writes nothing.
        module.getBleStorage("a1b2c3d4e5f6", "07", "0a0");
        assertNull(tablet.written(0));
        module.sendStorageCommand("a1b2c3d4e5f6", "07");
        assertEquals("0420a1b2c3d4e5f60000000007", tablet.written(0));
        // With no IUgeeBleInterface set, both replies are reported as connect type 8.
        tablet.send("0267010000000000", "0240000000000000");
        assertEquals(List.of("type 8", "type 8"), recorder.take());
        module.setUgeeInterface(recorder, 1000);
        // A reply with 02 in its third byte reports flash false and sends no storage command.
        tablet.send("0267020000000000");
        assertEquals(List.of("flash false"), recorder.take());
        assertNull(tablet.written(0));
    }

    @Test
    public void disconnectAndDroppedLinkReportThenReconnectReadsTheSizeAgain() throws Exception {
        // Disconnecting with nothing connected reports nothing.
        module.disconnect();
        assertEquals(List.of(), recorder.take());
        ready();
        module.disconnect();
        assertEquals(List.of("type 3", "type -4"), recorder.take());
        // After a disconnect, commands fail until a new connection is made.
        assertFalse(module.sendOrder(REQUEST));
        String other = "00:11:22:33:44:77";
        TabletStandIn tablet = connect(new TabletStandIn(context, "Other", other, false), other);
        // 0x2710 is 10000 on both axes; the size is read afresh for the new tablet.
        tablet.send("0264102710270000");
        assertEquals(List.of("type 0", "max 12 10000 10000 1 0", "type 0"), recorder.take());
        // A dropped link is expected to report type 3 and then -4, twice over.
        tablet.dropLink();
        assertEquals(List.of("type 3", "type -4", "type 3", "type -4"), recorder.take());
    }

    @Test
    public void orderResultBroadcastIsDispatchedAsTwoFrames() {
        Intent intent = new Intent("ACTION_ORDER_RESULT")
                .putExtra("orderByte", HexUtil.hexToBytes("ffff0211e803d0070000ffff0210b80ba00f0100".split("(?<=\\G..)")));
        // No tablet is connected here, so the frames reach the module only through this local
        // broadcast, which it hears after init.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("pen 17 1000 2000 0", "pen 16 3000 4000 1"), recorder.take());
    }
}
