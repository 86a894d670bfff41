/*
 * Runs one of two jobs, chosen by kind, which the constructor used sets. Kind 0 reads the stored
 * pods battery levels, name, address, type and connection type from shared preferences, then posts
 * a BatteryStatusUpdater to the given handler to show them. Kind 1 handles a Bluetooth broadcast
 * for the service once permissions are granted. On connect, it either reads battery data directly
 * and stores it (connection type 3) or runs a five-second low-power scan. On disconnect, it
 * rechecks the connection, and on an adapter on/off change it swaps the LE scanner. The values
 * kind 1 stores are the ones kind 0 reads back.
 */
package app.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.fenroto.twtools.MainActivity;
import com.fenroto.twtools.PopupActivity;
import com.fenroto.twtools.Service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DeviceStateRunnable implements Runnable {
    
    /**
     * Selects the branch in run: 0 from the activity constructor, 1 from the service constructor.
     * Any value other than 0 takes the service branch.
     */
    public final int kind;
    /**
     * These three fields are typed by kind: owner is the MainActivity or Service, source the
     * SharedPreferences or Context, and extra the Handler or broadcast Intent. run casts them back
     * to match.
     */
    public final java.lang.Object owner;
    public final java.lang.Object source;
    public final java.lang.Object extra;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                final MainActivity mainActivity = ((MainActivity) this.owner);
                final SharedPreferences sharedPreferences = (SharedPreferences) this.source;
                final android.os.Handler handler = (android.os.Handler) this.extra;
                
                // Get battery info data from applications preferences
                // 127 is what every battery field holds when no level has been stored; it is
                // passed on unchanged.
                int podsLeft = sharedPreferences.getInt("podsLeft", 127);
                int podsCase = sharedPreferences.getInt("podsCase", 127);
                int podsRight = sharedPreferences.getInt("podsRight", 127);
                int podsSingle = sharedPreferences.getInt("podsSingle", 127);
                boolean podsIsSingle = sharedPreferences.getBoolean("podsIsSingle", false);
                // Name and address are wrapped in one-element arrays before being handed to
                // BatteryStatusUpdater. Both are null when nothing has been stored.
                String[] podsName = new String[]{sharedPreferences.getString("podsName", null)};
                String[] podsAddress = new String[]{sharedPreferences.getString("podsAddress", null)};
                // When the keys are absent, type defaults to -1 and connection type to 0.
                int podsType = sharedPreferences.getInt("podsType", -1);
                int podsConnectionType = sharedPreferences.getInt("podsConnectionType", 0);
                
                // Update pods' battery data on activity
                handler.post(new BatteryStatusUpdater(mainActivity, podsLeft, podsCase, podsSingle, podsIsSingle, podsRight, podsName, podsAddress, podsType, podsConnectionType, sharedPreferences));
                return;
            }
            default: {
                Service service = (Service) this.owner;
                Context context = (Context) this.source;
                Intent intent = (Intent) this.extra;

                // Set applcation context
                service.context = context.getApplicationContext();

                // An exception anywhere in this block, such as from reflection or the Bluetooth
                // calls, ends the handling and is logged under tag Service, with an empty string
                // when it has no message. Work handed to the executor or scanner threads is
                // outside this catch.
                try {

                    // Check application permissions
                    boolean missingPermissions;
                    // Android 10 and 11 (API 29–30) need both fine and background location,
                    // Android 12 and later (API 31+) need BLUETOOTH_CONNECT, and older versions
                    // need fine location. For example, on API 30 with background location denied
                    // the result is true.
                    missingPermissions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? ((ContextCompat.checkSelfPermission(service.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(service.context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)) : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? (ContextCompat.checkSelfPermission(service.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) : (ContextCompat.checkSelfPermission(service.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)));

                    // With any required permission missing, the broadcast is ignored and nothing
                    // is logged.
                    if (!missingPermissions) {

                        // Initialize bluetooth
                        service.initBluetooth();

                        // Create notification channel
                        service.createNotificationChannel();

                        // Get applications shared preferences
                        SharedPreferences sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(service.context);

                        // Check on action received
                        if (android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()) || "CHECK_UNIVERSAL_MODE_CONNECTED".equals(intent.getAction())) {

                            // Save bonded devices
                            service.devices = service.bluetoothAdapter.getBondedDevices();

                            // Check if universal mode enabled
                            if (sharedPreferences.getInt("podsConnectionType", 0) == 3) {

                                // Connection type 3 reads the chosen bonded device's battery
                                // directly instead of scanning. A missing or malformed stored
                                // address makes getRemoteDevice throw, which the catch below logs.
                                String universalAddress = sharedPreferences.getString("podsSelectedBluetoothDevice", null);

                                android.bluetooth.BluetoothDevice device = service.bluetoothAdapter.getRemoteDevice(universalAddress);

                                if (device != null) {

                                    // Get the universal info
                                    service.podsInfo = service.getUniversalInfo(universalAddress, device);

                                    // A null result from getUniversalInfo leaves preferences,
                                    // notification and popup untouched. Otherwise, after storing
                                    // and notifying, batteryCheckTask is queued for 5 × 60 × 1000
                                    // = 300000 ms of uptime later.
                                    if (service.podsInfo != null) {

                                        // Edit real time battery values from request into the applications preferences
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        // All values go into one editor, so they change together
                                        // in memory before listeners such as
                                        // PreferenceChangeListener are called for each changed
                                        // key.
                                        editor.putInt("appVersion", 18);
                                        editor.putInt("podsLeft", service.podsInfo.leftLevel);
                                        editor.putInt("podsCase", service.podsInfo.caseLevel);
                                        editor.putInt("podsRight", service.podsInfo.rightLevel);
                                        editor.putInt("podsSingle", service.podsInfo.singleLevel);
                                        editor.putBoolean("podsChargeLeft", service.podsInfo.leftCharging);
                                        editor.putBoolean("podsChargeCase", service.podsInfo.caseCharging);
                                        editor.putBoolean("podsChargeRight", service.podsInfo.rightCharging);
                                        editor.putBoolean("podsChargeSingle", service.podsInfo.singleCharging);
                                        editor.putBoolean("podsIsSingle", service.podsInfo.isSingle);
                                        editor.putInt("podsType", service.podsInfo.podsType);
                                        String podsName = device.getName();
                                        // The display name starts as getName, then is replaced by
                                        // getAlias on API 30+, or on older versions by the hidden
                                        // getAliasName found through reflection. If reflection
                                        // fails, the catch runs and nothing from this editor is
                                        // stored.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            podsName = device.getAlias();
                                        } else {
                                            java.lang.reflect.Method getAliasName = android.bluetooth.BluetoothDevice.class.getMethod("getAliasName");
                                            if (getAliasName != null) {
                                                podsName = (String) getAliasName.invoke(device);
                                            }
                                        }
                                        editor.putString("podsName", podsName);
                                        editor.putString("podsAddress", device.getAddress());
                                        editor.putBoolean("podsConnected", true);
                                        editor.apply();

                                        // Show notification if enabled
                                        if (sharedPreferences.getBoolean("settingsNotification", true)) {
                                            service.showNotification(service.podsInfo.isSingle, service.podsInfo.leftLevel, service.podsInfo.caseLevel, service.podsInfo.rightLevel, service.podsInfo.singleLevel);
                                        }

                                        // Show popup if enabled and not in foreground
                                        if (sharedPreferences.getBoolean("settingsPopup", false) && !MainActivity.isActivityResumed) {
                                            Intent intent2 = new Intent(service.context, PopupActivity.class);
                                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            service.context.startActivity(intent2);
                                        }

                                        // Schedule battery check
                                        service.handler.postAtTime(service.batteryCheckTask, SystemClock.uptimeMillis() + 5 * 60 * 1000);
                                    }

                                }

                            } else {

                                // Create scanner executor
                                final ExecutorService executor = Executors.newSingleThreadExecutor();

                                // Create scanner handler
                                HandlerThread scannerHandlerThread = new HandlerThread("BleScanThread");
                                // A dedicated looper thread times the stop, while the scan itself
                                // starts on the single-thread executor. Both threads end once
                                // their work is done.
                                scannerHandlerThread.start();
                                // The thread has to be started before its looper exists for the
                                // Handler to bind to.
                                final Handler handler = new Handler(scannerHandlerThread.getLooper());

                                // ScanStartRunnable clears the pods state and starts the scan on
                                // the executor thread. shutdown lets that single task finish and
                                // then ends the thread.
                                executor.execute(new ScanStartRunnable(service));
                                executor.shutdown();

                                // Both posts use the same 5000 ms delay. Messages due at the same
                                // time run in posting order, so stopScan runs before the looper
                                // quits.
                                handler.postDelayed(new StopScanRunnable(service), 5 * 1000L);
                                handler.postDelayed(scannerHandlerThread::quitSafely, 5 * 1000L);
                            }
                        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()) || BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(intent.getAction())) {

                            // Both a completed disconnect and a disconnect request lead to the
                            // same connection recheck.
                            service.checkDevConnection();

                        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                            // Only the fully off and fully on states act: off drops the scanner,
                            // and on fetches a fresh one. Turning-on or turning-off states, and a
                            // missing extra read as -1, leave it unchanged.
                            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                                service.leScanner = null;
                            } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                                Log.d("mReceiver", "bluetoothLeScanner OK");
                                service.leScanner = service.bluetoothAdapter.getBluetoothLeScanner();
                            }
                        }
                    }
                } catch (Exception e) {

                    // Log exception
                    Log.e("Service", e.getMessage() != null ? e.getMessage() : "");
                }
            }
        }
    }
    
    /**
     * Activity variant, kind 0: reads preferences and posts the display update through the given
     * handler.
     */
    public DeviceStateRunnable(MainActivity owner, SharedPreferences source, android.os.Handler extra) {
        this.kind = 0;
        this.owner = owner;
        this.source = source;
        this.extra = extra;
    }
    
    /**
     * Service variant, kind 1: handles the given broadcast intent using the given context.
     */
    public DeviceStateRunnable(Service owner, Context source, Intent extra) {
        this.kind = 1;
        this.owner = owner;
        this.source = source;
        this.extra = extra;
    }
}
