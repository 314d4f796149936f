/*
 * Per-provider MAP server state. Message ids are translated through two tables that share
 * MsgHandle records, one keyed by provider id and one by handle number; getMAPMsgId creates and
 * links entries, removeMAPMsgId unlinks the number. Folder paths are translated by ClientSession
 * using mProviderRootPath and the "virtual=provider" mappings.
 */
package com.elberen.bt.service.map;

import android.util.Log;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A registered data source provider as the MAP server keeps it: its ids and names, its MSE
 * instance, its callback, the connected client sessions, and the table of MAP message handles.
 * <p>
 * The handle table maps each provider message id to a 64-bit handle (from 1; 0 = no message) and
 * to the virtual folder ("root/telecom/msg/...") the message was last seen in. A message id keeps
 * its handle for the life of the instance, so an event about a removed message still carries the
 * handle the client knows.
 */
public class MapProviderContext {
    private static final String TAG = "MAP.MapProviderContext";

    private static final String VIRTUAL_MSG_ROOT = "root/telecom/msg";

    public byte mProviderType;
    public String mProviderId;
    public String mProviderDisplayName;
    public String mProviderDSId;
    public String mProviderDSDisplayName;
    // The provider's folder that "root/telecom/msg" stands for
    public String mProviderRootPath = "/";
    public int mMseInstanceId;
    public IMapCallback mCallback;
    /**
     * Raw Vector of ClientSession; getSession locks it while scanning.
     */
    public Vector mSessions = new Vector();

    // "virtual=provider" folder names below root/telecom/msg
    private String[] mFolderMappings;

    /**
     * Only ever incremented, so within one instance no handle is given out twice.
     */
    private long mNextMsgHandle = 1;
    /**
     * Holds every id that ever got a handle; entries are never removed.
     */
    private Hashtable<String, MsgHandle> mMsgIds = new Hashtable<String, MsgHandle>();
    /**
     * Holds only handles whose message has a recorded folder; getProviderMsgId and
     * setMsgIsDeletedFromClient look up here.
     */
    private Hashtable<Long, MsgHandle> mMsgHandles = new Hashtable<Long, MsgHandle>();

    private static class MsgHandle {
        String mProviderMsgId;
        long mHandle;
        String mFolder;
        /**
         * Set by handle through setMsgIsDeletedFromClient and cleared by removeMAPMsgId.
         */
        boolean mDeletedFromClient;
    }

    public MapProviderContext(byte provider_type, String provider_id,
            String provider_display_name, String provider_ds_id,
            String provider_ds_display_name, boolean feature_message_filter,
            boolean feature_message_offset_browsing, String[] folder_mappings,
            IMapCallback callback) {
        mProviderType = provider_type;
        mProviderId = provider_id;
        mProviderDisplayName = provider_display_name;
        mProviderDSId = provider_ds_id;
        mProviderDSDisplayName = provider_ds_display_name;
        mFolderMappings = folder_mappings;
        mCallback = callback;
    }

    public boolean isEqual(String provider_id, String provider_ds_id) {
        return mProviderId.equals(provider_id) && mProviderDSId.equals(provider_ds_id);
    }

    public boolean isEqual(byte provider_type, String provider_id, String provider_ds_id) {
        return mProviderType == provider_type && isEqual(provider_id, provider_ds_id);
    }

    // An MSE instance is known by its data source display name and its type
    public boolean isEqual(String mse_name, byte mse_type) {
        return mProviderType == mse_type && mProviderDSDisplayName.equals(mse_name);
    }

    public void addSession(int mse_session_id, String deviceName) {
        // Duplicates are not checked; a second session with the same id sits behind the first,
        // which getSession returns.
        mSessions.add(new ClientSession(mse_session_id, deviceName));
    }

    public void removeSession(int mse_session_id) {
        // Looks the session up first, so only a matching ClientSession is removed and an unknown
        // id does nothing.
        ClientSession s = getSession(mse_session_id);
        if (s != null) {
            mSessions.remove(s);
        }
    }

    public ClientSession getSession(int mse_session_id) {
        synchronized (mSessions) {
            for (int i = 0; i < mSessions.size(); i++) {
                ClientSession s = (ClientSession) mSessions.get(i);
                if (s.mSessionId == mse_session_id) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Returns the handle of a provider message, giving it one if it has none yet, and records the
     * virtual folder it is in. An empty id, or an unknown one without a folder, has no handle (0).
     */
    public synchronized long getMAPMsgId(String providerMsgId, String virtualFolder) {
        // Returns before touching the tables, so an empty id never takes a handle.
        if (providerMsgId == null || providerMsgId.length() == 0) {
            return 0;
        }
        boolean hasFolder = virtualFolder != null && virtualFolder.length() > 0;
        MsgHandle h = mMsgIds.get(providerMsgId);
        // Example: a first call ("A", "root/telecom/msg/inbox") creates handle 1; a later ("A",
        // null) returns 1 and keeps the folder.
        if (h == null) {
            // No entry is made here, so no handle number is spent.
            if (!hasFolder) {
                Log.w(TAG, "getMAPMsgId(): no handle for " + providerMsgId);
                return 0;
            }
            h = new MsgHandle();
            h.mProviderMsgId = providerMsgId;
            h.mHandle = mNextMsgHandle++;
            mMsgIds.put(providerMsgId, h);
        }
        if (hasFolder) {
            h.mFolder = virtualFolder;
            // Put again on each call with a folder, which relinks a handle that removeMAPMsgId
            // unlinked: ("A", "root/telecom/msg/sent") after removal returns 1 again.
            mMsgHandles.put(h.mHandle, h);
        }
        return h.mHandle;
    }

    /**
     * Returns the handle of a provider message without changing its folder.
     */
    public long getMAPMsgId(String providerMsgId) {
        // Not synchronized itself; the two-argument overload takes the lock.
        return getMAPMsgId(providerMsgId, null);
    }

    /**
     * Returns the provider message id of a handle, or null when the handle is unknown or removed.
     */
    public synchronized String getProviderMsgId(long msgHandle) {
        MsgHandle h = mMsgHandles.get(msgHandle);
        return h == null ? null : h.mProviderMsgId;
    }

    public synchronized String getMAPMsgIdFolder(String providerMsgId) {
        MsgHandle h = mMsgIds.get(providerMsgId);
        return h == null ? null : h.mFolder;
    }

    public void setMAPMsgFolder(String providerMsgId, String virtualFolder) {
        // Also gives a new id its handle; for a known id a null or empty folder changes nothing.
        getMAPMsgId(providerMsgId, virtualFolder);
    }

    /**
     * Forgets where a message is: its handle no longer finds it. The id keeps its handle.
     */
    public synchronized void removeMAPMsgId(String providerMsgId) {
        MsgHandle h = providerMsgId == null ? null : mMsgIds.get(providerMsgId);
        if (h != null) {
            // Unlinks the number, so getProviderMsgId(handle) now returns null while
            // getMAPMsgId(id) still returns the same handle.
            mMsgHandles.remove(h.mHandle);
            h.mFolder = null;
            // Reset so a relinked message starts out not deleted.
            h.mDeletedFromClient = false;
        }
    }

    public synchronized boolean isMsgDeletedFromClient(String providerMsgId) {
        MsgHandle h = providerMsgId == null ? null : mMsgIds.get(providerMsgId);
        return h != null && h.mDeletedFromClient;
    }

    public synchronized void setMsgIsDeletedFromClient(long msgHandle, boolean deleted) {
        // Looked up in the linked table, so the flag of a removed message cannot be set.
        MsgHandle h = mMsgHandles.get(msgHandle);
        if (h != null) {
            h.mDeletedFromClient = deleted;
        }
    }

    // Maps a folder name below root/telecom/msg between the client's and the provider's names
    private String mapFolder(String name, boolean toProvider) {
        if (mFolderMappings != null) {
            for (String m : mFolderMappings) {
                int eq = m.indexOf('=');
                // Entries without '=' or with an empty virtual name are skipped.
                if (eq > 0) {
                    String virtual = m.substring(0, eq);
                    String provider = m.substring(eq + 1);
                    // Case-insensitive, first match wins, and the mapping's own spelling is
                    // returned: with "inbox=Inbox Folder", "INBOX" maps to "Inbox Folder" and
                    // "inbox folder" back to "inbox". Unmatched names pass through.
                    if (toProvider ? virtual.equalsIgnoreCase(name) : provider.equalsIgnoreCase(name)) {
                        return toProvider ? provider : virtual;
                    }
                }
            }
        }
        return name;
    }

    /**
     * A connected MAP client (MCE) and where it is in the folder tree.
     */
    public class ClientSession {
        /**
         * The outer context, so code that holds only a session can reach its provider.
         */
        public MapProviderContext mCtx = MapProviderContext.this;
        public int mSessionId;
        public String mDeviceName;
        // The client's current virtual folder, "root" after connecting
        public String mProviderCurrentPath = "root";
        public FolderInfo[] mFolderInfo;
        public MessageInfo[] mMessageInfo;

        ClientSession(int sessionId, String deviceName) {
            mSessionId = sessionId;
            mDeviceName = deviceName;
        }

        /**
         * Maps "root/telecom/msg[/<x>[/...]]" to the provider's root path and folders; <x> goes
         * through the folder mappings. Other paths ("root", "root/telecom") come back as given.
         */
        public String getProviderFolder(String virtualFolder) {
            // virtualFolder must be non-null.
            String[] parts = virtualFolder.split("/");
            // The length check keeps parts[2] in range; the prefix compare ignores case.
            if (parts.length < 3 || !VIRTUAL_MSG_ROOT.equalsIgnoreCase(parts[0] + "/" + parts[1] + "/" + parts[2])) {
                return virtualFolder;
            }
            String path = mProviderRootPath;
            // Trace with root "/": "root/telecom/msg/inbox/sub" gives "/Inbox Folder" then "/Inbox
            // Folder/sub"; empty parts from doubled slashes are skipped, and "root/telecom/msg"
            // alone gives the root path.
            for (int i = 3; i < parts.length; i++) {
                if (parts[i].length() > 0) {
                    // Only the folder directly below msg is mapped; deeper names are kept.
                    String name = (i == 3) ? mapFolder(parts[i], true) : parts[i];
                    path = path.endsWith("/") ? path + name : path + "/" + name;
                }
            }
            return path;
        }

        /**
         * Maps a provider folder back to "root/telecom/msg/...". An empty path gives "", a path
         * outside the provider's root comes back as given.
         */
        public String getVirtualFolder(String providerFolder) {
            if (providerFolder == null || providerFolder.length() == 0) {
                return "";
            }
            if (!providerFolder.startsWith(mProviderRootPath)) {
                return providerFolder;
            }
            String path = VIRTUAL_MSG_ROOT;
            // Trace with root "/": "/Inbox Folder/sub" leaves "Inbox Folder/sub", which becomes
            // "root/telecom/msg/inbox/sub"; the root path itself gives "root/telecom/msg".
            String[] parts = providerFolder.substring(mProviderRootPath.length()).split("/");
            boolean first = true;
            for (String p : parts) {
                if (p.length() > 0) {
                    path = path + "/" + (first ? mapFolder(p, false) : p);
                    first = false;
                }
            }
            return path;
        }
    }
}
