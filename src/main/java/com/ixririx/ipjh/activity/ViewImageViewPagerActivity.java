/*
 * Shows a list of images in a swipeable full-screen pager and lets the user save the image on
 * screen. onCreate reads the image maps and the start index from the intent extras, builds the
 * adapter and writes an "n / total" title, which onPageSelected keeps current. The save action
 * later parses that title back into a list index. Saving hands the link to the system
 * DownloadManager on a worker thread, then checks the download status once a second through the
 * main-thread handler until it reaches a finished or failed state, with a toast on success.
 */
package com.ixririx.ipjh.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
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

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class ViewImageViewPagerActivity extends AppCompatActivity {

    private String logTag = "ViewImageViewPagerActivity";

    /**
     * Filled from the session map in onCreate; each one is null when the session map has no entry
     * for its key.
     */
    private String companyName, userName, userType, companyLogo, userId, token, userPhoto, userGender, androidId;

    /**
     * Each entry must map the key "image" to a String URL, because the adapter and the save action
     * both read that key. onCreate replaces this list with the one passed in the intent.
     */
    ArrayList<HashMap<String, Object>> images = new ArrayList<>();
    Bitmap bitmap = null;
    ImageLoader imageLoader = ImageLoader.getInstance();

    private MyViewPagerAdapter pagerAdapter;
    private Bitmap currentBitmap = null;
    private ViewPager viewPager;
    private TextView titleText;
    /**
     * Index of the page to open first, taken from the "image_position" extra; currentPosition
     * starts equal to it.
     */
    private int initialPosition = 0;
    private int currentPosition = 0;
    /**
     * Index of the last selected page, set by onPageSelected. It starts at 0 even when the pager
     * opens on another page.
     */
    private int currentPage = 0;

    private boolean isBusy = false;

    Toolbar toolbar;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the download worker thread run on the main looper, where showing a Toast works.
     */
    private Handler handler = new Handler();
    /**
     * Kept in a field so the polling task can remove itself from the handler.
     */
    private Runnable pollRunnable = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image_video_viewpager);
        CommonUtilities.setOrientationByScreenSize(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleText = (TextView) findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_icon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        HashMap<String, String> user = new SessionManager(getApplicationContext()).getUserDetails(); // get user data from session
        userName = user.get("username");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        token = user.get("token");
        userPhoto = user.get("userphoto");
        userGender = user.get("usergender");
        androidId = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        viewPager = (ViewPager) findViewById(R.id.inside_view_pager);

        // Requires extras holding a serializable "images" list and an int "image_position"; if
        // getExtras() returns null, this line throws.
        images = (ArrayList<HashMap<String, Object>>) getIntent().getExtras().getSerializable("images");
        initialPosition = getIntent().getExtras().getInt("image_position");
        currentPosition = initialPosition;

        pagerAdapter = new MyViewPagerAdapter(this, images);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // An offscreen limit equal to the list size keeps every page instantiated once laid out,
        // so swiping back never re-inflates or reloads a page.
        viewPager.setOffscreenPageLimit(images.size());
        // Passing false skips the scroll animation, so the pager opens directly on the chosen
        // image.
        viewPager.setCurrentItem(currentPosition, false);
        pagerAdapter.notifyDataSetChanged();
        // Page numbers are shown 1-based: position 0 of 5 images reads "1 / 5". The save action
        // depends on this exact format.
        titleText.setText(currentPosition + 1 + " / " + images.size());
    }


    /**
     * Only page selection matters here; the two scroll callbacks are empty.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            titleText.setText(position + 1 + " / " + images.size());
            currentPage = position;
            Log.d(logTag, "onpagescrollposition: " + currentPage);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };


    //  extend pageradapter class
    public class MyViewPagerAdapter extends PagerAdapter {
        /**
         * Same list reference that the activity passes in; getCount and instantiateItem read it
         * directly.
         */
        private ArrayList<HashMap<String, Object>> images;
        private LayoutInflater inflater;
        private Context context;


        public MyViewPagerAdapter(Context context, ArrayList<HashMap<String, Object>> images) {
            this.context = context;
            this.images = images;
            inflater = LayoutInflater.from(context);
        }


        @Override
        public int getItemPosition(Object object) {
            // The default PagerAdapter result leaves existing pages in place, so
            // notifyDataSetChanged does not rebuild them.
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page view returned by instantiateItem, so removing it detaches
            // that page.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are identified by their own root view, which is what instantiateItem returns.
            return view == object;
        }


        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            inflater = (LayoutInflater) ViewImageViewPagerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the page becomes visible only when it is added to the
            // container below.
            View view = inflater.inflate(R.layout.view_pager_image_video2, null);

            final VideoView vVideo = view.findViewById(R.id.vv_full_screen);
            final TouchImageView imgDisplay = view.findViewById(R.id.img_full_screen);
            final ImageView imgVideoBg = view.findViewById(R.id.img_video_bg);
            final ProgressBar pBar = view.findViewById(R.id.pBar);
            LinearLayout llVideoPlay = view.findViewById(R.id.ll_video_play);

            // A tag such as "pos2" lets a page view be found by its index with findViewWithTag.
            view.setTag("pos" + position);

            // Image URL for this page. The layout's video views stay hidden because this pager
            // shows only images.
            final String linkImg = (String) images.get(position).get("image");
            imgDisplay.setVisibility(View.VISIBLE);
            vVideo.setVisibility(View.GONE);
            llVideoPlay.setVisibility(View.GONE);

            // Glide first shows a thumbnail at half the requested size, then cross-fades to the
            // full image. It caches both the original and the resized data on disk.
            Glide.with(context)
                    .load(linkImg)
                    .thumbnail(0.5f)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(imgDisplay);

            container.addView(view);

            return view;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.view_image_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(logTag, "id: " + item.getItemId());
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar up arrow behaves like the system back key.
            onBackPressed();
            return true;
        }

        if (id == R.id.action_savetogallery) {
            // Recovers the index from the title: "3 / 10" splits on "/" into "3 ", which trims to
            // 3, and minus one gives index 2. This local variable shadows the field of the same
            // name.
            int currentPosition = Integer.parseInt(titleText.getText().toString().split("/")[0].trim()) - 1;
            // Wraps the single URL in the map shape that downloadImage reads; "File" becomes the
            // first word of the success toast.
            HashMap<String, String> hmap = new HashMap<String, String>();
            hmap.put("image", (String) images.get(currentPosition).get("image"));
            downloadImage(hmap, "File");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Derives the file name from the URL, then starts a DownloadManager request into the public
     * DCIM/CommunityApp folder on a new thread and schedules a status poll. index is used only as
     * the noun in the success toast.
     */
    public void downloadImage(HashMap<String, String> hmap, String index) {

        final String link = hmap.get("image");//your download link
        final String download_link = hmap.get("image");//your download link
        // The file name is everything after the last slash, so ".../photos/a.jpg" gives "a.jpg". A
        // URL with no slash keeps the whole string, because lastIndexOf returns -1 and -1 + 1 is
        // 0.
        final String imgName = download_link.substring(download_link.lastIndexOf('/') + 1, download_link.length());
        String path = "";


        //Build.VERSION_CODES.R
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File file = this.getExternalFilesDir(Environment.DIRECTORY_DCIM + "/CommunityApp");
            path = file.getPath() + File.separator + imgName;

        } else {
            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/CommunityApp");
            path = file.getPath() + File.separator + imgName;
        }

        final File localfile = new File(path);
        Log.d(logTag, "path: " + path + " " + link);

        try {
            // The toast is shown here, before the thread starts, because it has to be created on
            // the main thread.
            Toast.makeText(ViewImageViewPagerActivity.this, "Downloading...", Toast.LENGTH_SHORT).show();
            Thread thread = new Thread() {
                public void run() {
                    try {
                        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/CommunityApp");
                        // Creates DCIM/CommunityApp if it is absent so the public destination
                        // exists; mkdirs returns false without throwing when the folder is already
                        // there.
                        file.mkdirs();
                        final DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        // Spaces are percent-encoded so the URI parses as one path: "my photo.jpg"
                        // becomes "my%20photo.jpg".
                        Uri Download_Uri = Uri.parse(link.replace(" ","%20"));
                        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
                        //Set the title of this download, to be displayed in notifications (if enabled).
                        request.setTitle(imgName);
                        //Set the local destination for the downloaded file to a path within the public external storage directory
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM + "/CommunityApp", imgName);

                        //set notification when download completed
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // enqueue returns at once and the download runs in the system service, so
                        // its progress is only known by querying that service.
                        downloadManager.enqueue(request);

                        // Polling task: each run queries the download table and reposts itself
                        // after 1000 ms while the status is paused, pending or running.
                        pollRunnable = new Runnable() {
                            @Override
                            public void run() {

                                DownloadManager.Query query = new DownloadManager.Query();
                                // The statuses are bit flags, so OR-ing them together matches
                                // downloads in any of these five states.
                                query.setFilterByStatus(DownloadManager.STATUS_PAUSED |
                                        DownloadManager.STATUS_PENDING |
                                        DownloadManager.STATUS_RUNNING |
                                        DownloadManager.STATUS_SUCCESSFUL |
                                        DownloadManager.STATUS_FAILED);
                                Cursor c = downloadManager.query(query);
                                // Only the first row's status is read. An empty result reposts
                                // nothing, which ends the polling.
                                if (c.moveToFirst()) {
                                    int status = c.getInt(c
                                            .getColumnIndex(DownloadManager.COLUMN_STATUS));
                                    switch (status) {
                                        case DownloadManager.STATUS_PAUSED:
                                        case DownloadManager.STATUS_PENDING:
                                        case DownloadManager.STATUS_RUNNING:
                                            handler.postDelayed(this, 1000);
                                            break;
                                        // Success shows the toast and then falls through into the
                                        // failed case, which holds the shared stop step.
                                        case DownloadManager.STATUS_SUCCESSFUL:
                                                Toast.makeText(ViewImageViewPagerActivity.this, index+" saved to Gallery->CommunityApp", Toast.LENGTH_SHORT).show();
                                        case DownloadManager.STATUS_FAILED:
                                            // Clears any queued copy of the task; since this
                                            // branch does not repost, polling stops here.
                                            handler.removeCallbacks(pollRunnable);
                                            break;
                                    }
                                }
                                // The cursor is closed on every run, including the runs that
                                // repost.
                                c.close();
                            }
                        };
                        // The first check runs one second after enqueue, on the main-thread
                        // handler.
                        handler.postDelayed(pollRunnable, 1000);

                    } catch (Exception e) {
                        // Any failure while building or enqueuing the request is only logged, and
                        // the user has already seen the downloading toast.
                        Log.d(logTag, "Error: " + e);
                    }
                }
            };
            thread.start();
        } catch (Exception e) {
            Log.e("ERROR", "Error -> " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

}
