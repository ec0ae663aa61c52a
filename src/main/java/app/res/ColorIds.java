/*
 * Fixed int constants under color names, used instead of raw numbers.
 */
package app.res;

public final class ColorIds {
    public static final int colorPrimary = 2131099699;
    public static final int colorSecondary = 2131099700;
    public static final int colorBackground = 2131099701;
    public static final int colorSurface = 2131099702;
}
