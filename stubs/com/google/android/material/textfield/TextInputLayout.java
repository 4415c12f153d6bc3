// A small working stand-in for outside code that no registry serves under this name
// (material's TextInputLayout), written from the project's callers (ui.ViewUpdateListener, other kinds).
package com.google.android.material.textfield;

/*
* A text field whose hint moves between expanded (1) and collapsed (0); u0 keeps how far.
*/
public class TextInputLayout {

    public final HintExpansion u0 = new HintExpansion();

    /*
    * The hint's expansion fraction, kept within 0..1.
    */
    public static final class HintExpansion {

        public float expansionFraction = 1f;

        public void k(float fraction) {
            expansionFraction = Math.max(0f, Math.min(1f, fraction));
        }
    }
}
