package ui;

import O0.ShapeDrawable;
import O0.ShapeDrawableState;

import android.animation.ValueAnimator;

import com.beardedhen.androidbootstrap.BootstrapProgressBar;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

/**
 * One listener type serves three targets. The target must match kind: 0 a BootstrapProgressBar, 1
 * a BottomSheetBehavior, any other value a TextInputLayout.
 */
public final class ViewUpdateListener implements ValueAnimator.AnimatorUpdateListener{
    public final int kind;
    public final Object target;

    public ViewUpdateListener(int i,Object target) {
        this.kind = i;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        int kind = this.kind;
        Object target1 = this.target;
        switch (kind) {

            case 0:
                ((BootstrapProgressBar) target1).invalidate();
                return;

            case 1:
                // The animator must produce Float values; any other type throws
                // ClassCastException.
                float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();

                ShapeDrawable drawable = ((BottomSheetBehavior) target1).i;
                if (drawable != null) {
                    ShapeDrawableState state = drawable.state;
                    // An unchanged value skips marking the drawable dirty and redrawing it.
                    if (state.interpolation != floatValue) {
                        state.interpolation = floatValue;
                        drawable.dirty = true;
                        drawable.invalidateSelf();
                    }
                }
                return;
            default:
                ((TextInputLayout) target1).u0.k(((Float) valueAnimator.getAnimatedValue()).floatValue());
                return;
        }
    }
}
