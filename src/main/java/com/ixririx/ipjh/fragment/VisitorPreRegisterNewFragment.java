package com.ixririx.ipjh.fragment;

/**
 * The guard's list of today's pre-registered visitors under the name the home activities'
 * back handling checks; it is the same screen as VisitorPreRegisterFragment.
 */
public class VisitorPreRegisterNewFragment extends VisitorPreRegisterFragment {
}
