/*
 * Displays one attachment whose URL, name and types arrive as intent extras. Image types open in a
 * zoomable WebView, which falls back to Glide loading into an ImageView if the page errors, while
 * video types stream in a VideoView behind a progress dialog. The options menu, picked by the
 * formatType extra, can save the file to DCIM/i-PjH through the system DownloadManager, or share a
 * copy written under the app's external Downloads folder and exposed through FileProvider. Both
 * paths first check with isInsideDirectory that the attachment name resolves inside the target
 * folder. Network work runs on plain threads, and the shared handler brings results back to the
 * main thread for toasts and the share chooser.
 */
package com.ixririx.ipjh.activity;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.ixririx.ipjh.utils.SessionManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class ViewImageVideoActivity extends AppCompatActivity {
    private String userName, companyName, userType, companyLogo, userId, token, androidId, userPhoto, userGender;
    private ImageView photoView;
    private VideoView videoView;
    private RelativeLayout bottomLayout;
    private ImageButton shareButton;
    private WebView webView;
    private ProgressDialog progressDialog;
    private Uri fileUri;
    private String logTag = "ViewImageVideoActivity", attachmentUrl = "", attachmentType = "", formatType = "", attachmentName = "";

    /**
     * Created while the activity is built on the main thread, so it posts to the main looper; the
     * download poller and the share step both rely on that to touch the UI.
     */
    private Handler handler = new Handler();
    /**
     * Holds the current download-status poller so the handler can drop it; each save call replaces
     * it.
     */
    private Runnable pollRunnable = null;

    /**
     * On any broadcast it takes and then releases a wake lock through WakeLocker.
     */
    private final BroadcastReceiver wakeLockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WakeLocker.acquire(getApplicationContext());
            WakeLocker.release();
        }
    };

    /**
     * Shows a progress dialog that cannot be cancelled, then gives the VideoView a MediaController
     * and the attachment URL; the dialog stays up until either the error listener or the prepared
     * listener below runs.
     */
    public void initVideoPlayer() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.loading_progress));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        try {
            MediaController controller = new MediaController(this);
            controller.setAnchorView(videoView);
            Uri uri = Uri.parse(attachmentUrl);
            videoView.setMediaController(controller);
            videoView.setVideoURI(uri);
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        videoView.requestFocus();
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mediaPlayer, int arg1, int arg2) {
                progressDialog.dismiss();
                // Returning false leaves the error unhandled here, so VideoView goes on with its
                // default error handling after the dialog is gone.
                return false;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                progressDialog.dismiss();
                // Playback starts by itself once the stream is prepared, so the user does not need
                // to press play.
                videoView.start();
            }
        });
    }

    /**
     * Takes the URL and file name from the map, checks that the target stays inside DCIM/i-PjH,
     * then on a new thread enqueues a DownloadManager request and polls its status once a second
     * on the handler.
     */
    public void saveToGallery(HashMap<String, String> item, String mediaType) {
        final String fileUrl = item.get("attachmentFile");
        final String name = item.get("attachmentName");
        final String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/i-PjH").getPath() + File.separator + name;
        final File file = new File(path);

        // Example: a name of "../x.jpg" resolves to DCIM/x.jpg, which fails the prefix check, so
        // the method returns before any download starts.
        if (!isInsideDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/i-PjH"), file)) {
            Log.e(logTag, "Invalid attachment name: " + name);
            return;
        }

        Log.d(logTag, "path: " + path + " " + fileUrl);

        try {
            new Thread() {
                public void run() {
                    try {
                        // Creates the gallery folder if needed; the mkdirs result is not checked.
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/i-PjH").mkdirs();

                        final DownloadManager systemService = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        // Only spaces are percent-encoded before parsing, so "a b.jpg" becomes
                        // "a%20b.jpg"; other characters pass through unchanged.
                        Uri uri = Uri.parse(fileUrl.replace(" ", "%20"));
                        DownloadManager.Request request = new DownloadManager.Request(uri);

                        request.setTitle(name)
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM + "/i-PjH", name)
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        systemService.enqueue(request);

                        pollRunnable = new Runnable() {
                            @Override
                            public void run() {
                                DownloadManager.Query query = new DownloadManager.Query();

                                // The status flags are OR-ed into one filter that matches every
                                // state. The id returned by enqueue is not kept, so the query is
                                // not narrowed to this request, and only the first row is read.
                                query.setFilterByStatus(
                                        DownloadManager.STATUS_PAUSED |
                                                DownloadManager.STATUS_PENDING |
                                                DownloadManager.STATUS_RUNNING |
                                                DownloadManager.STATUS_SUCCESSFUL |
                                                DownloadManager.STATUS_FAILED
                                );

                                Cursor cursor = systemService.query(query);

                                if (cursor.moveToFirst()) {
                                    int statusIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);

                                    // Paused, pending and running reschedule the same runnable
                                    // after 1000 ms; failed ends polling with no message, and
                                    // successful shows a toast before ending.
                                    switch (cursor.getInt(statusIndex)) {
                                        case DownloadManager.STATUS_FAILED:
                                            handler.removeCallbacks(pollRunnable);
                                            break;

                                        case DownloadManager.STATUS_PAUSED:
                                            handler.postDelayed(this, 1000);
                                            break;

                                        case DownloadManager.STATUS_PENDING:
                                            handler.postDelayed(this, 1000);
                                            break;

                                        case DownloadManager.STATUS_RUNNING:
                                            handler.postDelayed(this, 1000);
                                            break;

                                        case DownloadManager.STATUS_SUCCESSFUL:
                                            // Runs on the main thread because the handler posts
                                            // there; with mediaType "Picture" the text reads
                                            // "Picture saved to Gallery->i-PjH".
                                            Toast.makeText(ViewImageVideoActivity.this, mediaType + " saved to Gallery->i-PjH", Toast.LENGTH_SHORT).show();
                                            handler.removeCallbacks(pollRunnable);
                                            break;
                                    }
                                }
                                // The cursor is closed on every pass; when it has no row nothing
                                // is reposted, so polling stops.
                                cursor.close();
                            }
                        };

                        // The first status check happens one second after the request is enqueued.
                        handler.postDelayed(pollRunnable, 1000);
                    } catch (Exception e) {
                        Log.d(logTag, "Error: " + e);
                    }
                }
            }.start();
        } catch (Exception e) {
            // Only covers creating and starting the thread; failures inside run are caught and
            // logged by the inner handler.
            Log.e("ERROR", "Error -> " + e.getMessage());
        }
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links. The added
     * separator stops a sibling such as ".../i-PjH2/a.jpg" from matching base ".../i-PjH/", and it
     * also means the directory itself counts as outside. Any IOException counts as outside too.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The name check runs only when the app's external folder is available and the name is not
     * null. The download and the later share both rebuild the same path from mediaType and
     * attachmentName.
     */
    public void shareFile(String mediaType) {
        File shareDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/" + mediaType);
        if (shareDir != null && attachmentName != null && !isInsideDirectory(shareDir, new File(shareDir, attachmentName))) {
            Log.e(logTag, "Invalid attachment name: " + attachmentName);
            return;
        }

        new Thread() {
            public void run() {
        try {
            URL url = new URL(attachmentUrl);
            // This connection is only opened and asked for its length, which is discarded; the
            // bytes come from the separate stream that url.openStream opens below.
            URLConnection connection = url.openConnection();
            connection.connect();
            connection.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream(), 8192);

            // Saves into the app-specific external Downloads/<mediaType> folder, for example
            // Downloads/Video/clip.mp4, which the FileProvider step below reads back.
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/" + mediaType), attachmentName);

            Log.d(logTag, "file: " + file);

            OutputStream output = new FileOutputStream(file);

            // Copies in 1024-byte chunks until read returns -1 at end of stream, writing only the
            // count read each time.
            byte data[] = new byte[1024];

            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();
        } catch (Exception e) {
            Log.e("Error: ", "" + e);
            // Any failure during the download returns before anything is posted, so no share
            // chooser appears.
            return;
        }

        // The chooser has to start from the main thread, so the sharing part is posted to the
        // handler once the file is fully written.
        handler.post(new Runnable() {
            @Override
            public void run() {
        // Rebuilds the same file path used for the download and turns it into a content URI under
        // the app's provider authority.
        fileUri = FileProvider.getUriForFile(ViewImageVideoActivity.this, "com.ixririx.ipjh.provider", new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/" + mediaType), attachmentName));

        Log.d(logTag, "uri: " + fileUri);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, fileUri);

        // The MIME type follows mediaType and ignores letter case; any value other than "Video" is
        // shared as an image.
        if (mediaType.equalsIgnoreCase("Video"))
            share.setType("video/*");
        else
            share.setType("image/*");

        // Without this flag the receiving app could not read the content URI it is given.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, getResources().getString(R.string.txt_share)));
            }
        });
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the layout, the session fields and the intent extras, then shows the image or
        // video view depending on attachmentType.
        setContentView(R.layout.activity_view_image_video);

        CommonUtilities.setOrientationByScreenSize(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_viewer_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        SessionManager session = new SessionManager(getApplicationContext());
        HashMap<String, String> userData = session.getUserDetails();
        userName = userData.get("username");
        companyName = userData.get("companyname");
        userType = userData.get("usertype");
        companyLogo = userData.get("companylogo");
        userId = userData.get("userid");
        token = userData.get("token");
        userPhoto = userData.get("userphoto");
        userGender = userData.get("usergender");
        // Reads the device's ANDROID_ID from secure settings.
        androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        photoView = (ImageView) this.findViewById(R.id.img_photo);
        videoView = (VideoView) this.findViewById(R.id.video_view);
        bottomLayout = (RelativeLayout) this.findViewById(R.id.rl_bottom);
        shareButton = (ImageButton) this.findViewById(R.id.img_share);
        webView = (WebView) this.findViewById(R.id.webView);

        attachmentUrl = getIntent().getExtras().getString("attachmentFile");
        attachmentType = getIntent().getExtras().getString("attachmentType");
        formatType = getIntent().getExtras().getString("formatType");
        attachmentName = getIntent().getExtras().getString("attachmentName");
        toolbarTitle.setText(attachmentName);

        // The extension checks are exact and case-sensitive, so "JPG" or "MP4" match neither
        // branch, and the views keep the visibility set in the layout.
        if ((attachmentType.equals("png")) || (attachmentType.equals("jpg")) || (attachmentType.equals("jpeg"))) {
            videoView.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            // Built-in zoom with hidden on-screen controls lets the user pinch-zoom, and wide
            // viewport with overview mode fits the image to the screen at first.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.setWebViewClient(new WebViewClient() {
                // The older four-argument callback. On any load error it hides the WebView and
                // loads the same URL with Glide, first as a half-size thumbnail, then the full
                // image with a crossfade, caching all versions on disk.
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    webView.setVisibility(View.GONE);
                    photoView.setVisibility(View.VISIBLE);
                    RequestBuilder<?> i = Glide.with(ViewImageVideoActivity.this).load(attachmentUrl).thumbnail(0.5f).transition(DrawableTransitionOptions.withCrossFade());
                    i.diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.img_viewer_placeholder).into(photoView);
                }

                // The newer callback forwards to the older one, so both API levels share one
                // fallback path.
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                    // Redirect to deprecated method
                    onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                }
            });

            webView.loadUrl(attachmentUrl);
        } else if ((attachmentType.equals("avi")) || (attachmentType.equals("flv")) || (attachmentType.equals("wmv")) || (attachmentType.equals("mov")) || (attachmentType.equals("mp4"))) {
            photoView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);

            // Only reached for the five video extensions; the image branch never creates the
            // progress dialog.
            initVideoPlayer();
        }

        // The bottom bar holding this button is made visible only for image types, and the click
        // always shares as "Picture".
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareFile("Picture");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // formatType "image", in any letter case, gets the image menu; every other value,
        // including a video, gets the video menu.
        if (formatType.equalsIgnoreCase("image"))
            getMenuInflater().inflate(R.menu.view_image_menu, menu);
        else
            getMenuInflater().inflate(R.menu.view_video_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(logTag, "id: " + item.getItemId());

        // The image branch has no share action because images share through the bottom button,
        // while the video branch adds action_share.
        if (formatType.equalsIgnoreCase("image")) {
            switch (item.getItemId()) {
                case R.id.action_savetogallery:
                    HashMap<String, String> selectedItem = new HashMap<>();
                    selectedItem.put("attachmentFile", attachmentUrl);
                    selectedItem.put("attachmentName", attachmentName);
                    selectedItem.put("attachmentType", attachmentType);
                    saveToGallery(selectedItem, "Picture");
                    return true;
                // The toolbar's up arrow reports android.R.id.home, which is handled the same way
                // as a back press.
                case android.R.id.home:
                    onBackPressed();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        } else {
            switch (item.getItemId()) {
                case R.id.action_savetogallery:
                    HashMap<String, String> selectedItem = new HashMap<>();
                    selectedItem.put("attachmentFile", attachmentUrl);
                    selectedItem.put("attachmentName", attachmentName);
                    selectedItem.put("attachmentType", attachmentType);
                    saveToGallery(selectedItem, "Video");
                    return true;
                case R.id.action_share:
                    shareFile("Video");
                    return true;
                case android.R.id.home:
                    onBackPressed();
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * These lifecycle overrides only call the superclass, so nothing extra is saved or released on
     * pause or resume.
     */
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
}
