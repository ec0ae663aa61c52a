package com.ixririx.ipjh.fragment;

import android.os.Bundle;

/**
 * Step 2 of the new pre-registration: the visit details of PreRegistration2Fragment for the
 * neighbourhood, unit and resident that PreRegistration1FragmentNew picked by id.
 */
public class PreRegistration2FragmentNew extends PreRegistration2Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        bundle.putString("VISIT_COMPANY_ID", bundle.getString("companyId"));
        bundle.putString("VISIT_UNIT_ID", bundle.getString("propertyId"));
        bundle.putString("VISIT_PERSON_ID", bundle.getString("residentId"));
        super.onCreate(savedInstanceState);
    }
}
