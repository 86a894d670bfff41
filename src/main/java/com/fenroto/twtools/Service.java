/*
 * Reads left, right, case or single battery levels of a Bluetooth device from BLE advertisements
 * and keeps them in default shared preferences, in a notification and in an optional popup.
 * scanCallback accepts only results from addresses in devices. It decodes the manufacturer data
 * with parseTwsInfo and/or parseAirPodsInfo, as the podsConnectionType preference selects, then
 * stops the scan, saves the values and schedules batteryCheckTask on handler. batteryCheckTask
 * then reads the device's level through reflection every five minutes, lowers the saved left and
 * right levels, and clears all state once the level reads null, -1 or -100. context must be set,
 * and initBluetooth must have succeeded, before the callbacks or checks run.
 */
package com.fenroto.twtools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import app.bluetooth.DeviceStateRunnable;
import app.PodsInfo;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Service extends BroadcastReceiver {
    /**
     * Set by initBluetooth; checkDevConnection and batteryCheckTask use it to look up the saved
     * address.
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Set by initBluetooth; the scan callback stops its scan through it after the first decoded
     * result.
     */
    public BluetoothLeScanner leScanner;
    /**
     * Holds the last decoded result; it is reset to null before each parse of a matching record,
     * so a record neither parser accepts leaves null here.
     */
    public PodsInfo podsInfo;
    /**
     * Used for preferences, strings, notifications and starting activities by most methods here,
     * so it must be assigned before any of them runs.
     */
    public Context context;
    /**
     * Addresses accepted by scanCallback; matching compares address strings, so an empty set
     * rejects every result.
     */
    public Set<BluetoothDevice> devices;
    /**
     * Created lazily by showNotification and then reused, so the icon, priority and flags set on
     * first use persist.
     */
    public NotificationCompat.Builder notificationBuilder;

    /**
     * stopScan identifies a scan by its callback object, so the scan has to be started with this
     * same instance for the stopScan call below to end it.
     */
    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {

                boolean deviceFound = false;
                for (BluetoothDevice device : devices) {
                    if (device.getAddress().equals(result.getDevice().getAddress())) {
                        deviceFound = true;
                        break;
                    }
                }

                if (!deviceFound) {
                    return;
                } else {
                    ScanRecord record = result.getScanRecord();
                    // getManufacturerSpecificData returns the payload stored under that id,
                    // without the id bytes, or null; a null record or a missing entry ends
                    // handling silently.
                    byte[] scanRecord = record != null ? record.getManufacturerSpecificData(76) : null;
                    
                    if (scanRecord != null) {
                        
                        podsInfo = null;
                        
                        // 0 tries the TWS layout first and falls back to the other layout only
                        // when it returns null; 1 and 2 use one parser each; any other value,
                        // including 3, parses nothing, so the record is ignored.
                        int podsConnectionType = PreferenceManager.getDefaultSharedPreferences(context).getInt("podsConnectionType", 0);

                        if (podsConnectionType == 0) {
                            podsInfo = parseTwsInfo(Service.this, scanRecord);
                            if (podsInfo == null) {
                                podsInfo = parseAirPodsInfo(Service.this, scanRecord);
                            }
                        } else if (podsConnectionType == 1) {
                            podsInfo = parseTwsInfo(Service.this, scanRecord);
                        } else if (podsConnectionType == 2) {
                            podsInfo = parseAirPodsInfo(Service.this, scanRecord);
                        }

                        if(podsInfo != null) {

                            // One decoded record ends the scan; later changes come from
                            // batteryCheckTask or from a new scan.
                            leScanner.stopScan(scanCallback);
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            editor.putInt("podsLeft", podsInfo.leftLevel);
                            editor.putInt("podsCase", podsInfo.caseLevel);
                            editor.putInt("podsRight", podsInfo.rightLevel);
                            editor.putInt("podsSingle", podsInfo.singleLevel);
                            editor.putBoolean("podsChargeLeft", podsInfo.leftCharging);
                            editor.putBoolean("podsChargeCase", podsInfo.caseCharging);
                            editor.putBoolean("podsChargeRight", podsInfo.rightCharging);
                            editor.putBoolean("podsChargeSingle", podsInfo.singleCharging);
                            editor.putBoolean("podsIsSingle", podsInfo.isSingle);
                            editor.putInt("podsType", podsInfo.podsType);
                            String name = result.getDevice().getName();
                            
                            // On Android 11 and later getAlias is public; older versions reach
                            // getAliasName by reflection. getMethod throws when no such method
                            // exists, which jumps to the catch below before apply, so nothing from
                            // this record is saved.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                name = result.getDevice().getAlias();
                            } else {
                                Method getAliasMethod = BluetoothDevice.class.getMethod("getAliasName");
                                if (getAliasMethod != null) {
                                    name = (String) getAliasMethod.invoke(result.getDevice());
                                }
                            }
                            editor.putString("podsName", name);
                            editor.putString("podsAddress", result.getDevice().getAddress());
                            // podsConnected marks a stored live reading; clearPodsState sets it
                            // back to false.
                            editor.putBoolean("podsConnected", true);
                            editor.apply();

                            // The notification is on by default, while the popup below is off by
                            // default.
                            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("settingsNotification",
                                    true)) {
                                showNotification(podsInfo.isSingle, podsInfo.leftLevel, podsInfo.caseLevel,
                                        podsInfo.rightLevel, podsInfo.singleLevel);
                            }

                            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("settingsPopup",
                                    false) &&
                                    !MainActivity.isActivityResumed) {
                                Intent popupIntent = new Intent(context, PopupActivity.class);
                                // Android requires this flag when an activity is started from a
                                // context that is not an Activity.
                                popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(popupIntent);
                            }

                            // 300000 ms is five minutes. Nothing removes an earlier post first, so
                            // each stored result starts its own chain of checks.
                            handler.postAtTime(batteryCheckTask, SystemClock.uptimeMillis() + 300000);
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure, including one from reflection, is only logged; by then the scan may
                // already be stopped.
                Log.d("onScanResult", "Error during elaboration of scan results");
            }
        }

        // Batched results are not parsed; only single results go through the matching above.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Returns null when the record has 16 bytes or fewer, or when any of the three levels is
     * outside 0..100 and is not 127; a thrown exception is logged and also gives null. The result
     * has all charging flags false, single level -1 and type 1.
     */
    public static PodsInfo parseTwsInfo(Service service, byte[] scanRecord) {

        PodsInfo twsInfo = null;

        try {
            if (scanRecord.length > 15) {
                // Bytes 13, 14 and 12 carry the left, case and right levels in their low 7 bits
                int tempPrm = scanRecord[13] + 0x100;
                // Adding 0x100 leaves the low 7 bits unchanged, so the mask gives 0..127 whatever
                // the byte's sign; byte 0xE4 (-28) becomes 228, then 100.
                int b1 = (tempPrm) & 0x7f;
                tempPrm = scanRecord[14] + 0x100;
                int b2 = (tempPrm) & 0x7f;
                tempPrm = scanRecord[12] + 0x100;
                int b3 = (tempPrm) & 0x7f;

                // 127 is the unknown value that showNotification renders as ---; 101..126 reject
                // the record, so byte 0xE5 gives 101 and yields null.
                if (((b1 >= 0 && b1 <= 100) || b1 == 127) && ((b3 >= 0 && b3 <= 100) || b3 == 127) && ((b2 >= 0 && b2 <= 100) || b2 == 127)) {
                    twsInfo = new PodsInfo(b1, b2, b3, -1, false, false, false, false, false, 1);
                }
            }
        } catch (Exception e) {
            Log.d("getTWSInfo", "Error getting TWS info from connected pods");
        }

        return twsInfo;
    }

    /**
     * Reads the record by hex nibble position: nibble 2k is the high half of byte k and nibble
     * 2k+1 the low half. Returns a two-side result, a single-level result, or null when the record
     * has 16 bytes or fewer, a needed level nibble is 11..14, or an exception is logged.
     */
    public static PodsInfo parseAirPodsInfo(Service service, byte[] scanRecord) {

        PodsInfo airPodsInfo = null;

        try {

            if(scanRecord.length > 15) {

                boolean isSingle = false;
                int modelIndex = 0;
                // Hex-encode the data so single nibbles can be read by position
                char[] hexChars = new char[scanRecord.length*2];
                for ( int j = 0; j < scanRecord.length; j++)
                {
                    int v = scanRecord[j] & 0xFF;
                    // hexDigits is uppercase, so the letter comparisons on nibble 7 below match
                    // only 'A', 'B', 'E' and 'F'.
                    hexChars[j * 2] = service.hexDigits[v >>> 4];
                    hexChars[j * 2 + 1] = service.hexDigits[v & 0x0F];
                }
                String rawData = new String(hexChars);
                
                // Adding 16 to the nibble always gives a 5-digit binary string, and charAt(3) is
                // the nibble's 0x02 bit. For example, nibble 5 gives 21 = "10101", so it is
                // flipped, while nibble 0xA gives 26 = "11010", which is not flipped.
                String flip = Integer.toString(Integer.parseInt(rawData.charAt(10) + "", 16) + 16, 2);
                boolean isFlipped = flip.charAt(3) == '0';
                // When flipped, left comes from nibble 12 (high half of byte 6) and right from
                // nibble 13; otherwise the two swap. The single level always reads nibble 13.
                int leftStatus = Integer.parseInt(rawData.charAt(isFlipped ? 12 : 13) + "", 16);
                int rightStatus = Integer.parseInt(rawData.charAt(isFlipped ? 13 : 12) + "", 16);
                int singleStatus = Integer.parseInt(rawData.charAt(13) + "", 16);
                // Nibble 15, the low half of byte 7, is the case level.
                int stat = Integer.parseInt(rawData.charAt(15) + "", 16);
                // Nibble 14 (high half of byte 7) carries the charging bits: left and right swap
                // between 0x01 and 0x02 with isFlipped, the case uses 0x04, and a single device
                // uses 0x01.
                int isLeftCharging = (Integer.parseInt(rawData.charAt(14) + "", 16) & (isFlipped ? 0x02 : 0x01)) != 0 ? 1 : 0;
                int isRightCharging = (Integer.parseInt(rawData.charAt(14) + "", 16) & (isFlipped ? 0x01 : 0x02)) != 0 ? 1 : 0;
                boolean isCaseCharging = (Integer.parseInt(rawData.charAt(14) + "", 16) & (0x04)) != 0;
                boolean isSingleCharging = (Integer.parseInt(rawData.charAt(14) + "", 16) & (0x01)) != 0;
                // Nibble 7, the low half of byte 3, selects the podsType value and whether the
                // record has a single level; any value not listed gives type 2 with two sides.
                if (rawData.charAt(7) == '0') {
                    isSingle = true;
                    modelIndex = 10;
                } else if (rawData.charAt(7) == '3') {
                    isSingle = true;
                    modelIndex = 5;
                } else if (rawData.charAt(7) == '5') {
                    isSingle = true;
                    modelIndex = 8;
                } else if (rawData.charAt(7) == '6') {
                    isSingle = true;
                    modelIndex = 6;
                } else if (rawData.charAt(7) == '9') {
                    isSingle = true;
                    modelIndex = 9;
                } else if (rawData.charAt(7) == 'A') {
                    isSingle = true;
                    modelIndex = 11;
                } else if (rawData.charAt(7) == 'B') {
                    modelIndex = 7;
                } else if (rawData.charAt(7) == 'E') {
                    modelIndex = 3;
                } else if (rawData.charAt(7) == 'F') {
                    modelIndex = 4;
                } else {
                    modelIndex = 2;
                }

                // Level nibbles 0..10 are scaled by ten into percent, and 15 becomes 127; for
                // example, left 7, right 10 and case 15 give 70, 100 and 127.
                if (((leftStatus >= 0 && leftStatus <= 10) || leftStatus == 15) && ((rightStatus >= 0 && rightStatus <= 10) || rightStatus == 15) && ((stat >= 0 && stat <= 10) || stat == 15) && !isSingle) {
                    leftStatus = leftStatus == 15 ? 127 : leftStatus*10;
                    rightStatus = rightStatus == 15 ? 127 : rightStatus*10;
                    stat = stat == 15 ? 127 : stat*10;
                    airPodsInfo = new PodsInfo(leftStatus, stat, rightStatus, -1, isLeftCharging == 1, isRightCharging == 1,
                            isCaseCharging, false, false, modelIndex);
                } else if (((singleStatus >= 0 && singleStatus <= 10) || singleStatus == 15) && isSingle) {
                    stat = singleStatus == 15 ? 127 : singleStatus*10;
                    airPodsInfo = new PodsInfo(-1, -1, -1, stat, false, false,
                            false, isSingleCharging, true, modelIndex);
                }
            }

        } catch(Exception e) {
            Log.d("getAirPodsInfo", "Error getting AirPods info from connected pods");
        }

        return airPodsInfo;
    }

    /**
     * Resets saved levels to 127 and charging flags to false, and removes the name and address,
     * because putString with null removes the key; later getString calls then return their
     * defaults. podsIsSingle and podsType keep their values. Every notification this app posted is
     * cancelled.
     */
    public final void clearPodsState() {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("podsLeft", 127);
        editor.putInt("podsCase", 127);
        editor.putInt("podsRight", 127);
        editor.putInt("podsSingle", 127);
        editor.putBoolean("podsChargeLeft", false);
        editor.putBoolean("podsChargeCase", false);
        editor.putBoolean("podsChargeRight", false);
        editor.putBoolean("podsChargeSingle", false);
        editor.putString("podsName", null);
        editor.putString("podsAddress", null);
        editor.putBoolean("podsConnected", false);
        editor.apply();

        NotificationManagerCompat.from(context).cancelAll();
    }

    /**
     * Builds one line of text in which a level of 127 shows as --- and posts it under id 101,
     * replacing the previous notification; for example, left 80, case 127 and right 60 give 80%,
     * --- and 60%. Connection type 3 shows only the case value, and a single-level device shows
     * only the single value.
     */
    public final void showNotification(boolean isPodsSingle, int podsLeft, int podsCase,
                                  int podsRight, int podsSingle) {

        String singleCharge = podsSingle != 127 ? podsSingle + "%" : "---";
        String leftCharge = podsLeft != 127 ? podsLeft + "%" : "---";
        String caseCharge = podsCase != 127 ? podsCase + "%" : "---";
        String rightCharge = podsRight != 127 ? podsRight + "%" : "---";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String notificationText = String.format(Locale.getDefault(), "%s: %s | %s: %s | %s: %s",
                                        context.getString(R.string.notification_left), leftCharge,
                                                context.getString(R.string.notification_case), caseCharge,
                                                    context.getString(R.string.notification_right),
                                                        rightCharge);

        if (prefs.getInt("podsConnectionType", 0) == 3) {
            notificationText = String.format(Locale.getDefault(), "%s: %s", context.getString(R.string.notification_pods),
                                    caseCharge);
        } else if (isPodsSingle) {
            notificationText = String.format(Locale.getDefault(),"%s: %s", context.getString(R.string.notification_pods),
                                    singleCharge);
        }

        // The builder is created once and kept for later calls. Later updates change only the
        // text, where the first call put it.
        if (notificationBuilder == null) {

            // Channel id 101 is the one createNotificationChannel registers; on Android 8 and
            // later the notification appears only once that channel exists.
            notificationBuilder = new NotificationCompat.Builder(context, "101");

            notificationBuilder.setSmallIcon(R.drawable.ic_status);
            notificationBuilder.setContentTitle(notificationText);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setOngoing(true);

            // On Android 11 and later the value moves from the title to the content text, and
            // later calls keep writing it there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                notificationBuilder.setContentTitle("");
                notificationBuilder.setContentText(notificationText);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            notificationBuilder.setContentText(notificationText);
        } else {
            notificationBuilder.setContentTitle(notificationText);
        }

        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code; from
        // Android 12 on, Android requires an explicit mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);

        // The id is the same every time, so the notification updates in place, and
        // setOnlyAlertOnce keeps the updates silent.
        NotificationManagerCompat.from(context).notify(
                Integer.parseInt("101"), notificationBuilder.build());

    }

    /**
     * Reads the saved device's level by reflection and clears saved state only on -1 or -100; null
     * or any other value leaves state unchanged. Does nothing when no address is saved, and logs
     * exceptions such as an invalid address or a missing method.
     */
    public final void checkDevConnection() {

        try {

            String podsAddress = PreferenceManager.getDefaultSharedPreferences(context).getString("podsAddress",
                    "");

            if (!podsAddress.equals("")) {

                BluetoothDevice currentDevice = bluetoothAdapter.getRemoteDevice(podsAddress);
                Method getBatteryLevelMethod = BluetoothDevice.class.getMethod("getBatteryLevel");

                if (getBatteryLevelMethod != null) {

                    Integer batteryLevelO = (Integer) getBatteryLevelMethod.invoke(currentDevice);

                    if (batteryLevelO != null && (batteryLevelO == -1 || batteryLevelO == -100)) {
                        clearPodsState();
                    }
                }
            }
        } catch (Exception e) {
                Log.d("checkDevConnection", e.getMessage() != null ?
                        e.getMessage() : "");
        }
    }

    /**
     * Registers channel 101, which showNotification posts to, on Android 8 and later, since
     * earlier versions have no channels. It uses high importance, no badge and no sound. Creating
     * a channel whose id already exists does not add a second channel, so this can be called
     * again.
     */
    public final void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = context.getString(R.string.app_name);
            String channelDescription = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("101",
                    channelName, importance);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.setDescription(channelDescription);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Polls the level up to 32 times, 250 ms apart, blocking the calling thread for up to 8 s.
     * Every valid reading overwrites the result, which puts the same value into all four level
     * slots; a -100 reading stops polling, while null or -1 keeps it going. For example, readings
     * 80, 75, -100 return 75. An interrupted sleep or a reflection error is logged and returns
     * what was found so far.
     */
    public final PodsInfo getUniversalInfo(String podsAddress, BluetoothDevice currentDevice) {

        PodsInfo universalInfo = null;

        try {
            if(podsAddress != null) {
                Method getBatteryLevelMethod = BluetoothDevice.class.getMethod("getBatteryLevel");

                if (getBatteryLevelMethod != null) {

                    for (int i = 0; i < 32; i++) {
                        Thread.sleep(250);
                        Integer batteryLevelO = (Integer) getBatteryLevelMethod.invoke(currentDevice);

                        if (batteryLevelO != null && batteryLevelO != -1 && batteryLevelO != -100) {
                            int batteryLevel = Integer.parseInt(batteryLevelO.toString());
                            universalInfo = new PodsInfo(batteryLevel, batteryLevel,
                                    batteryLevel, batteryLevel,false, false, false,
                                            false, true, 0);
                        } else if (batteryLevelO != null && batteryLevelO != -1) {
                            break;
                        }
                    }
                }
            }
        } catch(Exception e) {
            Log.d("getUniversalInfo", "Error getting universal info from connected device");
        }

        return universalInfo;
    }

    /**
     * Sets bluetoothAdapter and then leScanner, logging and throwing at the first null, so a
     * scanner failure still leaves bluetoothAdapter set. getBluetoothLeScanner returns null while
     * Bluetooth is off, so this fails in that state.
     */
    public final void initBluetooth() throws Exception {

        try {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager == null) {
                throw new Exception("Failed to get bluetooth manager");
            }

            bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter == null) {
                throw new Exception("Failed to get bluetooth adapter");
            }

            leScanner = bluetoothAdapter.getBluetoothLeScanner();

            if (leScanner == null) {
                throw new Exception("Failed to get bluetooth LE scanner");
            }
        } catch(Exception e) {
            Log.d("initBluetooth", e.getMessage() != null ?
                        e.getMessage() : "");
            throw e;
        }
    }

    /**
     * Each broadcast gets its own HandlerThread, so onReceive returns at once, and two broadcasts
     * can be handled at the same time against this object's shared fields.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        
        HandlerThread broadcastReceiverThread = new HandlerThread("BroadcastReceiverThread");
        broadcastReceiverThread.start();

        Handler broadcastReceiverThreadHandler = new Handler(broadcastReceiverThread.getLooper());
        broadcastReceiverThreadHandler.post(new DeviceStateRunnable(this, context, intent));
        // The thread ends once the posted handling has run.
        broadcastReceiverThread.quitSafely();
    }

    /**
     * Uppercase nibble characters for parseAirPodsInfo; because this is an instance field, the
     * static parser reaches it through its service argument.
     */
    public final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Bound to the looper of the thread that constructs this object; batteryCheckTask runs and
     * reschedules itself there.
     */
    public final Handler handler = new Handler(Looper.myLooper());

    /**
     * Re-reads the saved device's level every five minutes while it stays valid. The reading can
     * only lower the saved left and right levels. Any failure or invalid reading clears all state
     * and ends the chain.
     */
    public final Runnable batteryCheckTask = new Runnable() {
        @Override
        public void run() {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            try {
                // An empty saved address makes getRemoteDevice throw, which the outer catch turns
                // into clearPodsState.
                BluetoothDevice currentDevice = bluetoothAdapter.getRemoteDevice(prefs.getString(
                        "podsAddress", ""));

                if (currentDevice != null) {

                    try {

                        Method getBatteryLevelMethod = BluetoothDevice.class.getMethod("getBatteryLevel");

                        if (getBatteryLevelMethod != null) {

                            Integer batteryLevelO = (Integer) getBatteryLevelMethod.invoke(currentDevice);

                            // Any of these readings ends the chain: state is cleared and nothing
                            // is rescheduled.
                            if (batteryLevelO == null || batteryLevelO == -1 || batteryLevelO == -100) {
                                clearPodsState();
                            } else {

                                int batteryLevel = Integer.parseInt(batteryLevelO.toString());

                                boolean showAlert = false;
                                int podsRight = prefs.getInt("podsRight",
                                        127);
                                int podsLeft = prefs.getInt("podsLeft",
                                        127);
                                SharedPreferences.Editor editor = prefs.edit();

                                // One reading replaces left and right only where it is lower. For
                                // example, with saved left 80 and right 70, a reading of 75 gives
                                // left 75, right 70 and an alert.
                                if (batteryLevel < podsLeft) {
                                    editor.putInt("podsLeft", batteryLevel);
                                    showAlert = true;
                                }

                                if (batteryLevel < podsRight) {
                                    editor.putInt("podsRight", batteryLevel);
                                    showAlert = true;
                                }

                                editor.apply();

                                // The reads below see the values just written, because apply
                                // updates the in-memory preferences at once.
                                if (prefs.getBoolean("settingsNotification",
                                        true) && showAlert) {
                                    showNotification(prefs.getBoolean("podsIsSingle",
                                            false), prefs.getInt("podsLeft",
                                            127),
                                            prefs.getInt("podsCase",
                                                    127),
                                            prefs.getInt("podsRight",
                                                    127),
                                            prefs.getInt("podsSingle",
                                                    127));
                                }

                                // Rescheduled only after a valid reading, which keeps the
                                // five-minute chain going.
                                handler.postAtTime(batteryCheckTask, SystemClock.uptimeMillis() + 300000);
                            }
                        }

                        } catch(Exception e) {
                            clearPodsState();
                        }
                    } else {
                        clearPodsState();
                    }

            } catch (Exception e) {
                clearPodsState();
            }
        }
    };
}
