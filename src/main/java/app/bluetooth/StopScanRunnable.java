/*
 * Stops the service's BLE scan, matched by the same scanCallback passed to startScan. It is posted
 * five seconds after the scan starts.
 */
package app.bluetooth;

import com.fenroto.twtools.Service;

public final class StopScanRunnable implements Runnable {
    
    public final Service service;

    @Override
    public final void run() {
        Service service = this.service;
        service.leScanner.stopScan(service.scanCallback);
    }
    
    public StopScanRunnable(Service service) {
        this.service = service;
    }
}
