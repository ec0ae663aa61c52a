package com.ixririx.ipjh.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.Residence.ResidentKeyCollectionRatingFragment;

/**
 * Hosts ResidentKeyCollectionRatingFragment for the booking given as the "type_id" extra, when a
 * pending key-collection rating is offered after the defect rating. The fragment finishes it.
 */
public class ResidentKeyCollectionRatingActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_defect_report_rate_review);

        Fragment fragment = new ResidentKeyCollectionRatingFragment();
        Bundle parametersBundle = new Bundle();
        parametersBundle.putString("fragment_from", "ResidentKeyCollectionRatingActivity");
        parametersBundle.putString("iBookingId", getIntent().getStringExtra("type_id"));
        fragment.setArguments(parametersBundle);

        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, fragment).commit();
    }
}
