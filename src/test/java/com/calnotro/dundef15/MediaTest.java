/*
 * Drives the activity's media callbacks under Robolectric, after Content has started an installed
 * app, and checks the MediaPlayers and SoundPool it creates. Media files are empty files under the
 * app's storage; data sources, states and volumes are read through Robolectric shadows, and
 * players are taken from the app's fields by name. Engine calls are read back through Host,
 * cleared before each test.
 */
package com.calnotro.dundef15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.SurfaceView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private ActivityController<ddapp> controller;
    private ddapp app;

    @Before
    public void startInstalled() throws Exception {
        controller = Content.startInstalled();
        app = controller.get();
        // Gives every data source a 1000 ms length and no preparation delay, so any stored path
        // can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Host.clearEngine();
    }

    /**
     * Only the path matters to the assertions, so an empty file with its folders is enough.
     */
    private File stored(String path) throws Exception {
        File file = new File(Content.storage(app), path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    private MediaPlayer player(String name) throws Exception {
        // Some players are set up from posted work, so the looper is run before the field is read.
        Host.idle();
        return (MediaPlayer) Content.field(app, name);
    }

    @Test
    public void aMoviePlaysOnItsSurfaceUntilItCompletes() throws Exception {
        File movie = stored("Movies/Intro.mp4");
        app.JavaCallback_StartVideo("Intro");
        assertTrue(app.JavaCallback_IsMoviePlaying());
        Host.idle();
        SurfaceView video = (SurfaceView) Content.field(app, "videoView");
        assertTrue(video.getParent() != null);
        // The movie is expected to start after its surface is created, imitated here at 1280 by
        // 720.
        Host.surface(video, Host.WIDTH, Host.HEIGHT);
        MediaPlayer player = player("mediaPlayer");
        // Starting may take several rounds of posted work, so the looper runs until STARTED or two
        // seconds pass.
        assertTrue(Host.idleUntil(() -> shadowOf(player).getState() == State.STARTED, 2_000));
        assertEquals(DataSource.toDataSource(movie.getPath()), shadowOf(player).getDataSource());

        app.JavaCallback_SetVideoVolume(0.5f);
        Host.idle();
        // For 0.5 the expected left volume is 1 − ln 50 / ln 100, about 0.151, a logarithmic curve
        // rather than 0.5.
        assertEquals(1 - Math.log(50) / Math.log(100), shadowOf(player).getLeftVolume(), 0.001);

        // Completion sends movieFinished() to the engine, removes the view from its parent and
        // clears the player field.
        shadowOf(player).invokeCompletionListener();
        Host.idle();
        assertEquals("movieFinished()\n", Host.engineCalls());
        assertFalse(app.JavaCallback_IsMoviePlaying());
        assertNull(video.getParent());
        assertNull(Content.field(app, "mediaPlayer"));
    }

    @Test
    public void theVideoVolumeIsClampedAndFullAtTheTop() throws Exception {
        stored("Movies/Intro.mp4");
        app.JavaCallback_StartVideo("Intro");
        Host.idle();
        Host.surface((SurfaceView) Content.field(app, "videoView"), Host.WIDTH, Host.HEIGHT);
        MediaPlayer player = player("mediaPlayer");
        assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0.001f);
        // With no volume set the movie starts at full; −3 clamps to 0 and 7 to 1.
        app.JavaCallback_SetVideoVolume(-3);
        Host.idle();
        assertEquals(0.0f, shadowOf(player).getLeftVolume(), 0.001f);
        app.JavaCallback_SetVideoVolume(7);
        Host.idle();
        assertEquals(1.0f, shadowOf(player).getRightVolume(), 0.001f);
    }

    @Test
    public void musicAndVoicePlayAtTheMusicVolumeAndPauseWhileInterrupted() throws Exception {
        File song = stored("MP3Music/Theme.mp3");
        stored("Audio/Hello.mp3");
        // A music volume set before playing applies to the song and the voice overlay alike.
        app.JavaCallback_UpdateMusicVolume(0.5f);
        app.JavaCallback_PlaySong("Theme", true);
        // The overlay takes a path including the base folder, whereas the song is named without
        // folder or extension.
        app.PlayVoiceOverlay("DunDef/Audio/Hello.mp3");
        MediaPlayer music = player("songPlayer");
        MediaPlayer voice = player("voiceOverlayPlayer");
        assertEquals(DataSource.toDataSource(song.getPath()), shadowOf(music).getDataSource());
        assertTrue(music.isLooping() && music.isPlaying() && voice.isPlaying());
        assertEquals(0.5f, shadowOf(music).getLeftVolume(), 0.001f);
        assertEquals(0.5f, shadowOf(voice).getLeftVolume(), 0.001f);

        app.JavaCallback_UpdateMusicVolume(0.25f);
        Host.idle();
        assertEquals(0.25f, shadowOf(music).getLeftVolume(), 0.001f);
        assertEquals(0.25f, shadowOf(voice).getRightVolume(), 0.001f);

        // Pausing the activity pauses both players; resuming restarts them.
        controller.pause();
        assertEquals(State.PAUSED, shadowOf(music).getState());
        assertEquals(State.PAUSED, shadowOf(voice).getState());
        controller.resume();
        assertTrue(music.isPlaying() && voice.isPlaying());

        // StopSong(true) releases only the voice overlay; the song keeps playing until
        // StopSong(false).
        app.JavaCallback_StopSong(true);
        Host.idle();
        assertNull(Content.field(app, "voiceOverlayPlayer"));
        assertTrue(music.isPlaying());
        app.JavaCallback_StopSong(false);
        Host.idle();
        assertNull(Content.field(app, "songPlayer"));
    }

    @Test
    public void soundEffectsLoadFromStorageAndPlay() throws Exception {
        File click = stored("Audio/Click.wav");
        // The sound is found by name in the Audio folder; ids are positive, and 0 means not found,
        // as the last assert shows.
        int sound = app.JavaCallback_loadSoundFile("Click");
        assertTrue(sound > 0);
        int stream = app.JavaCallback_playSound(sound, true);
        app.JavaCallback_setVolume(stream, 0.5f);
        app.JavaCallback_stopSound(stream);
        app.JavaCallback_unloadSoundID(sound);
        // The shadow pool records played paths, proving the stored file was the one loaded.
        assertTrue(shadowOf((SoundPool) Content.field(app, "GSoundPool")).wasPathPlayed(click.getPath()));
        assertEquals(0, app.JavaCallback_loadSoundFile("Missing"));
    }
}
