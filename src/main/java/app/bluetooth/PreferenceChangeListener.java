/*
 * Reacts to shared-preference changes for one of two screens, chosen by kind. For MainActivity,
 * any key except the notification, popup, language, theme and color settings rereads the pods
 * state through DeviceStateRunnable on a new single-thread executor. That runnable posts the
 * display update back to the main looper. For PopupActivity, any key except the notification and
 * popup settings calls updatePods directly.
 */
package app.bluetooth;

import android.content.SharedPreferences;

import com.fenroto.twtools.MainActivity;
import com.fenroto.twtools.PopupActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.os.Looper;

public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    /**
     * 0 from the MainActivity constructor, 1 from the PopupActivity one; any nonzero value takes
     * the popup branch.
     */
    public final int kind;
    public final Object target;

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (this.kind) {
            case 0: {

                // On a pods preference change reload the pods state
                final MainActivity mainActivity = ((MainActivity) this.target);
                if (!(key.equals("settingsNotification") || key.equals("settingsPopup") || key.equals("appLanguage") || key.equals("appTheme") || key.equals("appPodsColor"))) {
                    // Create handler
                    final ExecutorService executor = Executors.newSingleThreadExecutor();
                    // The preference read runs on the executor thread, while the UI update goes
                    // through this main-looper handler. shutdown ends the thread after its single
                    // task.
                    final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

                    // Get current pods state
                    executor.execute(new DeviceStateRunnable(mainActivity, sharedPreferences, handler));
                    executor.shutdown();
                }
                return;
            }
            default: {

                // On a pods preference change update the popup
                final PopupActivity popupActivity = ((PopupActivity) this.target);
                if (!(key.equals("settingsNotification") || key.equals("settingsPopup"))) {
                    popupActivity.updatePods(sharedPreferences);
                }
            }
        }
    }
    
    public PreferenceChangeListener(final MainActivity activity) {
        this.kind = 0;
        this.target = activity;
    }
    
    public PreferenceChangeListener(final PopupActivity activity) {
        this.kind = 1;
        this.target = activity;
    }

}
