/*
 * Forwards each frame of a ValueAnimator to one target, chosen by kind. Kind 0 redraws a progress
 * bar, kind 1 feeds the animated float into a bottom sheet's shape drawable interpolation, and any
 * other kind sets a text input layout's expansion fraction. The target must match its kind, or the
 * cast throws ClassCastException.
 */
package ui;

import android.animation.ValueAnimator;

import com.beardedhen.androidbootstrap.BootstrapProgressBar;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.MaterialShapeDrawableState;
import com.google.android.material.textfield.TextInputLayout;

public final class ViewUpdateListener implements ValueAnimator.AnimatorUpdateListener{
    public final int kind;
    public final Object target;

    public ViewUpdateListener(int kind,Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (kind) {

            case 0:
                ((BootstrapProgressBar) target).invalidate();
                return;

            case 1:
                // Kinds 1 and up need an animator that gives Float values.
                float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();

                MaterialShapeDrawable drawable = ((BottomSheetBehavior) target).materialShapeDrawable;
                // Without a drawable the frame is skipped.
                if (drawable != null) {
                    MaterialShapeDrawableState state = drawable.state;
                    // An unchanged value skips the redraw; otherwise the drawable is marked dirty
                    // before invalidateSelf asks for a new draw.
                    if (state.interpolation != floatValue) {
                        state.interpolation = floatValue;
                        drawable.dirty = true;
                        drawable.invalidateSelf();
                    }
                }
                return;
            default:
                ((TextInputLayout) target).collapsingTextHelper.setExpansionFraction(((Float) valueAnimator.getAnimatedValue()).floatValue());
                return;
        }
    }
}
