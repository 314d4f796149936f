/*
 * Creates DmServiceImpl directly and runs init then start, so the stack is up before each test. It
 * checks that equalizer mode and gain calls reach the stack, as ShadowDmServiceImpl records them.
 */
package com.elberen.bt.service.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.ShadowDmServiceImpl;

@RunWith(RobolectricTestRunner.class)
public class DmServiceImplTest {
    private DmServiceImpl dm;

    @Before
    public void setUp() {
        ShadowDmServiceImpl.reset();
        dm = new DmServiceImpl(Phone.app());
        dm.init();
        dm.start();
    }

    @Test
    public void eqModesZeroToSevenAreSet() {
        assertTrue(dm.setEQMode(DmServiceImpl.EQ_MODE_BASS_BOOST));
        assertTrue(dm.setEQMode(DmServiceImpl.EQ_MODE_CONFIG_GAIN));
        // EQ_MODE_CONFIG_GAIN is recorded as 7, the top of the accepted range 0 to 7.
        assertEquals(7, ShadowDmServiceImpl.eqMode);
        // 8 and -1 are refused, and the recorded mode keeps its last good value.
        assertFalse(dm.setEQMode(8));
        assertFalse(dm.setEQMode(-1));
        assertEquals(7, ShadowDmServiceImpl.eqMode);
    }

    @Test
    public void eqGainsReachStack() {
        // The five gains reach the stack in order with their signs kept.
        assertTrue(dm.setEQGainConfig(1, -2, 3, -4, 5));
        assertArrayEquals(new int[] {1, -2, 3, -4, 5}, ShadowDmServiceImpl.gains);
    }
}
