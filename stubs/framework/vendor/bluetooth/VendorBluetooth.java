/*
 * Stand-in for the phone's vendor Bluetooth framework: the calls that its modified
 * BluetoothDevice (authorizeService) and its Bluetooth stack (access responses) take, and that
 * Android 15 lacks. It keeps each decision, in order, for a caller to read.
 */
package vendor.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class VendorBluetooth {
    /** Each decision, as "authorize <address> <service> <allow> <always>" or
     *  "access <address> <service> <operation> <file> <accepted>". */
    public static final List<String> decisions = new ArrayList<String>();

    public static synchronized void authorizeService(BluetoothDevice device, String service,
            boolean allow, boolean always) {
        decisions.add("authorize " + device.getAddress() + " " + service + " " + allow + " " + always);
    }

    public static synchronized void accessResponse(String service, byte operation, String file,
            String address, boolean accepted) {
        decisions.add("access " + address + " " + service + " " + operation + " " + file + " " + accepted);
    }
}
