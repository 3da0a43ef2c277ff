package com.calnotro.dundef15;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.GZIPOutputStream;

import org.robolectric.android.controller.ActivityController;

/** Content sets for the installer, made in a temporary folder, and the stored DownloadInfo.xml. */
final class Content {

    /**
     * Bodies of the files in the content set. Their MD5s and sizes go into the asset list.
     */
    static final byte[] README = "readme\n".getBytes(StandardCharsets.UTF_8);
    static final byte[] LEVEL = "level, sent gzip-compressed\n".getBytes(StandardCharsets.UTF_8);
    static final byte[] PART0 = "movie, first part\n".getBytes(StandardCharsets.UTF_8);
    static final byte[] PART1 = "movie, second part, sent gzip-compressed\n".getBytes(StandardCharsets.UTF_8);

    private Content() {
    }

    /**
     * Writes a content set for the graphics type ETC: Data/Readme.txt plain, Data/Level.bin gzip,
     * Data/Movie.pak split into a plain and a gzip part. readmeMd5 null lists Readme's own MD5.
     */
    static File make(String readmeMd5, long totalSize) throws Exception {
        File root = Files.createTempDirectory("content").toFile();
        File data = new File(root, "ETC/Data");
        data.mkdirs();
        Files.write(new File(data, "Readme.txt").toPath(), README);
        Files.write(new File(data, "Level.bin").toPath(), gzip(LEVEL));
        Files.write(new File(data, "Movie.pak.0").toPath(), PART0);
        Files.write(new File(data, "Movie.pak.1").toPath(), gzip(PART1));
        // The joined movie is PART0 followed by uncompressed PART1. Its Size and MD5 are those of
        // the joined text.
        byte[] movie = (new String(PART0, StandardCharsets.UTF_8) + new String(PART1, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        // The split movie's File element is left open so its SplitFile parts nest inside it. Every
        // other element closes itself with "/>".
        String xml = "<Assets>\n"
                + "<Information TotalNumberOfFiles=\"3\" TotalSize=\"" + totalSize + "\" />\n"
                + "<Directory LocalPath=\"Data\">\n"
                + file("Readme.txt", README, readmeMd5 != null ? readmeMd5 : md5(README), "") + "/>\n"
                + file("Level.bin", LEVEL, md5(LEVEL), "YES") + "/>\n"
                + file("Movie.pak", movie, md5(movie), "") + " Split=\"YES\">\n"
                + file("Movie.pak.0", PART0, md5(PART0), "") + "/>\n"
                + file("Movie.pak.1", PART1, md5(PART1), "YES") + "/>\n"
                + "</File>\n</Directory>\n</Assets>\n";
        Files.write(new File(root, "ETC/AndroidAssets.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return root;
    }

    private static String file(String name, byte[] body, String md5, String compressed) {
        // Names holding ".pak.", such as Movie.pak.0, are split parts. The tag is returned open
        // for the caller to close.
        String tag = name.contains(".pak.") ? "SplitFile" : "File";
        // Size and MD5 describe the uncompressed body, even for files stored gzip-compressed.
        return "<" + tag + " Name=\"" + name + "\" Size=\"" + body.length + "\" MD5=\"" + md5 + "\" Compressed=\"" + compressed + "\" ";
    }

    static byte[] gzip(byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(body);
        }
        return out.toByteArray();
    }

    static String md5(byte[] body) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
            // Each byte becomes two lowercase hex digits, negative bytes included, giving 32
            // characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A DownloadInfo.xml whose URLs get priorities 1, 2, ... in the order given. */
    static String info(int version, int binaryVersion, String pushUrl, String... urls) {
        StringBuilder xml = new StringBuilder("<DownloadInfo Version=\"" + version + "\" BinaryVersion=\"" + binaryVersion
                + "\" PushURL=\"" + pushUrl + "\">\n");
        for (int i = 0; i < urls.length; i++) {
            // The first URL gets priority 1, the second 2, and so on.
            xml.append("<URL Path=\"").append(urls[i]).append("\" Priority=\"").append(i + 1).append("\" />\n");
        }
        return xml.append("</DownloadInfo>\n").toString();
    }

    /** The app's storage root, where the game is installed. */
    static File storage(ddapp app) {
        return new File(app.getAppLocalValue("STORAGE_ROOT"));
    }

    /** Stores a DownloadInfo.xml in the app's storage root, as an earlier start would have. */
    static void store(ddapp app, String info) throws IOException {
        storage(app).mkdirs();
        Files.write(new File(storage(app), "DownloadInfo.xml").toPath(), info.getBytes(StandardCharsets.UTF_8));
    }

    /** A URL on a free port where nothing listens. */
    static String nowhere() throws IOException {
        // The socket closes on return, leaving the port free with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort();
        }
    }

    /** Starts the app with the game installed and runs it to the engine's init. */
    static ActivityController<ddapp> startInstalled() throws Exception {
        return startInstalled(Host.start(true));
    }

    /** Runs an app that has been started, with the game installed, to the engine's init. */
    static ActivityController<ddapp> startInstalled(ActivityController<ddapp> controller) throws Exception {
        ddapp app = controller.get();
        // The push URL and the only server both lead nowhere, so no update can be found. The
        // .complete marker counts the game as installed.
        store(app, info(1, 1, nowhere(), nowhere()));
        new File(storage(app), ".complete").createNewFile();
        Host.surface(Host.gpuView(app), Host.WIDTH, Host.HEIGHT);
        // Waits up to 10 seconds for the engine's init.
        Host.idleUntil(() -> Host.engine("init") != null, 10_000);
        return controller;
    }

    /** What the app holds in one of its private fields: a media player, the sound pool, a view. */
    static Object field(ddapp app, String name) throws ReflectiveOperationException {
        Field field = ddapp.class.getDeclaredField(name);
        // The fields are private, so access is opened by reflection.
        field.setAccessible(true);
        return field.get(app);
    }
}
