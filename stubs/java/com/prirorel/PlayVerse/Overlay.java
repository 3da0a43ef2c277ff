// Stand-in for the PlayVerse overlay SDK: no overlay is shown, so it takes no touch or key and
// no purchase is in progress. It keeps what it was handed in the system property
// "playverse.calls", one call a line.
package com.prirorel.PlayVerse;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class Overlay {

    private final PlayVerseConn connection;

    public Overlay(PlayVerseConn connection) {
        this.connection = connection;
        record("Overlay(" + connection.IsBootstrapper() + ")");
    }

    private static synchronized void record(String call) {
        System.setProperty("playverse.calls", System.getProperty("playverse.calls", "") + call + "\n");
    }

    public void onDestroy() {
        record("onDestroy()");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        record("onActivityResult(" + requestCode + "," + resultCode + ")");
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public boolean IsPurchaseInProgress() {
        return false;
    }

    public boolean CallShouldTakeInput() {
        return false;
    }
}
