/*
 * Builds a settings screen with one switch for the MAP service and one switch per registered
 * message-access provider. Each resume installs an empty preference screen and asks BluetoothMAP
 * for a proxy. onProxyAvailable fills the screen from enumRegisteredProviders and then binds the
 * service manager. onServiceConnected sets the service switch from the reported state and posts
 * registration of a receiver whose state broadcasts keep the switches in step. Toggling a switch
 * calls the manager or the proxy, and onPause unregisters the receiver and unbinds.
 */
package com.elberen.bt.app.settings;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;

import com.elberen.bt.app.system.R;
import com.elberen.bt.service.framework.IBluetoothProxyCallback;
import com.elberen.bt.service.framework.IServiceManager;
import com.elberen.bt.service.map.BluetoothMAP;

public class ServiceExtraSettingsActivity extends PreferenceActivity 
        implements          Preference.OnPreferenceChangeListener,
                            Preference.OnPreferenceClickListener,
                            IBluetoothProxyCallback,
                            ServiceConnection {

    public static final String TAG="ServiceExtraSettings";
    
    /**
     * Set in onProxyAvailable and used by onPreferenceChange to enable or disable providers.
     */
    protected BluetoothMAP  mProxy = null;
    /**
     * True only when bindService reported success; it guards unbindService in onPause and is
     * cleared there.
     */
    private Boolean         mIsBound = false;
    /**
     * Null until onServiceConnected runs; onPreferenceChange refuses the service switch while it
     * is null.
     */
    private IServiceManager  mSvcMgr;
    /**
     * Used to post the receiver registration out of onServiceConnected.
     */
    private Handler mHandler = new Handler();
    
    /**
     * mPrefs[i] is the switch for mproviders[i]; onPreferenceChange relies on this shared index to
     * find the provider behind a switch. Both arrays stay null when the proxy returns no provider
     * array.
     */
    BluetoothMAP.RegisteredProvider[]    mproviders = null;
    SwitchPreference[]      mPrefs = null;
    SwitchPreference        mSvcpref = null;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "onReceive");
            // A missing extra yields -1, which matches no case below, so the switches are left as
            // they are.
            final int state = intent.getIntExtra("BT_SVC_STATE", -1);
            final String svcName = intent.getStringExtra("BT_SVC_NAME");
            if (svcName != null) {
                if(svcName.compareToIgnoreCase("bluetooth_map")== 0) {
                    switch(state) {
                        // State 2 checks the service switch and enables every provider switch;
                        // state 1 unchecks it and disables them; any other value changes nothing.
                        case 2:
                            mSvcpref.setChecked(true);
                            if(mPrefs!=null) {
                                for(int i = 0; i < mPrefs.length; i++) {
                                    mPrefs[i].setEnabled(true);
                                }
                            }
                            break;
                        case 1:
                            mSvcpref.setChecked(false);
                            if(mPrefs!=null) {
                                for(int i = 0; i < mPrefs.length; i++) {
                                    mPrefs[i].setEnabled(false);
                                }
                            }
                            break;
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();

        PreferenceScreen prefScreen = getPreferenceManager()
        .createPreferenceScreen(this);
        // Replacing the screen on each resume drops the switches built by the previous proxy
        // callback, so onProxyAvailable always adds to an empty screen.
        setPreferenceScreen(prefScreen);
        // The proxy arrives later through onProxyAvailable on this activity.
        BluetoothMAP.getProxy(getApplicationContext(), this);        
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
        // The receiver is registered only after the service manager connects, so a pause before
        // that can make this throw; the exception is logged and ignored.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Log.e(TAG, "Unable to unregister receiver", e);
        }
        if (mIsBound) {
            try {
                unbindService(this);
            } catch (Exception e) {
                Log.e(TAG, "Unable to unbind service", e);
            }
            mIsBound = false;
        }
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
    }

    public void onServiceDisconnected(ComponentName componentName) {
    }
    
    public void onProxyAvailable(Object proxyObject)
    {
        Log.v(TAG, "onProxyAvailable");
        mProxy = (BluetoothMAP) proxyObject;
        int i;
        mSvcpref =new SwitchPreference(this);
        mSvcpref.setTitle(R.string.bt_pref_map_svc_name);
        mSvcpref.setSummary(R.string.bt_pref_map_svc);
        mSvcpref.setKey("bluetooth_map");
        mSvcpref.setOnPreferenceChangeListener(this);
        mSvcpref.setOnPreferenceClickListener(this);
        // Not persistent: the checked state comes from the manager, the proxy and the broadcasts,
        // not from stored preferences.
        mSvcpref.setPersistent(false);
        getPreferenceScreen().addPreference(mSvcpref);
        
        PreferenceCategory pc = new PreferenceCategory(this);
        pc.setTitle("Registered Providers");
        getPreferenceScreen().addPreference(pc);
        
        mproviders = mProxy.enumRegisteredProviders();
        if(mproviders!=null) {
            mPrefs = new SwitchPreference[mproviders.length];
            
            for(i = 0; i < mproviders.length; i++) {
                SwitchPreference pref =new SwitchPreference(this);
                pref.setTitle(mproviders[i].datasourceName);
                // For example providerID 3 and datasourceID 7 give the key "3:7"; this class never
                // reads the keys back.
                pref.setKey(mproviders[i].providerID + ":" + mproviders[i].datasourceID);
                pref.setChecked(mproviders[i].fEnabled);
                pref.setOnPreferenceChangeListener(this);
                pref.setOnPreferenceClickListener(this);
                pref.setPersistent(false);
                mPrefs[i] = pref;
                getPreferenceScreen().addPreference(pref);
            }
        }
        
        /* bind the service manager to get the service state */
        Intent svcMgrIntent = new Intent();
        svcMgrIntent.setClassName("com.elberen.bt.app.system", "com.elberen.bt.app.system.ServiceManager");
        // Bound only here, after mSvcpref exists, because onServiceConnected sets its checked
        // state.
        mIsBound = bindService(svcMgrIntent, this, BIND_AUTO_CREATE);
    }
    
    public boolean onPreferenceClick(Preference pref)
    {
        Log.v(TAG, "onPreferenceClick");
        return true;
    }

    public boolean onPreferenceChange(Preference pref, Object val)
    {
        Log.v(TAG, "onPreferenceChange");
        try {
            Boolean enable = false;
            // A null value is treated as switching off.
            if(val!=null)
                enable = (Boolean)val;
                
            if(pref==mSvcpref)
            {
                // Not connected to the service manager yet: the switch stays as it is.
                if(mSvcMgr==null)
                    return false;
                if(enable) {
                    mSvcMgr.enableService("bluetooth_map");
                } else {
                    mSvcMgr.disableService("bluetooth_map");
                }
            }
            else
            {
                if(mPrefs!=null) {
                    int i;
                    for(i = 0; i < mPrefs.length; i++) {
                        if(mPrefs[i] == pref) {
                            if(enable) {
                                // The same index i selects the provider, since mPrefs and
                                // mproviders were filled together in onProxyAvailable.
                                mProxy.enableProvider(mproviders[i].providerID, mproviders[i].datasourceID, mproviders[i].datasourceName);
                                mPrefs[i].setChecked(true);
                            } else {
                                mProxy.disableProvider(mproviders[i].providerID, mproviders[i].datasourceID, mproviders[i].datasourceName);
                                mPrefs[i].setChecked(false);
                            }
                            break;
                        }
                    }
                }
            }
            
        } catch (RemoteException e) {
            // A failed remote call returns false, so the switch keeps its old state.
            return false;
        }
        // Returning false stops the framework from applying the new value itself: provider
        // switches were set explicitly above, and the service switch is left for the next state
        // broadcast to update.
        return false;
    }

    public void onServiceConnected(ComponentName componentName, IBinder service) {
        Log.v(TAG, "onServiceConnected");
        // Wraps the manager's binder so its state can be read and services enabled or disabled
        // through it.
        mSvcMgr = IServiceManager.Stub.asInterface(service);
        try {
            if(mSvcMgr!=null) {
                int svcState = mSvcMgr.getServiceState("bluetooth_map");
                // A started state (2) checks the switch. Any other value unchecks it; a null
                // manager checks it.
                if(svcState != 2) {
                    mSvcpref.setChecked(false);
                } else {
                    mSvcpref.setChecked(true);
                }
            } else {
                mSvcpref.setChecked(true);
            }
        } catch (RemoteException e) {
        }
        // Registration is posted to the handler, so it runs after this callback returns and state
        // broadcasts reach mReceiver only from then on.
        mHandler.post(new Runnable(){

            public void run() {
                registerReceiver(mReceiver, new IntentFilter(
                        "broadcom.android.bluetooth.intent.action.BT_SVC_STATE_CHANGE"));
            }});
    }
}
