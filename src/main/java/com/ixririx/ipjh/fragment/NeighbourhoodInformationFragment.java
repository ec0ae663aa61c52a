package com.ixririx.ipjh.fragment;

/** The neighbourhood's profile as the drawer home (ResidenceHomeActivityNew) opens it. */
public class NeighbourhoodInformationFragment extends NeighbourhoodInformationFragmentNew {
}
