// Stand-in for the host's part, what Android does for the app and Robolectric does not:
// mounted storage with free space, the surfaces' callbacks, the main looper while other
// threads post to it, and a reading of the screen. Launch and the tests start the app with it.
package com.calnotro.dundef15;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

public final class Host {

    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;

    private Host() {
    }

    /** What the engine stand-in last received through the native method, or null. */
    public static String engine(String method) {
        return System.getProperty("engine." + method);
    }

    /** Forgets what the engine stand-in received. */
    public static void clearEngine() {
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("engine."));
    }

    /** Creates, starts and resumes the app, with storage mounted (or not) and 2 GB free. */
    public static ActivityController<ddapp> start(boolean mounted) {
        clearEngine();
        ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        return Robolectric.buildActivity(ddapp.class).create().start().resume().visible().windowFocusChanged(true);
    }

    /** Creates the surface of a SurfaceView at the given size, as the window system does. */
    public static void surface(SurfaceView view, int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, width, height);
        }
    }

    /** The first SurfaceView on the activity's screen: the GPU surface. */
    public static SurfaceView gpuView(ddapp app) {
        return (SurfaceView) find(app.getWindow().getDecorView(), SurfaceView.class);
    }

    public static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the engine stand-in received since it was last forgotten, one call a line; then forgets it. */
    public static String engineCalls() {
        String calls = System.getProperty("engine.calls", "");
        clearEngine();
        return calls;
    }

    /** Runs what the main looper holds now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Runs the main looper as a person watches the screen: tells each new screen and dialog to
     * out, answers Yes to each question, and ends once the engine's init has run or a dialog
     * that asks nothing stays (an error), or after two minutes.
     */
    public static void run(ddapp app, Consumer<String> out) {
        String shown = "";
        AlertDialog answered = null;
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            idleUntil(() -> engine("init") != null || dialog() != null, 200);
            String screen = describe(app.getWindow().getDecorView(), "  ");
            if (!screen.equals(shown)) {
                out.accept("screen:\n" + screen);
                shown = screen;
            }
            if (engine("init") != null) {
                return;
            }
            AlertDialog dialog = dialog();
            if (dialog != null && dialog != answered) {
                out.accept(describe(dialog) + "\n");
                answered = dialog;
                Button yes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (yes != null && app.getString(R.string.Yes).contentEquals(yes.getText())) {
                    out.accept("answered: " + yes.getText() + "\n");
                    yes.performClick();
                } else if (!(dialog instanceof ProgressDialog)) {
                    return;
                }
            }
        }
    }

    /** The dialog on screen, or null. */
    public static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A dialog's message and its buttons' texts. */
    public static String describe(AlertDialog dialog) {
        StringBuilder text = new StringBuilder("dialog: " + shadowOf(dialog).getMessage());
        for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
            if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE) {
                text.append(" [").append(dialog.getButton(which).getText()).append("]");
            }
        }
        return text.toString();
    }

    /** The views on screen, one a line, indented by depth, with their texts. */
    public static String describe(View view, String indent) {
        StringBuilder text = new StringBuilder(indent + view.getClass().getSimpleName());
        if (view instanceof TextView) {
            text.append(" \"").append(((TextView) view).getText()).append("\"");
        }
        if (view instanceof CustomProgressBar) {
            text.append(" ").append(Math.round(((CustomProgressBar) view).Progress * 100)).append("%");
        }
        text.append("\n");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(describe(group.getChildAt(i), indent + "  "));
            }
        }
        return text.toString();
    }
}
