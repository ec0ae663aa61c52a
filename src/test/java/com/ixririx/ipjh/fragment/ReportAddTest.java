package com.ixririx.ipjh.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.StartFlow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportAddTest {
    private Screens screens;

    @Before
    public void setUp() throws Exception {
        screens = new Screens();
    }

    @After
    public void tearDown() {
        screens.stop();
    }

    /** The view of the fragment shown last in the home's frame. */
    private View top() {
        return screens.home.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    /** The form's + attachment, Choose from gallery, and the file the picker answers with. */
    private void attach(File file) throws InterruptedException {
        screens.app.tap(top().findViewById(R.id.img_add_attachment));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        StartFlow.tappable(menu.getListView());
        screens.app.tap(menu.getListView().getChildAt(2));
        ShadowActivity.IntentForResult pick = shadowOf(screens.home).getNextStartedActivityForResult();
        shadowOf(screens.home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void residentReportsWithAPhotoAndAPdfAndAnEmptyLocationIsRefused() throws Exception {
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        shadowOf(screens.home.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screens.more(R.string.txt_feedback_inquiry);
        screens.app.tap(top().findViewById(R.id.toolbar_icon));
        screens.app.settle(1500);
        ((Spinner) top().findViewById(R.id.sp_incident)).setSelection(2);
        screens.app.tap(top().findViewById(R.id.rb_location2));
        screens.app.tap(top().findViewById(R.id.btn_submit));
        TextView location = top().findViewById(R.id.edt_public_area);
        assertEquals(screens.home.getString(R.string.txt_please_insert_location), String.valueOf(location.getError()));
        assertEquals(1, screens.app.server.store().table("report").size());

        location.setText("Car park");
        File photo = new File(screens.home.getExternalFilesDir(null), "leak.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File document = new File(screens.home.getExternalFilesDir(null), "scratch.pdf");
        Files.write(document.toPath(), "%PDF-1.4".getBytes());
        attach(photo);
        attach(document);
        screens.app.tap(top().findViewById(R.id.btn_submit));
        screens.app.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
        screens.app.settle(3000);
        // Back before the result shows, 300 ms later on the main looper's clock (which settle does not move).
        screens.app.tap(top().findViewById(R.id.ib_navigate_back));
        screens.app.settle(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(2, screens.app.server.store().table("report").size());
        JSONObject report = screens.app.server.store().table("report").get(1);
        assertEquals("Car park", report.getString("location"));
        assertEquals("1", report.getString("userId"));
        List<String> types = new ArrayList<>();
        for (JSONObject attached : screens.app.server.store().where("reportAttachment", "typeId", report.getString("reportId"))) {
            types.add(attached.getString("attachmentType"));
        }
        assertEquals("[jpg, pdf]", types.toString());
    }

    @Test
    public void residentWhoHasNotAllowedTheCameraAttachesFromTheGallery() throws Exception {
        screens.logIn("resident@example.com", ResidenceHomeActivityBM.class);
        screens.more(R.string.txt_feedback_inquiry);
        screens.app.tap(top().findViewById(R.id.toolbar_icon));
        screens.app.settle(1500);
        File document = new File(screens.home.getExternalFilesDir(null), "scratch.pdf");
        Files.write(document.toPath(), "%PDF-1.4".getBytes());
        attach(document);
        screens.app.settle(500);
        assertEquals(1, ((RecyclerView) top().findViewById(R.id.rv_attachment)).getChildCount());
    }
}
