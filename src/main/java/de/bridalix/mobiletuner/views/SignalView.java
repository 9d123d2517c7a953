/*
 * Plots the public signal array as connected line segments on each draw, spreading the samples
 * evenly across the width.
 */
package de.bridalix.mobiletuner.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the microphone samples as a line around the middle, full scale at the edges.
 */
public class SignalView extends View {
    public short[] signal;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF3F51B5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At least two samples are needed to form one segment and to keep the step divisor above
        // zero.
        if (signal == null || signal.length < 2) {
            return;
        }
        float middle = getHeight() / 2f;
        float step = getWidth() / (float) (signal.length - 1);
        for (int i = 1; i < signal.length; i++) {
            // y grows downward, hence the minus. 0 sits on the middle line and -32768 lands
            // exactly on the bottom edge (middle + middle = height).
            canvas.drawLine((i - 1) * step, middle - signal[i - 1] * middle / 32768f,
                    i * step, middle - signal[i] * middle / 32768f, paint);
        }
    }
}
