// A small working stand-in for material's BottomSheetBehavior, whose shape drawable is private there,
// written from the project's callers (ui.ViewUpdateListener, kind 1).
package com.google.android.material.bottomsheet;

import com.google.android.material.shape.MaterialShapeDrawable;

/*
* A bottom sheet's behaviour; materialShapeDrawable is the sheet's background shape, which the
* listener animates.
*/
public class BottomSheetBehavior {

    public MaterialShapeDrawable materialShapeDrawable;
}
