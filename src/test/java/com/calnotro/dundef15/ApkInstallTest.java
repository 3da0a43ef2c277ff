package com.calnotro.dundef15;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app built with its game content bundled in the APK's assets (target/bundled.ap_). */
@RunWith(ApkInstallTest.BundledApp.class)
public class ApkInstallTest {

    public static class BundledApp extends RobolectricTestRunner {
        public BundledApp(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = new Properties();
            properties.putAll(super.getBuildSystemApiProperties());
            properties.setProperty("android_resource_apk", "target/bundled.ap_");
            return properties;
        }
    }

    @Test
    public void bundledContentIsCopiedWithProgressAndNothingIsDownloaded() throws Exception {
        int dead;
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = socket.getLocalPort();
        }
        ddapp app = Host.start(true).get();
        Content.store(app, Content.info(1, 1, "http://localhost:" + dead, "http://localhost:" + dead));
        Host.surface(Host.gpuView(app), Host.WIDTH, Host.HEIGHT);
        List<String> seen = new ArrayList<>();
        Host.run(app, seen::add);

        assertNotNull(Host.engine("init"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertFalse(seen.stream().anyMatch(line -> line.contains(app.getString(R.string.DownloadGameContent))));
        assertArrayEquals(Files.readAllBytes(new File("src/test/bundled/DunDef/Data/Bundled.txt").toPath()),
                Files.readAllBytes(new File(Content.storage(app), "Data/Bundled.txt").toPath()));
        assertTrue(new File(Content.storage(app), ".complete").exists());
    }
}
