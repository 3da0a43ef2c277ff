/*
 * Wraps an Overlay bound to a host activity and forwards activity results, touches, key events and
 * purchase and input queries to it. Init optionally loads the native library, then builds a new
 * connection and stores it in the static instance field. Each Init call replaces that field
 * without destroying the previous overlay. onDestroy destroys the overlay and clears the field.
 */
package com.prirorel.PlayVerse;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class PlayVerseConn 
{
	public static boolean bDoLogging = true;
	
	private static PlayVerseConn instance = null;
	
	// Private class data
	private Overlay overlay = null;
	private Activity parentActivity = null;
	private boolean bootstrapper = false;
	/**
	 * When true, key events are left to native handling and the overlay never sees them.
	 */
	private boolean useNativeKeyEvents = false;
	
	// Constructor
	public PlayVerseConn( Activity parent, boolean inBootstrapper, boolean inUseNativeKeyEvents )
	{
		this.bootstrapper = inBootstrapper;
		this.parentActivity = parent;
		this.useNativeKeyEvents = inUseNativeKeyEvents;
		this.overlay = new Overlay(this);
	}
	
	public static PlayVerseConn Init( Activity parent, boolean inBootstrapper )
	{
		return Init( parent, inBootstrapper, false, false );
	}
	
	public static PlayVerseConn Init( Activity parent, boolean inBootstrapper, boolean useNativeKeyEvents, boolean shouldLoadNativeLibrary )
	{
		// The library is loaded before the connection and its overlay are built.
		if( shouldLoadNativeLibrary )
		{
			// Make sure our library is loaded.
			System.loadLibrary( "PlayVerseClientLib" );
		}
		
		instance = new PlayVerseConn(parent, inBootstrapper, useNativeKeyEvents);
		return instance;
	}
	
	public void 	onDestroy()
	{
		if( this.overlay != null )
		{
			this.overlay.onDestroy();
		}
		
		// Cleared even if another Init has since replaced the stored instance with a different
		// connection.
		instance = null;
	}
	
	/**
	 * Forwards an activity result to the overlay.
	 * @param requestCode - The original request code used to start the activity
	 * @param resultCode - The result code that was returned
	 * @param data - The intent parameters handled
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d("PlayVerse", "PlayVerseConn.onActivityResult" );
		
		if( this.overlay != null )
		{
			this.overlay.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		return this.overlay.onTouchEvent( event );
	}

	public boolean dispatchKeyEvent( KeyEvent event )
    {
		// Returning false reports the event as not consumed, so the activity's own handling goes
		// ahead.
		if( this.useNativeKeyEvents == true ) return false;
    	return this.overlay.dispatchKeyEvent(event);
    }
	
	public Activity GetParent()
	{
		return this.parentActivity;
	}
	
	public boolean IsPurchaseInProgress()
	{
		return this.overlay.IsPurchaseInProgress();
	}
	
	public boolean IsBootstrapper()
	{
		return bootstrapper;
	}
	
	public boolean IsUsingNativeKeyEvents()
	{
		return this.useNativeKeyEvents;
	}
	
	public boolean ShouldTakeInput()
	{
		return this.overlay.CallShouldTakeInput();
	}
}
