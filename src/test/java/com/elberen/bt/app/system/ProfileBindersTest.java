/*
 * Binds the FTP and PBAP app services and runs the data gateway service through create, bind and
 * destroy. It reads ShadowBluetoothDataGatewayService's static fields to see what the service did
 * to the stack.
 */
package com.elberen.bt.app.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.Phone;
import standin.ShadowBluetoothDataGatewayService;

/** FTP, PBAP and data gateway app services. */
@RunWith(RobolectricTestRunner.class)
public class ProfileBindersTest {
    @Before
    public void setUp() {
        Phone.setUp();
        // Clears the gateway's static gateway and enabled fields, so they reflect this test alone.
        ShadowBluetoothDataGatewayService.reset();
    }

    @Test
    public void ftpAndPbapBindTheirStubs() throws Exception {
        // Each service's binder must report the descriptor of its own AIDL interface.
        assertEquals("com.elberen.bt.service.ftp.IBluetoothFTPService",
                Phone.bind(FtpService.class).getInterfaceDescriptor());
        assertEquals("com.elberen.bt.service.pbap.IBluetoothPBAPService",
                Phone.bind(PbapService.class).getInterfaceDescriptor());
    }

    @Test
    public void dataGatewayIsEnabledWhenCreatedAndReleasedWhenDestroyed() throws Exception {
        ServiceController<DataGatewayService> c = Robolectric.buildService(DataGatewayService.class);
        // Only create runs before onBind is called directly, so creating the service is what
        // enables the gateway.
        IBinder binder = c.create().get().onBind(new Intent());
        assertSame(binder, ShadowBluetoothDataGatewayService.gateway);
        assertTrue(ShadowBluetoothDataGatewayService.enabled);
        // An INTERFACE_TRANSACTION succeeding shows the returned object is a working binder.
        assertTrue(binder.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), Parcel.obtain(), 0));
        // The intent's content is ignored: any bind returns the same binder.
        assertSame(binder, c.get().onBind(new Intent("other")));
        // Destroying the service drops the gateway and disables it.
        c.destroy();
        assertNull(ShadowBluetoothDataGatewayService.gateway);
        assertFalse(ShadowBluetoothDataGatewayService.enabled);
    }
}
