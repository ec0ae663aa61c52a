package com.ixririx.ipjh.fragment.Admin.handoverChecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.StartFlow;
import com.ixririx.ipjh.fragment.DefectScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HandoverChecklistTest extends DefectScreens {

    @Test
    public void aBlockOpensItsUnitsWithTheirHandover() throws Exception {
        Activity home = moreItem(R.string.txt_handover_checklist);
        assertTrue(StartFlow.texts(home).toString(), StartFlow.texts(home).contains("1/2 Handed over"));
        List<String> texts = openFirstRow(home, R.id.lv_handover_block);
        assertTrue(texts.toString(), texts.contains("A-01-01  Aisha Rahman"));
        assertTrue(texts.toString(), texts.contains(StartFlow.seeded("2026-10-01", "yyyy-MM-dd") + " 10:00:00"));
    }

    @Test
    public void aUnitsFormAnswerReloadsTheUnits() throws Exception {
        Activity home = moreItem(R.string.txt_handover_checklist);
        openFirstRow(home, R.id.lv_handover_block);
        ListView units = (ListView) shown(home.getWindow().getDecorView(), R.id.lv_handover_block);
        app.tap(units.getChildAt(1));
        app.settle(1500);
        app.show(home);
        WebView form = home.findViewById(R.id.webView);
        assertEquals(app.server.url() + "/handover/form.php?unitId=1002", shadowOf(form).getLastLoadedUrl());
        app.server.store().find("handoverUnit", "unitId", "1002").put("isHandover", "Y").put("handoverTime", "2026-12-01 09:30:00");
        ((HandoverFormFragment.WebAppInterface) shadowOf(form).getJavascriptInterface("AndroidFunction")).showToast("{\"sResult\":\"success\"}");
        app.settle(1500);
        app.show(home);
        assertTrue(StartFlow.texts(home).toString(), StartFlow.texts(home).contains("2026-12-01 09:30:00"));
    }

    /** A unit's form is its checklist; submitted with every item ticked, as the WebView sends it, it hands the unit over. */
    @Test
    public void aUnitsChecklistSubmittedHandsItOver() throws Exception {
        Activity home = moreItem(R.string.txt_handover_checklist);
        app.tap(((ListView) home.findViewById(R.id.lv_handover_block)).getChildAt(0));
        app.settle(1500);
        app.tap(((ListView) shown(home.getWindow().getDecorView(), R.id.lv_handover_block)).getChildAt(1));
        app.settle(1500);
        WebView form = home.findViewById(R.id.webView);
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(shadowOf(form).getLastLoadedUrl()).openConnection();
        String checklist = new String(page.getInputStream().readAllBytes());
        assertTrue(checklist, checklist.contains("A-01-02") && checklist.contains("Keys and access cards"));
        java.net.HttpURLConnection submit = (java.net.HttpURLConnection) new java.net.URL(shadowOf(form).getLastLoadedUrl()).openConnection();
        submit.setDoOutput(true);
        submit.getOutputStream().write("item1=on&item2=on&item3=on&item4=on".getBytes());
        String answer = new String(submit.getInputStream().readAllBytes());
        assertTrue(answer, answer.contains("AndroidFunction.showToast('{\"sResult\":\"success\"}')"));
        ((HandoverFormFragment.WebAppInterface) shadowOf(form).getJavascriptInterface("AndroidFunction")).showToast("{\"sResult\":\"success\"}");
        app.settle(1500);
        app.show(home);
        String handedOver = app.server.store().find("handoverUnit", "unitId", "1002").optString("handoverTime");
        assertTrue(StartFlow.texts(home).toString(), !handedOver.isEmpty() && StartFlow.texts(home).contains(handedOver));
    }
}
