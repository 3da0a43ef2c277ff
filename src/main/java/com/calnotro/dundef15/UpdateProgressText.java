/*
 * Runnable that applies a stored string to a TextView, so another thread can post the text change
 * to the view's thread.
 */
package com.calnotro.dundef15;

import android.widget.TextView;

/**
 * Sets new text on a TextView when run.
 */
class UpdateProgressText implements Runnable {

	private static final String TAG = "Progress";
	private TextView OurText;
	private String NewText;
	
	public UpdateProgressText( TextView InTextView, String InNewText )
	{
		OurText = InTextView;
		NewText = InNewText;
	}

	@Override
	public void run() {
		OurText.setText( NewText );
	}
}
