// A small working stand-in for outside code that no registry serves under this name
// (material's BottomSheetBehavior), written from the project's callers (ui.ViewUpdateListener, kind 1).
package com.google.android.material.bottomsheet;

import O0.ShapeDrawable;

/*
* A bottom sheet's behaviour; i is the sheet's background shape, which the listener animates.
*/
public class BottomSheetBehavior {

    public ShapeDrawable i;
}
