/*
 * Holds constant int arrays of attribute values, one per kind of view; nothing here reads them, so
 * each array is used by position elsewhere. Every array is in ascending numeric order, and several
 * share values, so the index of a value differs from array to array. The final modifier fixes only
 * each array reference, so all users share one array object and a write to an element is seen by
 * every reader.
 */
package attrs;

/**
 * Attribute sets for styleable views.
 */
public abstract class StyleableAttrs {

    /**
     * Shares its first five values with cardAttrs in the same order, so indices 0 to 4 mean the
     * same values in both arrays.
     */
    public static final int[] baseAttrs = {
            16843039, 16843040, 16843840, 2130968657, 2130968682, 2130968683, 2130968684,
            2130968685, 2130968686, 2130968688, 2130968689, 2130968690, 2130968691, 2130969114,
            2130969310, 2130969311, 2130969312, 2130969457, 2130969459, 2130969460, 2130969464,
            2130969539, 2130969547, 2130969551,
    };

    /**
     * The eleven values are consecutive, so index i holds 2130968748 plus i.
     */
    public static final int[] chipAttrs = {
            2130968748, 2130968749, 2130968750, 2130968751, 2130968752, 2130968753, 2130968754,
            2130968755, 2130968756, 2130968757, 2130968758,
    };

    /**
     * 16843039 also opens baseAttrs, cardAttrs and imageAttrs, and 16843237 also appears in
     * listAttrs.
     */
    public static final int[] rootAttrs = {
            16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968768,
            2130968769, 2130968773, 2130968774, 2130968777, 2130968778, 2130968779, 2130968781,
            2130968782, 2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130968792,
            2130968793, 2130968794, 2130968796, 2130968810, 2130968811, 2130968812, 2130968813,
            2130968814, 2130968815, 2130968816, 2130969017, 2130969127, 2130969141, 2130969145,
            2130969519, 2130969539, 2130969547, 2130969556, 2130969709, 2130969724,
    };

    public static final int[] switchAttrs = {
            2130968806, 2130968809,
    };

    public static final int[] toggleAttrs = {
            2130968807, 2130969341, 2130969537,
    };

    /**
     * menuItemAttrs holds only this array's first value, so index 0 means the same value in both.
     */
    public static final int[] menuAttrs = {2130968680, 2130968681};

    public static final int[] menuItemAttrs = {2130968680};

    public static final int[] tabAttrs = new int[]{
            16843017, 16843264, 2130969111,
    };

    public static final int[] sheetAttrs = new int[]{
            16843296, 16843916, 2130968992, 2130969564, 2130969565, 2130969566, 2130969567,
    };

    public static final int[] listAttrs = new int[]{
            16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968657, 2130968658,
            2130968924, 2130969001, 2130969140, 2130969142, 2130969143, 2130969144, 2130969146,
            2130969147, 2130969519, 2130969539, 2130969547, 2130969609, 2130969610, 2130969770,
    };

    public static final int[] ratingAttrs = {
            16842766, 2130968766, 2130969536, 2130969570,
    };

    public static final int[] sliderAttrs = {
            16843277, 2130968657, 2130968951, 2130968952, 2130968953, 2130968954, 2130969443,
            2130969504, 2130969837, 2130969838, 2130969839,
    };

    /**
     * Its first four values also occur in listAttrs, one index later, at indices 1 to 4.
     */
    public static final int[] chipGroupAttrs = new int[]{
            16843191, 16843192, 16843193, 16843194, 2130969171, 2130969184, 2130969185,
            2130969192, 2130969193, 2130969198,
    };

    public static final int[] progressAttrs = {
            16843015, 2130968728, 2130968730, 2130968732, 2130968733, 2130968738, 2130968759,
            2130968775, 2130969018, 2130969025, 2130969809,
    };

    /**
     * Both values also occur in progressAttrs, where they sit at indices 5 and 10 rather than 0
     * and 1.
     */
    public static final int[] bannerAttrs = {2130968738, 2130969809};

    /**
     * The same pair appears in baseAttrs, rootAttrs, listAttrs, cardAttrs, imageAttrs and
     * toolbarAttrs, so 2130969539 is index 0 here but index 6 in cardAttrs.
     */
    public static final int[] sliderSizeAttrs = {
            2130969539, 2130969547,
    };

    public static final int[] textAttrs = {
            16843958, 16844159, 2130969287,
    };

    /**
     * Differs from textAttrs only in its first value, so the shared values 16844159 and 2130969287
     * sit at indices 1 and 2 in both.
     */
    public static final int[] textViewAttrs = {
            16842804, 16844159, 2130969287,
    };

    public static final int[] drawerAttrs = {
            2130969306, 2130969308, 2130969437, 2130969619, 2130969756,
    };

    /**
     * Its single value is also index 1 of toggleAttrs.
     */
    public static final int[] tabLayoutAttrs = {
            2130969341,
    };

    public static final int[] buttonAttrs = {
            2130968687,
    };

    public static final int[] navigationAttrs = {
            2130968919, 2130968920, 2130968921, 2130968922, 2130968923, 2130968925, 2130968926,
            2130968927, 2130968928, 2130968929,
    };

    public static final int[] cardAttrs = new int[]{
            16843039, 16843040, 16843840, 2130968657, 2130968682, 2130968918, 2130969539,
            2130969547,
    };

    public static final int[] imageAttrs = {
            16843039, 2130968612, 2130968630, 2130968654, 2130968657, 2130968658, 2130969001,
            2130969362, 2130969539, 2130969547,
    };

    public static final int[] inputAttrs = {
            16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
            16843107, 16843108, 16843692, 16844165, 2130969098, 2130969107, 2130969664,
            2130969719,
    };

    public static final int[] fabAttrs = {
            2130969714,
    };

    public final static int[] toolbarAttrs = new int[]{
            16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968711,
            2130968712, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717, 2130968718,
            2130968719, 2130968720, 2130968721, 2130968930, 2130968931, 2130968932, 2130968933,
            2130968934, 2130968935, 2130968938, 2130968939, 2130969007, 2130969008, 2130969009,
            2130969010, 2130969011, 2130969012, 2130969013, 2130969014, 2130969019, 2130969020,
            2130969021, 2130969022, 2130969023, 2130969024, 2130969026, 2130969027, 2130969030,
            2130969122, 2130969123, 2130969124, 2130969125, 2130969131, 2130969132, 2130969133,
            2130969134, 2130969468, 2130969469, 2130969470, 2130969471, 2130969472, 2130969481,
            2130969482, 2130969483, 2130969490, 2130969491, 2130969492, 2130969539, 2130969547,
            2130969589, 2130969590, 2130969591, 2130969592, 2130969593, 2130969594, 2130969595,
            2130969623, 2130969624, 2130969625,
    };

    /**
     * Starts with 16842804, the same first value as rootAttrs and textViewAttrs.
     */
    public final static int[] menuViewAttrs = new int[]{
            16842804, 2130969015, 2130969016,
    };
}
