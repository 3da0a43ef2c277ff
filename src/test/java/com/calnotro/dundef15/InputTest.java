/*
 * Sends synthetic touch, key and joystick events and keyboard, close and EULA actions to an
 * installed, initialised app, and compares the calls the engine receives, as logged by
 * `Host.engineCalls`, with exact strings. `started` clears that log after init, so each expected
 * string covers only the test's own input. A gamepad is registered by `addGamepad` under id `PAD`,
 * and `key` and `stick` send events from that id. Dialog and process checks go through Robolectric
 * shadows.
 */
package com.calnotro.dundef15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class InputTest {

    /**
     * The same id is used to register the fake gamepad and as the device id of every key and
     * joystick event sent from it.
     */
    private static final int PAD = 7;

    private ddapp app;

    /**
     * Clearing after init means the expected strings hold only input-driven calls.
     */
    private ddapp started() throws Exception {
        app = Content.startInstalled().get();
        Host.clearEngine();
        return app;
    }



    /**
     * Takes flat x,y pairs and gives pointer i the id i; for example (110,210,300,400) makes
     * pointers 0 and 1 with count 2.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Key events carry the given device id and a gamepad source; id 0 or 1 stands for a non-pad
     * device in the back-key test.
     */
    private void key(int action, int keyCode, int deviceId) {
        app.dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    /**
     * Arguments alternate axis id and value, so the id arrives as a float and is cast back; all
     * axes go on one pointer of a joystick event from `PAD`.
     */
    private void stick(float... axisValues) {
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        for (int i = 0; i < axisValues.length; i += 2) {
            coords[0].setAxisValue((int) axisValues[i], axisValues[i + 1]);
        }
        app.dispatchGenericMotionEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 1, properties, coords,
                0, 0, 1, 1, PAD, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    /** Adds a gamepad with both sticks, both triggers and the hat, as the input system does. */
    private void addGamepad() {
        InputDevice.Builder pad = new InputDevice.Builder().setId(PAD).setName("Test Pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        // Eight axes, each ranged -1 to 1 with zero flat, fuzz and resolution.
        for (int axis : new int[] { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
                MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y }) {
            pad.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        }
        // The device is added to the shadow input manager before `onInputDeviceAdded`, so the app
        // can look it up by id when notified.
        shadowOf((InputManager) app.getSystemService(Context.INPUT_SERVICE)).addInputDevice(pad.build());
        app.onInputDeviceAdded(PAD);
    }

    /** Shows the on-screen keyboard as the engine does and returns its text field. */
    private EditTextBackEvent keyboard() {
        // Shows the keyboard with an empty start text, then idles the looper so the text field is
        // in the view tree to be found.
        app.JavaCallback_ShowKeyBoard("", 10, 20, 300, 60, false);
        Host.idle();
        return (EditTextBackEvent) Host.find(app.getWindow().getDecorView(), EditTextBackEvent.class);
    }

    @Test
    public void touchesReachTheEngineWithPointerIdsScaledByTheFixedSizeScale() throws Exception {
        // A scale of 0.5 halves every coordinate: (100,200) reaches the engine as (50,100).
        started().JavaCallback_SetFixedSizeScale(0.5f);
        Host.idle();
        app.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        app.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 210));
        // The action code carries pointer index 1, so the second pointer (300,400) goes down and
        // is reported as `inputEvent(0,150,200,1)`.
        app.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 210, 300, 400));
        app.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 210, 320, 420));
        app.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 210, 320, 420));
        app.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 110, 210));

        // The engine codes are 0 for down, 1 for up and 2 for move. A two-pointer move gives one
        // call per pointer. The pointer-up reports only pointer 1, and the final up reports
        // pointer 0.
        assertEquals("inputEvent(0,50,100,0)\ninputEvent(2,55,105,0)\ninputEvent(0,150,200,1)\n"
                + "inputEvent(2,55,105,0)\ninputEvent(2,160,210,1)\ninputEvent(1,160,210,1)\ninputEvent(1,55,105,0)\n", Host.engineCalls());
    }

    @Test
    public void backOpensTheCloseDialogStopsAMovieOrGoesToTheEngine() throws Exception {
        started();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        Host.idle();
        // Back pressed down from device 0 opens the exit dialog; its negative button only
        // dismisses it.
        AlertDialog close = Host.dialog();
        assertEquals(app.getString(R.string.ExitGame), shadowOf(close).getMessage());
        close.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertNull(Host.dialog());

        // The same dialog opens from device 1, and its positive button ends the process.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1);
        Host.idle();
        assertNotNull(Host.dialog());
        Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        new File(Content.storage(app), "Movies").mkdirs();
        // An empty file in storage is enough for `StartVideo` to begin playing; the next
        // `engineCalls` discards calls made so far.
        new File(Content.storage(app), "Movies/Intro.mp4").createNewFile();
        app.JavaCallback_StartVideo("Intro");
        Host.engineCalls();
        // While a movie plays, back (here on key up) stops it and the engine hears only
        // `movieFinished()`.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
        assertEquals("movieFinished()\n", Host.engineCalls());
        assertFalse(app.JavaCallback_IsMoviePlaying());

        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
        // With no movie playing, back is passed to the engine as key up (1) of key code 4.
        assertEquals("keyEvent(1,4,0)\n", Host.engineCalls());
    }

    @Test
    public void aGamepadReachesTheEngineUntilItIsRemoved() throws Exception {
        started();
        addGamepad();
        assertEquals("KeyPadChange(true)\n", Host.engineCalls());

        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, PAD);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, PAD);
        stick(MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Y, -0.25f, MotionEvent.AXIS_Z, 1, MotionEvent.AXIS_RZ, -1,
                MotionEvent.AXIS_LTRIGGER, 0.5f, MotionEvent.AXIS_HAT_Y, 1);
        // A press is `GamePadEvent(false,n)` and a release `(true,n)`: A is button 3. The four
        // stick axes go out as one `AxisEvent` with two decimals. The left trigger at 0.5 presses
        // button 15, and hat Y at +1 presses button 8.
        assertEquals("GamePadEvent(false,3)\nGamePadEvent(true,3)\nAxisEvent(0.50,-0.25,1.00,-1.00)\n"
                + "GamePadEvent(false,15)\nGamePadEvent(false,8)\n", Host.engineCalls());

        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, PAD);
        Host.engineCalls();
        // B is held when the pad is removed; removal releases it, zeroes the sticks, then reports
        // the pad gone, in that order.
        app.onInputDeviceRemoved(PAD);
        assertEquals("GamePadEvent(true,4)\nAxisEvent(0.00,0.00,0.00,0.00)\nKeyPadChange(false)\n", Host.engineCalls());
    }

    @Test
    public void gamepadButtonsFollowTheirNamesAndAxesTheirThresholds() throws Exception {
        started();
        addGamepad();
        Host.engineCalls();
        // Pairs of key code and the button number the engine should receive for it.
        int[][] buttons = { { KeyEvent.KEYCODE_BUTTON_X, 1 }, { KeyEvent.KEYCODE_DPAD_LEFT, 5 }, { KeyEvent.KEYCODE_BUTTON_START, 9 },
            { KeyEvent.KEYCODE_BUTTON_THUMBR, 12 }, { KeyEvent.KEYCODE_BUTTON_R1, 14 } };
        for (int[] button : buttons) {
            key(KeyEvent.ACTION_DOWN, button[0], PAD);
            assertEquals("GamePadEvent(false," + button[1] + ")\n", Host.engineCalls());
        }
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_C, PAD);
        // A key with no button mapping sends the engine nothing.
        assertEquals("", Host.engineCalls());

        // Exactly 0.1 on the right trigger and ±0.5 on the hat press nothing; the thresholds are
        // strict.
        stick(MotionEvent.AXIS_RTRIGGER, 0.1f, MotionEvent.AXIS_HAT_X, 0.5f, MotionEvent.AXIS_HAT_Y, -0.5f);
        assertFalse(Host.engineCalls().contains("GamePadEvent"));
        // Just past each threshold: right trigger is 16, hat X positive is 6 and hat Y negative is
        // 7; `endsWith` skips the `AxisEvent` logged first.
        stick(MotionEvent.AXIS_RTRIGGER, 0.11f, MotionEvent.AXIS_HAT_X, 0.51f, MotionEvent.AXIS_HAT_Y, -0.51f);
        assertTrue(Host.engineCalls().endsWith("GamePadEvent(false,16)\nGamePadEvent(false,6)\nGamePadEvent(false,7)\n"));
        // Axes left out of this event read 0, so trigger 16 and hat-down 7 release. Hat X flips
        // from 6 to 5, logged as press 5 then release 6.
        stick(MotionEvent.AXIS_HAT_X, -1);
        assertTrue(Host.engineCalls().endsWith("GamePadEvent(true,16)\nGamePadEvent(false,5)\nGamePadEvent(true,6)\nGamePadEvent(true,7)\n"));
    }

    @Test
    public void theOnScreenKeyboardSendsTrimmedTextOnEnterAndNothingOnBack() throws Exception {
        started();
        EditTextBackEvent field = keyboard();
        // While the keyboard is shown, touches do not reach the engine.
        app.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        assertEquals("", Host.engineCalls());

        field.setText("  hero name  ");
        field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.idle();
        // Enter sends the text with leading and trailing spaces trimmed, and the field is removed
        // from the view tree.
        assertEquals("keyboardFinished(hero name)\n", Host.engineCalls());
        assertNull(Host.find(app.getWindow().getDecorView(), EditTextBackEvent.class));

        field = keyboard();
        field.setText("ignored");
        // Back closes the keyboard without sending its text.
        field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.idle();
        assertEquals("", Host.engineCalls());
        assertNull(Host.find(app.getWindow().getDecorView(), EditTextBackEvent.class));

        keyboard();
        app.JavaCallback_HideKeyBoard(true);
        Host.idle();
        assertNull(Host.find(app.getWindow().getDecorView(), EditTextBackEvent.class));
        app.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        // Once the keyboard is hidden, touches flow again, unscaled because this app never set a
        // fixed-size scale.
        assertEquals("inputEvent(0,100,200,0)\n", Host.engineCalls());
    }

    @Test
    public void theCloseDialogShowsOnceAndShutDownEndsTheProcess() throws Exception {
        started();
        int shown = ShadowDialog.getShownDialogs().size();
        // Two calls before the looper runs and one after add only one shown dialog, and none ends
        // the process.
        app.JavaCallback_ShowCloseDialog("", "", "");
        app.JavaCallback_ShowCloseDialog("", "", "");
        Host.idle();
        app.JavaCallback_ShowCloseDialog("", "", "");
        Host.idle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        app.JavaCallback_ShutDownApp();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void theEulaShowsUntilAgreedAndDeclineEndsTheProcess() throws Exception {
        started().EulaCheck();
        // `EulaCheck` fills in the label, agreement text, scroll view and decline button from
        // resources.
        assertEquals(app.getString(R.string.AgreementLabel), ((TextView) app.findViewById(R.id.eulalabel)).getText().toString());
        assertEquals(app.getString(R.string.EulaAgreement), ((TextView) app.findViewById(R.id.eulatext)).getText().toString());
        assertNotNull(app.findViewById(R.id.eulascroll));
        assertEquals(app.getString(R.string.Decline), ((Button) app.findViewById(R.id.declineeula)).getText().toString());
        ((Button) app.findViewById(R.id.accepteula)).performClick();

        // Accepting stores `passDunDefEula` as true, removes the EULA views and leaves the GPU
        // view; a later `EulaCheck` then shows nothing.
        assertTrue(app.getPreferences(Context.MODE_PRIVATE).getBoolean("passDunDefEula", false));
        assertNull(app.findViewById(R.id.accepteula));
        assertNotNull(Host.gpuView(app));
        app.EulaCheck();
        assertNull(app.findViewById(R.id.accepteula));

        // With the preference cleared the EULA shows again, and declining ends the process.
        app.getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
        app.EulaCheck();
        ((Button) app.findViewById(R.id.declineeula)).performClick();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
