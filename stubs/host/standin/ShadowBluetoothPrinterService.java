/*
 * Stand-in for the Bluetooth stack's printer profiles (BPP, BIP, OPP printing): the natives of
 * BluetoothPrinterService. It keeps the printer client's state (initialized, enabled), each job it
 * was sent with its arguments, the capability queries, aborts and the client's responses.
 */
package standin;

import com.elberen.bt.service.bpp.BluetoothPrinterService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;

@Implements(BluetoothPrinterService.class)
public class ShadowBluetoothPrinterService extends ShadowBinder {
    public static boolean initialized;
    public static boolean enabled;
    /* Each job as its native name followed by its arguments */
    public static final List<List<Object>> jobs = new ArrayList<List<Object>>();
    /* Capability queries, aborts and responses, as the native name followed by its arguments */
    public static final List<List<Object>> requests = new ArrayList<List<Object>>();

    /** Clears the kept state; static state outlives a test, so tests call this first. */
    public static void reset() {
        initialized = false;
        enabled = false;
        jobs.clear();
        requests.clear();
    }

    @Implementation
    protected void Native_InitBluetoothPrinter() {
        initialized = true;
    }

    @Implementation
    protected void Native_BluetoothPrinterEnable() {
        enabled = true;
    }

    @Implementation
    protected void Native_BluetoothPrinterDisable() {
        enabled = false;
    }

    @Implementation
    protected void Native_BluetoothPrinterGetCapabilities(String bluetoothAddress) {
        requests.add(Arrays.<Object>asList("getCapabilities", bluetoothAddress));
    }

    @Implementation
    protected void Native_BluetoothPrinterPrintAny(String bluetoothAddress, String fileName, int fileFormat) {
        jobs.add(Arrays.<Object>asList("printAny", bluetoothAddress, fileName, fileFormat));
    }

    @Implementation
    protected void Native_BluetoothPrinterPrintOpp(String bluetoothAddress, String fileName, int fileFormat) {
        jobs.add(Arrays.<Object>asList("printOpp", bluetoothAddress, fileName, fileFormat));
    }

    @Implementation
    protected void Native_BluetoothPrinterPrintBpp(String bluetoothAddress, String fileName, Object bppParams) {
        jobs.add(Arrays.<Object>asList("printBpp", bluetoothAddress, fileName, bppParams));
    }

    @Implementation
    protected void Native_BluetoothPrinterPrintBip(String bluetoothAddress, String imagePath) {
        jobs.add(Arrays.<Object>asList("printBip", bluetoothAddress, imagePath));
    }

    @Implementation
    protected void Native_BluetoothPrinterPrint(String bluetoothAddress, int serviceMask, int format,
            String headerPath, String fileName, Object bipParams, Object bppParams) {
        jobs.add(Arrays.<Object>asList("print", bluetoothAddress, serviceMask, format, headerPath,
                fileName, bipParams, bppParams));
    }

    @Implementation
    protected void Native_BluetoothPrinterAbort() {
        requests.add(Arrays.<Object>asList("abort"));
    }

    @Implementation
    protected void Native_BluetoothPrinterCancelBppStatus() {
        requests.add(Arrays.<Object>asList("cancelBppStatus"));
    }

    @Implementation
    protected void Native_BluetoothPrinterObexAuthenticationResponse(String consumerKey, String userId) {
        requests.add(Arrays.<Object>asList("obexAuthenticationResponse", consumerKey, userId));
    }

    @Implementation
    protected void Native_BluetoothPrinterPartialImageResponse(String destHandle) {
        requests.add(Arrays.<Object>asList("partialImageResponse", destHandle));
    }

    @Implementation
    protected void Native_BluetoothPrinterRefObjectResponse(String destHandle) {
        requests.add(Arrays.<Object>asList("refObjectResponse", destHandle));
    }
}
