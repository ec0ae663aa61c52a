/*
 * Shows image and video attachments from a JSON list in the launching intent as full-screen
 * swipeable pages, opens at the page for the tapped attachment, and can save the current page's
 * file to the public DCIM folder. onCreate parses the JSON into item maps, drops documents and
 * entries without a file, shifts the requested position to fit the filtered list, and hands the
 * items to the inner adapter, which loads images with Glide and streams videos through
 * prepareVideo. The page-change listener tracks currentPosition, keeps the "n / total" title in
 * sync, pauses the outgoing video and sets the shared autoPlayVideo flag that the video prepared
 * listener reads. The save action reads the page index back from the title and passes the file URL
 * and name to downloadAttachment, which enqueues a DownloadManager request and polls its status
 * each second on the main-thread handler.
 */
package com.ixririx.ipjh.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.helper.TouchImageView;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class ViewImageVideoViewPagerActivity extends AppCompatActivity {

    private String userName;
    private String companyName;
    private String userType;
    private String companyLogo;
    private String userId;
    private String userToken;
    private String userPhoto;
    private String userGender;
    private String androidId;
    Toolbar toolbar;

    /**
     * Holds the parsed attachment_list extra.
     */
    JSONArray attachments;
    private View currentView;
    /**
     * The first four are overwritten on every loop pass in onCreate, so afterwards they hold the
     * last entry's values. attachmentCategory picks how startPosition is derived.
     */
    private String attachmentId, attachmentType, attachmentName, attachmentFile, attachmentList, attachmentCategory;
    /**
     * videoView and mediaController are reassigned by the page-change listener to the current
     * page. prepareVideo's prepared listener starts this field, not the view it was given.
     */
    private VideoView videoView;
    private MediaController mediaController;
    private Bitmap cachedBitmap=null;

    private TextView titleView;
    private String TAG = "ViewImageVideoViewPagerActivity";

    private ViewPager viewPager;
    private MyViewPagerAdapter adapter;
    /**
     * Image and video entries only, in JSON order. The adapter shares this same list, so a page
     * index is an index here.
     */
    ArrayList<HashMap<String, Object>> items = new ArrayList<>();
    /**
     * Gets one entry for each attachment with a non-empty file, true for documents. Entries
     * without a file add no flag, so indices count file-bearing attachments, not raw JSON
     * positions.
     */
    ArrayList<Boolean> documentFlags = new ArrayList<>();

    Bitmap bitmap=null;
    ImageLoader bitmapHelper = ImageLoader.getInstance();
    /**
     * currentPosition starts at 0 and is updated only by onPageSelected. The listener uses it to
     * find the current page by its "pos" tag.
     */
    private int attachmentPosition=0, startPosition=0, currentPosition=0;
    /**
     * Set while scrolling when the current page is a video. It is cleared once the controller is
     * shown at idle, and it is read when a video finishes preparing.
     */
    private boolean autoPlayVideo=false;
    /**
     * Created with the activity on the main thread, so the download poll runs there and may show
     * Toasts.
     */
    private Handler handler = new Handler();
    /**
     * Holds the latest poll runnable. Each download replaces it.
     */
    private Runnable downloadChecker = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image_video_viewpager);

        CommonUtilities.setOrientationByScreenSize(ViewImageVideoViewPagerActivity.this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.back_arrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        SessionManager session = new SessionManager(getApplicationContext()); //initalize session manager
        HashMap<String, String> user = session.getUserDetails(); //get user details

        userName = user.get("username");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        userToken = user.get("token");
        userPhoto = user.get("userphoto");
        userGender = user.get("usergender");

        // Reads the device's secure ANDROID_ID setting.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        viewPager = (ViewPager) findViewById(R.id.inside_view_pager);

        // The launching intent must carry these extras. Without them getExtras() returns null, and
        // a missing category fails at the equalsIgnoreCase calls below.
        attachmentList = getIntent().getExtras().getString("attachment_list");
        attachmentPosition = getIntent().getExtras().getInt("attachment_position");
        attachmentCategory = getIntent().getExtras().getString("attachment_category");

        Log.d(TAG, "attachlist: " + attachmentList);

        try {
            attachments = new JSONArray(attachmentList);
            // Each object must have all four keys. A missing key makes getString throw, which ends
            // the loop and keeps only the items added so far.
            for (int i = 0; i < attachments.length(); i++) {
                JSONObject attachment = attachments.getJSONObject(i);
                attachmentId = attachment.getString("attachmentid");
                attachmentType = attachment.getString("attachmenttype");
                attachmentName = attachment.getString("attachmentname");
                attachmentFile = attachment.getString("attachment");

                HashMap<String, Object> item = new HashMap<>();
                item.put("attachmentid", attachmentId);
                item.put("attachmenttype", attachmentType);
                item.put("attachmentname", attachmentName);
                item.put("attachmentfile", attachmentFile);

                // JSONObject.getString turns a JSON null into the text "null", so both that and an
                // empty string count as no file. Such entries get neither a filetype nor a flag.
                if(!attachmentFile.equals("null") && !attachmentFile.equals("")) {
                    if (attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("pneg") || attachmentType.equalsIgnoreCase("jpg") || attachmentType.equalsIgnoreCase("jpeg")) {
                        // Decodes the whole bitmap synchronously on the calling thread and stores
                        // it under "attachment". The adapter still loads the page image through
                        // Glide from the URL.
                        bitmap = bitmapHelper.loadImageSync(attachmentFile);
                        item.put("filetype", "image");
                        item.put("attachment", bitmap);
                        documentFlags.add(false);
                    } else if (attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") || attachmentType.equalsIgnoreCase("mp4")) {
                        // Videos keep no bitmap; the adapter streams them from the URL.
                        item.put("filetype", "video");
                        item.put("attachment", null);
                        documentFlags.add(false);
                    } else {
                        // Any other extension counts as a document. It is flagged true and left
                        // out of items.
                        item.put("filetype", "document");
                        item.put("attachment", null);
                        documentFlags.add(true);
                    }
                }
                // entries without a file have no "filetype" and are skipped
                if ("image".equals(item.get("filetype")) || "video".equals(item.get("filetype"))) {
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            // On a parse error the items collected so far still go to the pager.
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
        }

        // attachmentPosition counts documents, but the pager holds only images and videos. A
        // document before it therefore shifts the page index down by one. Example: flags [false,
        // true, false] with attachmentPosition 2 gives startPosition 1. Each document before
        // attachmentPosition lowers the page index by one.
        if (attachmentCategory.equalsIgnoreCase("progress") || attachmentCategory.equalsIgnoreCase("remark")) {
            startPosition = attachmentPosition;
            for(int i=0; i<documentFlags.size(); i++) {
                if(documentFlags.get(i)) {
                    if (attachmentPosition > i) startPosition--;
                }
            }
        } else if (attachmentCategory.equalsIgnoreCase("report")) {
            // Each document before attachmentPosition lowers startPosition by one.
            // Example: flags [true, false] with attachmentPosition 1 ends at 0, and [false,
            // true] with attachmentPosition 1 ends at 1.
            startPosition = attachmentPosition;
            for(int i=0; i<documentFlags.size(); i++) {
                if (documentFlags.get(i) && attachmentPosition > i) startPosition--;
            }
        }

        // For any category other than progress, remark or report, startPosition stays 0 and the
        // pager opens at the first page.
        adapter = new MyViewPagerAdapter(ViewImageVideoViewPagerActivity.this, items);
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(onPageChangeListener);
        // A limit equal to the item count keeps every page instantiated. That lets
        // findViewWithTag("pos"+n) in the listener find the current page, and it means every video
        // page is prepared at creation.
        viewPager.setOffscreenPageLimit(items.size());
        // false jumps straight to the page without a scroll animation.
        viewPager.setCurrentItem(startPosition, false);
        adapter.notifyDataSetChanged();

        // The title is 1-based, for example startPosition 1 of 3 items gives "2 / 3".
        // onOptionsItemSelected parses the number before the slash, so this format must stay as it
        // is.
        titleView.setText(startPosition + 1 + " / " + items.size());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_image_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Log.d(TAG, "id: " + item.getItemId());
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id==android.R.id.home)
        {
            onBackPressed();
            return true;
        } else if(id==R.id.action_savetogallery)
        {
            // Turns the title back into an index. For example, "2 / 3" splits on "/" to "2 ",
            // which is trimmed, parsed as 2 and reduced to 1. The file saved is whichever page the
            // title currently names.
            int index = Integer.parseInt(titleView.getText().toString().split("/")[0].trim()) - 1;
            HashMap<String, String> motherBundle = new HashMap<>();
            motherBundle.put("attachmentFile", (String) items.get(index).get("attachmentfile"));
            motherBundle.put("attachmentName", (String) items.get(index).get("attachmentname"));

            // "File" is the title that the completion toast puts before " saved to
            // Gallery->i-PjH".
            downloadAttachment(motherBundle, "File");

            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds one page per item. instantiateItem returns the page view itself, which is why
     * isViewFromObject compares by identity and destroyItem removes that view.
     */
    public class MyViewPagerAdapter extends PagerAdapter {

        private Context context;
        private ArrayList<HashMap<String, Object>> items;
        private LayoutInflater inflater;

        public MyViewPagerAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
            this.context = context;
            // Keeps a reference to the activity's list, not a copy, so later changes to it show
            // after notifyDataSetChanged.
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // The default returns POSITION_UNCHANGED, so notifyDataSetChanged never rebuilds
            // existing pages.
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position)
        {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflates without a parent, which drops the root's layout params. The view is added
            // to the container below.
            View view = inflater.inflate(R.layout.view_pager_image_video2, null);

            final VideoView videoView = (VideoView) view.findViewById(R.id.vv_full_screen);
            final TouchImageView imageView = (TouchImageView) view.findViewById(R.id.img_full_screen);
            final ImageView imgBg = (ImageView) view.findViewById(R.id.img_video_bg);
            final ProgressBar videoProgress = (ProgressBar) view.findViewById(R.id.pBar);
            final MediaController mediaController = new MediaController(ViewImageVideoViewPagerActivity.this);
            final LinearLayout videoControl = (LinearLayout) view.findViewById(R.id.ll_video_play);
            // The "pos" tag is how the page-change listener finds this page's VideoView later.
            view.setTag("pos"+position);

            Bitmap thumb = (Bitmap) items.get(position).get("attachment");
            String filetype = (String) items.get(position).get("filetype");
            String attachmentFile = (String) items.get(position).get("attachmentfile");
            Log.d(TAG, "att " + items.get(position).get("attachmentfile"));
            if(filetype.equalsIgnoreCase("image"))
            {
                imageView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);

                ((RequestBuilder) ((RequestBuilder) Glide.with(context).load(attachmentFile).thumbnail(.5f).transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL)).placeholder(R.drawable.placeholder_image)).into(imageView);

            } else if(filetype.equalsIgnoreCase("video"))
            {
                imageView.setVisibility(View.GONE);
                // Video pages hide the zoomable image and delegate to prepareVideo. That method
                // keeps the progress bar up until the stream is prepared.
                prepareVideo(videoView, attachmentFile, videoProgress, imgBg, videoControl, mediaController);

            }

            //add the view to the ViewPager and also return it
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // During a drag, currentPosition still names the page being left, so this pauses that
            // page's video. A fresh MediaController is made on every scroll frame.
            currentView = viewPager.findViewWithTag("pos"+currentPosition);
            videoView = (VideoView) currentView.findViewById(R.id.vv_full_screen);
            mediaController = new MediaController(ViewImageVideoViewPagerActivity.this);

            Log.d(TAG, "isplaying: "
                    + videoView.isPlaying() + " "+ currentPosition);
            mediaController.hide();
            if (videoView.isPlaying())
            {
                videoView.pause();
            }

            Log.d(TAG, "pos: "+position);


            // This runs on every scroll frame, so after onPageSelected moves currentPosition the
            // flag reflects the newly selected page.
            autoPlayVideo = items.get(currentPosition).get("filetype").equals("video");

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d(TAG, "state: " + state);

            // Each scroll-state change attaches a new, hidden controller to the current page's
            // VideoView.
            currentView = viewPager.findViewWithTag("pos"+currentPosition);
            videoView = (VideoView) currentView.findViewById(R.id.vv_full_screen);
            mediaController = new MediaController(ViewImageVideoViewPagerActivity.this);
            videoView.setMediaController(mediaController);
            mediaController.hide();

            // State 0 is SCROLL_STATE_IDLE. When the pager settles on a video with the flag set,
            // the controller is shown and the flag cleared, so later idle events don't show it
            // again.
            if(state==0)
            {
                if(autoPlayVideo) {
                    if (items.get(currentPosition).get("filetype").equals("video")) {
                        Log.d(TAG, "isshowing: " + mediaController.isShowing());
                        if (!mediaController.isShowing()) {
                            Log.d(TAG, "hereeh");
                            mediaController.show();
                        }

                        autoPlayVideo = false;
                    } else {
                        mediaController.hide();
                    }

                }
            }
        }

        @Override
        public void onPageSelected(int position)
        {
            // Updates the title that the save action reads its index from.
            titleView.setText((position+1)+" / "+items.size());
            currentPosition = position;
            Log.d(TAG, "onpagescrollposition: "+currentPosition);
        }
    };

    //VideoPlay
    public void prepareVideo(VideoView videoView, String link, ProgressBar videoProgress, ImageView videoBg, LinearLayout videoControl, MediaController mediaController) {

        // Shows the progress bar and background image until the stream is prepared, and hides the
        // play-control layout.
        videoProgress.setVisibility(View.VISIBLE);
        videoView.setVisibility(View.VISIBLE);
        videoBg.setVisibility(View.VISIBLE);
        videoControl.setVisibility(View.GONE);

        try {
            // setVideoURI starts preparing the stream asynchronously. Any exception here is only
            // logged, and the prepared listener is registered anyway.
            mediaController.setAnchorView(videoView);
            mediaController.hide();
            Uri video = Uri.parse(link);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(video);
            videoView.requestFocus();

        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        // When preparation ends, the loading views are hidden. Playback starts only if
        // autoPlayVideo is set, and it starts the activity's videoView field, which is whichever
        // page the listener last looked up, not necessarily this one.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // close the progress bar and play the current page's video
                try {

                    videoProgress.setVisibility(View.GONE);
                    videoBg.setVisibility(View.GONE);

                    if(autoPlayVideo) {
                        ViewImageVideoViewPagerActivity.this.videoView.start();
                        mediaController.hide();
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    public void downloadAttachment(HashMap<String, String> bundle, String title)
    {
        // These keys must match the ones filled in onOptionsItemSelected.
        final String fileUrl = bundle.get("attachmentFile");
        final String fileName = bundle.get("attachmentName");

        // Builds DCIM/i-PjH/<name>, the same folder and name the request below writes to. Here it
        // is only logged.
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/i-PjH").getPath() + File.separator + fileName;
        File file = new File(filePath);

        Log.d(TAG, "path: " + filePath + " " + fileUrl);

        try {
            // The toast is shown on the calling UI thread before the worker thread starts.
            Toast.makeText(ViewImageVideoViewPagerActivity.this, "Downloading...", Toast.LENGTH_SHORT).show();
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        File direct = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/i-PjH");
                        // Creates the folder if it is missing. If it already exists, mkdirs
                        // returns false, and that result is ignored.
                        direct.mkdirs();

                        // Only spaces are encoded. For example, "a b.jpg" becomes "a%20b.jpg",
                        // while other characters pass to Uri.parse as they are.
                        String attachmentUrl = fileUrl.replace(" ","%20");
                        DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        Uri downloadUri = Uri.parse(attachmentUrl);
                        // The download is written to the same DCIM/i-PjH folder under the
                        // attachment name. Its notification stays visible while running and after
                        // completion.
                        DownloadManager.Request request = new DownloadManager.Request(downloadUri).setTitle(fileName).setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM + "/i-PjH", fileName) .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        final DownloadManager systemService = mgr;
                        mgr.enqueue(request);

                        // Posted through the main-thread handler, so each poll and its Toast run
                        // on the main thread even though it is created on the worker.
                        downloadChecker = new Runnable() {
                            @Override
                            public void run() {

                                DownloadManager.Query query = new DownloadManager.Query();
                                // No id filter is set, so the status is read from the first row
                                // the query returns among downloads in any of these five states.
                                query.setFilterByStatus(DownloadManager.STATUS_PAUSED|DownloadManager.STATUS_PENDING|DownloadManager.STATUS_RUNNING|DownloadManager.STATUS_SUCCESSFUL|DownloadManager.STATUS_FAILED);

                                Cursor cursor = systemService.query(query);

                                // An empty result stops polling, and no toast is shown.
                                if (!cursor.moveToFirst()) {
                                    cursor.close();
                                    return;
                                }
                                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                cursor.close();

                                // Paused, pending and running repost this runnable after 1000 ms.
                                // Failed stops polling silently, and successful shows the saved
                                // toast. removeCallbacks drops any pending post of the current
                                // runnable.
                                switch (status) {
                                    case DownloadManager.STATUS_FAILED:
                                        handler.removeCallbacks(downloadChecker);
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
                                        Toast.makeText(ViewImageVideoViewPagerActivity.this, title + " saved to Gallery->i-PjH", Toast.LENGTH_SHORT).show(); //your download is done, tell user anything you want
                                        handler.removeCallbacks(downloadChecker);
                                        break;
                                }
                            }
                        };
                        // The first poll runs one second after the request is enqueued.
                        handler.postDelayed(downloadChecker, 1000);

                    } catch (Exception ee)
                    {
                        // Errors are only logged; the user has already seen "Downloading...".
                        Log.d(TAG, "Error: " + ee);
                    }

                }
            };
            thread.start();
        } catch (Exception e) {
            Log.e("ERROR", "Error -> " + e.getMessage());
        }


    }
}
