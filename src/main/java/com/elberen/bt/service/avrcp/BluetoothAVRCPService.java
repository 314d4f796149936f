/*
 * Bridges media-player broadcasts to a native AVRCP layer. A receiver matches each play-state,
 * metadata or settings action from several player families and picks that family's extra key names
 * into intentExtras. The update methods then parse the extras into cached fields, and the native
 * callbacks fire when those methods report a change. Play status can also be pulled:
 * playStatusRequest broadcasts a request and arms a 150 ms handler timeout. A PLAYSTATUS_RESPONSE
 * removes that timeout; if no response comes, the handler reports the cached values. init
 * registers the receiver and sets up native state, start and stop queue enable and disable on one
 * worker thread, and finish tears down native state and the receiver once until init runs again.
 */
package com.elberen.bt.service.avrcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elberen.bt.service.framework.BaseService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothAVRCPService extends BaseService {
    private static final String TAG = "BluetoothAVRCPService";
    private static final boolean D = true;

    /**
     * Action names are compared exactly in onReceive and fillIntentExtras; each player family has
     * its own prefix, and only two families have separate repeat or shuffle actions.
     */
    private static final String AMAZON_PLAYSTATE_CHANGED = "com.amazon.mp3.playstatechanged";
    private static final String AMAZON_META_CHANGED = "com.amazon.mp3.metachanged";
    private static final String AMAZON_REPEAT_CHANGED = "com.amazon.mp3.repeatstatechanged";

    private static final String HTC_PLAYSTATE_CHANGED = "com.htc.music.playstatechanged";
    private static final String HTC_META_CHANGED = "com.htc.music.metachanged";

    private static final String ANDROID_META_CHANGED = "com.android.music.metachanged";
    private static final String ANDROID_PLAYSTATE_CHANGED = "com.android.music.playstatechanged";

    private static final String DOUBLETWIST_PLAYSTATE_CHANGED = "com.doubleTwist.androidPlayer.playstatechanged";
    private static final String DOUBLETWIST_META_CHANGED = "com.doubleTwist.androidPlayer.metachanged";
    private static final String DOUBLETWIST_SHUFFLE_CHANGED = "com.doubleTwist.androidPlayer.queuechanged";

    /**
     * Only PLAYSTATUS_RESPONSE is added to the receiver's filter; PLAYSTATUS_REQUEST is only ever
     * sent by playStatusRequest.
     */
    private static final String PLAYSTATUS_REQUEST = "com.android.music.playstatusrequest";
    private static final String PLAYSTATUS_RESPONSE = "com.android.music.playstatusresponse";

    private static final String DEFAULT_METADATA_STRING = "Unknown";
    private static final String DEFAULT_METADATA_NUM = "0";
    /**
     * Also replaces any negative track number parsed from a player.
     */
    private static final long DEFAULT_TRACK_NUM = -1;

    /**
     * Handler message codes: the first only logs when it fires, the second is the play-status
     * timeout armed by playStatusRequest.
     */
    private static final int PLAYPOS_TIMER_EVENT = 0;
    private static final int PLAYSTATUS_TIMER_EVENT = 1;

    /**
     * Passed unchanged to onPlayStateChangedNative and onPlayStatusAvailableNative.
     */
    private static final int PLAYSTATE_STOPPED = 0x00;
    private static final int PLAYSTATE_PLAYING = 0x01;
    private static final int PLAYSTATE_PAUSED = 0x02;

    /**
     * Shuffle and repeat codes start at 1 and are what onApplicationSettingsChangedNative
     * receives; updateApplicationSettings maps the players' own values onto them.
     */
    private static final int SHUFFLE_OFF = 0x01;
    private static final int SHUFFLE_ALL = 0x02;
    private static final int SHUFFLE_GROUP = 0x03;

    private static final int REPEAT_OFF = 0x01;
    private static final int REPEAT_SINGLE = 0x02;
    private static final int REPEAT_ALL = 0x03;
    private static final int REPEAT_GROUP = 0x04;

    /**
     * Whether this instance's mReceiver is registered.
     */
    private boolean mReceiverRegistered = false;

    /**
     * Maps logical names such as "Title" to the extra key used by the current player family.
     * fillIntentExtras rewrites it per action and the update methods look keys up here, so it must
     * be filled first. Actions outside the four families, such as PLAYSTATUS_RESPONSE, leave the
     * last mapping in place.
     */
    private HashMap<String, String> intentExtras = new HashMap<String, String>();

    /**
     * Cached values read by the getters and native callbacks; before any broadcast they report
     * "Unknown", track -1, zeros, stopped, and repeat and shuffle off.
     */
    private String mTitle = DEFAULT_METADATA_STRING;
    private String mArtistName = DEFAULT_METADATA_STRING;
    private String mAlbumName = DEFAULT_METADATA_STRING;
    private long mTrackNum = DEFAULT_TRACK_NUM;
    private long mTotalTracks = 0;
    private long mDuration = 0;
    private int mPlayStatus = PLAYSTATE_STOPPED;
    private long mPosition = 0;
    private int mRepeat = REPEAT_OFF;
    private int mShuffle = SHUFFLE_OFF;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                String action = intent.getAction();
                Log.d(TAG, "received intent: " + action);

                // Must run before the update calls below, since they read their keys from
                // intentExtras.
                fillIntentExtras(intent);

                // A play-state broadcast may carry all three groups, so each is parsed in turn and
                // each native callback fires only if its own update reported a change.
                if (action.equals(ANDROID_PLAYSTATE_CHANGED) || action.equals(AMAZON_PLAYSTATE_CHANGED)
                        || action.equals(HTC_PLAYSTATE_CHANGED)
                        || action.equals(DOUBLETWIST_PLAYSTATE_CHANGED)) {

                    if (updatePlayStatus(intent)) {
                        onPlayStateChangedNative(mPlayStatus);
                    }
                    if (updateMetaData(intent)) {
                        // Passes the byte-swapped track number, not mTrackNum as stored.
                        onTrackChangedNative(getTrackNumLong());
                    }
                    if (updateApplicationSettings(intent)) {
                        onApplicationSettingsChangedNative(getRepeatMode(), getShuffleMode());
                    }

                } else if (action.equals(ANDROID_META_CHANGED) || action.equals(AMAZON_META_CHANGED)
                        || action.equals(HTC_META_CHANGED)
                        || action.equals(DOUBLETWIST_META_CHANGED)) {
                    if (updateMetaData(intent)) {
                        onTrackChangedNative(getTrackNumLong());
                    }

                } else if (action.equals(AMAZON_REPEAT_CHANGED)
                        || action.equals(DOUBLETWIST_SHUFFLE_CHANGED)) {
                    if (updateApplicationSettings(intent)) {
                        onApplicationSettingsChangedNative(getRepeatMode(), getShuffleMode());
                    }

                } else if (action.equals(PLAYSTATUS_RESPONSE)) {
                    // Removes the pending timeout from playStatusRequest so the handler does not
                    // report the cached values a second time.
                    mHandler.removeMessages(PLAYSTATUS_TIMER_EVENT);
                    updatePlayStatus(intent);
                    // Reported whatever updatePlayStatus returns; duration and position are cast
                    // from long to int, so a value above 2147483647 wraps.
                    onPlayStatusAvailableNative(mPlayStatus, (int) mDuration, (int) mPosition);
                } else if (D) {
                    Log.e(TAG, "unknown intent: " + action);
                }
            }
        }
    };

    /**
     * Built without a Looper argument, so messages run on the thread that constructed the service,
     * which must have a Looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            // Only logs; no position event reaches native code from here.
            case PLAYPOS_TIMER_EVENT:
                Log.d(TAG, "Sending play position changed event");
                break;

            case PLAYSTATUS_TIMER_EVENT:
                Log.d(TAG, "Play status update timed out. Sending cached info");
                // Reached when no PLAYSTATUS_RESPONSE removed this message within the delay, so
                // native code gets whatever was last cached.
                onPlayStatusAvailableNative(mPlayStatus, (int) mDuration, (int) mPosition);
                break;
            }
        }
    };

    /**
     * Set by enable and cleared by disable; disable calls native code only while it is set.
     */
    private boolean mEnabled = false;

    /** Runs start() and stop() one at a time, in the order they were called. */
    private final ExecutorService mStateExecutor = Executors.newSingleThreadExecutor();

    static {
        // Runs once when the class loads, before any instance can call the other native methods.
        classInitNativeAVRCP();
    }

    public BluetoothAVRCPService(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "bluetooth_avrcp";
    }

    @Override
    public synchronized void init() {
        Log.d(TAG, "init(): register avrcp intent");

        // Clearing the flag lets a later finish run its cleanup again; unregistering first keeps
        // repeated init calls from registering mReceiver twice.
        mIsFinish = false;
        unregisterIntentReceiver();
        registerIntentReceiver();

        initNativeAVRCP();
    }

    /**
     * Logs each extras key under the tag "KEY"; the intent must carry extras, since the bundle is
     * used without a null check.
     */
    void dumpExtras(Intent intent) {
        Log.w(TAG, "In dumpExtras - Received intent - " + intent.getAction());
        Bundle bundle = intent.getExtras();
        Set<String> ks = bundle.keySet();
        Iterator<String> iterator = ks.iterator();
        while (iterator.hasNext()) {
            Log.d("KEY", iterator.next());
        }
    }

    /**
     * Chooses key names from the action alone. In the first family the play-state key depends on
     * whether "playing" or "playstate" is present; if neither is, no PlayState entry is made.
     * Unmatched actions leave the map as it was.
     */
    void fillIntentExtras(Intent intent) {
        String action = intent.getAction();

        Log.d(TAG, "fillIntentExtras - received action - " + action);

        if (action.equals(ANDROID_PLAYSTATE_CHANGED) || action.equals(ANDROID_META_CHANGED)) {
            intentExtras.clear();
            intentExtras.put("Title", "track");
            intentExtras.put("Artist", "artist");
            intentExtras.put("Album", "album");
            intentExtras.put("TrackNum", "id");
            intentExtras.put("TotalTracks", "ListSize");
            intentExtras.put("Duration", "duration");
            intentExtras.put("Position", "position");
            if (intent.hasExtra("playing")) {
                // The play state may arrive as "playing" or as "playstate"
                intentExtras.put("PlayState", "playing");
            }
            else if (intent.hasExtra("playstate")) {
                intentExtras.put("PlayState", "playstate");
            }
            intentExtras.put("Repeat", "repeat");
            intentExtras.put("Shuffle", "shuffle");
        }
        else if (action.equals(AMAZON_PLAYSTATE_CHANGED) || action.equals(AMAZON_META_CHANGED)) {
            // Here title, artist, album, track and play-state keys carry the action's package
            // prefix, while duration, count, position, repeat and shuffle keys do not.
            intentExtras.clear();
            intentExtras.put("Title", "com.amazon.mp3.track");
            intentExtras.put("Artist", "com.amazon.mp3.artist");
            intentExtras.put("Album", "com.amazon.mp3.album");
            intentExtras.put("TrackNum", "com.amazon.mp3.id");
            intentExtras.put("TotalTracks", "track_count_int_key");
            intentExtras.put("Duration", "duration");
            intentExtras.put("Position", "track_position_int_key");
            intentExtras.put("PlayState", "com.amazon.mp3.playstate");
            intentExtras.put("Repeat", "repeat_state_key");
            intentExtras.put("Shuffle", "shuffle_enabled_key");
        }
        else if (action.equals(HTC_PLAYSTATE_CHANGED) || action.equals(HTC_META_CHANGED)) {
            intentExtras.clear();
            intentExtras.put("Title", "track");
            intentExtras.put("Artist", "artist");
            intentExtras.put("Album", "album");
            intentExtras.put("TrackNum", "id");
            intentExtras.put("TotalTracks", "totaltracks");
            intentExtras.put("Duration", "duration");
            intentExtras.put("Position", "position");
            intentExtras.put("PlayState", "isplaying");
            intentExtras.put("Repeat", "repeat");
            intentExtras.put("Shuffle", "shuffle");
        }
        else if (action.equals(DOUBLETWIST_PLAYSTATE_CHANGED) || action.equals(DOUBLETWIST_META_CHANGED)) {
            intentExtras.clear();
            intentExtras.put("Title", "track");
            intentExtras.put("Artist", "artist");
            intentExtras.put("Album", "album");
            intentExtras.put("TrackNum", "song_id");
            intentExtras.put("TotalTracks", "totaltracks");
            intentExtras.put("Duration", "duration");
            intentExtras.put("Position", "position");
            intentExtras.put("PlayState", "playing");
            intentExtras.put("Repeat", "repeat");
            intentExtras.put("Shuffle", "shuffle");
        }
    }

    /**
     * Returns true only when the title or track number differs from the cache; artist, album,
     * count, duration and position are refreshed without counting as a change. A missing title
     * returns false and leaves every field unchanged.
     */
    protected boolean updateMetaData(Intent intent) {
        boolean update = false;
        Log.d(TAG, "updateMetaData");
        try {
            String temp = intent.getStringExtra(intentExtras.get("Title"));
            if (temp == null) {
                Log.w(TAG, "updateMetaData: title is null");
                return false;
            }
            if (!temp.equals(mTitle))
                update = true;
            mTitle = temp;
            if (mTitle == null) {
                mTitle = DEFAULT_METADATA_STRING;
            }

            mArtistName = intent.getStringExtra(intentExtras.get("Artist"));
            if (mArtistName == null) {
                mArtistName = DEFAULT_METADATA_STRING;
            }

            mAlbumName = intent.getStringExtra(intentExtras.get("Album"));
            if (mAlbumName == null) {
                mAlbumName = DEFAULT_METADATA_STRING;
            }

            long tmp;
            // The value may be Long, Integer or Short and is widened to long. A missing key gives
            // the default Integer 0, any other type gives 0, and a negative result becomes -1,
            // e.g. Integer -5 gives -1.
            Object obj = intent.getExtra(intentExtras.get("TrackNum"), Integer.valueOf(0));
            if (obj == null) {
                Log.e(TAG, "TrackNum returned null");
                tmp = 0;
            }
            else if (obj instanceof java.lang.Long) {
                tmp = ((java.lang.Long)obj).longValue();
            }
            else if (obj instanceof java.lang.Integer) {
                tmp = ((java.lang.Integer)obj).intValue();
            }
            else if (obj instanceof java.lang.Short) {
                tmp = ((java.lang.Short)obj).shortValue();
            } else {
                tmp = 0;
            }

            if (tmp < 0) {
                tmp = DEFAULT_TRACK_NUM;
            }
            if (tmp != mTrackNum) {
                update = true;
            }
            mTrackNum = tmp;

            // Same widening as the track number, but negatives clamp to 0 rather than -1.
            obj = intent.getExtra(intentExtras.get("TotalTracks"), Integer.valueOf(0));
            if (obj == null) {
                Log.e(TAG, "TotalTracks returned null");
                mTotalTracks = 0;
            }
            else if (obj instanceof java.lang.Long) {
                mTotalTracks = ((java.lang.Long)obj).longValue();
            }
            else if (obj instanceof java.lang.Integer) {
                mTotalTracks = ((java.lang.Integer)obj).intValue();
            }
            else if (obj instanceof java.lang.Short) {
                mTotalTracks = ((java.lang.Short)obj).shortValue();
            } else {
                mTotalTracks = 0;
            }

            if (mTotalTracks < 0) {
                mTotalTracks = 0;
            }

            // Missing keys read as 0 and negatives clamp to 0, e.g. -300 becomes 0.
            mDuration = intent.getLongExtra(intentExtras.get("Duration"), 0l);
            if (mDuration < 0) {
                mDuration = 0;
            }

            mPosition = intent.getLongExtra(intentExtras.get("Position"), 0l);
            if (mPosition < 0) {
                mPosition = 0;
            }

            Log.d(TAG, "updateMetaData: Title: " + mTitle +
                    " Artist: " + mArtistName +
                    " Album: " + mAlbumName +
                    " TrackNum " + String.valueOf(mTrackNum) +
                    " Duration: " + String.valueOf(mDuration) +
                    " TotalTracks: " + String.valueOf(mTotalTracks));
        } catch (ClassCastException e) {
            // A type mismatch is only logged: fields assigned before it keep their new values and
            // the method still returns update.
            Log.e(TAG, "Expected parameter in different format");
        } catch (RuntimeException e) {
            Log.e(TAG, "Player passed serializable object in intent extras. Hence the current version of the player not supported");
            // Any other runtime error reports no change.
            return false;
        }
        return update;
    }

    /**
     * With a duration key, not playing with duration 0 is STOPPED, not playing with e.g. 240000 is
     * PAUSED, and playing is PLAYING; without one, not playing is PAUSED. It returns true unless a
     * non-cast runtime error occurs, so onReceive notifies native code on nearly every play-state
     * broadcast.
     */
    protected boolean updatePlayStatus(Intent intent) {
        try {
            boolean bPlaying = intent.getBooleanExtra(intentExtras.get("PlayState"), false);
            Log.d(TAG, "updatePlayStatus: playStatus: " + bPlaying);

            // Reset first so an intent without a duration key leaves 0 rather than the previous
            // track's duration.
            mDuration = 0;
            if (intent.hasExtra(intentExtras.get("Duration"))) {
                mDuration = intent.getLongExtra(intentExtras.get("Duration"), mDuration);
                if (mDuration < 0) {
                    mDuration = 0;
                }

                if (bPlaying == false && mDuration == 0) {
                    mPlayStatus = PLAYSTATE_STOPPED;
                }
                else if (bPlaying == false) {
                    mPlayStatus = PLAYSTATE_PAUSED;
                }
                else {
                    mPlayStatus = PLAYSTATE_PLAYING;
                }
            } else {
                mPlayStatus = bPlaying ? PLAYSTATE_PLAYING : PLAYSTATE_PAUSED;
            }

            // A missing position reads as 0; negatives clamp to 0.
            mPosition = intent.getLongExtra(intentExtras.get("Position"), 0l);
            if (mPosition < 0) {
                mPosition = 0;
            }

            Log.d(TAG, "updatePlayStatus: PlayStatus: " + mPlayStatus +
                    " Duration: " + String.valueOf(mDuration) +
                    " Position: " + String.valueOf(mPosition));
        } catch (ClassCastException e) {
            Log.e(TAG, "Expected parameter in different format");
        } catch (RuntimeException e) {
            Log.e(TAG, "Player passed serializable object in intent extras. Hence the current version of the player not supported");
            return false;
        }
        return true;
    }

    /**
     * Returns true when the mapped shuffle or repeat code differs from the cached one.
     */
    protected boolean updateApplicationSettings(Intent intent) {
        boolean update = false;
        try {
            int temp;
            // Tested by literal key rather than through intentExtras, so this key selects the
            // boolean reading whatever mapping is active; true maps to SHUFFLE_ALL.
            if (intent.hasExtra("shuffle_enabled_key")) {
                // Amazon MP3
                temp = intent.getBooleanExtra(intentExtras.get("Shuffle"), false) ? SHUFFLE_ALL : SHUFFLE_OFF;
            }
            else if (intent.hasExtra(intentExtras.get("Shuffle"))) {
                // Integer shuffle: 1 means SHUFFLE_ALL and any other value SHUFFLE_OFF; with no
                // shuffle key the current mode is kept.
                temp = intent.getIntExtra(intentExtras.get("Shuffle"), 0);
                temp = (temp == 1) ? SHUFFLE_ALL : SHUFFLE_OFF;
            }
            else {
                temp = mShuffle;
            }

            if (temp != mShuffle) {
                update = true;
                mShuffle = temp;
            }

            // A missing repeat key reads 0 and so maps to REPEAT_OFF, unlike shuffle, which keeps
            // its value.
            temp = intent.getIntExtra(intentExtras.get("Repeat"), 0);
            // player values 1 and 2 map to REPEAT_SINGLE and REPEAT_ALL, anything else to REPEAT_OFF
            temp = (temp == 1) ? REPEAT_SINGLE : (temp == 2) ? REPEAT_ALL : REPEAT_OFF;
            if (temp != mRepeat) {
                mRepeat = temp;
                update = true;

                if (mRepeat == REPEAT_SINGLE
                        && intent.getAction().equals(DOUBLETWIST_PLAYSTATE_CHANGED)) {
                    // doubleTwist: single repeat turns shuffle off
                    mShuffle = SHUFFLE_OFF;
                }
            }
            Log.d(TAG, "updateApplicationSettings: Repeat: " + String.valueOf(mRepeat) +
                    " Shuffle: " + String.valueOf(mShuffle));
        } catch (ClassCastException e) {
            Log.e(TAG, "Expected parameter in different format");
        } catch (RuntimeException e) {
            Log.e(TAG, "Player passed serializable object in intent extras. Hence the current version of the player not supported");
            return false;
        }
        return update;
    }


    /**
     * Registers mReceiver for all eleven handled actions: four play-state, four metadata, two
     * settings actions and PLAYSTATUS_RESPONSE.
     */
    protected void registerIntentReceiver() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ANDROID_PLAYSTATE_CHANGED);
        intentFilter.addAction(AMAZON_PLAYSTATE_CHANGED);
        intentFilter.addAction(HTC_PLAYSTATE_CHANGED);
        intentFilter.addAction(DOUBLETWIST_PLAYSTATE_CHANGED);

        intentFilter.addAction(ANDROID_META_CHANGED);
        intentFilter.addAction(AMAZON_META_CHANGED);
        intentFilter.addAction(HTC_META_CHANGED);
        intentFilter.addAction(DOUBLETWIST_META_CHANGED);

        intentFilter.addAction(AMAZON_REPEAT_CHANGED);
        intentFilter.addAction(DOUBLETWIST_SHUFFLE_CHANGED);

        intentFilter.addAction(PLAYSTATUS_RESPONSE);

        mContext.registerReceiver(mReceiver, intentFilter);
        mReceiverRegistered = true;
    }

    protected void unregisterIntentReceiver() {
        if (mReceiverRegistered) {
            // Unregister the previously registered Intent receiver
            try {
                Log.d(TAG, "Unregistering previous receiver");
                mContext.unregisterReceiver(mReceiver);
                // Cleared only after a successful unregister; on failure the flag stays set and
                // the error is logged.
                mReceiverRegistered = false;
            } catch (Throwable t) {
                Log.w(TAG, "Unable to unregister receiver", t);
            }
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    /**
     * Track number as text, e.g. "-1" before any track is known.
     */
    public String getTrackNum() {
        return String.valueOf(mTrackNum);
    }

    public String getTotalTracks() {
        return String.valueOf(mTotalTracks);
    }

    public String getDuration() {
        return String.valueOf(mDuration);
    }

    public int getPlayStatus() {
        return  mPlayStatus;
    }

    /**
     * Reverses the byte order, e.g. 1 becomes 0x0100000000000000 while -1 stays -1; this is the
     * value onTrackChangedNative receives.
     */
    public long getTrackNumLong() {
        return Long.reverseBytes(mTrackNum);
    }

    public int getRepeatMode() {
        return mRepeat;
    }

    public int getShuffleMode() {
        return mShuffle;
    }

    /**
     * Each call adds another timeout message without removing earlier ones; a single
     * PLAYSTATUS_RESPONSE removes all pending ones.
     */
    public void playStatusRequest() {
        Log.d(TAG, "playStatusRequest");

        mContext.sendBroadcast(new Intent(PLAYSTATUS_REQUEST));
        mHandler.sendMessageDelayed(mHandler.obtainMessage(PLAYSTATUS_TIMER_EVENT),
                 150);
    }

    @Override
    public synchronized void start() {
        // Runs on the state thread, so start() returns before enable() finishes. The lock guards
        // only the queueing of the task.
        mStateExecutor.execute(new Runnable() {
          @Override
          public void run() {
            Log.d(TAG, "start");
            enable();
            // Reported on the worker thread only after enable has returned.
            onStateChangeEvent(true);
            Log.d(TAG, "start: done");
          }
        });
    }

    @Override
    public synchronized void stop() {
        // Queued behind any pending start, so start followed at once by stop still enables before
        // it disables.
        mStateExecutor.execute(new Runnable() {
          @Override
          public void run() {
            Log.d(TAG, "stop: start");
            disable();
            onStateChangeEvent(false);
            Log.d(TAG, "stop: done");
          }
        });
    }

    @Override
    public synchronized void finish() {
        Log.d(TAG, "finish");
        // Runs native cleanup and unregistering once until init clears the flag; a cleanup failure
        // is logged and unregistering still happens.
        if (!mIsFinish) {
            try {
                cleanupNativeAVRCP();
            } catch (Throwable t) {
                Log.e(TAG, "Unable to cleanup AVRCP EventLoop service", t);
            }

            unregisterIntentReceiver();
        }

        mIsFinish = true;
    }

    @Override
    protected void finalize() throws Throwable {
        Log.d(TAG, "finalize");
        finish();
        mIsFinish = false;
        super.finalize();
    }

    /**
     * Calls native enable on every call, even when already enabled; shares the instance lock with
     * disable, so the flag and native calls do not interleave.
     */
    public synchronized void enable() {
        Log.d(TAG, "enable: mEnabled = " + mEnabled);
        enableNativeAVRCP();
        mEnabled = true;
    }

    public synchronized void disable() {
        Log.d(TAG, "disable: enabled = " + mEnabled);
        if (mEnabled) {
            // Cleared before the native call, so a failing disableNativeAVRCP still leaves the
            // service disabled and a repeated disable does nothing.
            mEnabled = false;
            try {
                disableNativeAVRCP();
            } catch (Exception e) {
                Log.e(TAG, "disableNativeAVRCP failed", e);
            }
        }
    }

    /**
     * The address is only logged; the ordered broadcast carries no extras and reaches only
     * receivers holding the BLUETOOTH permission, one at a time.
     */
    public void onConnected(String address) {
        Log.d(TAG, "onConnected: address = [" + address + "]");

        Intent connectIntent = new Intent("com.elberen.bt.app.avrcp.action.ON_AVRCP_CONNECTED");
        mContext.sendOrderedBroadcast(connectIntent, "android.permission.BLUETOOTH");
    }

    public void onDisconnected() {
        Log.d(TAG, "onDisconnected");
        Intent disconnectIntent = new Intent("com.elberen.bt.app.avrcp.action.ON_AVRCP_DISCONNECTED");
        mContext.sendOrderedBroadcast(disconnectIntent, "android.permission.BLUETOOTH");
    }

    /**
     * Arms the timer only while playing, replacing any pending one. The delay is in seconds, with
     * -1 meaning 2 s, e.g. 5 gives 5000 ms. The player name rides in msg.obj, but the handler only
     * logs.
     */
    public void startTimer(String mPlayerName, int mPosChangedTimeOut) {
        if (mPlayStatus == PLAYSTATE_PLAYING) {
            stopTimer();

            Message msg = mHandler.obtainMessage();
            msg.what = PLAYPOS_TIMER_EVENT;
            msg.obj = mPlayerName;

            Log.d(TAG, "Starting play position changed timer");
            if (mPosChangedTimeOut == -1) {
                // Set an interval of two seconds
                Log.d(TAG, "Invalid position changed interval. Using the default timeout of 2 seconds");
                mHandler.sendMessageDelayed(msg, 2000);
            } else {
                // Initialize position change ntf interval
                Log.d(TAG, "Play position changed timer delay: " + mPosChangedTimeOut + " seconds");
                mHandler.sendMessageDelayed(msg, mPosChangedTimeOut * 1000);
            }
        }
    }

    public void stopTimer() {
        if (mHandler.hasMessages(PLAYPOS_TIMER_EVENT)) {
            Log.d(TAG, "Stopping play position changed timer");
            mHandler.removeMessages(PLAYPOS_TIMER_EVENT);
        }
    }

    /**
     * The on...Native callbacks are static and receive the cached values computed above, while the
     * others act on per-instance native state.
     */
    private static native void classInitNativeAVRCP();
    private native void initNativeAVRCP();
    private native void cleanupNativeAVRCP();
    private native void enableNativeAVRCP();
    private native void disableNativeAVRCP();
    private static native void onTrackChangedNative(long track);
    private static native void onPlayStateChangedNative(int playstate);
    private static native void onApplicationSettingsChangedNative(int repeat, int shuffle);
    private static native void onPlayStatusAvailableNative(int playstatus, int duration, int position);
}
