/*
 * Draws a round color swatch as up to three concentric anti-aliased circles, from the outside in:
 * an optional selection ring in outerPaint, a white ring, and a disc in fillPaint. All centers and
 * radii come from the width alone, so the circles fit only when the height is at least the width.
 */
package com.elvalia.beautylib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import drarerel.makeupcamera.R;

public class ColorCircle extends View {

    public Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean showOuterRing;
    public Paint outerPaint;
    public Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorCircle(Context context) {
        super(context);

        ringPaint.setColor(Color.WHITE);

        outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerPaint.setColor(getResources().getColor(R.color.colorPrimary));
    }

    public ColorCircle(Context context, AttributeSet attrs) {
        super(context, attrs);

        ringPaint.setColor(Color.WHITE);

        outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Each constructor picks a different outer color. Inflation from XML uses this
        // two-argument constructor, so list items get colorAccent.
        outerPaint.setColor(getResources().getColor(R.color.colorAccent));
    }

    public ColorCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ringPaint.setColor(Color.WHITE);

        outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radii are 34, 32 and 30 percent of the width. At width 100 that leaves 2-pixel bands
        // of outer ring and white ring around a disc of radius 30.
        if (showOuterRing)
            canvas.drawCircle(getWidth() / 2, (getWidth() / 2), getWidth() * 0.34f, outerPaint);

        canvas.drawCircle(getWidth() / 2, (getWidth() / 2), getWidth() * 0.32f, ringPaint);
        canvas.drawCircle(getWidth() / 2, (getWidth() / 2), getWidth() * 0.30f, fillPaint);
    }
}
