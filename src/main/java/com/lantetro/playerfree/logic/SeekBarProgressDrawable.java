package com.lantetro.playerfree.logic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;

/**
 * The progress layer over SeekBarBackgroundDrawable: the drawable is clipped by the level like a
 * ClipDrawable and, like the background, to a 3-pixel-high bar centred vertically in the bounds.
 */
public class SeekBarProgressDrawable extends ClipDrawable {
    private float dy = 0f;

    public SeekBarProgressDrawable(Drawable drawable, int gravity, int orientation, Context ctx) {
        super(drawable, gravity, orientation);
        dy = 3.0f;
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        // Same band as the background bar; ClipDrawable then cuts it to the level's share.
        canvas.save();
        canvas.clipRect(bounds.left, bounds.centerY() - dy/2, bounds.right, bounds.centerY() + dy/2);
        super.draw(canvas);
        canvas.restore();
    }
}
