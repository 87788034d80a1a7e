/*
 * Draws a cursor bitmap at a position that is moved by relative deltas and kept within the view's
 * bounds; each layout pass puts it back at the centre.
 */
package com.zalmetix.library.clientviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.zalmetix.library.resources.R;

public class CursorView extends View
{
	private float cursorX;
	private float cursorY;
	
	/**
	 * Decoded when the view is built; field initializers run after the View constructor, so
	 * getResources works here.
	 */
	Bitmap cursorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cursor);

	public CursorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void moveBy(float deltaX, float deltaY)
	{
		// Moves the cursor, then clamps it to 0..width and 0..height. For example, on a 1080-wide
		// view, x 1070 moved by +30 becomes 1080.
		cursorX += deltaX;
		cursorY += deltaY;
		
		if (cursorX < 0)
			cursorX = 0;
		
		if (cursorY < 0)
			cursorY = 0;
	
		if (cursorX > getWidth())
			cursorX = getWidth();
		
		if (cursorY > getHeight())
			cursorY = getHeight();
		
		invalidate();
	}
	
	public float getCursorX()
	{
		return cursorX;
	}
	
	public float getCursorY()
	{
		return cursorY;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// The bitmap's top-left corner is drawn at the cursor position.
		if (cursorX != -1)
			canvas.drawBitmap(cursorBitmap, cursorX, cursorY, null);
	}
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		
		// Integer halves, e.g. a width of 1081 gives 540; any relayout resets the cursor position.
		cursorX = getWidth() / 2;
		cursorY = getHeight() / 2;
	}
}
