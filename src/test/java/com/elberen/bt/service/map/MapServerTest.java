package com.elberen.bt.service.map;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.ShadowMapEventLoop;
import standin.ShadowMapService;

@RunWith(RobolectricTestRunner.class)
public class MapServerTest {
    @Before
    public void setUp() {
        ShadowMapService.reset();
        ShadowMapEventLoop.reset();
        Phone.setUp();
        Phone.bind(com.elberen.bt.app.system.MapService.class);
    }

    @After
    public void tearDown() {
        Phone.bluetoothOff(1);
    }

    @Test
    public void clientBrowsesTheProvidersFolders() {
        Phone.bluetoothOn();
        int s = ShadowMapEventLoop.connect("00:11:22:33:44:55");
        assertEquals(1, ShadowMapService.started.size());
        assertEquals("SMS-MMS", ShadowMapService.started.get(0).name);
        assertEquals(Arrays.asList("telecom"), ShadowMapEventLoop.listFolders(s));
        ShadowMapEventLoop.setFolder(s, "telecom");
        assertEquals(Arrays.asList("msg"), ShadowMapEventLoop.listFolders(s));
        ShadowMapEventLoop.setFolder(s, "msg");
        assertEquals(Arrays.asList("inbox", "outbox", "sent", "deleted", "draft"),
                ShadowMapEventLoop.listFolders(s));
    }
}
