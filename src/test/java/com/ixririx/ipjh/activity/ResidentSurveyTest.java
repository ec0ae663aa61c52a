package com.ixririx.ipjh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.SurveyFormDefectReportFragment;
import com.ixririx.ipjh.fragment.SurveyFormSection1Fragment;
import com.ixririx.ipjh.fragment.SurveyCompletedFragment;
import com.ixririx.ipjh.fragment.SurveyFormSection2Part1Fragment;
import com.ixririx.ipjh.fragment.SurveyFormSection2Part2Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResidentSurveyTest {
    private StartFlow app;

    @Before
    public void setUp() throws Exception {
        app = new StartFlow(null);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The survey as the home opens it for the owner's profile of two@example.com, at the section due. */
    private ResidentSurveyActivity survey() throws Exception {
        app.launch();
        app.logIn(app.nextOf(LoginActivity.class), "two@example.com", "estate123");
        Activity choose = app.nextOf(ChooseLoginProfileActivityNew.class);
        app.settle(1500);
        app.tap(((RecyclerView) choose.findViewById(R.id.rv_profiles)).getChildAt(0).findViewById(R.id.cl_profile));
        ResidentSurveyActivity a = (ResidentSurveyActivity) app.nextOf(ResidentSurveyActivity.class);
        app.settle(2000);
        return a;
    }

    @Test
    public void residentAnswersBothSectionsToTheCompletedPage() throws Exception {
        ResidentSurveyActivity a = survey();
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(f instanceof SurveyFormSection1Fragment);
        app.tap(f.getView().findViewById(R.id.btn_submit));
        app.settle(2000);
        JSONObject survey = app.server.store().table("survey").get(0);
        assertEquals("N", survey.getString("doneSurvey1"));

        app.rate(f.getView().findViewById(R.id.purchase_exp_rating), 4);
        app.rate(f.getView().findViewById(R.id.sap_timeliness_rating), 3);
        app.rate(f.getView().findViewById(R.id.payment_exp_rating), 5);
        app.tap(f.getView().findViewById(R.id.btn_submit));
        app.settle(2000);
        survey = app.server.store().table("survey").get(0);
        assertEquals("Y", survey.getString("doneSurvey1"));
        assertEquals("4", survey.getJSONObject("answers1").getString("iPurchaseExp"));
        Fragment part1 = a.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(part1 instanceof SurveyFormSection2Part1Fragment);

        // Section 2: a remark under 5 characters keeps the resident on the page.
        app.rate(part1.getView().findViewById(R.id.personalRatingBar1), 4);
        app.rate(part1.getView().findViewById(R.id.personalRatingBar2), 4);
        app.rate(part1.getView().findViewById(R.id.personalRatingBar3), 2);
        ((TextView) part1.getView().findViewById(R.id.edt_remarks)).setText(" ok ");
        app.tap(part1.getView().findViewById(R.id.btn_submit));
        app.settle(2000);
        assertEquals(a.getString(R.string.txt_less_than_5_characters), ShadowToast.getTextOfLatestToast());
        ((TextView) part1.getView().findViewById(R.id.edt_remarks)).setText("Handover was on time");
        app.tap(part1.getView().findViewById(R.id.btn_submit));
        app.settle(2000);
        Fragment part2 = a.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(part2 instanceof SurveyFormSection2Part2Fragment);
        app.rate(part2.getView().findViewById(R.id.personalRatingBar1), 5);
        app.rate(part2.getView().findViewById(R.id.personalRatingBar2), 3);
        app.tap(part2.getView().findViewById(R.id.btn_submit));
        app.settle(2000);
        survey = app.server.store().table("survey").get(0);
        assertEquals("Y", survey.getString("doneSurvey2"));
        assertEquals("Handover was on time", survey.getJSONObject("answers2").getString("sHOVPRemark"));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof SurveyCompletedFragment);
    }

    @Test
    public void residentRatesTheDefectHandlingOnceRated() throws Exception {
        app.server.store().table("survey").get(0).put("allowSurvey3", "Y").put("allowSurvey1", "N").put("allowSurvey2", "N");
        ResidentSurveyActivity a = survey();
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(f instanceof SurveyFormDefectReportFragment);
        app.tap(f.getView().findViewById(R.id.btn_submit));
        app.settle(2000);
        assertEquals(a.getString(R.string.txt_complete_survey), ShadowToast.getTextOfLatestToast());
        assertEquals("N", app.server.store().table("survey").get(0).getString("doneSurvey3"));

        app.rate(f.getView().findViewById(R.id.personalRatingBar1), 4);
        app.tap(f.getView().findViewById(R.id.btn_submit));
        app.settle(2000);
        JSONObject survey = app.server.store().table("survey").get(0);
        assertEquals("Y", survey.getString("doneSurvey3"));
        assertEquals("4.0", survey.getJSONObject("answers3").getString("iDLPExp"));
        Fragment done = a.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertTrue(done instanceof SurveyCompletedFragment);
    }
}
