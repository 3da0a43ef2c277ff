// The start: runs the app under Robolectric as a person would (mvn -q test -Dtest=Launch),
// doing the host's part, and prints what the screen shows and what the engine stand-in received,
// until the engine's init has run or an error dialog stays.
package com.calnotro.dundef15;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        ddapp app = Host.start(true).get();
        System.out.println("== started: " + app.getClass().getName());
        Host.surface(Host.gpuView(app), Host.WIDTH, Host.HEIGHT);
        System.out.println("== GPU surface created at " + Host.WIDTH + "x" + Host.HEIGHT);

        String shown = "";
        boolean ended = false;
        long end = System.currentTimeMillis() + 120_000;
        while (!ended && System.currentTimeMillis() < end) {
            ended = Host.idleUntil(() -> Host.engine("init") != null || Host.dialog() != null, 1000);
            String screen = Host.describe(app.getWindow().getDecorView(), "  ");
            if (!screen.equals(shown)) {
                System.out.print("== screen:\n" + screen);
                shown = screen;
            }
            AlertDialog dialog = Host.dialog();
            if (dialog != null) {
                System.out.println("== " + Host.describe(dialog));
            }
        }
        System.out.print("== the engine received:\n" + System.getProperty("engine.calls", ""));
    }
}
