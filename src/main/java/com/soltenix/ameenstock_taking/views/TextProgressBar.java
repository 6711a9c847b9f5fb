/*
 * Draws a text caption centred over a ProgressBar, in red unless changed. setText and setTextColor
 * update the state that onDraw uses and call drawableStateChanged after each change.
 */
package com.soltenix.ameenstock_taking.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.soltenix.ameenstock_taking.R;

public class TextProgressBar extends ProgressBar {
	private String text = "";
	private Paint paint;

	public TextProgressBar(final Context context) {
		super(context);
		this.text = "";
		this.paint = new Paint();
		this.paint.setColor(Color.RED);
		paint.setTextSize((int) context.getResources().getDimension(R.dimen.numb_pad_text_size));
	}

	public TextProgressBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.text = "";
		this.paint = new Paint();
		this.paint.setColor(Color.RED);
		// This is the two-argument constructor, the one used when inflating from XML, and it sizes
		// text with text_size1; the other two constructors use numb_pad_text_size.
		paint.setTextSize((int) context.getResources().getDimension(R.dimen.text_size1));
	}

	public TextProgressBar(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.text = "";
		this.paint = new Paint();
		this.paint.setColor(Color.RED);
		paint.setTextSize((int) context.getResources().getDimension(R.dimen.numb_pad_text_size));
	}

	@Override
	protected synchronized void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		final Rect bounds = new Rect();
		this.paint.getTextBounds(this.text, 0, this.text.length(), bounds);
		// Subtracting the bounds centre from half the view size centres the text; bounds are
		// measured from the baseline, so with height 100, top -20 and bottom 0, y is 60 and the
		// text spans 40 to 60.
		final int x = getWidth() / 2 - bounds.centerX();
		final int y = getHeight() / 2 - bounds.centerY();
		canvas.drawText(this.text, x, y, this.paint);
	}

	public void setTextColor(final int c) {
		this.paint.setColor(c);
		this.drawableStateChanged();
	}

	public synchronized void setText(final String text) {
		this.text = text;
		this.drawableStateChanged();
	}
}
