package com.sydavel.views;

import android.content.Context;
import android.content.res.Resources;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.sydavel.android.R;

import java.lang.reflect.Field;

public class ExtendedNumberPicker extends NumberPicker {

	/**
	 * Only the XML constructor exists. It writes the drawable into NumberPicker's private
	 * mSelectionDivider, found by name through reflection. If the runtime's NumberPicker has no
	 * field with that exact name, the default divider is kept.
	 */
	@SuppressWarnings("JavaReflectionMemberAccess")
	public ExtendedNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		Class<?> numberPickerClass = null;

		try {
			numberPickerClass = Class.forName("android.widget.NumberPicker");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		Field selectionDivider = null;

		try {
			selectionDivider = numberPickerClass.getDeclaredField("mSelectionDivider");
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			return;
		}

		try {
			selectionDivider.setAccessible(true);
			selectionDivider.set(this, ContextCompat.getDrawable(getContext(), R.drawable.np_selection_divider));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
