package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixririx.ipjh.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReportAddTest {
    private JobHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void residentSubmitsReportAndAnEmptyLocationIsRefused() throws Exception {
        host = new JobHost().as(3, "OWNER");
        ReportAddFragmentNew f = host.open(new ReportAddFragmentNew(), "FRAGMENT_FROM", "TabReportFragment", "FRAGMENT_FROM_ROOT", "MoreUserMenuFragment");
        Spinner incident = f.getView().findViewById(R.id.sp_incident);
        f.getView().findViewById(R.id.btn_submit).performClick();
        JobHost.settle();
        assertEquals(1, host.server.store().table("report").size());
        TextView location = f.getView().findViewById(R.id.edt_location);
        assertEquals(f.getString(R.string.txt_please_insert_location), String.valueOf(location.getError()));

        incident.setSelection(2);
        JobHost.settle();
        location.setText("Car park");
        File document = new File(host.activity.getExternalFilesDir(null), "scratch.pdf");
        Files.write(document.toPath(), "%PDF-1.4".getBytes());
        f.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        f.getView().findViewById(R.id.btn_submit).performClick();
        JobHost.settle();
        assertEquals(2, host.server.store().table("report").size());
        JSONObject report = host.server.store().table("report").get(1);
        assertEquals("Car park", report.getString("location"));
        assertEquals("3", report.getString("userId"));
        JSONObject attached = host.server.store().find("reportAttachment", "typeId", report.getString("reportId"));
        assertEquals("scratch.pdf", attached.getString("attachmentName"));
        assertEquals("pdf", attached.getString("attachmentType"));
    }
}
