/*
 * Exercises the content installer end to end. Most tests store a DownloadInfo.xml naming local
 * `ContentServer`s or dead ports, give the GPU view its surface, and let `Host.run` drive the app
 * while `seen` collects the lines it reports. They then check installed files, `_check` files,
 * `.complete`, dialogs and whether the engine reached init. Other tests build an
 * `AssetXMLInstaller` directly for one file sync, the wifi prompts, the repository install or the
 * choice between stored and packaged DownloadInfo.xml. Each server is closed in try-with-resources
 * before assertions, so the install must have finished while it was up.
 */
package com.calnotro.dundef15;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    private final List<String> seen = new ArrayList<>();
    private ddapp app;

    /** Starts the app with a stored DownloadInfo.xml; the install begins once the surface comes. */
    private ddapp start(String info) throws Exception {
        app = Host.start(true).get();
        Content.store(app, info);
        return app;
    }

    private void surfaceAndRun() {
        Host.surface(Host.gpuView(app), Host.WIDTH, Host.HEIGHT);
        Host.run(app, seen::add);
    }

    /**
     * Substring match over every reported line, because the messages are embedded in longer text.
     */
    private boolean saw(String text) {
        return seen.stream().anyMatch(line -> line.contains(text));
    }

    /**
     * Files land under `Data`, the `LocalPath` in the generated asset list.
     */
    private File data(String name) {
        return new File(Content.storage(app), "Data/" + name);
    }

    private static String url(int port) {
        return "http://localhost:" + port;
    }

    @Test
    public void firstStartDownloadsEveryFileWithProgressThenStartsTheEngine() throws Exception {
        // A `TotalSize` of 200 and Readme's real MD5. The push URL and the one content URL, at
        // priority 1, both point at this server, whose port comes from `port()`.
        try (ContentServer server = new ContentServer(Content.make(null, 200), 0)) {
            start(Content.info(1, 1, url(server.port()) + "/push", url(server.port())));
            surfaceAndRun();
        }
        assertNotNull(Host.engine("init"));
        assertTrue(saw(app.getString(R.string.DownloadGameContent)));
        assertTrue(saw("CustomProgressBar") && saw(app.getString(R.string.Downloaded)));
        // The progress text is present during the install but not in the last line reported.
        assertFalse(seen.get(seen.size() - 1).contains(app.getString(R.string.Downloaded)));

        assertArrayEquals(Content.README, Files.readAllBytes(data("Readme.txt").toPath()));
        // `Level.bin` is gunzipped on install, and `Movie.pak` is the plain first part joined with
        // the gunzipped second part.
        assertArrayEquals(Content.LEVEL, Files.readAllBytes(data("Level.bin").toPath()));
        assertEquals(new String(Content.PART0, StandardCharsets.UTF_8) + new String(Content.PART1, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(data("Movie.pak").toPath()), StandardCharsets.UTF_8));
        // Split parts, a part's check file and the `Level.binCOM` name are all gone after the
        // install.
        for (String gone : new String[] { "Movie.pak.0", "Movie.pak.1", "Movie.pak.0_check", "Level.binCOM" }) {
            assertFalse(gone, data(gone).exists());
        }
        // A file's `_check` holds its MD5 in lowercase hex.
        assertEquals(Content.md5(Content.README), AssetXMLInstaller.readFileAsString(data("Readme.txt_check").getPath()));
        assertTrue(data("Level.bin_check").exists() && data("Movie.pak_check").exists());
        assertTrue(new File(Content.storage(app), ".complete").exists());
    }

    @Test
    public void pushedNewerVersionsAskForTheUpdateAndTheNewBinary() throws Exception {
        File root = Content.make(null, 200);
        try (ContentServer server = new ContentServer(root, 0)) {
            String push = url(server.port()) + "/push";
            new File(root, "push").mkdir();
            // The server's `/push` answers with version 2 and binary version 2, against the stored
            // 1 and 1.
            Files.write(new File(root, "push/DownloadInfo.xml").toPath(),
                    Content.info(2, 2, push, url(server.port())).getBytes(StandardCharsets.UTF_8));
            start(Content.info(1, 1, push, url(server.port())));
            // `.complete` marks the content as installed, so only the pushed update can cause the
            // downloads that follow.
            new File(Content.storage(app), ".complete").createNewFile();
            surfaceAndRun();
        }
        assertTrue(saw(app.getString(R.string.BinaryUpdateMessage)));
        assertTrue(saw(app.getString(R.string.UpdateMessageBox)));
        // The binary update opens the store page for this package.
        assertEquals("market://details?id=com.calnotro.dundef15", shadowOf(app).getNextStartedActivity().getDataString());
        // The pushed DownloadInfo.xml replaces the stored one, and the content is still installed
        // and the engine started.
        assertTrue(AssetXMLInstaller.readFileAsString(new File(Content.storage(app), "DownloadInfo.xml").getPath()).contains("Version=\"2\""));
        assertTrue(data("Readme.txt").exists());
        assertNotNull(Host.engine("init"));
    }

    @Test
    public void aFailingServerGivesWayToTheNextByPriority() throws Exception {
        String dead = Content.nowhere();
        try (ContentServer server = new ContentServer(Content.make(null, 200), 0)) {
            // The push URL and the priority-1 URL are dead; the live server sits at priority 2.
            start(Content.info(1, 1, dead, dead, url(server.port())));
            surfaceAndRun();
        }
        assertNotNull(Host.engine("init"));
        assertTrue(data("Movie.pak").exists());
    }

    @Test
    public void whenAllServersFailTheErrorShowsAndRetryTriesAgain() throws Exception {
        String dead = Content.nowhere();
        start(Content.info(1, 1, dead, dead));
        surfaceAndRun();

        // With every URL dead, an Error dialog shows the connection failure and the engine is not
        // started.
        AlertDialog error = Host.dialog();
        assertEquals(app.getString(R.string.Error), shadowOf(error).getTitle());
        assertTrue(shadowOf(error).getMessage().toString().contains(app.getString(R.string.CouldntConnect_Failed)));
        assertNull(Host.engine("init"));
        // A server now listens on the formerly dead port, so pressing Retry, the positive button,
        // succeeds and a second `Host.run` reaches init.
        try (ContentServer server = new ContentServer(Content.make(null, 200), URI.create(dead).getPort())) {
            error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.run(app, seen::add);
        }
        assertNotNull(Host.engine("init"));
    }

    @Test
    public void aChecksumMismatchShowsTheChecksumError() throws Exception {
        // Readme is listed with a checksum its body cannot match.
        try (ContentServer server = new ContentServer(Content.make("00000000000000000000000000000000", 200), 0)) {
            start(Content.info(1, 1, url(server.port()), url(server.port())));
            surfaceAndRun();
        }
        assertTrue(shadowOf(Host.dialog()).getMessage().toString().contains(app.getString(R.string.Checksum_Failed)));
        // On a mismatch, neither `.complete` nor Readme's `_check` is written.
        assertFalse(new File(Content.storage(app), ".complete").exists());
        assertFalse(data("Readme.txt_check").exists());
    }

    @Test
    public void anAssetListThatClimbsOutOfTheInstallFolderShowsTheSyncErrorAndWritesNothingThere() throws Exception {
        File root = Content.make(null, 200);
        Path list = new File(root, "ETC/AndroidAssets.xml").toPath();
        // Rewriting `LocalPath` to `../Escape` points the directory outside storage; the sync
        // error must show and nothing may appear there.
        Files.write(list, new String(Files.readAllBytes(list), StandardCharsets.UTF_8)
                .replace("LocalPath=\"Data\"", "LocalPath=\"../Escape\"").getBytes(StandardCharsets.UTF_8));
        try (ContentServer server = new ContentServer(root, 0)) {
            start(Content.info(1, 1, url(server.port()), url(server.port())));
            surfaceAndRun();
        }
        assertTrue(shadowOf(Host.dialog()).getMessage().toString().contains(app.getString(R.string.SyncFile_Failed)));
        assertFalse(new File(Content.storage(app), "../Escape").exists());
    }

    @Test
    public void aServerTooSlowGivesWayAndItsDownloadStopsWhileTheNextGetsAFreshMeasure() throws Exception {
        CountDownLatch resume = new CountDownLatch(1);
        CountDownLatch sent = new CountDownLatch(1);
        HttpServer stalling = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Headers promise the full body, but only one byte is sent before the handler waits on
        // `resume` for up to 5 s; `sent` is counted down after the rest is written.
        stalling.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, Content.README.length);
            OutputStream body = exchange.getResponseBody();
            body.write(Content.README, 0, 1);
            body.flush();
            try {
                resume.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            body.write(Content.README, 1, Content.README.length - 1);
            exchange.close();
            sent.countDown();
        });
        stalling.start();
        try {
            // Priorities 1 to 3: a dead URL, the stalling server, then another dead URL; the push
            // URL is dead too.
            start(Content.info(1, 1, Content.nowhere(), url(stalling.getAddress().getPort()), Content.nowhere()));
            // Built directly so one `SyncFile` call can be timed; `LoadInformation` reads the
            // stored DownloadInfo.xml first.
            AssetXMLInstaller installer = new AssetXMLInstaller(app, app, "ETC", app.getAssets(), Content.storage(app).getPath() + "/", 100);
            installer.LoadInformation();
            Field slowSeconds = AssetXMLInstaller.class.getDeclaredField("RunningDownloadingTime");
            slowSeconds.setAccessible(true);
            // Reflection sets the private `RunningDownloadingTime` to 10 before the sync.
            slowSeconds.setFloat(installer, 10f);
            File readme = data("Readme.txt");
            readme.getParentFile().mkdirs();

            // "7" is README's byte length. The call must return null while the stalling server
            // still holds back all but one byte.
            assertNull(installer.SyncFile("Data", "Readme.txt", "7", Content.md5(Content.README), readme.getPath(), readme.getPath() + "_check", false));
            resume.countDown();
            // After the server finishes, 300 ms pass; the file must still be short of 7 bytes and
            // the speed check must fail.
            assertTrue(sent.await(5, TimeUnit.SECONDS));
            Thread.sleep(300);
            assertTrue(readme.length() < Content.README.length);
            assertFalse(installer.CheckDownloadSpeedHealth());
        } finally {
            stalling.stop(0);
        }
    }

    @Test
    public void tooLittleSpaceShowsNotEnoughSpace() throws Exception {
        try (ContentServer server = new ContentServer(Content.make(null, 200), 0)) {
            start(Content.info(1, 1, url(server.port()), url(server.port())));
            // Small stat numbers are registered for external storage, so the space check fails
            // before any file is written.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 2, 2);
            surfaceAndRun();
        }
        assertTrue(shadowOf(Host.dialog()).getMessage().toString().contains(app.getString(R.string.NotEnoughSpace)));
        assertFalse(data("Readme.txt").exists());
    }

    @Test
    public void backDuringTheDownloadAsksWhetherToCancel() throws Exception {
        // The socket is bound but never answers, so the download waits; back key-ups are sent
        // until the cancel dialog appears or 4 s pass.
        try (ServerSocket silent = new ServerSocket(0)) {
            start(Content.info(1, 1, url(silent.getLocalPort()), url(silent.getLocalPort())));
            Host.surface(Host.gpuView(app), Host.WIDTH, Host.HEIGHT);
            assertTrue(Host.idleUntil(() -> {
                app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                return Host.dialog() != null;
            }, 4_000));
            assertEquals(app.getString(R.string.CancelDownload), shadowOf(Host.dialog()).getMessage());
            // Confirming the cancel ends the process.
            Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.idle();
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        }
    }

    @Test
    public void wifiPromptsShowTheirDialogAndReturnTheChoice() throws Exception {
        app = Host.start(true).get();
        AssetXMLInstaller installer = new AssetXMLInstaller(app, app, "ETC", app.getAssets(), Content.storage(app).getPath() + "/", 100);

        // The prompt runs on its own thread because the call waits for an answer while this thread
        // idles the looper and presses the dialog's buttons.
        FutureTask<Boolean> ask = new FutureTask<>(installer::WouldYouLikeToBeOnWifi);
        new Thread(ask).start();
        assertTrue(Host.idleUntil(() -> Host.dialog() != null, 2_000));
        AlertDialog prompt = Host.dialog();
        assertEquals(app.getString(R.string.WifiMessageBox), shadowOf(prompt).getMessage());
        // The negative button makes the call return false.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idleUntil(ask::isDone, 2_000);
        assertFalse(ask.get());

        // While `bIsFullyConnected` is false the forced prompt offers Wifi Settings. Setting it
        // true lets the call return true and the dialog close without a button press.
        app.bIsFullyConnected = false;
        FutureTask<Boolean> forced = new FutureTask<>(installer::ForcedWouldYouLikeToBeOnWifi);
        new Thread(forced).start();
        assertTrue(Host.idleUntil(() -> Host.dialog() != null && Host.dialog() != prompt, 2_000));
        assertEquals(app.getString(R.string.WifiSettings), Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        app.bIsFullyConnected = true;
        assertTrue(forced.get(2, TimeUnit.SECONDS));
        Host.idle();
        assertNull(Host.dialog());
    }

    @Test
    public void repoManagerInstallsTheStartupFilesFromTheNamedHostThroughTheProxySettingAndFailsOnABadOrMissingList() throws Exception {
        File root = Files.createTempDirectory("repo").toFile();
        File version = new File(root, "Android/1.0/Data");
        version.mkdirs();
        Files.write(new File(version, "Startup.txt").toPath(), Content.README);
        // Template for one table-of-contents entry, with Readme's MD5 and size for every name.
        String entry = "<File><FileName>Data/%s</FileName><FileVersionPath>1.0</FileVersionPath>"
                + "<MD5>" + Content.md5(Content.README) + "</MD5><FileSize>" + Content.README.length + "</FileSize></File>";
        Files.write(new File(root, "Android/1.0/FILETOC.XML").toPath(),
                ("<FileTOC>" + String.format(entry, "Startup.txt") + String.format(entry, "Music.wav") + "</FileTOC>").getBytes(StandardCharsets.UTF_8));

        app = Host.start(true).get();
        String installPath = Content.storage(app).getPath() + "/";
        // An empty graphics type and a fresh installer on each call.
        Callable<Boolean> install = () -> new AssetXMLInstaller(app, app, "", app.getAssets(), installPath, 100).InstallRepoManagerAssets();
        boolean installed, escaped, unreachable;
        try (ContentServer server = new ContentServer(root, 0)) {
            // These properties send the installer's HTTP requests to this server, which stands in
            // for whatever host the installer names.
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            installed = install.call();
            // A list whose only entry climbs two levels up must fail and create nothing beside the
            // install folder.
            Files.write(new File(root, "Android/1.0/FILETOC.XML").toPath(),
                    ("<FileTOC>" + String.format(entry, "../../Escape.txt") + "</FileTOC>").getBytes(StandardCharsets.UTF_8));
            escaped = install.call();
            // Pointing the proxy at a dead port makes the install report failure.
            System.setProperty("http.proxyPort", String.valueOf(URI.create(Content.nowhere()).getPort()));
            unreachable = install.call();
        } finally {
            // Cleared in `finally` so later tests in the same JVM make direct connections.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertTrue(installed);
        assertArrayEquals(Content.README, Files.readAllBytes(data("Startup.txt").toPath()));
        assertTrue(data("Startup.txt_check").exists());
        assertFalse(data("Music.wav").exists());
        assertFalse(escaped || new File(installPath, "../Escape.txt").exists());
        assertFalse(unreachable);
    }

    @Test
    public void theStoredDownloadInfoIsUsedUnlessOlderThanThePackagedOne() throws Exception {
        app = Host.start(true).get();
        String installPath = Content.storage(app).getPath() + "/";
        File stored = new File(installPath, "DownloadInfo.xml");
        // The DownloadInfo.xml packaged with the app, used for byte comparison.
        String packaged = new String(Files.readAllBytes(new File("src/main/assets/DownloadInfo.xml").toPath()), StandardCharsets.UTF_8);

        String same = Content.info(1, 1, "http://localhost:1", "http://localhost:1");
        Content.store(app, same);
        new AssetXMLInstaller(app, app, "ETC", app.getAssets(), installPath, 100).LoadInformation();
        // A stored file at version 1 survives `LoadInformation` unchanged.
        assertEquals(same, AssetXMLInstaller.readFileAsString(stored.getPath()));

        Content.store(app, Content.info(0, 1, "http://localhost:1", "http://localhost:1"));
        new AssetXMLInstaller(app, app, "ETC", app.getAssets(), installPath, 100).LoadInformation();
        // A stored version 0 is replaced by the packaged file, byte for byte.
        assertEquals(packaged, AssetXMLInstaller.readFileAsString(stored.getPath()));
    }
}
