/*
 * Starts the app under Robolectric and checks how launch ends: with the engine's init reached and
 * the splash shown, even when the game library cannot be copied, or with only the no-storage
 * dialog when external storage is absent.
 */
package com.calnotro.dundef15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchReachesEngineInitWithSplashOnScreen() throws Exception {
        ddapp app = Content.startInstalled().get();

        assertNotNull(Host.engine("init"));
        // The init arguments begin with the 1280 by 720 screen size.
        assertTrue(Host.engine("init").startsWith("1280,720,"));
        assertEquals("true", Host.engine("initEGLCallback"));
        assertNotNull(Host.engine("StartBootStrapper"));
        assertNotNull(Host.engine("GetGameBinary"));
        assertNotNull(Host.find(app.getWindow().getDecorView(), ImageView.class));
        assertNull(Host.dialog());
    }

    @Test
    public void aGameLibraryThatCannotBeCopiedIsLoadedFromWhereItLies() throws Exception {
        ActivityController<ddapp> controller = Host.start(true);
        // A directory placed where the library's copy would go makes copying impossible before
        // content is installed.
        new File(controller.get().getApplicationInfo().dataDir, "DunDef-Android.so").mkdirs();
        Content.startInstalled(controller);

        assertNotNull(Host.engine("init"));
    }

    @Test
    public void withoutSdCardTheNoSdCardDialogShowsAndTheEngineIsNotStarted() {
        ddapp app = Host.start(false).get();
        // The dialog may come from posted work, so the looper runs for up to two seconds.
        Host.idleUntil(() -> Host.dialog() != null, 2_000);

        assertEquals(app.getString(R.string.NoSDCard), shadowOf(Host.dialog()).getMessage());
        assertNull(Host.gpuView(app));
        assertNull(Host.engine("init"));
    }
}
