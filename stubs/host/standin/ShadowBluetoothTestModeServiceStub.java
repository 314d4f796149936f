/*
 * Stand-in for the Bluetooth stack behind the native of BluetoothTestModeServiceStub: a
 * set-test-mode command answers, like the service's, with its event on the stub's service.
 */
package standin;

import com.elberen.bt.service.test.BluetoothTestModeService;
import com.elberen.bt.service.test.BluetoothTestModeServiceStub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothTestModeServiceStub.class)
public class ShadowBluetoothTestModeServiceStub extends ShadowBinder {
    @RealObject
    private BluetoothTestModeServiceStub realStub;

    @Implementation
    protected void setTestModeNative(int mode) {
        BluetoothTestModeService svc = ReflectionHelpers.getField(realStub, "mSvc");
        if (svc != null) {
            ShadowBluetoothTestModeService.setTestMode(svc, mode);
        }
    }
}
