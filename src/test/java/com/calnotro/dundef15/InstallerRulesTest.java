/*
 * Checks, with plain JUnit and no Android runtime, what the installer relies on: server ordering
 * in ServerPrioritySystem, the checksum files and asset-list check of AssetXMLInstaller, and
 * HttpDownload against local HTTP servers. The download test serves real files through
 * ContentServer on a free loopback port and uses a second JDK HttpServer that sends no length.
 */
package com.calnotro.dundef15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** The rules the installer rests on, outside the app. */
public class InstallerRulesTest {

    /**
     * CompletePushedList must follow the pushes before the first grab; servers go out lowest
     * priority number first, whatever the push order.
     */
    @Test
    public void serversAreHandedOutByPriorityWhateverOrderTheyAreListedInAndAgainAfterAReset() {
        ServerPrioritySystem servers = new ServerPrioritySystem();
        servers.PushNewServer("two", 2);
        servers.PushNewServer("one-a", 1);
        servers.PushNewServer("three", 3);
        servers.PushNewServer("one-b", 1);
        servers.CompletePushedList();

        // The two priority-1 servers are compared as a set because their order between each other
        // is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("one-a", "one-b")),
                new HashSet<>(Arrays.asList(servers.GrabNextServer(), servers.GrabNextServer())));
        assertEquals("two", servers.GrabNextServer());
        assertEquals("three", servers.GrabNextServer());
        assertFalse(servers.HasNextServer());
        // Once the list is used up, a grab yields the empty string rather than failing.
        assertEquals("", servers.GrabNextServer());

        // Reset drops whatever was left, so after a new push and completion only the new server is
        // handed out.
        servers.Reset();
        servers.PushNewServer("pushed", 1);
        servers.CompletePushedList();
        assertEquals("pushed", servers.GrabNextServer());
    }

    @Test
    public void aCheckFileMatchesOnlyItsOwnMd5() throws Exception {
        File check = File.createTempFile("Readme.txt", "_check");
        // WriteCheckSum stores the given MD5 in the file; only that same string is accepted on
        // reading, and nothing once the file is gone.
        assertTrue(AssetXMLInstaller.WriteCheckSum(check.getPath(), "abc"));
        assertTrue(AssetXMLInstaller.HasValidCheckSum(check.getPath(), "abc"));
        assertFalse(AssetXMLInstaller.HasValidCheckSum(check.getPath(), "abd"));
        check.delete();
        assertFalse(AssetXMLInstaller.HasValidCheckSum(check.getPath(), "abc"));
    }

    @Test
    public void anAssetListIsValidOnlyWithAssetsOnItsFirstLine() throws Exception {
        AssetXMLInstaller installer = new AssetXMLInstaller(null, null, "ETC", null, "", 0);
        File list = File.createTempFile("AndroidAssets", ".xml");
        Files.write(list.toPath(), "<Assets>\n</Assets>\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(installer.IsValidAssetXml(list));
        // Only the first line counts, so even an XML declaration before the Assets tag is refused.
        Files.write(list.toPath(), "<?xml version=\"1.0\"?>\n<Assets>\n</Assets>\n".getBytes(StandardCharsets.UTF_8));
        assertFalse(installer.IsValidAssetXml(list));
        // An error page served in place of the list is refused as well.
        Files.write(list.toPath(), "<html>Not Found</html>\n".getBytes(StandardCharsets.UTF_8));
        assertFalse(installer.IsValidAssetXml(list));
    }

    /**
     * Polls every 10 ms, for at most 500 rounds or about five seconds, while the status stays 0,
     * then returns the download in whatever state it reached.
     */
    private static HttpDownload download(String url, ByteArrayOutputStream out) throws InterruptedException {
        HttpDownload download = new HttpDownload(url, out, 5);
        for (int i = 0; i < 500 && download.getStatus() == 0; i++) {
            Thread.sleep(10);
        }
        return download;
    }

    @Test
    public void aDownloadCompletesOnlyWithAKnownLengthFullyRead() throws Exception {
        File root = Files.createTempDirectory("served").toFile();
        Files.write(new File(root, "file.bin").toPath(), Content.README);
        HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        chunked.createContext("/", exchange -> {
            // A length of 0 makes the JDK server send the body chunked with no Content-Length,
            // which the last request needs.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(Content.README);
            exchange.close();
        });
        chunked.start();
        try (ContentServer server = new ContentServer(root, 0)) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            HttpDownload complete = download("http://localhost:" + server.port() + "/file.bin", body);
            // The test expects status 2 for a finished download, with size, bytes read and 100%
            // progress all matching the served file.
            assertEquals(2, complete.getStatus());
            assertEquals(Content.README.length, complete.getSize());
            assertEquals(Content.README.length, complete.getDownloaded());
            assertEquals(100.0f, complete.getProgress(), 0.01f);
            assertEquals(new String(Content.README, StandardCharsets.UTF_8), body.toString("UTF-8"));

            HttpDownload missing = download("http://localhost:" + server.port() + "/missing.bin", new ByteArrayOutputStream());
            assertTrue(missing.getStatus() > 2);
            assertTrue(missing.getSize() <= 0);

            // A fully sent body still fails when its length was never announced.
            HttpDownload unknownLength = download("http://localhost:" + chunked.getAddress().getPort() + "/", new ByteArrayOutputStream());
            assertTrue(unknownLength.getStatus() > 2);
        } finally {
            chunked.stop(0);
        }
    }
}
