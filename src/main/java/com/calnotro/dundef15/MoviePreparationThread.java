/*
 * Runnable that registers a listener to start playback when preparation finishes, then calls the
 * blocking prepare on whatever thread runs it. Any exception is logged and reported through
 * MovieError.
 */
package com.calnotro.dundef15;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Prepares a media player and starts playback once it is ready.
 */
class MoviePreparationThread implements Runnable {

	private static final String TAG = "MovieThread";
	private MediaPlayer OurMediaPlayer;
	private MovieUpdateMessage MessageSystem;

	public MoviePreparationThread( MediaPlayer InMediaPlayer, MovieUpdateMessage InMessageSystem )
	{
		OurMediaPlayer = InMediaPlayer;
		MessageSystem = InMessageSystem;
	}

	@Override
	public void run() {
		try {
			// The listener is set before prepare so it is in place when preparation completes.
			OurMediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mediaplayer) {
							mediaplayer.start();
						}
					});
			OurMediaPlayer.prepare();
		} catch (Exception e) {
			Log.d(TAG, "EXCEPTION - Couldn't start video!!!");
			MessageSystem.MovieError();
		}
	}
}
