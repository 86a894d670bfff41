/*
 * Dialog button listener that ends the process with status 0. The dialog and button index are
 * ignored.
 */
package app.bluetooth;

import android.content.DialogInterface;

public final class ExitAppOnClickListener implements DialogInterface.OnClickListener {

    public static final ExitAppOnClickListener INSTANCE = new ExitAppOnClickListener();

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Exit application on user option click
        System.exit(0);
    }

}
