/*
 * Stand-in for the Bluetooth stack's MAP server (MSE) behind MapService's natives. It starts and
 * stops MSE instances (answered through the MAP event loop's queue, see ShadowMapEventLoop) and
 * keeps every answer the app sends to the remote MAP client in the public lists below; folder and
 * message listing answers go on to ask for the next entry, as a MAP client does.
 */
package standin;

import com.elberen.bt.service.map.MapService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Records each MAP server native call from a MapService in static lists and maps that all
 * MapService objects share, so a test can inspect them, and the Resetter clears them. Every native
 * except the init and cleanup natives first looks up the service's ShadowMapEventLoop and does
 * nothing when there is none. A started instance is answered later through the loop's queue and is
 * marked running only after onMSEStarted returns. Cleanup drops the service's instances from the
 * running map, and only ids still in that map get a stop answer.
 */
@Implements(MapService.class)
public class ShadowMapService {
    /** An MSE instance the app started: name, exported root path, type; id given by the stack. */
    public static class Instance {
        public int id;
        public String name;
        public String rootPath;
        public byte type;
        /** set once the app has the stack's onMSEStarted */
        public volatile boolean running;
        MapService svc;
    }

    public static class FolderEntry {
        public int session, refData, size;
        public byte status, mode;
        public String name, created;
    }

    public static class MsgListing {
        public int session, size;
        public byte status, newMsg;
        public String mseTime;
    }

    public static class MsgEntry {
        public int session, refData, parameterMask, size, attachmentSize;
        public byte status, msgType, receptionStatus;
        public boolean text, highPriority, read, sent, protectedMsg;
        public long handle;
        public String subject, dateTime, senderName, senderAddressing, recipientName,
                recipientAddressing, replyToAddressing;
    }

    /** A get-message answer; content is the bMessage file's text when one was given. */
    public static class GetMsgAnswer {
        public int session;
        public long handle;
        public byte status;
        public String path, content;
    }

    /** A push answer (handle 0 when none), a set-status answer, a notification registration. */
    public static class Answer {
        public int session;
        public long handle;
        public byte statusType, status;
    }

    /** An event report to the clients of an instance. */
    public static class Notification {
        public int instance;
        public byte type, msgType;
        public long handle;
        public String folder, oldFolder;
    }

    /** Running instances by id, every instance started, every instance id stopped. */
    public static final Map<Integer, Instance> instances = new ConcurrentHashMap<>();
    public static final List<Instance> started = new CopyOnWriteArrayList<>();
    public static final List<Integer> stopped = new CopyOnWriteArrayList<>();
    public static final List<FolderEntry> folderEntries = new CopyOnWriteArrayList<>();
    public static final List<MsgListing> msgListings = new CopyOnWriteArrayList<>();
    public static final List<MsgEntry> msgEntries = new CopyOnWriteArrayList<>();
    public static final List<GetMsgAnswer> getMsgAnswers = new CopyOnWriteArrayList<>();
    public static final List<Answer> pushAnswers = new CopyOnWriteArrayList<>();
    public static final List<Answer> statusAnswers = new CopyOnWriteArrayList<>();
    public static final List<Answer> notifyRegAnswers = new CopyOnWriteArrayList<>();
    public static final List<Notification> notifications = new CopyOnWriteArrayList<>();
    /** "instanceId:address" of each disconnect the app asked for */
    public static final List<String> disconnects = new CopyOnWriteArrayList<>();
    public static int cleanups;

    private static int nextInstanceId = 1;

    @RealObject
    private MapService svc;

    @Resetter
    public static void reset() {
        instances.clear();
        started.clear();
        stopped.clear();
        folderEntries.clear();
        msgListings.clear();
        msgEntries.clear();
        getMsgAnswers.clear();
        pushAnswers.clear();
        statusAnswers.clear();
        notifyRegAnswers.clear();
        notifications.clear();
        disconnects.clear();
        cleanups = 0;
    }

    // The event loop of the MAP server this service belongs to (null for a stale one)
    private ShadowMapEventLoop loop() {
        return ShadowMapEventLoop.of(svc);
    }

    @Implementation
    protected static void Native_InitMapService() {
    }

    @Implementation
    protected void Native_CleanupMapService() {
        cleanups++;
        instances.values().removeIf(i -> i.svc == svc);
    }

    @Implementation
    protected void Native_BluetoothMapMSEStart(String mse_name, String export, byte mse_type) {
        ShadowMapEventLoop l = loop();
        if (l == null) {
            return;
        }
        Instance i = new Instance();
        synchronized (ShadowMapService.class) {
            i.id = nextInstanceId++;
        }
        i.name = mse_name;
        i.rootPath = export;
        i.type = mse_type;
        i.svc = svc;
        started.add(i);
        instances.put(i.id, i);
        l.queue(loop -> {
            loop.onMSEStarted(mse_name, mse_type, i.id, 0);
            i.running = true;
        });
    }

    @Implementation
    protected void Native_BluetoothMapMSEStop(int mse_instance_id) {
        ShadowMapEventLoop l = loop();
        if (l == null) {
            return;
        }
        stopped.add(mse_instance_id);
        // Only a running instance is stopped and answered
        if (instances.remove(mse_instance_id) != null) {
            l.queue(loop -> loop.onMSEStopped(mse_instance_id, 0));
        }
    }

    @Implementation
    protected void Native_BluetoothMapMSENotifyClients(int mse_instance_id, byte notification_type,
            long message_id, String folder_path, String old_folder_path, byte msg_type) {
        if (loop() == null) {
            return;
        }
        Notification n = new Notification();
        n.instance = mse_instance_id;
        n.type = notification_type;
        n.handle = message_id;
        n.folder = folder_path;
        n.oldFolder = old_folder_path;
        n.msgType = msg_type;
        notifications.add(n);
    }

    @Implementation
    protected void Native_BluetoothMapMSEGetMsgResponse(int mse_session_id, long message_id,
            byte status, String msg_file_path) {
        if (loop() == null) {
            return;
        }
        GetMsgAnswer a = new GetMsgAnswer();
        a.session = mse_session_id;
        a.handle = message_id;
        a.status = status;
        a.path = msg_file_path;
        // The stack sends the file to the client
        File f = new File(msg_file_path);
        if (msg_file_path.length() > 0 && f.isFile()) {
            try {
                a.content = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            } catch (Exception e) {
                a.content = null;
            }
        }
        getMsgAnswers.add(a);
    }

    @Implementation
    protected void Native_BluetoothMapMSEPushResponse(int mse_session_id, long message_id,
            byte status) {
        if (loop() != null) {
            pushAnswers.add(answer(mse_session_id, message_id, (byte) 0, status));
        }
    }

    @Implementation
    protected void Native_BluetoothMapMSENotifyRegistrationResponse(int mse_session_id,
            byte status) {
        if (loop() != null) {
            notifyRegAnswers.add(answer(mse_session_id, 0, (byte) 0, status));
        }
    }

    @Implementation
    protected void Native_BluetoothMapMSEMsgListInfoResponse(int mse_session_id, byte status,
            int list_size, String mse_time, byte new_msg) {
        ShadowMapEventLoop l = loop();
        if (l == null) {
            return;
        }
        MsgListing m = new MsgListing();
        m.session = mse_session_id;
        m.status = status;
        m.size = list_size;
        m.mseTime = mse_time;
        m.newMsg = new_msg;
        msgListings.add(m);
        l.msgListingAnswered(mse_session_id, status, list_size);
    }

    @Implementation
    protected void Native_BluetoothMapMSESetMsgStatusResponse(int mse_session_id,
            byte status_type, byte status) {
        if (loop() != null) {
            statusAnswers.add(answer(mse_session_id, 0, status_type, status));
        }
    }

    @Implementation
    protected void Native_BluetoothMapMSEFolderListingResponse(int mse_session_id, byte status,
            int ref_data, int file_size, String folder_name, String cr_time, byte mode) {
        ShadowMapEventLoop l = loop();
        if (l == null) {
            return;
        }
        FolderEntry e = new FolderEntry();
        e.session = mse_session_id;
        e.status = status;
        e.refData = ref_data;
        e.size = file_size;
        e.name = folder_name;
        e.created = cr_time;
        e.mode = mode;
        folderEntries.add(e);
        l.folderEntryAnswered(mse_session_id, status, ref_data);
    }

    @Implementation
    protected void Native_BluetoothMapMSEDisconnect(int mse_instance_id, String bda) {
        ShadowMapEventLoop l = loop();
        if (l == null) {
            return;
        }
        disconnects.add(mse_instance_id + ":" + bda);
        l.disconnectDevice(mse_instance_id, bda);
    }

    @Implementation
    protected void Native_BluetoothMapMSEMsgEntryResponse(int request_id, byte status,
            int refdata, int parameter_mask, int org_msg_size, int attachment_size, byte is_text,
            byte is_high_priority, byte is_read, byte is_sent, byte is_protected, long msgHandle,
            byte msg_type, byte reception_status, String subject, String date_time,
            String sender_name, String sender_addressing, String recipient_name,
            String recipient_addressing, String replyto_addressing) {
        ShadowMapEventLoop l = loop();
        if (l == null) {
            return;
        }
        MsgEntry m = new MsgEntry();
        m.session = request_id;
        m.status = status;
        m.refData = refdata;
        m.parameterMask = parameter_mask;
        m.size = org_msg_size;
        m.attachmentSize = attachment_size;
        m.text = is_text != 0;
        m.highPriority = is_high_priority != 0;
        m.read = is_read != 0;
        m.sent = is_sent != 0;
        m.protectedMsg = is_protected != 0;
        m.handle = msgHandle;
        m.msgType = msg_type;
        m.receptionStatus = reception_status;
        m.subject = subject;
        m.dateTime = date_time;
        m.senderName = sender_name;
        m.senderAddressing = sender_addressing;
        m.recipientName = recipient_name;
        m.recipientAddressing = recipient_addressing;
        m.replyToAddressing = replyto_addressing;
        msgEntries.add(m);
        l.msgEntryAnswered(request_id, status, refdata);
    }

    private static Answer answer(int session, long handle, byte statusType, byte status) {
        Answer a = new Answer();
        a.session = session;
        a.handle = handle;
        a.statusType = statusType;
        a.status = status;
        return a;
    }
}
