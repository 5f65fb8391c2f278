/*
 * Draws a seek bar track as a thin filled bar of one colour spanning the full width of its bounds,
 * centred vertically.
 */
package com.lantetro.playerfree.logic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class SeekBarBackgroundDrawable extends Drawable {
    private Paint mPaint = new Paint();
    private float dy = 0f;

    public SeekBarBackgroundDrawable(Context ctx, int colorBackground) {
        mPaint.setColor(colorBackground); // line colour
        dy = 3.0f;
    }

    @Override
    public void draw(Canvas canvas) {
        final float left = getBounds().left;
        // The bar is dy (3 px) tall about the centre: bounds 0 to 20 high give centerY 10, top 8.5
        // and bottom 11.5.
        final float top = getBounds().centerY() - dy/2;
        final float right = getBounds().right;
        final float bottom = getBounds().centerY() + dy/2;

        canvas.drawRect(left, top, right, bottom, mPaint);
    }

    @Override
    public int getOpacity() {
        // Translucent since setAlpha can make the paint see-through.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
    }
}
