/*
 * One shared, ascending array of eight attribute values, read by their index.
 */
package ui;

public abstract class ThemeAttrs {

    public static final int[] attrs = new int[]{
            2130968629,
            2130968693,
            2130968696,
            2130968697,
            2130968698,
            2130968700,
            2130969523,
            2130969608,
    };
}
