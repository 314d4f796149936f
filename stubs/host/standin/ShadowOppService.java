/*
 * Stand-in for the Bluetooth stack's OBEX object push client and server (the natives of
 * OppService). Each call answers with the events the stack sends to the OPP event loop
 * (ShadowOppEventLoop.loop): pushes read the real file, pulled vCards and granted incoming objects
 * are written into the exchange folder set with setExchangeFolder. It keeps what the app set.
 */
package standin;

import com.elberen.bt.service.opp.OppService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(OppService.class)
public class ShadowOppService extends ShadowBinder {
    public static final int STATUS_OK = 0;
    public static final int STATUS_FAIL = 1;
    /* Bytes per progress event */
    public static final int CHUNK = 1024;

    public static boolean initialized;
    public static String ownerVcard;
    public static String exchangeFolder;

    /** Clears the kept state; static state outlives a test, so tests call this first. */
    public static void reset() {
        initialized = false;
        ownerVcard = null;
        exchangeFolder = null;
    }

    @Implementation
    protected static void classInitNative() {
    }

    @Implementation
    protected void initializeDataNative() {
        initialized = true;
    }

    @Implementation
    protected void cleanupDataNative() {
        initialized = false;
    }

    @Implementation
    protected void enableOpcSessionNative() {
        ShadowOppEventLoop.event("onOpcEnable");
    }

    @Implementation
    protected void closeOpcSessionNative() {
        ShadowOppEventLoop.event("onOpcClose", ClassParameter.from(int.class, STATUS_OK));
    }

    @Implementation
    protected void closeOpsSessionNative() {
        ShadowOppEventLoop.pendingData = null;
        ShadowOppEventLoop.event("onOpsClose");
    }

    @Implementation
    protected void pushObjectNative(String bdAddr, String path) {
        ShadowOppEventLoop.event("onOpcOpen");
        int status = push(path);
        ShadowOppEventLoop.event("onOpcClose", ClassParameter.from(int.class, status));
    }

    @Implementation
    protected void pullVcardNative(String bdAddr) {
        ShadowOppEventLoop.event("onOpcOpen");
        int status = pull(bdAddr);
        ShadowOppEventLoop.event("onOpcClose", ClassParameter.from(int.class, status));
    }

    /** Pushes the owner vCard, then pulls the remote's; without an owner vCard nothing is sent. */
    @Implementation
    protected void exchangeVcardNative(String bdAddr) {
        if (ownerVcard == null || !new File(ownerVcard).isFile()) {
            ShadowOppEventLoop.event("onOpOwnerVcardNotSet", ClassParameter.from(String.class, ownerVcard));
            return;
        }
        ShadowOppEventLoop.event("onOpcOpen");
        int status = push(ownerVcard);
        if (status == STATUS_OK) {
            status = pull(bdAddr);
        }
        ShadowOppEventLoop.event("onOpcClose", ClassParameter.from(int.class, status));
    }

    /** Answers the pending incoming push: granted (non-zero) objects go into the exchange folder. */
    @Implementation
    protected void grantAccessNative(int grant, int type, String objName) {
        byte[] data = ShadowOppEventLoop.pendingData;
        ShadowOppEventLoop.pendingData = null;
        if (data != null && grant != 0) {
            String name = objName != null ? objName : ShadowOppEventLoop.pendingName;
            File f = write(name, data);
            if (f != null) {
                progress("onOpsProgress", data.length);
                ShadowOppEventLoop.event("onOpsObjectReceived",
                        ClassParameter.from(int.class, ShadowOppEventLoop.pendingFormat),
                        ClassParameter.from(String.class, f.getPath()));
            }
        }
        ShadowOppEventLoop.event("onOpsClose");
    }

    @Implementation
    protected void setOwnerVcardNative(String path) {
        ownerVcard = path;
    }

    @Implementation
    protected void setExchangeFolderNative(String path) {
        exchangeFolder = path;
    }

    private static int push(String path) {
        File f = path == null ? null : new File(path);
        int status = STATUS_FAIL;
        if (f != null && f.isFile()) {
            progress("onOpcProgress", f.length());
            status = STATUS_OK;
        }
        ShadowOppEventLoop.event("onOpcObjectPushed", ClassParameter.from(int.class, status),
                ClassParameter.from(String.class, path));
        return status;
    }

    /* The remote's own vCard, stored in the exchange folder */
    private static int pull(String bdAddr) {
        byte[] vcard = ("BEGIN:VCARD\r\nVERSION:2.1\r\nN:" + bdAddr + "\r\nEND:VCARD\r\n").getBytes();
        File f = write(bdAddr.replace(":", "") + ".vcf", vcard);
        if (f != null) {
            progress("onOpcProgress", vcard.length);
        }
        int status = f != null ? STATUS_OK : STATUS_FAIL;
        ShadowOppEventLoop.event("onOpcObjectReceived", ClassParameter.from(int.class, status),
                ClassParameter.from(String.class, f != null ? f.getPath() : null));
        return status;
    }

    private static void progress(String event, long total) {
        long sent = 0;
        do {
            sent = Math.min(total, sent + CHUNK);
            ShadowOppEventLoop.event(event, ClassParameter.from(long.class, sent),
                    ClassParameter.from(long.class, total));
        } while (sent < total);
    }

    private static File write(String name, byte[] data) {
        if (exchangeFolder == null || !new File(exchangeFolder).isDirectory()) {
            return null;
        }
        File f = new File(exchangeFolder, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
            return f;
        } catch (IOException e) {
            return null;
        }
    }
}
