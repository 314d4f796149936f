/*
 * Stand-in for the Bluetooth stack's device management (audio equalizer) natives of DmServiceImpl.
 * It accepts EQ modes 0-7 and answers with the mode-set event, refuses others, and keeps the mode
 * and the gains it was sent.
 */
package standin;

import com.elberen.bt.service.dm.DmServiceImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(DmServiceImpl.class)
public class ShadowDmServiceImpl {
    public static boolean initialized;
    public static boolean loopRunning;
    /* -1 until a mode is accepted */
    public static int eqMode = -1;
    /* null until gains are set */
    public static int[] gains;

    @RealObject
    private DmServiceImpl realService;

    /** Clears the kept state; static state outlives a test, so tests call this first. */
    public static void reset() {
        initialized = false;
        loopRunning = false;
        eqMode = -1;
        gains = null;
    }

    @Implementation
    protected static void classInitNative() {
    }

    @Implementation
    protected void initNative() {
        initialized = true;
    }

    @Implementation
    protected void cleanupLoopNative() {
        loopRunning = false;
        initialized = false;
    }

    @Implementation
    protected void initLoopNative() {
        loopRunning = true;
    }

    @Implementation
    protected boolean setEQModeNative(int mode) {
        if (mode < 0 || mode > 7) {
            return false;
        }
        eqMode = mode;
        ReflectionHelpers.callInstanceMethod(realService, "onEQModeSetEvent",
                ClassParameter.from(int.class, 0));
        return true;
    }

    @Implementation
    protected boolean setEQGainConfigNative(int gain1, int gain2, int gain3, int gain4, int gain5) {
        gains = new int[] {gain1, gain2, gain3, gain4, gain5};
        return true;
    }
}
