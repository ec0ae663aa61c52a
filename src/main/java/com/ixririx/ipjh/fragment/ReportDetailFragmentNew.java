package com.ixririx.ipjh.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.ViewImageVideoViewPagerActivity;
import com.ixririx.ipjh.fragment.Admin.ReportAdminRemarkFragment;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Its fields are shared between the UI thread and the background steps of the two AsyncTasks:
 * doInBackground fills the report strings and lists, and onPostExecute reads them, so anything the
 * task writes must be complete before onPostExecute runs.
 */
public class ReportDetailFragmentNew extends Fragment {

    SessionManager session;
    /**
     * Single loading dialog used by both tasks: created in onCreate, shown in each task's
     * onPreExecute and dismissed at the start of each onPostExecute.
     */
    ProgressDialog loadingIndicator;
    /**
     * Holds whichever of the more-options, status-confirm or open-failed dialogs was created last;
     * their button listeners dismiss through this field, so they close the most recently created
     * one.
     */
    private AlertDialog dialog;

    /**
     * fragmentFrom and fragmentFromRoot start as "" but are overwritten by Bundle.getString, which
     * returns null for a missing key; the back button and onPostExecute call equalsIgnoreCase on
     * fragmentFrom and type, so callers are expected to supply FRAGMENT_FROM and type in the
     * arguments.
     */
    private String fragmentFrom = "", type, typeName, incidentTypeId = "", fragmentFromRoot = "", reportAttachment, adminRemarkJson, progressJson, attachmentId,
            attachmentName, attachmentType, reportAttachmentFile;
    private String token = "";
    private String userId = "";
    private String userType = "";
    private String accessRole = "";
    private String companyId = "";
    /**
     * Stays 0 when no arguments bundle is given; it is sent as iReportId and forwarded to every
     * child fragment opened from here.
     */
    private int reportId=0;
    /**
     * Written by GetReportDetailTask on its background thread from the "data" array and read in
     * onPostExecute; statusValue is also read when the more-options dialog opens, so it is null
     * until the first load has finished.
     */
    private String caseIdValue, incidentId, incidentName, priorityValue, locationValue, remarkValue, allowShareValue,
            sharePublic, statusValue, createdTime, updateMarkedAs, reporterId;

    /**
     * Action names sent to the service as sAction; the report task also uses identity comparison
     * against feedbackReportAction to decide whether to parse the response.
     */
    private String feedbackReportAction = "getFeedbackReport";
    private String publishReportAction = "publishReport";
    private String updateStatusAction = "updtReportStatus2";
    /**
     * requestParams is one instance reused by both tasks: put replaces existing keys, so each
     * request rewrites sAction, sToken, iReportId and sRequestType, while sStatus from a status
     * update stays in the map for later detail requests.
     */
    JSONArray reportArray;
    RequestParams requestParams = new RequestParams();
    /**
     * Response of the most recent service call and its parsed "success" flag; both tasks overwrite
     * them from their background step and read success again in onPostExecute.
     */
    HashMap<String, Object> jsonResponseList;
    Boolean success;
    private Runnable pendingRunnable = null;
    /**
     * The attachment URL, extension and display name chosen in the attachment strip, kept so
     * onRequestPermissionsResult and onActivityResult can start the same download after the
     * permission round trip.
     */
    private String pendingFile = "";
    private String pendingFileType = "";
    private String pendingFileTitle = "";
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; the download thread uses it to show the failure dialog on that
     * thread.
     */
    private Handler handler = new Handler();

    private AccountSettingManager accoutSettingManager;
    boolean viewFlag = false;
    /**
     * True unless the role manager for REPORT_INCIDENT_REPORT reports it is not allowed (checked
     * in onCreate); controls the add-update, more and add-remark buttons and the status choices in
     * the more-options dialog.
     */
    private boolean canEdit = true;
    /**
     * Scratch bitmap reset to null before each attachment or photo is processed, so a failed load
     * never leaves the previous item's image in place.
     */
    Bitmap currentBitmap;

    ProgressDialog downloadDialog;

    /**
     * Shared preferences file "permissionStatus"; the key WRITE_EXTERNAL_STORAGE is set true once
     * the storage permission has been asked for, which lets requestStoragePermission tell a first
     * request apart from a later one where the system no longer shows its prompt.
     */
    private SharedPreferences permissionPrefs;
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Bitmaps for report attachments and admin photos are loaded through this options set, cached
     * in memory and on disk and rotated according to their EXIF orientation data.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    private ViewPager viewPager;
    private ScrollView scrollView;
    private MyViewPagerAdapter imageAdapter;
    /**
     * Pages of the top pager: only image and video attachments of the report whose bitmap or first
     * frame actually loaded; each map carries "filetype" ("image" or "video") and the "attachment"
     * bitmap.
     */
    ArrayList<HashMap<String, Object>> imageAttachments = new ArrayList<>();
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult;
     * REQUEST_PERMISSION_SETTING is matched in onActivityResult after the app settings screen
     * returns.
     */
    public static final int PERMISSION_CALLBACK_CONSTANT = 102;
    private static final int REQUEST_PERMISSION_SETTING = 103;

    private TextView pageCount;

    private LinearLayout noAttachmentLayout;
    private ProgressBar progressBar;

    /**
     * These view references are bound once in bindViews, except the row-level ones below that
     * addProgressUpdateView and addAdminRemarkView reassign for every inflated row, so after a
     * load they point at the last row built.
     */
    private TextView reportStatus, reportTitle, priority, caseId, location, reportedBy, reportedDate, remark, remarkLabel, noAdminRemarkText, noProgressUpdateText,
            updateMarkedAsText;
    private ImageButton addRemarkButton, moreButton, backButton, addUpdateButton;

    private LinearLayout reportStatusLayout, adminRemarkLayout, adminRemarkContainer, progressUpdateContainer, progressUpdate1Layout,
            progressUpdate2Layout, updateTopLayout, noAdminRemarkLayout, noProgressUpdateLayout, viewAllRemarksLayout;

    private TextView updaterName, updatedDateTime, remarkDateTime, remarkBy, remarkDesc, updateDesc, commentsCount;

    private ImageView updaterPhoto, adminPhoto;
    private ImageButton navigateNextButton;
    private TextView allowShare;

    private View divider;

    final int pageSize = 20;
    int currentPage = 0;
    Boolean isRefreshing = false;
    private boolean isMyReport;
    private TextView viewAllRemarks;
    private RecyclerView attachRecycler;
    private RecyclerView.Adapter attachmentAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Scratch strings written while parsing one progress update, one admin remark or one of their
     * attachments; each loop iteration overwrites them before copying the values into a map.
     */
    private String progressId, progressAdminName, progressAdminGender, progressAdminPhoto, progressCreatedTime, progressType,
            progressRemark, progressComments, progressAttachmentJson, updateAttachmentId, updateAttachmentName, updateAttachmentType, updateAttachmentFile,
            remarkId, adminName, adminGender, adminPhotoUrl, remarkText, remarkCreatedTime, remarkAttachmentJson, remarkAttachmentId, remarkAttachmentName,
            remarkAttachmentType, remarkAttachmentFile;
    /**
     * Progress id to the attachment maps built from that update's JSON by addProgressUpdateView;
     * AttachmentAdapter looks its own id up here.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> progressAttachments = new HashMap<String, ArrayList<HashMap<String, Object>>>();
    ArrayList<HashMap<String, Object>> progressUpdates = new ArrayList<>();
    /**
     * Admin remarks in server order, each map holding id, name, gender, remark text, time, raw
     * attachment JSON, the loaded photo bitmap or null, and "attachcount".
     */
    ArrayList<HashMap<String, Object>> adminRemarks = new ArrayList<>();
    /**
     * Remark id (as a string) to the attachment maps built by addAdminRemarkView for that remark's
     * strip.
     */
    HashMap<String, ArrayList<HashMap<String, Object>>> remarkAttachments = new HashMap<String, ArrayList<HashMap<String, Object>>>();
    /**
     * Remark id to that remark's raw attachment JSON, or the text "null" when it has none; stored
     * under the "remark" key of attachmentsByType.
     */
    HashMap<String, String> attachmentFiles = new HashMap<String, String>();
    /**
     * Progress id to that update's raw attachment JSON, or "null"; stored under the "progress" key
     * of attachmentsByType.
     */
    HashMap<String, String> progressAttachmentFiles = new HashMap<String, String>();
    /**
     * Two-level lookup "remark"/"progress" then item id to raw attachment JSON; AttachmentAdapter
     * forwards the matching JSON to the full-screen viewer when an image or video is tapped.
     */
    HashMap<String, HashMap<String, String>> attachmentsByType = new HashMap<String, HashMap<String, String>>();

    /**
     * Opens a local file in another app through a content URI; the authority string must match the
     * FileProvider declared for this package, and the receiving app gets read access only through
     * the grant flag added below.
     */
    private void openFile(File file, String fileType)
    {
        Uri uri = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", file);

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // setFlags replaces every flag on the intent, so it has to come before addFlags; in the
        // reverse order the read-permission grant would be wiped.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        switch (fileType) {
            case "doc":
            case "docx":
                intent.setDataAndType(uri, "application/msword");
                break;
            case "xls":
            case "xlsx":
                intent.setDataAndType(uri, "application/vnd.ms-excel");
                break;
            case "ppt":
            case "pptx":
                intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
                break;
            case "jpg":
            case "png":
                intent.setDataAndType(uri, "image/*");
                break;
            case "mp4":
            case "mov":
                intent.setDataAndType(uri, "video/*");
                break;
            case "txt":
                intent.setDataAndType(uri, "text/plain");
                break;
            case "pdf":
                intent.setDataAndType(uri, "application/pdf");
                break;
            default:
                intent.setDataAndType(uri, "application/*");
                break;
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // When no installed app handles the type, the user sees the open-failed dialog instead of
        // a crash.
        try
        {
            startActivity(intent);
        } catch (ActivityNotFoundException e)
        {
            showOpenFailedDialog();
            Log.e("ERROR", "Error -> " + e.getMessage());
        }
    }

    /**
     * Keeps the counter in step with the pager: selecting position 0 of three pages shows "1/3",
     * position 2 shows "3/3".
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            pageCount.setText((position+1) + "/" + imageAttachments.size());
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Pager adapter over the report's image and video attachments; each page is a freshly inflated
     * view, which instantiateItem returns as the page key, so isViewFromObject can compare by
     * identity and destroyItem removes that same view.
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private Context context;
        private ArrayList<HashMap<String, Object>> attachments;
        private LayoutInflater inflater;

        public MyViewPagerAdapter(Context context, ArrayList<HashMap<String, Object>> attachments) {
            this.context = context;
            this.attachments = attachments;

            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return attachments.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater is fetched again from the activity on every page; the one stored by the
            // constructor is replaced here, so getActivity() must be non-null while the pager
            // builds pages.
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent and then added to the container explicitly below, which is
            // what the PagerAdapter contract expects from instantiateItem.
            View view = inflater.inflate(R.layout.view_pager_image_video, null);

            final RelativeLayout attachLayout = view.findViewById(R.id.rl_attach);
            final ImageView attachImage = view.findViewById(R.id.img_attach);
            final VideoView attachVideo = view.findViewById(R.id.vv_attach);
            final LinearLayout videoOverlay = view.findViewById(R.id.ll_video_overlay);
            final ProgressBar videoProgressBar = view.findViewById(R.id.pBar);
            final LinearLayout unsupportFileLayout = view.findViewById(R.id.ll_unsupport_file);

            Log.d("ReportDetailFragmentNew", "attachment: " + attachments.size() + " " + attachments);

            // The map keys come from GetReportDetailTask: "attachment" is the preloaded bitmap,
            // "filetype" is "image" or "video", "attachmentfile" is the remote URL.
            Bitmap attachment = (Bitmap) attachments.get(position).get("attachment");
            String fileType = (String) attachments.get(position).get("filetype");
            final String attachmentFile = (String) attachments.get(position).get("attachmentfile");

            // Image page: shows the preloaded bitmap and makes both the image and the page
            // tappable, opening the viewer on the report's full raw attachment JSON at this
            // position.
            if (fileType.equalsIgnoreCase("image"))
            {
                attachImage.setVisibility(View.VISIBLE);
                attachVideo.setVisibility(View.GONE);
                videoOverlay.setVisibility(View.GONE);

                attachImage.setImageBitmap(attachment);
                videoProgressBar.setVisibility(View.GONE);

                bindAttachmentClick(attachImage, position, fileType, reportAttachment, attachLayout, "report");

            }
            else if (fileType.equalsIgnoreCase("video"))
            {
                attachImage.setVisibility(View.GONE);
                videoOverlay.setVisibility(View.GONE);

                showVideoThumbnail(attachVideo, attachmentFile, videoProgressBar, videoOverlay, attachment);
                bindAttachmentClick(videoOverlay, position, fileType, reportAttachment, attachLayout, "report");

            }
            else if (fileType.equalsIgnoreCase("others"))
            {
                unsupportFileLayout.setVisibility(View.VISIBLE);
                attachImage.setVisibility(View.GONE);
                attachImage.setImageResource(R.drawable.icn_no_image);
                attachVideo.setVisibility(View.GONE);
                videoOverlay.setVisibility(View.GONE);

                videoProgressBar.setVisibility(View.GONE);

            }
            // The page must be added to the container before it is returned, otherwise the pager
            // has nothing to display for this position.
            container.addView(view);
            return view;
        }
    }

    /**
     * Shows the loading spinner first, then either leaves only the tappable overlay when no frame
     * was extracted, or uses the frame as the VideoView background; both paths end with the
     * spinner hidden and the overlay visible.
     */
    public void showVideoThumbnail(VideoView attachVideo, final String attachmentFile, ProgressBar videoProgressBar, LinearLayout videoOverlay, Bitmap bitmap) {
        try {
            videoProgressBar.setVisibility(View.VISIBLE);
            attachVideo.setVisibility(View.VISIBLE);
            videoOverlay.setVisibility(View.GONE);
            if (bitmap == null) {
                videoProgressBar.setVisibility(View.GONE);
                videoOverlay.setVisibility(View.VISIBLE);
            } else {
                try {
                    // BitmapDrawable is built with the fragment's resources so the frame is scaled
                    // for the screen density; this needs the fragment to be attached.
                    BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
                    Log.d("ReportDetailFragmentNew", "done");
                    attachVideo.setBackground(background);
                    videoProgressBar.setVisibility(View.GONE);
                    videoOverlay.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads one frame of a remote video for use as a thumbnail; it does network I/O, which is why
     * GetReportDetailTask calls it from doInBackground, and any failure returns null so the caller
     * leaves the video out of the pager.
     */
    public Bitmap extractVideoFrame(String videopath) {
        MediaMetadataRetriever retriever = null;
        Bitmap bitmap = null;
        try {
            retriever = new MediaMetadataRetriever();
            // An empty header map is passed so the data source is treated as a network URL rather
            // than a local path.
            retriever.setDataSource(videopath, new HashMap<String, String>());
            bitmap = retriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // release runs in finally so the native retriever is freed whether or not
            // setDataSource or the frame grab threw.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Horizontal strip of attachment tiles for one progress update or admin remark; it reads its
     * rows from list.get(sourceId), so it must only be created for an id that already has an entry
     * there.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

        private HashMap<String, ArrayList<HashMap<String, Object>>> attachmentlist = new HashMap<String, ArrayList<HashMap<String, Object>>>();
        private HashMap<String, HashMap<String, String>> attacharry = new HashMap<String, HashMap<String, String>>();
        private String attachListType, sourceId;

        /**
         * type is "progress" or "remark" and picks the branch of typeArrayList whose raw JSON is
         * sent to the viewer; id selects the rows in list and the JSON within that branch.
         */
        public AttachmentAdapter(String type, String id, HashMap<String, ArrayList<HashMap<String, Object>>> list, HashMap<String, HashMap<String, String>> typeArrayList) {
            attachListType = type;
            sourceId = id;
            attachmentlist = list;
            attacharry = typeArrayList;

            Log.d("ReportDetailFragmentNew", "attachlist: " + attachmentlist.size() + attachmentlist);
            Log.d("ReportDetailFragmentNew", "attacharry: " + attacharry);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout container;
            public ImageView thumbnail, removeButton;
            public TextView nameText;

            public ViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.img_photo);
                removeButton = view.findViewById(R.id.img_remove);
                nameText = view.findViewById(R.id.tv_attach_name);
                container = view.findViewById(R.id.innerContainer);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_attachment2, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Extension and display name come from the maps built in addProgressUpdateView or
            // addAdminRemarkView; a missing entry for sourceId would make this lookup fail, which
            // the callers avoid by creating the adapter only when the item has attachments.
            final String attachmentType = (String) attachmentlist.get(sourceId).get(position).get("attachmenttype");
            String attachmentName = (String) attachmentlist.get(sourceId).get(position).get("attachmentname");

            // Icon by extension, case-insensitively: "DOCX" gets the document icon, "MP4" the
            // video icon, and anything unlisted such as "jpeg" or "zip" gets the generic icon.
            if (attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx")) {
                holder.thumbnail.setImageResource(R.drawable.resources_doc);

            } else if (attachmentType.equalsIgnoreCase("xls") || attachmentType.equalsIgnoreCase("xlsx")) {
                holder.thumbnail.setImageResource(R.drawable.resources_excel);

            } else if (attachmentType.equalsIgnoreCase("ppt") || attachmentType.equalsIgnoreCase("pptx")) {
                holder.thumbnail.setImageResource(R.drawable.resources_ppt);

            } else if (attachmentType.equalsIgnoreCase("pdf")) {
                holder.thumbnail.setImageResource(R.drawable.resources_pdf);

            } else if (attachmentType.equalsIgnoreCase("txt")) {
                holder.thumbnail.setImageResource(R.drawable.resources_txt);

            } else if (attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("jpg")) {
                holder.thumbnail.setImageResource(R.drawable.resources_image);

            } else if (attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") || attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov")
                    || attachmentType.equalsIgnoreCase("mp4")) {
                holder.thumbnail.setImageResource(R.drawable.resources_video);

            } else {
                holder.thumbnail.setImageResource(R.drawable.resources_other);

            }

            // The remove button from the shared tile layout is hidden because this strip only
            // views attachments.
            holder.removeButton.setVisibility(View.GONE);
            holder.nameText.setText(attachmentName);

            final String attachmentFile = (String) attachmentlist.get(sourceId).get(position).get("attachmentfile");

            // Tapping a tile either downloads and opens the file (documents and unknown types) or
            // opens the full-screen viewer (png, jpg and the listed video types).
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (attachmentType.equalsIgnoreCase("doc") || attachmentType.equalsIgnoreCase("docx") || attachmentType.equalsIgnoreCase("xls") || attachmentType.equalsIgnoreCase("xlsx")
                            || attachmentType.equalsIgnoreCase("ppt") || attachmentType.equalsIgnoreCase("pptx") || attachmentType.equalsIgnoreCase("pdf") || attachmentType.equalsIgnoreCase("txt"))
                    {
                        // Below API 33 the legacy storage permission is checked first; from API 33
                        // on that permission step is skipped and the download starts straight
                        // away.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                        {
                            requestStoragePermission(attachmentFile, attachmentType, attachmentName);
                        }
                        else
                        {
                            downloadFile(attachmentFile, attachmentType, attachmentName);
                            CommonUtilities.isModuleLoaded = true;
                        }

                    }
                    else if (attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("jpg") || attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") ||
                            attachmentType.equalsIgnoreCase("wmv") || attachmentType.equalsIgnoreCase("mov") || attachmentType.equalsIgnoreCase("mp4"))
                    {
                        // Images and videos are shown from the raw attachment JSON of this update
                        // or remark; the early return skips recording a pending download, since
                        // nothing is downloaded for them.
                        openAttachmentViewer(attacharry.get(attachListType).get(sourceId), position, attachListType);
                        return;

                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                        {
                            requestStoragePermission(attachmentFile, attachmentType, attachmentName);
                        }
                        else
                        {
                            downloadFile(attachmentFile, attachmentType, attachmentName);
                            CommonUtilities.isModuleLoaded = true;
                        }

                    }
                    // The pending fields are set after the permission request has been issued; the
                    // result callback only arrives later on the same thread, so these values are
                    // in place when onRequestPermissionsResult or onActivityResult reads them.
                    pendingFile = attachmentFile;
                    pendingFileType = attachmentType;
                    pendingFileTitle = attachmentName;
                }
            });
        }

        @Override
        public int getItemCount() {
            // One tile per attachment map stored for this source id.
            return attachmentlist.get(sourceId).size();
        }
    }

    /**
     * Makes both the whole page and its inner content view open the viewer; the view must be an
     * ImageView for "image" and "others" and a LinearLayout for "video", or the cast here fails.
     */
    private void bindAttachmentClick(View view, int position, String fileType, final String attachmentRawData, RelativeLayout attachLayout, String sourceName) {
        attachLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAttachmentViewer(attachmentRawData, position, sourceName);
            }
        });

        if (fileType.equalsIgnoreCase("image"))
        {
            final ImageView attachImage = (ImageView) view;
            attachImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAttachmentViewer(attachmentRawData, position, sourceName);
                }
            });
        }
        else if (fileType.equalsIgnoreCase("video"))
        {
            LinearLayout videoOverlay = (LinearLayout) view;
            videoOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAttachmentViewer(attachmentRawData, position, sourceName);
                }
            });
        }
        else if (fileType.equalsIgnoreCase("others"))
        {
            ImageView attachImage = (ImageView) view;
            attachImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAttachmentViewer(attachmentRawData, position, sourceName);
                }
            });
        }

    }

    /**
     * Starts the full-screen viewer with the raw attachment JSON, the position to open at, and the
     * source category ("report", "progress" or "remark").
     */
    public void openAttachmentViewer(String attachmentList, int attachmentPosition, String from) {
        Intent intent = new Intent(getActivity(), ViewImageVideoViewPagerActivity.class);

        intent.putExtra("attachment_list", attachmentList);
        intent.putExtra("attachment_position", attachmentPosition);
        intent.putExtra("attachment_category", from);

        getActivity().startActivity(intent);
    }

    /**
     * Builds one progress-update row from progressUpdates[position]: header with updater photo or
     * gender default, time and text, a comment-count label, the PROGRESS or LOG layout, an
     * attachment strip, and two click targets that open the update's edit screen.
     */
    public void addProgressUpdateView(int position) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View progressUpdateView = inflater.inflate(R.layout.list_single_progress_update_child, null);

        progressUpdate1Layout = progressUpdateView.findViewById(R.id.ll_progress_update1);
        progressUpdate2Layout = progressUpdateView.findViewById(R.id.ll_progress_update2);
        updateTopLayout = progressUpdateView.findViewById(R.id.ll_update_top);
        updaterPhoto = progressUpdateView.findViewById(R.id.img_photo);
        updaterName = progressUpdateView.findViewById(R.id.tv_updater);
        updatedDateTime = progressUpdateView.findViewById(R.id.tv_updated_datetime);
        navigateNextButton = progressUpdateView.findViewById(R.id.img_navigate_next);
        updateDesc = progressUpdateView.findViewById(R.id.tv_update_desc);
        commentsCount = progressUpdateView.findViewById(R.id.tv_comments_count);
        attachRecycler = progressUpdateView.findViewById(R.id.rv_attachment_progress);
        updateMarkedAsText = progressUpdateView.findViewById(R.id.tv_update_marked_as);

        // The strip scrolls horizontally; setHasFixedSize is fine because the item set is fixed
        // for the life of the adapter.
        attachRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachRecycler.setLayoutManager(layoutManager);

        final String progressId = (String) progressUpdates.get(position).get("progressid");
        final String adminName = (String) progressUpdates.get(position).get("adminname");
        final String adminGender = (String) progressUpdates.get(position).get("admingender");
        Bitmap adminPhoto = (Bitmap) progressUpdates.get(position).get("adminphoto");
        final String adminPhotoUrl2 = (String) progressUpdates.get(position).get("adminphoto2");
        final String progressType = (String) progressUpdates.get(position).get("type");
        final String remark = (String) progressUpdates.get(position).get("remark");
        final String createdTime = (String) progressUpdates.get(position).get("createdtime");
        final String attachmentJson = (String) progressUpdates.get(position).get("attachment");
        final String comments = (String) progressUpdates.get(position).get("comments");
        // Both counts are always put by GetReportDetailTask as ints, so the unboxing casts work
        // for maps built there.
        int attachmentTotal = (int) progressUpdates.get(position).get("attachcount");
        int commentsTotal = (int) progressUpdates.get(position).get("commentscount");

        if (adminPhoto != null) {
            try {
                updaterPhoto.setImageBitmap(adminPhoto);
            } catch (Exception e) {
                Log.e("ReportDetailFragmentNew", "image loader Error :" + e.getMessage());
            }
        } else {
            // Default photo when no bitmap was loaded: "M" or any unknown value gives the male
            // placeholder, only "F" gives the female one.
            if (adminGender.equalsIgnoreCase("M")) {
                updaterPhoto.setImageResource(R.drawable.default_photo_male_user);
            } else if (adminGender.equalsIgnoreCase("F")) {
                updaterPhoto.setImageResource(R.drawable.default_photo_female_user);
            } else {
                updaterPhoto.setImageResource(R.drawable.default_photo_male_user);
            }
        }

        updaterName.setText(adminName);
        updatedDateTime.setText(CommonUtilities.formatDateTime(createdTime));
        // The same remark text goes into both the PROGRESS description and the LOG marked-as text;
        // which one the user sees depends on the layout chosen below.
        updateDesc.setText(CommonUtilities.encodeSecureValue(remark));
        updateMarkedAsText.setText(CommonUtilities.encodeSecureValue(remark));

        // Comment label: 0 hides it, 1 shows "1" plus the singular string, 5 shows "5" plus the
        // plural string.
        if (progressUpdates.get(position).get("commentscount") != null) {
            if (commentsTotal > 0) {
                if (commentsTotal > 1) {
                    commentsCount.setText(commentsTotal + " " + getResources().getString(R.string.txt_comments));
                } else if (commentsTotal == 1) {
                    commentsCount.setText(commentsTotal + " " + getResources().getString(R.string.txt_comment));
                }
                commentsCount.setVisibility(View.VISIBLE);
            } else {
                commentsCount.setVisibility(View.GONE);
            }

        }

        // PROGRESS shows the first layout and LOG the second; any other type leaves both layouts
        // as the inflated XML sets them.
        if (progressType.equalsIgnoreCase("PROGRESS")) {
            progressUpdate1Layout.setVisibility(View.VISIBLE);
            progressUpdate2Layout.setVisibility(View.GONE);
        } else if (progressType.equalsIgnoreCase("LOG")) {
            progressUpdate1Layout.setVisibility(View.GONE);
            progressUpdate2Layout.setVisibility(View.VISIBLE);
        }

        // An empty value or the text "null" means the update has no attachments, so no strip data
        // is built.
        if (TextUtils.isEmpty(attachmentJson) || attachmentJson.equalsIgnoreCase("null")) {
            // do nothing
        } else { // View Attachment
            try {
                final ArrayList<HashMap<String, Object>> attachmentsArray = new ArrayList<>();
                JSONArray attachmentArray = new JSONArray(attachmentJson);
                if (attachmentArray.length() > 0) {
                    for (int m = 0; m < attachmentArray.length(); m++) {
                        JSONObject attachment = attachmentArray.getJSONObject(m);
                        updateAttachmentId = attachment.getString("attachmentid");
                        updateAttachmentName = attachment.getString("attachmentname");
                        updateAttachmentType = attachment.getString("attachmenttype");
                        updateAttachmentFile = attachment.getString("attachment");

                        HashMap<String, Object> attachmentMap = new HashMap<>();
                        attachmentMap.put("attachmentid", updateAttachmentId);
                        attachmentMap.put("attachmentname", updateAttachmentName);
                        attachmentMap.put("attachmenttype", updateAttachmentType);
                        attachmentMap.put("attachmentfile", updateAttachmentFile);

                        // Strip tiles use type icons, so no bitmap is loaded for update
                        // attachments and the "attachment" entry stays null even for images.
                        currentBitmap = null;

                        // Get attachment url and put into adapter
                        if (!updateAttachmentFile.equals("null") && !updateAttachmentFile.equals("")) {
                            if (updateAttachmentType.equalsIgnoreCase("png") || updateAttachmentType.equalsIgnoreCase("pneg") || updateAttachmentType.equalsIgnoreCase("jpg")
                                    || updateAttachmentType.equalsIgnoreCase("jpeg"))
                            {
                                attachmentMap.put("filetype", "image");
                                attachmentMap.put("attachment", currentBitmap);
                            }
                            else if (updateAttachmentType.equalsIgnoreCase("avi") || updateAttachmentType.equalsIgnoreCase("flv") || updateAttachmentType.equalsIgnoreCase("wmv")
                                    || updateAttachmentType.equalsIgnoreCase("mov") || updateAttachmentType.equalsIgnoreCase("mp4"))
                            {
                                attachmentMap.put("filetype", "video");
                                attachmentMap.put("attachment", null);
                            }
                            else
                            {
                                attachmentMap.put("filetype", "document");
                                attachmentMap.put("attachment", null);
                            }
                        }

                        attachmentsArray.add(attachmentMap);
                    }
                    // The list is stored only when the array had entries, which is what makes the
                    // adapter's lookup by progressId succeed.
                    progressAttachments.put(progressId, attachmentsArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // attachmentTotal is the array length counted during parsing, so a positive count means an
        // entry for this id was stored just above.
        if (attachmentTotal > 0) {
            attachmentAdapter = new AttachmentAdapter("progress", String.valueOf(progressId), progressAttachments, attachmentsByType);
            // notifyDataSetChanged on a fresh adapter has no observers yet; the adapter is then
            // handed to the strip, which reads it when laid out.
            attachmentAdapter.notifyDataSetChanged();
            attachRecycler.setVisibility(View.VISIBLE);
            attachRecycler.setAdapter(attachmentAdapter);
        }

        // Tapping the comment count opens the edit screen for this update with the same arguments
        // as tapping the header.
        commentsCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new ReportEditProgressUpdateFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "ReportDetailFragmentNew");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);

                // Integer.parseInt requires a numeric progress id; a non-numeric id would throw
                // here when the user taps.
                bundle.putInt("progress_id", Integer.parseInt(progressId));
                bundle.putInt("report_id", reportId);
                bundle.putString("adminname", adminName);
                bundle.putString("adminphoto2", adminPhotoUrl2);
                bundle.putString("admingender", adminGender);
                bundle.putString("remark", remark);
                bundle.putString("createdtime", createdTime);
                bundle.putString("attachment", attachmentJson);

                bundle.putString("type", type);
                bundle.putString("typeName", typeName);
                bundle.putString("incident_type_id", incidentTypeId);
                bundle.putBoolean("is_my_report", isMyReport);

                fragment.setArguments(bundle);
                // This fragment is removed and the container replaced, with a named back-stack
                // entry; popping it brings the detail view back, and onCreateView then reloads the
                // report.
                fragmentManager.beginTransaction().remove(ReportDetailFragmentNew.this).replace(R.id.frame_container, fragment).addToBackStack("ReportDetailFragmentNew").commit();
            }
        });

        // Tapping the header row opens the same edit screen as the comment count, with identical
        // arguments.
        updateTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new ReportEditProgressUpdateFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "ReportDetailFragmentNew");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);

                bundle.putInt("progress_id", Integer.parseInt(progressId));
                bundle.putInt("report_id", reportId);
                bundle.putString("adminname", adminName);
                bundle.putString("adminphoto2", adminPhotoUrl2);
                bundle.putString("admingender", adminGender);
                bundle.putString("remark", remark);
                bundle.putString("createdtime", createdTime);
                bundle.putString("attachment", attachmentJson);

                bundle.putString("type", type);
                bundle.putString("typeName", typeName);
                bundle.putString("incident_type_id", incidentTypeId);
                bundle.putBoolean("is_my_report", isMyReport);

                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().remove(ReportDetailFragmentNew.this).replace(R.id.frame_container, fragment).addToBackStack("ReportDetailFragmentNew").commit();
            }
        });

        // Rows are appended in call order, so progress updates appear in the order the server
        // returned them.
        progressUpdateContainer.addView(progressUpdateView);
    }

    /**
     * Builds one admin-remark row from adminRemarks[position]: time, text, "by" line, photo or
     * gender default and an attachment strip; lastItem hides the trailing divider so the last
     * visible remark has no line under it.
     */
    public void addAdminRemarkView(int position, boolean lastItem) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.list_single_admin_remark_child, null);

        final Bitmap adminPhotoBitmap = (Bitmap) adminRemarks.get(position).get("adminphoto");
        final String adminGender = (String) adminRemarks.get(position).get("admingender");
        final String attachmentJson = (String) adminRemarks.get(position).get("attachment");
        final String remarkId = (String) adminRemarks.get(position).get("remarkid");
        // Always put by GetReportDetailTask as an int, so this unboxing cast works for maps built
        // there.
        int attachmentTotal = (int) adminRemarks.get(position).get("attachcount");

        remarkDateTime = view.findViewById(R.id.tv_remark_datetime);
        remarkDesc = view.findViewById(R.id.tv_remark_desc);
        remarkBy = view.findViewById(R.id.tv_remark_by);
        adminPhoto = view.findViewById(R.id.img_admin_photo);
        divider = view.findViewById(R.id.viewDrawerGroupView3);
        attachRecycler = view.findViewById(R.id.rv_attachment_remark);

        attachRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachRecycler.setLayoutManager(layoutManager);

        remarkDateTime.setText(CommonUtilities.formatDateTime((String) adminRemarks.get(position).get("createdtime")));
        remarkDesc.setText(CommonUtilities.encodeSecureValue((String) adminRemarks.get(position).get("remark")));
        // The "by" label is the localized prefix, a space and the admin name as received.
        remarkBy.setText(getResources().getString(R.string.txt_by) + " " + adminRemarks.get(position).get("adminname"));

        if (adminPhotoBitmap != null) {
            try {
                adminPhoto.setImageBitmap(adminPhotoBitmap);
            } catch (Exception e) {
                Log.e("ReportDetailFragmentNew", "image loader Error :" + e.getMessage());
            }
        } else {
            // Same placeholder rule as progress rows: only "F" gives the female default, anything
            // else the male one.
            if (adminGender.equalsIgnoreCase("M")) {
                adminPhoto.setImageResource(R.drawable.default_photo_male_user);
            } else if (adminGender.equalsIgnoreCase("F")) {
                adminPhoto.setImageResource(R.drawable.default_photo_female_user);
            } else {
                adminPhoto.setImageResource(R.drawable.default_photo_male_user);
            }
        }

        // Only "" skips parsing; the text "null" fails to parse as a JSON array and the catch
        // below absorbs it, leaving no entry for this remark.
        if (!attachmentJson.equals("")) {
            try {
                final ArrayList<HashMap<String, Object>> attachments = new ArrayList<>();
                JSONArray attachmentArray = new JSONArray(attachmentJson);
                if (attachmentArray.length() > 0) {
                    for (int m = 0; m < attachmentArray.length(); m++) {
                        JSONObject attachment = attachmentArray.getJSONObject(m);
                        remarkAttachmentId = attachment.getString("attachmentid");
                        remarkAttachmentName = attachment.getString("attachmentname");
                        remarkAttachmentType = attachment.getString("attachmenttype");
                        remarkAttachmentFile = attachment.getString("attachment");

                        HashMap<String, Object> attachmentMap = new HashMap<>();
                        attachmentMap.put("attachmentid", remarkAttachmentId);
                        attachmentMap.put("attachmentname", remarkAttachmentName);
                        attachmentMap.put("attachmenttype", remarkAttachmentType);
                        attachmentMap.put("attachmentfile", remarkAttachmentFile);

                        // As with progress updates, strip tiles use icons, so image entries keep a
                        // null bitmap.
                        currentBitmap = null;

                        // Get attachment url and put into adapter
                        if (!remarkAttachmentFile.equals("null") && !remarkAttachmentFile.equals("")) {
                            if (remarkAttachmentType.equalsIgnoreCase("png") || remarkAttachmentType.equalsIgnoreCase("pneg") || remarkAttachmentType.equalsIgnoreCase("jpg")
                                    || remarkAttachmentType.equalsIgnoreCase("jpeg")) {
                                attachmentMap.put("filetype", "image");
                                attachmentMap.put("attachment", currentBitmap);
                            }
                            else if (remarkAttachmentType.equalsIgnoreCase("avi") || remarkAttachmentType.equalsIgnoreCase("flv") || remarkAttachmentType.equalsIgnoreCase("wmv")
                                    || remarkAttachmentType.equalsIgnoreCase("mov") || remarkAttachmentType.equalsIgnoreCase("mp4")) {
                                attachmentMap.put("filetype", "video");
                                attachmentMap.put("attachment", null);
                            }
                            else
                            {
                                attachmentMap.put("filetype", "document");
                                attachmentMap.put("attachment", null);
                            }
                        }

                        attachments.add(attachmentMap);
                    }
                    // Stored under the remark id as a string, the same key the adapter is given
                    // below.
                    remarkAttachments.put(String.valueOf(remarkId), attachments);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The count was taken from the same JSON during parsing, so a positive count means the
        // entry stored above exists.
        if (attachmentTotal > 0)
        {
            attachmentAdapter = new AttachmentAdapter("remark", remarkId, remarkAttachments, attachmentsByType);
            attachmentAdapter.notifyDataSetChanged();
            attachRecycler.setVisibility(View.VISIBLE);
            attachRecycler.setAdapter(attachmentAdapter);
        }

        // The caller passes true for the last remark it shows, which is the third when there are
        // more than three.
        if (lastItem) {
            divider.setVisibility(View.GONE);
        }

        adminRemarkContainer.addView(view);
    }

    /**
     * Order matters: bindViews needs userType and canEdit from onCreate, setupClickListeners needs
     * the bound views, and loadReportDetail comes last because its result is written into those
     * views; the report is reloaded every time the view is recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_report_detail_new, container, false);

        bindViews(view);
        setupClickListeners();
        loadReportDetail();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the logged-in user, works out the access role and edit right, and takes the report
        // id and navigation context from the arguments before any view exists.
        super.onCreate(savedInstanceState);
        loadingIndicator = new ProgressDialog(getActivity());

        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        session = new SessionManager(getActivity().getApplicationContext());
        // requireLogin is called before the user details are read; the fields below expect token,
        // userid, companyid and usertype entries in the returned map.
        session.requireLogin();
        HashMap<String, String> user = session.getUserDetails();

        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
        userType = user.get("usertype");

        // Owner or Staff (any case) gets the ADMIN role; every other user type keeps accessRole as
        // "".
        if (userType.equalsIgnoreCase("Owner") || userType.equalsIgnoreCase("Staff")) {
            accessRole = "ADMIN";
        }

        // Keys read here are the same ones this fragment writes when it opens child fragments, so
        // a child returning here sees consistent values.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            reportId = bundle.getInt("report_id");
            incidentTypeId = bundle.getString("incident_type_id");
            isMyReport = bundle.getBoolean("is_my_report");
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            type = bundle.getString("type");
            typeName = bundle.getString("typeName");

            Log.d("ReportDetailFragmentNew", "bundle: " + bundle);
        }

        Log.d("ReportDetailFragmentNew", "backstack entry count: " + getActivity().getSupportFragmentManager().getBackStackEntryCount());

        // Get Account Settings
        accoutSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        // Account settings are requested but the returned map is not kept.
        accoutSettingManager.getAccountSettingsMap();

        // canEdit turns false only when menu availability has been loaded, the role-manager map is
        // non-empty and REPORT_INCIDENT_REPORT is not allowed; a non-empty map is therefore
        // expected to contain that key.
        if(CommonUtilities.isMenuAvailabilityLoaded && !CommonUtilities.systemRoleManagers.isEmpty()) {
            if (!CommonUtilities.systemRoleManagers.get("REPORT_INCIDENT_REPORT").isAllowed()) {
                canEdit = false;
            }
        }
    }

    /**
     * Besides binding views, sets visibility by user type: residents see no admin-remark section
     * and no add-update button; staff and owners see the remark section, and the add-update and
     * more buttons only when canEdit; other types keep the XML defaults.
     */
    public void bindViews(View view)
    {
        backButton = view.findViewById(R.id.img_navigate_back);
        moreButton = view.findViewById(R.id.img_more);

        reportStatus = view.findViewById(R.id.tv_report_status);
        reportTitle = view.findViewById(R.id.tv_report_title);
        priority = view.findViewById(R.id.tv_priority);
        allowShare = view.findViewById(R.id.tv_allow_share);
        caseId = view.findViewById(R.id.tv_case_id);
        location = view.findViewById(R.id.tv_location);
        reportedBy = view.findViewById(R.id.tv_reported_by);
        reportedDate = view.findViewById(R.id.tv_reported_date);
        remark = view.findViewById(R.id.tv_remark);
        remarkLabel = view.findViewById(R.id.txt_remark);

        addRemarkButton = view.findViewById(R.id.img_add_remark);

        viewAllRemarks = view.findViewById(R.id.tv_view_all_remarks);

        noAdminRemarkLayout = view.findViewById(R.id.ll_no_admin_remark);
        noProgressUpdateLayout = view.findViewById(R.id.ll_no_progress_update);
        noAdminRemarkText = view.findViewById(R.id.tv_no_admin_remark);
        noProgressUpdateText = view.findViewById(R.id.tv_no_progress_update);

        addUpdateButton = view.findViewById(R.id.img_add_update);

        adminRemarkLayout = view.findViewById(R.id.ll_admin_remark);
        adminRemarkContainer = view.findViewById(R.id.ll_parent_admin_remark);
        progressUpdateContainer = view.findViewById(R.id.ll_parent_progress_update);
        reportStatusLayout = view.findViewById(R.id.ll_report_status);
        viewAllRemarksLayout = view.findViewById(R.id.ll_view_all_remarks);

        noAttachmentLayout = view.findViewById(R.id.ll_no_report_attachment);

        scrollView = view.findViewById(R.id.sv_report_details);
        progressBar = view.findViewById(R.id.pBar);

        viewPager = view.findViewById(R.id.view_pager);

        pageCount = view.findViewById(R.id.tv_page_count);

        if (userType.equalsIgnoreCase("RESIDENT") || userType.equalsIgnoreCase("RESIDENTOWNER"))
        {
            adminRemarkLayout.setVisibility(View.GONE);
            addUpdateButton.setVisibility(View.GONE);
        }
        else if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER"))
        {
            adminRemarkLayout.setVisibility(View.VISIBLE);

            if (!canEdit) {
                addUpdateButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.GONE);
            } else {
                addUpdateButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Wires the header and section buttons; each navigation button passes report id, incident
     * type, ownership and the type/typeName pair on to the next fragment.
     */
    public void setupClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Coming from the notification activity uses the activity's back handling; every
                // other origin pops this fragment's back-stack entry.
                if (fragmentFrom.equalsIgnoreCase("NotificationFragment"))
                {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                else if (fragmentFrom.equalsIgnoreCase("NotificationDialogActivity"))
                {
                    getActivity().onBackPressed();
                }
                else
                {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The dialog is built from the values at tap time, so it reflects the status from
                // the latest completed load.
                showMoreOptionsDialog(userType, isMyReport, statusValue);
            }
        });

        // Opens the remark screen for this report, replacing this fragment with a named back-stack
        // entry.
        addRemarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new ReportAdminRemarkFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "ReportDetailFragmentNew");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                bundle.putInt("report_id", reportId);
                bundle.putString("incident_type_id", incidentTypeId);
                bundle.putBoolean("is_my_report", isMyReport);

                bundle.putString("type", type);
                bundle.putString("typeName", typeName);

                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().remove(ReportDetailFragmentNew.this).replace(R.id.frame_container, fragment).addToBackStack("ReportDetailFragmentNew").commit();
            }
        });

        addUpdateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Fragment fragment = new ReportAddProgressUpdateFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "ReportDetailFragmentNew");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                bundle.putInt("report_id", reportId);
                bundle.putString("incident_type_id", incidentTypeId);
                bundle.putBoolean("is_my_report", isMyReport);

                bundle.putString("type", type);
                bundle.putString("typeName", typeName);

                fragment.setArguments(bundle);
                // Unlike the other buttons this one uses add rather than replace, so any other
                // fragment still in frame_container stays attached beneath the new one.
                fragmentManager.beginTransaction().remove(ReportDetailFragmentNew.this).add(R.id.frame_container, fragment).addToBackStack("ReportDetailFragmentNew").commit();
            }
        });

        // "View all" opens the same remark screen as the add button, since only three remarks are
        // listed here.
        viewAllRemarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new ReportAdminRemarkFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "ReportDetailFragmentNew");
                bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                bundle.putInt("report_id", reportId);
                bundle.putString("incident_type_id", incidentTypeId);
                bundle.putBoolean("is_my_report", isMyReport);

                bundle.putString("type", type);
                bundle.putString("typeName", typeName);

                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().remove(ReportDetailFragmentNew.this).replace(R.id.frame_container, fragment).addToBackStack("ReportDetailFragmentNew").commit();
            }
        });
    }

    /**
     * Refuses to load without a network or when the device check fails, showing a message instead;
     * otherwise it empties the per-load lists on the UI thread before starting the task, so the
     * background step always fills them from scratch.
     */
    public void loadReportDetail() {
        if (!CommonUtilities.isNetworkAvailable(getActivity()))
        {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
            return;
        }

        if (!CommonUtilities.isDeviceCompatible()) {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            return;
        }

        // attachmentFiles, progressAttachmentFiles and attachmentsByType are not cleared; their
        // entries are overwritten per id on the next parse.
        imageAttachments.clear();
        adminRemarks.clear();
        progressUpdates.clear();
        progressAttachments.clear();
        remarkAttachments.clear();

        new GetReportDetailTask(feedbackReportAction, token, reportId).execute();
        CommonUtilities.pendingLogout = false;
    }

    /**
     * Fetches the report with getFeedbackReport; doInBackground parses everything, including
     * blocking bitmap and video-frame loads, and onPostExecute renders it.
     */
    private class GetReportDetailTask extends AsyncTask<Void, Void, Void>
    {
        private final String action, token;
        private final int reportId;
        WebService webService = new WebService();

        GetReportDetailTask(String action, String token, int reportId) {
            this.action = action;
            this.token = token;
            this.reportId = reportId;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Writes into the shared requestParams, replacing the values from any earlier request
            // under the same keys.
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iReportId", reportId);
            requestParams.put("sRequestType", "GET");

            // The service call runs synchronously on the task's background thread; success is true
            // only when the response's "success" value reads as "true" (any case).
            jsonResponseList = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(jsonResponseList.get("success").toString());
            Log.d("RESPONSE", String.valueOf(jsonResponseList));

            if (success)
            {
                try {
                    // Identity comparison; it holds because loadReportDetail passes the
                    // feedbackReportAction field itself.
                    if (action == feedbackReportAction)
                    {
                        // The "data" value is a JSON array; when it has several reports the scalar
                        // fields end up with the last one's values while the lists collect entries
                        // from all.
                        reportArray = new JSONArray(jsonResponseList.get("data").toString());

                        for (int j = 0; j < reportArray.length(); j++)
                        {
                            JSONObject reportData = reportArray.getJSONObject(j);

                            // getString throws for a missing key; the JSONException is caught at
                            // the end, so parsing stops there and whatever was added to the lists
                            // so far is kept.
                            caseIdValue = reportData.getString("caseid");
                            incidentName = reportData.getString("incidentname");
                            priorityValue = reportData.getString("priority");
                            locationValue = reportData.getString("location");
                            remarkValue = reportData.getString("remark");
                            allowShareValue = reportData.getString("allowshare");
                            sharePublic = reportData.getString("sharepublic");
                            statusValue = reportData.getString("status");
                            createdTime = reportData.getString("createdtime");
                            updateMarkedAs = reportData.getString("reportedby");
                            incidentId = reportData.getString("incidentid");
                            reporterId = reportData.getString("reporterid");

                            // The raw JSON strings are only assigned when the server value is not
                            // the text "null"; otherwise the field keeps its previous value.
                            if (!reportData.getString("reportattachment").equals("null")) {
                                reportAttachment = reportData.getString("reportattachment");
                            }

                            if (!reportData.getString("adminremark").equals("null")) {
                                adminRemarkJson = reportData.getString("adminremark");
                            }

                            if (!reportData.getString("progress").equals("null")) {
                                progressJson = reportData.getString("progress");
                            }

                            Log.d("ReportDetailFragmentNew", "incident att: " + reportAttachment);

                            // Builds the pager list: for example png (loaded), mp4 (frame
                            // extraction failed) and pdf give one pager page and a "1/1" counter.
                            if (reportAttachment != null && !reportAttachment.equals("")) {
                                JSONArray attachmentArray = new JSONArray(reportAttachment);
                                for (int i = 0; i < attachmentArray.length(); i++) {
                                    JSONObject attachment = attachmentArray.getJSONObject(i);
                                    attachmentId = attachment.getString("attachmentid");
                                    attachmentType = attachment.getString("attachmenttype");
                                    attachmentName = attachment.getString("attachmentname");
                                    reportAttachmentFile = attachment.getString("attachment");

                                    HashMap<String, Object> attachmentMap = new HashMap<>();
                                    attachmentMap.put("attachmentid", attachmentId);
                                    attachmentMap.put("attachmenttype", attachmentType);
                                    attachmentMap.put("attachmentname", attachmentName);
                                    attachmentMap.put("attachmentfile", reportAttachmentFile);

                                    currentBitmap = null;

                                    if (!reportAttachmentFile.equals("null") && !reportAttachmentFile.equals(""))
                                    {
                                        // Image bitmaps are loaded synchronously, which is allowed
                                        // only because this runs off the UI thread; a null result
                                        // drops the item from the pager.
                                        if(attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("pneg") || attachmentType.equalsIgnoreCase("jpg") || attachmentType.equalsIgnoreCase("jpeg"))
                                        {
                                            currentBitmap = imageLoader.loadImageSync(reportAttachmentFile, options);

                                            if (currentBitmap != null) {
                                                attachmentMap.put("filetype", "image");
                                                attachmentMap.put("attachment", currentBitmap);

                                                imageAttachments.add(attachmentMap);
                                            }
                                        }
                                        else if (attachmentType.equalsIgnoreCase("avi") || attachmentType.equalsIgnoreCase("flv") || attachmentType.equalsIgnoreCase("wmv")
                                                || attachmentType.equalsIgnoreCase("mov") || attachmentType.equalsIgnoreCase("mp4"))
                                        {
                                            // Videos need a first frame; without one the video is
                                            // not added to the pager.
                                            currentBitmap = extractVideoFrame(reportAttachmentFile);

                                            if (currentBitmap != null) {
                                                attachmentMap.put("filetype", "video");
                                                attachmentMap.put("attachment", currentBitmap);

                                                imageAttachments.add(attachmentMap);
                                            }
                                        }
                                        else
                                        {
                                            // Non-media files get an "others" map that is not
                                            // added to any list, so the report's documents do not
                                            // appear in the pager.
                                            attachmentMap.put("filetype", "others");
                                            attachmentMap.put("attachment", null);
                                        }

                                    }
                                }
                            }

                            // Builds one map per admin remark, in server order, plus the raw-JSON
                            // lookup used by the remark attachment strips.
                            if (adminRemarkJson != null && !adminRemarkJson.equals(""))
                            {
                                JSONArray adminRemarkArray = new JSONArray(adminRemarkJson);
                                for (int k = 0; k < adminRemarkArray.length(); k++)
                                {
                                    JSONObject adminRemark = adminRemarkArray.getJSONObject(k);
                                    remarkId = adminRemark.getString("remarkid");
                                    adminName = adminRemark.getString("adminname");
                                    adminGender = adminRemark.getString("admingender");
                                    adminPhotoUrl = adminRemark.getString("adminphoto");
                                    remarkText = adminRemark.getString("remark");
                                    remarkCreatedTime = adminRemark.getString("createdtime");
                                    remarkAttachmentJson = adminRemark.getString("attachment");

                                    HashMap<String, Object> adminRemarkMap = new HashMap<>();
                                    adminRemarkMap.put("remarkid", remarkId);
                                    adminRemarkMap.put("adminname", adminName);
                                    adminRemarkMap.put("admingender", adminGender);
                                    adminRemarkMap.put("remark", remarkText);
                                    adminRemarkMap.put("createdtime", remarkCreatedTime);
                                    adminRemarkMap.put("attachment", remarkAttachmentJson);

                                    currentBitmap = null;

                                    // The admin photo is loaded only for a real URL; empty or
                                    // "null" leaves a null bitmap and the row falls back to the
                                    // gender placeholder.
                                    if (!adminPhotoUrl.equals("null") && !adminPhotoUrl.equals(""))
                                    {
                                        currentBitmap = imageLoader.loadImageSync(adminPhotoUrl, options);
                                    }
                                    adminRemarkMap.put("adminphoto", currentBitmap);

                                    // attachcount is the array length, e.g. "[{...},{...}]" gives
                                    // 2; empty or "null" records "null" and a count of 0, so no
                                    // strip adapter is created for that remark.
                                    if(remarkAttachmentJson != null && !remarkAttachmentJson.equalsIgnoreCase("null") && !remarkAttachmentJson.equals(""))
                                    {
                                        JSONArray attachmentRemarkArray = new JSONArray(remarkAttachmentJson);
                                        // attachmentFiles holds remark JSON keyed by remark id;
                                        // progress entries are kept in their own map.
                                        attachmentFiles.put(remarkId, remarkAttachmentJson);
                                        adminRemarkMap.put("attachcount", attachmentRemarkArray.length());
                                    }
                                    else
                                    {
                                        attachmentFiles.put(remarkId, "null");
                                        adminRemarkMap.put("attachcount", 0);
                                    }

                                    adminRemarks.add(adminRemarkMap);
                                }
                                // The "remark" key points to attachmentFiles; "progress" has its
                                // own map.
                                attachmentsByType.put("remark", attachmentFiles);
                            }

                            // Builds one map per progress update in server order, with the photo
                            // URL kept as "adminphoto2" for the edit screen and the loaded bitmap
                            // as "adminphoto".
                            if (progressJson != null && !progressJson.equals(""))
                            {
                                JSONArray progressArray = new JSONArray(progressJson);
                                Log.d("ReportDetailFragmentNew", "report progress length: " + progressArray.length());
                                for (int n = 0; n < progressArray.length(); n++)
                                {
                                    JSONObject progress = progressArray.getJSONObject(n);
                                    progressId = progress.getString("progressid");
                                    progressAdminName = progress.getString("adminname");
                                    progressAdminGender = progress.getString("admingender");
                                    progressAdminPhoto = progress.getString("adminphoto");
                                    progressType = progress.getString("type");
                                    progressRemark = progress.getString("remark");
                                    progressCreatedTime = progress.getString("createdtime");
                                    progressAttachmentJson = progress.getString("attachment");
                                    progressComments = progress.getString("comments");

                                    HashMap<String, Object> progressMap = new HashMap<>();

                                    progressMap.put("progressid", progressId);
                                    progressMap.put("adminname", progressAdminName);
                                    progressMap.put("admingender", progressAdminGender);
                                    progressMap.put("adminphoto2", progressAdminPhoto);
                                    progressMap.put("type", progressType);
                                    progressMap.put("remark", progressRemark);
                                    progressMap.put("createdtime", progressCreatedTime);
                                    progressMap.put("attachment", progressAttachmentJson);
                                    progressMap.put("comments", progressComments);

                                    currentBitmap = null;

                                    // Same rule as remark photos: only a non-empty, non-"null" URL
                                    // is loaded.
                                    if (!progressAdminPhoto.equals("null") && !progressAdminPhoto.equals(""))
                                    {
                                        currentBitmap = imageLoader.loadImageSync(progressAdminPhoto, options);
                                    }
                                    progressMap.put("adminphoto", currentBitmap);

                                    // A valid array records its length as attachcount; otherwise
                                    // "null" and 0 are stored, so addProgressUpdateView creates no
                                    // adapter.
                                    if(progressAttachmentJson != null && !progressAttachmentJson.equalsIgnoreCase("null") && !TextUtils.isEmpty(progressAttachmentJson))
                                    {
                                        JSONArray attachmentProgressArray = new JSONArray(progressAttachmentJson);
                                        progressAttachmentFiles.put(progressId, progressAttachmentJson);
                                        progressMap.put("attachcount", attachmentProgressArray.length());
                                    }
                                    else
                                    {
                                        progressAttachmentFiles.put(progressId, "null");
                                        progressMap.put("attachcount", 0);
                                    }

                                    // commentscount is the length of the comments array, e.g.
                                    // three comment objects give 3; empty or "null" gives 0 and
                                    // hides the label.
                                    if(progressComments != null && !progressComments.equalsIgnoreCase("null") && !TextUtils.isEmpty(progressComments))
                                    {
                                        JSONArray commentArray = new JSONArray(progressComments);
                                        progressMap.put("commentscount", commentArray.length());
                                    }
                                    else
                                    {
                                        progressMap.put("commentscount", 0);
                                    }

                                    progressUpdates.add(progressMap);
                                }
                                // Stored after the loop; it is the same map instance each load, so
                                // this entry always points at the current progress JSON.
                                attachmentsByType.put("progress", progressAttachmentFiles);
                            }


                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("ReportDetailFragmentNew", "Fail to catch json data. ");
                }

            }
            else
            {
                Log.e("ReportDetailFragmentNew", "Couldn't get any data from the url");
            }
            return null;
        }

        /**
         * Runs on the UI thread; the isAdded check skips rendering when the fragment has been
         * detached while the request ran, since resources and views would no longer be usable.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            loadingIndicator.dismiss();

            if (isAdded())
            {
                if (success)
                {
                // When opened from a notification the arguments carry no navigation context, so
                // type, typeName, incident type and ownership are derived from the response
                // instead.
                if (fragmentFrom.equalsIgnoreCase("NotificationFragment") || fragmentFrom.equalsIgnoreCase("NotificationDialogActivity"))
                {
                    incidentTypeId = incidentId;

                    // "RS" maps to RESOLVED and every other status, e.g. "N" or "RO", to
                    // IN_PROGRESS.
                    if (statusValue.equalsIgnoreCase("RS")) {
                        type = "RESOLVED";
                    }
                    else
                    {
                        type = "IN_PROGRESS";
                    }
                    typeName = incidentName;

                    if (reporterId.equalsIgnoreCase(userId)) {
                        isMyReport = true;
                    } else {
                        isMyReport = false;
                    }

                }
                else
                {
                    // For other origins the type from the arguments is kept and only an empty type
                    // is derived from the status in the same way.
                    if (type.equalsIgnoreCase(""))
                    {
                        if (statusValue.equalsIgnoreCase("RS"))
                        {
                            type = "RESOLVED";
                        }
                        else
                        {
                            type = "IN_PROGRESS";
                        }
                    }

                }

                    // With media, the pager shows from the first page with counter "1/n"; the
                    // offscreen limit equals the page count, so every page is built once and kept.
                    if (imageAttachments.size()>0) {

                        progressBar.setVisibility(View.GONE);
                        noAttachmentLayout.setVisibility(View.GONE);
                        viewPager.setVisibility(View.VISIBLE);
                        pageCount.setVisibility(View.VISIBLE);

                        pageCount.setText("1" + "/" + imageAttachments.size());

                        imageAdapter = new MyViewPagerAdapter(getActivity(), imageAttachments);
                        viewPager.setAdapter(imageAdapter);
                        viewPager.addOnPageChangeListener(pageChangeListener);
                        viewPager.setOffscreenPageLimit(imageAttachments.size());
                        imageAdapter.notifyDataSetChanged();

                    }else{
                        // Without media the "no attachment" layout replaces the pager.
                        progressBar.setVisibility(View.GONE);
                        viewPager.setVisibility(View.GONE);
                        noAttachmentLayout.setVisibility(View.VISIBLE);
                    }



                    // Status codes N, IP, RS and RO each set their text and banner color; any
                    // other code leaves the banner as it was.
                    if (statusValue.equalsIgnoreCase("N")) {
                        reportStatus.setText(getResources().getString(R.string.txt_new));
                        reportStatusLayout.setBackgroundColor(Color.parseColor("#f00000"));
                    } else if (statusValue.equalsIgnoreCase("IP")) {
                        reportStatus.setText(getResources().getString(R.string.txt_in_progress));
                        reportStatusLayout.setBackgroundColor(Color.parseColor("#f8ae0d"));
                    } else if (statusValue.equalsIgnoreCase("RS")) {
                        reportStatus.setText(getResources().getString(R.string.txt_resolved));
                        reportStatusLayout.setBackgroundColor(Color.parseColor("#31d912"));
                    } else if (statusValue.equalsIgnoreCase("RO")) {
                        reportStatus.setText(getResources().getString(R.string.txt_reopen));
                        reportStatusLayout.setBackgroundColor(Color.parseColor("#04b9f2"));
                    }

                    reportTitle.setText(CommonUtilities.encodeSecureValue(incidentName));

                    // HIGH and MEDIUM set their own color and text; any other value gets the third
                    // color, with text only for LOW, so "" shows a colored but empty label.
                    String priorityText = "";
                    int priorityColorInt = 0;
                    if (priorityValue.equalsIgnoreCase("HIGH")) {
                        priorityColorInt = Color.parseColor("#f00000");
                        priorityText = getResources().getString(R.string.txt_high_priority);
                    } else if (priorityValue.equalsIgnoreCase("MEDIUM")) {
                        priorityColorInt = Color.parseColor("#f8ae0d");
                        priorityText = getResources().getString(R.string.txt_medium_priority);
                    } else {
                        priorityColorInt = Color.parseColor("#31d912");
                        if (priorityValue.equalsIgnoreCase("LOW")) {
                            priorityText = getResources().getString(R.string.txt_low_priority);
                        }
                    }

                    priority.setTextColor(priorityColorInt);
                    priority.setText(priorityText);

                    String date = createdTime;

                    caseId.setText(caseIdValue);
                    location.setText(CommonUtilities.encodeSecureValue(locationValue));
                    reportedBy.setText(updateMarkedAs);
                    reportedDate.setText(CommonUtilities.formatDateTime(date));


                    // The reporter's remark and its label are shown only when it is neither "" nor
                    // "-"; otherwise they keep the visibility from the layout.
                    if (!remarkValue.equalsIgnoreCase("") && !remarkValue.equalsIgnoreCase("-")) {
                        remark.setText(CommonUtilities.encodeSecureValue(remarkValue));
                        remark.setVisibility(View.VISIBLE);
                        remarkLabel.setVisibility(View.VISIBLE);
                    }

                    // Rows are cleared first so a reload, such as after a status change, does not
                    // stack a second set of rows.
                    adminRemarkContainer.removeAllViews();
                    if (adminRemarks.size() > 0) {
                        // At most three remarks are listed: with 5 remarks rows 0, 1, 2 are built
                        // and row 2 loses its divider; with 2 remarks rows 0 and 1 are built and
                        // row 1 loses it.
                        if (adminRemarks.size() > 3) {
                            int start = 0;
                            int end = 3;
                            boolean lastChild = false;
                            for (int s = start; s < end; s++) {
                                if (s == (end - 1)) {
                                    lastChild = true;
                                } else {
                                    lastChild = false;
                                }
                                addAdminRemarkView(s, lastChild);
                            }
                        } else {
                            int end = adminRemarks.size();
                            boolean lastChild = false;
                            for (int s = 0; s < end; s++) {
                                if (s == (end - 1)) {
                                    lastChild = true;
                                } else {
                                    lastChild = false;
                                }
                                addAdminRemarkView(s, lastChild);
                            }
                        }
                        viewAllRemarksLayout.setVisibility(View.VISIBLE);
                        noAdminRemarkLayout.setVisibility(View.GONE);
                        adminRemarkContainer.setVisibility(View.VISIBLE);
                        // With remarks present the add button is hidden and the "view all" link is
                        // the way in; with none, the add button appears only when canEdit.
                        addRemarkButton.setVisibility(View.GONE);
                    } else {
                        adminRemarkContainer.setVisibility(View.GONE);
                        viewAllRemarksLayout.setVisibility(View.GONE);
                        noAdminRemarkLayout.setVisibility(View.VISIBLE);
                        if (canEdit) {
                            addRemarkButton.setVisibility(View.VISIBLE);
                        }
                    }

                    Log.d("ReportDetailFragmentNew", "progressupdatelist: " + progressUpdates);

                    // Unlike remarks, every progress update is added.
                    progressUpdateContainer.removeAllViews();
                    if (progressUpdates.size() > 0) {
                        int end = progressUpdates.size();
                        for (int s = 0; s < end; s++) {
                            addProgressUpdateView(s);
                        }
                        noProgressUpdateLayout.setVisibility(View.GONE);
                    } else {
                        noProgressUpdateLayout.setVisibility(View.VISIBLE);
                    }

                    // Resolved reports hide both add buttons: notification origins check the raw
                    // status "RS", other origins the type "RESOLVED".
                    if (fragmentFrom.equalsIgnoreCase("NotificationFragment") || fragmentFrom.equalsIgnoreCase("NotificationDialogActivity"))
                    {
                        if (statusValue.equalsIgnoreCase("RS")) {
                            addRemarkButton.setVisibility(View.GONE);
                            addUpdateButton.setVisibility(View.GONE);
                        }

                        if (reporterId.equalsIgnoreCase(userId)) {
                            isMyReport = true;
                        }
                    }
                    else
                    {
                        if (type.equalsIgnoreCase("RESOLVED"))
                        {
                            addRemarkButton.setVisibility(View.GONE);
                            addUpdateButton.setVisibility(View.GONE);
                        }

                    }
                }
            }
        }

        /**
         * The dialog is shown before setContentView because show builds the dialog's default
         * content, which would otherwise replace the custom loading layout.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            loadingIndicator.setCancelable(false);
            loadingIndicator.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingIndicator.show();
            loadingIndicator.setContentView(R.layout.loading_indicator_view);
        }
    }

    /**
     * Same network and device checks as loadReportDetail, then sends the new status code (IP, RS
     * or RO) for this report.
     */
    public void updateReportStatus(String status) {
        if (!CommonUtilities.isNetworkAvailable(getActivity()))
        {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
            return;
        }

        if (!CommonUtilities.isDeviceCompatible()) {
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            return;
        }

        new UpdateReportStatusTask(updateStatusAction, token, reportId, status).execute();
        CommonUtilities.pendingLogout = false;
    }

    /**
     * Sends the status change with updtReportStatus2; on success the page reloads and a broadcast
     * tells listeners that the report listing needs refreshing.
     */
    private class UpdateReportStatusTask extends AsyncTask<Void, Void, Void>
    {
        private final String action, token, status;
        private final int reportId;
        WebService webService = new WebService();

        UpdateReportStatusTask(String action, String token, int reportId, String status) {
            this.action = action;
            this.token = token;
            this.reportId = reportId;
            this.status = status;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iReportId", reportId);
            // sStatus is added to the shared requestParams alongside the common keys.
            requestParams.put("sStatus", status);
            requestParams.put("sRequestType", "GET");

            jsonResponseList = webService.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(jsonResponseList.get("success").toString());
            Log.d("RESPONSE", String.valueOf(jsonResponseList));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            loadingIndicator.dismiss();

            // The reload runs its own task with its own loading dialog once this one has been
            // dismissed above.
            if (isAdded()) {
                if (success) {
                    loadReportDetail();
                    getActivity().sendBroadcast(new Intent("com.ixririx.ipjh.refresh_report_listing"));
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            loadingIndicator.setCancelable(false);
            loadingIndicator.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingIndicator.show();
            loadingIndicator.setContentView(R.layout.loading_indicator_view);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(pendingRunnable);
    }

    /**
     * Below API 33, asks for WRITE_EXTERNAL_STORAGE before downloading: with a rationale due, a
     * custom dialog leads to the system request; if it was asked before and no rationale is due, a
     * dialog leads to app settings; otherwise the request is made directly. When already granted,
     * the download starts at once.
     */
    public void requestStoragePermission(final String file, final String type, String title) {

        // Any branch taken here ends by recording in preferences that the permission has been
        // asked for.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                //Show Information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView textPermission = new TextView(getActivity());
                textPermission.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                textPermission.setTextColor(getResources().getColor(R.color.common_text_color));
                textPermission.setTypeface(null, Typeface.BOLD);
                textPermission.setTextSize(18);
                textPermission.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(textPermission);

                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Acme Home storage and access information like photos on your phone and its SD card."));

                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // The fragment's requestPermissions is used so the result comes back to
                        // this fragment's onRequestPermissionsResult.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CALLBACK_CONSTANT);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();

            } else if (permissionPrefs.getBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
                //Previously Permission Request was cancelled with 'Dont Ask Again',
                // Redirect to Settings after showing Information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView textPermission = new TextView(getActivity());
                textPermission.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                textPermission.setTextColor(getResources().getColor(R.color.common_text_color));
                textPermission.setTypeface(null, Typeface.BOLD);
                textPermission.setTextSize(18);
                textPermission.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(textPermission);

                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets Acme Home storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));

                builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        // Started for result so onActivityResult can recheck the permission and
                        // resume the pending download when the user returns.
                        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();

            } else {
                //just request the permission
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CALLBACK_CONSTANT);
            }

            // commit writes synchronously, so the flag is on disk before the next tap reaches this
            // method.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            editor.commit();

        } else {
            //You already have the permission, just go ahead.
            downloadFile(file, type, title);   // Download File
            CommonUtilities.isModuleLoaded = true;
        }
    }

    /**
     * Handles only this fragment's storage request: a grant downloads the pending attachment, a
     * denial with a rationale due shows a retry dialog, and any other denial shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CALLBACK_CONSTANT) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadFile(pendingFile, pendingFileType, pendingFileTitle);   // Download File
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //Show Information about why you need the permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                TextView textPermission = new TextView(getActivity());
                textPermission.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                textPermission.setTextColor(getResources().getColor(R.color.common_text_color));
                textPermission.setTypeface(null, Typeface.BOLD);
                textPermission.setTextSize(18);
                textPermission.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(textPermission);

                builder.setMessage("This lets Acme Home store and access information like photos on your phone and its SD card.");

                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CALLBACK_CONSTANT);
                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();

            } else {
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Downloads an attachment into the public Downloads directory under its display name and opens
     * it; a file already present under that name is opened without downloading again.
     */
    private void downloadFile(String file, final String type, final String title) {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String path = downloadDir.getPath() + File.separator + title;
        final File documentFile = new File(path);
        // The display name is joined into the path, so it is checked after canonicalisation:
        // "report.pdf" stays inside Downloads and is accepted, while "../report.pdf" resolves to
        // the parent directory and is rejected.
        if (!isInsideDirectory(downloadDir, documentFile)) {
            Log.e("ERROR", "Error -> invalid file name: " + title);
            showOpenFailedDialog();
            return;
        }
        if (documentFile.exists()) {
            openFile(documentFile, type);
        } else {
            try {
                // Determinate dialog from 0 to 100 that the polling loop updates; it cannot be
                // cancelled, so it stays until the download succeeds, fails, pauses or throws.
                downloadDialog = new ProgressDialog(getActivity());
                downloadDialog.setTitle(getActivity().getResources().getString(R.string.txt_title_downloading));
                downloadDialog.setMessage(getActivity().getResources().getString(R.string.txt_document_downloading));
                downloadDialog.setIndeterminate(false);
                downloadDialog.setMax(100);
                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setCancelable(false);
                downloadDialog.show();

                downloadDialog.setProgress(0);

                // DownloadManager does the transfer; this worker thread only watches its status so
                // the UI thread is not blocked.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            boolean downloadRunning = true;

                            // The destination directory is created first so the DownloadManager
                            // request has a directory to write into.
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                            DownloadManager manager = (DownloadManager) getActivity().getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
                            // Spaces are escaped before parsing, so ".../a b.pdf" becomes
                            // ".../a%20b.pdf"; other characters are passed through unchanged.
                            Uri uri = Uri.parse(file.replace(" ", "%20"));

                            // The destination uses the same title as documentFile, so the file
                            // opened after success is the one this request wrote.
                            long downloadReference = manager.enqueue(new DownloadManager.Request(uri)
                                    .setTitle(title)
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED));

                            // Polls the DownloadManager row on this background thread until its
                            // status is successful, failed or paused. There is no delay between
                            // queries, and an exception also stops the loop.
                            while (downloadRunning) {
                                DownloadManager.Query query = new DownloadManager.Query();
                                query.setFilterById(downloadReference);

                                Cursor cursor = manager.query(query);
                                // The query is filtered by this download's id, so the first row is
                                // its row.
                                cursor.moveToFirst();

                                int bytesDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                int bytesTotal = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                // openFile runs on the UI thread as soon as the row reports
                                // success.
                                int downloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                                if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                                    downloadRunning = false;
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            downloadDialog.dismiss();
                                            openFile(documentFile, type);
                                        }
                                    });
                                } else if (downloadStatus == DownloadManager.STATUS_FAILED || downloadStatus == DownloadManager.STATUS_PAUSED) {
                                    downloadRunning = false;
                                    // Failed and paused both stop polling; the helper is told
                                    // whether it was a failure.
                                    CommonUtilities.endDownloadWait(getActivity(), downloadDialog, downloadStatus == DownloadManager.STATUS_FAILED);
                                }

                                // Multiplied as a long so large files cannot overflow: 30,000,000
                                // bytes times 100 is 3,000,000,000, past the int range, and e.g.
                                // 512 of 2048 bytes gives 25.
                                final int dlProgress = (int) ((bytesDownloaded * 100L) / bytesTotal);

                                // Update Progress
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        downloadDialog.setProgress(dlProgress);
                                    }
                                });

                                // The cursor is closed on every pass because each iteration opens
                                // a new query.
                                cursor.close();

                            }
                        } catch (Exception e) {
                            Log.e("ERROR", "Error -> " + e.getMessage());
                            handler.post(new Runnable() {
                                public void run() {
                                    downloadDialog.dismiss();
                                    if (isAdded()) {
                                        showOpenFailedDialog();
                                    }
                                }
                            });
                        }

                    }
                };
                thread.start();
            } catch (Exception e) {
                Log.e("ERROR", "Error -> " + e.getMessage());
            }
        }

    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing; the trailing separator
     * keeps "/x/Download" from matching "/x/DownloadOther/a", and an I/O error counts as outside.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * After returning from app settings, the pending download starts only if storage access is now
     * granted; otherwise nothing happens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PERMISSION_SETTING) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                downloadFile(pendingFile, pendingFileType, pendingFileTitle);    // Download
            }
        }
    }

    /**
     * Status menu for the report: only for staff or owners with canEdit, N offers in-progress and
     * resolved, IP and RO offer resolved, RS offers reopen; isCreator is only logged, and options
     * not set here keep their XML visibility.
     */
    private void showMoreOptionsDialog(String userType, boolean isCreator, String status) {
        View viewDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_report_more_options, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(viewDialog);
        builder.setCancelable(true);


        final Button inProgressBtn, resolvedBtn, reopenBtn;
        LinearLayout inProgressLayout, resolvedLayout, reopenLayout, dialogLayout, buttonLlayout;
        RelativeLayout buttonRLlayout;
        View viewDrawerGroupView3, viewDrawerGroupView4, viewDrawerGroupView5;

        inProgressLayout = viewDialog.findViewById(R.id.ll_in_progress);
        resolvedLayout = viewDialog.findViewById(R.id.ll_resolved);
        reopenLayout = viewDialog.findViewById(R.id.ll_reopen);
        dialogLayout = viewDialog.findViewById(R.id.layout_root);
        buttonRLlayout = viewDialog.findViewById(R.id.rl_buttons);
        buttonLlayout = viewDialog.findViewById(R.id.ll_buttons);

        inProgressBtn = viewDialog.findViewById(R.id.btn_in_progress);
        resolvedBtn = viewDialog.findViewById(R.id.btn_resolved);
        reopenBtn = viewDialog.findViewById(R.id.btn_reopen);

        viewDrawerGroupView3 = viewDialog.findViewById(R.id.viewDrawerGroupView3);
        viewDrawerGroupView4 = viewDialog.findViewById(R.id.viewDrawerGroupView4);
        viewDrawerGroupView5 = viewDialog.findViewById(R.id.viewDrawerGroupView5);

        Log.d("ReportDetailFragmentNew", "status: " + status + " iscreator: " + isCreator + " usertype: " + userType);

        try {
            // A null status (before the first load finishes) throws inside this try; the catch
            // logs it and the dialog is still shown with its XML defaults.
            switch (status) {
                case "N":
                    if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                        if (!canEdit) {
                            inProgressLayout.setVisibility(View.GONE);
                            resolvedLayout.setVisibility(View.GONE);
                        } else {
                            inProgressLayout.setVisibility(View.VISIBLE);
                            resolvedLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
               case "IP":
                    if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                        if (!canEdit) {
                            resolvedLayout.setVisibility(View.GONE);
                        } else {
                            resolvedLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case "RS":
                    if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                        if (!canEdit) {
                            reopenLayout.setVisibility(View.GONE);
                        } else {
                            reopenLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case "RO":
                    if (userType.equalsIgnoreCase("STAFF") || userType.equalsIgnoreCase("OWNER")) {
                        if (!canEdit) {
                            resolvedLayout.setVisibility(View.GONE);
                        } else {
                            resolvedLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                dialogLayout.setBackgroundResource(R.drawable.common_dialog);
                buttonRLlayout.setBackgroundResource(R.drawable.common_dialog);
                buttonLlayout.setBackgroundResource(R.drawable.common_dialog);

                // Backgrounds follow the visible options: two options get top and bottom shapes
                // with the separator hidden, a single option gets the full rounded shape.
                if (inProgressLayout.getVisibility() == View.VISIBLE && resolvedLayout.getVisibility() == View.VISIBLE) {
                    inProgressLayout.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                    inProgressBtn.setBackgroundResource(R.drawable.common_dialog_button_white_top);
                    resolvedLayout.setBackgroundResource(R.drawable.common_dialog_button_white);
                    resolvedBtn.setBackgroundResource(R.drawable.common_dialog_button_white);
                    viewDrawerGroupView4.setVisibility(View.GONE);
                } else if (resolvedLayout.getVisibility() == View.VISIBLE) {
                    resolvedLayout.setBackgroundResource(R.drawable.common_dialog);
                    resolvedBtn.setBackgroundResource(R.drawable.common_dialog);
                    viewDrawerGroupView4.setVisibility(View.GONE);

                } else if (reopenLayout.getVisibility() == View.VISIBLE) {
                    reopenLayout.setBackgroundResource(R.drawable.common_dialog);
                    reopenBtn.setBackgroundResource(R.drawable.common_dialog);
                    viewDrawerGroupView5.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            Log.e("ReportDetailFragmentNew", "" + e.getMessage());
        }

        // Stored in the shared field so the button listeners below can dismiss this dialog.
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Each option closes the menu and asks for confirmation before any request is sent.
        inProgressBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                showStatusConfirmDialog("inprogress");
            }
        });

        resolvedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                showStatusConfirmDialog("resolved");
            }
        });

        reopenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                showStatusConfirmDialog("reopen");
            }
        });
    }

    /**
     * Confirms a status change: "inprogress" maps to IP, "resolved" to RS and "reopen" to RO; an
     * unrecognised action leaves status as "" and the message text unset.
     */
    private void showStatusConfirmDialog(String action) {
        String status = "";
        View viewDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_button, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(viewDialog);
        builder.setCancelable(false);

        ImageView img_icon;
        TextView tv_msg;
        Button btn_positive;
        Button btn_negative;
        LinearLayout layout_root;

        img_icon = viewDialog.findViewById(R.id.img_icon);
        btn_negative = viewDialog.findViewById(R.id.btn_negative);
        btn_positive = viewDialog.findViewById(R.id.btn_positive);
        tv_msg = viewDialog.findViewById(R.id.tv_msg);
        layout_root = viewDialog.findViewById(R.id.layout_root);

        try {
            img_icon.setImageResource(R.drawable.icon_alert);
            btn_positive.setText(getResources().getString(R.string.txt_action_yes));
            btn_negative.setText(getResources().getString(R.string.txt_action_cancel));

            String sTitlePrompt;
            if (action.equalsIgnoreCase("inprogress")) {
                status = "IP";
                sTitlePrompt = getResources().getString(R.string.txt_confirm_inprogress_msg);
                tv_msg.setText(sTitlePrompt);
            } else if (action.equalsIgnoreCase("resolved")) {
                status = "RS";
                sTitlePrompt = getResources().getString(R.string.txt_confirm_resolved_msg);
                tv_msg.setText(sTitlePrompt);
            } else if (action.equalsIgnoreCase("reopen")) {
                status = "RO";
                sTitlePrompt = getResources().getString(R.string.txt_confirm_reopen_msg);
                tv_msg.setText(sTitlePrompt);
            }

        } catch (Exception e) {
            Log.e("ReportDetailFragmentNew", "" + e.getMessage());
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            btn_positive.setBackgroundResource(R.drawable.common_dialog_button_right);
            btn_negative.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // The code is copied into a final local because the click listener captures it; Yes sends
        // it through updateReportStatus, Cancel only closes the dialog.
        final String finalStatus = status;
        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                updateReportStatus(finalStatus);
            }
        });

        btn_negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Non-cancelable message that a file could not be opened; only its OK button closes it,
     * through the shared dialog field.
     */
    private void showOpenFailedDialog() {
        View viewDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(viewDialog);
        builder.setCancelable(false);

        ImageView img_icon;
        TextView tv_msg;
        Button btnOk;
        LinearLayout layout_root;

        layout_root = viewDialog.findViewById(R.id.layout_root);
        img_icon = viewDialog.findViewById(R.id.img_icon);
        btnOk = viewDialog.findViewById(R.id.btn_ok);
        tv_msg = viewDialog.findViewById(R.id.tv_msg);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout_root.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            img_icon.setImageResource(R.drawable.icon_alert);
            tv_msg.setText(getResources().getString(R.string.txt_file_failed_open_msg));

        } catch (Exception e) {
            Log.e("ReportDetailFragmentNew", "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

}
