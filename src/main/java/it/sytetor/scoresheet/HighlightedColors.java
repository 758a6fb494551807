/*
 * Integer codes 0 to 3 naming four highlight colors.
 */
package it.sytetor.scoresheet;

public interface HighlightedColors {
	public static final int YELLOW = 0;
	public static final int GREEN = 1;
	public static final int BLUE = 2;
	public static final int RED = 3;
}
