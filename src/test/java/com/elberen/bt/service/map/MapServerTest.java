/*
 * Exercises the MAP server end to end on Robolectric: a client connects through ShadowMapEventLoop
 * once Bluetooth is on and browses the folder tree, and the answers given to MapService are
 * recorded by ShadowMapService. The last two tests use MapProviderContext alone. One checks the
 * table that ties provider message ids to client handles, and the other checks how client folder
 * paths map to provider paths and back.
 */
package com.elberen.bt.service.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elberen.bt.service.framework.BluetoothServiceManager;

import standin.Phone;
import standin.ShadowMapEventLoop;
import standin.ShadowMapService;

@RunWith(RobolectricTestRunner.class)
public class MapServerTest {
    /**
     * Full client path of the inbox as the handle table stores it; the folder tests compare
     * against it too.
     */
    static final String INBOX = "root/telecom/msg/inbox";

    @Before
    public void setUp() {
        // Both shadows keep static lists of starts, instances and answers, so they are cleared
        // before Phone.setUp brings the app up again.
        ShadowMapService.reset();
        ShadowMapEventLoop.reset();
        Phone.setUp();
    }

    /**
     * Builds a context with fixed ids and names plus the given folder mappings, each written as
     * clientName=providerName; it needs no running service or session.
     */
    static MapProviderContext ctx(String... mappings) {
        return new MapProviderContext((byte) 10, "p", "P", "ds", "DS", false, false, mappings, null);
    }

    @Test
    public void clientBrowsesTheProvidersFolders() {
        Phone.bind(com.elberen.bt.app.system.MapService.class);
        Phone.bluetoothOn();
        // connect returns the session id that every later call on the loop needs.
        int s = ShadowMapEventLoop.connect("00:11:22:33:44:55");
        // Binding and switching Bluetooth on starts exactly one provider instance, and its name is
        // SMS-MMS.
        assertEquals("SMS-MMS", ShadowMapService.started.get(0).name);
        // The root lists only telecom, and each setFolder descends one level until the five
        // message folders are listed.
        assertEquals(Arrays.asList("telecom"), ShadowMapEventLoop.listFolders(s));
        ShadowMapEventLoop.setFolder(s, "telecom");
        assertEquals(Arrays.asList("msg"), ShadowMapEventLoop.listFolders(s));
        ShadowMapEventLoop.setFolder(s, "msg");
        assertEquals(Arrays.asList("inbox", "outbox", "sent", "deleted", "draft"),
                ShadowMapEventLoop.listFolders(s));

        // a discover broadcast finds the provider registered: no second instance
        Phone.app().sendBroadcast(new Intent("com.elberen.bt.service.map.DS_DISCOVER"));
        Phone.idle();
        // Status 0 shows that the session opened before the broadcast still answers.
        assertEquals(0, ShadowMapEventLoop.registerNotifications(s, true).status);
        assertEquals(1, ShadowMapService.started.size());
        // bluetoothOff must drop every instance, so the listing after the next bluetoothOn proves
        // the provider was registered again rather than kept alive.
        Phone.bluetoothOff(1);
        assertTrue(ShadowMapService.instances.isEmpty());

        // Bluetooth on again: the same server comes back
        Phone.bluetoothOn();
        s = ShadowMapEventLoop.connect("00:11:22:33:44:55");
        assertEquals(Arrays.asList("telecom"), ShadowMapEventLoop.listFolders(s));
        Phone.bluetoothOff(1);
    }

    @Test
    public void providersAnswersReachTheStack() {
        Phone.bind(com.elberen.bt.app.system.MapService.class);
        Phone.bluetoothOn();
        int s = ShadowMapEventLoop.connect("00:11:22:33:44:55");
        // The loop is taken from the service manager so the MapService answer methods can be
        // called directly, as the provider would call them.
        MapEventLoop loop = (MapEventLoop) BluetoothServiceManager.getService("bluetooth_map");
        MapService svc = loop.getMapService();
        // mCtx supplies the provider and data-source ids that each answer must carry to reach this
        // session.
        MapProviderContext c = svc.getClientSession(s).mCtx;
        // a folder with no subfolders: the listing ends
        svc.folderListingResponse(s, c.mProviderId, c.mProviderDSId, "/inbox", (byte) 0, new FolderInfo[0]);
        // folderEntries.get(0) is the first answer recorded since setUp cleared the lists; an
        // empty FolderInfo array gives status 2.
        assertEquals(2, ShadowMapService.folderEntries.get(0).status);
        // a message marked read stays in its folder
        c.getMAPMsgId("SMS_1", INBOX);
        svc.setMsgStatusResponse(s, c.mProviderId, c.mProviderDSId, (byte) 1, (byte) 0, "SMS_1", "/inbox");
        assertEquals(INBOX, c.getMAPMsgIdFolder("SMS_1"));

        // the client has left when the provider answers: the answers still go out
        loop.onMCEDisconnected(ShadowMapEventLoop.runningInstance().id, s);
        svc.getMsgResponse(s, c.mProviderId, c.mProviderDSId, "SMS_1", (byte) 2, "");
        assertEquals(2, ShadowMapService.getMsgAnswers.get(0).status);
        svc.msgEntryResponse(s, (byte) 2, 0, 0, 0, 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                "0", (byte) 0, (byte) 0, "", "", "", "", "", "", "", "");
        assertEquals(2, ShadowMapService.msgEntries.get(0).status);
        Phone.bluetoothOff(1);
    }

    @Test
    public void handleTableKeepsOneHandlePerMessage() {
        // With no mappings and no session, only the handle table is exercised.
        MapProviderContext c = ctx();
        long h = c.getMAPMsgId("SMS_1", INBOX);
        // 0 means no handle, as the last asserts show, so a real handle must differ from it.
        assertNotEquals(0, h);
        // The one-argument lookup finds an existing handle without needing its folder.
        assertEquals(h, c.getMAPMsgId("SMS_1"));
        assertNotEquals(h, c.getMAPMsgId("MMS_1", INBOX));
        assertEquals("SMS_1", c.getProviderMsgId(h));
        assertEquals(INBOX, c.getMAPMsgIdFolder("SMS_1"));

        // Moving the folder and flagging a client deletion both keep the same handle.
        c.setMAPMsgFolder("SMS_1", "root/telecom/msg/deleted");
        assertEquals("root/telecom/msg/deleted", c.getMAPMsgIdFolder("SMS_1"));
        c.setMsgIsDeletedFromClient(h, true);
        assertTrue(c.isMsgDeletedFromClient("SMS_1"));

        // Removal clears the id, the folder and the deleted flag together.
        c.removeMAPMsgId("SMS_1");
        assertNull(c.getProviderMsgId(h));
        assertNull(c.getMAPMsgIdFolder("SMS_1"));
        assertFalse(c.isMsgDeletedFromClient("SMS_1"));
        // an event about the removed message still carries the handle the client knows
        assertEquals(h, c.getMAPMsgId("SMS_1", INBOX));
        // no message, or an unknown one without a folder: no handle
        assertEquals(0, c.getMAPMsgId("", INBOX));
        assertEquals(0, c.getMAPMsgId("0", ""));
        assertNull(c.getProviderMsgId(0));
    }

    @Test
    public void foldersMapThroughTheProvidersMappings() {
        // inbox maps to in and sent maps to done; draft has no mapping and keeps its own name.
        MapProviderContext c = ctx("inbox=in", "sent=done");
        c.addSession(7, "dev");
        MapProviderContext.ClientSession s = c.getSession(7);
        // A new session starts at root.
        assertEquals("root", s.mProviderCurrentPath);
        assertEquals("root", s.getProviderFolder("root"));
        assertEquals("root/telecom", s.getProviderFolder("root/telecom"));
        // Levels above msg keep their client paths, and msg itself becomes the provider root.
        // Matching ignores case, as the ROOT/Inbox line shows.
        assertEquals("/", s.getProviderFolder("root/telecom/msg"));
        assertEquals("/in", s.getProviderFolder("ROOT/telecom/msg/Inbox"));
        assertEquals("/in/a", s.getProviderFolder("root/telecom/msg/inbox/a"));
        assertEquals("/draft", s.getProviderFolder("root/telecom/msg/draft"));

        // getVirtualFolder reverses the mapping, so /done/a becomes sent/a under msg. An empty
        // path stays empty, and a path without a leading slash comes back unchanged.
        assertEquals(INBOX, s.getVirtualFolder("/in"));
        assertEquals("root/telecom/msg/sent/a", s.getVirtualFolder("/done/a"));
        assertEquals("root/telecom/msg", s.getVirtualFolder("/"));
        assertEquals("", s.getVirtualFolder(""));
        assertEquals("telecom", s.getVirtualFolder("telecom"));

        // After removeSession, getSession returns null for that id.
        c.removeSession(7);
        assertNull(c.getSession(7));
    }
}
