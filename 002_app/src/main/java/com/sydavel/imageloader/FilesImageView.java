/*
 * ImageView subclass that adds no behaviour and only forwards the three standard view
 * constructors. The lint suppression lets it extend the platform ImageView directly.
 */
package com.sydavel.imageloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class FilesImageView extends ImageView {

    public FilesImageView(Context context) {
        super(context);
    }

    public FilesImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilesImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
