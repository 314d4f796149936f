/*
 * Base class that a MAP data source provider extends: it binds the MAP service, registers the
 * provider's data sources with it, and turns the service's binder callbacks into calls of the
 * abstract hooks. init binds the service. Once the service connects, register runs on the event
 * thread and calls preStart and then registerDatasources, which is expected to call registerDS and
 * startMSE. Each mCallback method posts a Runnable to the single event thread, so hooks run one at
 * a time, in arrival order, and never on a binder thread. Answers go back through the protected
 * helpers and ProviderHelper via mMapService. mDatasources records what has been registered, so a
 * repeated start or a DS_DISCOVER broadcast does not register twice.
 */
package com.elberen.bt.service.map.provider;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.util.Log;

import com.elberen.bt.service.map.IMapCallback;
import com.elberen.bt.service.map.IMapService;
import com.elberen.bt.service.map.MessageInfo;
import com.elberen.bt.util.bmsg.BMessage;
import com.elberen.bt.util.bmsg.BMessageVCard;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Base of the MAP data source providers. It binds the MAP service, registers the provider's data
 * sources, and runs each request of the MAP server on its own event thread (a thread with a
 * Looper) by calling the hook methods a provider overrides.
 */
public abstract class BaseProvider {
    private static final String TAG = "MAP.BaseProvider";
    /**
     * Gates the debug logging in this class.
     */
    private static final boolean D = true;

    private static final String ACTION_DS_DISCOVER = "com.elberen.bt.service.map.DS_DISCOVER";
    /**
     * State values as reported through onMSEStateChanged. Any other value is ignored there.
     */
    private static final byte MSE_STATE_STOPPED = 1;
    private static final byte MSE_STATE_STARTED = 2;

    protected Context mContext;
    protected ContentResolver mContentResolver;
    protected byte mProviderType;
    protected boolean mNotificationsEnabled;

    /**
     * Package-private so that ProviderHelper can call the service directly. It is null until the
     * service connects and again after it disconnects. Calls made while it is null throw, and the
     * try blocks that wrap them log the error.
     */
    IMapService mMapService;

    private HandlerThread mEventThread;
    private Handler mEventHandler;
    /**
     * Set from the result of bindService. When it is already true, init only re-registers instead
     * of binding again.
     */
    private boolean mBound;
    /**
     * Ensures that onStarted and onStopped fire once per state change, even if the same state is
     * reported repeatedly.
     */
    private boolean mStarted;
    private BroadcastReceiver mDiscoverReceiver;
    // data sources this provider has registered
    private Vector<String> mDatasources = new Vector<String>();

    // ----------------------------------------------------------------------------------------
    // Hooks of the provider
    // ----------------------------------------------------------------------------------------

    protected abstract String getProviderId();

    /** Runs before the data sources are (re)registered. */
    protected abstract void preStart();

    /** Registers the data sources and starts their MSE instances. */
    protected abstract void registerDatasources();

    /** The MSE instance has started: runs on the event thread. */
    protected abstract void onStarted();

    /** The MSE instance has stopped. */
    protected abstract void onStopped();

    /**
     * Returns true on success. onMCERegisterForNotification turns that result into response status
     * 0, and false into status 1.
     */
    protected abstract boolean enableNotifications(String datasourceId);

    protected abstract boolean disableNotifications(String datasourceId);

    protected abstract void onClientConnected(String deviceName);

    protected abstract void onClientDisconnected();

    /**
     * The argument orders of these hooks differ from the binder callbacks and from each other. For
     * example, onGetMsgListing takes datasourceId before requestId, and onPushMsg takes
     * msgContentUri before folderPath. Keep the forwarding calls in mCallback aligned when
     * changing a signature.
     */
    protected abstract void onGetFolderListing(int requestId, String datasourceId, String folderPath,
            int maxEntries, int offset);

    protected abstract void onGetMsgListing(String datasourceId, int requestId, String folderPath,
            int parameterMask, int maxEntries, int offsetMessageId, byte maxSubjectLength,
            byte msgMask, String periodBegin, String periodEnd, byte readStatus, String recipient,
            String originator, byte pri_status);

    protected abstract void onGetMsg(int requestId, String datasourceId, String folderPath,
            String virtualPath, String messageId, byte charSetId, byte includeAttachments);

    protected abstract void onPushMsg(int requestId, String datasourceId, byte msgTransparent,
            byte msgRetry, byte msgCharset, String msgContentUri, String folderPath,
            String virtualFolderPath);

    protected abstract void onSetMessageDeletedStatus(int requestId, String datasourceId,
            String folderPath, String messageId, byte deletedStatus);

    protected abstract void onSetMessageReadStatus(int requestId, String datasourceId,
            String folderPath, String messageId, byte readStatus);

    protected abstract void onUpdateInbox(String datasourceId);

    // ----------------------------------------------------------------------------------------
    // Start
    // ----------------------------------------------------------------------------------------

    /**
     * Binds the MAP service and registers the data sources once it is connected. With
     * listenForDiscover the provider also registers again on each DS_DISCOVER broadcast, unless
     * its data sources are already registered.
     */
    public synchronized void init(Context context, boolean listenForDiscover) {
        if (D) Log.d(TAG, "init()");
        mContext = context;
        mContentResolver = context.getContentResolver();
        // The handler is obtained first so that the event thread exists before the broadcast
        // receiver below is registered on it.
        final Handler h = getEventCallbackHandler();

        if (listenForDiscover && mDiscoverReceiver == null) {
            mDiscoverReceiver = new BroadcastReceiver() {
                public void onReceive(Context c, Intent intent) {
                    if (D) Log.d(TAG, "DS_DISCOVER");
                    register();
                }
            };
            // Passing the handler makes onReceive run on the event thread, the same thread as
            // every other call to register, so register never runs concurrently with itself.
            context.registerReceiver(mDiscoverReceiver, new IntentFilter(ACTION_DS_DISCOVER), null, h);
        }

        // A service that is already bound does not deliver onServiceConnected again, so
        // registration is posted directly instead.
        if (mBound) {
            // Bound before (an earlier start of the MAP server): register again now
            h.post(new Runnable() {
                public void run() {
                    register();
                }
            });
        } else {
            Intent i = new Intent();
            i.setClassName("com.elberen.bt.app.system", "com.elberen.bt.app.system.MapService");
            // bindService returns before the connection is made. Registration happens later in
            // onServiceConnected, so init returns before any data source is registered.
            mBound = context.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
            if (!mBound) {
                Log.e(TAG, "init(): unable to bind the MAP service");
            }
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface returns null for a null binder, in which case nothing is registered.
            mMapService = IMapService.Stub.asInterface(service);
            if (mMapService == null) {
                Log.e(TAG, "MAP service not available");
                return;
            }
            // Posted rather than called, so that registration runs on the event thread and not on
            // the thread that delivers the connection.
            getEventCallbackHandler().post(new Runnable() {
                public void run() {
                    register();
                }
            });
        }

        public void onServiceDisconnected(ComponentName name) {
            // After this, register does nothing until a new connection arrives, and ProviderHelper
            // calls fail and are logged.
            mMapService = null;
        }
    };

    // Registers the data sources unless they are registered already: the start and a
    // DS_DISCOVER broadcast can both ask. Runs on the event thread.
    private void register() {
        // preStart runs only when registration is actually needed, not on every start or
        // broadcast.
        if (mMapService != null && !isRegistered()) {
            preStart();
            registerDatasources();
        }
    }

    // True when every data source of this provider is listed as enabled by the MAP service
    private boolean isRegistered() {
        try {
            // Each entry is matched as a string. For provider id "p" and data source "d", a
            // matching entry starts with "p:d:" and ends with ":enabled". A data source with no
            // such entry makes the whole result false.
            String[] providers = mMapService.enumRegisteredProviders();
            // An empty mDatasources means nothing has been registered yet, so the first start
            // always registers.
            if (providers == null || mDatasources.isEmpty()) {
                return false;
            }
            for (String ds : mDatasources) {
                boolean found = false;
                for (String p : providers) {
                    if (p.startsWith(getProviderId() + ":" + ds + ":") && p.endsWith(":enabled")) {
                        found = true;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "isRegistered()", e);
            // A remote failure counts as not registered, so register retries the whole
            // registration.
            return false;
        }
    }

    /**
     * Returns the handler of the event thread, starting the thread on first use.
     */
    protected synchronized Handler getEventCallbackHandler() {
        // Synchronized because the main thread, binder threads and init can all reach this method,
        // and all of them must share one thread and one handler.
        if (mEventHandler == null) {
            mEventThread = new HandlerThread("MAP provider " + getClass().getSimpleName());
            mEventThread.start();
            mEventHandler = new Handler(mEventThread.getLooper());
        }
        return mEventHandler;
    }

    // ----------------------------------------------------------------------------------------
    // Calls to the MAP service
    // ----------------------------------------------------------------------------------------

    /**
     * Registers a data source. A display name id of 0 means no resource: the id is the name.
     */
    protected void registerDS(byte providerType, int dsDisplayNameId, String dsId,
            int providerDisplayNameId, boolean featureMessageFilter,
            boolean featureMessageOffsetBrowsing, String[] folderMappings) {
        if (D) Log.d(TAG, "registerDS(): " + dsId);
        // Example: a dsDisplayNameId of 0 with dsId "sms" uses "sms" as the display name. Any
        // other id is looked up as a string resource.
        String dsName = dsDisplayNameId == 0 ? dsId : mContext.getString(dsDisplayNameId);
        String providerName = providerDisplayNameId == 0 ? getProviderId()
                : mContext.getString(providerDisplayNameId);
        try {
            // mCallback is passed here, so the service sends this provider's requests back through
            // that binder.
            mMapService.registerDSProvider(providerType, getProviderId(), providerName, dsId, dsName,
                    featureMessageFilter, featureMessageOffsetBrowsing, folderMappings, mCallback);
            // The id is recorded only after the remote call returns without throwing. The contains
            // check keeps a re-registration from adding a duplicate.
            if (!mDatasources.contains(dsId)) {
                mDatasources.add(dsId);
            }
        } catch (Throwable t) {
            Log.e(TAG, "registerDS(): unable to register " + dsId, t);
        }
    }

    protected void unregisterDS(String dsId) {
        if (D) Log.d(TAG, "unregisterDS(): " + dsId);
        // The id is removed locally before the remote call, so even if that call fails,
        // isRegistered reports false and a later register registers everything again.
        mDatasources.remove(dsId);
        try {
            mMapService.unregisterDSProvider(getProviderId(), dsId);
        } catch (Throwable t) {
            Log.e(TAG, "unregisterDS(): unable to unregister " + dsId, t);
        }
    }

    /**
     * Unlike registerDS, this takes the provider id from the caller rather than from
     * getProviderId.
     */
    protected void startMSE(String providerId, String dsId) {
        try {
            mMapService.startMSEInstance(providerId, dsId);
        } catch (Throwable t) {
            Log.e(TAG, "startMSE(): unable to start " + providerId + ":" + dsId, t);
        }
    }

    protected void stopMSE(String providerId, String dsId) {
        try {
            mMapService.stopMSEInstance(providerId, dsId);
        } catch (Throwable t) {
            Log.e(TAG, "stopMSE(): unable to stop " + providerId + ":" + dsId, t);
        }
    }

    /**
     * Asks the service to disconnect the client given by bda from this provider's data source.
     */
    protected void disconnectDevice(String bda, String dsId) {
        try {
            mMapService.disconnect(bda, getProviderId(), dsId);
        } catch (Throwable t) {
            Log.e(TAG, "disconnectDevice(): " + bda, t);
        }
    }

    /**
     * Answers a client's notification registration (status 0 = success).
     */
    protected void notifyRegistrationResponse(int requestId, String datasourceId, byte status) {
        try {
            mMapService.notifyRegistrationResponse(requestId, getProviderId(), datasourceId, status);
        } catch (Throwable t) {
            Log.e(TAG, "notifyRegistrationResponse()", t);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Requests of the MAP server, run on the event thread
    // ----------------------------------------------------------------------------------------

    private void post(Runnable r) {
        // Every mCallback method goes through this, so all hooks share the one event thread.
        getEventCallbackHandler().post(r);
    }

    /**
     * The binder calls these methods on binder threads. Each method copies its arguments into
     * final locals and posts a Runnable, so it returns before the hook runs. provider_id is not
     * used because each instance registers its own mCallback.
     */
    private final IMapCallback.Stub mCallback = new IMapCallback.Stub() {
        public void onMSEStateChanged(String provider_id, String datasource_id, final byte state) {
            post(new Runnable() {
                public void run() {
                    if (D) Log.d(TAG, "onMSEStateChanged(): " + state);
                    // Example: STARTED reported twice calls onStarted once, and STOPPED before any
                    // STARTED calls nothing.
                    if (state == MSE_STATE_STARTED && !mStarted) {
                        mStarted = true;
                        onStarted();
                    } else if (state == MSE_STATE_STOPPED && mStarted) {
                        mStarted = false;
                        onStopped();
                    }
                }
            });
        }

        public void onMCEConnected(String provider_id, String datasource_id, final String device_name) {
            post(new Runnable() {
                public void run() {
                    onClientConnected(device_name);
                }
            });
        }

        public void onMCEDisconnected(String provider_id, String datasource_id) {
            post(new Runnable() {
                public void run() {
                    onClientDisconnected();
                }
            });
        }

        public void onMCEGetFolderListing(final int request_id, String provider_id,
                final String datasource_id, final String folder_path, final int max_entries,
                final int offset) {
            post(new Runnable() {
                public void run() {
                    onGetFolderListing(request_id, datasource_id, folder_path, max_entries, offset);
                }
            });
        }

        public void onMCEGetMsgListing(String provider_id, final String datasource_id,
                final int request_id, final String folder_path, final int parameter_mask,
                final int max_list_cnt, final int list_start_offset, final byte subject_length,
                final byte msg_mask, final String period_begin, final String period_end,
                final byte read_status, final String recipient, final String originator,
                final byte pri_status) {
            post(new Runnable() {
                public void run() {
                    onGetMsgListing(datasource_id, request_id, folder_path, parameter_mask,
                            max_list_cnt, list_start_offset, subject_length, msg_mask, period_begin,
                            period_end, read_status, recipient, originator, pri_status);
                }
            });
        }

        public void onMCEGetMsg(final int request_id, String provider_id, final String datasource_id,
                final String folder_path, final String virtual_folder_path, final String message_id,
                final byte char_set, final byte include_attachment) {
            post(new Runnable() {
                public void run() {
                    onGetMsg(request_id, datasource_id, folder_path, virtual_folder_path, message_id,
                            char_set, include_attachment);
                }
            });
        }

        public void onMCEPushMsg(final int request_id, String provider_id, final String datasource_id,
                final byte msg_transparent, final byte msg_retry, final byte msg_charset,
                final String folder_path, final String virtual_folder_path,
                final String msg_content_uri) {
            post(new Runnable() {
                public void run() {
                    onPushMsg(request_id, datasource_id, msg_transparent, msg_retry, msg_charset,
                            msg_content_uri, folder_path, virtual_folder_path);
                }
            });
        }

        // status type 2 is the deleted status, any other the read status
        public void onMCESetMessageStatus(final int request_id, String provider_id,
                final String datasource_id, final String folder_path, final String message_id,
                final byte status_type, final byte status_value) {
            post(new Runnable() {
                public void run() {
                    if (status_type == 2) {
                        onSetMessageDeletedStatus(request_id, datasource_id, folder_path, message_id,
                                status_value);
                    } else {
                        onSetMessageReadStatus(request_id, datasource_id, folder_path, message_id,
                                status_value);
                    }
                }
            });
        }

        public void onMCERegisterForNotification(final int request_id, String provider_id,
                final String datasource_id, final String notification_mode) {
            post(new Runnable() {
                public void run() {
                    // Only the exact string "on" enables notifications. Any other mode, including
                    // null, disables them.
                    boolean ok = "on".equals(notification_mode) ? enableNotifications(datasource_id)
                            : disableNotifications(datasource_id);
                    notifyRegistrationResponse(request_id, datasource_id, (byte) (ok ? 0 : 1));
                }
            });
        }

        public void onMCEUpdateInbox(String provider_id, final String datasource_id) {
            post(new Runnable() {
                public void run() {
                    onUpdateInbox(datasource_id);
                }
            });
        }
    };

    // ----------------------------------------------------------------------------------------
    // Helpers for providers
    // ----------------------------------------------------------------------------------------

    protected static long getLong(Cursor c, int col, long defaultValue) {
        // A SQL NULL column yields the default. For example, getBoolean returns true for a stored
        // 2 and the default for NULL.
        return c.isNull(col) ? defaultValue : c.getLong(col);
    }

    protected static int getInt(Cursor c, int col, int defaultValue) {
        return c.isNull(col) ? defaultValue : c.getInt(col);
    }

    protected static boolean getBoolean(Cursor c, int col, boolean defaultValue) {
        return c.isNull(col) ? defaultValue : c.getInt(col) != 0;
    }

    /**
     * True for the provider's root folder ("root/telecom/msg" for the client).
     */
    protected static boolean isRootFolder(String folderPath) {
        // null, "" and "/" count as the root folder, while "/inbox" does not.
        return folderPath == null || folderPath.length() == 0 || "/".equals(folderPath);
    }

    /**
     * The phone owner's name from the contacts profile, or null.
     */
    protected PersonInfo getOwnerInfo() {
        PersonInfo res = null;
        Cursor c = null;
        try {
            // Reads the structured-name data rows of the device's contacts profile. Only the first
            // row is used.
            c = mContentResolver.query(
                    Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                            ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                    new String[] {
                            StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME,
                            StructuredName.DISPLAY_NAME
                    },
                    ContactsContract.Data.MIMETYPE + " = ?",
                    new String[] { StructuredName.CONTENT_ITEM_TYPE },
                    null);
            // With no cursor or no rows the result is null. Exceptions are logged rather than
            // thrown.
            if (c != null && c.moveToFirst()) {
                res = new PersonInfo();
                res.mGivenName = c.getString(0);
                res.mFamilyName = c.getString(1);
                res.mDisplayName = c.getString(2);
            }
        } catch (Throwable t) {
            Log.e(TAG, "getOwnerInfo()", t);
        }
        // The cursor is closed after the try because the catch block does not rethrow, so this
        // line runs on both paths.
        if (c != null) {
            c.close();
        }
        return res;
    }

    /**
     * Parses the bMessage file at msgContentUri (a path or a file: Uri): its header only, or
     * whole. Returns null when the file cannot be read or parsed.
     */
    protected BMessage parseBMessage(String msgContentUri, boolean wholeMessage) {
        File f = msgContentUri.startsWith("file:") ? new File(Uri.parse(msgContentUri).getPath())
                : new File(msgContentUri);
        InputStream in = null;
        BMessage bMsg = null;
        try {
            in = new FileInputStream(f);
            bMsg = new BMessage();
            // A parse that returns false is reported as null, the same as an unreadable file.
            if (!bMsg.parse(in, wholeMessage)) {
                bMsg = null;
            }
        } catch (Throwable t) {
            Log.e(TAG, "parseBMessage(): " + msgContentUri, t);
            bMsg = null;
        }
        // Errors on close are ignored because the result has already been decided.
        if (in != null) {
            try {
                in.close();
            } catch (Throwable t) {
            }
        }
        return bMsg;
    }

    /**
     * Fills the bMessage header from a message: status, type, folder, the originator vCard and an
     * envelope with the recipient vCard (vCard properties 0 = N, 2 = TEL).
     */
    protected void setBMessageHeaderInfo(BMessage bMsg, byte vCardVersion, String folder,
            MessageInfo mInfo) {
        // Copies the read status, message type and the sender and recipient fields of mInfo as
        // they stand, so any encoding already applied to those fields carries into the bMessage.
        bMsg.setReadStatus(mInfo.mIsRead);
        bMsg.setMessageType(mInfo.mMsgType);
        bMsg.setFolder(folder);

        BMessageVCard originator = bMsg.addOriginator();
        originator.setVersion(vCardVersion);
        originator.addProperty((byte) 0, mInfo.mSenderName, null);
        originator.addProperty((byte) 2, mInfo.mSenderAddressing, null);

        // The recipient vCard goes inside a new envelope, not directly under the message.
        BMessageVCard recipient = bMsg.addEnvelope().addRecipient();
        recipient.setVersion(vCardVersion);
        recipient.addProperty((byte) 0, mInfo.mRecipientName, null);
        recipient.addProperty((byte) 2, mInfo.mRecipientRddressing, null);
    }

    protected void setMsgSenderNameInfo(MessageInfo mInfo, PersonInfo pInfo) {
        // pInfo must not be null. getDisplayName falls back to the joined given and family names.
        mInfo.mSenderName = pInfo.getDisplayName();
    }

    protected void setMsgRecipientNameInfo(MessageInfo mInfo, PersonInfo pInfo) {
        mInfo.mRecipientName = pInfo.getDisplayName();
    }

    // The listing has no reply-to name: only the reply-to addressing, which the caller sets
    protected void setMsgReplyToNameInfo(MessageInfo mInfo, PersonInfo pInfo) {
    }
}
