/*
 * Stand-in for the Bluetooth stack's test-mode interface (the natives of
 * BluetoothTestModeService): each command answers with its event (enter, exit, get or set test
 * mode, DUT enter/exit, Tx/Rx test, BTLD command indication) and the stack's state is kept here.
 */
package standin;

import com.elberen.bt.service.test.BluetoothTestModeService;
import com.elberen.bt.service.test.TxRxTestParams;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(BluetoothTestModeService.class)
public class ShadowBluetoothTestModeService {
    /** HCI status of a command with a parameter out of range. */
    public static final int STATUS_INVALID_PARAMETERS = 0x12;
    /** HCI status of a command not allowed in the current state. */
    public static final int STATUS_DISALLOWED = 0x0C;

    public static boolean initialized;
    public static boolean created;
    /** 1 while in test mode, else 0. */
    public static int testMode;
    public static boolean dut;
    /** Every mode value the app set, in order. */
    public static final List<Integer> modesSet = new ArrayList<Integer>();
    public static TxRxTestParams txRxParams;
    /** BTLD API commands the app sent, in order. */
    public static final List<Integer> commands = new ArrayList<Integer>();

    @RealObject
    private BluetoothTestModeService realService;

    public static void reset() {
        initialized = false;
        created = false;
        testMode = 0;
        dut = false;
        modesSet.clear();
        txRxParams = null;
        commands.clear();
    }

    @Implementation
    protected static boolean classInitNative() {
        return true;
    }

    @Implementation
    protected boolean initializeNativeDataNative() {
        initialized = true;
        return true;
    }

    @Implementation
    protected void cleanupNativeDataNative() {
        initialized = false;
        testMode = 0;
        dut = false;
    }

    @Implementation
    protected void createTestModeNative() {
        created = true;
    }

    @Implementation
    protected void enterDUTModeNative() {
        dut = true;
        event(realService, "onEnterDUTMode", 0);
    }

    @Implementation
    protected void exitDUTModeNative() {
        int status = dut ? 0 : STATUS_DISALLOWED;
        dut = false;
        event(realService, "onExitDUTMode", status);
    }

    @Implementation
    protected void setTestModeNative(int mode) {
        setTestMode(realService, mode);
    }

    @Implementation
    protected int SendBtldApiCmdNative(int cmd, int len, byte[] payload) {
        if (payload == null || len != payload.length) {
            return STATUS_INVALID_PARAMETERS;
        }
        commands.add(cmd);
        ReflectionHelpers.callInstanceMethod(realService, "onBtldApiCmdInd",
                ClassParameter.from(int.class, cmd), ClassParameter.from(int.class, len),
                ClassParameter.from(byte[].class, payload.clone()));
        return 0;
    }

    @Implementation
    protected void Set_TestNative(Object param) {
        TxRxTestParams p = (TxRxTestParams) param;
        txRxParams = p;
        boolean valid = p.mode >= BluetoothTestModeService.DISABLE_TX_TEST_MODE
                && p.mode <= BluetoothTestModeService.DISABLE_RX_TEST_MODE
                && p.channel >= 0 && p.channel <= 78;
        ReflectionHelpers.callInstanceMethod(realService, "onTx_Rx_Test",
                ClassParameter.from(int.class, p.mode),
                ClassParameter.from(int.class, valid ? 0 : STATUS_INVALID_PARAMETERS));
    }

    /** The stack's answer to a set-test-mode command sent for svc. */
    static void setTestMode(BluetoothTestModeService svc, int mode) {
        if (mode == BluetoothTestModeService.GET_TESTMODE) {
            event(svc, "onGetTestMode", testMode);
            return;
        }
        modesSet.add(mode);
        if (mode == BluetoothTestModeService.ENABLE_TESTMODE) {
            testMode = 1;
            event(svc, "onEnterTestMode", mode);
        } else if (mode == BluetoothTestModeService.DISABLE_TESTMODE) {
            testMode = 0;
            event(svc, "onExitTestMode", mode);
        } else {
            // trace level and any other setting
            event(svc, "onSetTestMode", mode);
        }
    }

    private static void event(BluetoothTestModeService svc, String name, int value) {
        ReflectionHelpers.callInstanceMethod(svc, name, ClassParameter.from(int.class, value));
    }
}
