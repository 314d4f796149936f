/*
 * Stand-in for the Bluetooth stack's Flick and slideshow transfer (the natives of
 * BluetoothFlickService). Remote devices in range are added with deviceInRange(); flicks go to the
 * first of them, slideshows to the one connected. Transfers report progress over the real file's
 * length. It keeps the enabled states, the connected device and the files sent.
 */
package standin;

import com.elberen.bt.service.flick.BluetoothFlickService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(BluetoothFlickService.class)
public class ShadowBluetoothFlickService {
    public static final byte EVT_TRANSFER = 1;
    public static final byte STATUS_OK = 0;
    public static final byte STATUS_FAIL = 1;
    /* Bytes per status event */
    public static final int CHUNK = 1024;

    public static boolean initialized;
    public static boolean flickEnabled;
    public static boolean slideshowEnabled;
    /* Remote devices in range, as {address, name} */
    public static final List<String[]> devices = new ArrayList<String[]>();
    /* The slideshow's connected device, or null */
    public static String[] connected;
    public static final List<String> sentFiles = new ArrayList<String>();

    @RealObject
    private BluetoothFlickService realService;

    /** Clears the kept state; static state outlives a test, so tests call this first. */
    public static void reset() {
        initialized = false;
        flickEnabled = false;
        slideshowEnabled = false;
        devices.clear();
        connected = null;
        sentFiles.clear();
    }

    /** A remote device comes into range. */
    public static void deviceInRange(String bdaddr, String name) {
        devices.add(new String[] {bdaddr, name});
    }

    @Implementation
    protected static void classInitNative() {
    }

    @Implementation
    protected void initNative() {
        initialized = true;
    }

    @Implementation
    protected void cleanupNative() {
        initialized = false;
    }

    @Implementation
    protected void enableFlickNative() {
        flickEnabled = true;
        event("onFlickSearchStartedEvent");
    }

    @Implementation
    protected void disableFlickNative() {
        flickEnabled = false;
    }

    /** Connects to the first device in range, sends the file and finishes. */
    @Implementation
    protected void sendFlickNative(String fpath) {
        if (!flickEnabled) {
            return;
        }
        String[] dev = devices.isEmpty() ? null : devices.get(0);
        if (dev != null) {
            event("onFlickConnectedEvent", ClassParameter.from(String.class, dev[0]),
                    ClassParameter.from(String.class, dev[1]));
        }
        transfer("onFlickTxRxStatusEvent", fpath, dev != null);
        event("onFlickFinishedEvent");
    }

    @Implementation
    protected void enableSlideshowNative() {
        slideshowEnabled = true;
    }

    @Implementation
    protected void disableSlideshowNative() {
        slideshowEnabled = false;
    }

    @Implementation
    protected void startInquirySlideshowNative() {
        event("onSlideshowSearchStartedEvent");
        for (String[] dev : devices) {
            event("onSlideshowDeviceFoundEvent", ClassParameter.from(String.class, dev[0]),
                    ClassParameter.from(String.class, dev[1]));
        }
        event("onSlideshowSearchFinishedEvent");
    }

    /** A device not in range cannot be reached: reported disconnected. */
    @Implementation
    protected void connectSlideshowNative(String bdaddr) {
        for (String[] dev : devices) {
            if (dev[0].equals(bdaddr)) {
                connected = dev;
                event("onSlideshowConnectedEvent", ClassParameter.from(String.class, dev[0]),
                        ClassParameter.from(String.class, dev[1]));
                return;
            }
        }
        event("onSlideshowDisconnectedEvent", ClassParameter.from(String.class, bdaddr),
                ClassParameter.from(String.class, null));
    }

    @Implementation
    protected void disconnectSlideshowNative() {
        if (connected != null) {
            String[] dev = connected;
            connected = null;
            event("onSlideshowDisconnectedEvent", ClassParameter.from(String.class, dev[0]),
                    ClassParameter.from(String.class, dev[1]));
        }
    }

    @Implementation
    protected void sendSlideshowNative(String fpath) {
        transfer("onSlideshowTxRxStatusEvent", fpath, connected != null);
    }

    /* Status events over the file's length; one failed event if it is missing or no peer */
    private void transfer(String method, String fpath, boolean peer) {
        File f = fpath == null ? null : new File(fpath);
        if (!peer || f == null || !f.isFile()) {
            status(method, STATUS_FAIL, 0, f != null && f.isFile() ? (int) f.length() : 0, fpath);
            return;
        }
        sentFiles.add(fpath);
        int total = (int) f.length();
        int sent = 0;
        do {
            sent = Math.min(total, sent + CHUNK);
            status(method, STATUS_OK, sent, total, fpath);
        } while (sent < total);
    }

    private void status(String method, byte status, int bytes, int total, String fpath) {
        event(method, ClassParameter.from(byte.class, EVT_TRANSFER),
                ClassParameter.from(byte.class, status), ClassParameter.from(int.class, bytes),
                ClassParameter.from(int.class, total), ClassParameter.from(String.class, fpath));
    }

    private void event(String method, ClassParameter<?>... args) {
        ReflectionHelpers.callInstanceMethod(realService, method, args);
    }
}
