/*
 * Dialog button listener that ends the whole process with status 0, whichever button was pressed.
 */
package app.bluetooth;

import android.content.DialogInterface;

public final class ExitAppDialogClickListener implements DialogInterface.OnClickListener {

    public static final ExitAppDialogClickListener INSTANCE = new ExitAppDialogClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        System.exit(0);
    }
}
