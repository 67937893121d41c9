/*
 * Robolectric tests of the app's start: LanuchActivity shows a splash and, within 30 ms of
 * main-looper time, opens AppActivity and finishes. Most tests first seed the app's files
 * directory with a version file, an update folder, zips and a download.json, then run
 * Start.launch. They then check the files left behind, the open descriptors, the libraries mapped
 * into the process and the network values the engine received. The write and zip helpers build
 * those inputs under the files directory.
 */
package org.cocos2dx.cpp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanuchActivityTest {

    /**
     * The application's files directory, where the launcher reads the version file and the update
     * tree.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    /**
     * The library shipped with the app, found on the JVM's library path; the tests look for it in
     * /proc/self, so they need Linux.
     */
    private final Path bundledLibrary = Path.of(System.getProperty("java.library.path"), "libcocos2dcpp.so");

    @Test
    public void launchOpensAppActivityAfterSplash() {
        LanuchActivity launcher = Robolectric.buildActivity(LanuchActivity.class).create().start().postCreate(null).resume().get();
        // Before the looper advances, the splash has started nothing yet.
        assertNull(shadowOf(launcher).peekNextStartedActivity());
        // Advances the main looper's clock by 30 ms so the splash's delayed start runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(30));
        assertEquals(AppActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void networkChangeDuringSplashIsNotSentToEngine() {
        // Cleared first so a value left by another test cannot pass the null check.
        System.clearProperty("cocos2dcpp.networkType");
        // Only created, so the splash is still up and no AppActivity exists to pass the broadcast
        // on.
        Robolectric.buildActivity(LanuchActivity.class).create();
        Start.sendNetwork("none");
        assertNull(System.getProperty("cocos2dcpp.networkType"));
    }

    @Test
    public void appActivityShowsEngineGlView() throws Exception {
        Activity app = Start.launch();
        // The stub activity sets the GL view straight as its content, so it is the content frame's
        // first child, and getInstance returns the last view built.
        assertSame(Cocos2dxGLSurfaceView.getInstance(), ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void newVersionClearsUpdateAndRecordsVersion() throws Exception {
        // The recorded 0.9 differs from the app's 1.0, so launch deletes update/ and records 1.0.
        write("Launch_Major_Version.pb", "0.9");
        write("update/old.txt", "old");
        Start.launch();
        assertFalse(new File(files, "update").exists());
        assertEquals("1.0", Files.readString(new File(files, "Launch_Major_Version.pb").toPath()));
    }

    @Test
    public void sameVersionKeepsUpdate() throws Exception {
        // A matching version leaves update/ untouched.
        write("Launch_Major_Version.pb", "1.0");
        write("update/old.txt", "old");
        Start.launch();
        assertTrue(new File(files, "update/old.txt").exists());
    }

    @Test
    public void completeDownloadIsUnzippedIntoUpdateSkippingMissingZipsAndOutsideEntriesAndClosingEachFile() throws Exception {
        // Set to match, so the update folder is not wiped before unpacking.
        write("Launch_Major_Version.pb", "1.0");
        // The entry ../outside.txt would land in the files directory itself unless entries are
        // kept inside update/.
        zip("update/temp/a.zip", "res/a.txt", "res/b.txt", "../outside.txt");
        // missing.zip comes first, to show that a missing zip is skipped and the later ones are
        // still unpacked.
        write("update/temp/download.json", "{\"path\":[{\"zip\":\"missing.zip\"},{\"zip\":\"a.zip\"}],\"complete\":true}");
        Start.launch();
        assertEquals("res/a.txt", Files.readString(new File(files, "update/res/a.txt").toPath()));
        assertFalse(new File(files, "outside.txt").exists());
        // Once unpacked, the temp folder with its zips and download.json is gone.
        assertFalse(new File(files, "update/temp").exists());
        // Lists every open descriptor of the process; none may still point into the files
        // directory, so each zip and written file was closed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().startsWith(files.getCanonicalPath()));
        }
    }

    @Test
    public void incompleteDownloadIsLeftAlone() throws Exception {
        write("Launch_Major_Version.pb", "1.0");
        zip("update/temp/a.zip", "res/a.txt");
        // With complete set to false, launch must neither unpack the zips nor delete temp.
        write("update/temp/download.json", "{\"path\":[{\"zip\":\"a.zip\"}],\"complete\":false}");
        Start.launch();
        assertTrue(new File(files, "update/temp/a.zip").exists());
        assertFalse(new File(files, "update/res").exists());
    }

    @Test
    public void bundledLibraryIsLoaded() throws Exception {
        Start.launch();
        // /proc/self/maps lists the files mapped into this process; toRealPath resolves links,
        // because maps shows the resolved path.
        assertTrue(Files.readString(Path.of("/proc/self/maps")).contains(bundledLibrary.toRealPath().toString()));
    }

    @Test
    public void updatedLibraryIsLoadedInPlaceOfBundled() throws Exception {
        write("Launch_Major_Version.pb", "1.0");
        File updated = new File(files, "update/lib/armeabi/libcocos2dcpp.so");
        updated.getParentFile().mkdirs();
        // A byte copy of the bundled library, so only its path tells which one was loaded.
        Files.copy(bundledLibrary, updated.toPath());
        Start.launch();
        assertTrue(Files.readString(Path.of("/proc/self/maps")).contains(updated.getCanonicalPath()));
    }

    /**
     * Creates the parent folders first, so names such as update/old.txt need no setup.
     */
    private void write(String name, String text) throws Exception {
        File file = new File(files, name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /** Writes a zip whose entries, without folder entries, each hold their own name. */
    private void zip(String name, String... entries) throws Exception {
        // The empty file only creates the parent folders; the zip stream then overwrites it.
        write(name, "");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(files, name)))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes());
            }
        }
    }
}
