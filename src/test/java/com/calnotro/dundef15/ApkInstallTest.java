/*
 * Runs the app against a resource APK whose assets already hold the game content, and checks three
 * things. On first start that content is copied into storage with a progress dialog and no
 * download prompt. A copy that fails leaves no `.complete` marker, so the next start copies again.
 * Voices, sounds and movies are read from storage first and fall back to the assets. Each test
 * goes through `run`, which sets `app` and collects every line `Host.run` reports into `seen`.
 */
package com.calnotro.dundef15;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.SurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The app built with its game content bundled in the APK's assets (target/bundled.ap_). */
@RunWith(ApkInstallTest.BundledApp.class)
public class ApkInstallTest {

    /**
     * Test runner that changes only the resource APK Robolectric loads, so `getAssets()` sees the
     * bundled `DunDef` tree.
     */
    public static class BundledApp extends RobolectricTestRunner {
        public BundledApp(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = new Properties();
            // The build system's properties are copied first, so only `android_resource_apk`
            // differs from a normal run.
            properties.putAll(super.getBuildSystemApiProperties());
            properties.setProperty("android_resource_apk", "target/bundled.ap_");
            return properties;
        }
    }

    /**
     * Filled by `Host.run`; tests search these lines for user-facing text such as the download
     * prompt.
     */
    private final List<String> seen = new ArrayList<>();
    private ddapp app;

    /** Starts as a user does: nothing stored before the first start, no content server anywhere. */
    private ActivityController<ddapp> startBundled() throws Exception {
        return run(Host.start(true));
    }

    /**
     * The GPU view gets its WIDTH×HEIGHT surface before `Host.run`, and `app` is assigned before
     * either, so later assertions can read its storage and fields.
     */
    private ActivityController<ddapp> run(ActivityController<ddapp> controller) {
        app = controller.get();
        Host.surface(Host.gpuView(app), Host.WIDTH, Host.HEIGHT);
        Host.run(app, seen::add);
        return controller;
    }

    @Test
    public void bundledContentIsCopiedWithProgressOnTheFirstStartAndNothingIsDownloaded() throws Exception {
        ActivityController<ddapp> first = startBundled();

        assertNotNull(Host.engine("init"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        // The download prompt's text must appear in no reported line, which shows the content came
        // from the APK and not from a server.
        assertFalse(seen.stream().anyMatch(line -> line.contains(app.getString(R.string.DownloadGameContent))));
        // The source under `DunDef/Data` must land byte for byte under `Data` in storage, so the
        // `DunDef/` prefix is dropped on copy.
        assertArrayEquals(Files.readAllBytes(new File("src/test/bundled/DunDef/Data/Bundled.txt").toPath()),
                Files.readAllBytes(new File(Content.storage(app), "Data/Bundled.txt").toPath()));
        assertTrue(new File(Content.storage(app), ".complete").exists());

        first.pause().stop().destroy();
        // The dialog record is reset so that a null latest dialog proves the second start, with
        // `.complete` present, shows no progress dialog.
        ShadowAlertDialog.reset();
        startBundled();
        assertNotNull(Host.engine("init"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aCopyThatFailsLeavesTheInstallUnmarkedSoTheNextStartCopiesAgain() throws Exception {
        // Started without running, so the blocking directory below exists before the copy begins.
        ActivityController<ddapp> first = Host.start(true);
        File copy = new File(Content.storage(first.get()), "Data/Bundled.txt");
        // A directory at the target path keeps the copy from writing `Bundled.txt` as a file,
        // which forces the failure.
        copy.mkdirs();
        run(first);
        assertFalse(new File(Content.storage(app), ".complete").exists());

        first.pause().stop().destroy();
        // Removing the empty directory lets the second copy succeed; `isFile` shows a real file
        // replaced it.
        copy.delete();
        startBundled();
        assertTrue(copy.isFile() && new File(Content.storage(app), ".complete").exists());
    }

    @Test
    public void moviesVoicesAndSoundsComeFromStorageBeforeTheAssets() throws Exception {
        startBundled();
        // Every data source reports a 1000 ms length with no preparation delay, so prepared
        // players can reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        File storage = Content.storage(app);

        app.PlayVoiceOverlay("DunDef/Audio/Hello.mp3");
        Host.idle();
        MediaPlayer voice = (MediaPlayer) Content.field(app, "voiceOverlayPlayer");
        // The request names `DunDef/Audio/Hello.mp3`, yet the player is given `Audio/Hello.mp3`
        // under storage.
        assertEquals(DataSource.toDataSource(new File(storage, "Audio/Hello.mp3").getPath()), shadowOf(voice).getDataSource());
        new File(storage, "Audio/Hello.mp3").delete();
        app.PlayVoiceOverlay("DunDef/Audio/Hello.mp3");
        Host.idle();
        voice = (MediaPlayer) Content.field(app, "voiceOverlayPlayer");
        // With the stored file gone, the voice plays from another source, the assets, and still
        // starts.
        assertNotEquals(DataSource.toDataSource(new File(storage, "Audio/Hello.mp3").getPath()), shadowOf(voice).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(voice).getState());

        SoundPool sounds = (SoundPool) Content.field(app, "GSoundPool");
        app.JavaCallback_playSound(app.JavaCallback_loadSoundFile("Click"), false);
        assertTrue(shadowOf(sounds).wasPathPlayed(new File(storage, "Audio/Click.wav").getPath()));
        new File(storage, "Audio/Click.wav").delete();
        AssetFileDescriptor asset = app.getAssets().openFd("DunDef/Audio/Click.wav");
        app.JavaCallback_playSound(app.JavaCallback_loadSoundFile("Click"), false);
        // After the stored WAV is removed, the pool loads the asset's descriptor, recorded as
        // `asset:<offset>:<length>`; a name found in neither place loads as id 0.
        assertTrue(shadowOf(sounds).wasPathPlayed("asset:" + asset.getStartOffset() + ":" + asset.getLength()));
        assertEquals(0, app.JavaCallback_loadSoundFile("Missing"));

        new File(storage, "Movies/Intro.mp4").delete();
        app.JavaCallback_StartVideo("Intro");
        Host.idle();
        // The video view needs a surface before the movie player is given its source.
        Host.surface((SurfaceView) Content.field(app, "videoView"), Host.WIDTH, Host.HEIGHT);
        MediaPlayer movie = (MediaPlayer) Content.field(app, "mediaPlayer");
        assertNotEquals(DataSource.toDataSource(new File(storage, "Movies/Intro.mp4").getPath()), shadowOf(movie).getDataSource());
        assertNotNull(shadowOf(movie).getDataSource());
        Host.clearEngine();
        // Engine calls are cleared first, so the only call logged for an unknown movie is the
        // immediate `movieFinished()`.
        app.JavaCallback_StartVideo("Missing");
        assertEquals("movieFinished()\n", Host.engineCalls());
        assertFalse(app.JavaCallback_IsMoviePlaying());
    }
}
