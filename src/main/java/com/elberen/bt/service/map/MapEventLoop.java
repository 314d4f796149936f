/*
 * Connects MAP server callbacks to Java message providers, using MapService to find each provider
 * context and client session. start allocates native per-instance data, initializes MapService and
 * runs a thread that broadcasts a discovery intent, initializes the XMS provider and then calls
 * the native event loop repeatedly until stop sets mInterrupted. The synchronized on... callbacks
 * find a MapProviderContext by MSE instance id, name or session id, or a ClientSession by session
 * id. They then either forward the request to the provider's remote mCallback or answer directly
 * through MapService for the virtual "root" and "root/telecom" folders. Folder arguments are
 * resolved against the session's current path with fixPath before being mapped to provider
 * folders.
 */
package com.elberen.bt.service.map;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.elberen.bt.service.framework.BaseService;
import com.elberen.bt.service.map.provider.xms.XmsProvider;

public class MapEventLoop extends BaseService implements MAPConstants {
	/**
	 * Both logging flags are compile-time constants set to true, so every Log call guarded by them
	 * runs.
	 */
	private static final boolean verboseLogging = true;
	private static final boolean debugLogging = true;
	private static final String TAG = "MapEventLoop";
	private static final String BLUETOOTH_PERM = "android.permission.BLUETOOTH";
	private Thread mThread;
	private MapService mSvc;

	private boolean isAccessGranted = false;
	// Android Frameworks for MAP XMS Provider Object
	private XmsProvider m_MapXmsProvider = new XmsProvider();
	private int mObexNativeData;
	/**
	 * Volatile because stop writes it while holding the monitor, but the loop thread reads it
	 * without that lock; the flag must still become visible to the loop.
	 */
	private volatile boolean mInterrupted = false;

	static private native void Native_classBluetoothMapInit();

	private native void Native_classInitData();

	private native void Native_classUninitData();

	private native void Native_BluetoothMapMSEEventLoop();

	static {
		Native_classBluetoothMapInit();
	}

	/**
	 * Package-level access to the context kept by BaseService.
	 */
	Context getContext() {
		return mContext;
	}

	@Override
	public String getName() {
		return "bluetooth_map";
	}

	public MapService getMapService() {
		return mSvc;

	}

	public MapEventLoop(Context context) {
		super(context);
		if (verboseLogging)
			Log.d(TAG, "constructor()");
		// MapService is built here, so mSvc is non-null from construction on; the null checks in
		// the callbacks guard the failure path only.
		mSvc = new MapService(mContext);
	}

	@Override
	public void init() {
		// Only logs; all real setup is deferred to start.
		if (verboseLogging)
			Log.d(TAG, "init()");
	}

	@Override
	public synchronized void start() {
		if (verboseLogging)
			Log.d(TAG, "start()");
		// A non-null mThread means a loop is still running, so a second start is a no-op until the
		// thread clears the field on exit or stop clears it.
		if (mThread == null) {
			// Sets up per-instance native data for each loop. The event-loop thread releases it
			// in Native_classUninitData when the loop ends.
			Native_classInitData();
			mSvc.init();
			// Appending currentTimeMillis gives each new loop thread a distinct name.
			mThread = new Thread("MAP Event Loop:" + System.currentTimeMillis()) {
				public void run() {
					// The discovery broadcast is sent on the loop thread before the XMS provider
					// is initialized and before the native loop is entered.
					Intent i = new Intent("com.elberen.bt.service.map.DS_DISCOVER");
					mContext.sendBroadcast(i);
					m_MapXmsProvider.init(mContext, true);
					Log.d(TAG, "ENTER MAPEventLoop in Native code");
					try {
						// The flag is only checked between native calls, so a stop takes effect
						// once Native_BluetoothMapMSEEventLoop returns, plus up to the 500 ms
						// sleep.
						while (!mInterrupted) {
							Native_BluetoothMapMSEEventLoop();
							Thread.sleep(500);
						}
						if (debugLogging)
							Log.d(TAG, "LEAVING MAPEventLoop in Native code");

					} catch (InterruptedException e) {
						// An interrupt during the sleep ends the loop early, but control still
						// falls through to release the native data below.
						e.printStackTrace();
					}
					Native_classUninitData();
					// Clearing the field from the thread itself lets start launch a fresh loop
					// after the native loop ends on its own, not only after stop.
					mThread = null;
					if (debugLogging)
						Log.d(TAG, "Event Loop thread finished");
				}
			};
			if (debugLogging)
				Log.d(TAG, "Starting Event Loop thread");
			// Reset before starting, so a flag left set by an earlier stop does not end the new
			// loop at once.
			mInterrupted = false;
			mThread.start();
			// Reported as soon as the thread is started, not after the native loop has actually
			// begun.
			onStateChangeEvent(true);
		}
	}

	@Override
	public synchronized void stop() {
		if (verboseLogging)
			Log.d(TAG, "stop: start");
		// MapService is finished even when no loop thread exists.
		mSvc.finish();
		if (mThread != null) {
			mInterrupted = true;
			try {
				// stop returns only after the thread has released its native data. wait gives up
				// the lock meanwhile, so a native callback waiting for it can end and the loop with
				// it. The thread also clears mThread itself.
				Thread t = mThread;
				while (t.isAlive()) {
					wait(100);
				}
				mThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The stopped state is reported even when start was never called.
		onStateChangeEvent(false);
		if (verboseLogging)
			Log.d(TAG, "stop: done");
	}

	// MSEStarted callback: MSE <-> MAP provider communications functions
	public synchronized void onMSEStarted(String mse_name, byte mse_type, int mse_instance_id, int status_code) {
		if (debugLogging)
			Log.d(TAG, "onMSEStarted");
		if (mSvc == null) {
			Log.e(TAG, "Service is null....");
		} else {
			// Get the context and reply...
			MapProviderContext ctx = mSvc.getContextByDsName(mse_name, mse_type);
			if (ctx != null) {
				byte mse_status = 1;
				// Stored whatever the status, so later lookups by instance id through getContext
				// can find this context.
				ctx.mMseInstanceId = mse_instance_id;
				if (status_code == 0) {
					mse_status = 2;
					Log.v(TAG, "mse service started successfully (" + ctx.mProviderDisplayName + ")");
				} else {
					Log.e(TAG, "could not start mse service (" + ctx.mProviderDisplayName + ")");
				}
				try {
					ctx.mCallback.onMSEStateChanged(ctx.mProviderId, ctx.mProviderDSId, mse_status);
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
			} else {
				Log.e(TAG, "onMSEStarted - did not find context for" + mse_name + " " + mse_type);
			}
		}
	}

	/**
	 * Tells the provider the MSE is in state 1, then unregisters the provider from MapService; the
	 * context is found by the instance id recorded in onMSEStarted.
	 */
	public synchronized void onMSEStopped(int mse_instance_id, int status_code) {
		if (verboseLogging)
			Log.d(TAG, "onMSEStopped");
		if (mSvc == null) {
			Log.e(TAG, "Service is null....");
		} else {
			// Get the context
			MapProviderContext ctx = mSvc.getContext(mse_instance_id);
			try {
				if (ctx != null && ctx.mCallback != null) {
					ctx.mCallback.onMSEStateChanged(ctx.mProviderId, ctx.mProviderDSId, (byte) 1);
				}
				if (mSvc != null && ctx != null) {
					mSvc.unregisterDSProvider(ctx.mProviderId, ctx.mProviderDSId);
				}
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}

	}

	public synchronized void onMCEConnected(int mse_instance_id, int mse_session_id, String deviceName) {
		if (verboseLogging)
			Log.d(TAG, "onMCEConnected" + deviceName);
		if (mSvc == null) {
			Log.e(TAG, "Service is null....");
		} else {
			// Get the context and reply...
			MapProviderContext ctx = mSvc.getContext(mse_instance_id);
			if (ctx != null) {
				// Registering the session with the context lets later getClientSession calls
				// resolve this session id to a ClientSession.
				ctx.addSession(mse_session_id, deviceName);
				try {
					ctx.mCallback.onMCEConnected(ctx.mProviderId, ctx.mProviderDSId, deviceName);
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
			} else {
				Log.e(TAG, "onMCEConnected - did not find context for" + mse_instance_id);
			}
		}
	}

	public synchronized void onMCEDisconnected(int mse_instance_id, int mse_session_id) {
		if (verboseLogging)
			Log.d(TAG, "onMCEDisconnected");
		if (mSvc == null) {
			Log.e(TAG, "Service is null....");
		} else {
			// Get the context and reply...
			MapProviderContext ctx = mSvc.getContext(mse_instance_id);
			if (ctx != null) {
				// The session is removed before the provider is told, so session-based callbacks
				// for this id fail their lookup from here on.
				ctx.removeSession(mse_session_id);
				try {
					ctx.mCallback.onMCEDisconnected(ctx.mProviderId, ctx.mProviderDSId);
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
			} else {
				Log.e(TAG, "onMCEDisconnected - did not find context for" + mse_instance_id);
			}
		}
	}

	public synchronized void onMSESetFolder(int mse_session_id, String current_folder) {
		if (verboseLogging)
			Log.d(TAG, "onMSESetFolder " + current_folder);
		if (mSvc == null) {
			Log.e(TAG, "Service is null....");
		} else {
			MapProviderContext.ClientSession s = mSvc.getClientSession(mse_session_id);
			if (s != null) {
				// Stored as given. fixPath later uses it as the base for relative folder arguments
				// in listing and push requests.
				s.mProviderCurrentPath = current_folder;
			} else {
				Log.e(TAG, "onMSESetFolder - did not find session for" + mse_session_id);
			}
		}
	}

	/**
	 * Reached from onMCEGetFolderEntry while it holds the monitor. A non-zero first_item asks the
	 * provider for the listing. Otherwise ref_data indexes s.mFolderInfo, and the reply carries
	 * ref_data + 1 as the next reference. Example with three entries: ref_data 0 sends entry 0
	 * with reference 1, and ref_data 3 is out of range, so status 2 with empty fields is sent.
	 */
	public void getFolderEntryFromProvider(MapProviderContext.ClientSession s, int mse_session_id, int first_item, int ref_data,
			String s_provider_folder) {
		if (debugLogging)
			Log.d(TAG, "getFolderEntryFromProvider" + mse_session_id + " " + first_item + " " + ref_data + " " + s_provider_folder);
		if (mSvc == null) {
			Log.e(TAG, "Service is null....");
		} else {

			try {

				if (first_item != 0) {
					s.mCtx.mCallback.onMCEGetFolderListing(mse_session_id, s.mCtx.mProviderId, s.mCtx.mProviderDSId,
							s_provider_folder, 9999, 0);
				} else {
					if (ref_data < 0 || ref_data >= s.mFolderInfo.length) {
						mSvc.sendFolderListingInfo(mse_session_id, (byte) 2, 0, 0, "", "", (byte) 0);
					} else {
						mSvc.sendFolderListingInfo(mse_session_id, (byte) 0, ref_data + 1, (int) s.mFolderInfo[ref_data].mFolderSizeBytes,
								s.mFolderInfo[ref_data].mFolderName, s.mFolderInfo[ref_data].mCreatedDateTimeMS,
								(byte) s.mFolderInfo[ref_data].mMode);
					}
				}
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * The virtual folders each list one child. On the first request "root/telecom" yields "msg"
	 * and "root" yields "telecom", compared case-insensitively; any other folder gets no reply.
	 * Every following request gets status 2, which ends the listing after one entry.
	 */
	public void getFolderEntryforVirtualRoot(int mse_session_id, int first_item, int ref_data, String folder) {
		if (debugLogging)
			Log.d(TAG, "getFolderEntryforVirtualRoot " + mse_session_id + " " + first_item + " " + ref_data + " " + folder);
		if (mSvc == null) {
			Log.e(TAG, "Service is null....");
		} else {
			// Handle the root directory specially....
			if (first_item != 0) {
				if (folder.equalsIgnoreCase("root/telecom")) {
					mSvc.sendFolderListingInfo(mse_session_id, (byte) 0, 0, 0, "msg", "", (byte) 0);
				} else {
					if (folder.equalsIgnoreCase("root")) {
						mSvc.sendFolderListingInfo(mse_session_id, (byte) 0, 0, 0, "telecom", "", (byte) 0);
					}
				}

			} else {
				mSvc.sendFolderListingInfo(mse_session_id, (byte) 2, 0, 0, "", "", (byte) 0);
			}
		}
	}

	public synchronized void onMCEGetFolderEntry(int mse_session_id, int first_item, int ref_data, String folder) {
		if (debugLogging)
			Log.d(TAG, "onMCEGetFolderEntry " + mse_session_id + " " + first_item + " " + ref_data + " " + folder);
		if (mSvc == null) {
			Log.e(TAG, "Service is null....");
		} else {
			MapProviderContext.ClientSession s = mSvc.getClientSession(mse_session_id);
			if (s != null) {
				// The client's folder is mapped through the session before the virtual-root test,
				// so both names are compared in provider form.
				String s_provider_folder = s.getProviderFolder(folder);
				if (s_provider_folder.equalsIgnoreCase("root/telecom") || s_provider_folder.equalsIgnoreCase("root")) {
					getFolderEntryforVirtualRoot(mse_session_id, first_item, ref_data, s_provider_folder);
				} else {
					getFolderEntryFromProvider(s, mse_session_id, first_item, ref_data, s_provider_folder);
				}

			} else {
				Log.e(TAG, "onMCEGetFolderEntry - did not find session for" + mse_session_id);
			}
		}

	}

	public synchronized void onMCEGetMsgListInfo(int session_id, String folder_path, int parameter_mask, int max_list_cnt,
			int list_start_offset, byte subject_length, byte msg_mask, String period_begin, String period_end, byte read_status,
			String recipient, String originator, byte pri_status) {
		if (verboseLogging)
			Log.v(TAG, "onMCEGetMsgListInfo");
		if (mSvc == null) {
			Log.e(TAG, "Service is null....");
		} else {
			MapProviderContext.ClientSession s = mSvc.getClientSession(session_id);
			if (s != null) {
				try {
					// Builds the virtual path from the session's current folder plus the
					// lowercased argument, then maps it to the provider's folder.
					String s_virtual_folder = fixPath(s.mProviderCurrentPath, folder_path);
					String s_provider_folder = s.getProviderFolder(s_virtual_folder);
					// Get the messages (and return count of messages)..
					if (s_provider_folder.equalsIgnoreCase("root/telecom") || s_provider_folder.equalsIgnoreCase("root")) {
						// The virtual folders hold no messages, so status 2 is returned directly
						// and the provider is not called.
						mSvc.msgListingResponse(session_id, "", "", "", (byte) 2, "", (byte) 0, null);
					} else {
						s.mCtx.mCallback.onMCEGetMsgListing(s.mCtx.mProviderId, s.mCtx.mProviderDSId, session_id, s_provider_folder,
								parameter_mask, max_list_cnt, list_start_offset, subject_length, msg_mask, period_begin, period_end,
								read_status, recipient, originator, pri_status);
					}
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
			} else {
				Log.e(TAG, "onMCEGetMsgListInfo - did not find session for" + session_id);
			}
		}
	}

	/**
	 * Walks s.mMessageInfo one entry per call. A non-zero first_item restarts at index 0, and each
	 * reply carries a 1-based reference that comes back as ref_data. Trace: first_item set gives
	 * index 0 and sends ref 1; ref_data 1 then gives index 1 and sends ref 2.
	 */
	public synchronized void onMCEGetMsgEntry(int session_id, String folder_path, byte first_item, int ref_data) {
		if (debugLogging)
			Log.d(TAG, "onMCEGetMsgEntry");
		if (mSvc == null) {
			Log.e(TAG, "Service is null....");
		} else {
			MapProviderContext.ClientSession s = mSvc.getClientSession(session_id);
			if (s != null) {
				byte status = 0;
				int i_index = ref_data;
				if (first_item != 0) {
					i_index = 0; // "0" lead to MSG ref number 1...
				}
				String s_virtual_folder = fixPath(s.mProviderCurrentPath, folder_path);
				// A missing array or an index past the end sends status 2 and drops the array, so
				// the next walk needs fresh message info.
				if (s.mMessageInfo == null || i_index < 0 || i_index >= s.mMessageInfo.length) {
					status = 2;
					s.mMessageInfo = null;
					Log.d(TAG, "No more messages");
					mSvc.msgEntryResponse(session_id, status, 0, 0, 0, 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, "0",
							(byte) 0, (byte) 0, "", "", "", "", "", "", "", "");
				} else {
					MessageInfo msgInfo = s.mMessageInfo[i_index];
					i_index++; // as ref is 1 based...
					if (verboseLogging)
						Log.v(TAG, msgInfo.toString());
					// Boolean message flags are sent as 1 or 0 bytes, and the virtual folder path
					// is added to the end of the entry.
					mSvc.msgEntryResponse(session_id, status, i_index, msgInfo.mParameterMask, msgInfo.mMsgSize,
							msgInfo.mAttachmentSize, (byte) ((msgInfo.mText) ? 1 : 0), (byte) ((msgInfo.mIsHighPriority) ? 1 : 0),
							(byte) ((msgInfo.mIsRead) ? 1 : 0), (byte) ((msgInfo.mIsSent) ? 1 : 0), (byte) ((msgInfo.mIsProtected) ? 1
									: 0), msgInfo.mMsgHandle, msgInfo.mMsgType, msgInfo.mReceptionStatus, msgInfo.mSubject,
							msgInfo.mDateTime, msgInfo.mSenderName, msgInfo.mSenderAddressing, msgInfo.mRecipientName,
							msgInfo.mRecipientRddressing, msgInfo.mReplyToAddressing, s_virtual_folder);
				}
			} else {
				Log.e(TAG, "onMCEGetMsgEntry - did not find session for" + session_id);
			}
		}
	}

	public synchronized void onMCEGetMsg(int mse_session_id, byte include_attachment, long message_handle, byte char_set) {
		if (debugLogging)
			Log.d(TAG, "onMCEGetMsg");
		if (mSvc == null) {
			Log.e(TAG, "Service is null....");
		} else {
			MapProviderContext.ClientSession s = mSvc.getClientSession(mse_session_id);
			if (s != null) {
				try {
					// Get the Provider Message ID..
					String s_provider_id = s.mCtx.getProviderMsgId(message_handle);
					// The handle must map to a non-empty provider message id, and that id to a
					// non-empty virtual folder; either failure sends a status 2 fail response.
					if (s_provider_id == null || "".equals(s_provider_id)) {
						mSvc.getMsgFailResponse(mse_session_id, message_handle, (byte) 2);
					} else {
						// Get the virtual folder (including root)
						String s_virtual_folder = s.mCtx.getMAPMsgIdFolder(s_provider_id);
						if (s_virtual_folder == null || "".equals(s_virtual_folder)) {
							mSvc.getMsgFailResponse(mse_session_id, message_handle, (byte) 2);
						} else {
							String s_fullprovider_folder = s.getProviderFolder(s_virtual_folder);
							// Drops the first five characters, which assumes the path begins with
							// "root/". For example "root/telecom/msg/inbox" becomes
							// "telecom/msg/inbox".
							String s_folder = s_virtual_folder.substring("root".length() + 1);
							s.mCtx.mCallback.onMCEGetMsg(mse_session_id, s.mCtx.mProviderId, s.mCtx.mProviderDSId,
									s_fullprovider_folder, s_folder, s_provider_id, char_set, include_attachment);
						}
					}
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
			} else {
				Log.e(TAG, "onMCEGetMsg - did not find session for " + mse_session_id);
			}
		}
	}

	/**
	 * Both progress callbacks only log and send no reply.
	 */
	public synchronized void onMsgGetInProgress() {
		if (debugLogging)
			Log.d(TAG, "onMsgGetInProgress");
	}

	public synchronized void onMsgPushInProgress() {
		if (debugLogging)
			Log.d(TAG, "onMsgPushInProgress");
	}

	public synchronized void onMCEPushMsg(int request_id, byte msg_transparent, byte msg_retry, byte msg_charset,
			String msg_folder, String msg_content_uri) {
		if (debugLogging)
			Log.d(TAG, "onMCEPushMsg");
		if (mSvc == null) {
			Log.e(TAG, "Service is null....");
		} else {
			// The request id is used directly as the session id for the lookup.
			MapProviderContext.ClientSession s = mSvc.getClientSession(request_id);

			if (s != null) {
				try {
					String s_virtual_folder = fixPath(s.mProviderCurrentPath, msg_folder);
					String s_provider_folder = s.getProviderFolder(s_virtual_folder);
					if (s_provider_folder.equalsIgnoreCase("root/telecom") || s_provider_folder.equalsIgnoreCase("root")) {
						// Pushing into a virtual folder is refused with status 1, and the client's
						// folder string is echoed back as given.
						mSvc.msgPushResponse(request_id, "", "", "", (byte) 1, msg_folder);

					} else {
						// As in onMCEGetMsg, the leading "root/" is dropped to give the folder
						// relative to root.
						String s_folder = s_virtual_folder.substring("root".length() + 1);
						s.mCtx.mCallback.onMCEPushMsg(request_id, s.mCtx.mProviderId, s.mCtx.mProviderDSId, msg_transparent,
								msg_retry, msg_charset, s_provider_folder, s_folder, msg_content_uri);
					}
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
			} else {
				Log.e(TAG, "onMCEPushMsg - did not find session for " + request_id);
			}
		}
	}

	public synchronized void onMCESetMsgStatus(int session_id, long msg_handle, byte status_type, byte status_value) {
		if (debugLogging)
			Log.d(TAG, "onMCESetMsgStatus");
		if (mSvc == null) {
			Log.e(TAG, "Service is null....");
		} else {
			MapProviderContext.ClientSession s = mSvc.getClientSession(session_id);

			if (s != null) {
				try {
					// Provider_msg id...
					String s_provider_id = s.mCtx.getProviderMsgId(msg_handle);

					// A handle with no provider id is answered with status 1 and a null id, and
					// the provider is not called.
					if (s_provider_id == null) {
						Log.d(TAG, "onMCESetMsgStatus : Cannot get provider id failing.  Oops how did this happen?");
						mSvc.setMsgStatusResponse(session_id, s_provider_id, null, status_type, (byte) 1, "", "");
					} else {
						// Virtual Folder
						String s_virtual_folder = s.mCtx.getMAPMsgIdFolder(s_provider_id);
						// Status type 2 is treated as a delete request, and the context marks the
						// message deleted from the client before the provider is told.
						if (status_type == 2) {
							// Set Msg Deleted from client - client thinks msg is
							// deleted..
							Log.v(TAG, "Delete requested from client for msg " + msg_handle);
							s.mCtx.setMsgIsDeletedFromClient(msg_handle, true);
						}
						s.mCtx.mCallback.onMCESetMessageStatus(session_id, s.mCtx.mProviderId, s.mCtx.mProviderDSId,
								s.getProviderFolder(s_virtual_folder), s.mCtx.getProviderMsgId(msg_handle), status_type, status_value);
					}
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}

			} else {
				Log.e(TAG, "onMCESetMsgStatus - did not find session for " + session_id);
			}
		}
	}

	public synchronized void onMCENotifyRegister(int mse_session_id, byte on_off) {
		if (debugLogging)
			Log.d(TAG, "onMCENotifyRegister");
		if (mSvc == null) {
			Log.e(TAG, "Service is null....");
		} else {
			MapProviderContext.ClientSession s = mSvc.getClientSession(mse_session_id);
			if (s != null) {
				try {
					// Any non-zero on_off byte becomes "on"; only 0 gives "off".
					String notificationmode = "off";
					if (on_off != 0) {
						notificationmode = "on";
					}
					s.mCtx.mCallback.onMCERegisterForNotification(mse_session_id, s.mCtx.mProviderId, s.mCtx.mProviderDSId, notificationmode);
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
			} else {
				Log.e(TAG, "onMCENotifyRegister - did not find session for " + mse_session_id);
			}
		}
	}

	public synchronized void onMCEUpdateInbox(int mse_session_id) {
		if (verboseLogging)
			Log.v(TAG, "onMCEUpdateInbox");
		if (mSvc == null) {
			Log.e(TAG, "Service is null....");
		} else {
			// Get the context and reply...
			MapProviderContext ctx = mSvc.getContextFromSessionId(mse_session_id);
			if (ctx != null) {
				try {
					ctx.mCallback.onMCEUpdateInbox(ctx.mProviderId, ctx.mProviderDSId);
				} catch (RemoteException e) {
					Log.e(TAG, e.toString());
				}
			} else {
				Log.e(TAG, "onMCEUpdateInbox - did not find context for" + mse_session_id);
			}
		}
	}

	/**
	 * Appends "/" and the lowercased sPath to the current path; only sPath is lowercased. An empty
	 * sPath returns the current path unchanged. For example "root/telecom" with "MSG" gives
	 * "root/telecom/msg", and with "" gives "root/telecom".
	 */
	String fixPath(String sCurrentPath, String sPath) {
		String s_provider_folder = sCurrentPath;
		if (sPath.length() > 0) {
			s_provider_folder = s_provider_folder + "/" + sPath.toLowerCase();
		}
		return s_provider_folder;

	}

}
