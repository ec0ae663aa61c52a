/*
 * Holds one drawer group: its title, an icon resource id, a badge count, a flag that controls
 * whether the badge may show, and an int code. The title also keys the group's children in
 * CustomExpandAdapter. Constructors without a code leave it at 0, and badgeCount starts at 0
 * unless one is passed.
 */
package com.ixririx.ipjh.DrawerNew;

public class NavDrawerItemNew {

        private String title;
        private int icon ;
        private int badgeCount = 0 ;
        private boolean visible = true; // whether the badge counter may be shown

        private int code ;


        public NavDrawerItemNew(int code, String title, int icon){
            this.code = code ;
            this.title = title ;
            this.icon = icon;
        }

        public NavDrawerItemNew(String title, int icon){
            this.title = title ;
            this.icon = icon;
        }

        public NavDrawerItemNew(String title, int icon, int badgeCount){
            this.title = title ;
            this.icon = icon;
            this.badgeCount = badgeCount;
        }

        public int getBadgeCount() {
            return badgeCount;
        }

        public int getIcon() {
            return icon;
        }

        public int getCode() {
            return this.code;
        }

        public String getTitle() {
            return this.title;
        }


        /**
         * Stores the inverse, so setHidden(true) makes isVisible return false, which hides the
         * badge whatever its count.
         */
        public void setHidden(boolean hidden){
            this.visible = !hidden ;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setBadgeCount(int badgeCount) {
            this.badgeCount = badgeCount;
        }
}
