package com.calnotro.dundef15;

/**
 * Receives status message updates.
 */
interface BasicUpdateMessage {

	/**
	 * Called with a status text, such as the install notice.
	 */
	public void MessageUpdate(String message);
}
