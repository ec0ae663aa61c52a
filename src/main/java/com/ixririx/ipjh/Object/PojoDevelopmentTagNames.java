/*
 * Immutable holder for a single name string, set once in the constructor.
 */
package com.ixririx.ipjh.Object;

public class PojoDevelopmentTagNames {
    private String name;

    public PojoDevelopmentTagNames (String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
