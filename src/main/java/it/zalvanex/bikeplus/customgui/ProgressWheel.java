/*
 * Draws a dark gray full ring and, on top of it, a green arc that starts at twelve o'clock and
 * sweeps clockwise one degree per progress step. resetCount() and incrementProgress() change the
 * count and call invalidate() so that onDraw repaints with the new sweep.
 */
package it.zalvanex.bikeplus.customgui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose arc grows with the progress, from 0 to 360 degrees.
 */
public class ProgressWheel extends View {

    /**
     * Stroke width of both paints, also used as the inset of the arc's bounds. The stroke is
     * centred on the oval's edge, so this inset keeps the whole ring inside the view.
     */
    private static final float BAR_WIDTH = 12f;

    /**
     * Sweep in degrees of the green arc. Nothing caps it, so past 360 the arc simply covers the
     * whole ring.
     */
    private int progress = 0;
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(BAR_WIDTH);
        rimPaint.setColor(Color.DKGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(BAR_WIDTH);
        barPaint.setColor(Color.GREEN);
    }

    public void resetCount() {
        progress = 0;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void incrementProgress() {
        progress++;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bounds.set(BAR_WIDTH, BAR_WIDTH, getWidth() - BAR_WIDTH, getHeight() - BAR_WIDTH);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // Canvas angles start at three o'clock and grow clockwise, so -90 starts the arc at the
        // top. For example, a progress of 90 ends the arc at three o'clock.
        canvas.drawArc(bounds, -90, progress, false, barPaint);
    }
}
