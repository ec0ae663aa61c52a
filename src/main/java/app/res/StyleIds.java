/*
 * A fixed int constant under a style name, instead of a raw number.
 */
package app.res;

public final class StyleIds {
    public static final int dialogStyle = 2131886319;
}
