/*
 * Robolectric tests of MainActivity. Each test seeds the preferences before calling start(), which
 * sets the activity up, drains the main looper and records the controller so that destroy() can
 * tear every screen down afterwards. Results that the activity produces on other threads or
 * through preference listeners are awaited with Idle.until, while dialogs are read from the latest
 * shadow dialog and driven through click().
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
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bluetooth.PermissionDialogClick;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Every controller that start() creates, kept so that destroy() can close all of them after
     * each test.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Draining the looper lets tasks posted during startup run before the test reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        started.add(controller);
        return controller.get();
    }

    /** Screens left open would still take the night mode that a later test sets. */
    @After
    public void destroy() {
        for (ActivityController<MainActivity> controller : started)
            controller.pause().stop().destroy();
    }

    private static AlertDialog dialog() {
        // Assumes the latest dialog is an AppCompat AlertDialog; any other kind would fail this
        // cast.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        // Idling after the click lets the work that the button's handler posts finish before the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(AlertDialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void startShowsTheMainScreen() {
        MainActivity activity = start();

        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        // The connection type list has four entries and starts on "Automatic", and the
        // notification switch starts checked when nothing is stored.
        assertEquals(4, activity.connectionTypeSpinner.getAdapter().getCount());
        assertEquals("Automatic", activity.connectionTypeSpinner.getSelectedItem());
        assertNotNull(activity.adView.request);
        assertTrue(activity.notificationSwitch.isChecked());
    }

    @Test
    public void storedStateShowsAndFollowsChanges() {
        // The case level is seeded as 127, the unknown marker, so its text must show "---" and its
        // image must dim to alpha 0.2. The colour "#ff0000" must tint the left pod image pure red.
        prefs().edit().putBoolean("podsConnected", true).putInt("podsLeft", 80).putInt("podsCase", 127)
                .putInt("podsRight", 60).putString("podsName", "Buds").putString("podsAddress", "00:11:22:33:44:55")
                .putInt("podsConnectionType", 2).putInt("podsType", 2).putString("appPodsColor", "#ff0000").commit();
        MainActivity activity = start();
        // The levels appear asynchronously, so the test waits for the left text before checking
        // the rest.
        Idle.until(() -> activity.leftPodText.getText().toString().equals("80%"));

        assertEquals("---", activity.casePodsText.getText().toString());
        assertEquals(0.2f, activity.casePodsImage.getAlpha(), 0.001);
        assertEquals("60%", activity.rightPodText.getText().toString());
        assertEquals("Buds", activity.nameEditText.getText().toString());
        assertEquals("00:11:22:33:44:55", activity.addressEditText.getText().toString());
        assertEquals("AirPods", activity.typeEditText.getText().toString());
        assertTrue(activity.renameButton.isEnabled());
        assertEquals(Color.RED, Idle.colour(activity.leftPodImage));

        // This commit happens while the screen is open, so both the level and the type text must
        // update without a restart (type 2 becomes type 3).
        prefs().edit().putInt("podsLeft", 40).putInt("podsType", 3).commit();
        Idle.until(() -> activity.leftPodText.getText().toString().equals("40%"));
        assertEquals("AirPods Pro", activity.typeEditText.getText().toString());
    }

    @Test
    public void singlePodsShowOnlyTheMiddleLevel() {
        // In single mode, podsSingle (30) appears in the middle slot that the case level normally
        // uses, and the seeded case level of 90 is not shown there. The left and right views are
        // hidden.
        prefs().edit().putBoolean("podsConnected", true).putBoolean("podsIsSingle", true).putInt("podsSingle", 30)
                .putInt("podsCase", 90).putString("podsName", "Solo").putString("podsAddress", "00:11:22:33:44:55")
                .putInt("podsConnectionType", 2).putInt("podsType", 6).commit();
        MainActivity activity = start();
        Idle.until(() -> activity.casePodsText.getText().toString().equals("30%"));

        assertEquals(View.GONE, activity.leftPodImage.getVisibility());
        assertEquals(View.GONE, activity.rightPodText.getVisibility());
        assertEquals("Beats Solo3", activity.typeEditText.getText().toString());
    }

    @Test
    public void connectionTypeListStoresTypeAndListsBondedDevices() {
        Idle.grantBluetooth();
        BluetoothDevice first = Idle.device("00:11:22:33:44:55", "First");
        BluetoothDevice second = Idle.device("66:77:88:99:AA:BB", "Second");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(first, second)));
        MainActivity activity = start();

        // Index 3 is the universal mode that lists bonded devices. The test waits for both names
        // and for a stored selection, because the list fills asynchronously.
        activity.connectionTypeSpinner.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        Idle.until(() -> activity.bluetoothDeviceNames.size() == 2 && prefs().contains("podsSelectedBluetoothDevice"));
        Idle.until(() -> activity.bluetoothDeviceSpinner.getSelectedItem() != null);

        assertEquals(3, prefs().getInt("podsConnectionType", 0));
        assertEquals(View.VISIBLE, activity.bluetoothDeviceSpinner.getVisibility());
        assertEquals(View.GONE, activity.leftPodImage.getVisibility());
        assertTrue(activity.bluetoothDeviceNames.containsAll(Arrays.asList("First", "Second")));
        String stored = prefs().getString("podsSelectedBluetoothDevice", null);
        // The first listed device becomes the stored selection. Entering this mode also broadcasts
        // CHECK_UNIVERSAL_MODE_CONNECTED to Service and registers a receiver for ACL_CONNECTED.
        assertEquals(activity.bluetoothDeviceAddresses.get(0), stored);
        Intent check = new Intent("CHECK_UNIVERSAL_MODE_CONNECTED").setClass(app(), Service.class);
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> i.filterEquals(check)));
        assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)));

        // With two devices this picks the one not stored: index 0 gives 1 and index 1 gives 0.
        int other = 1 - activity.bluetoothDeviceAddresses.indexOf(stored);
        activity.bluetoothDeviceSpinner.setSelection(other);
        Idle.until(() -> !stored.equals(prefs().getString("podsSelectedBluetoothDevice", null)));
        assertEquals(activity.bluetoothDeviceAddresses.get(other), prefs().getString("podsSelectedBluetoothDevice", null));

        // A new start in universal mode restores the stored device.
        String chosen = activity.bluetoothDeviceNames.get(other);
        // A second screen started in the same mode must select the device that was stored, not the
        // first one in the list.
        MainActivity restarted = start();
        Idle.until(() -> chosen.equals(restarted.bluetoothDeviceSpinner.getSelectedItem()));

        // podsIsSingle is seeded as true so that switching to type 1 can be seen to reset it to
        // false, with podsType reset to -1 and the pod views shown again.
        prefs().edit().putBoolean("podsIsSingle", true).commit();
        activity.connectionTypeSpinner.setSelection(1);
        Idle.until(() -> prefs().getInt("podsConnectionType", 0) == 1);
        assertFalse(prefs().getBoolean("podsIsSingle", true));
        assertEquals(-1, prefs().getInt("podsType", 0));
        assertEquals(View.VISIBLE, activity.leftPodImage.getVisibility());
        assertEquals(View.GONE, activity.bluetoothDeviceSpinner.getVisibility());
    }

    @Test
    public void finishBroadcastClosesTheScreenAndIsReleasedAtDestroy() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // After a pause, resume, pause cycle the finish receiver must have exactly one
        // registration, which shows it is not added again on each resume. The private mReceivers
        // map of LocalBroadcastManager is read through reflection to count registrations.
        controller.pause().resume().pause();
        Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        field.setAccessible(true);
        Map<?, List<?>> receivers = (Map<?, List<?>>) field.get(LocalBroadcastManager.getInstance(app()));
        assertEquals(1, receivers.get(activity.finishReceiver).size());

        LocalBroadcastManager.getInstance(app()).sendBroadcastSync(new Intent("finishMainActivity"));
        assertTrue(activity.isFinishing());
        controller.stop().destroy();
        // After destroy the receiver must be gone from the map entirely.
        assertFalse(receivers.containsKey(activity.finishReceiver));
    }

    @Test
    public void renameUnlocksThenStoresTheAlias() {
        Idle.grantBluetooth();
        Idle.device("00:11:22:33:44:55", "Old");
        prefs().edit().putBoolean("podsConnected", true).putString("podsName", "Old")
                .putString("podsAddress", "00:11:22:33:44:55").commit();
        MainActivity activity = start();
        Idle.until(() -> activity.renameButton.isEnabled());

        // The first click unlocks the name field, and the second click stores the typed alias in
        // podsName and locks the field again.
        activity.renameButton.performClick();
        assertTrue(activity.nameEditText.isEnabled());
        activity.nameEditText.setText("New");
        activity.renameButton.performClick();

        assertFalse(activity.nameEditText.isEnabled());
        assertEquals("New", prefs().getString("podsName", null));
        assertEquals("New", activity.nameEditText.getText().toString());
    }

    @Test
    public void renameFailureShowsTheErrorAndRestoresTheName() {
        // An address that is not valid makes the rename fail. A toast shows the error, the field
        // goes back to "Old" and locks, and the stored name stays unchanged.
        prefs().edit().putBoolean("podsConnected", true).putString("podsName", "Old")
                .putString("podsAddress", "not an address").commit();
        MainActivity activity = start();
        Idle.until(() -> activity.renameButton.isEnabled());

        activity.renameButton.performClick();
        activity.nameEditText.setText("New");
        activity.renameButton.performClick();

        assertEquals(activity.getString(R.string.ble_name_error_changingname), ShadowToast.getTextOfLatestToast());
        assertEquals("Old", activity.nameEditText.getText().toString());
        assertFalse(activity.nameEditText.isEnabled());
        assertEquals("Old", prefs().getString("podsName", null));
    }

    @Test
    public void notificationSwitchStoresAndCancels() {
        MainActivity activity = start();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 101 is posted first, so turning the switch off can be seen to
        // clear it while storing false.
        manager.notify(101, new NotificationCompat.Builder(app(), "101").setSmallIcon(R.drawable.ic_status).build());

        activity.notificationSwitch.setChecked(false);

        assertFalse(prefs().getBoolean("settingsNotification", true));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void popupSwitchNeedsOverlayPermission() {
        // Without overlay permission the popup switch is disabled. The permission is granted
        // before the second start because the switch state is fixed when the screen starts.
        assertFalse(start().popupSwitch.isEnabled());

        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = start();
        assertTrue(activity.popupSwitch.isEnabled());
        activity.popupSwitch.setChecked(true);
        assertTrue(prefs().getBoolean("settingsPopup", false));
    }

    @Test
    public void permissionDialogsAndResults() {
        MainActivity activity = start();
        assertEquals(activity.getString(R.string.dialog_grant_bluetooth_permission_title), title(dialog()));
        // The positive button asks for BLUETOOTH_CONNECT with request code 103, and a granted
        // result moves on to the overlay permission dialog.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(103, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(103, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.dialog_grant_system_alert_window_permission_title), title(dialog()));
        // A denied result for any of the codes 101, 102 or 103 opens the same error dialog.
        for (int code : new int[]{101, 102, 103}) {
            activity.onRequestPermissionsResult(code, new String[]{"p"}, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(activity.getString(R.string.dialog_grant_permission_error_title), title(dialog()));
        }

        // The location dialog's grant asks for fine location, then background location alone.
        activity = start();
        // PermissionDialogClick with kind 3 acts as the location dialog's positive button without
        // showing that dialog.
        new PermissionDialogClick(activity, 3).onClick(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void menuOpensDialogsAndScreens() {
        MainActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_disable_optimization);
        assertEquals(activity.getString(R.string.dialog_battery_optimization_title), title(dialog()));
        // The positive button opens the battery optimisation exemption request for this app's
        // package.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", request.getAction());
        assertEquals("package:com.fenroto.twtools", request.getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_draw_overlays);
        assertEquals(activity.getString(R.string.dialog_grant_system_alert_window_permission_title), title(dialog()));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratePromptAfterTwentyOpenings() {
        // Starting at 19 brings the count to 20, and the next start shows the rate prompt.
        prefs().edit().putInt("rateThisAppOpeningCount", 19).commit();
        start();
        assertEquals(20, prefs().getInt("rateThisAppOpeningCount", 0));

        MainActivity activity = start();
        assertEquals(activity.getString(R.string.dialog_rateapp_title), title(dialog()));
        // The neutral button resets the count to 0, while the positive button opens the store page
        // and sets rateThisAppNever.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, prefs().getInt("rateThisAppOpeningCount", -1));

        prefs().edit().putInt("rateThisAppOpeningCount", 20).commit();
        activity = start();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.fenroto.twtools", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(prefs().getBoolean("rateThisAppNever", false));

        prefs().edit().putBoolean("rateThisAppNever", false).commit();
        start();
        // The negative button also sets rateThisAppNever. The count then stays at 20 through the
        // later starts, so it does not grow beyond 20.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("rateThisAppNever", false));
        start();
        assertEquals(20, prefs().getInt("rateThisAppOpeningCount", 0));
    }

    @Test
    @Config(qualifiers = "it")
    public void firstStartKeepsTheSystemLanguageAndTheTheme() {
        // With an Italian system locale, the first start stores "it" as the language, records
        // version 18 and shows Italian labels. The stored theme "2" selects night mode.
        prefs().edit().putString("appTheme", "2").commit();
        MainActivity activity = start();

        assertEquals("it", prefs().getString("appLanguage", null));
        assertEquals(18, prefs().getInt("appVersion", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Notifica", activity.notificationSwitch.getText().toString());
    }

    @Test
    @Config(qualifiers = "fr")
    public void otherSystemLanguagesStartInEnglish() {
        // "dark" matches no theme value, so the night mode stays as it was. The French system
        // locale is replaced by English, and the first start stores no pod name.
        prefs().edit().putString("appTheme", "dark").commit();
        int mode = AppCompatDelegate.getDefaultNightMode();
        start();

        assertEquals("en", prefs().getString("appLanguage", null));
        assertEquals(mode, AppCompatDelegate.getDefaultNightMode());
        assertNull(prefs().getString("podsName", null));
    }
}
