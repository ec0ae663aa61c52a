/*
 * Immutable holder for a single label string, set once in the constructor.
 */
package com.ixririx.ipjh.Object;

public class PojoArrTagSelection {

    private String label;

    public PojoArrTagSelection (String label){
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
