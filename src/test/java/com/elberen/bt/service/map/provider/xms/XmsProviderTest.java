/*
 * Drives the SMS and MMS provider through a MAP client session. setUp seeds the telephony content
 * provider with three SMS rows and one MMS, binds the MAP service, switches Bluetooth on and moves
 * a connected client to telecom/msg. Tests list, get, push, mark and delete messages through
 * ShadowMapEventLoop. They then check the answers recorded by ShadowMapService, the rows left in
 * the content provider, the intents handed to MmsApp and the SmsManager calls. Events arrive
 * asynchronously, so tests poll with ShadowMapEventLoop.await and find them with the event helper.
 * Handles come only from listings, so a listing must come before any call that names a message.
 */
package com.elberen.bt.service.map.provider.xms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.uicc.IccUtils;
import com.elberen.bt.service.map.provider.sms.SmsEventReceiver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.james.mime4j.message.BodyPart;
import org.apache.james.mime4j.message.Message;
import org.apache.james.mime4j.message.Multipart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import standin.MmsApp;
import standin.Phone;
import standin.ShadowMapEventLoop;
import standin.ShadowMapService;
import standin.ShadowMapService.MsgEntry;
import standin.TelephonyProvider;

/** The SMS/MMS provider as a MAP client sees it, over the telephony provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class XmsProviderTest {
    private static final long T0 = 1709287200000L; // 2024-03-01, messages are minutes apart
    private static final String ANN = "+15551110001", BOB = "+15551110002", CAROL = "+15551110003",
            DAN = "+15551110004";

    /**
     * Row ids returned by the inserts; broadcasts and deletes use them to address the same rows by
     * content URI.
     */
    private long ann, bob, mms;
    /**
     * Client session id from connect, passed to every loop call.
     */
    private int s;

    @Before
    public void setUp() throws Exception {
        ShadowMapService.reset();
        ShadowMapEventLoop.reset();
        // the SMS deleted folder is a database at a fixed path: start it empty
        new File("/data/data/com.elberen.bt.app.system/map/SmsDeletedFolder").delete();
        Phone.setUp();
        // Seeding happens before binding, so the first listing finds the rows. The first inbox SMS
        // is the only unread SMS, and the sent row stays out of the inbox, which leaves three
        // inbox entries once the MMS is added.
        ann = sms("inbox", ANN, "Hello from Ann", T0 + 60000, 0);
        sms("sent", CAROL, "Sent one", T0 + 120000, 1);
        bob = sms("inbox", BOB, "A note from Bob that is long", T0 + 180000, 1);
        mms = mms();
        Phone.bind(com.elberen.bt.app.system.MapService.class);
        Phone.bluetoothOn();
        s = ShadowMapEventLoop.connect("00:11:22:33:44:55");
        // Later calls pass folder names relative to telecom/msg, such as inbox.
        ShadowMapEventLoop.setFolder(s, "telecom/msg");
    }

    @After
    public void tearDown() {
        // Restores the default wait in case a test lowered it and failed before restoring it;
        // turning Bluetooth off ends the session.
        ShadowMapEventLoop.timeoutMs = 5000;
        Phone.bluetoothOff(1);
    }

    @Test
    public void inboxListingIsNewestFirstAndHonoursTheReadFilter() {
        // Entries come newest first: the MMS at four minutes after T0, then the SMS at three
        // minutes, then the SMS at one minute.
        List<MsgEntry> all = ShadowMapEventLoop.listMessages(s, "inbox");
        assertEquals(3, all.size());
        // dateTime is in local time with this pattern, so the expected values are formatted the
        // same way from the stored milliseconds.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        assertEquals("Photo", all.get(0).subject);
        assertEquals(f.format(T0 + 240000), all.get(0).dateTime);
        assertEquals(8, all.get(0).msgType);
        // The 28-character body is listed as its first 16 characters followed by " ...", which
        // gives 20 characters; the short body is listed whole.
        assertEquals("A note from Bob  ...", all.get(1).subject);
        assertEquals(f.format(T0 + 180000), all.get(1).dateTime);
        assertTrue(all.get(1).read);
        assertEquals("Hello from Ann", all.get(2).subject);
        assertEquals(ANN, all.get(2).senderAddressing);
        assertEquals(false, all.get(2).read);
        // Handles differ per message, even for two SMS rows in one folder.
        assertNotEquals(all.get(1).handle, all.get(2).handle);

        // With this filter set, only rows stored with read 0 remain: the MMS and the first SMS,
        // still newest first.
        List<MsgEntry> unread = ShadowMapEventLoop.listMessages(s, "inbox", 0, 1024, 0, (byte) 255,
                (byte) 0, "", "", (byte) 1, "", "", (byte) 0);
        assertEquals(2, unread.size());
        assertEquals("Photo", unread.get(0).subject);
        assertEquals("Hello from Ann", unread.get(1).subject);
    }

    @Test
    public void gettingAnSmsGivesItsTextOrADeliverPdu() {
        // A handle is known only after a listing, so entry lists the inbox first.
        long h = entry("inbox", "Hello from Ann").handle;
        // The byte 1 request returns the text as written; the checks depend on the exact CRLF
        // layout of the type, folder, sender vCard and MSG blocks.
        ShadowMapService.GetMsgAnswer utf8 = ShadowMapEventLoop.getMessage(s, h, (byte) 1, false);
        assertEquals(0, utf8.status);
        assertTrue(utf8.content, utf8.content.contains("TYPE:SMS_GSM\r\nFOLDER:telecom/msg/inbox\r\n"));
        assertTrue(utf8.content.contains("TEL:" + ANN + "\r\nEND:VCARD\r\nBEGIN:BENV"));
        assertTrue(utf8.content.contains("BEGIN:MSG\r\nHello from Ann\r\nEND:MSG"));

        // The byte 0 request puts a hex deliver PDU in the MSG block, and decoding it as 3gpp
        // gives back the body and the sender.
        String pdu = msg(ShadowMapEventLoop.getMessage(s, h, (byte) 0, false).content);
        SmsMessage m = SmsMessage.createFromPdu(IccUtils.hexStringToBytes(pdu), "3gpp");
        assertEquals("Hello from Ann", m.getMessageBody());
        assertEquals(ANN, m.getOriginatingAddress());

        // 999 matches no listed message, so the answer status is 2.
        assertEquals(2, ShadowMapEventLoop.getMessage(s, 999, (byte) 1, false).status);
    }

    @Test
    public void pushedSmsIsSentFromTheOutboxOrSavedAsDraft() throws Exception {
        // Registration comes first so that the send result later produces an event.
        assertEquals(0, ShadowMapEventLoop.registerNotifications(s, true).status);
        // The pushed MSG body is a hex submit PDU built by SmsMessage behind a 00 prefix, and the
        // provider turns it back into text before sending.
        String submit = IccUtils.bytesToHexString(
                SmsMessage.getSubmitPdu(null, DAN, "Native push", false).encodedMessage);
        ShadowMapService.Answer a = ShadowMapEventLoop.pushMessage(s, "outbox",
                bMessage(DAN, "00" + submit), (byte) 0);
        assertEquals(0, a.status);
        assertNotEquals(0, a.handle);
        // The provider sends through the SmsManager of the default SMS subscription as a multipart
        // text and also stores the message in the outbox.
        ShadowSmsManager sm = shadowOf(SmsManager.getSmsManagerForSubscriptionId(
                SubscriptionManager.getDefaultSmsSubscriptionId()));
        ShadowSmsManager.TextMultipartParams p = sm.getLastSentMultipartTextMessageParams();
        assertEquals(DAN, p.getDestinationAddress());
        assertEquals("Native push", p.getParts().get(0));
        assertEquals(1, count("content://sms/outbox", "body = 'Native push'"));

        // the radio reports the send: MapReceiver -> SmsEventReceiver -> sending-success event
        p.getSentIntents().get(0).send(Phone.app(), Activity.RESULT_OK, null);
        assertTrue(ShadowMapEventLoop.await(() -> event(2, a.handle) != null));
        assertEquals("telecom/msg/sent", event(2, a.handle).folder);

        // Cleared so that the null check below shows the draft push sent nothing.
        sm.clearLastSentMultipartTextMessageParams();
        // With folder draft and a last argument of 1, the push stores a plain text row with the
        // recipient address.
        assertEquals(0, ShadowMapEventLoop.pushMessage(s, "draft", bMessage(DAN, "Later"), (byte) 1).status);
        assertEquals(1, count("content://sms/draft", "body = 'Later' AND address = '" + DAN + "'"));
        assertNull(sm.getLastSentMultipartTextMessageParams());
    }

    @Test
    public void theMmsAppsSendResultGivesSendingSuccessOrFailure() {
        assertEquals(0, ShadowMapEventLoop.registerNotifications(s, true).status);
        long h = entry("inbox", "Hello from Ann").handle;
        // MapURI points at an existing SMS row, and the receiver takes the outcome from the
        // ordered broadcast's initial result code.
        Intent sent = new Intent("com.elberen.bt.service.map.sms.MESSAGE_SENT_BY_MMS_APP")
                .putExtra("MapURI", Uri.parse("content://sms/" + ann));
        // RESULT_CANCELED gives event type 4 with folder failed, and RESULT_OK gives type 2 with
        // folder sent, both for that row's handle.
        Phone.app().sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_CANCELED, null, null);
        assertTrue(ShadowMapEventLoop.await(() -> event(4, h) != null));
        assertEquals("telecom/msg/failed", event(4, h).folder);
        Phone.app().sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
        assertTrue(ShadowMapEventLoop.await(() -> event(2, h) != null));
        assertEquals("telecom/msg/sent", event(2, h).folder);
    }

    @Test
    public void pushedMmsIsStoredByTheMmsAppAndComesBackAsMime() throws Exception {
        File img = new File(Phone.app().getFilesDir(), "photo.jpg");
        Files.write(img.toPath(), new byte[] { 1, 2, 3, 4, 5 });
        // A multipart/mixed message split by boundary b1 into a text part and a base64 JPEG part.
        String mime = "Subject: Trip\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n--b1\r\n"
                + "Content-Type: text/plain\r\n\r\nSee the photo\r\n--b1\r\n"
                + "Content-Type: image/jpeg; name=\"photo.jpg\"\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + "AQIDBAU=\r\n--b1--\r\n";
        // Type MMS makes the provider hand the push to the MMS app instead of writing to the SMS
        // store.
        ShadowMapService.Answer a = ShadowMapEventLoop.pushMessage(s, "draft",
                bMessage("MMS", DAN, mime), (byte) 1);
        assertEquals(0, a.status);
        // MmsApp records the intents it receives; the first is a SAVE that carries the subject and
        // the text part as extras.
        Intent push = MmsApp.received.get(0);
        assertEquals(MmsApp.SAVE, push.getAction());
        assertEquals("Trip", push.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See the photo", push.getStringExtra(Intent.EXTRA_TEXT));

        // true asks for the MIME form, and the MSG block parsed by mime4j must keep the subject
        // and both part types in order.
        ShadowMapService.GetMsgAnswer got = ShadowMapEventLoop.getMessage(s, a.handle, (byte) 1, true);
        assertEquals(0, got.status);
        Message m = new Message(new ByteArrayInputStream(msg(got.content).getBytes()));
        assertEquals("Trip", m.getSubject().getValue());
        List<?> parts = ((Multipart) m.getBody()).getBodyParts();
        assertEquals(2, parts.size());
        assertEquals("text/plain", ((BodyPart) parts.get(0)).getMimeType());
        assertEquals("image/jpeg", ((BodyPart) parts.get(1)).getMimeType());

        // the MMS app has removed a listed MMS: getting it fails
        long photo = entry("inbox", "Photo").handle;
        Phone.app().getContentResolver().delete(Uri.parse("content://mms/" + mms), null, null);
        assertEquals(2, ShadowMapEventLoop.getMessage(s, photo, (byte) 1, true).status);
    }

    @Test
    public void markingReadAndDeletingChangeTheStore() {
        // The listing creates the handles that setStatus needs.
        ShadowMapEventLoop.listMessages(s, "inbox");
        // no answer comes for a read status: the store shows it
        ShadowMapEventLoop.timeoutMs = 300;
        // Indicator 1 with value 1 marks the SMS read, which raises the inbox's read rows from one
        // to two.
        ShadowMapEventLoop.setStatus(s, entry("inbox", "Hello from Ann").handle, (byte) 1, (byte) 1);
        ShadowMapEventLoop.timeoutMs = 5000;
        // The update lands asynchronously, so the count is polled.
        assertTrue(ShadowMapEventLoop.await(() -> count("content://sms/inbox", "read = 1") == 2));

        // Deleting an SMS removes its row and keeps a copy in the deleted-folder database, which
        // lists it with its original sender.
        ShadowMapService.Answer del = ShadowMapEventLoop.setStatus(s,
                entry("inbox", "A note from Bob  ...").handle, (byte) 2, (byte) 1);
        assertEquals(0, del.status);
        assertEquals(0, count("content://sms/" + bob, null));
        List<MsgEntry> deleted = ShadowMapEventLoop.listMessages(s, "deleted");
        assertEquals(1, deleted.size());
        assertEquals(BOB, deleted.get(0).senderAddressing);

        assertEquals(0, ShadowMapEventLoop.setStatus(s, entry("inbox", "Photo").handle, (byte) 2,
                (byte) 1).status);
        assertEquals(1, count("content://mms/deleted", null));
    }

    @Test
    public void registeredClientGetsMessageEvents() {
        // The listing is kept so that handles known before the events can be looked up afterwards.
        List<MsgEntry> inbox = ShadowMapEventLoop.listMessages(s, "inbox");
        ShadowMapEventLoop.registerNotifications(s, true);
        // receiveSms inserts an incoming row, which the provider reports as event type 0 in the
        // inbox with msgType 2.
        long id = TelephonyProvider.receiveSms(Phone.app(), ANN, "Are you there?", T0 + 300000);
        assertTrue(ShadowMapEventLoop.await(() -> !ShadowMapService.notifications.isEmpty()));
        ShadowMapService.Notification n = ShadowMapService.notifications.get(0);
        assertEquals(0, n.type);
        assertEquals("telecom/msg/inbox", n.folder);
        assertEquals(2, n.msgType);
        assertEquals("Are you there?", msg(ShadowMapEventLoop.getMessage(s, n.handle, (byte) 1,
                false).content));
        // No log line from the receiver may contain the message body or the sender number.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(SmsEventReceiver.TAG)) {
            assertFalse(l.msg, l.msg.contains("Are you there?") || l.msg.contains(ANN));
        }

        // the MMS app deleted a listed SMS: the event names the handle the client knows
        Intent del = new Intent("com.elberen.bt.service.map.sms.MESSAGE_DELETED_BY_MMS_APP");
        // The extras name the row id and folder id 1, and the type 7 event must carry the handle
        // from the listing taken before the broadcast.
        del.putExtra("deletedMessageId", ann).putExtra("deletedFolderId", 1);
        Phone.app().sendBroadcast(del);
        long annHandle = entry(inbox, "Hello from Ann").handle;
        assertTrue(ShadowMapEventLoop.await(() -> event(7, annHandle) != null));

        // A delivery broadcast for the MMS URI gives event type 1 for the Photo handle.
        Intent delivered = new Intent("com.elberen.bt.mms.DELIVERED");
        delivered.putExtra("id", Uri.parse("content://mms/" + mms));
        Phone.app().sendBroadcast(delivered);
        assertTrue(ShadowMapEventLoop.await(() -> event(1, entry(inbox, "Photo").handle) != null));
    }

    // ---- helpers ----

    private static long sms(String folder, String address, String body, long date, int read) {
        // Inserts one SMS into the given box and returns its row id, taken from the last segment
        // of the returned URI.
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("read", read);
        return Long.parseLong(Phone.app().getContentResolver()
                .insert(Uri.parse("content://sms/" + folder), v).getLastPathSegment());
    }

    /** An MMS in the inbox from DAN: a text part and a JPEG attachment. */
    private static long mms() throws Exception {
        ContentValues v = new ContentValues();
        // MMS dates are stored in seconds and SMS dates in milliseconds; dividing keeps the MMS
        // four minutes after T0 and therefore newest in the inbox.
        v.put("date", (T0 + 240000) / 1000);
        v.put("msg_box", 1);
        v.put("read", 0);
        v.put("sub", "Photo");
        v.put("m_type", 132);
        Uri m = Phone.app().getContentResolver().insert(Uri.parse("content://mms"), v);
        ContentValues a = new ContentValues();
        // The address and the parts are child rows under the addr and part paths of the new MMS
        // URI.
        a.put("address", DAN);
        a.put("type", 137);
        Phone.app().getContentResolver().insert(Uri.withAppendedPath(m, "addr"), a);
        ContentValues t = new ContentValues();
        t.put("ct", "text/plain");
        t.put("text", "Look at this");
        Phone.app().getContentResolver().insert(Uri.withAppendedPath(m, "part"), t);
        File img = new File(Phone.app().getFilesDir(), "in.jpg");
        Files.write(img.toPath(), new byte[] { 9, 8, 7 });
        ContentValues p = new ContentValues();
        p.put("ct", "image/jpeg");
        // The image part refers to a real file through _data, so the provider can read the bytes
        // when it builds MIME.
        p.put("_data", img.getAbsolutePath());
        p.put("cl", "in.jpg");
        Phone.app().getContentResolver().insert(Uri.withAppendedPath(m, "part"), p);
        return Long.parseLong(m.getLastPathSegment());
    }

    private static int count(String uri, String where) {
        // A null where counts every row at the URI, and the cursor is closed before returning.
        Cursor c = Phone.app().getContentResolver().query(Uri.parse(uri), null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private MsgEntry entry(String folder, String subject) {
        // Each call lists again, so the handle reflects the provider's current table.
        return entry(ShadowMapEventLoop.listMessages(s, folder), subject);
    }

    /**
     * Matches the subject exactly, including the shortened form, and fails the test when no entry
     * matches.
     */
    private static MsgEntry entry(List<MsgEntry> list, String subject) {
        for (MsgEntry e : list) {
            if (subject.equals(e.subject)) return e;
        }
        throw new AssertionError("no entry " + subject);
    }

    /**
     * Returns null instead of failing, so await can keep polling until the event arrives.
     */
    private static ShadowMapService.Notification event(int type, long handle) {
        for (ShadowMapService.Notification n : ShadowMapService.notifications) {
            if (n.type == type && n.handle == handle) return n;
        }
        return null;
    }

    /** The first MSG block of a bMessage. */
    private static String msg(String bMessage) {
        // 11 is the length of BEGIN:MSG plus CRLF. The input must contain a MSG block, and only
        // the first block is returned.
        int start = bMessage.indexOf("BEGIN:MSG\r\n") + 11;
        return bMessage.substring(start, bMessage.indexOf("\r\nEND:MSG", start));
    }

    /**
     * Pushes default to the SMS_GSM type.
     */
    private static String bMessage(String to, String text) {
        return bMessage("SMS_GSM", to, text);
    }

    private static String bMessage(String type, String to, String text) {
        // LENGTH is the text length plus 22, the characters of the BEGIN:MSG and END:MSG lines
        // with their CRLFs, so Later gives 27. The originator vCard is empty, and the recipient
        // goes in the BENV vCard.
        return "BEGIN:BMSG\r\nVERSION:1.0\r\nSTATUS:UNREAD\r\nTYPE:" + type + "\r\nFOLDER:\r\n"
                + "BEGIN:VCARD\r\nVERSION:2.1\r\nN:\r\nTEL:\r\nEND:VCARD\r\n"
                + "BEGIN:BENV\r\nBEGIN:VCARD\r\nVERSION:2.1\r\nN:Dan\r\nTEL:" + to + "\r\nEND:VCARD\r\n"
                + "BEGIN:BBODY\r\nCHARSET:UTF-8\r\nLENGTH:" + (text.length() + 22) + "\r\n"
                + "BEGIN:MSG\r\n" + text + "\r\nEND:MSG\r\nEND:BBODY\r\nEND:BENV\r\nEND:BMSG\r\n";
    }
}
