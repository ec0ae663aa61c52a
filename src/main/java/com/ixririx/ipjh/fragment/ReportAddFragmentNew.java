/*
 * Collects an incident report (incident type, location, remark, share choice and up to five
 * attachments) and posts it through WebService. onCreate reads the session and seeds the spinner
 * placeholder; onCreateView binds views and starts background loads of incident types and, for
 * users who are not owner or staff, the unit number. Camera, video and picker results arrive in
 * onActivityResult and are appended to the attachments list that AttachmentAdapter shows and
 * edits. Submitting runs validateAndSubmit, then submitReport, which sends the report with the
 * first attachment and uploads the rest through uploadAttachment on the same background thread.
 * onSubmitFinished then shows the outcome; all tasks share the requestParams, response and success
 * fields.
 */
package com.ixririx.ipjh.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.ExifUtils;
import com.ixririx.ipjh.utils.FileUtilsPath;
import com.ixririx.ipjh.utils.ImageConvertUtils;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Deprecation warnings are suppressed for the whole class because it relies on AsyncTask,
 * Resources.getColor(int) and Html.fromHtml(String), all deprecated platform APIs.
 */
@SuppressWarnings("deprecation")
public class ReportAddFragmentNew extends Fragment {

    // LOGCAT TAG
    private static final String LOG_TAG = "ReportAddFragmentNew";
    // USER VALUES
    private String username;
    private String companyId;
    private String companyName;
    private String companyLogo;
    private String userType;
    private String userId;
    private String token;
    private String userPhoto;
    /**
     * True only when the session user type equals "Owner" or "Staff", ignoring case. It decides
     * which location fields are shown, whether submitting goes straight to the server or through
     * the share confirmation dialog, and which success message appears.
     */
    private boolean isOwnerOrStaff;
    // REQUEST PARAMETERS
    private String attachmentAction = "addReportAttachment";
    // DIALOGS
    private AlertDialog shareDialog;
    private AlertDialog submittedDialog;
    private AlertDialog errorDialog;
    /**
     * Created by showProgressDialog from submitReport.onPreExecute; onSubmitFinished only reacts
     * to a result while this dialog is still showing.
     */
    private AlertDialog progressDialog;
    // PROGRESS
    private TextView progressStatus;
    /**
     * Created with a maximum of 100 by showProgressDialog. submitReport and uploadAttachment set
     * it from doInBackground, moving through 10, then 50 or 20, then the per-upload values, and
     * finally 100.
     */
    private ProgressBar progressBar;
    // UI COMPONENT
    private ImageButton backButton;
    private Spinner incidentSpinner;
    private EditText incidentOtherEdit;
    private RadioGroup locationGroup;
    private RadioButton myUnitRadio;
    private EditText myUnitEdit;
    private RadioButton publicAreaRadio;
    private EditText publicAreaEdit;
    private EditText locationEdit;
    private EditText remarkEdit;
    private TextView remarkCount;
    private ImageView photoView;
    private LinearLayout addPhotoLayout;
    private ImageView addPhotoIcon;
    private Switch shareSwitch;
    private ImageButton addAttachmentButton;
    private Button submitButton;
    private RecyclerView attachmentList;
    private LinearLayout reportLayout;
    private NestedScrollView scrollView;
    // ADAPTERS
    ArrayAdapter<String> incidentAdapter;
    private RecyclerView.Adapter attachmentAdapter;
    // REQUEST
    RequestParams requestParams = new RequestParams();
    /**
     * Holds the last service result from whichever task ran most recently. Each task reads
     * "success" and "data" from it right after its own call.
     */
    HashMap<String, Object> response;
    Boolean success;
    JSONArray dataArray;
    // ATTACHMENT
    ArrayList<HashMap<String, String>> attachments = new ArrayList<>();
    // ITEMS
    private ArrayList<String> incidentNames = new ArrayList<>();
    /**
     * Kept index-aligned with incidentNames and therefore with the spinner. onCreate puts a "please
     * select" placeholder at index 0, so spinner position N maps to incidentList.get(N).
     */
    private ArrayList<HashMap<String, String>> incidentList = new ArrayList<>();
    // VARIABLES
    private String incidentName = "";
    /**
     * Set from the selected incidentList entry. The placeholder at position 0 has only a "name"
     * key, so choosing it makes this null, and the same holds for priority.
     */
    private String incidentId = "";
    private String priority = "";
    private String locationType = "";
    private String locationText = "";
    private String remark = "";
    private String photoFileName = "";
    /**
     * "Y" or "N", written by validateAndSubmit from the share switch. showSubmittedDialog reads it
     * to choose the message for owners and staff.
     */
    private String allowShare = "";
    /**
     * Filled from the submit response. When the data array has several entries, the last
     * "reportid" wins. It tags every extra attachment upload as iTypeId.
     */
    private int reportId;
    /**
     * Chooses image capture over video capture in takePhoto. showAddPhotoDialog sets it true only
     * around its takePhoto call and resets it right after.
     */
    private boolean isPhoto = false;
    /**
     * JPEG made by ImageConvertUtils when the picked file type needs conversion. uploadAttachment
     * deletes it and clears the field after a successful upload.
     */
    private File convertedImage;
    private String attachmentPath = "";
    private int counter = 0;
    /**
     * Capture timestamp in yyyyMMddHHmmss form. takePhoto uses it to name img_<time>.jpg, and
     * onActivityResult code 2 uses the same name to find that file again.
     */
    private String photoTime = "";
    private String fromFragment = "";
    /**
     * Taken from the FRAGMENT_FROM_ROOT argument. The submitted dialog's OK button passes it on to
     * TabReportFragment and compares it with "CommitteeHomeActivityBM" to decide whether that
     * transaction joins the back stack.
     */
    private String fromFragmentRoot = "";
    private Uri videoUri;

    // MARSHMALLOW PERMISSION VARIABLES
    String[] permissions = new String[]{Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Private preferences file "permissionStatus". A boolean keyed by the camera permission name
     * is written true after any permission path that did not find the permission granted. Later
     * denials without a rationale then lead to the app-settings dialog instead of a new request.
     */
    SharedPreferences permissionPrefs;

    boolean openedAppSettings = false;
    /**
     * Result of the most recent uploadAttachment call. submitReport reads it right after each
     * call, so calls must stay sequential.
     */
    Boolean uploadSuccess;
    // Set when a second or later attachment fails to upload after the report itself was saved.
    boolean attachmentsFailed = false;

    /**
     * Looks up the name of the back stack entry at entryIndex and pops up to and including the
     * entry with that name. With an empty back stack nothing happens; with entryIndex 0 the pop
     * reaches the oldest entry.
     */
    private void popBackStackTo(int entryIndex) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            String entryName = fragmentManager.getBackStackEntryAt(entryIndex).getName();
            fragmentManager.popBackStack(entryName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Asks non-owner/staff users to confirm their share choice before anything is sent. Cancel
     * only closes the dialog and leaves the form as filled in. Yes starts submitReport with the
     * values validateAndSubmit has just stored in the fields.
     */
    private void showShareConfirmDialog(boolean status) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_report_confirm, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(view);
        dialog.setCancelable(false);

        TextView confirmShareText = (TextView) view.findViewById(R.id.tv_confirm_share);
        Button yesButton = (Button) view.findViewById(R.id.btn_yes);
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        LinearLayout root = (LinearLayout) view.findViewById(R.id.layout_root);
        int msg;
        // The switch state picks the wording, so the user sees whether they are allowing or
        // refusing sharing before confirming.
        msg = status ? R.string.txt_report_allow_share : R.string.txt_report_disallow_share;

        confirmShareText.setText(getString(msg));
        // The rounded background drawables are applied only on Lollipop and later; older versions
        // keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setBackgroundResource(R.drawable.common_dialog);

            cancelButton.setBackgroundResource(R.drawable.common_dialog_button_left);
            yesButton.setBackgroundResource(R.drawable.common_dialog_button_right);

        }

        shareDialog = dialog.create();
        // A transparent window background lets the custom root background act as the dialog's
        // visible frame instead of the default window frame.
        shareDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        shareDialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDialog.dismiss();
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDialog.dismiss();

                // Empty string when no attachment was added, otherwise the path of the first
                // attachment in the list.
                String attFile = attachments.size() > 0 ? attachments.get(0).get("attachmentFile") : "";


                new submitReport(incidentId, incidentName, priority, locationType, locationText, remark, allowShare, attFile).execute();
            }

        });
    }

    /**
     * Waits 300 ms before showing the result, then shows the success dialog or the failure alert.
     * Nothing is shown when the progress dialog is no longer on screen, or the form was left.
     */
    private void onSubmitFinished(final Boolean success) {
        if (progressDialog != null && progressDialog.isShowing()) {

            // A 300 ms total with 100 ms ticks; onTick does nothing, so only onFinish matters.
            new CountDownTimer(300, 100) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    progressDialog.dismiss();
                    // The form may have been left during the wait; the result shows only on it.
                    if (!isAdded()) {
                        return;
                    }
                    if (success) {

                        showSubmittedDialog();
                        // The attachment error dialog is created after the success dialog, so it
                        // appears on top and reports that the report was saved while one or more
                        // later files failed.
                        if (attachmentsFailed) {
                            showUploadErrorDialog("ATT");
                        }

                    } else {
                        CommonUtilities.showMessageDialog(getActivity(), getActivity().getResources().getString(R.string.txt_fail_to_submit_report), false);
                    }
                }
            }.start();
            progressDialog.dismiss();
        }
    }

    /**
     * Builds the non-cancelable success dialog. Owners and staff see a message that follows
     * allowShare, while everyone else gets one fixed message. The "more" button and its spacer are
     * hidden, so the user leaves through OK, which clears the back stack and opens the report
     * tabs.
     */
    private void showSubmittedDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_report_submitted, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(view);
        dialog.setCancelable(false);

        TextView successDesc = (TextView) view.findViewById(R.id.tv_success_desc);
        Button okButton = (Button) view.findViewById(R.id.btn_ok);
        Space space = (Space) view.findViewById(R.id.space_btn);
        Button moreButton = (Button) view.findViewById(R.id.btn_more);
        LinearLayout root = (LinearLayout) view.findViewById(R.id.layout_root);

        int msg;
        if (isOwnerOrStaff) {
            msg = allowShare.equals("Y") ? R.string.txt_report_submitted_share_public : R.string.txt_report_submitted_not_share_public;
        } else {
            msg = R.string.txt_report_submitted_allow_share;
        }

        successDesc.setText(getString(msg));

        space.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        submittedDialog = dialog.create();
        submittedDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        submittedDialog.show();

        // Resets the form fields and photo state for another report without leaving this screen,
        // then closes the dialog.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                incidentSpinner.setSelection(0);
                incidentOtherEdit.setVisibility(View.GONE);
                incidentOtherEdit.setText("");
                myUnitRadio.setChecked(true);
                myUnitEdit.setVisibility(View.VISIBLE);
                publicAreaRadio.setChecked(false);
                publicAreaEdit.setVisibility(View.GONE);
                publicAreaEdit.setText("");
                remarkEdit.setText("");

                photoView.setImageBitmap(null);
                photoFileName = "";
                addPhotoLayout.setVisibility(View.VISIBLE);

                shareSwitch.setChecked(false);
                submittedDialog.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                submittedDialog.dismiss();

                // Clearing the back stack first keeps the finished form from being reachable with
                // Back once the tab screen replaces it.
                popBackStackTo(0);

                Fragment tabFragment = new TabReportFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                Bundle dashboard = new Bundle();
                dashboard.putString("FRAGMENT_FROM", fromFragmentRoot);
                tabFragment.setArguments(dashboard);

                Boolean isCommittee = fromFragmentRoot.equalsIgnoreCase("CommitteeHomeActivityBM");
                FragmentTransaction transaction = fm.beginTransaction()
                        .replace(R.id.frame_container, tabFragment);

                // From the committee root the tab screen replaces this one without a back stack
                // entry; from any other root the transaction is named "ReportAddFragmentNew" and
                // can be popped.
                if (!isCommittee) {
                    transaction = transaction.addToBackStack("ReportAddFragmentNew");
                }
                transaction.commit();
            }
        });

    }

    /**
     * Turns a picker or capture URI into a filesystem path, or null when none is found. External
     * storage documents are rebuilt from the document id; for example "primary:DCIM/a.jpg" gives
     * the storage root plus "/DCIM/a.jpg", and the volume part before the colon is dropped.
     * Download documents go to FileUtilsPath. Media documents become a query on the matching
     * MediaStore table. Other content URIs are queried directly for the DATA column, and file URIs
     * return their path.
     */
    @SuppressLint("NewApi")
    public static String getPathFromUri(Context context, Uri uri) {
        final boolean needToCheckUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        String selection = null;
        String[] selectionArgs = null;
        // Uri is different in versions after KITKAT (Android 4.4), we need to
        // deal with different Uris.
        if (needToCheckUri && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                return FileUtilsPath.getPathFromUri(context, uri);
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // The media document id has the form "type:rowId", for example "image:42". The
                // type picks the images, video or audio table, and the row id becomes the "_id=?"
                // selection argument.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[]{
                        split[1]
                };
            }
        }
        // Reached both by media documents rewritten above and by plain content URIs. For plain
        // content URIs selection stays null, so the query reads the first row of the URI itself.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {
                    MediaStore.Images.Media.DATA
            };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver()
                        .query(uri, projection, selection, selectionArgs, null);
                // Throws when the provider has no DATA column, and a null cursor throws here too.
                // Either way the catch below swallows it and the method returns null.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }


    /**
     * Shows a cancelable alert whose message depends on mode, compared ignoring case: "ANN" for an
     * announcement failure, "ATT" for an attachment failure. Any other mode leaves the layout's
     * default message text. It is also used to reject attachments over the size limit.
     */
    private void showUploadErrorDialog(String mode) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_common, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(view);
        dialog.setCancelable(true);

        ImageView appIcon = (ImageView) view.findViewById(R.id.img_icon);
        Button okButton = (Button) view.findViewById(R.id.btn_ok);
        TextView message = (TextView) view.findViewById(R.id.tv_msg);
        LinearLayout root = (LinearLayout) view.findViewById(R.id.layout_root);

        try {
            appIcon.setImageResource(R.drawable.icon_alert);
            if (mode.equalsIgnoreCase("ANN")) {
                String upLoadAnnouncementFailed = getResources().getString(R.string.txt_upload_announcement_failed_msg);
                message.setText(upLoadAnnouncementFailed);
            } else if (mode.equalsIgnoreCase("ATT")) {
                String upLoadAttachmentFailed = getResources().getString(R.string.txt_upload_attachment_failed_msg);
                message.setText(upLoadAttachmentFailed);
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "" + e.getMessage());
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        errorDialog = dialog.create();
        errorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        errorDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                errorDialog.dismiss();
            }
        });
    }

    /**
     * Builds the non-cancelable upload dialog and assigns progressStatus and progressBar.
     * uploadAttachment and submitReport write to those fields, so this method must run first, as
     * submitReport.onPreExecute does.
     */
    private void showProgressDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_common_progress2, null);

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(view);
        dialog.setCancelable(false);

        TextView warning = (TextView) view.findViewById(R.id.tv_progress_desc);
        warning.setText(getString(R.string.txt_upload_process_warning));

        progressStatus = (TextView) view.findViewById(R.id.tv_progress_status);
        progressStatus.setText(getText(R.string.txt_submitting_report));

        LinearLayout root = (LinearLayout) view.findViewById(R.id.ll_root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            root.setBackgroundResource(R.drawable.common_dialog);
        }

        progressBar = (ProgressBar) view.findViewById(R.id.pb_download);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        // The bar starts at 2 of 100 so a small sliver is visible before submitReport raises it to
        // 10.
        progressBar.setProgress(2);

        progressDialog = dialog.create();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
    }

    /**
     * Matches the authority of the platform downloads document provider; getPathFromUri uses it to
     * hand such URIs to FileUtilsPath.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Opens a system picker for any openable file with request code 1, handled in onActivityResult
     * like a gallery pick. It runs after storage permission is granted through request 102, or on
     * return from app settings with code 103.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);

        // Static flag in CommonUtilities marking that an external screen was opened; every launch
        // of a picker or camera in this class sets it.
        CommonUtilities.externalActivityLaunched = true;
    }

    /**
     * Offers take photo, take video, choose from gallery and cancel, matching the tapped item by
     * its localized text. Photo goes through takePhoto with isPhoto true. Video goes to
     * recordVideo, and gallery to chooseFromGallery.
     */
    private void showAddPhotoDialog() {
        final CharSequence[] items = {getResources().getString(R.string.txt_take_photo), getResources().getString(R.string.txt_take_video), getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    isPhoto = true;
                    takePhoto();
                    isPhoto = false;
                } else if (items[item].equals(getResources().getString(R.string.txt_take_video))) {
                    Log.d(LOG_TAG, "isPhoto: " + isPhoto);
                    recordVideo();
                } else if (items[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    chooseFromGallery();
                } else if (items[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", getActivity().MODE_PRIVATE);

        // READ USER SESSION
        SessionManager session = new SessionManager(getActivity());
        HashMap<String, String> user = session.getUserDetails();

        username = user.get("username");
        companyId = user.get("companyid");
        companyName = user.get("companyname");
        companyLogo = user.get("companylogo");
        userType = user.get("usertype");
        userId = user.get("userid");
        token = user.get("token");
        userPhoto = user.get("userphoto");

        // Compared ignoring case, so "owner" and "STAFF" also count; any other type keeps the
        // default false.
        if (userType.equalsIgnoreCase("Owner") || userType.equalsIgnoreCase("Staff")) {
            isOwnerOrStaff = true;
        }

        // Index 0 of incidentList is filled here, before getIncidents adds server entries starting
        // at index 1.
        HashMap<String, String> incident = new HashMap<>();
        incident.put("name", getResources().getString(R.string.txt_please_select));
        incidentList.add(incident);

        // Arguments are optional; without them both source fields stay "".
        Bundle bundle = getArguments();

        if (bundle != null) {
            fromFragment = bundle.getString("FRAGMENT_FROM");
            fromFragmentRoot = bundle.getString("FRAGMENT_FROM_ROOT");

            Log.d(LOG_TAG, "bundle: " + bundle);
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_report_add_new, container, false);

        // bindViews must run first because the setup calls that follow read the view fields it
        // assigns. setupViewsByRole then fixes the location layout and, for residents, starts the
        // unit lookup.
        bindViews(rootView);
        setupViewsByRole();
        setupIncidentSpinner();
        setupListeners();

        return rootView;
    }

    /**
     * Only request code 102, the storage request from the gallery and file picker paths, is
     * handled here; code 100 from the camera and video paths reaches the default branch and does
     * nothing. Granting 102 opens the file picker directly.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 102:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    openFilePicker();
                } else {

                    // A rationale is offered only after a plain denial. Its ALLOW button asks for
                    // storage again with code 102, which comes back to this method. A denial that
                    // suppresses further prompts gets only a toast.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        TextView customTitle = new TextView(getActivity());

                        customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                        customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                        customTitle.setTypeface(null, Typeface.BOLD);
                        customTitle.setTextSize(18);
                        customTitle.setPadding(60, 50, 0, 0);

                        alert.setCustomTitle(customTitle);
                        alert.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
                        alert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();

                                String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                requestPermissions(permission, 102);
                            }
                        });
                        alert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        alert.show();
                    } else {
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    // UPLOAD ATTACHMENT
    public void uploadAttachment(final String attachmentPath, final int reportId, final int index) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                progressStatus.setText(getResources().getString(R.string.txt_uploading_attachment_current_per_total)
                        .replace("[current]", String.valueOf(index + 1))
                        .replace("[total]", String.valueOf(attachments.size())));
            }
        });
        // CALL FILE WEBSERVICE UPLOAD
        WebService proADocAtt = new WebService();
        requestParams.put("sAction", attachmentAction);
        requestParams.put("sToken", token);
        requestParams.put("sRequestType", "POST");
        requestParams.put("sType", "REPORT");
        requestParams.put("iTypeId", reportId);


        if (!TextUtils.isEmpty(attachmentPath)) {
            try {

                Log.d("attachmentPath", attachmentPath);

                // Text after the last dot; a path without a dot yields the whole path, since
                // lastIndexOf returns -1 and the substring starts at 0.
                String fileType = attachmentPath.substring(attachmentPath.lastIndexOf('.') + 1);

                Log.d("attachmentFileFormat", fileType);

                String loggingMsg = "";

                // Types that ImageConvertUtils reports as needing conversion are uploaded as a
                // converted JPEG; all others go as the original file.
                if (ImageConvertUtils.needsConversion(fileType)) {
                    convertedImage = ImageConvertUtils.convertToJpeg(getActivity(), attachmentPath);
                    requestParams.put("attachment1", convertedImage);
                    loggingMsg = "AddAttachment: Converted jpeg file has uploaded";
                } else {
                    File attachmentFile = new File(attachmentPath);
                    requestParams.put("attachment1", attachmentFile);
                    loggingMsg = "AddAttachment: " + fileType + " file has uploaded";
                }

                Log.d(LOG_TAG, loggingMsg);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // CALL WEB SERVICE TO GET RESPONSE DATA
        Log.d(LOG_TAG, "uploading: " + attachmentPath);
        response = proADocAtt.invokeProjectService(requestParams);
        // Boolean.parseBoolean yields true only for the text "true" in any case; any other value
        // counts as failure.
        uploadSuccess = Boolean.parseBoolean(response.get("success").toString());

        Log.d("RESPONSE", String.valueOf(response));

        // Integer math that spreads uploads over 20 to 90. With three attachments, index 1 gives
        // 20 + 140/3 = 66 and index 2 gives 20 + 210/3 = 90. The last attachment always lands on
        // 90.
        int progress = 20 + ((index + 1) * 70 / attachments.size());

        Log.d(LOG_TAG, "upload response " + attachmentPath + ": " + response.toString() + ", progress: " + progress);

        progressBar.setProgress(progress);

        // The converted JPEG is deleted only after a successful upload.
        if (uploadSuccess) {
            if (convertedImage != null) {
                ImageConvertUtils.deleteConvertedFile(convertedImage);
                convertedImage = null;
                Log.d(LOG_TAG, "convertedAttachmentImage cleared");
            }

        } else {
            Log.e(LOG_TAG, "Upload attachment failed, Couldn't get any data from the url");
        }

    }

    /**
     * Only mode "Submit" does anything. The incident and location checks run in full, each setting
     * its own cancel flag and the view to focus. The outcome is chosen in order: field errors
     * (cancel1), then no location radio (cancel2), then no incident (cancel3). Since focusView is
     * whichever check wrote it last, an unselected incident combined with an empty location gives
     * cancel1 with focus on the location field, and the incident toast is not shown.
     */
    public void validateAndSubmit(String mode) {
        // SUBMIT
        if (mode.equals("Submit")) {

            String typedError = "Please insert..";

            // Reset errors.
            incidentOtherEdit.setError(null);
            myUnitEdit.setError(null);
            publicAreaEdit.setError(null);

            int position = incidentSpinner.getSelectedItemPosition();

            // Before getIncidents has filled the list there is nothing selected, so the type falls
            // back to "".
            String incidentType = incidentNames.size() > 0 ? incidentSpinner.getSelectedItem().toString() : "";

            boolean cancel1 = false;
            boolean cancel2 = false;
            boolean cancel3 = false;

            View focusView = null;

            // Position 0 is the placeholder and -1 means nothing selected; both count as no
            // incident chosen.
            if (position <= 0) {
                cancel3 = true;
                focusView = incidentSpinner;
            } else if (incidentType.equalsIgnoreCase("Others")) {
                // For "Others" the typed text replaces the incident name taken from the list,
                // while incidentId keeps the value of the selected "Others" entry.
                incidentName = incidentOtherEdit.getText().toString().trim();
                if (TextUtils.isEmpty(incidentName)) {
                    incidentOtherEdit.setError(getString(R.string.error_field_required));
                    focusView = incidentOtherEdit;
                    cancel1 = true;
                }
            }

            // Cleared on every attempt so values from an earlier failed attempt are not sent.
            locationType = "";
            locationText = "";

            // Owners and staff always report a public location from the single free-text field.
            if (isOwnerOrStaff) {
                locationType = "PUBLIC";
                locationText = locationEdit.getText().toString().trim();
                if (TextUtils.isEmpty(locationText)) {
                    locationEdit.setError(getString(R.string.txt_please_insert_location));
                    focusView = locationEdit;
                    cancel1 = true;
                }
            } else {
                // RadioGroup returns -1 when no button is checked.
                if (locationGroup.getCheckedRadioButtonId() == -1) {
                    cancel2 = true;
                    focusView = locationGroup;
                } else {
                    if (myUnitRadio.isChecked()) {
                        // my unit
                        locationType = "MYUNIT";
                        locationText = myUnitEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(locationText)) {
                            myUnitEdit.setError(getString(R.string.txt_please_insert_location));
                            focusView = myUnitEdit;
                            cancel1 = true;
                        }
                    } else if (publicAreaRadio.isChecked()) {
                        // public area
                        locationType = "PUBLIC";
                        locationText = publicAreaEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(locationText)) {
                            publicAreaEdit.setError(getString(R.string.txt_please_insert_location));
                            focusView = publicAreaEdit;
                            cancel1 = true;
                        }
                    }
                }
            }

            // The remark is optional and sent untrimmed.
            remark = remarkEdit.getText().toString();
            allowShare = shareSwitch.isChecked() ? "Y" : "N";

            if (!cancel1 && !cancel2 && !cancel3) {

                // Owners and staff submit at once; other users go through showShareConfirmDialog,
                // whose Yes button starts the same task with the same first-attachment path.
                if (isOwnerOrStaff) {
                    // Owner Or Staff - Directly submit report
                    String attFile = attachments.size() > 0 ? attachments.get(0).get("attachmentFile") : "";

                    new submitReport(incidentId, incidentName, priority, locationType, locationText, remark, allowShare, attFile).execute();
                } else {
                    // Allow share report to neighbourhood
                    showShareConfirmDialog(shareSwitch.isChecked());
                }


            } else if (cancel1) {
                // Form field with an error.
                focusView.requestFocus();
            } else if (cancel2) {
                focusView.requestFocusFromTouch();
                typedError = getActivity().getResources().getString(R.string.txt_please_insert_location);
                Toast.makeText(getActivity(), typedError, Toast.LENGTH_LONG).show();
            } else {
                focusView.requestFocusFromTouch();
                typedError = getActivity().getResources().getString(R.string.txt_please_select_incident_type);
                Toast.makeText(getActivity(), typedError, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Looks up every form view once and gives the attachment list a fixed-size, four-column grid.
     */
    public void bindViews(View rootView) {

        backButton = (ImageButton) rootView.findViewById(R.id.ib_navigate_back);
        incidentSpinner = (Spinner) rootView.findViewById(R.id.sp_incident);
        incidentOtherEdit = (EditText) rootView.findViewById(R.id.edt_incident);
        locationGroup = (RadioGroup) rootView.findViewById(R.id.rg_location);
        myUnitRadio = (RadioButton) rootView.findViewById(R.id.rb_location1);
        myUnitEdit = (EditText) rootView.findViewById(R.id.edt_my_unit);
        publicAreaRadio = (RadioButton) rootView.findViewById(R.id.rb_location2);
        publicAreaEdit = (EditText) rootView.findViewById(R.id.edt_public_area);
        locationEdit = (EditText) rootView.findViewById(R.id.edt_location);
        remarkEdit = (EditText) rootView.findViewById(R.id.edt_remark);
        remarkCount = (TextView) rootView.findViewById(R.id.tv_count_remark_char);
        photoView = (ImageView) rootView.findViewById(R.id.iv_photo);
        addPhotoLayout = (LinearLayout) rootView.findViewById(R.id.ll_add_photo);
        addPhotoIcon = (ImageView) rootView.findViewById(R.id.ib_add_photo);
        shareSwitch = (Switch) rootView.findViewById(R.id.sw_allow_share);
        addAttachmentButton = (ImageButton) rootView.findViewById(R.id.img_add_attachment);
        submitButton = (Button) rootView.findViewById(R.id.btn_submit);
        attachmentList = (RecyclerView) rootView.findViewById(R.id.rv_attachment);
        reportLayout = (LinearLayout) rootView.findViewById(R.id.ll_report);
        scrollView = (NestedScrollView) rootView.findViewById(R.id.sv_report);

        attachmentList.setHasFixedSize(true);
        RecyclerView.LayoutManager linearLayoutManager = new GridLayoutManager(getActivity(), 4);

        attachmentList.setLayoutManager(linearLayoutManager);
    }

    /**
     * Owners and staff get one free-text location and the neighbourhood share label. Everyone else
     * gets the my-unit/public-area radio group, and getUnitInfo prefills the unit field.
     */
    public void setupViewsByRole() {
        if (isOwnerOrStaff) {
            locationGroup.setVisibility(View.GONE);
            locationEdit.setVisibility(View.VISIBLE);
            shareSwitch.setText(getString(R.string.txt_share_neighbourhood));
        } else {
            locationGroup.setVisibility(View.VISIBLE);
            locationEdit.setVisibility(View.GONE);
            shareSwitch.setText(getString(R.string.btn_report_allow_share));

            CommonUtilities.executeAsyncTask(new getUnitInfo());
        }
    }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(), 0);
    }

    /**
     * Prepares an image or video capture intent that writes to img_<timestamp>.jpg in the external
     * storage root through the FileProvider authority. With permission it starts the camera with
     * code 2, handled in onActivityResult. Without it, it either requests permissions with code
     * 100, shows a rationale dialog or sends the user to app settings with code 101. Fresh install
     * trace: no rationale and no stored flag, so it requests and stores the flag; once prompts are
     * suppressed, the next tap finds the flag and offers app settings.
     */
    public void takePhoto() {
        Intent intent = null;

        if (isPhoto) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar calendar = Calendar.getInstance();
        photoTime = format.format(calendar.getTimeInMillis());

        Log.d(LOG_TAG, "photoTime : " + photoTime);

        File photo = new File(Environment.getExternalStorageDirectory(), "img_" + photoTime + ".jpg");

        //Camera Permission for capture image
        String deniedMsg = "You denied storage access";
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", photo));

        // From API 33 only the camera permission is checked; below it both camera and storage must
        // be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            int hasCameraPermission = ContextCompat.checkSelfPermission(getActivity(), permissions[0]);

            if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(intent, 2);
                CommonUtilities.externalActivityLaunched = true;
                CommonUtilities.externalActivityLaunched = true;
                return;

            } else if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {

                if (permissionPrefs.getBoolean(permissions[0], false)) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    TextView customTitle = new TextView(getActivity());

                    customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    customTitle.setTypeface(null, Typeface.BOLD);
                    customTitle.setTextSize(18);
                    customTitle.setPadding(60, 50, 0, 0);

                    alert.setCustomTitle(customTitle);
                    alert.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    alert.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            openedAppSettings = true;

                            Intent appSettengsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            appSettengsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));

                            startActivityForResult(appSettengsIntent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();

                        }
                    });
                    alert.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alert.show();
                } else {
                    requestPermissions(permissions, 100);
                }
            } else{
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    TextView customTitle = new TextView(getActivity());

                    customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    customTitle.setTypeface(null, Typeface.BOLD);
                    customTitle.setTextSize(18);
                    customTitle.setPadding(60, 50, 0, 0);

                    alert.setCustomTitle(customTitle);
                    alert.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                    alert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();

                            requestPermissions(permissions, 100);
                        }
                    });
                    alert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alert.show();
                }
            // Written after every path that did not find the permission granted, including the
            // first plain request, because the granted path has already returned.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0],true);
            editor.commit();

        } else {

            int hasCameraPermission = ContextCompat.checkSelfPermission(getActivity(), permissions[0]);
            int hasWriteStoragePermission = ContextCompat.checkSelfPermission(getActivity(), permissions[1]);

            if (hasCameraPermission == PackageManager.PERMISSION_GRANTED && hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(intent, 2);
                CommonUtilities.externalActivityLaunched = true;
                CommonUtilities.externalActivityLaunched = true;
                return;
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                if (permissionPrefs.getBoolean(permissions[0], false)) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    TextView customTitle = new TextView(getActivity());

                    customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    customTitle.setTypeface(null, Typeface.BOLD);
                    customTitle.setTextSize(18);
                    customTitle.setPadding(60, 50, 0, 0);

                    alert.setCustomTitle(customTitle);
                    alert.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    alert.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            openedAppSettings = true;

                            Intent appSettengsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            appSettengsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));

                            startActivityForResult(appSettengsIntent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();

                        }
                    });
                    alert.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alert.show();
                } else {
                    requestPermissions(permissions, 100);
                }
            } else {

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                TextView customTitle = new TextView(getActivity());

                customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                customTitle.setTypeface(null, Typeface.BOLD);
                customTitle.setTextSize(18);
                customTitle.setPadding(60, 50, 0, 0);

                alert.setCustomTitle(customTitle);

                // The dialog text and the toast shown on DENY depend on which of the two
                // permissions lacks a rationale.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    deniedMsg = "You denied storage access";
                    alert.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));

                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                    deniedMsg = "You denied camera access";
                    alert.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/>"));

                } else {
                    deniedMsg = "You denied camera and storage access";
                    alert.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                }
                // Copied to a final local so the anonymous DENY listener can capture it.
                final String s = deniedMsg;
                alert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();

                        requestPermissions(permissions, 100);

                    }
                });
                alert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                    }
                });
                alert.show();

            }
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Opens the picker with code 1 when allowed. Otherwise it shows a rationale dialog, an
     * app-settings dialog (code 103) or a plain storage request (code 102). Granted 102 results
     * come back through onRequestPermissionsResult, and return from settings through
     * onActivityResult; both end in openFilePicker.
     */
    public void chooseFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(getActivity(), permissions[1]);

        // Below API 33 the gallery is gated on storage; from API 33 on it opens without that check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 1);
            CommonUtilities.externalActivityLaunched = true;
            return;
        } else if( ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])){

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            TextView customTitle = new TextView(getActivity());

            customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
            customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
            customTitle.setTypeface(null, Typeface.BOLD);
            customTitle.setTextSize(18);
            customTitle.setPadding(60, 50, 0, 0);

            alert.setCustomTitle(customTitle);
            alert.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
            alert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    // Shadows the field with a storage-only array, so the 102 request asks for
                    // storage alone.
                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

                    requestPermissions(permissions, 102);
                }
            });
            alert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();

                    Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                }
            });
            alert.show();

        }else {
            // The flag checked here is keyed by the camera permission name, the same key takePhoto
            // and recordVideo write. A prompt from any of those paths therefore sends this path to
            // the app-settings dialog.
            if (permissionPrefs.getBoolean(permissions[0], false)) {

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                TextView customTitle = new TextView(getActivity());

                customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                customTitle.setTypeface(null, Typeface.BOLD);
                customTitle.setTextSize(18);
                customTitle.setPadding(60, 50, 0, 0);

                alert.setCustomTitle(customTitle);
                alert.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                alert.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();

                        Intent appSettengsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        appSettengsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));

                        startActivityForResult(appSettengsIntent, 103);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();

                    }
                });
                alert.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();

                    }
                });
                alert.show();
            } else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(permissions, 102);
            }
        }
        // Skipped on the granted path because that branch returns first.
        SharedPreferences.Editor editor = permissionPrefs.edit();
        editor.putBoolean(permissions[0], true);
        editor.commit();
    }

    /**
     * Starts video capture with EXTRA_VIDEO_QUALITY 1, the high-quality setting, and videoUri as
     * the output. It uses request code 1, so the result is resolved from data.getData() through
     * getPathFromUri, as a gallery pick is. The permission branches follow the same
     * settings-or-request pattern as takePhoto.
     */
    public void recordVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);

        String deniedMsg = "You denied storage access";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            int hasWriteStoragePermission = ContextCompat.checkSelfPermission(getActivity(), permissions[0]);

            if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(intent, 1);
                CommonUtilities.externalActivityLaunched = true;
                CommonUtilities.externalActivityLaunched = true;
                return;

            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                TextView customTitle = new TextView(getActivity());

                customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                customTitle.setTypeface(null, Typeface.BOLD);
                customTitle.setTextSize(18);
                customTitle.setPadding(60, 50, 0, 0);

                alert.setCustomTitle(customTitle);
                alert.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                alert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();

                        requestPermissions(permissions, 100);
                    }
                });
                alert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alert.show();

            } else if (permissionPrefs.getBoolean(permissions[0], false)) {

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                TextView customTitle = new TextView(getActivity());

                customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                customTitle.setTypeface(null, Typeface.BOLD);
                customTitle.setTextSize(18);
                customTitle.setPadding(60, 50, 0, 0);

                alert.setCustomTitle(customTitle);
                alert.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                alert.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        openedAppSettings = true;

                        Intent appSettengsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        appSettengsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));

                        startActivityForResult(appSettengsIntent, 101);
                        Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();

                    }
                });
                alert.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                    }
                });
                alert.show();
            } else {
                requestPermissions(permissions, 100);
            }
            // As in takePhoto, the flag is stored after every path that did not find the
            // permission granted.
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        } else {
            int hasCameraPermission = ContextCompat.checkSelfPermission(getActivity(), permissions[0]);
            int hasWriteStoragePermission = ContextCompat.checkSelfPermission(getActivity(), permissions[0]);

            if (hasCameraPermission == PackageManager.PERMISSION_GRANTED && hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {

                startActivityForResult(intent, 1);
                CommonUtilities.externalActivityLaunched = true;
                CommonUtilities.externalActivityLaunched = true;
                return;

            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                if (permissionPrefs.getBoolean(permissions[0], false)) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    TextView customTitle = new TextView(getActivity());

                    customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                    customTitle.setTypeface(null, Typeface.BOLD);
                    customTitle.setTextSize(18);
                    customTitle.setPadding(60, 50, 0, 0);

                    alert.setCustomTitle(customTitle);
                    alert.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    alert.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            openedAppSettings = true;

                            Intent appSettengsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            appSettengsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));

                            startActivityForResult(appSettengsIntent, 101);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();

                        }
                    });
                    alert.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alert.show();
                } else {
                    requestPermissions(permissions, 100);
                }
            } else {

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                TextView customTitle = new TextView(getActivity());

                customTitle.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                customTitle.setTextColor(getResources().getColor(R.color.common_text_color));
                customTitle.setTypeface(null, Typeface.BOLD);
                customTitle.setTextSize(18);
                customTitle.setPadding(60, 50, 0, 0);

                alert.setCustomTitle(customTitle);

                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    deniedMsg = "You denied storage access";
                    alert.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));

                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                    deniedMsg = "You denied camera access";
                    alert.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/>"));

                } else {
                    deniedMsg = "You denied camera and storage access";
                    alert.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                }
                final String s = deniedMsg;
                alert.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();

                        requestPermissions(permissions, 100);

                    }
                });
                alert.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                    }
                });
                alert.show();

            }
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(permissions[0],true);
            editor.commit();
        }
    }

    /**
     * Wires all form interaction. Each touch listener returns false so the touch still reaches
     * scrolling and child views after the keyboard is hidden.
     */
    public void setupListeners() {
        reportLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.hasFocus()) {
                    hideKeyboard(v);
                }
                return false;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops only the top back stack entry, leaving this form without submitting.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The radio click listeners only swap which location field is visible; validateAndSubmit
        // reads the checked state itself.
        myUnitRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myUnitEdit.setVisibility(View.VISIBLE);
                publicAreaEdit.setVisibility(View.GONE);
            }
        });

        publicAreaRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myUnitEdit.setVisibility(View.GONE);
                publicAreaEdit.setVisibility(View.VISIBLE);
                publicAreaEdit.requestFocus();
            }
        });

        incidentOtherEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        publicAreaEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        locationEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        remarkEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        remarkEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the running length, for example "12 of 1000 characters"; this counter does
                // not limit input.
                remarkCount.setText(String.valueOf(s.length()) + " of 1000 characters");
            }
        });

        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Caps the list at five attachments; at five or more a toast is shown instead of
                // the add dialog.
                if (attachments.size() >= 5) {

                    Toast.makeText(getActivity(), getResources().getString(R.string.txt_attachment_upload_alert_msg), Toast.LENGTH_SHORT).show();
                } else {

                    showAddPhotoDialog();
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSubmit("Submit"); //type Submit to call method of validation and submitting
            }
        });
    }


    /**
     * Starts getIncidents before the adapter is created. Its onPostExecute runs on the main thread
     * and so cannot run before this method returns and incidentAdapter exists.
     */
    public void setupIncidentSpinner() {

        // get incident list through webservice
        CommonUtilities.executeAsyncTask(new getIncidents());

        incidentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                ((TextView) parent.getChildAt(0)).setTextColor(Color.parseColor("#000000"));

                // Selecting "Others", compared ignoring case, reveals the free-text incident field
                // and focuses it; any other choice hides it.
                String incidentType = incidentSpinner.getSelectedItem().toString();
                if (incidentType.equalsIgnoreCase("Others")) {
                    incidentOtherEdit.setVisibility(View.VISIBLE);
                    incidentOtherEdit.requestFocus();
                } else {
                    incidentOtherEdit.setVisibility(View.GONE);
                }
                // Spinner positions index straight into incidentList, so position 2 reads the
                // second server entry.
                HashMap<String, String> incident = incidentList.get(position);
                incidentId = incident.get("id");
                incidentName = incident.get("name");
                priority = incident.get("priority");
            }

            public void onNothingSelected(AdapterView<?> parent) {
                incidentId = "";
            }
        });

        // Backed directly by incidentNames, so the entries getIncidents appends show up once it
        // calls notifyDataSetChanged.
        incidentAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, incidentNames) {
        };

        incidentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        incidentSpinner.setAdapter(incidentAdapter);
    }


    /**
     * Shows attachments in the grid. It keeps the very list it is given, which onActivityResult
     * passes as attachments, so removing a tile also removes that file from the submission and
     * frees a slot under the five-item cap.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

        private ArrayList<HashMap<String, String>> items = new ArrayList<>();

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView photoImage;
            public ImageView removeButton;
            public VideoView videoView;

            public ViewHolder(View view) {
                super(view);
                photoImage = (ImageView) view.findViewById(R.id.img_photo);
                removeButton = (ImageView) view.findViewById(R.id.img_remove);
                videoView = (VideoView) view.findViewById(R.id.vv_video);
            }
        }

        public AttachmentAdapter(ArrayList<HashMap<String, String>> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Chooses the preview by extension, ignoring case. "png" and "jpg" files are decoded,
         * rotated by EXIF and scaled to 100 by 120 pixels without keeping the aspect ratio. "avi",
         * "flv", "wmv", "mov" and "mp4" load into the VideoView at 100 ms so a frame shows.
         * Everything else, "jpeg" included, gets the generic resource icon.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            String attachmentType = items.get(position).get("attachmentType");
            String attachmentName = items.get(position).get("attachmentName");
            String attachmentId = items.get(position).get("attachmentId");
            String attachmentFile = items.get(position).get("attachmentFile");

            Log.d(LOG_TAG, "DOC: " + attachmentFile);

            if (attachmentType.equalsIgnoreCase("png") || attachmentType.equalsIgnoreCase("jpg")) {
                holder.photoImage.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.GONE);
                Bitmap photoBitmap = BitmapFactory.decodeFile(attachmentFile);
                photoBitmap = ExifUtils.rotateIfRequired(attachmentFile, photoBitmap);
                photoBitmap = Bitmap.createScaledBitmap(photoBitmap, 100, 120, true);
                holder.photoImage.setImageBitmap(photoBitmap);
            } else if (attachmentType.equalsIgnoreCase("avi")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri u = Uri.parse(attachmentFile);
                    holder.videoView.setVideoURI(u);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (attachmentType.equalsIgnoreCase("flv")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri u = Uri.parse(attachmentFile);
                    holder.videoView.setVideoURI(u);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (attachmentType.equalsIgnoreCase("wmv")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri u = Uri.parse(attachmentFile);
                    holder.videoView.setVideoURI(u);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (attachmentType.equalsIgnoreCase("mov")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri u = Uri.parse(attachmentFile);
                    holder.videoView.setVideoURI(u);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else if (attachmentType.equalsIgnoreCase("mp4")) {
                holder.photoImage.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);
                try {
                    Uri u = Uri.parse(attachmentFile);
                    holder.videoView.setVideoURI(u);
                    holder.videoView.seekTo(100);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            } else {
                holder.photoImage.setImageResource(R.drawable.resources_other);
            }

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's current position at click time, since the bound position
                    // goes stale after earlier removals; notifyDataSetChanged then rebinds every
                    // tile.
                    items.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_photo_video, parent, false);
            return new ViewHolder(v);
        }
    }

    /**
     * Loads incident types with action "getIncidents2" behind the shared loading dialog. A "please
     * select" entry goes to index 0 of incidentNames to pair with the placeholder onCreate put in
     * incidentList. The spinner refreshes only when the call succeeds, while the loading dialog is
     * dismissed either way.
     */
    private class getIncidents extends AsyncTask<Void, Void, Boolean> {

        String actionName = "getIncidents2";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showLoadingDialog(getActivity(),
                    getResources().getString(R.string.loading_progress));
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            requestParams = new RequestParams();

            requestParams.put("sAction", actionName);
            requestParams.put("sToken", token);

            WebService proADocAtt = new WebService();
            response = proADocAtt.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            if (success) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());

                    int i = 0;
                    int jsonLength = dataArray.length();

                    incidentNames.add(0, getResources().getString(R.string.txt_please_select));

                    // With three server entries, i runs 1 to 3 and reads array items 0 to 2,
                    // appending them after the placeholders at index 0.
                    for (i = 1; i < jsonLength + 1; i++) { // i=1 for skip please select in incident list, so need to + 1 again.
                        try {
                            JSONObject jsonObject = dataArray.getJSONObject(i - 1);

                            String id = jsonObject.getString("id");
                            String name = jsonObject.getString("name");
                            String incidentPriority = jsonObject.getString("priority");

                            HashMap<String, String> incidentMap = new HashMap<>();
                            incidentMap.put("id", id);
                            incidentMap.put("name", name);
                            incidentMap.put("priority", incidentPriority);

                            // Both lists get an entry only after all three fields have been read,
                            // so an item missing a key is skipped in both and the index alignment
                            // holds.
                            incidentList.add(incidentMap);
                            incidentNames.add(jsonObject.getString("name"));

                        } catch (JSONException e) {
                            Log.e(LOG_TAG, actionName + " Error:" + e);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, actionName + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e(LOG_TAG, "Webservice " + actionName + " returns null. Error: " + e);
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            CommonUtilities.dismissProgressDialog();
            if (result) {

                incidentAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Fetches the user's unit with action "getMyUnitNo" and writes it into the my-unit field. When
     * the data array has several entries the last "unit" wins. An empty array leaves unitNumber
     * "", which still replaces the field text on success.
     */
    private class getUnitInfo extends AsyncTask<Void, Void, Boolean> {

        String action = "getMyUnitNo";
        String unitNumber = "";

        @Override
        protected Boolean doInBackground(Void... arg0) {
            requestParams = new RequestParams();

            requestParams.put("sAction", action);
            requestParams.put("sToken", token);

            WebService proJson = new WebService();
            response = proJson.invokeProjectService(requestParams);

            success = Boolean.parseBoolean(response.get("success").toString());
            if (success) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());

                    int i = 0;
                    int jsonLength = dataArray.length();

                    for (i = 0; i < jsonLength; i++) {
                        try {
                            JSONObject jsonObject = dataArray.getJSONObject(i);
                            unitNumber = jsonObject.getString("unit");
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, action + " Error:" + e);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, action + " Error Occurred while parsing [Server's JSON response might be invalid]! e:" + e);
                } catch (NullPointerException e) {
                    Log.e(LOG_TAG, "Webservice " + action + " returns null. Error: " + e);
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                myUnitEdit.setText(unitNumber);
            }

        }
    }


    /**
     * Handles camera (2), picker and video (1) and code 3 results; nothing in this class starts a
     * request with code 3. Each accepted file is added to attachments with its extension, path and
     * name, and the grid adapter is rebuilt. Any exception, such as a null path, is caught and
     * only printed. Non-OK results reach only the 103 branch at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result Code -1 is RESULT_OK
        if (resultCode == Activity.RESULT_OK) {
            Log.d(LOG_TAG, "attachlist: " + attachments);
            Log.d(LOG_TAG, "photo Data: " + data);

            try {
                if (requestCode == 2) {

                    File folder = new File(Environment.getExternalStorageDirectory().toString());
                    Log.d(LOG_TAG, "file: " + folder);
                    // Searches the storage root for the file named with the stored capture time;
                    // when no match is found, folder still refers to the root itself.
                    for (File file1 : folder.listFiles()) {
                        if (file1.getName().equals("img_" + photoTime + ".jpg")) {
                            folder = file1;
                            break;
                        }

                    }

                    attachmentPath = folder.getAbsolutePath();
                    Log.d(LOG_TAG, "attachmentPath: " + attachmentPath);
                    File file = new File(attachmentPath);
                    // Integer division floors the size to whole MiB. 27,000,000 bytes gives 25 and
                    // is accepted, while 27,262,976 bytes, exactly 26 MiB, gives 26 and is
                    // rejected with the attachment error dialog.
                    Long fileSizeInMB = file.length() / 1048576;

                    HashMap map = new HashMap<String, String>();

                    if (fileSizeInMB > 25) {
                        showUploadErrorDialog("ATT");

                    } else {
                        Log.d(LOG_TAG, "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                        // The extension after the last dot becomes attachmentType, which
                        // AttachmentAdapter uses to choose the preview; the name is the text after
                        // the last slash.
                        map.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        map.put("attachmentFile", attachmentPath);
                        map.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                        attachments.add(map);
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentList.setAdapter(attachmentAdapter);
                    }
                } else if (requestCode == 1) {

                    Uri uri = data.getData();
                    // getPathFromUri may return null; new File(null) then throws, the catch below
                    // logs it and nothing is added.
                    attachmentPath = getPathFromUri(getActivity(), uri);
                    File file = new File(attachmentPath);
                    Long fileSizeInMB = file.length() / 1048576;

                    HashMap map = new HashMap<String, String>();

                    if (fileSizeInMB > 25) {
                        showUploadErrorDialog("ATT");

                    } else {
                        Log.d(LOG_TAG, "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));

                        map.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        map.put("attachmentFile", attachmentPath);
                        map.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                        attachments.add(map);
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentList.setAdapter(attachmentAdapter);
                    }
                } else if (requestCode == 3) {

                    Uri uri = data.getData();
                    attachmentPath = getPathFromUri(getActivity(), uri);
                    File file = new File(attachmentPath);
                    Long fileSizeInMB = file.length() / 1048576;

                    HashMap map = new HashMap<String, String>();

                    if (fileSizeInMB > 25) {
                        showUploadErrorDialog("ATT");
                    } else {
                        Log.d(LOG_TAG, "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));

                        map.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        map.put("attachmentFile", attachmentPath);
                        map.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));
                        attachments.add(map);
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentList.setAdapter(attachmentAdapter);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(LOG_TAG, "attachmentlist: " + attachments);
        } else if (requestCode == 103 && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            openFilePicker();
        }
    }

    /**
     * Sends the report with action "addReport3". Location and remark go through
     * CommonUtilities.transformSecureValue in the constructor. onPreExecute shows the progress
     * dialog. doInBackground posts the report with the first attachment, reads the new report id
     * and uploads the rest in order, and onPostExecute hands the result to onSubmitFinished.
     */
    private class submitReport extends AsyncTask<Void, Void, Boolean> {

        private final String action;
        private final String incidentId;
        private final String incidentName;
        private final String priority;
        private final String locationType;
        private final String location;
        private final String remark;
        private final String allowShare;
        private final String attachmentPath;
        WebService service = new WebService();

        submitReport(String incidentId, String incidentName, String priority, String locationType, String location, String remark, String allowShare, String attachmentPath) {
            action = "addReport3";
            this.incidentId = incidentId;
            this.incidentName = incidentName;
            this.priority = priority;
            this.locationType = locationType;
            this.location = CommonUtilities.transformSecureValue(location);
            this.remark = CommonUtilities.transformSecureValue(remark);
            this.allowShare = allowShare;
            this.attachmentPath = attachmentPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // add loading dialog
            showProgressDialog();
            // The dialog and bar come from showProgressDialog on the line above; doInBackground
            // writes to the bar, so that call must come first.
            progressBar.setProgress(10);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            requestParams = new RequestParams();

            requestParams.put("sRequestType", "POST");
            requestParams.put("sAction", action);
            requestParams.put("sToken", token);
            requestParams.put("iIncidentId", incidentId);
            requestParams.put("sIncident", incidentName);
            requestParams.put("sPriority", priority);
            requestParams.put("sLocationRemark", locationType);
            requestParams.put("sLocation", location);
            requestParams.put("sAllowShare", allowShare);
            // Defaults to empty so the key is always present; the first attachment, if any,
            // overwrites it below.
            requestParams.put("attachment1", "");

            // sRemark is left out when the transformed remark is empty.
            if (!remark.equals("")) {
                requestParams.put("sRemark", remark);
            }

            // Without attachments the bar steps 10, 50, 90, 100. With two attachments it steps 10,
            // 20, then 20 + 2*70/2 = 90 after the extra upload, then 100.
            if (attachments.isEmpty()) {
                progressBar.setProgress(50);
            } else {

                try {

                    // The first attachment goes with the report request; the loop below
                    // uploads the others.
                    String attachmentPath = attachments.get(0).get("attachmentFile");

                    Log.d("attachmentPath", attachmentPath);

                    String fileType = attachmentPath.substring(attachmentPath.lastIndexOf('.') + 1);

                    Log.d("attachmentFileFormat",fileType);

                    String loggingMsg = "";

                    if (ImageConvertUtils.needsConversion(fileType)) {
                        convertedImage = ImageConvertUtils.convertToJpeg(getActivity(), attachmentPath);
                        requestParams.put("attachment1", convertedImage);
                        loggingMsg = fileType + " file has uploaded";
                    } else {
                        File attachmentFile = new File(attachmentPath);
                        requestParams.put("attachment1", attachmentFile);

                        loggingMsg = fileType + " file has uploaded";
                    }

                    Log.d("addReport3TaskAtt", loggingMsg);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // sDescription carries the first attachment's "attachmentDesc" entry through the
                // same transform as location and remark.
                requestParams.put("sDescription", CommonUtilities.transformSecureValue(attachments.get(0).get("attachmentDesc")));
            }

            response = service.invokeProjectService(requestParams);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                try {
                    dataArray = new JSONArray(response.get("data").toString());

                    // read the new report id
                    for (int i = 0, count = dataArray.length(); i < count; i++) {
                        JSONObject jsonObject = dataArray.getJSONObject(i);
                        reportId = jsonObject.getInt("reportid");
                    }

                    // The upload loop starts at index 1 because index 0 went with the report
                    // request, so a single attachment needs no extra upload.
                    if (attachments.isEmpty()) {
                        progressBar.setProgress(90);
                    } else {
                        progressBar.setProgress(20);
                        attachmentsFailed = false;

                        for (int i = 1; i < attachments.size(); i++) {
                            String attPath = attachments.get(i).get("attachmentFile");

                            uploadAttachment(attPath, reportId, i);
                            // Any failed extra upload sets the flag, but the report result stays
                            // successful; onSubmitFinished then shows the success dialog followed
                            // by the attachment error.
                            if (!uploadSuccess) {
                                attachmentsFailed = true;
                            }

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(LOG_TAG, "Fail to catch json data. " );
                }

            } else {
                Log.e(LOG_TAG, "Couldn't get any data from the url");
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // When the fragment is no longer attached nothing more happens, so no progress update
            // or dialog is attempted.
            if (isAdded()) {

                progressBar.setProgress(100);
                onSubmitFinished(result);
            }
        }

    }
}
