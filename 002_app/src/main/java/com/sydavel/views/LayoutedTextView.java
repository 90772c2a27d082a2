/*
 * A text view that reports each layout pass to a listener and upper-cases the first character of
 * any text it is given.
 */
package com.sydavel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class LayoutedTextView extends AppCompatTextView {
	public LayoutListener onLayoutListener;
	
	public LayoutedTextView(Context context) {
		super(context);
	}

	public LayoutedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LayoutedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Runs after super.onLayout on every pass, whether or not anything changed.
		if (onLayoutListener != null)
			onLayoutListener.onLaidOut(this);
	}
	
	public void setOnLayoutListener(LayoutListener onLayoutListener) {
		this.onLayoutListener = onLayoutListener;
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		// Example: "hello world" becomes "Hello world", while null and empty text pass through
		// unchanged. The concatenation yields a String, so spans in styled text are dropped, and
		// the case change follows the default locale.
		super.setText(text != null && text.length() > 0 ? String.valueOf(text.charAt(0)).toUpperCase()+text.subSequence(1, text.length()) : text, type);
	}

	public interface LayoutListener {
		void onLaidOut(TextView textView);
	}
}
