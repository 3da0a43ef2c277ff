/*
 * Checks how the activity meets the system after Content has started it installed: interruptions
 * and the wake lock, the GL surface and its failures, app-local values and network state, links,
 * file loading, configuration changes, billing, activity results and teardown. Engine calls are
 * read from what Host recorded; a lost GL context is forced through a static flag, and kills and
 * wake locks are read through Robolectric shadows.
 */
package com.calnotro.dundef15;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    private ActivityController<ddapp> controller;
    private ddapp app;

    @Before
    public void startInstalled() throws Exception {
        // Activity-result calls accumulate in this property, so it is cleared before start; the
        // engine record is cleared after start so each test sees only its own calls.
        System.clearProperty("playverse.calls");
        controller = Content.startInstalled();
        app = controller.get();
        Host.clearEngine();
    }

    @After
    public void restoreTheGpu() {
        // The flag is static, so a lost context set by one test would otherwise carry into the
        // next.
        EGLContext.contextLost = false;
    }


    private static boolean wakeLockHeld() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock != null && lock.isHeld();
    }

    private static boolean killed() {
        return ShadowProcess.wasKilled(android.os.Process.myPid());
    }

    private void surfaceCallbacks(java.util.function.Consumer<SurfaceHolder.Callback> call) {
        // The callbacks are copied first so a callback that adds or removes others cannot disturb
        // the loop.
        new ArrayList<>(shadowOf(Host.gpuView(app)).getFakeSurfaceHolder().getCallbacks()).forEach(call);
    }

    @Test
    public void pauseInterruptsTheEngineAndResumeWithFocusGoesOn() {
        // The lock is held while resumed; pausing releases it, tells the engine once and saves the
        // language as "en".
        assertTrue(wakeLockHeld());
        controller.pause();
        assertEquals("InteruptionChanged(true)\n", Host.engineCalls());
        assertFalse(wakeLockHeld());
        assertEquals("en", app.getPreferences(Context.MODE_PRIVATE).getString("language", null));

        controller.resume();
        assertEquals("InteruptionChanged(false)\n", Host.engineCalls());
        assertTrue(wakeLockHeld());

        controller.userLeaving();
        assertEquals("InteruptionChanged(true)\n", Host.engineCalls());
    }

    @Test
    public void interruptionsCountOnceAndResumeNeedsFocusUnlessANewSurfaceComes() {
        controller.pause();
        // A second interruption while already paused sends no second engine call.
        app.SetInterruption(true, false);
        assertEquals("InteruptionChanged(true)\n", Host.engineCalls());

        app.onWindowFocusChanged(false);
        // Without window focus, clearing an interruption does not resume, so the lock stays
        // released.
        app.SetInterruption(false, false);
        assertFalse(wakeLockHeld());

        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(Host.gpuView(app)).getFakeSurfaceHolder();
        surfaceCallbacks(callback -> callback.surfaceDestroyed(holder));
        assertFalse(app.JavaCallback_makeCurrent());
        surfaceCallbacks(callback -> callback.surfaceCreated(holder));
        surfaceCallbacks(callback -> callback.surfaceChanged(holder, 0, 800, 480));
        // A new 800 by 480 surface reaches the engine and then resumes it even without focus.
        assertTrue(Host.engineCalls().endsWith("Post_Init_Update(800,480)\nInteruptionChanged(false)\n"));
        assertTrue(wakeLockHeld());
        assertTrue(app.JavaCallback_makeCurrent());
    }

    @Test
    public void glServicesRunOnTheGpuAndTheScaleResizesItsSurface() {
        assertTrue(app.JavaCallback_makeCurrent());
        assertTrue(app.JavaCallback_swapBuffers());
        assertTrue(app.JavaCallback_unMakeCurrent());
        // With the EGL surface destroyed, swaps and makeCurrent fail until a surface is created
        // again from the view's holder.
        app.JavaCallback_destroyEGLSurface();
        assertFalse(app.JavaCallback_swapBuffers());
        assertFalse(app.JavaCallback_makeCurrent());
        assertTrue(app.JavaCallback_createEGLSurface(shadowOf(Host.gpuView(app)).getFakeSurfaceHolder()));
        assertTrue(app.JavaCallback_swapBuffers());

        // After a new scale the content view still holds exactly one child, the same GPU view.
        app.JavaCallback_SetFixedSizeScale(0.5f);
        Host.idle();
        ViewGroup content = app.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertEquals(Host.gpuView(app), content.getChildAt(0));

        app.JavaCallback_cleanupEGL();
        assertFalse(app.JavaCallback_makeCurrent());
    }

    @Test
    public void repeatedGlFailuresLeaveACrashMarkerThatTheNextStartReports() throws Exception {
        File marker = new File(Content.storage(app), ".crash");
        app.JavaCallback_destroyEGLSurface();
        // Eleven failed swaps, for i from 0 to 10, leave no marker; the twelfth writes .crash
        // under storage and kills the process.
        for (int i = 0; i <= 10; i++) {
            app.JavaCallback_swapBuffers();
        }
        assertFalse(marker.exists());
        app.JavaCallback_swapBuffers();
        assertTrue(marker.exists() && killed());

        // The kill record and marker are reset so the lost-context case stands alone; one failed
        // makeCurrent is enough there.
        ShadowProcess.clearKilledProcesses();
        marker.delete();
        app.JavaCallback_createEGLSurface(shadowOf(Host.gpuView(app)).getFakeSurfaceHolder());
        EGLContext.contextLost = true;
        assertFalse(app.JavaCallback_makeCurrent());
        assertTrue(marker.exists() && killed());
        EGLContext.contextLost = false;

        // The next start reports the crash in init's arguments and deletes the marker.
        controller.pause().stop().destroy();
        Content.startInstalled();
        assertTrue(Host.engine("init").contains(",assets,true,"));
        assertFalse(marker.exists());
    }

    @Test
    public void appLocalValuesHoldThePathsTheIpAndTheEnginesOwn() {
        assertEquals(Content.storage(app).getPath() + "/", app.JavaCallback_getAppLocalValue("STORAGE_ROOT"));
        assertEquals("DunDef", app.JavaCallback_getAppLocalValue("BASE_DIR"));
        assertTrue(app.JavaCallback_hasAppLocalValue("EXTERNAL_ROOT") && app.JavaCallback_hasAppLocalValue("LOCAL_IP"));
        // Keys the app did not set are absent until setAppLocalValue stores them.
        assertFalse(app.JavaCallback_hasAppLocalValue("HERO"));
        app.JavaCallback_setAppLocalValue("HERO", "Squire");
        assertEquals("Squire", app.JavaCallback_getAppLocalValue("HERO"));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Regaining focus makes the app read the connected Wi-Fi network and send true,true to the
        // engine.
        app.onWindowFocusChanged(true);
        assertEquals("true,true", Host.engine("NetworkUpdate"));
        assertTrue(app.bIsOnWifi && app.bIsFullyConnected && app.bIsOnline);
    }

    @Test
    public void linksOpenInABrowserAndTheStore() {
        // Links open from posted work, so the looper runs before the started intent is read.
        app.JavaCallback_ShowWebPage("https://example.com/news");
        Host.idle();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://example.com/news", page.getDataString());
        app.GoToOurApp();
        Host.idle();
        assertEquals("market://details?id=com.calnotro.dundef15", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void filesLoadConfigurationReachesTheEngineAndDestroyCleansUp() throws Exception {
        // The file is read relative to the working directory and must match byte for byte; a
        // missing file gives length 0.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/DownloadInfo.xml").toPath()), app.loadFile("DownloadInfo.xml").data);
        assertEquals(0, app.loadFile("Missing.xml").length);

        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(turned);
        assertEquals("RecievedConfigurationChange()\n", Host.engineCalls());

        // Teardown ends with cleanup() to the engine, disables the GL context, stores the language
        // as the string "null" and kills the process.
        controller.pause().stop().destroy();
        assertTrue(Host.engineCalls().endsWith("cleanup()\n"));
        assertFalse(app.JavaCallback_makeCurrent());
        assertEquals("null", app.getPreferences(Context.MODE_PRIVATE).getString("language", null));
        assertTrue(killed());
    }

    @Test
    public void billingAnswersUnpaidAndARestartDeliversNothing() {
        assertFalse(app.JavaCallback_IsInAppBillingSupported());
        // One waiting purchase is stored in preferences; after a stop and restart the engine still
        // receives no contentPurchased.
        app.getPreferences(Context.MODE_PRIVATE).edit().putInt("waitingPurchases", 1)
                .putString("waitingProductID0", "unlockarena").putLong("waitingPurchaseTime0", 1).commit();
        controller.stop().restart();
        assertNull(Host.engine("contentPurchased"));
    }

    @Test
    public void playVerseIsRenewedAfterTheBootstrapperHearsResultsAndClosesOnDestroy() {
        // Request code 7 and RESULT_OK, which is −1, arrive as onActivityResult(7,-1), after the
        // overlay was shown and hidden and before onDestroy.
        app.startActivityForResult(new Intent("com.prirorel.PlayVerse.PURCHASE"), 7);
        shadowOf(app).receiveResult(new Intent("com.prirorel.PlayVerse.PURCHASE"), Activity.RESULT_OK, new Intent());
        controller.pause().stop().destroy();
        assertEquals("Overlay(true)\nOverlay(false)\nonActivityResult(7,-1)\nonDestroy()\n", System.getProperty("playverse.calls"));
    }
}
