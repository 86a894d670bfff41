/*
 * Refreshes MainActivity's device spinner after the device lists change, then selects the given
 * position. It then broadcasts CHECK_UNIVERSAL_MODE_CONNECTED, addressed to the app's Service
 * class.
 */
package app.bluetooth;

import android.content.Intent;

import com.fenroto.twtools.MainActivity;
import com.fenroto.twtools.Service;

public final class SelectionUpdater implements Runnable {
    public final MainActivity activity;
    public final int position;

    public SelectionUpdater(MainActivity mainActivity, int position) {
        this.activity = mainActivity;
        this.position = position;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        int position = this.position;
        // The adapter is notified before setSelection, so the spinner has the new entries when the
        // position is applied.
        mainActivity.bluetoothDeviceAdapter.notifyDataSetChanged();
        mainActivity.bluetoothDeviceSpinner.setSelection(position);
        // Any exception from building or sending the broadcast is swallowed. The spinner refresh
        // above has already happened either way.
        try {
            Intent intent = new Intent(mainActivity.getApplicationContext(), Service.class);
            intent.setAction("CHECK_UNIVERSAL_MODE_CONNECTED");
            mainActivity.getApplicationContext().sendBroadcast(intent);
        } catch (Exception unused) {
        }
    }
}
