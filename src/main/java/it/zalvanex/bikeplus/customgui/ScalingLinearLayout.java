/*
 * Measures its content once with no constraints and takes the smaller of the width and height
 * ratios as the scale. It then rewrites, one time, the layout params, margins, padding and text
 * size of every descendant by that factor. Later measures run on the rewritten values.
 */
package it.zalvanex.bikeplus.customgui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Scales its fixed-size content to fit the space the parent gives: on the first measure every view
 * inside gets its sizes, margins, paddings and text scaled, so touches reach the views in scaled
 * pixels. getScaleX()/getScaleY() tell the scale, to map a touch back onto an image's pixels.
 */
public class ScalingLinearLayout extends LinearLayout {

    /**
     * Factor applied to the descendants. It stays 1 until a bounded measure finds a non-empty
     * natural size. getScaleX() and getScaleY() return it instead of the view's own transform
     * scale.
     */
    private float scale = 1f;
    /**
     * Set once scaling has been applied, so that the already multiplied params are not multiplied
     * again on every later layout pass.
     */
    private boolean scaled = false;

    public ScalingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public float getScaleX() {
        return scale;
    }

    @Override
    public float getScaleY() {
        return scale;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED spec gives no size to fit, so scaling waits for a pass where both axes
        // carry one.
        if (!scaled && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // the content at its own size
            super.onMeasure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            // A zero natural size would mean dividing by zero. In that case scaled stays false and
            // a later measure tries again.
            if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
                // Taking the minimum keeps the content inside both axes. For example, content of
                // 400x300 in an 800x450 space gives min(2.0, 1.5) = 1.5, so it becomes 600x450.
                scale = Math.min(MeasureSpec.getSize(widthMeasureSpec) / (float) getMeasuredWidth(),
                        MeasureSpec.getSize(heightMeasureSpec) / (float) getMeasuredHeight());
                for (int i = 0; i < getChildCount(); i++) {
                    scaleView(getChildAt(i));
                }
                scaled = true;
            }
        }
        // Always runs with the parent's real specs, so the final measured size comes from the
        // rescaled children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void scaleView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Only a wrap_content ImageView with a drawable is handled here. It gets pixel sizes
        // (intrinsic size plus padding) so the next step can scale them, and FIT_XY makes the
        // drawable fill the enlarged box.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && params.width == ViewGroup.LayoutParams.WRAP_CONTENT && params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // an image shown at its own size is stretched with the page
            ImageView image = (ImageView) view;
            params.width = image.getDrawable().getIntrinsicWidth() + image.getPaddingLeft() + image.getPaddingRight();
            params.height = image.getDrawable().getIntrinsicHeight() + image.getPaddingTop() + image.getPaddingBottom();
            image.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        // Only positive sizes are scaled. MATCH_PARENT and WRAP_CONTENT are negative constants,
        // and 0 is left as it is.
        if (params.width > 0) {
            params.width = Math.round(params.width * scale);
        }
        if (params.height > 0) {
            params.height = Math.round(params.height * scale);
        }
        if (params instanceof MarginLayoutParams) {
            MarginLayoutParams margins = (MarginLayoutParams) params;
            margins.setMargins(Math.round(margins.leftMargin * scale), Math.round(margins.topMargin * scale),
                    Math.round(margins.rightMargin * scale), Math.round(margins.bottomMargin * scale));
        }
        // Padding is scaled on every view. For an image converted above, the padding was already
        // counted in its params, so the box and its padding grow by the same factor.
        view.setPadding(Math.round(view.getPaddingLeft() * scale), Math.round(view.getPaddingTop() * scale),
                Math.round(view.getPaddingRight() * scale), Math.round(view.getPaddingBottom() * scale));
        // getTextSize() returns pixels, so setting the size back in COMPLEX_UNIT_PX avoids
        // applying the screen density a second time.
        if (view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) view).getTextSize() * scale);
        }
        // Recurses so that the children of nested groups are scaled too. The layout's own params
        // and padding stay unscaled, because onMeasure passes in only its children.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scaleView(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
