/*
 * Dialog button listener that does nothing, so the dialog only closes on its own.
 */
package app.bluetooth;

import android.content.DialogInterface;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {

    public static final NoOpDialogClickListener INSTANCE = new NoOpDialogClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Intentionally empty
    }
}
