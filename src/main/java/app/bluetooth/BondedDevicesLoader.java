/*
 * Rebuilds MainActivity's bonded-device name and address lists. It then posts a SelectionUpdater
 * to the given Handler with a 250 ms delay, passing the position to select. Both lists are cleared
 * and filled in step, so index i in each refers to the same device. The saved
 * podsSelectedBluetoothDevice address decides the position. If that address is not among the
 * bonded devices, position 0 is used and the first address is stored as the new selection.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import com.fenroto.twtools.MainActivity;

import java.lang.reflect.Method;
import java.util.Set;

public final class BondedDevicesLoader implements Runnable {
    public final MainActivity activity;
    public final Handler handler;

    public BondedDevicesLoader(MainActivity mainActivity, Handler handler) {
        this.activity = mainActivity;
        this.handler = handler;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        Handler handler = this.handler;
        Set<BluetoothDevice> bondedDevices = mainActivity.bluetoothAdapter.getBondedDevices();
        String selectedAddress = mainActivity.preferences.getString("podsSelectedBluetoothDevice", null);
        mainActivity.bluetoothDeviceNames.clear();
        mainActivity.bluetoothDeviceAddresses.clear();
        int position = 0;
        int selectedIndex = -1;
        // Each pass copies the set with toArray and takes the element at index, so both lists
        // follow the set's iteration order.
        for (int index = 0; index < bondedDevices.size(); index = index + 1) {
            BluetoothDevice bluetoothDevice = (BluetoothDevice)bondedDevices.toArray()[index];
            String name = bluetoothDevice.getName();
            // Below API 30 the alias comes by reflection. An exception there keeps the name from
            // getName.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                try {
                    Method method = BluetoothDevice.class
                            .getMethod("getAliasName");
                    if (method != null) {
                        name = (String)method
                                .invoke(bluetoothDevice);
                    }
                } catch (Exception exception) {
                    // name still holds getName's value
                }
            } else {
                name = bluetoothDevice
                        .getAlias();
            }
            // A missing preference leaves selectedIndex at -1, the same as an address that matches
            // no bonded device.
            if (selectedAddress != null && selectedAddress
                    .equals(bluetoothDevice.getAddress())) {
                selectedIndex = index;
            }
            mainActivity.bluetoothDeviceNames
                    .add(name);
            mainActivity.bluetoothDeviceAddresses.add(bluetoothDevice
                    .getAddress());
        }
        // For example, with three bonded devices and no match, the first device's address is saved
        // and position 0 is selected. With no bonded devices, nothing is saved and the position is
        // still 0.
        if (selectedIndex == -1) {
            if (!mainActivity.bluetoothDeviceAddresses.isEmpty()) {
                SharedPreferences.Editor editor = mainActivity.preferences.edit();
                editor.putString("podsSelectedBluetoothDevice", mainActivity.bluetoothDeviceAddresses.get(0));
                editor.apply();
            }
        } else {
            position = selectedIndex;
        }
        // SelectionUpdater runs later on the handler's thread and refreshes the spinner from the
        // lists filled above.
        handler.postDelayed(new SelectionUpdater(mainActivity, position), 250L);
    }
}
