/*
 * Draws its colour array as equal-height horizontal stripes filling the drawable's bounds, first
 * colour on top, with one shared Paint whose alpha and colour filter the host can set.
 */
package com.telrelor.lockscreen;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Paints the given colours as equal horizontal bars from top to bottom.
 */
public class ColorBarDrawable extends Drawable {
    private final int[] colors;
    private final Paint paint = new Paint();

    public ColorBarDrawable(int[] colors) {
        this.colors = colors;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            // Each edge is computed from the full height before dividing, so rounding spreads
            // evenly and the last stripe ends exactly at the bottom: height 100 with 3 colours
            // gives stripes 0–33, 33–66 and 66–100, offset by the top of the bounds.
            canvas.drawRect(b.left, b.top + b.height() * i / colors.length, b.right,
                    b.top + b.height() * (i + 1) / colors.length, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
