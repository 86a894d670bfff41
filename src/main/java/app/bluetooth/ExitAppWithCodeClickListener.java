/*
 * Dialog button listener that, despite taking a button index, always exits the process with status
 * 0.
 */
package app.bluetooth;

import android.content.DialogInterface;

public final class ExitAppWithCodeClickListener implements DialogInterface.OnClickListener {

    public static final ExitAppWithCodeClickListener INSTANCE = new ExitAppWithCodeClickListener();

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Exit application on user option click
        System.exit(0);
    }

}
