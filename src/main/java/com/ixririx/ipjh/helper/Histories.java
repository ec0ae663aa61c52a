package com.ixririx.ipjh.helper;

/**
 * One emergency history row; the server sends the same fields as a notification.
 */
public class Histories extends Notifications {
    public Histories(String[] data, boolean selected, boolean checkboxShown, boolean expanded) {
        super(data, selected, checkboxShown, expanded);
    }
}
