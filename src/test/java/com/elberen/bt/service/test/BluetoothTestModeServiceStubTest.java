/*
 * Robolectric tests of BluetoothTestModeServiceStub as another app would call it. The stub is
 * wrapped by Phone.remote, so every call arrives as a binder transaction through the
 * IBluetoothTestModeService proxy. Each command's return value is checked first. Then the event
 * the stub broadcast is checked: event() reads it from the newest recorded broadcast and fails the
 * test if the action differs. What reached the stack is read from the
 * ShadowBluetoothTestModeService statics, which are reset before each test.
 */
package com.elberen.bt.service.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Parcel;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.ShadowBluetoothTestModeService;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTestModeServiceStubTest {
    private static final String ACTION = "com.elberen.bt.app.test.action.";

    private IBluetoothTestModeService mStub;

    @Before
    public void setUp() {
        Phone.setUp();
        ShadowBluetoothTestModeService.reset();
        // Here Bluetooth is turned on before the stub is built, so the stub starts with the
        // manager's services already running.
        Phone.bluetoothOn();
        mStub = IBluetoothTestModeService.Stub.asInterface(
                Phone.remote(new BluetoothTestModeServiceStub(Phone.app())));
    }

    /** The last broadcast, which must be the given event; returns its int extra. */
    private static int event(String event, String extra) {
        List<Intent> sent = shadowOf(Phone.app()).getBroadcastIntents();
        // Only the newest broadcast is examined, so event() must be called right after the command
        // whose answer it checks.
        Intent i = sent.get(sent.size() - 1);
        assertEquals(ACTION + event, i.getAction());
        // Integer.MIN_VALUE as the default means a missing extra cannot pass for 0 or 1 or any
        // other expected value.
        return i.getIntExtra(extra, Integer.MIN_VALUE);
    }

    @Test
    public void callbacksRegisterAndCreateTestMode() throws Exception {
        IBluetoothTestModeCallback cb = new IBluetoothTestModeCallback.Stub() {};
        assertEquals(0, mStub.registerBluetoothTestModeCallback(cb));
        // A null callback is expected to give -1, while a real one gives 0.
        assertEquals(-1, mStub.registerBluetoothTestModeCallback(null));
        mStub.unregisterBluetoothTestModeCallback(cb);
        assertEquals(0, mStub.createTestMode(cb));
        assertTrue(ShadowBluetoothTestModeService.created);
        assertEquals(-1, mStub.createTestMode(null));
        // connectTestMode is expected to return 0, while the mode commands below return 1.
        assertEquals(0, mStub.connectTestMode());
    }

    @Test
    public void testModeCommandsAnswerWithTheirEvents() throws Exception {
        assertEquals(1, mStub.enterTestMode());
        assertEquals(1, event("ON_ENTER_TEST_MODE", "MODE"));
        assertEquals(1, mStub.getTestMode());
        assertEquals(1, event("ON_GET_TEST_MODE", "MODE"));
        assertEquals(1, mStub.exitTestMode());
        // The return value 1 is the call's status, while the MODE extra carries the mode itself: 1
        // after entering and 0 after exiting.
        assertEquals(0, event("ON_EXIT_TEST_MODE", "MODE"));
        assertEquals(1, mStub.getTestMode());
        assertEquals(0, event("ON_GET_TEST_MODE", "MODE"));
        assertEquals(1, mStub.setTraceLevel((byte) 2, (byte) 5));
        // 0xFFFF0205 holds the two arguments 2 and 5 in its low two bytes, with the upper 16 bits
        // all set. As an int literal it is negative (-65019), and it is compared with the extra as
        // such.
        assertEquals(0xFFFF0205, event("ON_SET_TEST_MODE", "MODE"));
        assertEquals(1, mStub.exitCurrentTestMode());
        // exitCurrentTestMode is expected to answer with an ON_ENTER_TEST_MODE event with mode 1,
        // not with an exit event.
        assertEquals(1, event("ON_ENTER_TEST_MODE", "MODE"));
    }

    @Test
    public void dutAndTxRxTestsAnswerWithTheirStatus() throws Exception {
        assertEquals(1, mStub.enterDUTMode());
        assertEquals(0, event("ON_ENTER_DUT_MODE", "STATUS"));
        assertEquals(1, mStub.exitDUTMode());
        assertEquals(0, event("ON_EXIT_DUT_MODE", "STATUS"));

        Parcel p = Parcel.obtain();
        // The parameters make a Parcelable round trip through writeToParcel and CREATOR before the
        // call, which parcels them again across the transaction.
        new TxRxTestParams(BluetoothTestModeService.ENABLE_RX_TEST_MODE, 39).writeToParcel(p, 0);
        // The position is rewound to 0 so that createFromParcel reads from the start of the
        // written data, not from its end.
        p.setDataPosition(0);
        assertEquals(1, mStub.Set_Tx_Rx_Test(TxRxTestParams.CREATOR.createFromParcel(p)));
        p.recycle();
        assertEquals(0, event("ON_TX_RX_TEST", "STATUS"));
        // STATUS and MODE are both read from the same last broadcast. ENABLE_RX_TEST_MODE is
        // expected to come back as MODE 2.
        assertEquals(2, event("ON_TX_RX_TEST", "MODE"));
        // The second argument is 79 here, where 39 was accepted above. The shadow is expected to
        // report STATUS_INVALID_PARAMETERS, yet the call itself still returns 1.
        assertEquals(1, mStub.Set_Tx_Rx_Test(
                new TxRxTestParams(BluetoothTestModeService.ENABLE_TX_TEST_MODE, 79)));
        assertEquals(ShadowBluetoothTestModeService.STATUS_INVALID_PARAMETERS,
                event("ON_TX_RX_TEST", "STATUS"));
    }

    @Test
    public void snoopAndRawCommandsAreEchoed() throws Exception {
        assertEquals(1, mStub.enableBtSnoop(true));
        assertEquals(0x03000000, event("ON_BTLD_API_CMD_IND", "CMD"));
        assertEquals(1, mStub.getBtSnoopState());
        // Unlike the other commands, SendBtldApiCmd returns 0 on success. The LENGTH extra of 2
        // matches the two payload bytes.
        assertEquals(0, mStub.SendBtldApiCmd(0x0101, 2, new byte[] {7, 8}));
        assertEquals(2, event("ON_BTLD_API_CMD_IND", "LENGTH"));
        List<Intent> sent = shadowOf(Phone.app()).getBroadcastIntents();
        // This command produced two broadcasts: the one before the last carries the one-byte
        // PAYLOAD {83}, and the last carries the bytes sent.
        assertArrayEquals(new byte[] {83},
                sent.get(sent.size() - 2).getByteArrayExtra("PAYLOAD"));
        assertArrayEquals(new byte[] {7, 8}, sent.get(sent.size() - 1).getByteArrayExtra("PAYLOAD"));

        // A declared length of 3 with a one-byte array is expected to be refused with
        // STATUS_INVALID_PARAMETERS, and no further broadcast is expected.
        assertEquals(ShadowBluetoothTestModeService.STATUS_INVALID_PARAMETERS,
                mStub.SendBtldApiCmd(0x0101, 3, new byte[] {7}));
        assertEquals(sent.size(), shadowOf(Phone.app()).getBroadcastIntents().size());
    }

    @Test
    public void callsNeedBluetoothPermission() throws Exception {
        // BLUETOOTH is denied, so the call must fail with a SecurityException carried back across
        // the transaction.
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.BLUETOOTH);
        try {
            mStub.enterTestMode();
            fail();
        } catch (SecurityException expected) {
        }
        // modesSet is still empty, so the call was refused before any mode reached the stack.
        assertTrue(ShadowBluetoothTestModeService.modesSet.isEmpty());
    }
}
