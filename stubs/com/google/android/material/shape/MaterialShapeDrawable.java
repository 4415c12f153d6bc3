// A small working stand-in for material's MaterialShapeDrawable, whose state and dirty flag are private
// there, written from the project's callers (ui.ViewUpdateListener).
package com.google.android.material.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/*
* Fills its bounds with a rectangle whose height follows state.interpolation, growing from the
* bottom edge (0 nothing, 1 the whole bounds). dirty marks the shape to be worked out again.
*/
public class MaterialShapeDrawable extends Drawable {

    public MaterialShapeDrawableState state = new MaterialShapeDrawableState();
    public boolean dirty = true;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF shape = new RectF();

    public MaterialShapeDrawable() {
        paint.setColor(Color.WHITE);
    }

    @Override
    public void draw(Canvas canvas) {
        if (dirty) {
            Rect bounds = getBounds();
            float fraction = Math.max(0f, Math.min(1f, state.interpolation));
            shape.set(bounds.left, bounds.bottom - bounds.height() * fraction, bounds.right, bounds.bottom);
            dirty = false;
        }
        canvas.drawRect(shape, paint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        dirty = true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
