/*
 * A fixed int constant under a layout name, instead of a raw number.
 */
package app.res;

public final class LayoutIds {
    public static final int layoutId = 2130968749;
}
