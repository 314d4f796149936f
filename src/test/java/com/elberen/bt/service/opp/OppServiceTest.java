/*
 * Checks the OPP service through its IOppService binder, with ShadowOppEventLoop acting as both
 * the local stack and the remote peer. setUp turns Bluetooth on, binds OppService and notes how
 * many broadcasts already exist. Each test calls the service and then compares the OPP broadcasts
 * sent since that mark with an exact expected order; sent() renders them as action names with
 * chosen extras. sent() moves the mark forward, so each call within a test sees only the new
 * broadcasts.
 */
package com.elberen.bt.service.opp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.elberen.bt.app.settings.BluetoothAccessRequest;
import com.elberen.bt.service.framework.BluetoothServiceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.ShadowOppEventLoop;
import standin.ShadowOppService;

@RunWith(RobolectricTestRunner.class)
public class OppServiceTest {
    /**
     * Prefix that sent() strips from OPP actions; the access request uses a separate action and is
     * shown as ACCESS.
     */
    private static final String A = "com.elberen.bt.app.opp.action.";
    private static final String ACCESS = "broadcom.android.bluetooth.intent.action.BT_SERVICE_ACCESS";
    private static final String PEER1 = "00:11:22:33:44:55", PEER2 = "66:77:88:99:AA:BB";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private IOppService opp;
    /**
     * Index into the app's broadcast list; sent() ignores everything before it.
     */
    private int mark;

    @Before
    public void setUp() throws Exception {
        ShadowOppEventLoop.reset();
        ShadowOppService.reset();
        Phone.setUp();
        Phone.bluetoothOn();
        opp = IOppService.Stub.asInterface(Phone.remote(Phone.bind(com.elberen.bt.app.system.OppService.class)));
        mark = shadowOf(Phone.app()).getBroadcastIntents().size();
    }

    /** The OPP broadcasts sent since the last call, as "ACTION[:extra]" strings. */
    private List<String> sent(String... extras) {
        List<Intent> all = shadowOf(Phone.app()).getBroadcastIntents();
        List<String> out = new ArrayList<String>();
        for (Intent i : all.subList(mark, all.size())) {
            // Broadcasts from other services are skipped.
            if (!i.getAction().startsWith(A) && !i.getAction().equals(ACCESS)) continue;
            String s = i.getAction().startsWith(A) ? i.getAction().substring(A.length()) : "ACCESS";
            for (String e : extras) {
                // Extras are appended in argument order and only when present, so asking for no
                // progress extras renders a bare ON_OPC_PROGRESS.
                if (i.hasExtra(e)) s += ":" + i.getExtras().get(e);
            }
            out.add(s);
        }
        mark = all.size();
        return out;
    }

    private File file(String name, int size) throws Exception {
        File f = tmp.newFile(name);
        // A zero-filled file of the given size; only its length matters to the transfer.
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    @Test
    public void eventLoopFollowsBluetoothAndKeepsCallbacks() throws Exception {
        OppEventLoop loop = (OppEventLoop) BluetoothServiceManager.getService("bluetooth_opp");
        // The state is 2 while Bluetooth is on and 1 after it goes off, and the loop runs with
        // operations enabled.
        assertEquals(2, BluetoothServiceManager.getServiceState("bluetooth_opp"));
        assertTrue(ShadowOppEventLoop.running && ShadowOppEventLoop.opsEnabled);

        // An empty stub is enough, because only the count in mCallbacks is checked.
        IOppCallback cb = new IOppCallback.Stub() {};
        opp.registerCallback(cb);
        assertEquals(1, loop.mCallbacks.getRegisteredCallbackCount());
        opp.unregisterCallback(cb);
        assertEquals(0, loop.mCallbacks.getRegisteredCallbackCount());

        Phone.bluetoothOff(1);
        assertEquals(1, BluetoothServiceManager.getServiceState("bluetooth_opp"));
        assertFalse(ShadowOppEventLoop.running || ShadowOppEventLoop.opsEnabled);
        // Once the loop has stopped, a remote push is refused.
        assertFalse(ShadowOppEventLoop.remotePush("Peer", PEER1, 1, "a.txt", new byte[1]));
    }

    @Test
    public void clientSessionPushesFiles() throws Exception {
        // 2500 bytes gives three progress steps of up to 1024 each: 1024, 2048, then 2500.
        String big = file("big.jpg", 2500).getPath(), small = file("small.txt", 10).getPath();
        String missing = new File(tmp.getRoot(), "gone.txt").getPath();
        opp.enableOpcSession();
        opp.pushObject(PEER1, big);
        // ON_OPC_ENABLE appears only once, before the first open, and each push opens and closes
        // its own connection with status 0.
        assertEquals(Arrays.asList("ON_OPC_ENABLE", "ON_OPC_OPEN", "ON_OPC_PROGRESS:1024:2500",
                "ON_OPC_PROGRESS:2048:2500", "ON_OPC_PROGRESS:2500:2500",
                "ON_OPC_OBJECT_PUSHED:0:" + big, "ON_OPC_CLOSE:0"),
                sent("BYTES_TRANSFERRED", "TOTAL_BYTES", "STATUS", "FILEPATH"));
        opp.pushObject(PEER2, small);
        // The missing file ends with status 1 on both its push and its close, and the final
        // CLOSE:0 comes after closeOpcSession.
        opp.pushObject(PEER2, missing);
        opp.closeOpcSession();
        assertEquals(Arrays.asList("ON_OPC_OPEN", "ON_OPC_PROGRESS", "ON_OPC_OBJECT_PUSHED:0:" + small,
                "ON_OPC_CLOSE:0", "ON_OPC_OPEN", "ON_OPC_OBJECT_PUSHED:1:" + missing, "ON_OPC_CLOSE:1",
                "ON_OPC_CLOSE:0"), sent("STATUS", "FILEPATH"));
    }

    @Test
    public void vcardsPullAndExchangeNeedsOwnerVcard() throws Exception {
        // With no owner vCard set, exchange only reports that fact and the FILEPATH extra is null.
        opp.exchangeVcard(PEER1);
        assertEquals(Arrays.asList("ON_OP_OWNER_VCARD_NOT_SET:null"), sent("FILEPATH"));

        String owner = file("owner.vcf", 40).getPath();
        File folder = tmp.newFolder("inbox");
        opp.setOwnerVcard(owner);
        opp.setExchangeFolder(folder.getPath());
        opp.pullVcard(PEER1);
        // The pulled card is saved in the exchange folder under the peer address with the colons
        // removed.
        File pulled = new File(folder, "001122334455.vcf");
        assertEquals(Arrays.asList("ON_OPC_OPEN", "ON_OPC_PROGRESS",
                "ON_OPC_OBJECT_RECEIVED:0:" + pulled.getPath(), "ON_OPC_CLOSE:0"),
                sent("STATUS", "FILEPATH"));
        assertTrue(new String(Files.readAllBytes(pulled.toPath())).contains(PEER1));

        // Exchange pushes the owner card first and then pulls the peer's card, all within one open
        // and close.
        opp.exchangeVcard(PEER2);
        assertEquals(Arrays.asList("ON_OPC_OPEN", "ON_OPC_PROGRESS", "ON_OPC_OBJECT_PUSHED:0:" + owner,
                "ON_OPC_PROGRESS", "ON_OPC_OBJECT_RECEIVED:0:" + new File(folder, "66778899AABB.vcf"),
                "ON_OPC_CLOSE:0"), sent("STATUS", "FILEPATH"));
    }

    @Test
    public void incomingPushAsksAccessAndIsReceivedWhenGranted() throws Exception {
        File folder = tmp.newFolder("inbox");
        opp.setExchangeFolder(folder.getPath());
        byte[] note = "hello from a peer".getBytes();
        // The note is 17 bytes, which shows up as OBJ_SIZE in the access request; format 2 comes
        // back in FILE_FORMAT on the received event.
        assertTrue(ShadowOppEventLoop.remotePush("Peer one", PEER1, 2, "note.txt", note));

        // Kept so the receivers registered for the request can be looked up.
        Intent req = shadowOf(Phone.app()).getBroadcastIntents().get(mark);
        assertEquals(Arrays.asList("ACCESS:bluetooth_opp:Peer one:" + PEER1 + ":note.txt:17"),
                sent("SVC_NAME", "RMT_DEV_NAME", "RMT_DEV_ADDR", "FILEPATH", "OBJ_SIZE"));
        boolean toAccessRequest = false;
        for (BroadcastReceiver r : shadowOf(Phone.app()).getReceiversForIntent(req)) {
            toAccessRequest |= r instanceof BluetoothAccessRequest;
        }
        assertTrue(toAccessRequest);
        Phone.idle();
        assertNull(shadowOf(Phone.app()).getNextStartedActivity()); // no dialog for OPP

        // A first argument of 1 grants the push, which writes all 17 bytes to the exchange folder
        // under the offered name.
        opp.grantAccess(1, ShadowOppEventLoop.OPERATION_PUSH, "note.txt");
        File got = new File(folder, "note.txt");
        assertEquals(Arrays.asList("ON_OPS_PROGRESS:17:17", "ON_OPS_OBJECT_RECEIVED:2:" + got.getPath(),
                "ON_OPS_CLOSE"), sent("BYTES_TRANSFERRED", "TOTAL_BYTES",
                "broadcom.android.bluetooth.intent.FILE_FORMAT", "FILEPATH"));
        assertArrayEquals(note, Files.readAllBytes(got.toPath()));

        ShadowOppEventLoop.remotePush("Peer two", PEER2, 2, "spam.txt", note);
        // A first argument of 0 refuses the push: only the access request and a close are
        // broadcast, and no file is written.
        opp.grantAccess(0, ShadowOppEventLoop.OPERATION_PUSH, "spam.txt");
        assertEquals(Arrays.asList("ACCESS", "ON_OPS_CLOSE"), sent());
        assertFalse(new File(folder, "spam.txt").exists());
    }
}
