package app.bluetooth;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fenroto.twtools.MainActivity;

import java.util.Objects;

import androidx.core.app.ActivityCompat;

public final class RatePromptClick implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public RatePromptClick(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                Objects.requireNonNull(mainActivity);
                ActivityCompat.requestPermissions(mainActivity, new String[]{"android.permission.BLUETOOTH_CONNECT"}, 103);
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                String packageName = mainActivity2.getPackageName();
                try {
                    mainActivity2.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
                    SharedPreferences.Editor edit = mainActivity2.preferences.edit();
                    edit.putBoolean("rateThisAppNever", true);
                    edit.apply();
                    dialog.cancel();
                    return;
                } catch (ActivityNotFoundException unused) {
                    dialog.cancel();
                    return;
                }
            default:
                // This sets the same rateThisAppNever flag that a successful store launch sets in
                // kind 1.
                SharedPreferences.Editor edit2 = this.activity.preferences.edit();
                edit2.putBoolean("rateThisAppNever", true);
                edit2.apply();
                dialog.cancel();
                return;
        }
    }
}
