/*
 * Stand-in for the phone around the app: the part of the phone's Bluetooth adapter service that
 * drives BluetoothServiceManager, the permissions the system grants, the content providers of other
 * programs, and the binding of the app's services. Tests call its static methods; run as a test
 * (the README's start) it turns Bluetooth on and off and prints each service's state.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.elberen.bt.app.system.BppService;
import com.elberen.bt.app.system.DUNService;
import com.elberen.bt.app.system.DataGatewayService;
import com.elberen.bt.app.system.FmService;
import com.elberen.bt.app.system.FmTxService;
import com.elberen.bt.app.system.FtpService;
import com.elberen.bt.app.system.GattService;
import com.elberen.bt.app.system.MapService;
import com.elberen.bt.app.system.OppService;
import com.elberen.bt.app.system.PbapService;
import com.elberen.bt.app.system.SapService;
import com.elberen.bt.app.system.ServiceManager;
import com.elberen.bt.service.framework.BluetoothServiceConfig;
import com.elberen.bt.service.framework.BluetoothServiceManager;
import com.elberen.bt.service.framework.IServiceManager;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import vendor.bluetooth.VendorBluetooth;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    public static final String SVC_STATE_CHANGED =
            "broadcom.android.bluetooth.intent.action.BT_SVC_STATE_CHANGED";

    static final Class<?>[] APP_SERVICES = {
        ServiceManager.class, PbapService.class, FtpService.class, DUNService.class,
        DataGatewayService.class, BppService.class, OppService.class, MapService.class,
        SapService.class, GattService.class, FmService.class, FmTxService.class
    };

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Resets the manager, grants the manifest's permissions, registers the providers, inits. */
    public static void setUp() {
        Class<?> m = BluetoothServiceManager.class;
        ReflectionHelpers.setStaticField(m, "mInitialized", false);
        ReflectionHelpers.setStaticField(m, "mSystemContext", null);
        ReflectionHelpers.setStaticField(m, "mLastBluetoothState", -1);
        ReflectionHelpers.setStaticField(m, "mLastBluetoothMsgId", 0);
        ReflectionHelpers.setStaticField(m, "mLastBroadcastState", Integer.MIN_VALUE);
        ((LinkedHashMap<?, ?>) ReflectionHelpers.getStaticField(m, "mBtServiceMap")).clear();
        ((Handler) ReflectionHelpers.getStaticField(m, "mHandler")).removeMessages(100);
        VendorBluetooth.decisions.clear();

        Application app = app();
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.WRITE_SETTINGS,
                android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.READ_SMS,
                "android.permission.WRITE_SMS", android.Manifest.permission.SEND_SMS);
        // content-provider stand-ins
        TelephonyProvider.register();
        MmsApp.register(app);
        BluetoothServiceManager.init(app);
    }

    /** Builds the app service, registers its binder for binding, binds it and returns the binder. */
    public static IBinder bind(Class<? extends Service> cls) {
        Application app = app();
        Intent intent = new Intent(app, cls);
        IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), binder);
        final IBinder[] bound = {null};
        app.bindService(intent, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
        return bound[0];
    }

    /** Carries each call across a binder transaction, as another app's call would come. */
    public static IBinder remote(final IBinder target) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return target.transact(code, data, reply, flags);
            }
        };
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The adapter turns on: ACTION_STATE_CHANGED / STATE_ON, then the manager starts services. */
    public static void bluetoothOn() {
        int from = shadowOf(app()).getBroadcastIntents().size();
        Intent i = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Android's own ACTION_STATE_CHANGED broadcast carries EXTRA_PREVIOUS_STATE along with
        // EXTRA_STATE, but this one carries only EXTRA_STATE, so a receiver that reads the
        // previous state gets its default value here.
        i.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        app().sendBroadcast(i);
        BluetoothServiceManager.onBluetoothEnabled();
        waitForBroadcast(SVC_STATE_CHANGED, 2, from);
        // the MAP event loop asks its data sources to register from its own thread
        if (BluetoothServiceManager.getServiceState("bluetooth_map") == 2) {
            waitForBroadcast("com.elberen.bt.service.map.DS_DISCOVER", 0, from);
        }
    }

    public static void bluetoothOff(int msgId) {
        int from = shadowOf(app()).getBroadcastIntents().size();
        BluetoothServiceManager.onBluetoothDisabled(msgId);
        waitForBroadcast(SVC_STATE_CHANGED, 1, from);
    }

    /**
     * Idles the main looper until a broadcast of the action (with that BT_SVC_STATE, unless 0) is
     * sent at or after index from, for 10 s at most.
     */
    public static Intent waitForBroadcast(String action, int state, int from) {
        for (int n = 0; n < 1000; n++) {
            idle();
            java.util.List<Intent> sent = shadowOf(app()).getBroadcastIntents();
            for (int k = from; k < sent.size(); k++) {
                Intent i = sent.get(k);
                if (action.equals(i.getAction())
                        && (state == 0 || i.getIntExtra("BT_SVC_STATE", 0) == state)) {
                    return i;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        return null;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        setUp();
        IBinder svcMgr = null;
        for (Class<?> cls : APP_SERVICES) {
            IBinder b = bind((Class<? extends Service>) cls);
            if (cls == ServiceManager.class) svcMgr = b;
        }
        IServiceManager mgr = IServiceManager.Stub.asInterface(svcMgr);

        System.out.println("Bluetooth on");
        bluetoothOn();
        printStates(mgr, SVC_STATE_CHANGED);
        System.out.println("Bluetooth off");
        bluetoothOff(1);
        printStates(mgr, SVC_STATE_CHANGED);
    }

    private static void printStates(IServiceManager mgr, String action) throws Exception {
        for (String name : BluetoothServiceConfig.SERVICES) {
            System.out.println("  " + name + ": " + mgr.getServiceState(name));
        }
        Intent last = null;
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) last = i;
        }
        if (last != null) {
            System.out.println("  " + action + " BT_SVC_STATE=" + last.getIntExtra("BT_SVC_STATE", 0)
                    + (last.hasExtra("BT_SVC_MSG_ID") ? " BT_SVC_MSG_ID=" + last.getIntExtra("BT_SVC_MSG_ID", 0) : ""));
        }
    }
}
