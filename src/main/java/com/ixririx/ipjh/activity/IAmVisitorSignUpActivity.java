/*
 * Hosts the visitor sign-up-as-member flow under a toolbar that has no title or home button.
 * onCreate places VisitorSignUpAsMemberFragment in the container, tagged with where it came from.
 * The back key pops the fragment back stack, and finishes the activity only when the stack is
 * empty.
 */
package com.ixririx.ipjh.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Residence.HomeFragment;
import com.ixririx.ipjh.fragment.Residence.ResidenceHomeBottomMenuFragment;
import com.ixririx.ipjh.fragment.VisitorSignUpAsMemberFragment;
import com.ixririx.ipjh.utils.CommonUtilities;

public class IAmVisitorSignUpActivity extends AppCompatActivity {

    private String fragmentFrom = "IAmVisitorSignUpActivity";

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

        if (fragmentManager.getBackStackEntryCount() > 0) { //If there is back stack history then...
            // With exactly one entry left, this pop goes back to the first fragment, so the action
            // bar is hidden first.
            if (fragmentManager.getBackStackEntryCount() == 1) getSupportActionBar().hide();

            // Pop the current fragment stack.
            fragmentManager.popBackStack();
        }
        else { //No back stack left: leave the activity.
            if (currentFragment instanceof HomeFragment) { }
            else if (currentFragment instanceof ResidenceHomeBottomMenuFragment) { }

            // super.onBackPressed() already finishes an activity that has no back stack, so
            // finish() only repeats that.
            super.onBackPressed();

            // Close the current activity.
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_visitor);

        CommonUtilities.setOrientationByScreenSize(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        /**
         * Replace fragment with VisitorSignUpAsMemberFragment
         */
        Fragment insertFragment = new VisitorSignUpAsMemberFragment();
        Bundle parametersBundle = new Bundle();
        parametersBundle.putString("FRAGMENT_FROM", fragmentFrom);
        insertFragment.setArguments(parametersBundle);
        // On recreation the fragment manager restores the fragment that was already added, so the
        // replace is committed only on first creation, to avoid adding a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, insertFragment).commit();
        }
    }
}
