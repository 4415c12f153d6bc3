// A small working stand-in for material's CollapsingTextHelper, written from the project's callers
// (ui.ViewUpdateListener, through TextInputLayout).
package com.google.android.material.internal;

/*
* The hint's expansion fraction, kept within 0..1.
*/
public final class CollapsingTextHelper {

    public float expansionFraction = 1f;

    public void setExpansionFraction(float fraction) {
        expansionFraction = Math.max(0f, Math.min(1f, fraction));
    }
}
