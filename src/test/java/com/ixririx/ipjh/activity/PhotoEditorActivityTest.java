package com.ixririx.ipjh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.DefectReport.DefectBroadcast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditorActivityTest {

    private final StartFlow app;

    public PhotoEditorActivityTest() throws Exception {
        app = new StartFlow(null);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private static PhotoEditorActivity openEditor(Intent intent) throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "defect.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        intent.setClass(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class);
        intent.putExtra("selectedImagePath", photo.getAbsolutePath());
        return Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup().get();
    }

    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(!sent.isEmpty());
        return sent.get(sent.size() - 1);
    }

    // The item screens open the editor on the photo the camera took, which can't be had here.
    /** A photo with an emoji placed on it is saved and its path goes back to the item screen. */
    @Test
    public void emojiOnPhotoIsSavedAndHandedBack() throws Exception {
        PhotoEditorActivity editor = openEditor(new Intent());
        app.tap(editor.findViewById(R.id.btn_emoji));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView emojis = editor.findViewById(R.id.fragment_main_photo_edit_emoji_rv);
        emojis.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        emojis.layout(0, 0, 480, 800);
        app.tap(emojis.getChildAt(0));

        app.tap(editor.findViewById(R.id.btn_done));

        Intent result = lastBroadcast();
        assertEquals(DefectBroadcast.DEFECT_REPORT_GET_ATTACHMENT_PATH, result.getAction());
        String path = result.getStringExtra("imagePath");
        assertTrue(new File(path).exists());
        assertNotNull(BitmapFactory.decodeFile(path));
        assertTrue(editor.isFinishing());
    }

    /** Editing an uploaded attachment answers on its own action, with the attachment it was given. */
    @Test
    public void editingAnAttachmentKeepsItsIdAndPosition() throws Exception {
        Intent intent = new Intent().putExtra("purpose", "editOnly").putExtra("position", 2)
                .putExtra("attachmentId", "77").putExtra("attachmentRemark", "after repair");
        PhotoEditorActivity editor = openEditor(intent);

        app.tap(editor.findViewById(R.id.btn_done));

        Intent result = lastBroadcast();
        assertEquals(DefectBroadcast.DEFECT_REPORT_GET_EDIT_ATTACHMENT_PATH, result.getAction());
        assertEquals("77", result.getStringExtra("attachmentId"));
        assertEquals(2, result.getIntExtra("position", -1));
        assertEquals("after repair", result.getStringExtra("attachmentRemark"));
    }
}
