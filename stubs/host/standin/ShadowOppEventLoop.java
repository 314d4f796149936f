/*
 * Stand-in for the Bluetooth stack's OBEX object push event loop (the natives of OppEventLoop).
 * It keeps the event loop object the app hands it (the stack's callback target for OPP events),
 * whether the loop runs and whether the push server (OPS) is enabled. remotePush() plays a remote
 * device pushing an object to the phone.
 */
package standin;

import com.elberen.bt.service.opp.OppEventLoop;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(OppEventLoop.class)
public class ShadowOppEventLoop {
    /* The OBEX access operation of an incoming object push */
    public static final int OPERATION_PUSH = 1;

    /* The event loop the stack calls back; null until initObexEventLoopNative */
    public static OppEventLoop loop;
    public static boolean standalone;
    public static boolean running;
    public static boolean opsEnabled;

    /* The incoming object waiting for grantAccess, set by remotePush */
    public static String pendingName;
    public static int pendingFormat;
    public static byte[] pendingData;

    @RealObject
    private OppEventLoop realLoop;

    /** Clears the kept state; static state outlives a test, so tests call this first. */
    public static void reset() {
        loop = null;
        running = false;
        opsEnabled = false;
        pendingName = null;
        pendingFormat = 0;
        pendingData = null;
    }

    @Implementation
    protected static void classInitNative(boolean startStandalone) {
        standalone = startStandalone;
    }

    @Implementation
    protected void initObexEventLoopNative() {
        loop = realLoop;
    }

    @Implementation
    protected void clearObexEventLoopNative() {
        if (loop == realLoop) {
            loop = null;
        }
    }

    @Implementation
    protected void enableOpsNative() {
        opsEnabled = true;
    }

    @Implementation
    protected void disableOpsNative() {
        opsEnabled = false;
    }

    @Implementation
    protected boolean isEventLoopRunningNative() {
        return running;
    }

    @Implementation
    protected void startEventLoopNative() {
        running = true;
    }

    @Implementation
    protected void stopEventLoopNative() {
        running = false;
    }

    /**
     * A remote device opens an OPP session and asks to push an object: the stack sends the open
     * and the access request for the object (its size is the data's length); the object waits for
     * OppService.grantAccess. Ignored (returns false) while the push server is not enabled.
     */
    public static boolean remotePush(String deviceName, String bdAddr, int format, String objName,
            byte[] data) {
        if (loop == null || !opsEnabled) {
            return false;
        }
        pendingName = objName;
        pendingFormat = format;
        pendingData = data;
        event("onOpsOpen");
        event("onOpsAccessRequest", ClassParameter.from(String.class, deviceName),
                ClassParameter.from(String.class, bdAddr),
                ClassParameter.from(int.class, OPERATION_PUSH),
                ClassParameter.from(int.class, format),
                ClassParameter.from(String.class, objName),
                ClassParameter.from(long.class, (long) data.length));
        return true;
    }

    /** Calls an event method of the event loop, as the stack's callback does. */
    static void event(String method, ClassParameter<?>... args) {
        if (loop != null) {
            ReflectionHelpers.callInstanceMethod(loop, method, args);
        }
    }
}
