/*
 * Runs the app's real start under Robolectric as a test and prints what happened; the other tests
 * also use its static helpers. launch opens the manifest's launcher, lets its splash run out, then
 * opens the activity it started. sendNetwork sets the active network and delivers the connectivity
 * broadcast. start may first copy in a files folder, then launches, may send a network change, and
 * lists the resulting files.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The app's start under Robolectric: mvn test -Dtest=Start [-Dfiles=DIR] [-Dnetwork=wifi|mobile|none] */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Path files = RuntimeEnvironment.getApplication().getFilesDir().toPath();
        // A -Dfiles folder is copied into the app's files directory before launch, so a saved
        // state can be replayed.
        if (System.getProperty("files") != null) {
            Path from = Path.of(System.getProperty("files"));
            try (Stream<Path> tree = Files.walk(from)) {
                // skip(1) drops the root itself; walk gives each folder before its contents, so a
                // folder exists before anything inside it is copied.
                for (Path p : (Iterable<Path>) tree.skip(1)::iterator) {
                    Files.copy(p, files.resolve(from.relativize(p).toString()));
                }
            }
        }
        System.out.println("opened: " + launch().getClass().getName());
        if (System.getProperty("network") != null) {
            sendNetwork(System.getProperty("network"));
            System.out.println("engine got: network type " + System.getProperty("cocos2dcpp.networkType")
                    + ", bad network " + System.getProperty("cocos2dcpp.badNetwork"));
        }
        System.out.println("files:");
        try (Stream<Path> tree = Files.walk(files)) {
            tree.skip(1).sorted().forEach(p -> System.out.println("  " + files.relativize(p)));
        }
    }

    /** Launches the manifest's launcher, waits out its splash and opens the activity it asks for. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity launcher = open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        // Lets the splash's delayed start fire; getNextStartedActivity would give null if it had
        // not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        return open(shadowOf(launcher).getNextStartedActivity());
    }

    static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // fully shown.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Sets the active network (wifi, mobile or none) and broadcasts the change. */
    static void sendNetwork(String network) {
        Context context = RuntimeEnvironment.getApplication();
        // "none" gives a null active network, that is, not connected; any name other than wifi
        // counts as mobile.
        NetworkInfo info = network.equals("none") ? null : ShadowNetworkInfo.newInstance(null,
                network.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
                0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast before returning, so callers can read the
        // result at once.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
