/*
 * Shows the prompt for an authorization request that arrives as an intent, and sends back the
 * user's answer. onCreate checks the intent action, reads the device and service extras, and picks
 * a display name. It then fills the alert parameters with a view built by createView and lets
 * setupAlert build the dialog. A click on either button reaches onClick, which calls onAllow with
 * accept set to true or false. onAllow passes the answer and the checkbox state to
 * authorizeService.
 */
package com.elberen.bt.app.settings;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;
import com.elberen.bt.app.system.R;

import vendor.bluetooth.VendorBluetooth;

/**
 * Asks the user whether a remote device may use a service, and whether to always allow it.
 */
public class BluetoothAuthorizeDialog extends AlertActivity implements DialogInterface.OnClickListener
{
    private final static String TAG = "BluetoothAuthorizeDialog";
    private static final boolean V  = true;


    private BluetoothDevice mDevice;
    private String mService;
    private String mRemoteName;
    private CheckBox mAlwaysAllowed;


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        if (V) Log.v(TAG, "onCreate");
        Intent intent = getIntent();
        String action = intent.getAction();

        // Any other action finishes the activity before the extras are read, so no dialog is shown
        // and no answer is sent.
        if (("broadcom.android.bluetooth.intent.action.AUTHORIZE_REQUEST").equals(action) == false)
        {
            Log.e(TAG, "onCreate: Unknown intent " + action);
            finish();
            return;
        }

        // get values from message
        mDevice  = (BluetoothDevice) intent.getParcelableExtra("broadcom.android.bluetooth.intent.DEVICE");
        mService = intent.getStringExtra("broadcom.android.bluetooth.intent.SERVICE");
        mRemoteName = mDevice.getName();
        // TextUtils.isEmpty covers both null and "", so a device without a name is shown by its
        // address.
        if (TextUtils.isEmpty(mRemoteName) == true)
        {
            mRemoteName = mDevice.getAddress();
        }

        if (V) Log.v(TAG, "Device " + mDevice.getAddress() + ", Service " + mService);

        // The dialog is built from mAlertParams, so these fields must be set before setupAlert
        // runs.
        AlertController.AlertParams p = mAlertParams;
        p.mIconId = android.R.drawable.ic_dialog_info;
        p.mTitle = getString(R.string.authdlg_title);

        // createView runs here, before any click can happen, so mAlwaysAllowed is set by the time
        // onAllow reads it.
        p.mView = createView();
        p.mPositiveButtonText = getString(R.string.bluetooth_accept);
        // Both buttons share this listener, and onClick tells them apart by the button constant.
        p.mPositiveButtonListener = this;
        p.mNegativeButtonText = getString(R.string.bluetooth_decline);
        p.mNegativeButtonListener = this;
        setupAlert();
    }


    // display name of the requested service
    private String getServiceString()
    {
        // The default string stays when mService is null or matches no name. equalsIgnoreCase
        // returns false for a null argument. Matching ignores case, so "SERVICE_PBAP" selects
        // authdlg_service_pbap.
        int id = R.string.authdlg_service_default;
        if      ("service_dun".equalsIgnoreCase(mService))  id = R.string.authdlg_service_dun;
        else if ("service_ftp".equalsIgnoreCase(mService))  id = R.string.authdlg_service_ftp;
        else if ("service_map".equalsIgnoreCase(mService))  id = R.string.authdlg_service_map;
        else if ("service_opp".equalsIgnoreCase(mService))  id = R.string.authdlg_service_opp;
        else if ("service_pbap".equalsIgnoreCase(mService)) id = R.string.authdlg_service_pbap;
        else if ("service_spp".equalsIgnoreCase(mService))  id = R.string.authdlg_service_spp;
        else if ("service_sap".equalsIgnoreCase(mService))  id = R.string.authdlg_service_sap;
        else if ("service_hid".equalsIgnoreCase(mService))  id = R.string.authdlg_service_hid;
        else if ("service_bnep".equalsIgnoreCase(mService)) id = R.string.authdlg_service_bnep;
        return getString(id);
    }

    private View createView()
    {
        if (V) Log.v(TAG, "createView");
        View view = getLayoutInflater().inflate(R.layout.bluetooth_authorize_service, null);
        TextView messageView1 = (TextView) view.findViewById(R.id.message1);
        // The format string receives two arguments in order: the remote name chosen in onCreate,
        // then the service's display name.
        messageView1.setText(getString(R.string.authdlg_message, mRemoteName, getServiceString()));
        mAlwaysAllowed = (CheckBox) view.findViewById(R.id.checkbox1);
        return view;
    }


    private void onAllow(boolean accept)
    {
        if (V) Log.v(TAG, "onAllow " + accept + ", always " + mAlwaysAllowed.isChecked());
        // The answer carries the raw service string as received. The always flag is read from the
        // checkbox at click time, so Decline with the box ticked sends accept=false and
        // always=true.
        VendorBluetooth.authorizeService(mDevice, mService, accept, mAlwaysAllowed.isChecked());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (V) Log.v(TAG, "onClick");
        // Any other button value falls through the switch and sends no answer.
        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                onAllow(true);
                break;

            case AlertDialog.BUTTON_NEGATIVE:
                onAllow(false);
                break;
        }
    }


}
