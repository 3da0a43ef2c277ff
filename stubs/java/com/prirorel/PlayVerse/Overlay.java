// Stand-in for the PlayVerse overlay SDK: no overlay is shown, so it takes no touch or key and
// no purchase is in progress.
package com.prirorel.PlayVerse;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class Overlay {

    private final PlayVerseConn connection;

    public Overlay(PlayVerseConn connection) {
        this.connection = connection;
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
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
