package com.calnotro.dundef15;

/**
 * Receives notice when movie playback fails.
 */
interface MovieUpdateMessage {

	/**
	 * Called when preparing or starting the movie throws.
	 */
	public void MovieError();
}
