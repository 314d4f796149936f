/*
 * Binds BppService as an IBluetoothPrinterService and checks what it forwards to the printer
 * stack. ShadowBluetoothPrinterService records each forwarded call as a list of the method name
 * followed by its arguments, in jobs for print calls and in requests for the rest. PrintManager's
 * current job is static, so it is cleared before each test. The tests cover job ids, abort, calls
 * that arrive through the Proxy from another app, a path check that refuses the service's own
 * files, and permission checks.
 */
package com.elberen.bt.service.bpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.elberen.bt.app.system.BppService;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.Phone;
import standin.ShadowBluetoothPrinterService;

@RunWith(RobolectricTestRunner.class)
public class BppServiceTest {
    private static final String P1 = "00:11:22:33:44:55", P2 = "66:77:88:99:AA:BB";
    /**
     * One task callback shared by every print call; none of its methods are needed because no test
     * asserts on it.
     */
    private final IBluetoothPrinterTaskCallback task = new IBluetoothPrinterTaskCallback.Stub() {};

    @Before
    public void setUp() {
        ShadowBluetoothPrinterService.reset();
        Phone.setUp();
        PrintManager.clearCurrentJob();
        // External storage is /sdcard, so the /sdcard paths count as shared storage, which the
        // path check in printsOnlyFilesOfSharedStorage depends on.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
    }

    private IBluetoothPrinterService bind() {
        // In the same process asInterface returns the local stub, so calls skip the Parcel path;
        // responsesReachPrinter uses Phone.remote to go through the Proxy instead.
        return IBluetoothPrinterService.Stub.asInterface(Phone.bind(BppService.class));
    }

    @Test
    public void printsEachJobWithNewIdOnEnabledPrinter() throws Exception {
        IBluetoothPrinterService bpp = bind();
        IBluetoothPrinterCallback cb = new IBluetoothPrinterCallback.Stub() {};
        assertTrue(bpp.registerClientCallback(cb));
        assertTrue(bpp.unregisterClientCallback(cb));
        bpp.enable();
        assertTrue(ShadowBluetoothPrinterService.enabled);
        bpp.disable();
        assertFalse(ShadowBluetoothPrinterService.enabled);
        // A capabilities request turns the stack on again after disable, as the next assert shows.
        bpp.getCapabilities(P1);
        assertTrue(ShadowBluetoothPrinterService.enabled);

        BppParameters bppParams = new BppParameters();
        BipParameters bipParams = new BipParameters();
        long[] ids = {
            bpp.printAny(P1, "/sdcard/a.txt", 1, task),
            bpp.printOpp(P2, "/sdcard/b.vcf", 2, task),
            bpp.printBpp(P1, "/sdcard/c.xhtml", bppParams, task),
            bpp.printBip(P2, "/sdcard/d.jpg", task),
            bpp.print(P1, 3, 4, "/sdcard/h.txt", "/sdcard/e.jpg", bipParams, bppParams,
                    new BppObjectResolver(), task)
        };
        // Each print call returns an id one greater than the one before, whatever the method or
        // printer.
        for (int i = 1; i < ids.length; i++) {
            assertEquals(ids[i - 1] + 1, ids[i]);
        }
        // Only the latest job is the current one.
        assertEquals(ids[4], PrintManager.getCurrentJob().mJobId);
        List<List<Object>> jobs = ShadowBluetoothPrinterService.jobs;
        assertEquals(Arrays.<Object>asList("printAny", P1, "/sdcard/a.txt", 1), jobs.get(0));
        assertEquals(Arrays.<Object>asList("printOpp", P2, "/sdcard/b.vcf", 2), jobs.get(1));
        assertEquals(Arrays.<Object>asList("printBpp", P1, "/sdcard/c.xhtml", bppParams), jobs.get(2));
        assertEquals(Arrays.<Object>asList("printBip", P2, "/sdcard/d.jpg"), jobs.get(3));
        // The recorded print call leaves out the resolver and the task callback.
        assertEquals(Arrays.<Object>asList("print", P1, 3, 4, "/sdcard/h.txt", "/sdcard/e.jpg",
                bipParams, bppParams), jobs.get(4));
        assertEquals(Arrays.<Object>asList("getCapabilities", P1), ShadowBluetoothPrinterService.requests.get(0));
    }

    @Test
    public void abortCancelsOnlyTheCurrentJob() throws Exception {
        IBluetoothPrinterService bpp = bind();
        bpp.printAny(P1, "/sdcard/a.txt", 1, task);
        PrintJob first = PrintManager.getCurrentJob();
        bpp.abort();
        // Abort changes the state of the current job to 4.
        assertEquals(4, first.mPrintState);
        long id = bpp.printBip(P2, "/sdcard/d.jpg", task);
        PrintJob second = PrintManager.getCurrentJob();
        assertEquals(id, second.mJobId);
        assertEquals(1, second.mPrintState);
        // Starting a second job leaves the aborted one as it was, so abort touched only the job
        // that was current then.
        assertEquals(4, first.mPrintState);
        assertEquals(Arrays.<Object>asList("abort"), ShadowBluetoothPrinterService.requests.get(0));
    }

    @Test
    public void responsesReachPrinter() throws Exception {
        // from another app: through the Proxy
        IBluetoothPrinterService bpp = IBluetoothPrinterService.Stub.asInterface(Phone.remote(Phone.bind(BppService.class)));
        bpp.obexAuthenticationResponse("key", "user");
        bpp.cancelBppStatus();
        bpp.refObjectResponse("img1");
        bpp.partialImageResponse("img2");
        // All four responses are forwarded in call order with their arguments intact after
        // crossing the Parcel.
        assertEquals(Arrays.asList(Arrays.<Object>asList("obexAuthenticationResponse", "key", "user"),
                Arrays.<Object>asList("cancelBppStatus"), Arrays.<Object>asList("refObjectResponse", "img1"),
                Arrays.<Object>asList("partialImageResponse", "img2")), ShadowBluetoothPrinterService.requests);
    }

    @Test
    public void printsOnlyFilesOfSharedStorage() throws Exception {
        // from another app: through the Proxy; the service's own files are not the caller's
        IBluetoothPrinterService bpp = IBluetoothPrinterService.Stub.asInterface(Phone.remote(Phone.bind(BppService.class)));
        // A file in the service app's own files directory, outside /sdcard.
        String own = new File(Phone.app().getFilesDir(), "a.txt").getPath();
        assertThrows(SecurityException.class, () -> bpp.printAny(P1, own, 1, task));
        assertThrows(SecurityException.class, () -> bpp.printOpp(P1, own, 1, task));
        assertThrows(SecurityException.class, () -> bpp.printBpp(P1, own, new BppParameters(), task));
        assertThrows(SecurityException.class, () -> bpp.printBip(P1, own, task));
        // Both path arguments of print are checked, the image path here and the other path on the
        // next line.
        assertThrows(SecurityException.class, () -> bpp.print(P1, 3, 4, "/sdcard/h.txt", own, null, null, null, task));
        assertThrows(SecurityException.class, () -> bpp.print(P1, 3, 4, own, "/sdcard/e.jpg", null, null, null, task));
        // The checks run before anything is forwarded, so the stack saw no job.
        assertTrue(ShadowBluetoothPrinterService.jobs.isEmpty());
    }

    @Test
    public void permissionsAreEnforced() throws Exception {
        // Denied before the bind, so the service's start fails.
        shadowOf(Phone.app()).denyPermissions(android.Manifest.permission.BLUETOOTH_ADMIN);
        IBluetoothPrinterService bpp = bind();
        // start failed: no event loop, yet the binder works
        assertFalse(bpp.registerClientCallback(new IBluetoothPrinterCallback.Stub() {}));
        // Without BLUETOOTH a print call must throw SecurityException; fail() catches the case
        // where it returns.
        shadowOf(Phone.app()).denyPermissions(android.Manifest.permission.BLUETOOTH);
        try {
            bpp.printAny(P1, "/sdcard/a.txt", 1, task);
            fail();
        } catch (SecurityException expected) {
        }
        assertTrue(ShadowBluetoothPrinterService.jobs.isEmpty());
    }
}
