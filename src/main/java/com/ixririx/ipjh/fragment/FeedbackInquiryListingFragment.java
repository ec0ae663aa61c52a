package com.ixririx.ipjh.fragment;

/**
 * The feedback and inquiry screen of the More menu and the admin home: the incident report tabs
 * (pending and resolved) of TabReportFragment under the name those callers use.
 */
public class FeedbackInquiryListingFragment extends TabReportFragment {
}
