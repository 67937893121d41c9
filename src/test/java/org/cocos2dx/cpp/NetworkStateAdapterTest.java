/*
 * Checks what the engine gets when a connectivity broadcast reaches the running AppActivity: wifi
 * gives network type 1 and mobile gives 2. No active network gives 0 plus the bad-network flag.
 * The values are read back from system properties.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateAdapterTest {

    @Before
    public void openApp() throws Exception {
        // Both are cleared before launch so values left by earlier tests cannot satisfy the
        // checks, in particular the null ones.
        System.clearProperty("cocos2dcpp.networkType");
        System.clearProperty("cocos2dcpp.badNetwork");
        Start.launch();
    }

    @Test
    public void wifiGivesOne() {
        Start.sendNetwork("wifi");
        assertEquals("1", System.getProperty("cocos2dcpp.networkType"));
        assertNull(System.getProperty("cocos2dcpp.badNetwork"));
    }

    @Test
    public void mobileGivesTwo() {
        Start.sendNetwork("mobile");
        assertEquals("2", System.getProperty("cocos2dcpp.networkType"));
        assertNull(System.getProperty("cocos2dcpp.badNetwork"));
    }

    @Test
    public void notConnectedGivesZeroAndBadNetwork() {
        Start.sendNetwork("none");
        assertEquals("0", System.getProperty("cocos2dcpp.networkType"));
        assertEquals("true", System.getProperty("cocos2dcpp.badNetwork"));
    }

    @Test
    public void runNativeCallsReachEngineThroughGlView() {
        // No broadcast is sent here; the values must still arrive, and the stub view runs queued
        // events at once, so they can be read straight after.
        NetworkStateAdapter.runNativeOnSetNetworkType(2);
        NetworkStateAdapter.runNativeOnSetBadNetwork(false);
        assertEquals("2", System.getProperty("cocos2dcpp.networkType"));
        assertEquals("false", System.getProperty("cocos2dcpp.badNetwork"));
    }
}
