/*
 * Closes the popup on a click by first cancelling its pending dismissRunnable and then performing
 * a back press on the popup's activity.
 */
package app.bluetooth;

import android.view.View;

import com.fenroto.twtools.PopupActivity;

public final class PopupCloseClickListener implements View.OnClickListener {

    public final PopupActivity activity;

    public PopupCloseClickListener(PopupActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {

        // Get the popup activity
        PopupActivity popupActivity = this.activity;

        try {
            // Cancelling first keeps the timed dismissal from running after the popup closes. Each
            // step swallows its own exception, so the back press still happens.
            popupActivity.timeoutHandler.removeCallbacks(popupActivity.dismissRunnable);
        } catch (Exception ignored) {
        }

        try {
            popupActivity.activity.onBackPressed();
        } catch (Exception ignored) {
        }
    }
}
