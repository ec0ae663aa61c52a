package com.ixririx.ipjh.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.ColorPickerAdapter;
import com.ixririx.ipjh.entity.DefectReport.DefectBroadcast;
import com.ixririx.ipjh.fragment.EmojiFragment;
import com.ixririx.ipjh.fragment.ImageFragment;
import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Edits a photo before it is attached to a defect or pre-VP item: free drawing in a picked colour,
 * emojis and stickers. The result is saved as a new JPEG whose path goes back to the screen that
 * opened the editor by the defect-report broadcast it listens to.
 */
public class PhotoEditorActivity extends AppCompatActivity {

    private EditorView editorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        Bitmap photo = BitmapFactory.decodeFile(getIntent().getStringExtra("selectedImagePath"), options);
        editorView = new EditorView(this, photo);
        ((FrameLayout) findViewById(R.id.photo_edit_canvas)).addView(editorView);

        RecyclerView colorList = findViewById(R.id.rv_colors);
        colorList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        ColorPickerAdapter colorAdapter = new ColorPickerAdapter(this, Arrays.asList(Color.BLACK, Color.WHITE,
                Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE));
        colorAdapter.setOnColorPickerClickListener(color -> editorView.paint.setColor(color));
        colorList.setAdapter(colorAdapter);

        findViewById(R.id.btn_emoji).setOnClickListener(v -> showPanel(new EmojiFragment()));
        findViewById(R.id.btn_sticker).setOnClickListener(v -> showPanel(new ImageFragment()));
        findViewById(R.id.btn_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.btn_done).setOnClickListener(v -> save());
    }

    private void showPanel(Fragment panel) {
        getSupportFragmentManager().beginTransaction().replace(R.id.photo_edit_panel, panel).commit();
    }

    /** Places the emoji picked in the emoji panel in the middle of the photo. */
    public void addEmoji(String emoji) {
        editorView.stamps.add(new Pair<>(emoji, new float[]{editorView.getWidth() / 2f, editorView.getHeight() / 2f}));
        editorView.invalidate();
    }

    /** Places the sticker picked in the sticker panel in the middle of the photo. */
    public void onImageSelected(Bitmap sticker) {
        editorView.stamps.add(new Pair<>(sticker, new float[]{editorView.getWidth() / 2f, editorView.getHeight() / 2f}));
        editorView.invalidate();
    }

    private void save() {
        Bitmap result = Bitmap.createBitmap(Math.max(editorView.getWidth(), 1), Math.max(editorView.getHeight(), 1), Bitmap.Config.ARGB_8888);
        editorView.draw(new Canvas(result));
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(dir != null ? dir : getFilesDir(), "edited_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            CommonUtilities.logException("PhotoEditorActivity", e);
            return;
        }
        Intent intent;
        if ("editOnly".equals(getIntent().getStringExtra("purpose"))) {
            intent = new Intent(DefectBroadcast.DEFECT_REPORT_GET_EDIT_ATTACHMENT_PATH);
            intent.putExtra("attachmentId", getIntent().getStringExtra("attachmentId"));
            intent.putExtra("position", getIntent().getIntExtra("position", 0));
            intent.putExtra("attachmentRemark", getIntent().getStringExtra("attachmentRemark"));
        } else if ("UploadRectificationProgressFragment".equals(getIntent().getStringExtra("fragmentFrom"))) {
            intent = new Intent(DefectBroadcast.DEFECT_REPORT_GET_REJECT_RECTIFICATION_PROGRESS);
        } else {
            intent = new Intent(DefectBroadcast.DEFECT_REPORT_GET_ATTACHMENT_PATH);
        }
        intent.putExtra("imagePath", file.getAbsolutePath());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        finish();
    }

    /** The photo with the strokes drawn on it and the emojis and stickers placed on it. */
    static class EditorView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final ArrayList<Pair<Object, float[]>> stamps = new ArrayList<>();
        private final ArrayList<Pair<Path, Paint>> strokes = new ArrayList<>();
        private final Bitmap photo;

        EditorView(Context context, Bitmap photo) {
            super(context);
            this.photo = photo;
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8f);
            paint.setTextSize(96f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (photo != null) {
                canvas.drawBitmap(photo, null, new android.graphics.Rect(0, 0, getWidth(), getHeight()), null);
            }
            for (Pair<Path, Paint> stroke : strokes) {
                canvas.drawPath(stroke.first, stroke.second);
            }
            Paint textPaint = new Paint(paint);
            textPaint.setStyle(Paint.Style.FILL);
            for (Pair<Object, float[]> stamp : stamps) {
                if (stamp.first instanceof Bitmap) {
                    Bitmap sticker = (Bitmap) stamp.first;
                    canvas.drawBitmap(sticker, stamp.second[0] - sticker.getWidth() / 2f, stamp.second[1] - sticker.getHeight() / 2f, null);
                } else {
                    canvas.drawText((String) stamp.first, stamp.second[0], stamp.second[1], textPaint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Path path = new Path();
                path.moveTo(event.getX(), event.getY());
                strokes.add(new Pair<>(path, new Paint(paint)));
            } else if (!strokes.isEmpty()) {
                strokes.get(strokes.size() - 1).first.lineTo(event.getX(), event.getY());
            }
            invalidate();
            return true;
        }
    }
}
