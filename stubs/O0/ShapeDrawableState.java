// A small working stand-in for outside code that no registry serves under this name (O0.ShapeDrawableState),
// written from the project's callers (ui.ViewUpdateListener).
package O0;

/*
* The shared state of a ShapeDrawable: interpolation 0..1 is how much of the shape is drawn.
*/
public final class ShapeDrawableState {

    public float interpolation = 1f;
}
