/*
 * Handles a dialog click on MainActivity; kind, fixed at construction, chooses the action, and the
 * button index which is ignored. Kind 0 opens the overlay-permission settings screen unless
 * overlays are already allowed. Kind 1 asks to exempt the app from battery optimizations unless it
 * is already exempt. Kind 2 resets the rate prompt's opening count to 0 and cancels the dialog.
 * Any other kind requests location permission with request code 101.
 */
package app.bluetooth;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.fenroto.twtools.MainActivity;

import java.util.Objects;

import androidx.core.app.ActivityCompat;

public final class PermissionDialogClick implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public PermissionDialogClick(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                if (!Settings.canDrawOverlays(mainActivity.getApplicationContext())) {
                    mainActivity.overlayPermissionLauncher.launch(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + mainActivity.getPackageName())), null);
                    return;
                }
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                Objects.requireNonNull(mainActivity2);
                Intent intent = new Intent();
                String packageName = mainActivity2.getPackageName();
                if (!((PowerManager) mainActivity2.getSystemService("power")).isIgnoringBatteryOptimizations(packageName)) {
                    // The package: URI names this app, so the system request screen refers to it
                    // directly.
                    intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    intent.setData(Uri.parse("package:" + packageName));
                    mainActivity2.startActivityLauncher.launch(intent, null);
                    return;
                }
                return;
            case 2:
                SharedPreferences.Editor edit = this.activity.preferences.edit();
                edit.putInt("rateThisAppOpeningCount", 0);
                edit.apply();
                // Kind 2 is the only branch here that cancels the dialog itself.
                dialog.cancel();
                return;
            default:
                MainActivity mainActivity3 = this.activity;
                Objects.requireNonNull(mainActivity3);
                int sdkVersion = Build.VERSION.SDK_INT;
                // Background location is requested alongside fine location only on API 29. API 30
                // and up, and anything below 29, request fine location alone, so the last two
                // branches do the same thing. The result reaches the activity's permission
                // callback with code 101.
                if (sdkVersion >= Build.VERSION_CODES.Q && sdkVersion < Build.VERSION_CODES.R) {
                    ActivityCompat.requestPermissions(mainActivity3, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"}, 101);
                    return;
                } else if (sdkVersion >= Build.VERSION_CODES.R) {
                    ActivityCompat.requestPermissions(mainActivity3, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 101);
                    return;
                } else {
                    ActivityCompat.requestPermissions(mainActivity3, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 101);
                    return;
                }
        }
    }
}
