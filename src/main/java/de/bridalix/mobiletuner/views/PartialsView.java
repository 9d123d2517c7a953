/*
 * Draws a bar chart of the public partials array, each bar scaled against the largest value, and
 * skips the chart when noteIndex is 0. Callers set both fields and the view reads them only in
 * onDraw.
 */
package de.bridalix.mobiletuner.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one bar per partial of the detected note (log magnitudes, the strongest at full height);
 * an empty reading (note 0) draws nothing.
 */
public class PartialsView extends View {
    public double[] partials;
    public int noteIndex;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PartialsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF3F51B5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a note or without values there is nothing to scale, so the view stays blank.
        if (noteIndex == 0 || partials == null || partials.length == 0) {
            return;
        }
        double max = 0;
        for (double value : partials) {
            max = Math.max(max, value);
        }
        // When every value is zero or negative there is no positive maximum to divide by, so
        // nothing is drawn.
        if (max <= 0) {
            return;
        }
        // Each partial gets an equal slot and its bar fills the middle half of it; for example, a
        // slot width of 100 puts bar 0 from x 25 to 75.
        float width = getWidth() / (float) partials.length;
        for (int i = 0; i < partials.length; i++) {
            // Negative values are clamped to an empty bar, and y grows downward. A value equal to
            // max gives top 0 (full height), and max/2 gives half height.
            float top = (float) (getHeight() * (1 - Math.max(0, partials[i]) / max));
            canvas.drawRect(i * width + width / 4, top, (i + 1) * width - width / 4, getHeight(), paint);
        }
    }
}
