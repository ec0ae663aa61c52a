package com.ixririx.ipjh.fragment.Security;

import android.os.Bundle;

/**
 * Walk-in registration (the first flow), step 2: the visitor's details for the resident and unit
 * picked in RegisterWalkInVisitor1. It is RegisterWalkInVisitorNew4's form; the unit picked
 * there ("unitId") is the property that form registers the visit for.
 */
public class RegisterWalkInVisitor2 extends RegisterWalkInVisitorNew4 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null && !args.containsKey("propertyId")) {
            args.putString("propertyId", args.getString("unitId"));
        }
        super.onCreate(savedInstanceState);
    }
}
