/*
 * Draws a 40-pixel strip at the bottom of the view, grey for the full width with a blue part over
 * it. onMeasure stores the size that onDraw uses. SetProgress only stores the value and does not
 * request a redraw.
 */
package com.calnotro.dundef15;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.view.View;

/**
 * Draws a horizontal progress bar along the bottom of the view.
 */
class CustomProgressBar extends View {
    public int TotalWidth;
	public int TotalHeight;
	public float Progress;

	public CustomProgressBar( Context context )
	{
		super( context );
		TotalWidth = 0;
	    TotalHeight = 0;
	    Progress = 0;
	}
	
	public void SetProgress(float InProgress)
	{
		Progress = InProgress;
	}
	
	protected void onMeasure( int WidthMeasureSpec, int HeightMeasureSpec )
    {
        super.onMeasure( WidthMeasureSpec, HeightMeasureSpec );
        
        // Sizes come straight from the measure specs, not from the measured dimensions.
        TotalWidth = MeasureSpec.getSize( WidthMeasureSpec );
        TotalHeight = MeasureSpec.getSize( HeightMeasureSpec );
    }
	
	@Override
	protected void onDraw( Canvas canvas )
	{
		super.onDraw( canvas );
		
		Paint Paint = new Paint();
		
		Paint.setStyle( Style.FILL );
		Paint.setARGB( 255, 100, 100, 100 );
		
		Rect BackGround = new Rect( 0, TotalHeight - 40, TotalWidth, TotalHeight);
		
		canvas.drawRect( BackGround, Paint );
		
		Paint.setColor( 0xFF0000FF );
		
		// Progress is a fraction of the width: 0.5 on an 800-pixel view fills 400 pixels, and
		// values above 1 draw past the edge.
		Rect Progressed = new Rect( 0, TotalHeight - 40, (int) (TotalWidth * Progress), TotalHeight);
		
		canvas.drawRect( Progressed, Paint );
	}
}
