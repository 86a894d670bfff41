/*
 * Static helpers that the test classes call. They reach the Robolectric application and its
 * default preferences, grant BLUETOOTH_CONNECT on the shadow application, register a named remote
 * device on the default adapter, sample a drawable's colour, and poll the main looper until a
 * condition holds.
 */
package com.fenroto.twtools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tests: the app's preferences, a bonded device, and waiting for work that the
 * app hands to its own threads.
 */
final class Idle {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void grantBluetooth() {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getRemoteDevice(address);
        // The name goes both on the shadow and on the alias, so code reading either getName or
        // getAlias sees the same text.
        shadowOf(device).setName(name);
        device.setAlias(name);
        return device;
    }

    /** The colour that an image view's drawable shows in the top half of its middle. */
    static int colour(ImageView view) {
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        // Resetting the bounds to 24 by 24 makes the sampled point independent of the view's size,
        // but it also leaves the drawable with these bounds afterwards.
        view.getDrawable().setBounds(0, 0, 24, 24);
        view.getDrawable().draw(new Canvas(bitmap));
        return bitmap.getPixel(12, 7);
    }

    /** Runs the main looper and its clock until the condition holds, while the app's other threads go on. */
    static void until(BooleanSupplier condition) {
        // The deadline is 15 seconds of wall-clock time. The condition is tested first, so one
        // that already holds returns at once without advancing anything.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the looper clock by 10 ms and also sleeps 10 ms of real time, so
            // posted callbacks run and background threads get time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure rather than ignored.
                throw new AssertionError(e);
            }
        }
    }
}
