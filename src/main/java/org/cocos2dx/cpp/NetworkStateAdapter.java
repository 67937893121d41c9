/*
 * Turns connectivity broadcasts into native calls: a type code of 1 for Wi-Fi, 2 for mobile and 0
 * when not connected, plus a bad-network flag when disconnected or when no manager is available.
 * The static helpers queue the same native calls onto the GL thread of the Cocos2dxGLSurfaceView
 * instance, whereas onReceive reports the type directly on the thread that calls it.
 */
package org.cocos2dx.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class NetworkStateAdapter extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm!=null){
			NetworkInfo nInfo = cm.getActiveNetworkInfo();
			// A connected network always returns early, so the bad-network flag is never set; a
			// connected type other than Wi-Fi or mobile reports nothing.
			if(nInfo!=null&&nInfo.getState()==NetworkInfo.State.CONNECTED){
				if(nInfo.getType()==ConnectivityManager.TYPE_WIFI){
					nativeOnSetNetworkType(1);
					return;
				}else if(nInfo.getType()==ConnectivityManager.TYPE_MOBILE){
					nativeOnSetNetworkType(2);
				}
				return;
			}else{
				nativeOnSetNetworkType(0);
			}
		}
		// Reached only when the manager is null or there is no connected network.
		runNativeOnSetBadNetwork(true);
	}

	public static void runNativeOnSetBadNetwork(final boolean isBad) {
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			
			@Override
			public void run() {
				nativeOnSetBadNetwork(isBad);
			}
		});
	}
	
	public static void runNativeOnSetNetworkType(final int networkType) {
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			
			@Override
			public void run() {
				nativeOnSetNetworkType(networkType);
			}
		});
	}
	
	public native static void nativeOnSetBadNetwork(boolean isBad);
	public native static void nativeOnSetNetworkType(int networkType);

}
