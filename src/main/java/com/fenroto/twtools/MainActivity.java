/*
 * Shows the stored state of a paired earbud device and lets the user change how it is tracked,
 * with the app's default SharedPreferences as the shared state. onCreate binds the views,
 * registers the preference listener, fixes theme and language, and walks a chain of permission
 * dialogs before reading podsConnectionType, podsIsSingle and podsType to pick which images are
 * visible. updatePodImages then recolours the vector images from appPodsColor; it is called from
 * onCreate, onResume and each connection-type change. The rename button runs a two-click
 * edit-and-save flow that sets the device alias through reflection. Permission results come back
 * through onRequestPermissionsResult, which may show further dialogs.
 */
package com.fenroto.twtools;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import app.bluetooth.AdInitializationListener;
import app.bluetooth.BondedDevicesLoader;
import app.bluetooth.DeviceStateRunnable;
import app.bluetooth.ExitAppDialogClickListener;
import app.bluetooth.ExitAppOnClickListener;
import app.bluetooth.ExitAppWithCodeClickListener;
import app.bluetooth.NoOpActivityResultCallback;
import app.bluetooth.NoOpDialogClickListener;
import app.bluetooth.PermissionDialogClick;
import app.bluetooth.PreferenceChangeListener;
import app.bluetooth.RatePromptClick;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ui.BaseActivity;
import ui.LocaleDelegate;

import vector.VectorPathFinder;

/**
 * The activity itself is the item listener for the connection-type spinner only; the
 * Bluetooth-device spinner gets its own anonymous listener in onCreate.
 */
public class MainActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Bound in onCreate; MobileAds.initialize is handed this activity through
     * AdInitializationListener.
     */
    public AdView adView;

    /**
     * Set to this at the start of onCreate, before any listener can run; the listeners use it for
     * drawables and toasts.
     */
    public Context context;

    /**
     * Name, address and type fields of the current device; only the name field is ever switched to
     * editable, and only by the rename flow.
     */
    public EditText nameEditText;
    public EditText addressEditText;
    public EditText typeEditText;
    /**
     * Starts disabled in onCreate; its icon switches between the edit and save system drawables to
     * show which step of the rename flow comes next.
     */
    public ImageButton renameButton;

    public TextView leftPodText;
    public TextView casePodsText;
    public TextView rightPodText;
    public TextView bluetoothDeviceText;

    /**
     * Each switch mirrors one boolean preference (settingsNotification, settingsPopup) and writes
     * it back on every change.
     */
    public SwitchCompat notificationSwitch;
    public SwitchCompat popupSwitch;

    /**
     * The connection-type position is stored directly as the podsConnectionType int, so the
     * spinner position and the stored value share one numbering.
     */
    public Spinner connectionTypeSpinner;
    public Spinner bluetoothDeviceSpinner;

    public ImageView leftPodImage;
    public ImageView casePodsImage;
    public ImageView rightPodImage;

    /**
     * Parallel lists: the name at index i belongs to the address at index i. The adapter is built
     * over the names list itself, so a spinner position is also the index into
     * bluetoothDeviceAddresses.
     */
    public ArrayList<String> bluetoothDeviceNames = new ArrayList<>();
    public ArrayList<String> bluetoothDeviceAddresses = new ArrayList<>();
    public ArrayAdapter<String> bluetoothDeviceAdapter;

    /**
     * Default shared preferences of the application context, assigned in onCreate; other
     * components read and write the same store.
     */
    public SharedPreferences preferences;
    /**
     * Static so it can be read without an instance; true only between onResume and onPause.
     */
    public static boolean isActivityResumed = false;

    /**
     * Looked up once in onCreate and left null when the system service or adapter is missing;
     * connection type 3 checks both before loading bonded devices.
     */
    public BluetoothManager bluetoothManager = null;
    public BluetoothAdapter bluetoothAdapter = null;

    /**
     * Lets other components close this screen by sending "finishMainActivity" through
     * LocalBroadcastManager; registered in onResume, released in onDestroy.
     */
    public final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { finish(); }
    };

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from API 31 (S), so below that nothing is
     * shown. The dialog cannot be cancelled, so the user must pick grant or exit.
     */
    public final void showBluetoothPermissionDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            /* BLUETOOTH_CONNECT permission dialog */
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.dialog_grant_bluetooth_permission_title);
            alert.setMessage(R.string.dialog_grant_bluetooth_permission_message);
            alert.setPositiveButton(R.string.dialog_grant_bluetooth_permission_grant, new RatePromptClick(this, 0));
            alert.setNegativeButton(R.string.dialog_grant_bluetooth_permission_exit, ExitAppDialogClickListener.INSTANCE);
            alert.setCancelable(false).show();
        }
    }

    /**
     * Checks the overlay permission itself, so calling it when the permission is already held
     * shows nothing; the decline button leaves the app running.
     */
    public final void showOverlayPermissionDialog() {
        if (!Settings.canDrawOverlays(getApplicationContext())) {
            /* PERMISSIONS DIALOGUE */
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.dialog_grant_system_alert_window_permission_title);
            alert.setMessage(R.string.dialog_grant_system_alert_window_permission_message);
            alert.setPositiveButton(R.string.dialog_grant_system_alert_window_permission_grant, new PermissionDialogClick(this, 0));
            alert.setNegativeButton(R.string.dialog_grant_system_alert_window_permission_not_grant, NoOpDialogClickListener.INSTANCE);
            alert.setCancelable(false).show();
        }
    }

    /**
     * Reached when a permission request comes back with its first result denied; its only button
     * is handled by ExitAppWithCodeClickListener.
     */
    public final void showPermissionErrorDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.dialog_grant_permission_error_title);
        alert.setMessage(R.string.dialog_grant_permission_error_message);
        alert.setPositiveButton(R.string.dialog_grant_permission_error_exit, ExitAppWithCodeClickListener.INSTANCE);
        alert.setCancelable(false).show();
    }

    /**
     * Two clicks make one rename. When podsConnected is true, the first click unlocks the name
     * field and the second sets the alias; when podsConnected is false, neither step runs and no
     * message is shown.
     */
    public View.OnClickListener renameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // setAlias is looked up by reflection on every click. getMethod throws
            // NoSuchMethodException instead of returning null, so a missing method leaves
            // isSupported false and shows the not-supported toast.
            boolean isSupported = false;

            try {
                Method method = BluetoothDevice.class.getMethod("setAlias", String.class);
                if (method != null)
                    isSupported = true;
            }
            catch (Exception e) {
                Log.d("renameBluetooth", "Rename bluetooth device not supported");
            }

            if (isSupported) {
                // The field's enabled state records which step comes next: disabled means "start
                // editing", enabled means "save".
                if (!nameEditText.isEnabled() && preferences.getBoolean("podsConnected", false)) {  // enabling name
                    nameEditText.setEnabled(true);
                    renameButton.setImageDrawable(ContextCompat.getDrawable(context, android.R.drawable.ic_menu_save));
                }
                else if (nameEditText.isEnabled() && preferences.getBoolean("podsConnected", false)) {  // disabling name
                    try {
                        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                        if (bluetoothManager != null) {
                            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                            if (bluetoothAdapter != null) {
                                // The address comes from podsAddress. With the empty default,
                                // getRemoteDevice throws IllegalArgumentException, so the catch
                                // below restores the stored name and shows the error toast.
                                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(preferences.getString("podsAddress", ""));
                                if (device != null) {
                                    Method method = BluetoothDevice.class.getMethod("setAlias", String.class);
                                    if (method != null) {
                                        // setAlias reports success as a Boolean, or from API 31
                                        // as an int status where 0 is success; anything else
                                        // keeps the old name and restores podsName in the field.
                                        Object result = method.invoke(device, nameEditText.getText().toString());
                                        if (Boolean.TRUE.equals(result) || Integer.valueOf(0).equals(result)) {
                                            // On success the name is read back from the device
                                            // instead of taken from the field: getAlias on API 30
                                            // and up, the reflected getAliasName below that, and
                                            // getName if getAliasName is not found.
                                            String name = device.getName();

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                                name = device.getAlias();
                                            else {
                                                Method methodAlias = BluetoothDevice.class.getMethod("getAliasName");
                                                if (methodAlias != null)
                                                    name = (String) methodAlias.invoke(device);
                                            }

                                            nameEditText.setText(name);

                                            // Storing the name that was read back gives later
                                            // failed renames a value to restore into the field.
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString("podsName", name);
                                            editor.apply();
                                        }
                                        else {
                                            Toast.makeText(getApplicationContext(), getString(R.string.ble_name_error_changingname), Toast.LENGTH_LONG).show();
                                            nameEditText.setText(preferences.getString("podsName", null));
                                        }

                                        // Whatever the result, the field is locked again and the
                                        // icon returns to edit, so the next click starts a new
                                        // rename.
                                        nameEditText.setEnabled(false);
                                        renameButton.setImageDrawable(ContextCompat.getDrawable(context, android.R.drawable.ic_menu_edit));
                                    }
                                }
                            }
                            else throw new Exception("Failed to get bluetooth adapter");
                        }
                        else throw new Exception("Failed to get bluetooth manager");
                    }
                    catch (Exception e) {
                        // Reflection failures, a missing manager or adapter, and an invalid
                        // address all end here; the UI is reset exactly as on a reported failure.
                        Log.d("renameBluetooth", e.getMessage() != null ? e.getMessage() : "");
                        Toast.makeText(context, getString(R.string.ble_name_error_changingname), Toast.LENGTH_LONG).show();

                        nameEditText.setEnabled(false);
                        nameEditText.setText(preferences.getString("podsName", null));
                        renameButton.setImageDrawable(ContextCompat.getDrawable(context, android.R.drawable.ic_menu_edit));
                    }
                }
            }
            else Toast.makeText(getApplicationContext(), getString(R.string.ble_name_error_notsupported), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Saves the switch state; switching it off also cancels every notification this app has
     * posted, so none stay on screen.
     */
    public CompoundButton.OnCheckedChangeListener notificationCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("settingsNotification", notificationSwitch.isChecked());
            editor.apply();

            if (!notificationSwitch.isChecked())
                NotificationManagerCompat.from(getApplicationContext()).cancelAll();
        }
    };

    /**
     * Only stores the flag; the switch itself is enabled only when the overlay permission is held.
     */
    public CompoundButton.OnCheckedChangeListener popupCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("settingsPopup", popupSwitch.isChecked());
            editor.apply();
        }
    };

    /**
     * Handed this activity; registered in onCreate and unregistered in onDestroy, so it receives
     * preference changes only for this activity's lifetime.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new PreferenceChangeListener(this);

    /**
     * The image set is chosen in priority order: podsType 3 first, then single (podsIsSingle or
     * connection type 3), then the default case and buds. Example: podsType 3 with connection type
     * 3 still gets the pro case and pro buds, with path1 to path3 coloured on each. Type -1 with
     * connection type 3 gets the single drawable with path1 to path6 coloured.
     */
    public final void updatePodImages(SharedPreferences preferences) {
        int batteryType = preferences.getInt("podsType", -1);
        int connectionType = preferences.getInt("podsConnectionType", 0);
        boolean isSingle = preferences.getBoolean("podsIsSingle", false);

        if (casePodsImage != null) {
            VectorPathFinder.VectorPath ve;

            if (batteryType == 3) {
                VectorPathFinder ip = new VectorPathFinder(this, R.drawable.ic_case_pro, casePodsImage);
                // Color.parseColor throws IllegalArgumentException for a malformed appPodsColor
                // string; "#6200ee" is used only when the key is absent.
                ip.findPathByName("path1").fillColor = Color.parseColor(preferences.getString("appPodsColor", "#6200ee"));
                ip.findPathByName("path2").fillColor = Color.parseColor(preferences.getString("appPodsColor", "#6200ee"));
                ve = ip.findPathByName("path3");
            }
            else if (isSingle || connectionType == 3) {
                VectorPathFinder ip = new VectorPathFinder(this, R.drawable.ic_pods_single, casePodsImage);
                ip.findPathByName("path1").fillColor = Color.parseColor(preferences.getString("appPodsColor", "#6200ee"));
                ip.findPathByName("path2").fillColor = Color.parseColor(preferences.getString("appPodsColor", "#6200ee"));
                ip.findPathByName("path3").fillColor = Color.parseColor(preferences.getString("appPodsColor", "#6200ee"));
                ip.findPathByName("path4").fillColor = Color.parseColor(preferences.getString("appPodsColor", "#6200ee"));
                ip.findPathByName("path5").fillColor = Color.parseColor(preferences.getString("appPodsColor", "#6200ee"));
                ve = ip.findPathByName("path6");
            }
            else {
                VectorPathFinder ip = new VectorPathFinder(this, R.drawable.ic_case, casePodsImage);
                ip.findPathByName("path1").fillColor = Color.parseColor(preferences.getString("appPodsColor", "#6200ee"));
                ip.findPathByName("path2").fillColor = Color.parseColor(preferences.getString("appPodsColor", "#6200ee"));
                ve = ip.findPathByName("path3");
            }
            // The last path of whichever drawable was chosen is coloured here, once for all three
            // branches.
            ve.fillColor = Color.parseColor(preferences.getString("appPodsColor", "#6200ee"));

            // invalidate makes the view redraw, so the new fill colours appear now and not at the
            // next unrelated redraw.
            casePodsImage.invalidate();
        }

        // Left bud: the pro drawable has three coloured paths, the default one only path1.
        if (leftPodImage != null) {
            VectorPathFinder.VectorPath ve;

            if (batteryType == 3) {
                VectorPathFinder ip = new VectorPathFinder(this, R.drawable.ic_pods_pro_left, leftPodImage);
                ip.findPathByName("path1").fillColor = Color.parseColor(preferences.getString("appPodsColor", "#6200ee"));
                ip.findPathByName("path2").fillColor = Color.parseColor(preferences.getString("appPodsColor", "#6200ee"));
                ve = ip.findPathByName("path3");
            }
            else {
                VectorPathFinder ip = new VectorPathFinder(this, R.drawable.ic_pods_left, leftPodImage);
                ve = ip.findPathByName("path1");
            }
            ve.fillColor = Color.parseColor(preferences.getString("appPodsColor", "#6200ee"));

            leftPodImage.invalidate();
        }

        // Right bud, same choice as the left.
        if (rightPodImage != null) {
            VectorPathFinder.VectorPath ve;

            if (batteryType == 3) {
                VectorPathFinder ip = new VectorPathFinder(this, R.drawable.ic_pods_pro_right, rightPodImage);
                ip.findPathByName("path1").fillColor = Color.parseColor(preferences.getString("appPodsColor", "#6200ee"));
                ip.findPathByName("path2").fillColor = Color.parseColor(preferences.getString("appPodsColor", "#6200ee"));
                ve = ip.findPathByName("path3");
            }
            else {
                VectorPathFinder ip = new VectorPathFinder(this, R.drawable.ic_pods_right, rightPodImage);
                ve = ip.findPathByName("path1");
            }
            ve.fillColor = Color.parseColor(preferences.getString("appPodsColor", "#6200ee"));

            rightPodImage.invalidate();
        }
    }

    /**
     * Order matters: views and listeners are bound first, then preferences are loaded, because the
     * later steps read preferences and touch the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before renameClickListener or the Bluetooth-device spinner callbacks use it.
        context = this;
        setTitle(R.string.app_name);
        setContentView(R.layout.activity_main);

        adView = (AdView) findViewById(R.id.adView);

        MobileAds.initialize(this, new AdInitializationListener(this));

        nameEditText = (EditText) findViewById(R.id.editTextName);
        addressEditText = (EditText) findViewById(R.id.editTextAddress);
        typeEditText = (EditText) findViewById(R.id.editTextType);

        renameButton = (ImageButton) findViewById(R.id.imageButtonRename);
        renameButton.setEnabled(false);
        renameButton.setOnClickListener(renameClickListener);

        connectionTypeSpinner = (Spinner) findViewById(R.id.spinnerConnectionType);
        // The listener is attached before the adapter and before setSelection further down.
        // Spinner also reports its first selection through onItemSelected once laid out, so the
        // per-type setup there runs at start-up too.
        connectionTypeSpinner.setOnItemSelectedListener(this);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.connection_type_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        connectionTypeSpinner.setAdapter(adapter);

        bluetoothDeviceSpinner = (Spinner) findViewById(R.id.spinnerBluetoothDevice);
        // The adapter keeps a reference to bluetoothDeviceNames, so anything that fills that list
        // changes what this spinner shows.
        bluetoothDeviceAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, bluetoothDeviceNames);
        bluetoothDeviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bluetoothDeviceSpinner.setAdapter(bluetoothDeviceAdapter);

        leftPodText = (TextView) findViewById(R.id.textViewLeftPod);
        casePodsText = (TextView) findViewById(R.id.textViewCasePods);
        rightPodText = (TextView) findViewById(R.id.textViewRightPod);

        leftPodImage = (ImageView) findViewById(R.id.imageViewLeftPod);
        casePodsImage = (ImageView) findViewById(R.id.imageViewCasePods);
        rightPodImage = (ImageView) findViewById(R.id.imageViewRightPod);

        bluetoothDeviceText = (TextView) findViewById(R.id.textViewBluetoothDevice);

        notificationSwitch = (SwitchCompat) findViewById(R.id.switchNotification);
        notificationSwitch.setOnCheckedChangeListener(notificationCheckedListener);

        popupSwitch = (SwitchCompat) findViewById(R.id.switchPopup);
        popupSwitch.setOnCheckedChangeListener(popupCheckedListener);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Registered here and released in onDestroy, so the listener follows the activity's
        // lifetime.
        preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        try {
            // appTheme is stored as a string; "-1" equals
            // AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM. A value that does not parse is swallowed
            // and the current night mode stays.
            AppCompatDelegate.setDefaultNightMode(Integer.parseInt(preferences.getString("appTheme", "-1")));
        } catch (Exception e) {}

        // Runs only when no language has been stored yet. The system language is kept only if it
        // is en, es or it: for example a "de" system stores "en", an "es" system stores "es".
        if (!preferences.contains("appLanguage")) {  // set default app language
            String defaultLanguage = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();

            if (!defaultLanguage.equals("en") && !defaultLanguage.equals("es") && !defaultLanguage.equals("it"))
                defaultLanguage = "en";

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("appLanguage", defaultLanguage);
            editor.apply();

            LocaleDelegate delegate = getLocaleDelegate();
            // Fails fast with a NullPointerException if BaseActivity provides no delegate, before
            // setLocale is called.
            Objects.requireNonNull(delegate);
            delegate.setLocale(this, new Locale(defaultLanguage));
        }

        // Written unconditionally on every create.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("appVersion", 18);
        editor.apply();

        /* permissions request */
            if (!(
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        &&
                        (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                        ||
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            )) {
                /* PERMISSIONS DIALOGUE */
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                // The check above shows this dialog only below API 31 (S), and only when fine
                // location is missing or, on API 29 or 30 (Q, R), background location is missing.
                // From API 31 the whole condition is true, so the chain moves on to
                // BLUETOOTH_CONNECT and then overlays. Each create shows at most one dialog from
                // this chain.
                alert.setTitle(R.string.dialog_grant_location_permission_title);
                alert.setMessage(R.string.dialog_grant_location_permission_message);
                alert.setPositiveButton(R.string.dialog_grant_location_permission_grant, new PermissionDialogClick(this, 3));
                alert.setNegativeButton(R.string.dialog_grant_location_permission_exit, ExitAppOnClickListener.INSTANCE);
                alert.setCancelable(false).show();
            }

            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                showBluetoothPermissionDialog();

            else if (!Settings.canDrawOverlays(getApplicationContext()))
                showOverlayPermissionDialog();
        /* permissions end */

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // bluetoothAdapter stays null when the service is unavailable; onItemSelected relies on
        // that null to skip loading bonded devices.
        if (bluetoothManager != null)
            bluetoothAdapter = bluetoothManager.getAdapter();

        // Only when podsConnected is true: the DeviceStateRunnable runs on a single background
        // thread and gets a Handler on the main looper for posting work back to the UI. shutdown
        // lets the thread end once that task finishes.
        if (preferences.getBoolean("podsConnected", false)) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(new DeviceStateRunnable(this, preferences, handler));
            executor.shutdown();
        }

        // Single buds, or connection type 3, hide the left and right images and labels; the case
        // image stays visible either way.
        boolean isSingle = preferences.getBoolean("podsIsSingle", false);
        int connectionType = preferences.getInt("podsConnectionType", 0);
        connectionTypeSpinner.setSelection(connectionType);

        if (isSingle || connectionType == 3) {
            leftPodImage.setVisibility(View.GONE);
            rightPodImage.setVisibility(View.GONE);

            leftPodText.setVisibility(View.GONE);
            rightPodText.setVisibility(View.GONE);
        }
        else {
            leftPodImage.setVisibility(View.VISIBLE);
            rightPodImage.setVisibility(View.VISIBLE);

            leftPodText.setVisibility(View.VISIBLE);
            rightPodText.setVisibility(View.VISIBLE);
        }

        /* color the pods images */
        updatePodImages(preferences);

        // Stores the address at the chosen position, then sends an explicit broadcast with action
        // CHECK_UNIVERSAL_MODE_CONNECTED to Service. If the address list is shorter than the name
        // list, get throws and the catch drops the selection without saving.
        bluetoothDeviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                try {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("podsSelectedBluetoothDevice", bluetoothDeviceAddresses.get(position));
                    editor.apply();

                    Intent intent = new Intent(getApplicationContext(), Service.class);
                    intent.setAction("CHECK_UNIVERSAL_MODE_CONNECTED");
                    getApplicationContext().sendBroadcast(intent);
                }
                catch (Exception ignore) {}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });

        // Notifications default to on when the key has never been written.
        notificationSwitch.setChecked(preferences.getBoolean("settingsNotification", true));

        // Without the overlay permission the popup switch is disabled and its checked state is
        // left as it is; overlayPermissionLauncher repeats this check when the user comes back
        // from the settings screen.
        popupSwitch.setEnabled(Settings.canDrawOverlays(getApplicationContext()));
        if (popupSwitch.isEnabled())
            popupSwitch.setChecked(preferences.getBoolean("settingsPopup", false));

        // The count rises by one on each create until it reaches 20. From 0, creates 1 to 20 store
        // 1 to 20, and the 21st create finds 20 and shows the dialog instead of counting. It keeps
        // showing on later creates until the listeners behind its buttons change these keys.
        if (!preferences.getBoolean("rateThisAppNever", false)) {  // unless the user asked never to be prompted again
            int openingCount = preferences.getInt("rateThisAppOpeningCount", 0);  // get app opening count

            if (openingCount >= 20) {  // if has opened the app at least 20 times, show rating dialog

                /* DIALOGUE TO RATE THIS APP */
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.dialog_rateapp_title);
                alert.setMessage(R.string.dialog_rateapp_message);
                alert.setPositiveButton(R.string.dialog_rateapp_rate, new RatePromptClick(this, 1));
                alert.setNeutralButton(R.string.dialog_rateapp_notnow, new PermissionDialogClick(this, 2));
                alert.setNegativeButton(R.string.dialog_rateapp_neverask, new RatePromptClick(this, 2));
                alert.setCancelable(false).show();
            } else {  // else increase app opening count
                SharedPreferences.Editor countEditor = preferences.edit();
                countEditor.putInt("rateThisAppOpeningCount", openingCount + 1);
                countEditor.apply();
            }
        }
    }

    /**
     * One editor is used for the whole method; changes made after the first apply stay in the
     * editor and are committed by the later apply.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("podsConnectionType", pos);
        editor.apply();

        switch (pos) {
            // Positions 0 and 1 clear podsIsSingle and reset podsType to -1, so updatePodImages at
            // the end picks the default case and buds. The device spinner is hidden because it is
            // used only for type 3.
            case 0: case 1:
                editor.putBoolean("podsIsSingle", false);
                editor.putInt("podsType", -1);

                editor.apply();

                leftPodImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_pods_left));
                casePodsImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_case));
                rightPodImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_pods_right));

                bluetoothDeviceSpinner.setVisibility(View.GONE);
                bluetoothDeviceText.setVisibility(View.GONE);

                leftPodImage.setVisibility(View.VISIBLE);
                rightPodImage.setVisibility(View.VISIBLE);

                leftPodText.setVisibility(View.VISIBLE);
                rightPodText.setVisibility(View.VISIBLE);

                break;

            /* single buds */
            case 3:
                // Type 3 resets podsType to -1, so updatePodImages picks the single drawable and
                // not the pro one.
                leftPodImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_pods_left));
                casePodsImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_pods_single));
                rightPodImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_pods_right));

                bluetoothDeviceSpinner.setVisibility(View.VISIBLE);
                bluetoothDeviceText.setVisibility(View.VISIBLE);

                // initialize bluetooth spinner
                    editor.putInt("podsType", -1);
                    editor.apply();

                    // Bonded devices are loaded on a background thread only when both manager and
                    // adapter exist. The exceptions thrown here only route a missing one to the
                    // log line, and the spinner then stays as it is.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    Handler handler = new Handler(Looper.getMainLooper());

                    try {
                        if (bluetoothManager == null) throw new Exception("Failed to get bluetooth manager");
                        if (bluetoothAdapter == null) throw new Exception("Failed to get bluetooth adapter");

                        executor.execute(new BondedDevicesLoader(this, handler));
                        executor.shutdown();
                    }
                    catch (Exception e) {
                        Log.d("initBluetooth", e.getMessage() != null ? e.getMessage() : "");
                    }

                leftPodImage.setVisibility(View.GONE);
                rightPodImage.setVisibility(View.GONE);

                leftPodText.setVisibility(View.GONE);
                rightPodText.setVisibility(View.GONE);

                break;

            // Any other position, such as 2, keeps the stored podsIsSingle and podsType unlike
            // cases 0, 1 and 3, and shows or hides the side buds from the stored flag.
            default:
                leftPodImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_pods_left));
                casePodsImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_case));
                rightPodImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_pods_right));

                bluetoothDeviceSpinner.setVisibility(View.GONE);
                bluetoothDeviceText.setVisibility(View.GONE);

                if (preferences.getBoolean("podsIsSingle", false)) {
                    leftPodImage.setVisibility(View.GONE);
                    rightPodImage.setVisibility(View.GONE);

                    leftPodText.setVisibility(View.GONE);
                    rightPodText.setVisibility(View.GONE);
                } else {
                    leftPodImage.setVisibility(View.VISIBLE);
                    rightPodImage.setVisibility(View.VISIBLE);

                    leftPodText.setVisibility(View.VISIBLE);
                    rightPodText.setVisibility(View.VISIBLE);
                }

                break;
        }

        /* color the pods images */
        updatePodImages(preferences);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Both items are enabled explicitly here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.main_menu, menu);

        menu.findItem(R.id.action_disable_optimization).setEnabled(true);
        menu.findItem(R.id.action_draw_overlays).setEnabled(true);

        return true;
    }

    /**
     * Has one non-cancellable button, handled by PermissionDialogClick with code 1.
     */
    public final void showBatteryOptimizationDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.dialog_battery_optimization_title);
        alert.setMessage(R.string.dialog_battery_optimization_message);
        alert.setPositiveButton(R.string.dialog_battery_optimization_ok, new PermissionDialogClick(this, 1));
        alert.setCancelable(false).show();
    }

    /**
     * Each handled item returns true to consume the event; unknown ids fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_disable_optimization) {
            showBatteryOptimizationDialog();

            return true;
        }

        if (id == R.id.action_draw_overlays) {
            showOverlayPermissionDialog();

            return true;
        }

        if (id == R.id.action_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);

            return true;
        }

        if (id == R.id.action_about) {
            Intent i = new Intent(this, AboutActivity.class);
            startActivity(i);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the images so that preference values changed while this screen was not visible
     * appear; the null check skips it if preferences was never set.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (preferences != null)
            updatePodImages(preferences);

        isActivityResumed = true;
        // Unregistering first keeps a single registration over repeated resumes.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        // The receiver uses the in-process LocalBroadcastManager, so only broadcasts sent inside
        // this app with action finishMainActivity close the screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("finishMainActivity"));
    }

    /**
     * Cleared here so isActivityResumed is true only while the screen is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        isActivityResumed = false;
    }

    /**
     * Releases both registrations made during the lifetime, the receiver from onResume and the
     * preference listener from onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    /**
     * Only the first grant result is checked. An empty array, which a request interrupted before
     * an answer returns, takes the success branch. The success branches call several show methods
     * in a row, so more than one dialog can be open at once, with the last one on top.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Example for 101: granted on API 30 or higher starts a second request, 102, for
            // background location; below API 30 it goes straight to the follow-up dialogs.
            case 101: {
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showPermissionErrorDialog();
                }
                else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 102);
                    }
                    else {
                        showBatteryOptimizationDialog();

                        showBluetoothPermissionDialog();
                        showOverlayPermissionDialog();
                    }
                }
                break;
            }
            // After background location the chain matches the pre-API 30 path of 101: battery,
            // Bluetooth, then overlay.
            case 102: {  // background location
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showPermissionErrorDialog();
                }
                else {
                    showBatteryOptimizationDialog();

                    showBluetoothPermissionDialog();
                    showOverlayPermissionDialog();
                }
                break;
            }

            // Unlike 101 and 102, success here skips the Bluetooth permission dialog.
            case 103: {
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    showPermissionErrorDialog();
                else {
                    showBatteryOptimizationDialog();
                    showOverlayPermissionDialog();
                }
                break;
            }
        }
    }

    /**
     * Created in a field initializer so it is registered before the activity starts, as
     * registerForActivityResult needs. The result code is ignored; the overlay permission is
     * checked again because it is granted from the settings screen.
     */
    public ActivityResultLauncher<Intent> overlayPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult o) {
                    // draw over other apps response
                    if (android.provider.Settings.canDrawOverlays(getApplicationContext()))
                    {
                        popupSwitch.setEnabled(Settings.canDrawOverlays(getApplicationContext()));
                        if (popupSwitch.isEnabled())
                            popupSwitch.setChecked(preferences.getBoolean("settingsPopup", false));
                    }
                }
            });

    /**
     * Starts activities whose result is not needed; NoOpActivityResultCallback receives the
     * result.
     */
    public ActivityResultLauncher<Intent> startActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            NoOpActivityResultCallback.INSTANCE);
}
