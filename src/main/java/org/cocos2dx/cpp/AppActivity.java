/*
 * Runs the engine activity and, for its whole life, passes connectivity-change broadcasts to a
 * NetworkStateAdapter. The adapter is registered after the engine's own setup and removed before
 * the engine tears down.
 */
package org.cocos2dx.cpp;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    /**
     * Kept in a field so that onDestroy unregisters the very receiver that onCreate registered.
     */
    private final NetworkStateAdapter networkStateAdapter = new NetworkStateAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the engine hears of network changes while its library and view are up
        registerReceiver(networkStateAdapter, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(networkStateAdapter);
        super.onDestroy();
    }
}
