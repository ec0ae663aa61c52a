package com.ixririx.ipjh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.JobHost;
import com.ixririx.ipjh.fragment.SurveyFormDefectReportFragment;
import com.ixririx.ipjh.fragment.SurveyFormSection1Fragment;
import com.ixririx.ipjh.fragment.SurveyCompletedFragment;
import com.ixririx.ipjh.fragment.SurveyFormSection2Part1Fragment;
import com.ixririx.ipjh.fragment.SurveyFormSection2Part2Fragment;
import com.ixririx.ipjh.utils.AccountSettingManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResidentSurveyTest {
    private JobHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    /** The survey as the home opens it (its ids and gift setting saved first), at the section the extras name. */
    private static ResidentSurveyActivity survey(Intent extras) throws InterruptedException {
        AccountSettingManager settings = new AccountSettingManager(RuntimeEnvironment.getApplication());
        settings.saveUserSurveyId("1");
        settings.saveSurveyId("1");
        settings.saveEnableGift("N");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ResidentSurveyActivity.class).putExtras(extras)
                .putExtra("fragment_from", "ResidenceHomeBottomMenuFragment").putExtra("userSurveyId", "1").putExtra("surveyId", "1")
                .putExtra("enableGift", "N");
        ResidentSurveyActivity a = Robolectric.buildActivity(ResidentSurveyActivity.class, i).setup().get();
        JobHost.settle();
        return a;
    }

    @Test
    public void residentAnswersBothSectionsToTheCompletedPage() throws Exception {
        host = new JobHost().as(6, "RESIDENTOWNER");
        ResidentSurveyActivity a = survey(new Intent().putExtra("goToFragment", "SurveyFormSection1Fragment").putExtra("allowSurvey2", "Y")
                .putExtra("doneSurvey2", "N").putExtra("allowSurvey3", "N").putExtra("doneSurvey3", "N"));
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(f instanceof SurveyFormSection1Fragment);
        f.getView().findViewById(R.id.btn_submit).performClick();
        JobHost.settle();
        JSONObject survey = host.server.store().table("survey").get(0);
        assertEquals("N", survey.getString("doneSurvey1"));

        ((RatingBar) f.getView().findViewById(R.id.purchase_exp_rating)).setRating(4);
        ((RatingBar) f.getView().findViewById(R.id.sap_timeliness_rating)).setRating(3);
        ((RatingBar) f.getView().findViewById(R.id.payment_exp_rating)).setRating(5);
        f.getView().findViewById(R.id.btn_submit).performClick();
        JobHost.settle();
        survey = host.server.store().table("survey").get(0);
        assertEquals("Y", survey.getString("doneSurvey1"));
        assertEquals("4", survey.getJSONObject("answers1").getString("iPurchaseExp"));
        Fragment part1 = a.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(part1 instanceof SurveyFormSection2Part1Fragment);

        // Section 2: a remark under 5 characters keeps the resident on the page.
        ((RatingBar) part1.getView().findViewById(R.id.personalRatingBar1)).setRating(4);
        ((RatingBar) part1.getView().findViewById(R.id.personalRatingBar2)).setRating(4);
        ((RatingBar) part1.getView().findViewById(R.id.personalRatingBar3)).setRating(2);
        ((TextView) part1.getView().findViewById(R.id.edt_remarks)).setText(" ok ");
        part1.getView().findViewById(R.id.btn_submit).performClick();
        JobHost.settle();
        assertEquals(a.getString(R.string.txt_less_than_5_characters), ShadowToast.getTextOfLatestToast());
        ((TextView) part1.getView().findViewById(R.id.edt_remarks)).setText("Handover was on time");
        part1.getView().findViewById(R.id.btn_submit).performClick();
        JobHost.settle();
        Fragment part2 = a.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(part2 instanceof SurveyFormSection2Part2Fragment);
        ((RatingBar) part2.getView().findViewById(R.id.personalRatingBar1)).setRating(5);
        ((RatingBar) part2.getView().findViewById(R.id.personalRatingBar2)).setRating(3);
        part2.getView().findViewById(R.id.btn_submit).performClick();
        JobHost.settle();
        survey = host.server.store().table("survey").get(0);
        assertEquals("Y", survey.getString("doneSurvey2"));
        assertEquals("Handover was on time", survey.getJSONObject("answers2").getString("sHOVPRemark"));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof SurveyCompletedFragment);
    }

    @Test
    public void residentRatesTheDefectHandlingOnceRated() throws Exception {
        host = new JobHost().as(6, "RESIDENTOWNER");
        host.server.store().table("survey").get(0).put("allowSurvey3", "Y");
        ResidentSurveyActivity a = survey(new Intent().putExtra("goToFragment", "SurveyFormDefectReportFragment"));
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(f instanceof SurveyFormDefectReportFragment);
        f.getView().findViewById(R.id.btn_submit).performClick();
        JobHost.settle();
        assertEquals(a.getString(R.string.txt_complete_survey), ShadowToast.getTextOfLatestToast());
        assertEquals("N", host.server.store().table("survey").get(0).getString("doneSurvey3"));

        ((RatingBar) f.getView().findViewById(R.id.personalRatingBar1)).setRating(4);
        f.getView().findViewById(R.id.btn_submit).performClick();
        JobHost.settle();
        JSONObject survey = host.server.store().table("survey").get(0);
        assertEquals("Y", survey.getString("doneSurvey3"));
        assertEquals("4.0", survey.getJSONObject("answers3").getString("iDLPExp"));
        Fragment done = a.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(done instanceof SurveyCompletedFragment);
    }
}
