/*
 * Stand-in for the Bluetooth stack's DUN server (the natives of BluetoothDUNService): enable and
 * disable answer with their events, closeNative records the closed port, and portStateChange plays
 * a port of a dial-up client changing state.
 */
package standin;

import com.elberen.bt.service.dun.BluetoothDUNService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(BluetoothDUNService.class)
public class ShadowBluetoothDUNService {
    /** The service whose event loop the stack runs (set by initNative). */
    public static BluetoothDUNService service;
    public static boolean enabled;
    /** App ids of the ports the app closed, in order. */
    public static final List<Byte> closedPorts = new ArrayList<Byte>();

    @RealObject
    private BluetoothDUNService realService;

    public static void reset() {
        service = null;
        enabled = false;
        closedPorts.clear();
    }

    @Implementation
    protected static void classInitNative() {
    }

    @Implementation
    protected void initNative() {
        service = realService;
    }

    @Implementation
    protected void cleanupNative() {
        if (service == realService) {
            service = null;
        }
    }

    @Implementation
    protected void enableNative() {
        enabled = true;
        ReflectionHelpers.callInstanceMethod(realService, "onEnableEvent");
    }

    @Implementation
    protected void disableNative() {
        enabled = false;
        ReflectionHelpers.callInstanceMethod(realService, "onDisableEvent");
    }

    @Implementation
    protected void closeNative(byte app_id) {
        closedPorts.add(app_id);
    }

    /** A port of app id appId changes to state for the client at address. */
    public static void portStateChange(byte appId, byte state, String address) {
        ReflectionHelpers.callInstanceMethod(service, "onPortStateChangeEvent",
                ClassParameter.from(byte.class, appId), ClassParameter.from(byte.class, state),
                ClassParameter.from(String.class, address));
    }
}
