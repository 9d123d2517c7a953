package de.bridalix.mobiletuner.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A strobe band: stripes shifted by the deviation in cents (a whole stripe pair per 50 cents),
 * green when in tune (step 0) and red otherwise; an empty reading (note 0) draws nothing.
 */
public class StrobeView extends View {
    public float cents;
    public int deviationStep;
    public int noteIndex;
    private final Paint paint = new Paint();

    public StrobeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (noteIndex == 0) {
            return;
        }
        paint.setColor(deviationStep == 0 ? 0xFF388E3C : 0xFFD32F2F);
        float stripe = getHeight();
        float offset = (cents / 50f * 2 * stripe) % (2 * stripe);
        for (float x = offset - 2 * stripe; x < getWidth(); x += 2 * stripe) {
            canvas.drawRect(x, 0, x + stripe, getHeight(), paint);
        }
    }
}
