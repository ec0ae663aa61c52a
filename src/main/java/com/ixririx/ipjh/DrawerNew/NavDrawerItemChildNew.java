/*
 * Holds one drawer child: a title, plus a badge count that starts at 0, which keeps the badge
 * hidden until setCount raises it.
 */
package com.ixririx.ipjh.DrawerNew;

public class NavDrawerItemChildNew {
        private String title;
        private int count = 0;


        public NavDrawerItemChildNew(String title){
            this.title = title ;

        }

        public NavDrawerItemChildNew(String title, int count){
            this.title = title ;
            this.count = count;
        }

    public int getCount() {
        return count;
    }

    public String getTitle() {
        return this.title;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
