package com.telreno.phone.other.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, between the minimum and maximum size, until it fits its
 * width on one line.
 */
public class AutoResizeTextView extends TextView {

	private float minTextSize;
	private float maxTextSize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
		minTextSize = maxTextSize;
		setSingleLine();
	}

	public void setMaxTextSize(float size) {
		maxTextSize = size;
		resizeText(getWidth());
	}

	public void setMinTextSize(float size) {
		minTextSize = size;
		resizeText(getWidth());
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		resizeText(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resizeText(w);
	}

	private void resizeText(int width) {
		int available = width - getPaddingLeft() - getPaddingRight();
		float size = maxTextSize;
		if (available > 0) {
			String text = getText().toString();
			getPaint().setTextSize(size);
			while (size > minTextSize && getPaint().measureText(text) > available) {
				size = Math.max(minTextSize, size - 1);
				getPaint().setTextSize(size);
			}
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
