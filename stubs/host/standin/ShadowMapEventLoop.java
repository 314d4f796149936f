/*
 * Stand-in for the Bluetooth stack's MAP server (MSE) event loop behind MapEventLoop's natives,
 * and for a remote MAP client (MCE). The stack's answers to MSE start/stop wait in a queue that
 * the event-loop native delivers; it returns at once when the queue is empty, delivers nothing
 * while the loop is stopping and fails loudly when run on native data already released. The
 * public static methods play a MAP client on the latest MSE instance started: each request goes
 * to MapEventLoop as the stack would pass it, and the methods that expect an answer wait for it
 * (idling the main looper when called on it) and return it. The answers themselves are kept by
 * ShadowMapService.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elberen.bt.service.map.MapEventLoop;
import com.elberen.bt.service.map.MapService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(MapEventLoop.class)
public class ShadowMapEventLoop {
    /** How long a client request waits for its answer */
    public static long timeoutMs = 5000;

    /** A connected client: its MSE instance, address and current folder */
    static class Session {
        MapEventLoop loop;
        int instance;
        String device;
        String path = "root";
        String listFolder;
        volatile boolean listing;
    }

    static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private static int nextSession = 1;
    private static volatile ShadowMapEventLoop current;

    @RealObject
    private MapEventLoop loop;

    private final ConcurrentLinkedQueue<Consumer<MapEventLoop>> events = new ConcurrentLinkedQueue<>();
    private Thread delivery;
    // set when the native data is released, until it is set up again
    private volatile boolean released;

    /** Forgets the client sessions; the loop of the latest MapEventLoop started stays. */
    @Resetter
    public static void reset() {
        sessions.clear();
    }

    static ShadowMapEventLoop of(MapService svc) {
        ShadowMapEventLoop l = current;
        return (l != null && l.loop.getMapService() == svc) ? l : null;
    }

    void queue(Consumer<MapEventLoop> event) {
        events.add(event);
    }

    private boolean stopping() {
        return (Boolean) ReflectionHelpers.getField(loop, "mInterrupted");
    }

    @Implementation
    protected static void Native_classBluetoothMapInit() {
    }

    @Implementation
    protected void Native_classInitData() {
        released = false;
        current = this;
    }

    @Implementation
    protected void Native_classUninitData() {
        events.clear();
        released = true;
    }

    /**
     * Delivers the queued answers. Each one runs on a helper thread that takes the loop's lock: if
     * a stop holds it, the native returns and the answer is dropped once the stop is through.
     */
    @Implementation
    protected void Native_BluetoothMapMSEEventLoop() {
        if (released) {
            throw new IllegalStateException("MAP event loop run on released native data");
        }
        if (delivery != null && delivery.isAlive()) {
            return;
        }
        Consumer<MapEventLoop> event;
        while (!stopping() && (event = events.poll()) != null) {
            final Consumer<MapEventLoop> e = event;
            delivery = new Thread(() -> {
                synchronized (loop) {
                    if (!stopping()) {
                        e.accept(loop);
                    }
                }
            }, "MAP stack callback");
            delivery.setDaemon(true);
            delivery.start();
            try {
                delivery.join(200);
            } catch (InterruptedException ie) {
                return;
            }
            if (delivery.isAlive()) {
                return;
            }
        }
    }

    // ---- the stack going on with a listing, as a client asks for each next entry ----

    void folderEntryAnswered(int session, byte status, int refData) {
        Session s = sessions.get(session);
        if (s == null) {
            return;
        }
        if (status == 0) {
            s.loop.onMCEGetFolderEntry(session, 0, refData, s.listFolder);
        } else {
            s.listing = false;
        }
    }

    void msgListingAnswered(int session, byte status, int size) {
        Session s = sessions.get(session);
        if (s == null) {
            return;
        }
        if (status == 0 && size > 0) {
            s.loop.onMCEGetMsgEntry(session, s.listFolder, (byte) 1, 0);
        } else {
            s.listing = false;
        }
    }

    void msgEntryAnswered(int session, byte status, int refData) {
        Session s = sessions.get(session);
        if (s == null) {
            return;
        }
        if (status == 0) {
            s.loop.onMCEGetMsgEntry(session, s.listFolder, (byte) 0, refData);
        } else {
            s.listing = false;
        }
    }

    // The app disconnects a device: each of its sessions on the instance ends
    void disconnectDevice(int instance, String bda) {
        for (Map.Entry<Integer, Session> e : sessions.entrySet()) {
            Session s = e.getValue();
            if (s.instance == instance && s.device.equals(bda)) {
                sessions.remove(e.getKey());
                final int id = e.getKey();
                queue(l -> l.onMCEDisconnected(instance, id));
            }
        }
    }

    // ---- a remote MAP client ----

    /**
     * Waits until done is true, for timeoutMs at most, idling the main looper when on it.
     */
    public static boolean await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** The latest MSE instance the app has been told is started, or null. */
    public static ShadowMapService.Instance runningInstance() {
        ShadowMapService.Instance latest = null;
        for (ShadowMapService.Instance i : ShadowMapService.instances.values()) {
            if (latest == null || i.id > latest.id) {
                latest = i;
            }
        }
        return (current != null && latest != null && latest.running) ? latest : null;
    }

    /**
     * Waits for an MSE instance to run, then connects to the latest one as the given device.
     * Returns the session id.
     */
    public static int connect(String device) {
        if (!await(() -> runningInstance() != null)) {
            throw new IllegalStateException("no MSE instance running (app MapService bound with Phone.bind before Bluetooth on?)");
        }
        Session s = new Session();
        s.loop = current.loop;
        s.instance = runningInstance().id;
        s.device = device;
        int id;
        synchronized (ShadowMapEventLoop.class) {
            id = nextSession++;
        }
        sessions.put(id, s);
        s.loop.onMCEConnected(s.instance, id, device);
        return id;
    }

    /**
     * Sets the current folder: "/" or "" goes to the root, ".." up one level, anything else
     * ("telecom/msg", "inbox") down from the current folder. Returns the new current folder.
     */
    public static String setFolder(int session, String folder) {
        Session s = sessions.get(session);
        String path = (folder.isEmpty() || folder.startsWith("/")) ? "root" : s.path;
        for (String name : folder.split("/")) {
            if (name.equals("..")) {
                if (path.lastIndexOf('/') > 0) {
                    path = path.substring(0, path.lastIndexOf('/'));
                }
            } else if (!name.isEmpty()) {
                path = path + "/" + name;
            }
        }
        s.path = path;
        s.loop.onMSESetFolder(session, path);
        return path;
    }

    /** Lists the current folder; returns the folder names answered. */
    public static List<String> listFolders(int session) {
        Session s = sessions.get(session);
        int first = ShadowMapService.folderEntries.size();
        s.listFolder = s.path;
        s.listing = true;
        s.loop.onMCEGetFolderEntry(session, 1, 0, s.path);
        await(() -> !s.listing);
        List<String> names = new ArrayList<>();
        List<ShadowMapService.FolderEntry> all = ShadowMapService.folderEntries;
        for (int i = first; i < all.size(); i++) {
            if (all.get(i).session == session && all.get(i).status == 0) {
                names.add(all.get(i).name);
            }
        }
        return names;
    }

    /** Lists the messages of a folder below the current one, without filters. */
    public static List<ShadowMapService.MsgEntry> listMessages(int session, String folder) {
        return listMessages(session, folder, 0, 1024, 0, (byte) 255, (byte) 0, "", "", (byte) 0,
                "", "", (byte) 0);
    }

    /**
     * Lists the messages of a folder below the current one with the MAP listing parameters
     * (read status filter: 1 = unread only, 2 = read only). Returns the entries answered; the
     * listing header is the last of ShadowMapService.msgListings.
     */
    public static List<ShadowMapService.MsgEntry> listMessages(int session, String folder,
            int parameterMask, int maxListCount, int offset, byte subjectLength, byte msgMask,
            String periodBegin, String periodEnd, byte readStatus, String recipient,
            String originator, byte priority) {
        Session s = sessions.get(session);
        int first = ShadowMapService.msgEntries.size();
        s.listFolder = folder;
        s.listing = true;
        s.loop.onMCEGetMsgListInfo(session, folder, parameterMask, maxListCount, offset,
                subjectLength, msgMask, periodBegin, periodEnd, readStatus, recipient, originator,
                priority);
        await(() -> !s.listing);
        List<ShadowMapService.MsgEntry> out = new ArrayList<>();
        List<ShadowMapService.MsgEntry> all = ShadowMapService.msgEntries;
        for (int i = first; i < all.size(); i++) {
            if (all.get(i).session == session && all.get(i).status == 0) {
                out.add(all.get(i));
            }
        }
        return out;
    }

    /** Gets a message (charset 0 = native, 1 = UTF-8); null when no answer came. */
    public static ShadowMapService.GetMsgAnswer getMessage(int session, long handle, byte charset,
            boolean attachments) {
        int first = ShadowMapService.getMsgAnswers.size();
        sessions.get(session).loop.onMCEGetMsg(session, (byte) (attachments ? 1 : 0), handle,
                charset);
        return (ShadowMapService.GetMsgAnswer) answerAfter(ShadowMapService.getMsgAnswers, first,
                session);
    }

    /**
     * Pushes a bMessage into a folder below the current one ("outbox", "draft"); the stack hands
     * the app the received file. Returns the answer (its handle), null when none came.
     */
    public static ShadowMapService.Answer pushMessage(int session, String folder, String bMessage,
            byte charset) {
        File f;
        try {
            f = File.createTempFile("push", ".bmsg");
            Files.write(f.toPath(), bMessage.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        int first = ShadowMapService.pushAnswers.size();
        sessions.get(session).loop.onMCEPushMsg(session, (byte) 0, (byte) 0, charset, folder,
                f.getAbsolutePath());
        return (ShadowMapService.Answer) answerAfter(ShadowMapService.pushAnswers, first, session);
    }

    /**
     * Sets a message status (type 2 = deleted, else read; value 1 = yes). Returns the answer,
     * null when none came within timeoutMs.
     */
    public static ShadowMapService.Answer setStatus(int session, long handle, byte statusType,
            byte value) {
        int first = ShadowMapService.statusAnswers.size();
        sessions.get(session).loop.onMCESetMsgStatus(session, handle, statusType, value);
        return (ShadowMapService.Answer) answerAfter(ShadowMapService.statusAnswers, first, session);
    }

    /** Registers for event reports (or ends the registration); returns the answer or null. */
    public static ShadowMapService.Answer registerNotifications(int session, boolean on) {
        int first = ShadowMapService.notifyRegAnswers.size();
        sessions.get(session).loop.onMCENotifyRegister(session, (byte) (on ? 1 : 0));
        return (ShadowMapService.Answer) answerAfter(ShadowMapService.notifyRegAnswers, first,
                session);
    }

    /** Asks the server to update the inbox; it has no answer. */
    public static void updateInbox(int session) {
        sessions.get(session).loop.onMCEUpdateInbox(session);
    }

    // The first answer for the session recorded at or after index first
    private static Object answerAfter(List<?> answers, int first, int session) {
        Object[] found = { null };
        await(() -> {
            for (int i = first; i < answers.size(); i++) {
                Object a = answers.get(i);
                int s = (a instanceof ShadowMapService.GetMsgAnswer)
                        ? ((ShadowMapService.GetMsgAnswer) a).session
                        : ((ShadowMapService.Answer) a).session;
                if (s == session) {
                    found[0] = a;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
