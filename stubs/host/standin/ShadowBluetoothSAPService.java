/*
 * Stand-in for the Bluetooth stack's SIM Access server (the natives of BluetoothSAPService):
 * clientConnects plays a SIM-access client connecting, and disconnectNative on a connected client
 * answers with onDisconnected.
 */
package standin;

import com.elberen.bt.service.sap.BluetoothSAPService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(BluetoothSAPService.class)
public class ShadowBluetoothSAPService {
    /** The service whose event loop the stack runs (set by initEventLoopNative). */
    public static BluetoothSAPService service;
    public static boolean enabled;
    /** Address of the connected client, or null. */
    public static String connected;
    /** Disconnect type the app last sent, -1 if none. */
    public static int disconnectType = -1;

    @RealObject
    private BluetoothSAPService realService;

    public static void reset() {
        service = null;
        enabled = false;
        connected = null;
        disconnectType = -1;
    }

    @Implementation
    protected static void classEventLoopInitNative() {
    }

    @Implementation
    protected void initEventLoopNative() {
        service = realService;
    }

    @Implementation
    protected void cleanupEventLoopNative() {
        if (service == realService) {
            service = null;
        }
    }

    @Implementation
    protected void enableNative() {
        enabled = true;
    }

    @Implementation
    protected void disableNative() {
        enabled = false;
    }

    @Implementation
    protected void disconnectNative(byte status) {
        disconnectType = status;
        if (connected != null) {
            connected = null;
            ReflectionHelpers.callInstanceMethod(realService, "onDisconnected");
        }
    }

    /** A SIM-access client at address connects; refused (false) while the server is disabled. */
    public static boolean clientConnects(String address) {
        if (!enabled) {
            return false;
        }
        connected = address;
        ReflectionHelpers.callInstanceMethod(service, "onConnected",
                ClassParameter.from(String.class, address));
        return true;
    }
}
