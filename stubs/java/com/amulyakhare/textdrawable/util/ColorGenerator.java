// Stand-in for com.amulyakhare.textdrawable.util.ColorGenerator (TextDrawable library, not served
// by the registry): named palettes; the app only takes one and keeps its own fixed colour.
package com.amulyakhare.textdrawable.util;

public class ColorGenerator {

    public static final ColorGenerator DEFAULT = new ColorGenerator();
    public static final ColorGenerator MATERIAL = new ColorGenerator();
}
