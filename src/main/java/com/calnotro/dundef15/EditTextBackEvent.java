package com.calnotro.dundef15;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Text field that reports back and enter keys to the activity before the IME handles them.
 */
class EditTextBackEvent extends EditText {

	private static final String TAG = "EditTextBackEvent";

    public ddapp OurActivity;

    public EditTextBackEvent( Context context ) {
        super(context);
        OurActivity = (ddapp)context;
    }

    @Override
    public boolean onKeyPreIme( int keyCode, KeyEvent event ) 
    {
    	Log.i( TAG, "onKeyPreIme: " + keyCode + event);
    	
    	// Back and Enter are handled before the IME sees them. The flag tells the activity whether
    	// the key was Back.
    	if( event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ENTER )  
    	{
    		// let the activity manage the back button, or enter
    		OurActivity.JavaCallback_HideKeyBoard(event.getKeyCode() == KeyEvent.KEYCODE_BACK);
    		return true;
    	}
    	else
    	{
    		// Any other key is passed to dispatchKeyEvent.
    		return super.dispatchKeyEvent( event );
    	}
    } 
}
