/*
 * Robolectric tests for Service, which turns Bluetooth broadcasts into a short BLE scan and stores
 * the pods' levels in the shared preferences. setUp bonds one fake device and makes a fresh
 * Service. A test then drives it through onReceive, whose work runs on other threads, or through
 * DeviceStateRunnable run directly on the test thread. Scan results are fed by calling
 * scanCallback by hand, and the outcome is read back from the preferences, from notification 101
 * and from the activities the app started. The parse tests call the static parsers with hand-built
 * manufacturer data.
 */
package com.fenroto.twtools;

import static com.fenroto.twtools.Idle.app;
import static com.fenroto.twtools.Idle.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import app.PodsInfo;
import app.bluetooth.DeviceStateRunnable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    private BluetoothDevice device;
    private Service service;

    @Before
    public void setUp() {
        Idle.grantBluetooth();
        device = Idle.device(ADDRESS, "Buds");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        service = new Service();
        // isActivityResumed is static and one test sets it to true, so it is reset here for the
        // others.
        MainActivity.isActivityResumed = false;
    }

    /** Manufacturer data with the TWS levels at bytes 13 (left), 14 (case) and 12 (right). */
    private static byte[] tws(int left, int caseLevel, int right) {
        byte[] data = new byte[16];
        data[13] = (byte) left;
        data[14] = (byte) caseLevel;
        data[12] = (byte) right;
        return data;
    }

    /**
     * Each pair of hex digits becomes one byte, so a 34-digit string gives 17 bytes; the cast
     * wraps pairs above 7F, so FF becomes -1.
     */
    private static byte[] hex(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    /**
     * Wraps the data in one manufacturer-specific AD structure: a length byte, the 0xFF type, a
     * two-byte identifier, then the data from index 4. The length counts the type, the identifier
     * and the data, so 16 data bytes give a 20-byte record whose first byte is 19.
     */
    private ScanResult result(BluetoothDevice from, byte[] data) {
        byte[] advertisement = new byte[data.length + 4];
        advertisement[0] = (byte) (data.length + 3);
        advertisement[1] = (byte) 0xFF;
        advertisement[2] = 76;
        System.arraycopy(data, 0, advertisement, 4, data.length);
        return new ScanResult(from, ScanRecord.parseFromBytes(advertisement), -50, 0);
    }

    /**
     * Handles the broadcast synchronously on the test thread, so its effects can be asserted right
     * away without waiting.
     */
    private void receive(String action) {
        new DeviceStateRunnable(service, app(), new Intent(action)).run();
    }

    private static String notificationText() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(101);
        // Null means no notification with id 101 is posted, which is how the tests see a cancelled
        // notification.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private boolean scanning() {
        // True only while the shadow scanner still holds this service's callback, so it turns
        // false once the service stops the scan.
        return service.leScanner != null
                && shadowOf(service.leScanner).getScanCallbacks().contains(service.scanCallback);
    }

    @Test
    public void connectionScansAndStoresTheAdvertisedLevels() {
        prefs().edit().putBoolean("podsConnected", true).putBoolean("settingsPopup", true).commit();
        service.onReceive(app(), new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        // The scan starts off the test thread, so the test waits for it instead of asserting at
        // once; podsConnected is cleared while the service scans.
        Idle.until(this::scanning);
        assertFalse(prefs().getBoolean("podsConnected", true));

        // One TWS result with levels 80, 100 and 60 is enough: the service stops scanning and
        // stores the levels, podsType 1, and the bonded device's name and address.
        service.scanCallback.onScanResult(1, result(device, tws(80, 100, 60)));

        assertFalse(scanning());
        assertEquals(80, prefs().getInt("podsLeft", 0));
        assertEquals(100, prefs().getInt("podsCase", 0));
        assertEquals(60, prefs().getInt("podsRight", 0));
        assertEquals(1, prefs().getInt("podsType", 0));
        assertEquals("Buds", prefs().getString("podsName", null));
        assertEquals(ADDRESS, prefs().getString("podsAddress", null));
        assertTrue(prefs().getBoolean("podsConnected", false));
        assertEquals("Left: 80% | Case: 100% | Right: 60%", notificationText());
        // settingsPopup is on and no MainActivity is resumed, so the popup is started.
        Intent popup = shadowOf(app()).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        // A follow-up task is scheduled at least 299 s ahead, the same delay the battery check
        // test sees after batteryCheckTask runs.
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()
                >= SystemClock.uptimeMillis() + 299000);
    }

    @Test
    public void scanPicksTheLayoutByConnectionTypeAndSkipsOthers() {
        prefs().edit().putInt("podsConnectionType", 2).commit();
        service.onReceive(app(), new Intent("CHECK_UNIVERSAL_MODE_CONNECTED"));
        Idle.until(this::scanning);

        MainActivity.isActivityResumed = true;
        prefs().edit().putBoolean("settingsPopup", true).putBoolean("settingsNotification", false).commit();
        // A result from a device that is not the bonded one is ignored and leaves podsConnected
        // false.
        service.scanCallback.onScanResult(1, result(Idle.device("66:77:88:99:AA:BB", "Other"), tws(80, 100, 60)));
        assertFalse(prefs().getBoolean("podsConnected", false));
        // TWS levels that are no AirPods layout
        service.scanCallback.onScanResult(1, result(device, hex("0000000E0000BB00000000003C506400")));
        // The TWS-shaped payload is turned away under connection type 2, so the scan keeps
        // running.
        assertTrue(scanning());

        service.scanCallback.onScanResult(1, result(device, hex("0719010E202B6819000000000000000000")));
        // The accepted payload sets podsType 3 and a case level of 90. With the main activity
        // resumed and notifications off, there is neither a notification nor a popup.
        assertEquals(3, prefs().getInt("podsType", 0));
        assertEquals(90, prefs().getInt("podsCase", 0));
        assertNull(notificationText());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** Live threads that the broadcast handling and the scan start. */
    private static long threads() {
        // Threads are counted by name, so the count taken before a scan can be compared with the
        // count after it.
        return Thread.getAllStackTraces().keySet().stream().map(Thread::getName)
                .filter(name -> name.equals("BroadcastReceiverThread") || name.equals("BleScanThread")
                        || name.startsWith("pool-")).count();
    }

    @Test
    public void scanStopsAfterFiveSecondsAndItsThreadsEnd() {
        long before = threads();
        service.onReceive(app(), new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        Idle.until(this::scanning);
        // 4900 ms of main-looper time leaves the scan running. The test then waits for the scan to
        // stop and for the named threads to fall back to their earlier count, so no thread
        // outlives the scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(scanning());
        Idle.until(() -> !scanning());
        Idle.until(() -> threads() == before);
    }

    @Test
    public void universalModeStoresTheSystemBatteryLevel() {
        prefs().edit().putInt("podsConnectionType", 3).putString("podsSelectedBluetoothDevice", ADDRESS)
                .putBoolean("settingsPopup", true).commit();
        shadowOf(device).setBatteryLevel(70);

        // In connection type 3 the level comes from the selected device's system battery level, 70
        // here. It is stored as both podsSingle and podsCase, with podsType 0.
        service.onReceive(app(), new Intent("CHECK_UNIVERSAL_MODE_CONNECTED"));
        Idle.until(() -> notificationText() != null);

        assertEquals(70, prefs().getInt("podsSingle", 0));
        assertEquals(70, prefs().getInt("podsCase", 0));
        assertTrue(prefs().getBoolean("podsIsSingle", false));
        assertEquals(0, prefs().getInt("podsType", -1));
        assertEquals("Buds", prefs().getString("podsName", null));
        assertEquals("Pods: 70%", notificationText());
        assertEquals(PopupActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disconnectAdapterStateAndPermissions() {
        prefs().edit().putBoolean("podsConnected", true).putString("podsAddress", ADDRESS).putInt("podsLeft", 50).commit();
        shadowOf(device).setBatteryLevel(40);
        // A disconnect while the device still reports a level, 40 here, leaves the pods marked
        // connected.
        receive(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertTrue(prefs().getBoolean("podsConnected", false));
        // Levels of -1 and -100 both count as gone: the connection is cleared, podsLeft goes back
        // to 127 and podsAddress is removed.
        for (int level : new int[]{-1, -100}) {
            prefs().edit().putBoolean("podsConnected", true).putString("podsAddress", ADDRESS).commit();
            shadowOf(device).setBatteryLevel(level);
            receive(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            assertFalse(prefs().getBoolean("podsConnected", true));
            assertEquals(127, prefs().getInt("podsLeft", 0));
            assertNull(prefs().getString("podsAddress", null));
        }

        Intent state = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // putExtra replaces the state on the same intent; STATE_OFF drops the LE scanner and
        // STATE_ON gets it back.
        new DeviceStateRunnable(service, app(), state.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)).run();
        assertNull(service.leScanner);
        new DeviceStateRunnable(service, app(), state.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)).run();
        assertNotNull(service.leScanner);

        // From API 31 only BLUETOOTH_CONNECT counts; location alone does not let an intent through.
        Service ignoring = new Service();
        shadowOf(app()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        new DeviceStateRunnable(ignoring, app(), new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)).run();
        assertNull(ignoring.leScanner);
        assertNull(ignoring.devices);
    }

    @Test
    public void batteryCheckOnlyLowersAndClearsWhenDisconnected() throws Exception {
        // Without a broadcast, the test sets up the context, Bluetooth and the notification
        // channel by hand before running batteryCheckTask.
        service.context = app();
        service.initBluetooth();
        service.createNotificationChannel();
        prefs().edit().putBoolean("podsConnected", true).putString("podsAddress", ADDRESS).putInt("podsLeft", 80)
                .putInt("podsCase", 90).putInt("podsRight", 60).commit();

        shadowOf(device).setBatteryLevel(70);
        // The system level lowers a stored level but does not raise one: 70 replaces left's 80,
        // right keeps 60, and a later 90 leaves left at 70.
        service.batteryCheckTask.run();
        assertEquals(70, prefs().getInt("podsLeft", 0));
        assertEquals(60, prefs().getInt("podsRight", 0));
        assertEquals("Left: 70% | Case: 90% | Right: 60%", notificationText());
        long next = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis();
        assertTrue(next >= SystemClock.uptimeMillis() + 299000);

        shadowOf(device).setBatteryLevel(90);
        service.batteryCheckTask.run();
        assertEquals(70, prefs().getInt("podsLeft", 0));

        // A level of -1 marks the pods disconnected, resets podsLeft to 127 and cancels the
        // notification.
        shadowOf(device).setBatteryLevel(-1);
        service.batteryCheckTask.run();
        assertFalse(prefs().getBoolean("podsConnected", true));
        assertEquals(127, prefs().getInt("podsLeft", 0));
        assertNull(notificationText());

        // An address string that names no bonded device also clears the connection.
        prefs().edit().putBoolean("podsConnected", true).putString("podsAddress", "bad").commit();
        service.batteryCheckTask.run();
        assertFalse(prefs().getBoolean("podsConnected", true));
    }

    @Test
    public void notificationTextVariantsAndTap() {
        service.context = app();
        service.createNotificationChannel();

        // The arguments are the single flag, then the left, case and right levels, then the single
        // level; 127 shows as ---.
        service.showNotification(false, 80, 127, 60, -1);
        assertEquals("Left: 80% | Case: --- | Right: 60%", notificationText());
        service.showNotification(true, -1, -1, -1, 50);
        assertEquals("Pods: 50%", notificationText());
        service.showNotification(true, -1, -1, -1, 127);
        assertEquals("Pods: ---", notificationText());
        // With connection type 3 the text shows the case level, 45, even for a non-single call.
        prefs().edit().putInt("podsConnectionType", 3).commit();
        service.showNotification(false, 40, 45, 40, 127);
        assertEquals("Pods: 45%", notificationText());

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(101);
        // The notification is ongoing, and a tap on it opens MainActivity.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void twsParsing() {
        // A level of 127 is kept as it is, while a left of 101 or a right of 126 makes the whole
        // parse return null.
        PodsInfo info = Service.parseTwsInfo(service, tws(80, 100, 127));
        assertEquals(80, info.leftLevel);
        assertEquals(100, info.caseLevel);
        assertEquals(127, info.rightLevel);
        assertEquals(-1, info.singleLevel);
        assertEquals(1, info.podsType);
        // The top bit is not part of the level.
        assertEquals(5, Service.parseTwsInfo(service, tws(0x85, 0, 0)).leftLevel);

        assertNull(Service.parseTwsInfo(service, tws(101, 50, 50)));
        assertNull(Service.parseTwsInfo(service, tws(50, 50, 126)));
        // A 15-byte array is rejected, while the 16-byte arrays above are parsed.
        assertNull(Service.parseTwsInfo(service, new byte[15]));
    }

    @Test
    public void airPodsParsing() {
        // A 15-byte payload plus one more byte, 16 in all, is accepted; the 15-byte zero array at
        // the end is not.
        PodsInfo info = Service.parseAirPodsInfo(service, hex("0719010E202B681900000000000000"  + "00"));
        assertEquals(80, info.leftLevel);
        assertEquals(60, info.rightLevel);
        assertEquals(90, info.caseLevel);
        assertTrue(info.leftCharging);
        assertFalse(info.rightCharging);
        assertFalse(info.isSingle);
        assertEquals(3, info.podsType);

        // Bit 1 of the flip nibble clear: left and right swap, charging bits too.
        info = Service.parseAirPodsInfo(service, hex("0719010F200B6855000000000000000000"));
        assertEquals(60, info.leftLevel);
        assertEquals(80, info.rightLevel);
        assertTrue(info.rightCharging);
        assertTrue(info.caseCharging);
        assertEquals(50, info.caseLevel);
        assertEquals(4, info.podsType);

        info = Service.parseAirPodsInfo(service, hex("07190102202BF8FF000000000000000000"));
        assertEquals(127, info.rightLevel);
        assertEquals(127, info.caseLevel);
        assertEquals(2, info.podsType);

        info = Service.parseAirPodsInfo(service, hex("07190100202B0711000000000000000000"));
        assertTrue(info.isSingle);
        assertEquals(70, info.singleLevel);
        assertEquals(-1, info.leftLevel);
        assertTrue(info.singleCharging);
        assertEquals(10, info.podsType);
        assertEquals(127, Service.parseAirPodsInfo(service, hex("07190109202B0F10000000000000000000")).singleLevel);

        assertNull(Service.parseAirPodsInfo(service, hex("0719010E202BB819000000000000000000")));
        assertNull(Service.parseAirPodsInfo(service, hex("07190100202B0B10000000000000000000")));
        assertNull(Service.parseAirPodsInfo(service, new byte[15]));
    }
}
