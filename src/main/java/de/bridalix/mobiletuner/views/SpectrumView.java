/*
 * Plots the public spectrum array as a polyline on a log1p scale, then overlays a vertical line
 * for each peak in the PeakTracker the caller assigned. Both fields are read only in onDraw.
 */
package de.bridalix.mobiletuner.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import de.bridalix.mobiletuner.spectrum.Peak;
import de.bridalix.mobiletuner.spectrum.PeakTracker;

/**
 * Draws the magnitude spectrum on a logarithmic scale, with a mark at each peak that survived
 * merging.
 */
public class SpectrumView extends View {
    public double[] spectrum;
    public PeakTracker peaks;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint peakPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SpectrumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF3F51B5);
        peakPaint.setColor(0xFFD32F2F);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (spectrum == null || spectrum.length < 2) {
            return;
        }
        // max starts at 1, so scale = log1p(max) is at least ln 2 and never zero. A spectrum whose
        // values all stay below 1 is drawn against 1 instead of being stretched to full height.
        double max = 1;
        for (double value : spectrum) {
            max = Math.max(max, value);
        }
        float step = getWidth() / (float) (spectrum.length - 1);
        float height = getHeight();
        // Example: with a max of 99 the scale is ln 100, so a value of 9 is drawn at ln 10 / ln
        // 100, which is half height.
        double scale = Math.log1p(max);
        for (int i = 1; i < spectrum.length; i++) {
            canvas.drawLine((i - 1) * step, (float) (height - height * Math.log1p(spectrum[i - 1]) / scale),
                    i * step, (float) (height - height * Math.log1p(spectrum[i]) / scale), paint);
        }
        // With no tracker set, only the curve is drawn.
        if (peaks != null) {
            for (Peak peak : peaks.peaks) {
                // spectrum[j] holds bin j + 1.
                if (peak.roundedValue != 0) {
                    // The mark uses the same step as the polyline, so it sits exactly over its
                    // bin's point on the curve.
                    canvas.drawLine((peak.bin - 1) * step, 0, (peak.bin - 1) * step, height, peakPaint);
                }
            }
        }
    }
}
