/*
 * Holds four strings in one array and returns them by index.
 */
package widget;

/** A Triple of String values. */
public final class StringTriple {

  public final String[] values;

  public StringTriple(String v1, String v2, String v3, String v4) {
	values = new String[4];
	values[0] = v1;
	values[1] = v2;
	values[2] = v3;
	values[3] = v4;
  }

  public final String getValue(int index) {
	// Index 3 returns the fourth value, 4 or more returns null, and a negative index throws
	// ArrayIndexOutOfBoundsException.
	if (index >= values.length) {
      return null;
    } else {
      return values[index];
    }
  }

}
