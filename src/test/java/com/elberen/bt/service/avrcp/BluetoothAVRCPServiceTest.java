/*
 * Drives the AVRCP service with music player broadcasts and reads what it hands to the controller
 * through ShadowBluetoothAVRCPService's static fields. Each player family has its own action names
 * and extras, and the service maps them all onto one play state, track id, repeat and shuffle
 * value. A play status request goes out as a broadcast. It is answered from the player's response
 * or, if none comes within 150 ms, from values cached from the last player intent. Connect and
 * disconnect broadcasts and the stub's enable and disable path are checked too.
 */
package com.elberen.bt.service.avrcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.ShadowBluetoothAVRCPService;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAVRCPServiceTest {

    @Before
    public void setUp() {
        Phone.setUp();
        ShadowBluetoothAVRCPService.reset();
        Phone.bluetoothOn();
    }

    /**
     * Delivers the broadcast and runs the main looper, so the service's receiver has handled it
     * before the asserts.
     */
    private static void player(Intent intent) {
        Phone.app().sendBroadcast(intent);
        Phone.idle();
    }

    /**
     * Advances the main looper clock, so delayed messages such as the 150 ms fallback run exactly
     * when due.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * getBroadcastIntents holds every broadcast sent so far, so the count includes earlier sends
     * in the same test.
     */
    private static int count(String action) {
        int n = 0;
        List<Intent> sent = shadowOf(Phone.app()).getBroadcastIntents();
        for (Intent i : sent) {
            if (action.equals(i.getAction())) n++;
        }
        return n;
    }

    @Test
    public void playerIntentsOfEachFamilyUpdateTheController() {
        player(new Intent("com.android.music.playstatechanged").putExtra("playing", true)
                .putExtra("track", "Song A").putExtra("id", 3L).putExtra("duration", 5000L)
                .putExtra("repeat", 1).putExtra("shuffle", 1));
        assertEquals(1, ShadowBluetoothAVRCPService.playState);
        // The track id reaches the controller byte-reversed, so an id of 3 is seen as
        // Long.reverseBytes(3).
        assertEquals(Long.reverseBytes(3), ShadowBluetoothAVRCPService.track);
        assertEquals(2, ShadowBluetoothAVRCPService.repeat); // REPEAT_SINGLE
        assertEquals(2, ShadowBluetoothAVRCPService.shuffle); // SHUFFLE_ALL

        // a meta intent without a title changes nothing
        player(new Intent("com.htc.music.metachanged").putExtra("id", 9));
        // The track stays at 3 from the first intent.
        assertEquals(Long.reverseBytes(3), ShadowBluetoothAVRCPService.track);

        player(new Intent("com.amazon.mp3.metachanged").putExtra("com.amazon.mp3.track", "Song B")
                .putExtra("com.amazon.mp3.artist", "Band").putExtra("com.amazon.mp3.id", 7)
                .putExtra("track_count_int_key", 12));
        // Amazon sends the id as an int, yet it ends up byte-reversed as a long just like the
        // others.
        assertEquals(Long.reverseBytes(7), ShadowBluetoothAVRCPService.track);
        // The stored metadata holds title and artist as sent, "Unknown" where the intent gave no
        // value, and the id and track count as text.
        assertArrayEquals(new String[] {"Song B", "Band", "Unknown", "7", "12", "0"},
                ShadowBluetoothAVRCPService.readMetadata());

        // the repeat intent reads the extra names of the last Amazon intent
        player(new Intent("com.amazon.mp3.repeatstatechanged").putExtra("shuffle_enabled_key", false)
                .putExtra("repeat_state_key", 2));
        // Amazon's repeat_state_key 2 becomes 3, and shuffle_enabled_key false becomes 1.
        assertEquals(3, ShadowBluetoothAVRCPService.repeat); // REPEAT_ALL
        assertEquals(1, ShadowBluetoothAVRCPService.shuffle); // SHUFFLE_OFF

        // doubleTwist: single repeat turns shuffle off; not playing with a duration is PAUSED
        player(new Intent("com.doubleTwist.androidPlayer.playstatechanged").putExtra("playing", false)
                .putExtra("duration", 4000L).putExtra("track", "Song C").putExtra("song_id", 4L)
                .putExtra("shuffle", 1).putExtra("repeat", 1));
        assertEquals(2, ShadowBluetoothAVRCPService.playState);
        assertEquals(Long.reverseBytes(4), ShadowBluetoothAVRCPService.track);
        assertEquals(2, ShadowBluetoothAVRCPService.repeat);
        assertEquals(1, ShadowBluetoothAVRCPService.shuffle);
    }

    @Test
    public void playStatusComesFromThePlayerOrAfter150msFromTheCache() {
        player(new Intent("com.android.music.playstatechanged").putExtra("playing", true)
                .putExtra("track", "Song A").putExtra("duration", 5000L).putExtra("position", 1000L));

        // The request is passed on to the player as a playstatusrequest broadcast.
        ShadowBluetoothAVRCPService.requestPlayStatus();
        assertEquals(1, count("com.android.music.playstatusrequest"));
        player(new Intent("com.android.music.playstatusresponse").putExtra("playing", false)
                .putExtra("duration", 6000L).putExtra("position", 2500L));
        // The player's response gives exactly one answer, with its own state, duration and
        // position.
        assertEquals(1, ShadowBluetoothAVRCPService.playStatusAnswers);
        assertEquals(2, ShadowBluetoothAVRCPService.playStatus);
        assertEquals(6000, ShadowBluetoothAVRCPService.duration);
        assertEquals(2500, ShadowBluetoothAVRCPService.position);
        // Nothing more arrives 300 ms later, so a response stops the 150 ms fallback from
        // answering a second time.
        idleFor(300);
        assertEquals(1, ShadowBluetoothAVRCPService.playStatusAnswers);

        player(new Intent("com.android.music.metachanged").putExtra("track", "Song B")
                .putExtra("duration", 7000L).putExtra("position", 10L));
        ShadowBluetoothAVRCPService.requestPlayStatus();
        // With no response, the fallback has not run at 149 ms and runs at exactly 150 ms.
        idleFor(149);
        assertEquals(1, ShadowBluetoothAVRCPService.playStatusAnswers);
        idleFor(1);
        assertEquals(2, ShadowBluetoothAVRCPService.playStatusAnswers);
        assertEquals(2, ShadowBluetoothAVRCPService.playStatus);
        // Duration and position come from the last meta intent, not from the earlier response.
        assertEquals(7000, ShadowBluetoothAVRCPService.duration);
        assertEquals(10, ShadowBluetoothAVRCPService.position);
    }

    @Test
    public void connectAndDisconnectAreBroadcast() {
        ShadowBluetoothAVRCPService.connect("00:11:22:33:44:55");
        // Connecting sends only the connected broadcast.
        assertEquals(1, count("com.elberen.bt.app.avrcp.action.ON_AVRCP_CONNECTED"));
        assertEquals(0, count("com.elberen.bt.app.avrcp.action.ON_AVRCP_DISCONNECTED"));
        ShadowBluetoothAVRCPService.disconnect();
        assertEquals(1, count("com.elberen.bt.app.avrcp.action.ON_AVRCP_DISCONNECTED"));
    }

    @Test
    public void stubEnableAndDisableReachTheStack() throws Throwable {
        // Creating a stub enables the stack.
        BluetoothAVRCPServiceStub stub = new BluetoothAVRCPServiceStub(Phone.app());
        assertTrue(ShadowBluetoothAVRCPService.enabled);
        // another stub is garbage-collected while this one is in use
        new BluetoothAVRCPServiceStub(Phone.app()).finalize();
        // After the other stub's finalize this stub still turns the stack off and back on.
        stub.disable();
        assertFalse(ShadowBluetoothAVRCPService.enabled);
        stub.enable();
        assertTrue(ShadowBluetoothAVRCPService.enabled);
    }
}
