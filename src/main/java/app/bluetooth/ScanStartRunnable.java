/*
 * Runs one of two steps, chosen by kind. For PopupActivity it hides the action bar and replaces
 * the pending idleRunnable with noOpRunnable, due in 300 ms on the popup's handler. For Service it
 * clears the pods state and starts a low-power BLE scan with no filters, reporting to
 * service.scanCallback. StopScanRunnable later stops it using that same callback.
 */
package app.bluetooth;

import android.bluetooth.le.ScanSettings;

import androidx.appcompat.app.ActionBar;

import com.fenroto.twtools.PopupActivity;
import com.fenroto.twtools.Service;

public final class ScanStartRunnable implements Runnable {
    
    public final int kind;
    public final Object target;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {

                // Get activity instance
                PopupActivity popupActivity = (PopupActivity) this.target;

                // Hide the action bar
                ActionBar actionBar = popupActivity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }

                // Update handler
                popupActivity.handler.removeCallbacks(popupActivity.idleRunnable);
                popupActivity.handler.postDelayed(popupActivity.noOpRunnable, 300);
                return;
            }
            // leScanner is the scanner the service fetches when the adapter turns on. Clearing
            // comes first so the scan starts from an empty pods state.
            default: {

                // Get service instance
                Service service = (Service) this.target;

                // Clear the pods state
                service.clearPodsState();

                // Start scan
                service.leScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), service.scanCallback);
            }
        }
    }
    
    public ScanStartRunnable(PopupActivity activity) {
        this.kind = 0;
        this.target = activity;
    }
    
    public ScanStartRunnable(Service service) {
        this.kind = 1;
        this.target = service;
    }
}
