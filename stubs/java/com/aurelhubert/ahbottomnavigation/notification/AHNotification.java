// Stand-in for com.aurelhubert.ahbottomnavigation.notification.AHNotification (AHBottomNavigation,
// not served for androidx): the badge text of a tab.
package com.aurelhubert.ahbottomnavigation.notification;

public class AHNotification {

    private String text;

    public String getText() {
        return text;
    }

    public static class Builder {
        private final AHNotification notification = new AHNotification();

        public Builder setText(String text) {
            notification.text = text;
            return this;
        }

        public AHNotification build() {
            return notification;
        }
    }
}
