/*
 * Lets a user add defect cases to an existing defect ticket, edit or delete the cases already
 * saved on it, and mark the ticket completed. Creating the view starts two server loads: the
 * ticket details, whose cases each become an expandable header view, and the defect types that
 * fill the spinners. Attachments for the new case, or for the saved case being edited, arrive
 * through onActivityResult, or through a broadcast for photos sent to the photo editor. Submitting
 * validates the form, then saves the case and uploads its files in one background task. The nested
 * tasks share the webRequest, response and requestSucceeded fields.
 */
package com.ixririx.ipjh.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.PhotoEditorActivity;
import com.ixririx.ipjh.adapter.DefectItemAttachmentAdapter;
import com.ixririx.ipjh.entity.Attachment;
import com.ixririx.ipjh.entity.DefectReport.Case;
import com.ixririx.ipjh.entity.DefectReport.DefectBroadcast;
import com.ixririx.ipjh.entity.DefectReport.DefectType;
import com.ixririx.ipjh.entity.DefectReport.ReportDetails;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.CustomWidget.CustomDialog.AppDialog;
import com.ixririx.ipjh.utils.ExifUtils;
import com.ixririx.ipjh.utils.FileUtilsPath;
import com.ixririx.ipjh.utils.ImageConvertUtils;
import com.ixririx.ipjh.utils.NetworkUtils;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Expects arguments holding ticket_id, fragment_from and fragment_from_root. onCreate reads the
 * bundle without a null check, so the fragment must be created with arguments. The ticket id keys
 * every server call made here, and fragment_from_root decides where a successful completion
 * navigates.
 */
public class DefectReportAddMoreItemFragment extends Fragment {

    /**
     * View references are filled in by bindViews from onCreateView and are null before that. The
     * network callbacks reach them only after an isAdded check.
     */
    private TextView toolbarTitle;
    private ImageButton toolbarBackButton;
    private ScrollView scrollView;
    private LinearLayout rootLayout;
    private ImageView ticketDetailsToggle;
    private LinearLayout ticketDetailsLayout;
    private TextView ticketIdTitle;
    private TextView ticketIdView;
    private TextView dateTimeView;
    private TextView reportedByView;
    private TextView relationshipView;
    private LinearLayout defectItemListParent;
    private TextView defectItemFormCount;
    private TextView locationCountView;
    private TextView remarkCountView;
    private ImageView clearFormButton;
    private ImageView formToggleButton;
    private LinearLayout formLayout;
    private Spinner defectTypeSpinner;
    private Spinner defectItemSpinner;
    private EditText remarkInput;
    private TextInputLayout remarkLayout;
    private EditText locationInput;
    private TextInputLayout locationLayout;
    private ImageButton addAttachmentButton;
    private RecyclerView attachmentRecyclerView;
    private Button submitButton;
    private Button addNewCaseButton;

    /**
     * Action names sent as sAction. Each task keeps the String it was given and compares it with
     * these fields using ==, which holds because this same reference is what the starter methods
     * pass in.
     */
    private String defectReportDetailAction = "getDefectReportDetail";
    private String defectTypeAction = "getDefectType";
    private String addDefectCaseAction = "addDefectCase";
    private String addDefectAttachmentAction = "addDefectAttachment";
    private String uploadAttachmentAction = "uploadAttachment";
    private String setDefectCompletedAction = "setDefectCompleted";

    /**
     * Private preferences holding one boolean keyed by the camera permission name. It is written
     * true each time a capture or pick finds a permission missing. So the first refusal leads to a
     * plain system request, and later refusals that offer no rationale lead to the app-settings
     * dialog.
     */
    private SharedPreferences permissionPrefs;

    /**
     * Session values copied in onCreate from SessionManager.getUserDetails. The token goes into
     * every request, and userType picks the wording of the success message.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";
    private String userType = "";
    private String unusedString = "";
    private String profileId;
    /**
     * Path of the file most recently captured, picked or delivered by the photo-editor broadcast.
     * openPhotoEditor, handleSelectedAttachment and the size checks all read it, so each result
     * path assigns it before calling them.
     */
    private String attachmentPath = "";

    /**
     * True while the ticket details block is hidden: the toggle hides the layout and sets this,
     * and the next tap shows the layout and clears it. formExpanded follows the same rule for the
     * new-case form.
     */
    private boolean ticketDetailsExpanded = false;
    private boolean formExpanded = false;
    /**
     * Set only for the duration of the launchCamera call made from the take-photo option.
     * launchCamera reads it at once to choose an image-capture intent over a video-capture one.
     */
    private boolean capturingPhoto = false;
    private boolean openedAppSettings = false;
    /**
     * Set before each reload that follows an add-another save, an edit or a delete. While it is
     * true, GetDefectTypeTask skips showing progressDialog. Once set, it stays set for the rest of
     * the fragment's life.
     */
    private boolean refreshing = false;
    /**
     * Chosen by the button that started the submit: true for add-new-case, false for submit. It
     * makes validation insist on a type and item. After a successful save, it chooses between
     * reloading for another case and completing the ticket.
     */
    private boolean addAnotherAfterSave = false;
    /**
     * Decides where a photo coming back from the editor goes. False adds it to newAttachments for
     * the unsaved case; true adds it to editAttachments for the saved case being edited. Each
     * camera or picker result sets it from its request code.
     */
    private boolean editingAttachment = false;

    private RecyclerView.LayoutManager layoutManager;
    /**
     * Adapter over newAttachments, created when the first attachment is added. Because it holds
     * that same list, later additions only need notifyDataSetChanged, and clearing just detaches
     * it.
     */
    private RecyclerView.Adapter attachmentAdapter;
    /**
     * Edit-mode state for the saved case whose form is open. startEditItem assigns this adapter,
     * editAddButton, editAttachments and removedAttachmentIds together, and resetItemForm drops
     * them. They are null until a first edit starts, so results under the 200-range request codes
     * need an edit form to be open.
     */
    private DefectItemAttachmentAdapter editAttachmentAdapter;
    private AlertDialog resultDialog;
    SessionManager sessionManager;
    /**
     * Shared by every task. Each doInBackground builds a new webRequest and overwrites response
     * and requestSucceeded, and the matching onPostExecute reads requestSucceeded later.
     * uploadAttachment adds its keys to the webRequest built by the calling task instead of
     * starting a fresh one.
     */
    RequestParams webRequest;
    HashMap<String, Object> response;
    Boolean requestSucceeded;
    /**
     * One flag per saved case, indexed like defectCases; true while that case's header is
     * collapsed. It is reallocated with defectCases on every report load.
     */
    boolean[] itemExpanded;
    private TextView[] itemViews;
    /**
     * Maps a saved case id to a JSONArray describing its attachments by id, type, name and link.
     * It is filled as the case views are built.
     */
    private HashMap<String, Object> galleryListInString = new HashMap<String, Object>();
    /**
     * Attachments for the case not yet saved. Each map has attachmentType (the file extension),
     * attachmentFile (the local path) and attachmentName. AddDefectCaseTask uploads each entry
     * once the case is created, and the add button is hidden once five entries exist.
     */
    private ArrayList<HashMap<String, String>> newAttachments = new ArrayList<HashMap<String, String>>();
    /**
     * Used only by GetDefectTypeTask; the other tasks use the loading dialog kept by
     * CommonUtilities.
     */
    private ProgressDialog progressDialog;
    /**
     * Cancel button of the saved case whose edit form is open. Opening another case's editor
     * clicks it to close the first one.
     */
    private Button pendingEditButton;
    private ImageButton editAddButton;
    /**
     * Working copy of the edited case's attachments. Entries whose id is "edit" are local files
     * added during this edit; the rest already exist on the server.
     */
    private ArrayList<Attachment> editAttachments;
    /**
     * Server ids of saved attachments removed during the current edit. EditDefectCaseTask deletes
     * them after the case itself is updated.
     */
    private ArrayList<String> removedAttachmentIds;
    /**
     * Defect types in server order. Spinner position p maps to element p - 1, because position 0
     * is the please-select entry. GetDefectTypeTask appends to this list, so it is cleared before
     * types are loaded again.
     */
    ArrayList<DefectType> defectTypes = new ArrayList<DefectType>();
    /**
     * Saved cases of the ticket, replaced by DisplayDefectItemListDetail on each report load; null
     * until the first load finishes.
     */
    private ArrayList<Case> defectCases;
    /**
     * Ids picked in the new-case spinners, empty while the please-select entry is shown. clearForm
     * uses them to decide which spinners need resetting.
     */
    private String selectedTypeId = "";
    private String selectedItemId = "";
    /**
     * Id of the case just created, read from the addDefectCase response and used as the owner id
     * of its uploads.
     */
    private String caseId = "";
    private AccountSettingManager accountSettings;
    private String fragmentFrom = "";
    private String ticketId = "";
    /**
     * Where the chain of screens began. A successful completion replaces the container with the
     * listing only when this is CommitteeHomeActivityBM.
     */
    private String fragmentFromRoot = "";
    private BroadcastReceiver imageReceiver;
    private Uri photoUri;
    /**
     * JPEG produced for the upload in progress when the source format needs conversion. It is
     * removed from disk and cleared after the server accepts the upload.
     */
    private File convertedImage;
    /**
     * Stamp in yyyyMMddHHmmss form, shared by launchCamera and onActivityResult. The capture is
     * saved as img_ followed by the stamp and .jpg, and is found again by that name.
     */
    private String photoTime = "";
    private int unusedCounter = 0;
    private int unusedIndex = 1;
    JSONArray defectTypesJson;
    /**
     * Header and cases of the ticket, replaced by each successful GetDefectReportDetailTask.
     */
    private ReportDetails reportDetails;

    /**
     * Index 0 is the camera permission and index 1 write-external-storage; the permission code
     * refers to them by index.
     */
    String[] requiredPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Shows the shared result dialog for a code. ATT means an attachment over the 25 MB limit, SUC
     * a completed ticket, FAIL a failed save or completion. Codes are compared ignoring case, and
     * any other code shows the layout's own icon and text.
     */
    private void showResultDialog(String result){
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(layout);
        builder.setCancelable(false);

        LinearLayout LL_root = layout.findViewById(R.id.layout_root);
        ImageView IV_icon = layout.findViewById(R.id.img_icon);
        Button B_ok = layout.findViewById(R.id.btn_ok);
        TextView TV_msg = layout.findViewById(R.id.tv_msg);

        // The rounded drawables are applied only on API 21 and above.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            LL_root.setBackgroundResource(R.drawable.common_dialog);
            B_ok.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // A failure here, such as a null userType reaching the SUC branch, is only logged. The
        // dialog is still created and shown with whatever the layout holds.
        try{
            String resultMsg;

            if(result.equalsIgnoreCase("ATT")){
                IV_icon.setImageResource(R.drawable.icon_alert);
                resultMsg = getResources().getString(R.string.txt_upload_attachment_failed_msg);
                TV_msg.setText(resultMsg);
            }else if(result.equalsIgnoreCase("SUC")){
                IV_icon.setImageResource(R.drawable.dialog_icon_thick);
                // Resident owners get the noted message; every other user type gets the
                // defect-report success message.
                resultMsg = userType.equalsIgnoreCase("RESIDENTOWNER") ? getResources().getString(R.string.txt_noted_message) : getResources().getString(R.string.txt_defect_report_success_msg);
                TV_msg.setText(resultMsg);
            }else if(result.equalsIgnoreCase("FAIL")){
                IV_icon.setImageResource(R.drawable.icon_alert);
                resultMsg = getResources().getString(R.string.txt_please_try_again);
                TV_msg.setText(resultMsg);
            }

        }catch(Exception e){
            Log.e("DefectReportAddMoreItemFragment", e.getMessage() + "");
        }

        resultDialog = builder.create();
        // A transparent window lets the layout's own background shape show instead of the default
        // dialog frame.
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resultDialog.show();

        B_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resultDialog.dismiss();

                // Only success navigates. FAIL and ATT just close the dialog and leave the user on
                // this screen to retry.
                if(result.equalsIgnoreCase("SUC")){

                    // Pops from the bottom entry upward, emptying the back stack before any new
                    // screen is placed.
                    popBackStackTo(0);

                    Fragment frag = new DefectReportListingFragment();

                    FragmentManager fm = getActivity().getSupportFragmentManager();

                    Bundle args = new Bundle();
                    args.putString("fragment_from", "DefectReportAddMoreItemFragment");
                    args.putString("FRAGMENT_FROM", fragmentFromRoot);

                    frag.setArguments(args);

                    // For any other origin the back stack is only popped and no new fragment is
                    // committed.
                    if(fragmentFromRoot != null && fragmentFromRoot.equalsIgnoreCase("CommitteeHomeActivityBM"))
                        fm.beginTransaction().replace(R.id.frame_container, frag).commit();
                }

            }
        });
    }

    /**
     * Pops the back-stack entry at index together with every entry above it, since
     * POP_BACK_STACK_INCLUSIVE includes the named entry. Index 0 clears the whole stack, and an
     * empty stack is left alone. A non-zero index must be below the entry count.
     */
    private void popBackStackTo(int index){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if(fm.getBackStackEntryCount() > 0)
            fm.popBackStack(fm.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Reads the session and the arguments, and registers the photo-editor receiver here rather
     * than in onCreateView. The receiver therefore lives from onCreate to onDestroy and survives
     * recreation of the view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(getActivity());
        permissionPrefs = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        HashMap<String, String> userdetail = sessionManager.getUserDetails();

        token = userdetail.get("token");
        userId = userdetail.get("userid");
        companyId = userdetail.get("companyid");
        userType = userdetail.get("usertype");
        profileId = userdetail.get("profileid");

        accountSettings = new AccountSettingManager(getActivity().getApplicationContext());

        Bundle bundle = getArguments();
        // getArguments is dereferenced directly, so a fragment created without arguments throws
        // here.
        ticketId = bundle.getString("ticket_id");
        fragmentFrom = bundle.getString("fragment_from");
        fragmentFromRoot = bundle.getString("fragment_from_root");

        Log.d("DefectReportAddMoreItemFragment", "bundle: " + bundle);

        // Receives the edited photo's path and files it as an attachment. It acts only on the
        // action compared below and reads the imagePath extra. handleSelectedAttachment then picks
        // the target list through editingAttachment.
        imageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("DefectReportAddMoreItemFragment", "received: " + intent.getAction());

                if(intent.getAction().equals("com.ixririx.ipjh.defect_report.get_attachment_path")){
                    attachmentPath = intent.getExtras().getString("imagePath");

                    Log.d("DefectReportAddMoreItemFragment", "image image 2 " + attachmentPath);

                    handleSelectedAttachment();
                }
            }
        };

        try{
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver. If
            // registration throws, the error is only printed, and edited photos never come back
            // into this fragment.
            ContextCompat.registerReceiver(getActivity(), imageReceiver, DefectBroadcast.createActionFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts a capture with request code 2 for the new case, or 202 for the case being edited,
     * once the needed permissions are granted. A missing permission leads to one of three
     * outcomes: a rationale dialog whose Allow button requests both permissions with code 100, a
     * direct system request the first time, or later a dialog offering app settings under code
     * 101.
     */
    public void launchCamera(boolean isEdit) {

        Intent intent = null;
        if(capturingPhoto)
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        else intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // The stamp has second resolution, so two captures started within the same second get the
        // same file name.
        photoTime = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTimeInMillis());

        Log.d("DefectReportAddMoreItemFragment", "photoTime : " + photoTime);

        // The captured photo is looked up again by this file name once the camera returns
        File file;
        // Android 10 and above use the app's own pictures directory, which needs no storage
        // permission; older versions use the external storage root. onActivityResult scans exactly
        // the same directory, so the two places must change together.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            file = new File(Objects.requireNonNull(getContext()).getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + photoTime + ".jpg");
        else file = new File(Environment.getExternalStorageDirectory(), "img_" + photoTime + ".jpg");

        // The camera app writes into a content URI from FileProvider. The authority must match the
        // provider the app declares, and getUriForFile throws if the file lies outside that
        // provider's configured paths.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", file));

        // API 33 and above check the camera permission only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                if(!isEdit) startActivityForResult(intent, 2);
                else startActivityForResult(intent, 202);

                CommonUtilities.externalActivityLaunched = true;
                CommonUtilities.externalActivityLaunched = true;
            } else {
                // A rationale is offered when the user has refused before without choosing not to
                // be asked again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0])) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                    TextView Title = new TextView(getActivity());
                    Title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    Title.setTextColor(getResources().getColor(R.color.common_text_color));
                    Title.setTypeface(null, Typeface.BOLD);
                    Title.setTextSize(18);
                    Title.setPadding(60, 50, 0, 0);
                    alertDialog.setCustomTitle(Title);

                    alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));

                    alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(requiredPermissions, 100);
                        }
                    });

                    alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialog.show();
                } else {
                    // The pref is false only until the first missing-permission case has been
                    // handled, so the first time the system dialog is shown directly.
                    if (permissionPrefs.getBoolean(requiredPermissions[0], false) == false) {
                        requestPermissions(requiredPermissions, 100);
                    }else {
                        // Reaching this branch means the permission was asked before and no
                        // rationale is offered, which the code treats as a lasting refusal. The
                        // dialog therefore sends the user to app settings instead of asking again.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                        TextView Title = new TextView(getActivity());
                        Title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                        Title.setTextColor(getResources().getColor(R.color.common_text_color));
                        Title.setTypeface(null, Typeface.BOLD);
                        Title.setTextSize(18);
                        Title.setPadding(60, 50, 0, 0);
                        alertDialog.setCustomTitle(Title);

                        alertDialog.setMessage(Html.fromHtml(
                                "<b>Camera</b><br/>" +
                                        "This lets you use your camera inside of i-PjH" +
                                        "<br/>" +
                                        "<b>Storage</b><br/>" +
                                        "This lets i-PjH storage and access information like photos on your phone and its SD card." +
                                        "<br/>" +
                                        "<br/>" +
                                        "To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."
                        ));

                        alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                openedAppSettings = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 101);
                                Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                            }
                        });
                        alertDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                            }
                        });

                        alertDialog.show();
                    }
                }
                // Written in every missing-permission path, so the next time with no rationale
                // shows the settings dialog instead of a system request.
                SharedPreferences.Editor editor = permissionPrefs.edit();
                editor.putBoolean(requiredPermissions[0], true);
                editor.commit();
            }
        } else {
            // Below API 33, both camera and storage must be granted before capturing.
            if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                if(!isEdit) startActivityForResult(intent, 2);
                else startActivityForResult(intent, 202);
                CommonUtilities.externalActivityLaunched = true;
                CommonUtilities.externalActivityLaunched = true;
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0]) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                    TextView Title = new TextView(getActivity());
                    Title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    Title.setTextColor(getResources().getColor(R.color.common_text_color));
                    Title.setTypeface(null, Typeface.BOLD);
                    Title.setTextSize(18);
                    Title.setPadding(60, 50, 0, 0);
                    alertDialog.setCustomTitle(Title);

                    // This branch runs when at least one permission still offers a rationale, and
                    // the message names the one that does. If the camera offers none, storage must
                    // be the one, and the other way round; when both do, both are named.
                    String message = "You denied camera and storage access";

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0])) {
                        alertDialog.setMessage(Html.fromHtml(
                                "<b>Storage</b><br/>" +
                                        "This lets i-PjH storage and access information like photos on your phone and its SD card."
                        ));

                        message = "You denied storage access";
                    } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])) {
                        alertDialog.setMessage(Html.fromHtml(
                                "<b>Camera</b><br/>" +
                                        "This lets you use your camera inside of i-PjH" +
                                        "<br/>"
                        ));

                        message = "You denied camera access";
                    } else {
                        alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>" +
                                "This lets you use your camera inside of i-PjH<br/>" +
                                "<b>Storage</b><br/>" +
                                "This lets i-PjH storage and access information like photos on your phone and its SD card."));

                        message = "You denied camera and storage access";
                    }

                    alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(requiredPermissions, 100);
                        }
                    });

                    // Copied into a final local because the anonymous listener can only capture
                    // effectively final variables, and message is reassigned above.
                    String finalMessage = message;
                    alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), finalMessage, Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialog.show();
                } else {
                    if (permissionPrefs.getBoolean(requiredPermissions[0], false) == false) {
                        requestPermissions(requiredPermissions, 100);
                    }else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                        TextView Title = new TextView(getActivity());
                        Title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                        Title.setTextColor(getResources().getColor(R.color.common_text_color));
                        Title.setTypeface(null, Typeface.BOLD);
                        Title.setTextSize(18);
                        Title.setPadding(60, 50, 0, 0);
                        alertDialog.setCustomTitle(Title);

                        alertDialog.setMessage(Html.fromHtml(
                                "<b>Camera</b><br/>" +
                                        "This lets you use your camera inside of i-PjH" +
                                        "<br/>" +
                                        "<b>Storage</b><br/>" +
                                        "This lets i-PjH storage and access information like photos on your phone and its SD card." +
                                        "<br/>" +
                                        "<br/>" +
                                        "To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."
                        ));

                        alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                openedAppSettings = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 101);
                                Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                            }
                        });
                        alertDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                            }
                        });

                        alertDialog.show();
                    }
                }
                SharedPreferences.Editor editor = permissionPrefs.edit();
                editor.putBoolean(requiredPermissions[0], true);
                editor.commit();
            }
        }
    }

    /**
     * Opens the photo editor on attachmentPath with startActivity, so no result reaches
     * onActivityResult. The only way a path comes back into this fragment afterwards is
     * imageReceiver, which files it into the list that editingAttachment, set before this call,
     * selects.
     */
    private void openPhotoEditor() {
        Intent intent = new Intent(getActivity(), PhotoEditorActivity.class);
        intent.putExtra("selectedImagePath",attachmentPath);
        startActivity(intent);
    }

    private void openMediaPicker(boolean isEdit) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        startActivityForResult(intent, isEdit ? 203 : 3);
        CommonUtilities.externalActivityLaunched = true;
    }

    /**
     * Picks a file of any type once storage access is settled: always allowed on API 33 and above,
     * otherwise only with write-storage granted. Missing storage is requested alone with code 102,
     * or 104 when editing, and the settings route uses 103 or 105. onRequestPermissionsResult and
     * onActivityResult map these codes back to openMediaPicker with the same edit flag.
     */
    public void openFilePicker(boolean isEdit) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, isEdit? 203 : 3);
            CommonUtilities.externalActivityLaunched = true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0])) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                TextView Title = new TextView(getActivity());
                Title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                Title.setTextColor(getResources().getColor(R.color.common_text_color));
                Title.setTypeface(null, Typeface.BOLD);
                Title.setTextSize(18);
                Title.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(Title);

                alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));

                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, isEdit? 104 : 102);
                    }
                });

                alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });

                alertDialog.show();
            } else {
                if (permissionPrefs.getBoolean(requiredPermissions[0], false) == false) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, isEdit? 104 :102);
                }else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                    TextView Title = new TextView(getActivity());
                    Title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    Title.setTextColor(getResources().getColor(R.color.common_text_color));
                    Title.setTypeface(null, Typeface.BOLD);
                    Title.setTextSize(18);
                    Title.setPadding(60, 50, 0, 0);
                    alertDialog.setCustomTitle(Title);

                    alertDialog.setMessage(Html.fromHtml(
                            "<b>Storage</b><br/>" +
                                    "This lets i-PjH storage and access information like photos on your phone and its SD card." +
                                    "<br/>" +
                                    "<br/>" +
                                    "To enable this, click App Settings below and activate Storage under the Permissions menu."
                    ));

                    alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, isEdit? 105 :103);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialog.show();
                }
            }
            SharedPreferences.Editor editor = permissionPrefs.edit();
            editor.putBoolean(requiredPermissions[0], true);
            editor.commit();
        }
    }
    /**
     * Records a video with EXTRA_VIDEO_QUALITY 1, the high-quality setting, under request code 1
     * for the new case or 201 when editing. onActivityResult takes the recording from the result
     * intent's data URI. Its permission handling repeats launchCamera's, including the shared
     * request code 100 and settings code 101.
     */
    public void openVideoCapture(boolean isEdit){
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                if(!isEdit) startActivityForResult(intent, 1);
                else startActivityForResult(intent, 201);
                CommonUtilities.externalActivityLaunched = true;
                CommonUtilities.externalActivityLaunched = true;
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0])) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                    TextView Title = new TextView(getActivity());
                    Title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    Title.setTextColor(getResources().getColor(R.color.common_text_color));
                    Title.setTypeface(null, Typeface.BOLD);
                    Title.setTextSize(18);
                    Title.setPadding(60, 50, 0, 0);
                    alertDialog.setCustomTitle(Title);

                    alertDialog.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));

                    alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(requiredPermissions, 100);
                        }
                    });

                    alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialog.show();
                } else {
                    if (permissionPrefs.getBoolean(requiredPermissions[0], false) == false) {
                        requestPermissions(requiredPermissions, 100);
                    }else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                        TextView Title = new TextView(getActivity());
                        Title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                        Title.setTextColor(getResources().getColor(R.color.common_text_color));
                        Title.setTypeface(null, Typeface.BOLD);
                        Title.setTextSize(18);
                        Title.setPadding(60, 50, 0, 0);
                        alertDialog.setCustomTitle(Title);

                        alertDialog.setMessage(Html.fromHtml(
                                "<b>Camera</b><br/>" +
                                        "This lets you use your camera inside of i-PjH" +
                                        "<br/>" +
                                        "<b>Storage</b><br/>" +
                                        "This lets i-PjH storage and access information like photos on your phone and its SD card." +
                                        "<br/>" +
                                        "<br/>" +
                                        "To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."
                        ));

                        alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                openedAppSettings = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 101);
                                Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                            }
                        });
                        alertDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                            }
                        });

                        alertDialog.show();
                    }
                }
                SharedPreferences.Editor editor = permissionPrefs.edit();
                editor.putBoolean(requiredPermissions[0], true);
                editor.commit();
            }
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
                if(!isEdit) startActivityForResult(intent, 1);
                else startActivityForResult(intent, 201);
                CommonUtilities.externalActivityLaunched = true;
                CommonUtilities.externalActivityLaunched = true;
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0]) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                    TextView Title = new TextView(getActivity());
                    Title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    Title.setTextColor(getResources().getColor(R.color.common_text_color));
                    Title.setTypeface(null, Typeface.BOLD);
                    Title.setTextSize(18);
                    Title.setPadding(60, 50, 0, 0);
                    alertDialog.setCustomTitle(Title);

                    String message = "You denied camera and storage access";

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[0])) {
                        alertDialog.setMessage(Html.fromHtml(
                                "<b>Storage</b><br/>" +
                                        "This lets i-PjH storage and access information like photos on your phone and its SD card."
                        ));

                        message = "You denied storage access";
                    } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), requiredPermissions[1])) {
                        alertDialog.setMessage(Html.fromHtml(
                                "<b>Camera</b><br/>" +
                                        "This lets you use your camera inside of i-PjH" +
                                        "<br/>"
                        ));

                        message = "You denied camera access";
                    } else {
                        alertDialog.setMessage(Html.fromHtml("<b>Camera</b><br/>" +
                                "This lets you use your camera inside of i-PjH<br/>" +
                                "<b>Storage</b><br/>" +
                                "This lets i-PjH storage and access information like photos on your phone and its SD card."));

                        message = "You denied camera and storage access";
                    }

                    alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(requiredPermissions, 100);
                        }
                    });

                    String finalMessage = message;
                    alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), finalMessage, Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialog.show();
                } else {
                    if (permissionPrefs.getBoolean(requiredPermissions[0], false) == false) {
                        requestPermissions(requiredPermissions, 100);
                    }else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                        TextView Title = new TextView(getActivity());
                        Title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                        Title.setTextColor(getResources().getColor(R.color.common_text_color));
                        Title.setTypeface(null, Typeface.BOLD);
                        Title.setTextSize(18);
                        Title.setPadding(60, 50, 0, 0);
                        alertDialog.setCustomTitle(Title);

                        alertDialog.setMessage(Html.fromHtml(
                                "<b>Camera</b><br/>" +
                                        "This lets you use your camera inside of i-PjH" +
                                        "<br/>" +
                                        "<b>Storage</b><br/>" +
                                        "This lets i-PjH storage and access information like photos on your phone and its SD card." +
                                        "<br/>" +
                                        "<br/>" +
                                        "To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."
                        ));

                        alertDialog.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                openedAppSettings = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 101);
                                Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                            }
                        });
                        alertDialog.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                            }
                        });

                        alertDialog.show();
                    }
                }
                SharedPreferences.Editor editor = permissionPrefs.edit();
                editor.putBoolean(requiredPermissions[0], true);
                editor.commit();
            }
        }
    }
    /**
     * Pairs with the registration in onCreate, so broadcasts stop reaching a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("DefectReportAddMoreItemFragment", "DESTROY");
        getActivity().unregisterReceiver(imageReceiver);
    }

    /**
     * bindViews must run before setupListeners, which attaches listeners to those fields and
     * starts the report and type loads. Each new view therefore reloads its data from the server.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_defect_report_add_more_item, container, false);
        bindViews(view);
        setupListeners();
        return view;
    }

    /**
     * Acts only on codes 102 and 104, the storage requests from openFilePicker. A grant opens the
     * image-and-video picker with the edit flag taken from the code. A refusal that still allows a
     * rationale explains and asks again with the same code; otherwise a toast reports the refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 102 || requestCode == 104) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openMediaPicker(requestCode == 104);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                TextView Title = new TextView(getActivity());
                Title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                Title.setTextColor(getResources().getColor(R.color.common_text_color));
                Title.setTypeface(null, Typeface.BOLD);
                Title.setTextSize(18);
                Title.setPadding(60, 50, 0, 0);
                alertDialog.setCustomTitle(Title);

                alertDialog.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");

                alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                    }
                });

                alertDialog.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });

                alertDialog.show();
            } else {
                Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Routes results by request code: 2 and 202 for a camera photo, 1 and 201 for a recorded
     * video, 3 and 203 for a picked file. The 200-range codes belong to the saved case being
     * edited. Every branch rejects files over 25 MB with the ATT dialog. Photos pass through the
     * photo editor, while videos are added at once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK){
            Log.d("DefectReportAddMoreItemFragment", "attachlist: " + newAttachments);
            Log.d("DefectReportAddMoreItemFragment", "photo Data: " + data);

            // The result intent is not used here. The photo is found by scanning launchCamera's
            // directory for the name built from photoTime. If no file matches, file stays the
            // directory, and its path becomes attachmentPath. A missing directory makes listFiles
            // return null, and the exception is caught and printed.
            if(requestCode == 2 || requestCode == 202){
                try {
                    File file;

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        file = new File(Objects.requireNonNull(getContext()).getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                    else file = new File(Environment.getExternalStorageDirectory().toString());

                    Log.d("DefectReportAddMoreItemFragment", "file: " + file);

                    for (File file1 : file.listFiles()) {
                        if (file1.getName().equals("img_"+photoTime + ".jpg")) {
                            file = file1;
                            break;
                        }
                    }

                    attachmentPath = file.getAbsolutePath();

                    Log.d("DefectReportAddMoreItemFragment", "attachmentPath: " + attachmentPath);

                    // Whole megabytes by integer division, so the check below rejects only results
                    // of 26 and up. For example, 27,000,000 bytes gives 25 and is accepted, while
                    // 27,262,976 bytes gives exactly 26 and is rejected.
                    Long fileSize = new File(attachmentPath).length() / (1024 * 1024);
                    HashMap<String, String> item = new HashMap<>();
                    String format = attachmentPath.substring(attachmentPath.lastIndexOf(".")+1);
                    String fileName = attachmentPath.substring(attachmentPath.lastIndexOf("/")+1);

                    if (fileSize > 25){
                        showResultDialog("ATT");
                    }else{
                        // The edit flag is set here because the edited photo comes back later
                        // through the broadcast, where only this field tells the two lists apart.
                        if(requestCode == 2) editingAttachment = false;
                        else editingAttachment = true;

                        openPhotoEditor();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }else if(requestCode == 1 || requestCode == 201) {
                try {
                    // FileUtilsPath turns the content URI into a local path, using one helper on
                    // API 30 and above and another below. The extension then serves as the
                    // attachment type. For example /x/clip.mp4 gives format mp4 and name clip.mp4;
                    // a path with no dot gives the whole path as its format.
                    Uri imageUri = data.getData();
                    attachmentPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? FileUtilsPath.copyUriToFile(getActivity(), imageUri, Environment.DIRECTORY_DOWNLOADS)
                            : FileUtilsPath.getPathFromUri(getActivity(), imageUri);

                    Long fileSize = new File(attachmentPath).length() / (1024 * 1024);

                    String format = attachmentPath.substring(attachmentPath.lastIndexOf(".")+1);
                    String fileName = attachmentPath.substring(attachmentPath.lastIndexOf("/")+1);

                    HashMap<String, String> item = new HashMap<>();

                    if (fileSize > 25){
                        showResultDialog("ATT");
                    }else if(requestCode == 1) {
                        Log.d("DefectReportAddMoreItemFragment", "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                        item.put("attachmentType", format);
                        item.put("attachmentFile", attachmentPath);
                        item.put("attachmentName", fileName);
                        newAttachments.add(item);

                        Log.d("DefectReportAddMoreItemFragment", "attachmentlist: " + newAttachments.size());

                        // Reaching five entries hides the add button; the remove button in
                        // AttachmentAdapter shows it again.
                        if (newAttachments.size() >= 5) {
                            addAttachmentButton.setVisibility(View.GONE);
                            attachmentAdapter.notifyDataSetChanged();
                        } else {
                            addAttachmentButton.setVisibility(View.VISIBLE);
                            // The adapter is built for the first attachment because clearForm and
                            // an add-another save detach the RecyclerView's adapter. For later
                            // entries, the existing adapter already wraps newAttachments.
                            if (newAttachments.size() == 1) {
                                attachmentAdapter = new AttachmentAdapter(newAttachments);
                                attachmentAdapter.notifyDataSetChanged();
                                attachmentRecyclerView.setAdapter(attachmentAdapter);
                            } else attachmentAdapter.notifyDataSetChanged();
                        }
                    }else{
                        // Id "edit" marks a local file added during this edit. EditDefectCaseTask
                        // uploads it, and removeEditAttachment does not schedule it for server
                        // deletion.
                        editAttachments.add(new Attachment("edit", fileName, attachmentPath, format));

                        if (editAttachments.size() >= 5)
                            editAddButton.setVisibility(View.GONE);

                        editAttachmentAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }else if(requestCode == 3 || requestCode == 203) {
                try {
                    Uri imageUri = data.getData();
                    attachmentPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? FileUtilsPath.copyUriToFile(getActivity(), imageUri, Environment.DIRECTORY_DOWNLOADS)
                            : FileUtilsPath.getPathFromUri(getActivity(), imageUri);

                    Long fileSize = new File(attachmentPath).length() / (1024 * 1024);
                    HashMap<String, String> item = new HashMap<>();
                    String format = attachmentPath.substring(attachmentPath.lastIndexOf(".")+1);
                    String fileName = attachmentPath.substring(attachmentPath.lastIndexOf("/")+1);

                    if (fileSize > 25){
                        showResultDialog("ATT");
                    }else if(requestCode == 3){
                        editingAttachment = false;

                        // New case: videos are added straight away, images go through the photo
                        // editor, and anything else is refused with a toast.
                        // CommonUtilities.isFileType classifies the path.
                        if(CommonUtilities.isFileType(attachmentPath, "video")) {
                            Log.d("DefectReportAddMoreItemFragment", "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                            item.put("attachmentType", format);
                            item.put("attachmentFile", attachmentPath);
                            item.put("attachmentName", fileName);
                            newAttachments.add(item);

                            Log.d("DefectReportAddMoreItemFragment", "attachmentlist: " + newAttachments.size());

                            if (newAttachments.size() >= 5) {
                                addAttachmentButton.setVisibility(View.GONE);
                                attachmentAdapter.notifyDataSetChanged();
                            } else {
                                addAttachmentButton.setVisibility(View.VISIBLE);
                                if (newAttachments.size() == 1) {
                                    attachmentAdapter = new AttachmentAdapter(newAttachments);
                                    attachmentAdapter.notifyDataSetChanged();
                                    attachmentRecyclerView.setAdapter(attachmentAdapter);
                                } else attachmentAdapter.notifyDataSetChanged();
                            }
                        }else if(!CommonUtilities.isFileType(attachmentPath, "image")){
                            Toast.makeText(getActivity(), "Unsuppported format.", Toast.LENGTH_SHORT ).show();
                        }else openPhotoEditor();
                    }else{
                        // Edit mode: videos are added straight away, and every non-video file is
                        // sent to the photo editor.
                        editingAttachment = true;

                        if(CommonUtilities.isFileType(attachmentPath, "video")) {
                            editAttachments.add(new Attachment("edit", fileName, attachmentPath, format));

                            if (editAttachments.size() >= 5)
                                editAddButton.setVisibility(View.GONE);

                            editAttachmentAdapter.notifyDataSetChanged();
                        }else openPhotoEditor();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            Log.d("DefectReportAddMoreItemFragment", "attachmentlist: " + newAttachments);
        }else if(requestCode == 103 || requestCode == 105){
            if (ContextCompat.checkSelfPermission(getActivity(), requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED)
                openMediaPicker(requestCode == 105);
        }
    }

    /**
     * Called from imageReceiver. It files attachmentPath into the new-case list or the edited
     * case's list, according to editingAttachment. Both lists hide their add button at five
     * entries. The first new-case entry creates the adapter and returns early, because attaching a
     * new adapter already draws the list.
     */
    private void handleSelectedAttachment(){
        HashMap<String, String> item = new HashMap<>();
        String format = attachmentPath.substring(attachmentPath.lastIndexOf(".")+1);
        String fileName = attachmentPath.substring(attachmentPath.lastIndexOf("/")+1);

        if(!editingAttachment){
            Log.d("DefectReportAddMoreItemFragment", "format: " + format);
            item.put("attachmentType", format);
            item.put("attachmentFile", attachmentPath);
            item.put("attachmentName", fileName);
            newAttachments.add(item);
            Log.d("DefectReportAddMoreItemFragment", "1attachmentlist: " + newAttachments.size());

            if(newAttachments.size() >= 5) {
                addAttachmentButton.setVisibility(View.GONE);
                attachmentAdapter.notifyDataSetChanged();
            }
            else{
                addAttachmentButton.setVisibility(View.VISIBLE);
                if(newAttachments.size() == 1){
                    attachmentAdapter = new AttachmentAdapter(newAttachments);
                    attachmentAdapter.notifyDataSetChanged();
                    attachmentRecyclerView.setAdapter(attachmentAdapter);
                    return;
                }
                attachmentAdapter.notifyDataSetChanged();
            }
        }else{
            editAttachments.add(new Attachment("edit", fileName, attachmentPath, format));

            if(editAttachments.size() >= 5) editAddButton.setVisibility(View.GONE);

            editAttachmentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts the report-detail and defect-type loads before wiring the listeners.
     * AsyncTask.execute runs background work on a serial executor, so the two requests run one
     * after the other.
     */
    public void setupListeners(){

        loadDefectReportDetail();
        loadDefectTypes();

        // Touching the scroll area or the root hides the keyboard. Returning false leaves the
        // event to the view, so scrolling still works.
        scrollView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                if(v.hasFocus()) hideKeyboard(v);

                return false;
            }
        });

        rootLayout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                if(v.hasFocus()) hideKeyboard(v);
                return false;
            }
        });

        clearFormButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                clearForm(v);
            }
        });

        remarkInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean hasFocus){
                if(!hasFocus) hideKeyboard(view);
            }
        });

        remarkInput.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                // The counter shows the current length followed by the resource suffix, so 12
                // typed characters give "12" plus that text. Any typing also reveals the clear
                // button, which clearForm, an add-another save and a saved edit hide again.
                remarkCountView.setText(String.valueOf(s.length()) + getResources().getString(R.string.txt_0_of_500_characters));
                if(clearFormButton.getVisibility() == View.GONE && s.length() > 0) clearFormButton.setVisibility(View.VISIBLE);
            }
            @Override
            public void afterTextChanged(Editable s){}
        });


        locationInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean hasFocus){
                if(!hasFocus) hideKeyboard(view);
            }
        });

        locationInput.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                locationCountView.setText(String.valueOf(s.length()) + getResources().getString(R.string.txt_0_of_100_characters));
                if(clearFormButton.getVisibility() == View.GONE && s.length() > 0) clearFormButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s){}
        });

        // Position 0 is the please-select entry, so position p maps to defectTypes[p - 1].
        // Choosing a type drops the old item adapter and rebuilds the item spinner for that type.
        // Going back to position 0 clears the type id and disables the item spinner.
        defectTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Log.d("DefectReportAddMoreItemFragment", "position: " + pos);
                if(pos > 0){
                    selectedTypeId = defectTypes.get(pos-1).getId();
                    Log.d("DefectReportAddMoreItemFragment", "selected_type_id: " + selectedTypeId);
                    defectItemSpinner.setAdapter(null);
                    defectItemSpinner.setEnabled(true);
                    if(clearFormButton.getVisibility() == View.GONE)
                        clearFormButton.setVisibility(View.VISIBLE);
                    populateItemSpinner(pos-1, defectItemSpinner);
                }else {
                    selectedTypeId = "";
                    defectItemSpinner.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        defectItemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // The item id comes from the type currently selected: type position 3 with item
                // position 1 reads defectTypes[2].getItems()[0].
                if(pos > 0) {
                    int p = defectTypeSpinner.getSelectedItemPosition()-1;

                    selectedItemId = defectTypes.get(p).getItems().get(pos-1).getId();

                    Log.d("DefectReportAddMoreItemFragment", "selected_item_id: " + selectedItemId);
                }else selectedItemId = "";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        toolbarBackButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        ticketDetailsToggle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if(!ticketDetailsExpanded) {
                    ticketDetailsLayout.setVisibility(View.GONE);
                    ticketDetailsToggle.setImageResource(R.drawable.icn_dot_horizontal);

                    ticketDetailsExpanded = true;
                    return;
                }

                ticketDetailsLayout.setVisibility(View.VISIBLE);
                ticketDetailsToggle.setImageResource(R.drawable.icn_dot_vertical);

                ticketDetailsExpanded = false;
            }
        });

        formToggleButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                if(!formExpanded) {
                    formLayout.setVisibility(View.GONE);
                    formToggleButton.setImageResource(R.drawable.icn_dot_horizontal);

                    formExpanded = true;
                    return;
                }

                formLayout.setVisibility(View.VISIBLE);
                formToggleButton.setImageResource(R.drawable.icn_dot_vertical);

                formExpanded = false;

            }
        });

        addAttachmentButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showAttachmentOptions(false);
            }
        });

        // Both buttons share onSubmitClicked. The flag set first changes the validation and
        // decides what happens after the save.
        submitButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                addAnotherAfterSave = false;
                onSubmitClicked(view);
            }
        });

        addNewCaseButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                addAnotherAfterSave = true;
                onSubmitClicked(view);
            }
        });
    }

    /**
     * Completes the ticket when a network is available and CommonUtilities.isDeviceCompatible
     * passes. If either check fails, it first closes any loading dialog, such as the one
     * AddDefectCaseTask leaves open when it calls this, and then shows the matching message.
     */
    public void setDefectCompleted(String ticketId, boolean toRefresh){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isDeviceCompatible()) {
                new SetDefectCompletedTask(setDefectCompletedAction, token, ticketId, toRefresh).execute();
                CommonUtilities.pendingLogout = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String text = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(
                        getActivity(), text, false
                );
            }

        }else{
            CommonUtilities.dismissProgressDialog();
            String text = getResources().getString(R.string.no_internet_connection);// No internet connection string
            CommonUtilities.showMessageDialog(
                    getActivity(), text, false
            );
        }
    }

    /**
     * Marks the ticket completed, then shows the SUC or FAIL result dialog. toRefresh decides
     * whether this task opens its own loading dialog. It is false when chained after
     * AddDefectCaseTask, whose dialog is still up and is closed here in onPostExecute.
     */
    private class SetDefectCompletedTask extends AsyncTask<Void, Void, Void>{

        private final String action;
        private final String token;
        private final String ticketId;
        private final boolean toRefresh;
        WebService webService = new WebService();

        SetDefectCompletedTask(String action, String token, String ticketId, boolean toRefresh){
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.toRefresh = toRefresh;
        }

        protected Void doInBackground(Void...urls){

            webRequest = new RequestParams();

            webRequest.put("sAction", action);
            webRequest.put("sToken", token);
            webRequest.put("iTicketId", ticketId);
            webRequest.put("sRequestType", "GET");

            //Get request json object
            response = webService.invokeProjectService(webRequest);
            requestSucceeded = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));


            return null;
        }


        /**
         * Closes whichever loading dialog is open, then reports the outcome only while the
         * fragment is still attached, since the dialog needs its activity.
         */
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if(isAdded()){
                if(requestSucceeded){
                    showResultDialog("SUC");
                    return;
                }
                showResultDialog("FAIL");
            }

        }

        protected void onPreExecute(){
            super.onPreExecute();

            if(toRefresh) CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Checks the new-case form and chooses an error, completing the ticket without a new case, or
     * saving a case. With add-new-case, or on a ticket with no saved cases, both a type and an
     * item are required.
     */
    private void onSubmitClicked(View view){
        hideKeyboard(view);

        final String remarkText = remarkInput.getText().toString();
        final String locationText = locationInput.getText().toString();
        final int defectTypePos = defectTypeSpinner.getSelectedItemPosition();
        final int defectItemPos = defectItemSpinner.getSelectedItemPosition();

        boolean isCancel = false;
        boolean hasEmptyField = false;
        // An untouched form with existing items only completes the report
        boolean completeOnly = false;
        View focusView = null;

        String msg = "";

        // With no type chosen, the form counts as untouched only when Submit was used, saved cases
        // exist, no item is chosen, both texts are empty and no attachment is queued. Any one of
        // these failing gives an error pointing at the type spinner.
        if(defectTypePos == 0){
            if(addAnotherAfterSave || defectCases.isEmpty() || defectItemPos > 0
                    || !TextUtils.isEmpty(locationText) || !TextUtils.isEmpty(remarkText)
                    || newAttachments.size() != 0){
                focusView = defectTypeSpinner;
                msg = getResources().getString(R.string.txt_please_select_defect_type);
                isCancel = true;
            }else completeOnly = true;
        }else if(defectItemPos == 0){
            // When a type is chosen (position above zero), the defectTypePos test holds, so a
            // missing item is an error whichever button was used.
            if(addAnotherAfterSave || defectCases.isEmpty() || defectTypePos > 0){
                focusView = defectItemSpinner;
                msg = getResources().getString(R.string.txt_please_select_defect_item);
                isCancel = true;
            }else completeOnly = true;
        }

        // The text checks run even after a spinner error, so both fields get their error text and
        // focusView ends on the last empty one. With everything empty, the toast names the type
        // while focus goes to the remark field.
        if(!completeOnly){
            if(TextUtils.isEmpty(locationText)){
                focusView = locationInput;
                locationInput.setError(getResources().getString(R.string.txt_please_insert_location));
                hasEmptyField = true;
            }

            if(TextUtils.isEmpty(remarkText)){
                focusView = remarkInput;
                remarkInput.setError(getResources().getString(R.string.txt_please_insert_remark));
                hasEmptyField = true;
            }
        }

        Log.d("DefectReportAddMoreItemFragment", "focus: " + focusView);

        // A spinner error takes precedence over empty fields. Only a form passing every check is
        // saved, using the ids held by the spinner listeners.
        if(isCancel){
            focusView.requestFocusFromTouch();
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }else if(hasEmptyField){
            focusView.requestFocusFromTouch();
        }else if(completeOnly){
            setDefectCompleted(ticketId, true);
        }else addDefectCase(ticketId, selectedTypeId, selectedItemId, remarkText, locationText);
    }

    /**
     * Uploads one file for a case and blocks the calling thread. AddDefectCaseTask calls it in the
     * background with type DEFECT_CASE, and EditDefectCaseTask with type CASE. It writes into the
     * webRequest that task built, so keys it does not overwrite stay in the upload request.
     * Failures are only logged and do not change the caller's result.
     */
    public void uploadAttachment(String ticketId, String type, String typeId, String attachmentPath){
        WebService webService = new WebService();

        webRequest.put("sAction", uploadAttachmentAction);
        webRequest.put("sToken", token);
        webRequest.put("sType", type);
        webRequest.put("iTicketId", ticketId);
        webRequest.put("iTypeId", typeId);
        webRequest.put("sRequestType", "POST");

        // An empty path sends the request without a file.
        if(!TextUtils.isEmpty(attachmentPath)) {
            try{
                Log.d("attachmentPath", attachmentPath);
                String attachmentFileFormat = attachmentPath.substring(attachmentPath.lastIndexOf('.')+1);
                Log.d("attachmentFileFormat", attachmentFileFormat);
                // When ImageConvertUtils.needsConversion accepts the extension, the file sent is
                // the JPEG from convertToJpeg, remembered in convertedImage; otherwise the
                // original file is sent. A FileNotFoundException is printed, and the request goes
                // out without the file.
                if(ImageConvertUtils.needsConversion(attachmentFileFormat)){
                    convertedImage = ImageConvertUtils.convertToJpeg(getActivity(), attachmentPath);
                    webRequest.put("attachment", convertedImage);
                    Log.d("DefectReportAddMoreItemFragment", "AddAttachment: Converted jpeg file has uploaded");
                }else{
                    webRequest.put("attachment", new File(attachmentPath));
                    Log.d("DefectReportAddMoreItemFragment", "AddAttachment: " + attachmentFileFormat + " file has uploaded");
                }
            }catch(FileNotFoundException e){
                e.printStackTrace();
            }
        }


        //Get request json object
        response = webService.invokeAttachmentService(webRequest);
        boolean uploaded = Boolean.parseBoolean(response.get("success").toString());

        Log.d("RESPONSE", String.valueOf(response));

        // The converted JPEG is deleted only after the server reports success.
        if(uploaded){
            if(convertedImage != null){
                ImageConvertUtils.deleteConvertedFile(convertedImage);
                convertedImage = null;
                Log.d("DefectReportAddMoreItemFragment", "convertedAddDefectReportImage cleared");
            }
        }else Log.e("DefectReportAddMoreItemFragment", "Couldn't get any data from the url");


    }

    /**
     * Deletes one saved attachment using its own RequestParams, so the shared request fields are
     * untouched. It blocks and is called during EditDefectCaseTask's background work. A failure is
     * only logged.
     */
    public void deleteAttachment(String attachmentId){
        WebService webService = new WebService();
        RequestParams params = new RequestParams();

        params.put("sAction", "deleteDefectAttachment");
        params.put("sToken", token);
        params.put("iTicketId", ticketId);
        params.put("iAttachmentId", attachmentId);

        HashMap<String, Object> result = webService.invokeProjectService(params);
        boolean success = Boolean.parseBoolean(result.get("success").toString());

        Log.d("RESPONSE", String.valueOf(result));

        if(!success) Log.e("DefectReportAddMoreItemFragment", "Couldn't get any data from the url");
    }

    /**
     * Starts AddDefectCaseTask with the form values under the same network and device checks as
     * setDefectCompleted.
     */
    public void addDefectCase(String ticketId, String typeId, String itemId, String remark, String location){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isDeviceCompatible()) {
                new AddDefectCaseTask(addDefectCaseAction, token, ticketId, typeId, itemId, remark, location).execute();
                CommonUtilities.pendingLogout = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String text = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(
                        getActivity(), text, false
                );
            }

        }else{
            CommonUtilities.dismissProgressDialog();
            String text = getResources().getString(R.string.no_internet_connection);// No internet connection string
            CommonUtilities.showMessageDialog(
                    getActivity(), text, false
            );
        }
    }

    /**
     * Creates the case, then uploads each queued attachment against the returned caseId, all in
     * one background run. requestSucceeded reflects only the case creation, not the uploads.
     */
    private class AddDefectCaseTask extends AsyncTask<Void, Void, Void>{

        private final String action;
        private final String token;
        private final String ticketId;
        private final String typeId;
        private final String itemId;
        private final String remark;
        private final String location;
        WebService webService = new WebService();

        AddDefectCaseTask(String action, String token, String ticketId, String typeId, String itemId, String remark, String location){
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
            this.typeId = typeId;
            this.itemId = itemId;
            // Remark and location pass through CommonUtilities.transformSecureValue on the calling
            // thread before they are sent.
            this.remark = CommonUtilities.transformSecureValue(remark);
            this.location = CommonUtilities.transformSecureValue(location);
        }

        protected Void doInBackground(Void...urls){

            webRequest = new RequestParams();

            webRequest.put("sAction", action);
            webRequest.put("sToken", token);
            webRequest.put("iTicketId", ticketId);
            webRequest.put("iTypeId", typeId);
            webRequest.put("iItemId", itemId);
            webRequest.put("sRemark", remark);
            webRequest.put("sLocation", location);
            webRequest.put("sRequestType", "GET");

            //Get request json object
            response = webService.invokeProjectService(webRequest);
            requestSucceeded = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if(requestSucceeded){


                try{
                    if(action == addDefectCaseAction){
                        JSONObject caseData = new JSONObject(response.get("data").toString());
                        // caseId is written to the fragment field here, off the main thread, and
                        // is used directly as the owner id for each upload that follows.
                        caseId = caseData.getString("caseId");

                        // Uploads run one at a time in list order. A failed upload is only logged
                        // by uploadAttachment, and the loop continues.
                        if(newAttachments.size()>0){
                            for(int i=0; i< newAttachments.size(); i++)
                            uploadAttachment(DefectReportAddMoreItemFragment.this.ticketId, "DEFECT_CASE", caseId, newAttachments.get(i).get("attachmentFile"));
                        }

                    }
                }catch(JSONException exc){
                    exc.printStackTrace();
                    Log.d("DefectReportAddMoreItemFragment", "Fail to catch json data. ");
                }
            }else{
                Log.e("DefectReportAddMoreItemFragment", "Couldn't get any data from the url");
            }


            return null;
        }


        protected void onPostExecute(Void result){
            super.onPostExecute(result);


            // A failed save leaves the form filled in, closes the progress dialog from
            // onPreExecute and shows the failure dialog.
            if(isAdded() && requestSucceeded) {
                // Add new case: clears the form and every list, then reloads the ticket and the
                // types so the new case appears and the form counter advances. Types are cleared
                // because GetDefectTypeTask appends to its list.
                if(addAnotherAfterSave){
                    CommonUtilities.dismissProgressDialog();
                    addAttachmentButton.setVisibility(View.VISIBLE);
                    attachmentRecyclerView.setAdapter(null);

                    // Detaching the spinner adapters leaves them empty until GetDefectTypeTask
                    // fills the type spinner again.
                    defectTypeSpinner.setAdapter(null);
                    defectItemSpinner.setAdapter(null);
                    defectItemSpinner.setEnabled(false);

                    remarkInput.setText("");
                    locationInput.setText("");
                    newAttachments.clear();
                    defectCases.clear();
                    defectTypes.clear();

                    selectedTypeId = "";
                    selectedItemId = "";

                    clearFormButton.setVisibility(View.GONE);

                    // The case views are about to be rebuilt, so a remembered cancel button would
                    // belong to a discarded view.
                    pendingEditButton = null;

                    refreshing = true;
                    loadDefectReportDetail();
                    loadDefectTypes();
                }else{
                    // Submit: chains the completion with toRefresh false, so the loading dialog
                    // opened in onPreExecute stays up until SetDefectCompletedTask finishes.
                    setDefectCompleted(DefectReportAddMoreItemFragment.this.ticketId, false);
                }
            }else{
                CommonUtilities.dismissProgressDialog();
                if(isAdded()) showResultDialog("FAIL");
            }

        }

        protected void onPreExecute(){
            super.onPreExecute();
            // This dialog stays open through a chained completion and is closed by whichever
            // callback ends the flow.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Resets the new-case form only. A spinner is reset only when it holds a selection, and
     * setting the type to position 0 also makes its listener clear the type id and disable the
     * item spinner. Queued attachments are discarded, and the add button is shown again.
     */
    private void clearForm(View view){

        if(!TextUtils.isEmpty(selectedTypeId)){
            try{
                defectTypeSpinner.setSelection(0);
            } catch (Exception e){
                Log.d("DefectReportAddMoreItemFragment", "exception", e);
            }
        }

        if(!TextUtils.isEmpty(selectedItemId)){
            try{
                defectItemSpinner.setSelection(0);
            } catch (Exception e){
                Log.d("DefectReportAddMoreItemFragment", "exception", e);
            }
        }

        locationInput.setText(null);
        remarkInput.setText(null);

        try{
            attachmentRecyclerView.setAdapter(null);
            newAttachments.clear();
        } catch (Exception e){
            Log.d("DefectReportAddMoreItemFragment", "exception", e);
        }

        addAttachmentButton.setVisibility(View.VISIBLE);

        clearFormButton.setVisibility(View.GONE);
    }

    /**
     * Offers photo, video, gallery or cancel. Choices are matched by their displayed string, so
     * the four resource texts must stay distinct. isEdit selects the request codes for the case
     * being edited instead of the new case.
     */
    private void showAttachmentOptions(boolean isEdit) {
        final CharSequence[] options = {
                getResources().getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_take_video),
                getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.txt_add_photo));

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getResources().getString(R.string.txt_take_photo))) {
                    // launchCamera reads capturingPhoto synchronously, so resetting it right after
                    // the call does not affect the intent already built.
                    capturingPhoto = true;
                    launchCamera(isEdit);
                    capturingPhoto = false;
                } else if (options[item].equals(getResources().getString(R.string.txt_take_video))) {
                    Log.d("DefectReportAddMoreItemFragment", "isPhoto: " + capturingPhoto);
                    openVideoCapture(isEdit);
                } else if (options[item].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
                    openFilePicker(isEdit);
                } else if (options[item].equals(getResources().getString(R.string.txt_action_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Starts GetDefectReportDetailTask, which in turn rebuilds the saved-case views. If a check
     * fails, it closes any open loading dialog and shows the message.
     */
    public void loadDefectReportDetail(){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isDeviceCompatible()) {
                new GetDefectReportDetailTask(defectReportDetailAction, token, ticketId).execute();
                CommonUtilities.pendingLogout = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String text = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(
                        getActivity(), text, false
                );
            }

        }else{
            CommonUtilities.dismissProgressDialog();
            String text = getResources().getString(R.string.no_internet_connection);// No internet connection string
            CommonUtilities.showMessageDialog(
                    getActivity(), text, false
            );
        }
    }

    /**
     * Fetches the ticket, fills the header fields and hands the cases to
     * DisplayDefectItemListDetail.
     */
    private class GetDefectReportDetailTask extends AsyncTask<Void, Void, Void>{

        private final String action;
        private final String token;
        private final String ticketId;
        WebService webService = new WebService();

        GetDefectReportDetailTask(String action, String token, String ticketId){
            this.action = action;
            this.token = token;
            this.ticketId = ticketId;
        }

        protected Void doInBackground(Void...urls){

            webRequest = new RequestParams();

            webRequest.put("sAction", action);
            webRequest.put("sToken", token);
            webRequest.put("iTicketId", ticketId);
            webRequest.put("sRequestType", "GET");

            //Get request json object
            response = webService.invokeProjectService(webRequest);
            // reportDetails is replaced only when the data parses, so a JSON error leaves the
            // previous value for onPostExecute.
            requestSucceeded = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if(requestSucceeded){


                try{
                    if(action == defectReportDetailAction){
                        JSONObject defectReport = new JSONObject(response.get("data").toString());
                        reportDetails = new ReportDetails(defectReport);
                    }

                }catch(JSONException exc){
                    exc.printStackTrace();
                    Log.d("DefectReportAddMoreItemFragment", "Fail to catch json data. ");
                }
            }else{
                Log.e("DefectReportAddMoreItemFragment", "Couldn't get any data from the url");
            }


            return null;
        }


        /**
         * The loading dialog is closed first, whatever the outcome. On success with the fragment
         * attached, the header is filled and the case list is rebuilt.
         */
        protected void onPostExecute(Void result){
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();

            if(isAdded() && requestSucceeded){

                // The ticket-number row is hidden entirely when the server gives no number.
                if(reportDetails.getTicketNo() != null && !reportDetails.getTicketNo().isEmpty()){
                    ticketIdView.setVisibility(View.VISIBLE);
                    ticketIdTitle.setVisibility(View.VISIBLE);

                    ticketIdView.setText(reportDetails.getTicketNo());
                }else {
                    ticketIdView.setVisibility(View.GONE);
                    ticketIdTitle.setVisibility(View.GONE);
                }
                dateTimeView.setText(reportDetails.getCreatedTime());
                reportedByView.setText(reportDetails.getName());

                String r = "";

                // Relationship codes map to localized labels; any other value leaves the label
                // empty.
                switch(reportDetails.getRelationship()){
                    case "TENANT":
                        r = getResources().getString(R.string.txt_tenant);
                        break;
                    case "OWNER":
                        r = getResources().getString(R.string.txt_owner);
                        break;
                    case "RELATIVE":
                        r = getResources().getString(R.string.txt_relative);
                        break;
                    case "FAMILY":
                        r = getResources().getString(R.string.txt_family);
                        break;
                    case "FRIEND":
                        r = getResources().getString(R.string.txt_friend);
                        break;
                }

                relationshipView.setText(r);

                DisplayDefectItemListDetail displayDefect = new DisplayDefectItemListDetail();

                // execute only queues the task, so removeAllViews below runs first. The old case
                // views are gone before any rebuilt view is added through runOnUiThread.
                displayDefect.execute();

                defectItemListParent.removeAllViews();
            }

        }

        protected void onPreExecute(){
            super.onPreExecute();

            boolean isRefreshing = refreshing;
        }
    }

    /**
     * Looks up every view of the layout and sets its starting state: a horizontal attachment list,
     * a hidden back button, upper-case hints, zeroed counters, and an item spinner disabled until
     * a type is chosen.
     */
    public void bindViews(View view){
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        toolbarBackButton = view.findViewById(R.id.toolbar_back_btn);
        scrollView = view.findViewById(R.id.sv_defect_report);
        rootLayout = view.findViewById(R.id.ll_defect_report);
        ticketDetailsToggle = view.findViewById(R.id.img_more_ticket_detail);
        ticketDetailsLayout = view.findViewById(R.id.ll_ticket_details);
        ticketIdTitle = view.findViewById(R.id.tv_ticket_id_title);
        ticketIdView = view.findViewById(R.id.tv_ticket_id);
        dateTimeView = view.findViewById(R.id.tv_date_time);
        reportedByView = view.findViewById(R.id.tv_reported_by);
        relationshipView = view.findViewById(R.id.tv_relationship);
        defectItemListParent = view.findViewById(R.id.ll_defect_item_list_parent);
        defectItemFormCount = view.findViewById(R.id.tv_defect_item_form_count);
        locationCountView = view.findViewById(R.id.tv_count_location);
        remarkCountView = view.findViewById(R.id.tv_count_remark);
        clearFormButton = view.findViewById(R.id.iv_clear_form);
        formToggleButton = view.findViewById(R.id.img_more_form);
        formLayout = view.findViewById(R.id.ll_defect_item_form);
        defectTypeSpinner = view.findViewById(R.id.spin_defect_type);
        defectItemSpinner = view.findViewById(R.id.spin_defect_item);
        remarkInput = view.findViewById(R.id.edt_remark);
        locationInput = view.findViewById(R.id.edt_location);
        remarkLayout = view.findViewById(R.id.til_remark);
        locationLayout = view.findViewById(R.id.til_location);
        addAttachmentButton = view.findViewById(R.id.img_add_attachment);
        attachmentRecyclerView = view.findViewById(R.id.rv_attachment);
        submitButton = view.findViewById(R.id.btn_submit);
        addNewCaseButton = view.findViewById(R.id.btn_add_new_case);

        attachmentRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        attachmentRecyclerView.setLayoutManager(layoutManager);

        toolbarTitle.setText(getResources().getString(R.string.txt_add_new));
        toolbarBackButton.setVisibility(View.GONE);

        remarkLayout.setHint(getResources().getString(R.string.txt_remark).toUpperCase());
        locationLayout.setHint(getResources().getString(R.string.txt_location).toUpperCase());

        locationCountView.setText("0" + getResources().getString(R.string.txt_0_of_100_characters));
        remarkCountView.setText("0" + getResources().getString(R.string.txt_0_of_500_characters));

        defectItemSpinner.setEnabled(false);
    }

    /**
     * Builds the type list with the please-select entry at position 0, followed by defectTypes in
     * order, so position p maps to defectTypes[p - 1]. It serves both the new-case spinner and
     * each saved case's edit spinner.
     */
    public void populateTypeSpinner(Spinner spinner){

        List<String> typeList = new ArrayList<String>();
        typeList.add(getResources().getString(R.string.txt_please_select));

        for(int i = 0; i< defectTypes.size(); i++){
            typeList.add(defectTypes.get(i).getType());
        }

        ArrayAdapter<String> itemSpinner = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_with_front_change, typeList){
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View mView;
                // The "please select" entry is hidden from the dropdown
                if (position == 0) {

                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    // Passing null instead of convertView keeps the zero-height placeholder from
                    // being reused as a visible row.
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        Log.d("DefectReportAddMoreItemFragment", "spin typelist: " + typeList);
        itemSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(itemSpinner);
    }

    /**
     * Same layout as the type list, built from the items of defectTypes[pos]. Callers pass the
     * type spinner's position minus one.
     */
    public void populateItemSpinner(int pos, Spinner spinner){

        List<String> itemList = new ArrayList<String>();
        itemList.add(getResources().getString(R.string.txt_please_select));

        for(int i = 0; i< this.defectTypes.get(pos).getItems().size(); i++){
            itemList.add(this.defectTypes.get(pos).getItems().get(i).getItem());
        }

        ArrayAdapter<String> itemSpinner = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_with_front_change, itemList){
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View mView;
                // The "please select" entry is hidden from the dropdown
                if (position == 0) {

                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    mView = tv;
                } else {
                    mView = super.getDropDownView(position, null, parent);
                }

                parent.setVerticalScrollBarEnabled(false);
                return mView;
            }
        };

        Log.d("DefectReportAddMoreItemFragment", "spin itemlist: " + itemList);
        itemSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(itemSpinner);
    }

    /**
     * Starts GetDefectTypeTask under the same network and device checks.
     */
    public void loadDefectTypes(){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isDeviceCompatible()) {
                new GetDefectTypeTask(defectTypeAction, token).execute();
                CommonUtilities.pendingLogout = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                String text = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(
                        getActivity(), text, false
                );
            }

        }else{
            CommonUtilities.dismissProgressDialog();
            String text = getResources().getString(R.string.no_internet_connection);// No internet connection string
            CommonUtilities.showMessageDialog(
                    getActivity(), text, false
            );
        }
    }

    /**
     * Fetches the defect types and appends each one to defectTypes, so callers clear the list
     * before a reload. A JSON error part way through keeps the types parsed before it.
     */
    private class GetDefectTypeTask extends AsyncTask<Void, Void, Void>{

        private final String action;
        private final String token;
        WebService webService = new WebService();

        GetDefectTypeTask(String action, String token){
            this.action = action;
            this.token = token;
        }

        protected Void doInBackground(Void...urls){

            webRequest = new RequestParams();

            webRequest.put("sAction", action);
            webRequest.put("sToken", token);
            webRequest.put("sRequestType", "GET");

            //Get request json object
            response = webService.invokeProjectService(webRequest);
            requestSucceeded = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if(requestSucceeded){


                try{
                    if(action == defectTypeAction){
                        defectTypesJson = new JSONArray(response.get("data").toString());

                        for(int i = 0; i< defectTypesJson.length(); i++){
                            JSONObject jsonObject = defectTypesJson.getJSONObject(i);

                            DefectType defectType = new DefectType(jsonObject);

                            defectTypes.add(defectType);
                        }
                    }
                }catch(JSONException exc){
                    exc.printStackTrace();
                    Log.d("DefectReportAddMoreItemFragment", "Fail to catch json data. ");
                }
            }else{
                Log.e("DefectReportAddMoreItemFragment", "Couldn't get any data from the url");
            }

            return null;
        }


        /**
         * Dismissing is harmless when the dialog was never shown because refreshing was set.
         */
        protected void onPostExecute(Void result){
            super.onPostExecute(result);

            progressDialog.dismiss();

            if(isAdded() && requestSucceeded){

                Log.d("DefectReportAddMoreItemFragment", "defectTypeItemList: " + String.valueOf(defectTypes));

                // Only the new-case spinner is filled here; each saved case's spinner is filled
                // when its view is built.
                populateTypeSpinner(defectTypeSpinner);
            }

        }

        protected void onPreExecute(){
            super.onPreExecute();

            // setContentView comes after show, so the indicator layout replaces the dialog's own
            // content once its window exists.
            if(!refreshing) {
                progressDialog.setCancelable(false);
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                progressDialog.show();
                progressDialog.setContentView(R.layout.loading_indicator_view);
            }
        }
    }

    /**
     * Builds one view per saved case in the background, then sets the form label and the
     * add-new-case button.
     */
    private class DisplayDefectItemListDetail extends AsyncTask<Void, Void, Void>{

        DisplayDefectItemListDetail(){}

        protected Void doInBackground(Void...urls){
            if(reportDetails.getCases() != null && reportDetails.getCases().size() > 0){

                // A copy of the report's list, so later clears of defectCases leave reportDetails
                // untouched. The arrays below are sized to match it.
                defectCases = new ArrayList<Case>(reportDetails.getCases());

                // itemExpanded starts all false, so every case begins with its details showing.
                itemExpanded = new boolean[defectCases.size()];
                itemViews = new TextView[defectCases.size()];

                for(int i=0; i < defectCases.size(); i++){
                    addDefectItemView(i);
                }
            }else defectCases = new ArrayList<Case>();

            return null;
        }

        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            CommonUtilities.dismissProgressDialog();
            if(isAdded()){

                // The form is numbered cases + 1. When that number equals the per-ticket maximum
                // from AccountSettingManager, the add-new-case button hides and only Submit
                // remains. With a maximum of 5 and 4 saved cases, the form is item 5 and the
                // button is gone; with 3 saved cases, it shows.
                if(defectCases != null && defectCases.size()+1 == accountSettings.getMaximumItemPerTicket()){
                    addNewCaseButton.setVisibility(View.GONE);
                }else addNewCaseButton.setVisibility(View.VISIBLE);

                if(defectCases == null) defectCases = new ArrayList<Case>();

                String itemName = getResources().getString(R.string.txt_item)
                        + " " + (defectCases.size()+1);

                defectItemFormCount.setText(itemName);
            }
        }

        protected void onPreExecute(){
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Hides the soft keyboard for the window that holds view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the attachments queued for the new case. It keeps the list it is given, which is
     * newAttachments, so removing a row here also removes that file from what AddDefectCaseTask
     * will upload.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

        private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

        public AttachmentAdapter(ArrayList<HashMap<String, String>> items )
            {
                this.items = items;
            }

        public class ViewHolder extends RecyclerView.ViewHolder
        {

            public ImageView photoView;
            public ImageView removeButton;
            public VideoView videoView;

            public ViewHolder(View v)
            {
                super(v);


                photoView = v.findViewById(R.id.img_photo);
                removeButton = v.findViewById(R.id.img_remove);
                videoView = v.findViewById(R.id.vv_video);
            }
        }

        @Override
        public AttachmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.grid_item_photo_video, parent, false);

                return new AttachmentAdapter.ViewHolder(view);
            }

        @Override
        public void onBindViewHolder(AttachmentAdapter.ViewHolder holder, final int position)
            {
                String file_type = items.get(position).get("attachmentType");
                String file_name = items.get(position).get("attachmentName");
                String file_id = items.get(position).get("attachmentId");
                String file_link = items.get(position).get("attachmentFile");
                Log.d("DefectReportAddMoreItemFragment", "DOC: " + file_link);
                // The type is decided by extension. png, pneg, jpg and jpeg are images; avi, flv,
                // wmv, mov and mp4 are videos; anything else gets a generic icon.
                if (file_type.equalsIgnoreCase("png") || file_type.equalsIgnoreCase("pneg") || file_type.equalsIgnoreCase("jpg") || file_type.equalsIgnoreCase("jpeg")) {

                    int imgWidth = 120;
                    int imgHeight = 120;

                    ImageView thumbnailImg = holder.photoView;

                    thumbnailImg.setVisibility(View.VISIBLE);
                    holder.videoView.setVisibility(View.GONE);

                    // Decoded from the local path at full size and passed to
                    // ExifUtils.rotateIfRequired with that path. It is then scaled to a fixed 120
                    // by 120 pixels, whatever its aspect ratio.
                    Bitmap imgResource = ExifUtils.rotateIfRequired(file_link, BitmapFactory.decodeFile(file_link));
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(imgResource, imgWidth, imgHeight, true);

                    holder.photoView.setImageBitmap(resizedBitmap);

                } else if (file_type.equalsIgnoreCase("avi") || file_type.equalsIgnoreCase("flv") || file_type.equalsIgnoreCase("wmv") || file_type.equalsIgnoreCase("mov") || file_type.equalsIgnoreCase("mp4")) {
                    ImageView thumbnailImg = holder.photoView;

                    thumbnailImg.setVisibility(View.GONE);
                    holder.videoView.setVisibility(View.VISIBLE);

                    try {
                        // The VideoView takes the local path parsed as a URI. Seeking to 100 ms
                        // gives it a frame to show as the thumbnail.
                        Uri video = Uri.parse(file_link);
                        holder.videoView.setVideoURI(video);
                        holder.videoView.seekTo(100);
                    } catch (Exception exception) {
                        Log.e("Error", exception.getMessage());
                        exception.printStackTrace();
                    }

                } else {
                    ImageView thumbnailImg = holder.photoView;
                    thumbnailImg.setImageResource(R.drawable.resources_other);
                }

                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Removes by the holder's current adapter position, which stays correct
                        // after earlier removals shifted rows. At five or fewer remaining entries,
                        // the add button is shown again.
                        items.remove(holder.getAdapterPosition());
                        notifyDataSetChanged();

                        if(items.size() <= 5) addAttachmentButton.setVisibility(View.VISIBLE);
                    }
                });

            }

        @Override
            public int getItemCount()
            {
                return items.size();
            }

    }

    /**
     * Shows a saved case's attachments from their server links, loaded through Glide. It is
     * read-only, with the remove button hidden.
     */
    public class AttachmentItemAdapter extends RecyclerView.Adapter<AttachmentItemAdapter.ViewHolder> {

        private ArrayList<Attachment> items;

        public AttachmentItemAdapter(ArrayList<Attachment> items )
        {
            this.items = items;
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {

            public ImageView photoView;
            public ImageView removeButton;
            public VideoView videoView;

            public ViewHolder(View v)
            {
                super(v);


                photoView = v.findViewById(R.id.img_photo);
                removeButton = v.findViewById(R.id.img_remove);
                videoView = v.findViewById(R.id.vv_video);
            }
        }

        @Override
        public AttachmentItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_item_photo_video, parent, false);

            return new AttachmentItemAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AttachmentItemAdapter.ViewHolder holder, final int position)
        {
            // Saved attachments are classified by their stored format. Images load from their
            // server link through Glide, while avi, flv, wmv, mov and mp4 go to the VideoView.
            String file_type = items.get(position).getFormat();
            String file_name = items.get(position).getName();
            String file_id = items.get(position).getId();
            String file_link = items.get(position).getLink();
            Log.d("DefectReportAddMoreItemFragment", "DOC: " + file_link);

            // Saved attachments are shown read-only
            holder.removeButton.setVisibility(View.GONE);

            if (file_type.equalsIgnoreCase("png") || file_type.equalsIgnoreCase("pneg") || file_type.equalsIgnoreCase("jpg") || file_type.equalsIgnoreCase("jpeg")) {

                ImageView thumbnailImg = holder.photoView;

                thumbnailImg.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.GONE);

                Glide.with(getActivity())
                        .load(file_link)
                        .apply(new RequestOptions())
                        .into(holder.photoView);

            } else if (file_type.equalsIgnoreCase("avi") || file_type.equalsIgnoreCase("flv") || file_type.equalsIgnoreCase("wmv") || file_type.equalsIgnoreCase("mov")) {
                ImageView thumbnailImg = holder.photoView;

                thumbnailImg.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);

                try {
                    Uri video = Uri.parse(file_link);
                    holder.videoView.setVideoURI(video);
                    holder.videoView.seekTo(100);
                } catch (Exception exception) {
                    Log.e("Error", exception.getMessage());
                    exception.printStackTrace();
                }

            } else if (file_type.equalsIgnoreCase("mp4")) {
                ImageView thumbnailImg = holder.photoView;

                thumbnailImg.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);

                try {
                    Uri video = Uri.parse(file_link);
                    holder.videoView.setVideoURI(video);
                    holder.videoView.seekTo(100);
                } catch (Exception exception) {
                    Log.e("Error", exception.getMessage());
                    exception.printStackTrace();
                }

            } else {
                ImageView thumbnailImg = holder.photoView;
                thumbnailImg.setImageResource(R.drawable.resources_other);
            }

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    items.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();
                    items.size();
                }
            });

        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

    }

    /**
     * Builds the header view for defectCases[pos], with collapsible details, read-only attachments
     * and an edit form. It runs on DisplayDefectItemListDetail's background thread. Listener
     * wiring and the final addView are posted with runOnUiThread in that order, so each view joins
     * the list already wired. Inflating with a null parent drops the layout root's own layout
     * params.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void addDefectItemView(int pos){

        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.list_single_item_defect_item_header, null);

        String caseId = defectCases.get(pos).getId();
        String caseItemId = defectCases.get(pos).getCode();

        String defectType = defectCases.get(pos).getType();
        String defectItem = defectCases.get(pos).getItem();

        String remark = defectCases.get(pos).getRemark();
        String location = defectCases.get(pos).getLocation();

        // One-element arrays act as mutable cells shared by this case's lambdas and listeners.
        // They hold the chosen type and item ids, whether the saved item should be reselected, and
        // whether the edit form is open.
        String[] typeId = {""};
        String[] itemId = {""};

        boolean[] restoreSelection = {true};

        boolean[] edit = {false};

        ImageView detail = itemView.findViewById(R.id.img_more_item_detail);

        ImageView editButton = itemView.findViewById(R.id.iv_edit_defect_item);
        ImageView deleteButton = itemView.findViewById(R.id.iv_delete_defect_item);

        TextView seqView = itemView.findViewById(R.id.tv_defect_item_list_count);

        TextView itemIdView = itemView.findViewById(R.id.tv_item_id);
        TextView defectTypeView = itemView.findViewById(R.id.tv_defect_type);
        TextView defectItemView = itemView.findViewById(R.id.tv_defect_item);

        TextView remarkView = itemView.findViewById(R.id.tv_defect_remark);
        TextView locationView = itemView.findViewById(R.id.tv_defect_location);

        LinearLayout detailLayout = itemView.findViewById(R.id.ll_defect_item_detail);
        LinearLayout photoLayout = itemView.findViewById(R.id.ll_attachments);
        LinearLayout remarkRow = itemView.findViewById(R.id.ll_remark);
        LinearLayout locationRow = itemView.findViewById(R.id.ll_location);
        RecyclerView attachments = itemView.findViewById(R.id.rv_attachment2);
        attachments.setHasFixedSize(true);
        attachments.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        LinearLayout form = itemView.findViewById(R.id.ll_defect_item_form);
        Spinner spTypeForm = itemView.findViewById(R.id.spin_defect_type);

        Spinner spItemForm = itemView.findViewById(R.id.spin_defect_item);

        TextInputLayout inputLocationLayout = itemView.findViewById(R.id.til_location);
        EditText inputLocation = itemView.findViewById(R.id.edt_location);
        TextView locationCount = itemView.findViewById(R.id.tv_count_location);

        TextInputLayout inputRemarkLayout = itemView.findViewById(R.id.til_remark);
        EditText inputRemark = itemView.findViewById(R.id.edt_remark);
        TextView remarkCount = itemView.findViewById(R.id.tv_count_remark);

        ImageButton addPhoto = itemView.findViewById(R.id.img_add_attachment);
        RecyclerView rvAttachment = itemView.findViewById(R.id.rv_attachment);
        RelativeLayout formButtons = itemView.findViewById(R.id.rl_buttons);
        Button save = itemView.findViewById(R.id.btn_save);
        Button cancel = itemView.findViewById(R.id.btn_cancel);

        inputRemarkLayout.setHint(getResources().getString(R.string.txt_remark).toUpperCase());
        // In the edit form the location hint reads as optional, and EditDefectCaseTask sends an
        // empty location as an empty string.
        inputLocationLayout.setHint(getResources().getString(R.string.txt_location_optional).toUpperCase());

        locationCount.setText("0" + getResources().getString(R.string.txt_0_of_100_characters));
        remarkCount.setText("0" + getResources().getString(R.string.txt_0_of_500_characters));

        spItemForm.setEnabled(false);

        // Numbered from 1, so the case at index 0 is shown as defect item 1.
        seqView.setText(getResources().getString(R.string.txt_defect_item) + " " + (pos+1));

        itemIdView.setText(caseItemId);
        defectTypeView.setText(defectType);
        defectItemView.setText(defectItem);

        getActivity().runOnUiThread(() -> watchRemarkCount(inputRemark, remarkCount));

        getActivity().runOnUiThread(() -> watchLocationCount(inputLocation, locationCount));

        getActivity().runOnUiThread(() -> showRemark(remark, remarkView, inputRemark, remarkRow));

        getActivity().runOnUiThread(() -> showLocation(location, locationView, inputLocation, locationRow));

        // For a case with attachments, each one is asked to load its thumbnail and is described in
        // galleryListInString under the case id. The read-only adapter then shows the case's own
        // list.
        if(defectCases.get(pos).getAttachments() != null){
            ArrayList<Attachment> attachmentList = new ArrayList<Attachment>(defectCases.get(pos).getAttachments());

            if(attachmentList.size() > 0){

                try{
                    JSONArray jArr = new JSONArray();
                    for(int j = 0; j < attachmentList.size(); j++){
                        JSONObject jObj = new JSONObject();
                        attachmentList.get(j).loadThumbnail(attachmentList.get(j).getLink(), attachmentList.get(j).getFormat());

                        jObj.put("attachmentid", attachmentList.get(j).getId());
                        jObj.put("attachmenttype", attachmentList.get(j).getFormat());
                        jObj.put("attachmentname", attachmentList.get(j).getName());
                        jObj.put("attachment", attachmentList.get(j).getLink());

                        jArr.put(jObj);
                    }

                    galleryListInString.put(caseId, jArr);

                }catch(JSONException e){
                    e.printStackTrace();
                }

                Log.d("DefectReportAddMoreItemFragment", "galleryListInString: " + galleryListInString);

                photoLayout.setVisibility(View.VISIBLE);

                RecyclerView.Adapter itemAdapter = new AttachmentItemAdapter(defectCases.get(pos).getAttachments());
                itemAdapter.notifyDataSetChanged();
                attachments.setAdapter(itemAdapter);
            }
        }

        getActivity().runOnUiThread(() -> bindDetailToggle(detail, pos, edit, form, formButtons, detailLayout));

        getActivity().runOnUiThread(() -> bindEditClick(editButton, restoreSelection, defectType, spTypeForm, detail, pos, cancel, addPhoto, rvAttachment, detailLayout, form, formButtons, edit));

        getActivity().runOnUiThread(() -> bindDeleteClick(deleteButton, caseId));

        getActivity().runOnUiThread(() -> bindAddAttachmentClick(addPhoto));

        getActivity().runOnUiThread(() -> bindCancelClick(cancel, spItemForm, spTypeForm, inputLocation, location, inputRemark, remark, addPhoto, edit, rvAttachment, form, formButtons, pos, detailLayout, editButton));

        getActivity().runOnUiThread(() -> bindSaveClick(save, itemId, spItemForm, caseId, typeId, inputRemark, inputLocation));

        getActivity().runOnUiThread(() -> bindTypeSpinner(spTypeForm, typeId, itemId, spItemForm, restoreSelection, defectItem));

        getActivity().runOnUiThread(() -> bindItemSpinner(spItemForm, spTypeForm, itemId));

        // Each case's edit spinner gets the defect types held at this moment.
        populateTypeSpinner(spTypeForm);

        getActivity().runOnUiThread(() -> addItemView(itemView));
    }

    /**
     * Live character counter for a case's edit remark, in the same format as the new-case counter.
     */
    private void watchRemarkCount(EditText remark, TextView charCount){
        remark.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                charCount.setText(String.valueOf(s.length()) + getResources().getString(R.string.txt_0_of_500_characters));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }

    /**
     * Same counter for the edit location, using the 100-character suffix.
     */
    private void watchLocationCount(EditText location, TextView charCount){
        location.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                charCount.setText(String.valueOf(s.length()) + getResources().getString(R.string.txt_0_of_100_characters));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }

    /**
     * Asks for confirmation before deleting the saved case.
     */
    private void onDeleteClicked(String caseId, View view){
        confirmDeleteItem(caseId);
    }

    /**
     * Binds delete to this case's id, captured when the view was built.
     */
    private void bindDeleteClick(ImageView deleteButton, String caseId){
        deleteButton.setOnClickListener(view -> onDeleteClicked(caseId, view));
    }

    private void onAddAttachmentClicked(View view){
        showAttachmentOptions(true);
    }

    /**
     * Adding from an edit form passes isEdit true, so results use the 200-range request codes and
     * land in editAttachments.
     */
    private void bindAddAttachmentClick(ImageButton addPhoto){
        addPhoto.setOnClickListener(view -> onAddAttachmentClicked(view));
    }

    /**
     * Closes the edit form and shows the details again only if the case is not collapsed, so a
     * collapsed case stays collapsed.
     */
    private void hideItemForm(LinearLayout form, RelativeLayout formButtons, int pos, LinearLayout detailLayout, ImageView editButton){
        form.setVisibility(View.GONE);
        formButtons.setVisibility(View.GONE);

        if(!itemExpanded[pos]) detailLayout.setVisibility(View.VISIBLE);

        editButton.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels an edit. Spinners go back to please-select, the texts return to the case's saved
     * values, and every edit-mode field is dropped. Files added or removed during the edit are
     * therefore discarded without any server call. The form itself is hidden 100 ms later through
     * a Handler.
     */
    private void resetItemForm(Spinner spItemForm, Spinner spTypeForm, EditText inputLocation, String location, EditText inputRemark, String remark, ImageButton addPhoto, boolean[] edit, RecyclerView rvAttachment, LinearLayout form, RelativeLayout formButtons, int pos, LinearLayout detailLayout, ImageView editButton, View v){
        try {
            spItemForm.setSelection(0);
            spTypeForm.setSelection(0);

            inputLocation.setText(location);
            inputRemark.setText(remark);

            addPhoto.setVisibility(View.VISIBLE);

            edit[0] = false;

            pendingEditButton = null;
            editAddButton = null;
            rvAttachment.setAdapter(null);

            editAttachments = new ArrayList<Attachment>();
            editAttachmentAdapter = null;

            removedAttachmentIds = new ArrayList<String>();

        }catch(Exception e){
            Log.d("DefectReportAddMoreItemFragment", "exception", e);
        }

        new Handler().postDelayed(() -> hideItemForm(form, formButtons, pos, detailLayout, editButton), 100);
    }

    private void bindCancelClick(Button cancelButton, Spinner spItemForm, Spinner spTypeForm, EditText inputLocation, String location, EditText inputRemark, String remark, ImageButton addPhoto, boolean[] edit, RecyclerView rvAttachment, LinearLayout form, RelativeLayout formButtons, int pos, LinearLayout detailLayout, ImageView editButton){
        cancelButton.setOnClickListener(v -> resetItemForm(spItemForm, spTypeForm, inputLocation, location, inputRemark, remark, addPhoto, edit, rvAttachment, form, formButtons, pos, detailLayout, editButton, v));
    }

    /**
     * An item must be chosen. The type needs no separate check, because clearing the type also
     * clears the item id. The current editAttachments and removedAttachmentIds are sent along with
     * the case fields.
     */
    private void onSaveItemClicked(String[] itemId, Spinner spItemForm, String caseId, String[] typeId, EditText remark, EditText location, View v){
        if(TextUtils.isEmpty(itemId[0])){
            spItemForm.requestFocusFromTouch();
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_defect_item), Toast.LENGTH_SHORT).show();
        }else{
            editDefectCase(caseId, typeId[0], itemId[0], remark.getText().toString(), location.getText().toString(), editAttachments, removedAttachmentIds);
        }
    }

    private void bindSaveClick(Button saveButton, String[] itemId, Spinner spItemForm, String caseId, String[] typeId, EditText remark, EditText location){
        saveButton.setOnClickListener(v -> onSaveItemClicked(itemId, spItemForm, caseId, typeId, remark, location, v));
    }

    /**
     * A type change rebuilds the item spinner for that type. If restoreSelection is set, as
     * startEditItem does before selecting the saved type, the saved item is found by name and
     * selected at j + 1, so an item third in the list is selected at position 3. The flag is then
     * cleared, so later manual type changes leave the item at please-select.
     */
    private void bindTypeSpinner(Spinner spTypeForm, String[] typeId, String[] itemId, Spinner spItemForm, boolean[] restoreSelection, String defectItem){
        spTypeForm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position > 0){
                    typeId[0] = defectTypes.get(position - 1).getId();

                    spItemForm.setAdapter(null);
                    spItemForm.setEnabled(true);
                    populateItemSpinner(position - 1, spItemForm);

                    // When editing, preselect the item saved on the case
                    if(restoreSelection[0]){
                        for(int j = 0; j < defectTypes.get(position - 1).getItems().size(); j++){
                            if(defectItem.equals(defectTypes.get(position - 1).getItems().get(j).getItem())){
                                spItemForm.setSelection(j + 1);
                                break;
                            }
                        }
                        restoreSelection[0] = false;
                    }
                }else{
                    typeId[0] = "";
                    itemId[0] = "";
                    spItemForm.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Reads the item id from the type selected in the same case's type spinner, with both
     * positions offset by one.
     */
    private void bindItemSpinner(Spinner spItemForm, Spinner spTypeForm, String[] itemId){
        spItemForm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position > 0){
                    int typePos = spTypeForm.getSelectedItemPosition() - 1;
                    itemId[0] = defectTypes.get(typePos).getItems().get(position - 1).getId();
                }else itemId[0] = "";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Runs on the main thread, posted last by addDefectItemView.
     */
    private void addItemView(View itemView){
        defectItemListParent.addView(itemView);
    }

    /**
     * An empty remark, or the literal text null in any letter case, is shown as a dash and leaves
     * the edit field untouched; the row is shown either way. showLocation below applies the same
     * rule to the location.
     */
    private static void showRemark(String remark, TextView remarkView, EditText inputRemark, LinearLayout remarkRow){
        if (!TextUtils.isEmpty(remark) && !remark.equalsIgnoreCase("null")) {
            remarkView.setText(remark);
            inputRemark.setText(remark);
        } else remarkView.setText("-");

        remarkRow.setVisibility(View.VISIBLE);
    }

    private static void showLocation(String location, TextView locationView, EditText inputLocation, LinearLayout locationRow){
        if (!TextUtils.isEmpty(location) && !location.equalsIgnoreCase("null")) {
            locationView.setText(location);
            inputLocation.setText(location);
        } else locationView.setText("-");

        locationRow.setVisibility(View.VISIBLE);
    }

    /**
     * itemExpanded[pos] is true while the case is collapsed. Expanding shows the edit form and its
     * buttons if an edit is open, otherwise the details; collapsing hides all three.
     */
    private void bindDetailToggle(ImageView detail, int pos, boolean[] edit, LinearLayout form, RelativeLayout formButtons, LinearLayout detailLayout){
        detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(itemExpanded[pos]){
                    if(edit[0]){
                        form.setVisibility(View.VISIBLE);
                        formButtons.setVisibility(View.VISIBLE);
                    }else detailLayout.setVisibility(View.VISIBLE);

                    detail.setImageResource(R.drawable.icn_dot_vertical);
                    itemExpanded[pos] = false;
                }else{
                    detailLayout.setVisibility(View.GONE);
                    form.setVisibility(View.GONE);
                    formButtons.setVisibility(View.GONE);

                    detail.setImageResource(R.drawable.icn_dot_horizontal);
                    itemExpanded[pos] = true;
                }
            }
        });
    }

    private void setPendingEditButton(Button cancelButton){
        pendingEditButton = cancelButton;
    }

    /**
     * A saved attachment, whose id is not "edit", is recorded for deletion on save; a local one is
     * simply dropped. list is the same list the adapter shows, so one notify redraws it, and fewer
     * than five entries bring back the add button.
     */
    private void removeEditAttachment(ArrayList<Attachment> list, DefectItemAttachmentAdapter adapter, ImageButton addPhoto, Attachment attachment, int position){
        if(!attachment.getId().equals("edit")) removedAttachmentIds.add(attachment.getId());
        list.remove(position);
        adapter.notifyDataSetChanged();

        if(adapter.getItemCount() < 5) addPhoto.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the edit form for defectCases[pos]. The saved type is found by name and selected at j
     * + 1 with restoreSelection set, so the type listener then reselects the saved item. The
     * attachments are copied into a new list, so removals during the edit leave defectCases
     * unchanged.
     */
    private void startEditItem(boolean[] restoreSelection, String defectType, Spinner spTypeForm, ImageView detail, int pos, Button cancel, ImageButton addPhoto, RecyclerView rvAttachment, ImageView editButton, LinearLayout detailLayout, LinearLayout form, RelativeLayout formButtons, boolean[] edit, View view){
        restoreSelection[0] = true;

        for (int j = 0; j < defectTypes.size(); j++) {
            if (defectType.equals(defectTypes.get(j).getType())) {
                spTypeForm.setSelection(j + 1);
                break;
            }
        }

        // Only one item can be edited at a time, so close the one already open
        if(pendingEditButton != null)
            pendingEditButton.performClick();

        detail.setImageResource(R.drawable.icn_dot_vertical);

        itemExpanded[pos] = false;

        // The cancel button becomes pendingEditButton 150 ms later, through a Handler.
        new Handler().postDelayed(() -> setPendingEditButton(cancel), 150);

        // Assigned after the previous form's cancel has run, because that cancel handler resets
        // editAddButton, editAttachments and removedAttachmentIds to empty values.
        editAddButton = addPhoto;

        ArrayList<Attachment> toAdd = new ArrayList<Attachment>();
        removedAttachmentIds = new ArrayList<String>();

        editAttachments = toAdd;

        if(defectCases.get(pos).getAttachments() != null)
            toAdd.addAll(defectCases.get(pos).getAttachments());

        rvAttachment.setHasFixedSize(true);
        rvAttachment.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        DefectItemAttachmentAdapter adapter = new DefectItemAttachmentAdapter(getActivity(), toAdd);

        editAttachmentAdapter = adapter;

        adapter.setOnRemoveAttachmentListener((attachment, position) -> removeEditAttachment(toAdd, adapter, addPhoto, attachment, position));

        rvAttachment.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        // A case already holding five attachments starts with its add button hidden.
        if(toAdd.size() >= 5) addPhoto.setVisibility(View.GONE);

        editButton.setVisibility(View.GONE);
        detailLayout.setVisibility(View.GONE);
        form.setVisibility(View.VISIBLE);
        formButtons.setVisibility(View.VISIBLE);
        edit[0] = true;
    }

    private void bindEditClick(ImageView editButton, boolean[] restoreSelection, String defectType, Spinner spTypeForm, ImageView detail, int pos, Button cancel, ImageButton addPhoto, RecyclerView rvAttachment, LinearLayout detailLayout, LinearLayout form, RelativeLayout formButtons, boolean[] edit){
        editButton.setOnClickListener(view -> startEditItem(restoreSelection, defectType, spTypeForm, detail, pos, cancel, addPhoto, rvAttachment, editButton, detailLayout, form, formButtons, edit, view));
    }

    /**
     * Confirmation dialog whose Yes button closes it and deletes the case.
     */
    private void confirmDeleteItem(String caseId){

        AppDialog dialog = new AppDialog(getActivity());

        dialog.setIconResource(R.drawable.icon_alert);
        dialog.setTitle(getResources().getString(R.string.txt_delete_defect_item));
        dialog.setMessage(getResources().getString(R.string.txt_delete_defect_item_confirmation_msg));

        dialog.setPositiveButton(getResources().getString(R.string.txt_action_yes), v -> confirmDelete(dialog, caseId, v));

        dialog.show();
    }

    private void confirmDelete(AppDialog dialog, String caseId, View v){
        dialog.dismiss();
        deleteDefectCase(caseId);
    }

    /**
     * NetworkUtils.checkConnectionAndShowError decides whether the delete starts; when it returns
     * false, no task runs.
     */
    private void deleteDefectCase(String caseId){
        if(NetworkUtils.checkConnectionAndShowError(getActivity(), true, false))
            new DeleteDefectCaseTask(caseId).execute();
    }

    /**
     * Deletes a saved case on the server. On success, the loading dialog opened in onPreExecute
     * stays up through the report reload, which closes it. On failure, it is closed here and a
     * retry toast is shown.
     */
    private class DeleteDefectCaseTask extends AsyncTask<Void, Void, Void> {

        WebService webservice = new WebService();
        final String caseId;

        DeleteDefectCaseTask(String caseId) {
            this.caseId = caseId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            webRequest = new RequestParams();

            webRequest.put("sAction", "deleteDefectCase");
            webRequest.put("sToken", token);
            webRequest.put("iTicketId", ticketId);
            webRequest.put("iCaseId", caseId);

            HashMap<String, Object> result = webservice.invokeProjectService(webRequest);
            requestSucceeded = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            if(!isAdded()) return;

            if(requestSucceeded){
                refreshing = true;
                loadDefectReportDetail();
            }else {
                CommonUtilities.dismissProgressDialog();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_retry), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

    /**
     * Starts EditDefectCaseTask only when NetworkUtils.checkConnectionAndShowError returns true.
     */
    private void editDefectCase(String caseId, String typeId, String itemId, String remark, String location, ArrayList<Attachment> attachments, ArrayList<String> removedIds){
        if(NetworkUtils.checkConnectionAndShowError(getActivity(), true, false))
            new EditDefectCaseTask(caseId, typeId, itemId, remark, location, attachments, removedIds).execute();
    }

    /**
     * Updates a saved case, then uploads the files added during the edit and deletes the removed
     * ones, all in one background run. success reflects only the case update; upload and delete
     * failures are only logged.
     */
    private class EditDefectCaseTask extends AsyncTask<Void, Void, Void> {

        private boolean success;
        WebService webService = new WebService();
        private final String caseId;
        private final String typeId;
        private final String itemId;
        private final String remark;
        private final String location;
        private final ArrayList<Attachment> attachments;
        private final ArrayList<String> removedIds;

        EditDefectCaseTask(String caseId, String typeId, String itemId, String remark, String location, ArrayList<Attachment> attachments, ArrayList<String> removedIds) {
            this.caseId = caseId;
            this.typeId = typeId;
            this.itemId = itemId;

            // Empty texts are sent as empty strings; others pass through
            // CommonUtilities.transformSecureValue, as in AddDefectCaseTask.
            if(TextUtils.isEmpty(remark)) this.remark = "";
            else this.remark = CommonUtilities.transformSecureValue(remark);

            if(TextUtils.isEmpty(location)) this.location = "";
            else this.location = CommonUtilities.transformSecureValue(location);

            this.attachments = attachments;
            this.removedIds = removedIds;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            webRequest = new RequestParams();

            webRequest.put("sAction", "editDefectCase");
            webRequest.put("sToken", token);
            webRequest.put("iTicketId", ticketId);
            webRequest.put("iCaseId", caseId);
            webRequest.put("iTypeId", typeId);
            webRequest.put("iItemId", itemId);
            webRequest.put("sRemark", remark);
            webRequest.put("sLocation", location);

            HashMap<String, Object> result = webService.invokeProjectService(webRequest);
            success = Boolean.parseBoolean(result.get("success").toString());

            Log.d("RESPONSE", String.valueOf(result));

            if(success){
                try{
                    // Only attachments added during this edit are uploaded
                    if(attachments != null && attachments.size() > 0){
                        for(int j = 0; j < attachments.size(); j++){
                            if(attachments.get(j).getId().equalsIgnoreCase("edit"))
                                uploadAttachment(ticketId, "CASE", caseId, attachments.get(j).getLink());
                        }
                    }

                    // Deletions run after the uploads, one request per removed id.
                    if(removedAttachmentIds != null && removedAttachmentIds.size() > 0){
                        for(int j = 0; j < removedAttachmentIds.size(); j++)
                            deleteAttachment(removedAttachmentIds.get(j));
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    Log.d("DefectReportAddMoreItemFragment", "Fail to catch json data. ");
                }
            }else{
                Log.e("DefectReportAddMoreItemFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            if(!isAdded()) return;

            // Clears the new-case form and its lists, and reloads the ticket so the edited case
            // shows its new values. defectTypes is neither cleared nor fetched again, since only
            // the report is reloaded.
            if(success){
                addAttachmentButton.setVisibility(View.VISIBLE);
                attachmentRecyclerView.setAdapter(null);

                remarkInput.setText("");
                locationInput.setText("");

                newAttachments.clear();
                defectCases.clear();

                if(!TextUtils.isEmpty(selectedTypeId)){
                    try{
                        defectTypeSpinner.setSelection(0);
                    } catch (Exception e){
                        Log.d("DefectReportAddMoreItemFragment", "exception", e);
                    }
                }

                if(!TextUtils.isEmpty(selectedItemId)){
                    try{
                        defectItemSpinner.setSelection(0);
                    } catch (Exception e){
                        Log.d("DefectReportAddMoreItemFragment", "exception", e);
                    }
                }

                pendingEditButton = null;
                clearFormButton.setVisibility(View.GONE);

                refreshing = true;
                loadDefectReportDetail();
            }else{
                CommonUtilities.dismissProgressDialog();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_retry), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }
    }

}
