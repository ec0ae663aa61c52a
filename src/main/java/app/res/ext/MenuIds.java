/*
 * A fixed int constant under a menu name, instead of a raw number.
 */
package app.res.ext;

public final class MenuIds {
    public static final int menuMain = 2130969378;
}
