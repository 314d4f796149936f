/*
 * Stand-in for the Bluetooth stack's data gateway (the natives of BluetoothDataGatewayService): it
 * keeps the gateway's state as the app sets it up, enables and releases it.
 */
package standin;

import com.elberen.android.bluetooth.server.BluetoothDataGatewayService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBinder;

@Implements(BluetoothDataGatewayService.class)
public class ShadowBluetoothDataGatewayService extends ShadowBinder {
    /** The gateway the stack holds (set by initNative, cleared by cleanupNative). */
    public static BluetoothDataGatewayService gateway;
    public static boolean enabled;

    @RealObject
    private BluetoothDataGatewayService realGateway;

    public static void reset() {
        gateway = null;
        enabled = false;
    }

    @Implementation
    protected void initNative() {
        gateway = realGateway;
    }

    @Implementation
    protected void enableNative() {
        if (gateway == realGateway) {
            enabled = true;
        }
    }

    @Implementation
    protected void cleanupNative() {
        if (gateway == realGateway) {
            gateway = null;
            enabled = false;
        }
    }
}
