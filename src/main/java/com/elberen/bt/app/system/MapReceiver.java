/*
 * Relays MAP message events by re-broadcasting each known incoming action under a matching forward
 * action, restricted to receivers that hold BLUETOOTH. Each branch copies only the named extras.
 * Send-result actions go out as ordered broadcasts that carry this receiver's result code, and
 * status and delete actions go out as plain broadcasts.
 */
package com.elberen.bt.app.system;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

public class MapReceiver extends BroadcastReceiver {
    
    private static final String TAG = "MAP.MapReceiver";

    /**
     * A compile-time constant set to true, so every debug log guarded by it is always written.
     */
    private static final boolean D = true;
    
    /*Actions handled by this receiver*/
    
    protected static final String ACTION_MESSAGE_SENT = "com.elberen.bt.service.map.sms.MESSAGE_SENT";
    /**
     * The incoming action names. Each one maps to exactly one forward action below.
     */
    protected static final String ACTION_MESSAGE_STATUS_RECEIVED = "com.elberen.bt.service.map.sms.MESSAGE_STATUS_RECEIVED";
    protected static final String ACTION_MESSAGE_STATUS_RECEIVED_BY_MMS_APP= "com.elberen.bt.service.map.sms.MESSAGE_STATUS_RECEIVED_BY_MMS_APP";
    protected static final String ACTION_MESSAGE_SENT_BY_MMS_APP = "com.elberen.bt.service.map.sms.MESSAGE_SENT_BY_MMS_APP";
    protected static final String ACTION_MESSAGE_DELETED_BY_MMS_APP = "com.elberen.bt.service.map.sms.MESSAGE_DELETED_BY_MMS_APP";

    /*Actions broadcast when forwarding the above*/
    
    protected static final String ACTION_MESSAGE_STATUS_RECEIVED_FORWARD = "com.elberen.bt.service.map.sms.MESSAGE_STATUS_RECEIVED_FORWARD";
    /**
     * The outgoing names, which receivers must match exactly.
     */
    protected static final String ACTION_MESSAGE_SENT_FORWARD = "com.elberen.bt.service.map.sms.MESSAGE_SENT_FORWARD";
    protected static final String ACTION_MESSAGE_STATUS_RECEIVED_BY_MMS_APP_FWD= "com.elberen.bt.service.map.sms.MESSAGE_STATUS_RECEIVED_BY_MMS_APP_FWD";
    protected static final String ACTION_MESSAGE_SENT_BY_MMS_APP_FWD = "com.elberen.bt.service.map.sms.MESSAGE_SENT_BY_MMS_APP_FWD";
    protected static final String ACTION_MESSAGE_DELETED_BY_MMS_APP_FWD = "com.elberen.bt.service.map.sms.MESSAGE_DELETED_BY_MMS_APP_FWD";
    
    @Override
    public void onReceive(Context ctx, Intent intent) {
       // Re-broadcast each received event under its forwarding action.
       String action = intent.getAction();
       // Logs every action, including ones that no branch below handles.
       if(D) Log.d(TAG, "Got event in onReceiver " + action);

       // Only these five exact actions are handled. Any other action falls through and nothing is
       // broadcast.
       if (action.equals(ACTION_MESSAGE_SENT)) {
           if(D) Log.d(TAG, "Sending " + ACTION_MESSAGE_SENT_FORWARD);
           
           Intent i = new Intent(ACTION_MESSAGE_SENT_FORWARD);
           // A missing MapURI gives null, which is forwarded as a null extra.
           i.putExtra("MapURI", (Parcelable) intent.getParcelableExtra("MapURI"));           
           // A missing errorCode becomes 0, which is indistinguishable from an explicit 0.
           i.putExtra("errorCode", intent.getIntExtra("errorCode", 0));                
           // ordered, so the receivers read the send result with getResultCode(); likewise below
           ctx.sendOrderedBroadcast(i, Manifest.permission.BLUETOOTH, null, null, getResultCode(), null, null);
       }
       else if (action.equals(ACTION_MESSAGE_STATUS_RECEIVED)) {
           if(D) Log.d(TAG, "Sending " + ACTION_MESSAGE_STATUS_RECEIVED_FORWARD);
           
           Intent i = new Intent(ACTION_MESSAGE_STATUS_RECEIVED_FORWARD); //shouldbe forwarded
           i.putExtra("MapURI", (Parcelable) intent.getParcelableExtra("MapURI"));     
           // The pdu is copied as a byte array. A missing extra is forwarded as null.
           i.putExtra("pdu", (byte[]) intent.getExtra("pdu"));                
           // A plain broadcast: no result code is passed on, unlike the sent branches.
           ctx.sendBroadcast(i, Manifest.permission.BLUETOOTH);
       }
       else if (action.equals(ACTION_MESSAGE_STATUS_RECEIVED_BY_MMS_APP)) {
           // The MMS-app branches skip the debug logging done in the first two branches.
           Intent i = new Intent(ACTION_MESSAGE_STATUS_RECEIVED_BY_MMS_APP_FWD); //shouldbe forwarded
           i.putExtra("MapURI", (Parcelable) intent.getParcelableExtra("MapURI"));     
           i.putExtra("pdu", (byte[]) intent.getExtra("pdu"));                
           ctx.sendBroadcast(i, Manifest.permission.BLUETOOTH);
       }
       else if (action.equals(ACTION_MESSAGE_SENT_BY_MMS_APP)) {
           Intent i = new Intent(ACTION_MESSAGE_SENT_BY_MMS_APP_FWD);
           i.putExtra("MapURI", (Parcelable) intent.getParcelableExtra("MapURI"));
           i.putExtra("errorCode", intent.getIntExtra("errorCode", 0));  
           // Passes on this receiver's result code the same way as the first branch.
           ctx.sendOrderedBroadcast(i, Manifest.permission.BLUETOOTH, null, null, getResultCode(), null, null);
       }
       else if (action.equals(ACTION_MESSAGE_DELETED_BY_MMS_APP)) {
           Intent i = new Intent(ACTION_MESSAGE_DELETED_BY_MMS_APP_FWD);
           // A missing ID becomes 0, so receivers cannot tell it from a real 0.
           i.putExtra("deletedMessageId", intent.getLongExtra("deletedMessageId", 0));
           i.putExtra("deletedFolderId", intent.getIntExtra("deletedFolderId", 0));  
           ctx.sendBroadcast(i, Manifest.permission.BLUETOOTH);
       }
    }
}
