/*
 * Stand-in for GestureImageView (com.polites.android), which is not served. A plain ImageView with
 * only the members the app calls: the image's width, scale and centre are read from the matrix the
 * ImageView draws with, and reset() brings back the scale type and matrix it was created with. It
 * has no gestures of its own: a zoom is set through the ImageView's matrix.
 */
package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Has no touch handling, unlike the real GestureImageView, which pans and zooms the image by
 * itself on drag and pinch gestures.
 */
public class GestureImageView extends ImageView {

    private final ScaleType mStartScaleType = getScaleType();

    public GestureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GestureImageView(Context context) {
        super(context);
    }

    /** Width of the image in its own pixels, 0 without one. */
    public int getImageWidth() {
        Drawable drawable = getDrawable();
        return drawable == null ? 0 : drawable.getIntrinsicWidth();
    }

    public float getScale() {
        return matrixValue(Matrix.MSCALE_X);
    }

    /** Horizontal centre of the drawn image, in view pixels. */
    public float getImageX() {
        return getPaddingLeft() + matrixValue(Matrix.MTRANS_X) + 0.5f * getImageWidth() * getScale();
    }

    public void reset() {
        setImageMatrix(null);
        setScaleType(mStartScaleType);
    }

    private float matrixValue(int index) {
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        return values[index];
    }
}
