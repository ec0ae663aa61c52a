/*
 * Holds day values with a color and a highlight flag. The constructor copies the given list, so
 * later changes to the caller's list are not seen. A null list throws NullPointerException.
 * getSpecialDays and setSpecialDays share the list itself without copying.
 */
package com.ralmetec.materialcalendarview.view;

import java.util.ArrayList;

public class SpecialDayOfWeek {
    private ArrayList<Integer> specialDays;
    private int color;
    private boolean highlightDays;

    public SpecialDayOfWeek(ArrayList<Integer> specialDays, int color, boolean highlightDays) {
        this.specialDays = new ArrayList<>(specialDays);
        this.color = color;
        this.highlightDays = highlightDays;
    }

    public int getColor() {
        return color;
    }

    public ArrayList<Integer> getSpecialDays() {
        return specialDays;
    }

    public boolean isHighlightDays() {
        return highlightDays;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setHighlightDays(boolean highlightDays) {
        this.highlightDays = highlightDays;
    }

    public void setSpecialDays(ArrayList<Integer> specialDays) {
        this.specialDays = specialDays;
    }
}
