/*
 * A GridView that, when expanded, measures all of its rows instead of scrolling and stores that
 * full height in its layout params, so it can sit inside a scrolling parent.
 */
package com.sydavel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class ExpandableHeightGridView extends GridView {

	boolean expanded = false;

	public ExpandableHeightGridView(Context context) {
		super(context);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMSpec, int heightMSpec) {
		if (expanded) {
			// An AT_MOST spec with the largest encodable size lets GridView measure every row;
			// writing the measured height into the layout params makes the parent see the full
			// height.
			super.onMeasure(widthMSpec, MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST));
			final ViewGroup.LayoutParams param = getLayoutParams();
			param.height = getMeasuredHeight();
		} else {
			super.onMeasure(widthMSpec, heightMSpec);
		}
	}

	/**
	 * Takes effect on the next measure pass; it does not request a layout.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
