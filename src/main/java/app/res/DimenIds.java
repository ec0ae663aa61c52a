/*
 * A fixed int constant under a dimension name, instead of a raw number.
 */
package app.res;

public final class DimenIds {
    public static final int marginDimen = 2131165328;
}
