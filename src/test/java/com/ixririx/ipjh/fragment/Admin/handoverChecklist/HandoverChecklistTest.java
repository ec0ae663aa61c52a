package com.ixririx.ipjh.fragment.Admin.handoverChecklist;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
        assertTrue(texts.toString(), texts.contains("2026-10-01 10:00:00"));
    }
}
