/*
 * Fixed int constants under icon names, used instead of raw numbers.
 */
package app.res.ext;

public final class IconIds {
    public static final int iconBack = 2131165493;
    public static final int iconClose = 2131165494;
    public static final int iconHelp = 2131165495;
}
