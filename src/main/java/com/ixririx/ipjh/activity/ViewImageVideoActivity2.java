/*
 * Shows one attachment passed in through intent extras, either as an image loaded by Glide or as a
 * video streamed into a VideoView, picked by the attachment's file extension. The options menu,
 * picked by formatType, offers return, saving the file to a DCIM subfolder through the system
 * DownloadManager and, for non-image formats, sharing. Sharing copies the file into app-specific
 * storage on a worker thread, then opens a chooser on the main thread through the shared handler.
 * Deleting runs an AsyncTask that sends the attachment id to the project web service and closes
 * the screen on success. Before any write, save and share check with isInsideDirectory that the
 * attachment name resolves inside the target folder.
 */
package com.ixririx.ipjh.activity;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.gcm.WakeLocker;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.CustomWidget.CustomDialog.AppDialog;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import com.loopj.android.http.RequestParams;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class ViewImageVideoActivity2 extends AppCompatActivity {

    private String logTag = "ViewImageVideoActivity2";
    private WebView webView;

    private ImageView photoImage;
    private VideoView videoView;
    private RelativeLayout bottomLayout;
    private ImageButton shareButton;
    private ProgressDialog progressDialog;

    // Session
    private String userName, companyName, userType, companyLogo, userId, token, userPhoto, userGender;
    /**
     * Written by DeletePreVpAttachmentTask on its background thread and read there for the
     * "success" entry.
     */
    private HashMap<String, Object> responseData;

    /**
     * Filled from intent extras in onCreate, so these empty defaults only hold before that.
     * attachmentType is the file extension that picks image or video display, and formatType picks
     * the menu.
     */
    private String attachmentFile = "", attachmentType = "", formatType = "", attachmentName = "", itemNumber = "", attachmentId  = "";

    // handler used while checking status of downloaded item
    private Handler handler = new Handler();
    /**
     * Polling runnable built inside saveToGallery's worker thread and posted to handler; each save
     * replaces it.
     */
    private Runnable downloadChecker = null;

    private String deleteAction = "deletePreVpAttachment";
    /**
     * Set in doInBackground and unboxed in onPostExecute, which runs after it on the main thread.
     */
    private Boolean success;

    /**
     * Replaced with a fresh instance on every delete request, so no parameters carry over between
     * calls.
     */
    private RequestParams apiRequest = new RequestParams();

    private String androidId;
    private Uri shareUri;

    /**
     * Returning false leaves the error to VideoView's default handling after the loading dialog
     * from playVideo is dismissed.
     */
    private boolean onVideoError(MediaPlayer media, int i, int i2) {
        progressDialog.dismiss();

        return false;
    }

    /**
     * Runs once the stream is ready. It relies on playVideo having created progressDialog first,
     * and it starts playback only at this point.
     */
    private void onVideoPrepared(MediaPlayer media) {
        progressDialog.dismiss();
        videoView.start();
    }

    private void onShareClick(View v) {
        shareAttachment("Picture");
    }

    private void onSaveClick(View v) {
        showDeleteDialog();
    }

    /**
     * The delete task finishes the activity later, on success; the dialog is dismissed right away
     * either way.
     */
    private void onDeleteConfirmed(AppDialog alert, View v) {
        deleteAttachment(attachmentId);

        alert.dismiss();
    }

    private void showDeleteDialog() {

        // Only the positive button is wired here; the confirmed path goes through
        // onDeleteConfirmed.
        final AppDialog pdialog = new AppDialog(this);
        pdialog.setIconResource(R.drawable.icon_alert);
        pdialog.setMessage(getResources().getString(R.string.txt_delete_photo_confirmation_msg));

        pdialog.setPositiveButton(getResources().getString(R.string.txt_action_yes), view -> {
            onDeleteConfirmed(pdialog, view);
        });

        pdialog.show();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    private final BroadcastReceiver wakeLockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            WakeLocker.acquire(getApplicationContext());
            WakeLocker.release();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image_video2);

        CommonUtilities.setOrientationByScreenSize(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = findViewById(R.id.toolbar_title);
        ImageButton saveToGalleryButton = findViewById(R.id.toolbar_icon);
        saveToGalleryButton.setVisibility(View.GONE);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar set just above, so these calls need
        // setSupportActionBar to run first.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_toolbar_back);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        SessionManager session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();

        userName = user.get("username");
        companyName = user.get("companyname");

        userType = user.get("usertype");
        companyLogo = user.get("companylogo");

        userId = user.get("userid");
        token = user.get("token");
        userPhoto = user.get("userphoto");
        userGender = user.get("usergender");

        androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        photoImage = findViewById(R.id.img_photo);
        videoView = findViewById(R.id.video_view);
        bottomLayout = findViewById(R.id.rl_bottom);
        shareButton = findViewById(R.id.img_share);
        webView = findViewById(R.id.webView);

        // The launching intent must carry extras with an attachmentType; otherwise the equals
        // checks below throw.
        Bundle extras = getIntent().getExtras();

        attachmentFile = extras.getString("attachmentFile");
        attachmentType = extras.getString("attachmentType");
        formatType = extras.getString("formatType");
        attachmentName = extras.getString("attachmentName");
        itemNumber = extras.getString("itemNumber");
        // attachmentId is used to delete the attachment
        attachmentId = extras.getString("attachmentId");

        String itemText = getResources().getString(R.string.txt_item_count);
        // The resource's "[count]" placeholder is swapped for the item number, e.g. a template
        // "Item [count]" with itemNumber "3" gives "Item 3".
        itemText = itemText.replace("[count]", itemNumber);
        title.setText(itemText);

        // Comparisons are case-sensitive, so an extension such as "JPG" matches neither branch and
        // the views keep their layout defaults.
        if (attachmentType.equals("png") || attachmentType.equals("jpg") || attachmentType.equals("jpeg")) {
            videoView.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            photoImage.setVisibility(View.VISIBLE);

            Glide.with(this).load(attachmentFile)
                    .thumbnail(0.5f)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.img_viewer_placeholder)
                    .into(photoImage);
        } else if (attachmentType.equals("avi") || attachmentType.equals("flv") || attachmentType.equals("wmv") || attachmentType.equals("mov") || attachmentType.equals("mp4")) {
            // Videos hide the bottom bar, and playVideo keeps a progress dialog up until the
            // stream is prepared or fails.
            photoImage.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            playVideo();
        }

        shareButton.setOnClickListener(this::onShareClick);

        saveToGalleryButton.setOnClickListener(this::onSaveClick);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        // Any formatType other than "image", ignoring case, gets the video menu.
        if (formatType.equalsIgnoreCase("image")) {
            menuInflater.inflate(R.menu.view_image_menu, menu);
        } else {
            menuInflater.inflate(R.menu.view_video_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d(logTag, "id: " + item.getItemId());

        if (formatType.equalsIgnoreCase("image")) {
            switch (item.getItemId()) {

                case android.R.id.home:
                    onBackPressed();
                    return true;
                case R.id.action_savetogallery:
                    // saveToGallery reads only the file and name keys from this map; the type
                    // entry goes unread there.
                    HashMap<String, String> attachmentDetails = new HashMap<String, String>();

                    attachmentDetails.put("attachmentFile", attachmentFile);
                    attachmentDetails.put("attachmentName", attachmentName);
                    attachmentDetails.put("attachmentType", attachmentType);

                    saveToGallery(attachmentDetails, "Picture");

                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        } else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();
                    return true;
                case R.id.action_savetogallery:
                    HashMap<String, String> videoAttachmentDetails = new HashMap<String, String>();

                    videoAttachmentDetails.put("attachmentFile", attachmentFile);
                    videoAttachmentDetails.put("attachmentName", attachmentName);
                    videoAttachmentDetails.put("attachmentType", attachmentType);

                    saveToGallery(videoAttachmentDetails, "Video");

                    return true;
                case R.id.action_share:
                    shareAttachment("Video");

                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Checks network first, then device compatibility. Either failure dismisses the shared
     * progress dialog and shows a message instead of starting the task.
     */
    public void deleteAttachment(String attachmentId) {

        String msg = "";

        if (CommonUtilities.isNetworkAvailable(ViewImageVideoActivity2.this)) {

            if (CommonUtilities.isDeviceCompatible()) {

                // AsyncTask runs the request off the main thread; pendingLogout is cleared as soon
                // as it is launched, not when it completes.
                new DeletePreVpAttachmentTask(deleteAction, token, "ANDROID", attachmentId).execute();

                CommonUtilities.pendingLogout = false;
            } else {
                CommonUtilities.dismissProgressDialog();
                msg = getResources().getString(R.string.lost_connection_to_host);

                CommonUtilities.showMessageDialog(ViewImageVideoActivity2.this, msg, false);
            }

        } else {
            CommonUtilities.dismissProgressDialog();
            msg = getResources().getString(R.string.no_internet_connection);

            CommonUtilities.showMessageDialog(ViewImageVideoActivity2.this, msg, false);
        }

    }

    /**
     * Captures the request values at construction and reports back through the outer responseData
     * and success fields.
     */
    private class DeletePreVpAttachmentTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String application;
        private final String attachmentId;

        DeletePreVpAttachmentTask(String action, String token, String application, String attachmentId) {
            this.action = action;
            this.token = token;
            this.application = application;
            this.attachmentId = attachmentId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            apiRequest = new RequestParams();
            apiRequest.put("sAction", action);
            apiRequest.put("sToken", token);
            apiRequest.put("sApplication", application);
            apiRequest.put("iAttachmentId", attachmentId);

            // Blocking network call, which is why it sits in doInBackground.
            responseData = webService.invokeProjectService(apiRequest);

            // The response must hold a "success" entry; Boolean.parseBoolean gives true only for
            // "true" in any letter case, so "1" or "yes" counts as failure.
            success = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (!success) {
                // No data
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // On success the activity closes and returns to the caller; on failure it stays open
            // with a toast.
            if (success) {
                finish();
            } else {
                Toast.makeText(getApplicationContext(), "Something went wrong when deleting this photo.", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void playVideo() {
        // The dialog is not cancelable, so only the prepared or error listener removes it.
        progressDialog = new ProgressDialog(this);

        progressDialog.setMessage(getResources().getString(R.string.loading_progress));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        try {
            // Create MediaController
            MediaController mc = new MediaController(this);
            mc.setAnchorView(videoView);

            // Get Video from server
            String videoURI = attachmentFile;
            Uri videoLocation = Uri.parse(videoURI);

            // Set MediaController and URI
            videoView.setMediaController(mc);
            videoView.setVideoURI(videoLocation);
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
        videoView.requestFocus();

        videoView.setOnErrorListener((media, i, i2) -> onVideoError(media, i, i2));

        videoView.setOnPreparedListener(media -> onVideoPrepared(media));
    }

    /**
     * Saves to DCIM/i-PjH/<attachmentName>; fileType is used only in the success toast text.
     */
    public void saveToGallery(HashMap<String, String> itemData, String fileType) {
        final String attachmentFile = itemData.get("attachmentFile");
        final String attachmentName = itemData.get("attachmentName");
        String path = "";

        // For attachmentName "a.jpg" this yields ".../DCIM/i-PjH/a.jpg".
        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/i-PjH").getPath() + File.separator + attachmentName;

        final File mediaStorageDir = new File(path);

        // Names that canonicalize outside the folder, such as "../x.jpg", are logged and the save
        // is skipped.
        if (!isInsideDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/i-PjH"), mediaStorageDir)) {
            Log.e(logTag, "Invalid file name: " + attachmentName);
            return;
        }

        Log.d(logTag, "path: " + path + " " + attachmentFile);

        try {
            // Enqueueing runs on a worker thread, but the polling runnable goes to handler, which
            // was built with the activity on the main thread, so status checks and toasts run
            // there.
            Thread t = new Thread() {

                public void run() {

                    try {
                        // Makes sure the folder exists before DownloadManager writes into it.
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/i-PjH").mkdirs();

                        final DownloadManager systemService = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        // Only spaces are percent-encoded, e.g. "my photo.jpg" becomes
                        // "my%20photo.jpg"; other characters pass through unchanged.
                        Uri uri = Uri.parse(attachmentFile.replace(" ", "%20"));
                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        request.setTitle(attachmentName);  // This will be shown in notification on top when downloading the file.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM + "/i-PjH", attachmentName);
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        systemService.enqueue(request);

                        downloadChecker = new Runnable() {

                            public void run() {

                                DownloadManager.Query q = new DownloadManager.Query();
                                // The filter spans every status, so the query covers all downloads
                                // the manager knows, and only the first row is inspected.
                                q.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL);
                                Cursor c = systemService.query(q);

                                // An empty cursor posts nothing, so polling stops.
                                if (c.moveToFirst()) {

                                    int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                                    switch (status) {
                                        case DownloadManager.STATUS_PAUSED:
                                        case DownloadManager.STATUS_PENDING:
                                        case DownloadManager.STATUS_RUNNING:
                                            // Re-posts itself every second while the download is
                                            // still in progress.
                                            handler.postDelayed(this, 1000);
                                            break;
                                        case DownloadManager.STATUS_SUCCESSFUL:
                                            // Deliberately falls through into the FAILED case so
                                            // polling stops after the toast.
                                            Toast.makeText(ViewImageVideoActivity2.this, fileType + " saved to Gallery->i-PjH", Toast.LENGTH_SHORT).show();
                                        case DownloadManager.STATUS_FAILED:
                                            // Clears any queued check; since nothing is re-posted,
                                            // polling ends here.
                                            handler.removeCallbacks(downloadChecker);
                                            break;
                                    }
                                }
                                c.close();
                            }
                        };
                        handler.postDelayed(downloadChecker, 1000);
                    } catch (Exception e) {
                        Log.d(logTag, "Error: " + e);
                    }
                }
            };

            t.start();
        } catch (Exception e) {
            //when error occured
            Log.e("ERROR", "Error -> " + e.getMessage());
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. Adding the separator stops base
     * "/a/dir" from matching "/a/dirX/f", and the base itself returns false. Null input or an
     * IOException also returns false. Example: base /s/DCIM/i-PjH with name "../x.jpg" resolves to
     * /s/DCIM/x.jpg and is rejected.
     */
    private static boolean isInsideDirectory(File base, File file) {
        if (base == null || file == null) {
            return false;
        }
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The parameter shadows the attachmentType field; "Picture" or "Video" picks both the
     * subfolder and the MIME type.
     */
    public void shareAttachment(String attachmentType) {

        // App-specific external storage such as .../files/Download/Video. If this returns null,
        // isInsideDirectory returns false and sharing stops.
        File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/" + attachmentType);
        File destination = new File(downloadDir, attachmentName);

        if (!isInsideDirectory(downloadDir, destination)) {
            Log.e(logTag, "Invalid file name: " + attachmentName);
            return;
        }

        new Thread() {
            public void run() {
        try {
            URL url = new URL(attachmentFile);

            URLConnection connection = url.openConnection();
            connection.connect();

            int fileLength = connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream(), 8192);

            Log.d(logTag, "file: " + destination);

            OutputStream output = new FileOutputStream(destination);

            byte data[] = new byte[1024];
            int count;

            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();

            output.close();
            input.close();

        } catch (Exception e) {
            // Any failure in the copy logs and returns, so no chooser is shown.
            Log.e("Error: ", "" + e);
            return;
        }

        // Posts back to the main-thread handler because the chooser must be started from the UI
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
        // Share
        // Create the URI from the media
        shareUri = FileProvider.getUriForFile(ViewImageVideoActivity2.this, "com.ixririx.ipjh.provider", destination);
        Log.d(logTag, "uri: " + shareUri);
        // Create the send intent

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);

        if (attachmentType.equalsIgnoreCase("Video")) {
            shareIntent.setType("video/*");
        } else {
            shareIntent.setType("image/*");
        }

        // Grants the receiving app read access to the content URI it gets through EXTRA_STREAM.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.txt_share)));
            }
        });
            }
        }.start();
    }
}
