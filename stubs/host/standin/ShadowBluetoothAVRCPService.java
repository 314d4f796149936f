/*
 * Stand-in for the Bluetooth stack's AVRCP target (the natives of BluetoothAVRCPService) and the
 * remote controller behind it: it keeps what the app told the controller (play state, track,
 * repeat/shuffle, play status) and its static methods play the remote (connect, disconnect, ask
 * for the play status, read the metadata).
 */
package standin;

import com.elberen.bt.service.avrcp.BluetoothAVRCPService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BluetoothAVRCPService.class)
public class ShadowBluetoothAVRCPService {
    /** The service whose event loop the stack runs (set by initNativeAVRCP). */
    public static volatile BluetoothAVRCPService service;
    public static volatile boolean enabled;
    /** Last values sent to the controller; -1 until the app sends one. */
    public static volatile int playState = -1;
    public static volatile long track = -1;
    public static volatile int repeat = -1;
    public static volatile int shuffle = -1;
    public static volatile int playStatus = -1;
    public static volatile int duration = -1;
    public static volatile int position = -1;
    /** Number of play-status answers the controller got. */
    public static volatile int playStatusAnswers;

    @RealObject
    private BluetoothAVRCPService realService;

    public static void reset() {
        service = null;
        enabled = false;
        playState = -1;
        track = -1;
        repeat = -1;
        shuffle = -1;
        playStatus = -1;
        duration = -1;
        position = -1;
        playStatusAnswers = 0;
    }

    @Implementation
    protected static void classInitNativeAVRCP() {
    }

    @Implementation
    protected void initNativeAVRCP() {
        service = realService;
    }

    @Implementation
    protected void cleanupNativeAVRCP() {
        if (service == realService) {
            service = null;
        }
    }

    @Implementation
    protected void enableNativeAVRCP() {
        enabled = true;
    }

    @Implementation
    protected void disableNativeAVRCP() {
        enabled = false;
    }

    @Implementation
    protected static void onTrackChangedNative(long track) {
        ShadowBluetoothAVRCPService.track = track;
    }

    @Implementation
    protected static void onPlayStateChangedNative(int playstate) {
        playState = playstate;
    }

    @Implementation
    protected static void onApplicationSettingsChangedNative(int repeat, int shuffle) {
        ShadowBluetoothAVRCPService.repeat = repeat;
        ShadowBluetoothAVRCPService.shuffle = shuffle;
    }

    @Implementation
    protected static void onPlayStatusAvailableNative(int playstatus, int duration, int position) {
        playStatus = playstatus;
        ShadowBluetoothAVRCPService.duration = duration;
        ShadowBluetoothAVRCPService.position = position;
        playStatusAnswers++;
    }

    /** A remote controller connects. */
    public static void connect(String address) {
        service.onConnected(address);
    }

    /** The remote controller disconnects. */
    public static void disconnect() {
        service.onDisconnected();
    }

    /** The remote controller asks for the play status; the answer arrives in playStatus. */
    public static void requestPlayStatus() {
        service.playStatusRequest();
    }

    /** The remote controller reads the element attributes: title, artist, album, track number,
     *  total tracks, duration. */
    public static String[] readMetadata() {
        return new String[] {service.getTitle(), service.getArtistName(), service.getAlbumName(),
                service.getTrackNum(), service.getTotalTracks(), service.getDuration()};
    }
}
