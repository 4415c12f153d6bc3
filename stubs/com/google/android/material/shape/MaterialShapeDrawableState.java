// A small working stand-in for the state of material's MaterialShapeDrawable, which is package-private
// there, written from the project's callers (ui.ViewUpdateListener).
package com.google.android.material.shape;

/*
* The shared state of a MaterialShapeDrawable: interpolation 0..1 is how much of the shape is drawn.
*/
public final class MaterialShapeDrawableState {

    public float interpolation = 1f;
}
