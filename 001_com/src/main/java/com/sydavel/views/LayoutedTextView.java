/*
 * A text view that capitalizes the first character of any text set on it and reports every layout
 * pass to an optional LayoutListener.
 */
package com.sydavel.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

public class LayoutedTextView extends AppCompatTextView {

	private LayoutListener layoutListener;

	public interface LayoutListener {

		void onLayoutChanged(TextView view);
	}


	public LayoutedTextView(Context context) {
		super(context);
	}

	public LayoutedTextView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public LayoutedTextView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
	}

	public void setOnLayoutListener(LayoutListener listener) {
		layoutListener = listener;
	}

	/**
	 * TextView's other setText variants and XML text pass through this overload. For example,
	 * "hello world" becomes "Hello world" and empty text passes unchanged; the result is a plain
	 * String, so spans in styled input are dropped, and toUpperCase uses the default locale.
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		// converting to the uppercase the first character
		if (text.length() > 0) {
			text = String.valueOf(text.charAt(0)).toUpperCase() + text.subSequence(1, text.length());
		}
	 
		super.setText(text, type);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The listener runs after the superclass has laid out, on every pass whether or not
		// changed is true, so the text layout is ready when it runs.
		super.onLayout(changed, left, top, right, bottom);
		if (layoutListener != null) {
			layoutListener.onLayoutChanged(this);
		}
	}
}
