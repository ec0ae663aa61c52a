package com.ixririx.ipjh.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.SurveyFormDefectReportFragment;
import com.ixririx.ipjh.fragment.SurveyFormSection1Fragment;
import com.ixririx.ipjh.fragment.SurveyFormSection2Part1Fragment;

/**
 * Hosts the satisfaction survey. The "goToFragment" extra names the first section to open; every
 * extra of the intent is handed on to it as its arguments.
 */
public class ResidentSurveyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_defect_report_rate_review);
        if (savedInstanceState != null) {
            return;
        }

        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        String goToFragment = extras.getString("goToFragment", "");
        Bundle arguments = new Bundle(extras);
        arguments.putString("FRAGMENT_FROM_ROOT", "ResidentSurveyActivity");
        arguments.putString("FRAGMENT_FROM", "ResidentSurveyActivity");
        arguments.putString("fragmentFrom2", extras.getString("fragment_from", ""));

        Fragment fragment;
        if (goToFragment.equals("SurveyFormSection2Part1Fragment")) {
            fragment = new SurveyFormSection2Part1Fragment();
        } else if (goToFragment.equals("SurveyFormDefectReportFragment")) {
            fragment = new SurveyFormDefectReportFragment();
        } else {
            fragment = new SurveyFormSection1Fragment();
        }
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, fragment).commit();
    }
}
