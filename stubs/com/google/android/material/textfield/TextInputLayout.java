// A small working stand-in for material's TextInputLayout, whose collapsing text helper is not public
// there, written from the project's callers (ui.ViewUpdateListener, other kinds).
package com.google.android.material.textfield;

import com.google.android.material.internal.CollapsingTextHelper;

/*
* A text field whose hint moves between expanded (1) and collapsed (0); collapsingTextHelper keeps
* how far.
*/
public class TextInputLayout {

    public final CollapsingTextHelper collapsingTextHelper = new CollapsingTextHelper();
}
