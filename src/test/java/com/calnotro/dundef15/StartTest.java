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

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchReachesEngineInitWithSplashOnScreen() throws Exception {
        ddapp app = Host.start(true).get();
        try (ContentServer server = new ContentServer(Content.make(null, 200), 0)) {
            String url = "http://localhost:" + server.port();
            Content.store(app, Content.info(1, 1, url, url));
            new File(Content.storage(app), ".complete").createNewFile();
            Host.surface(Host.gpuView(app), Host.WIDTH, Host.HEIGHT);
            assertTrue(Host.idleUntil(() -> Host.engine("init") != null, 10_000));
        }
        assertTrue(Host.engine("init").startsWith("1280,720,"));
        assertEquals("true", Host.engine("initEGLCallback"));
        assertNotNull(Host.engine("StartBootStrapper"));
        assertNotNull(Host.engine("GetGameBinary"));
        assertNotNull(Host.find(app.getWindow().getDecorView(), ImageView.class));
        assertNull(Host.dialog());
    }

    @Test
    public void withoutSdCardTheNoSdCardDialogShowsAndTheEngineIsNotStarted() {
        ddapp app = Host.start(false).get();
        Host.idleUntil(() -> Host.dialog() != null, 2_000);

        assertEquals(app.getString(R.string.NoSDCard), shadowOf(Host.dialog()).getMessage());
        assertNull(Host.gpuView(app));
        assertNull(Host.engine("init"));
    }
}
