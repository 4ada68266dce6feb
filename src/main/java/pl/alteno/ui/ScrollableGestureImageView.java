/*
 * Answers the pager's scroll query from the zoomed image's edges relative to the view's measured
 * width; the constructors only pass their arguments through.
 */
package pl.alteno.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.polites.android.GestureImageView;

/**
 * Gesture image view that reports whether the image can still be scrolled horizontally.
 */
public class ScrollableGestureImageView extends GestureImageView implements SuperViewPagerItem {

    public ScrollableGestureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollableGestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollableGestureImageView(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollInHorizontalDirection(int direction) {
        int displayWidth = getMeasuredWidth();
        int imageWidth = getImageWidth();

        // getImageX is treated as the image center: a width of 1000 at scale 1.5 gives a
        // half-width of 750, so a center of 540 yields edges at -210 and 1290, and on a 1080-pixel
        // view both directions return true.
        float currentHalfImageScaledWidth = 0.5f * imageWidth * getScale();
        int right = Math.round(getImageX() + currentHalfImageScaledWidth);
        int left = Math.round(getImageX() - currentHalfImageScaledWidth);

        if (direction < 0) {
            return left < 0;
        } else {
            return right > displayWidth;
        }
    }
}
