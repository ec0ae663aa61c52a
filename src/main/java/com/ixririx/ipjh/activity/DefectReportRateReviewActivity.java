/*
 * Opens the defect report rate-and-review screen by putting DefectReportRateReviewFragment in its
 * container and passing it the id it was started with.
 */
package com.ixririx.ipjh.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.DefectReportRateReviewFragment;

public class DefectReportRateReviewActivity extends AppCompatActivity {

    /**
     * Left empty, so the back key cannot close this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_defect_report_rate_review);

        /*
         * Let the window draw the system bar background and give the status bar the action bar color.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.actionbar_background));
        }

        // getExtras() returns null when the intent has no extras, so a starting intent without
        // extras fails here.
        String typeID = getIntent().getExtras().getString("type_id");

        Fragment fragment = new DefectReportRateReviewFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        Bundle parametersBundle = new Bundle();
        parametersBundle.putString("fragment_from", "DefectReportRateReviewActivity");
        // The incoming type_id is forwarded under the key ticket_id.
        parametersBundle.putString("ticket_id", typeID);
        fragment.setArguments(parametersBundle);

        fragmentManager.beginTransaction().replace(R.id.main_fragment_container, fragment).commit();
    }
}
