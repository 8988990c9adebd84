package it.zalvanex.bikeplus.customgui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Lays its content out at the content's own size, then scales it, from the top-left corner, to fit
 * the space the parent gives. getScaleX()/getScaleY() tell the scale.
 */
public class ScalingLinearLayout extends LinearLayout {

    public ScalingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPivotX(0);
        setPivotY(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        float scale = Math.min(fit(widthMeasureSpec, getMeasuredWidth()), fit(heightMeasureSpec, getMeasuredHeight()));
        setScaleX(scale);
        setScaleY(scale);
    }

    private static float fit(int measureSpec, int contentSize) {
        if (MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED || contentSize == 0) {
            return 1f;
        }
        return MeasureSpec.getSize(measureSpec) / (float) contentSize;
    }
}
