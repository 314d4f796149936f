/*
 * Shows a confirmation dialog when a remote Bluetooth device asks to perform an operation on a
 * local service, and reports the user's answer through BluetoothAccessResponse. onCreate closes on
 * any intent other than the service-access action. When the secure-mode system property reads
 * "false", it accepts at once without showing anything. Otherwise it reads the service name,
 * operation code, file path and remote device from the extras, turns them into display strings,
 * and builds the alert. Every answer goes through onAllow, which clears mRequestedServiceName so
 * that onDestroy sends a decline only when the dialog was closed without a button.
 */
package com.elberen.bt.app.settings;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;
import com.elberen.bt.app.system.R;
import com.elberen.bt.service.framework.BluetoothAccessResponse;

/**
 * Allows users to confirm a particular operation.
 */
public class BluetoothAccessDialog extends AlertActivity implements DialogInterface.OnClickListener
{
    private final static String TAG = "BluetoothAccessDialog";
    private static final boolean V  = true;


    private Intent mIntent;
    private String mActionString;
    private String mRequestedServiceName;
    private String mRequestedServiceDisplayName;
    private String mRemoteName;
    private String mRemoteAddress;
    private byte mOpCode;
    private String mFileName;


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        if (V) Log.v(TAG, "onCreate");
        mIntent = getIntent();
        String action = mIntent.getAction();

        // Any other action ends the activity without sending a response.
        if (mIntent.getAction().equals("broadcom.android.bluetooth.intent.action.BT_SERVICE_ACCESS") == false)
        {
            Log.e(TAG, "onCreate: Unknown intent " + action);
            finish();
            return;
        }

        // The fallback "property not found" is neither null nor "false", so an unset property
        // still leads to the dialog; only an explicit "false" auto-accepts.
        String prop = SystemProperties.get("service.brcm.bt.secure_mode", "property not found");
        if ((prop == null) || (("false").equals(prop) == true))
        {
            // mRequestedServiceName is still null at this point, so the onDestroy that follows
            // finish sends no second, declining response.
            BluetoothAccessResponse resp = new BluetoothAccessResponse();
            resp.process(this, mIntent, true);
            finish();
            return;
        }

        // get values from message
        mRequestedServiceName = mIntent.getStringExtra ("SVC_NAME");
        // A missing OPERATION extra gives 0, which matches no case in setActionAndServerString and
        // so falls back to the default action text.
        mOpCode               = mIntent.getByteExtra   ("OPERATION", (byte)0);
        mFileName             = mIntent.getStringExtra ("FILEPATH");
        mRemoteName           = mIntent.getStringExtra ("RMT_DEV_NAME"); // may not exist
        // When no name was supplied, the name is looked up from the address through the default
        // adapter.
        if (TextUtils.isEmpty(mRemoteName) == true)
        {
            mRemoteAddress = mIntent.getStringExtra ("RMT_DEV_ADDR");
            mRemoteName = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mRemoteAddress).getName();
        }

        // This must run before createView, because the dialog message is built from mActionString.
        setActionAndServerString();

        if (V) Log.v(TAG, "File Name: " + mFileName + ", Oper Code " + mOpCode + ", " + mActionString);

        AlertController.AlertParams p = mAlertParams;
        p.mIconId = android.R.drawable.ic_dialog_info;
        p.mTitle = getString(R.string.accessdlg_title);

        p.mView = createView();
        p.mPositiveButtonText = getString(R.string.bluetooth_accept);
        // Both buttons report to onClick, which turns the button id into an accept or decline.
        p.mPositiveButtonListener = this;
        p.mNegativeButtonText = getString(R.string.bluetooth_decline);
        p.mNegativeButtonListener = this;
        setupAlert();
    }


    // define actionString and server name
    private void setActionAndServerString()
    {
        // The service name picks the string set and the op code picks the action, e.g.
        // "bluetooth_pbap" with op 3 gives bluetooth_pbs_pull_vcard_list.
        if ("bluetooth_ftp".equals(mRequestedServiceName))
        {
            switch (mOpCode)
            {
                case 1: mActionString = getString(R.string.bluetooth_ftp_put); break;
                case 2: mActionString = getString(R.string.bluetooth_ftp_get); break;
                case 3: mActionString = getString(R.string.bluetooth_ftp_del_file); break;
                case 4: mActionString = getString(R.string.bluetooth_ftp_del_dir); break;
                case 5: mActionString = getString(R.string.bluetooth_ftp_chg_dir); break;
                case 6: mActionString = getString(R.string.bluetooth_ftp_mk_dir); break;
            }
            mRequestedServiceDisplayName = getString(R.string.bluetooth_ftp_server);
        }
        else if ("bluetooth_pbap".equals(mRequestedServiceName))
        {
            switch (mOpCode)
            {
                case 1: mActionString = getString(R.string.bluetooth_pbs_pull_pb); break;
                case 2: mActionString = getString(R.string.bluetooth_pbs_set_pb); break;
                case 3: mActionString = getString(R.string.bluetooth_pbs_pull_vcard_list); break;
                case 4: mActionString = getString(R.string.bluetooth_pbs_pull_vcard_entry); break;
            }
            mRequestedServiceDisplayName = getString(R.string.bluetooth_pbs_server);
        }
        else if ("bluetooth_opp".equals(mRequestedServiceName))
        {
            switch (mOpCode)
            {
                case 1: mActionString = getString(R.string.ops_upload); break;
                case 2: mActionString = getString(R.string.ops_download); break;
            }
            mRequestedServiceDisplayName = getString(R.string.bluetooth_ops_server);
        }

        // This covers an unrecognised service or an op code outside the listed cases, e.g.
        // "bluetooth_ftp" with op 7.
        if (mActionString == null)
        {
            mActionString = getString(R.string.accessdlg_action_default);
        }
    }

    private View createView()
    {
        if (V) Log.v(TAG, "createView");
        View view = getLayoutInflater().inflate(R.layout.bluetooth_req_service, null);
        TextView messageView1 = (TextView) view.findViewById(R.id.message1);
        // The format receives the device name first and the action second.
        messageView1.setText(getString(R.string.accessdlg_message, mRemoteName, mActionString));
        return view;
    }


    /**
     * Sends the decision along with the original intent; clearing mRequestedServiceName marks the
     * request as answered, so onDestroy will not decline it again.
     */
    private void onAllow(boolean accept)
    {
        if (V) Log.v(TAG, "onAllow");
        BluetoothAccessResponse resp = new BluetoothAccessResponse();
        resp.process(this, mIntent, accept);
        mRequestedServiceName = null;
    }

    /**
     * isFinishing is false when the activity is only being recreated, for example on rotation, so
     * a pending request is declined only on a real close.
     */
    @Override
    protected void onDestroy()
    {
        // Closed without a button (back): the request is declined.
        if (isFinishing() && mRequestedServiceName != null) onAllow(false);
        super.onDestroy();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (V) Log.v(TAG, "onClick");
        // Any other button id is ignored; only positive and negative buttons are configured.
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
