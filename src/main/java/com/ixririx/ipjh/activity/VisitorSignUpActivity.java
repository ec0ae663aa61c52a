/*
 * Hosts the visitor sign-up activation screen. onCreate places a VisitorSignUpActivationFragment
 * into frame_container, with FRAGMENT_FROM set to this class's name. The back key first pops the
 * fragment back stack and closes the activity only when that stack is empty.
 */
package com.ixririx.ipjh.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Residence.HomeFragment;
import com.ixririx.ipjh.fragment.Residence.ResidenceHomeBottomMenuFragment;
import com.ixririx.ipjh.fragment.VisitorSignUpActivationFragment;
import com.ixririx.ipjh.utils.CommonUtilities;

public class VisitorSignUpActivity extends AppCompatActivity {

    private String fragmentFrom = "VisitorSignUpActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_visitor);
        CommonUtilities.setOrientationByScreenSize(this);

        VisitorSignUpActivationFragment visitorSignUpActivationFragment = new VisitorSignUpActivationFragment();
        Bundle bundle = new Bundle();
        bundle.putString("FRAGMENT_FROM", fragmentFrom);
        visitorSignUpActivationFragment.setArguments(bundle);

        // Skipped on recreation because the fragment manager restores the previous fragment, and
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, visitorSignUpActivationFragment)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragmentCurrent = getSupportFragmentManager().findFragmentById(R.id.frame_container);

        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            if (!(fragmentCurrent instanceof HomeFragment) && fragmentCurrent instanceof ResidenceHomeBottomMenuFragment) {
            }

            // With nothing left to pop, the default back handling runs and finish() closes the
            // activity.
            super.onBackPressed();
            finish();
        }
    }
}
