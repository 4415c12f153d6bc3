/*
 * Two shared, ascending int arrays of attribute values, read by their index.
 */
package theme;

/** Attribute sets used by views. */
public abstract class ViewAttrs {

  public static final int[] indicatorAttrs = new int[] {2130969202, 2130969605};

  public static final int[] groupAttrs = new int[] {16842931, 2130969214, 2130969215, 2130969216,
      2130969265, 2130969275, 2130969276};

}
