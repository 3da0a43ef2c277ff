// The start: runs the app under Robolectric as a person would (mvn -q test -Dtest=Launch).
// It serves stubs/content with the content server stand-in on the port that the shipped
// DownloadInfo.xml names, does the host's part, answers Yes to each question, and prints what
// the screen shows and what the engine stand-in received, until the engine's init has run or an
// error dialog stays. Then it starts the app again, which finds the game installed.
package com.calnotro.dundef15;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        String info = new String(Files.readAllBytes(new File("src/main/assets/DownloadInfo.xml").toPath()), "UTF-8");
        Matcher url = Pattern.compile("<URL Path=\"([^\"]+)\"").matcher(info);
        url.find();
        try (ContentServer server = new ContentServer(new File("stubs/content"), URI.create(url.group(1)).getPort())) {
            System.out.println("== content server stand-in on " + url.group(1));
            ActivityController<ddapp> first = run("first start");
            if (Host.engine("init") != null) {
                first.pause().stop().destroy();
                run("second start");
            }
        }
    }

    private static ActivityController<ddapp> run(String title) {
        System.out.println("==== " + title);
        ActivityController<ddapp> controller = Host.start(true);
        Host.surface(Host.gpuView(controller.get()), Host.WIDTH, Host.HEIGHT);
        System.out.println("== GPU surface created at " + Host.WIDTH + "x" + Host.HEIGHT);
        Host.run(controller.get(), line -> System.out.print("== " + line));
        System.out.print("== the engine received:\n" + System.getProperty("engine.calls", ""));
        return controller;
    }
}
