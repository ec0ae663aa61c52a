/*
 * Lets a user attach or replace one rectification photo and a remark for a case, then sends both
 * to the project web service. The arguments supply the case, token, remark and existing
 * attachments, and bindAttachments shows any server photo of type REPORT_AFTER. A new photo comes
 * from the camera or a picker, must pass a 25 MB check, and goes to PhotoEditorActivity; an image
 * path then comes back through a broadcast, and showImagePreview turns it into the single entry of
 * attachmentList. Update runs UpdtDefectCaseTask, which posts the remark and, when attachmentList
 * holds a photo, uploads it and deletes the old attachment by attachmentId. The fields request,
 * response and success are shared by all three network paths, and each call overwrites them.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.PhotoEditorActivity;
import com.ixririx.ipjh.activity.ViewImageVideoActivity;
import com.ixririx.ipjh.entity.Attachment;
import com.ixririx.ipjh.entity.DefectReport.DefectBroadcast;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.CustomWidget.CustomDialog.AppDialog;
import com.ixririx.ipjh.utils.CustomWidget.CustomDialog.SimpleAppDialog;
import com.ixririx.ipjh.utils.ExifUtils;
import com.ixririx.ipjh.utils.FileUtilsPath;
import com.ixririx.ipjh.utils.ImageConvertUtils;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import com.loopj.android.http.RequestParams;

public class UploadRectificationProgressFragment extends Fragment {

    /**
     * Keys for the argument bundle; onCreate reads only fragmentFromKey, tokenKey, caseIdKey,
     * remarkKey, preVpIdKey, itemNumberKey and attachmentKey.
     */
    public static String fragmentFromKey = "fragment_from";
    public static String itemNumberKey = "item_number";
    public static String locationKey = "location";
    public static String priorityKey = "priority";
    public static String remarkKey = "remark";
    public static String statusKey = "status";
    public static String attachmentKey = "attachment";
    public static String descriptionKey = "description";
    public static String tokenKey = "token";
    public static String caseIdKey = "case_id";
    public static String preVpIdKey = "preVPId";
    public static String isNewReportKey = "isNewReport";
    public static String preVpStatusKey = "preVpStatus";
    public static String unitKey = "unit";

    private String fragmentFrom;
    private String itemNumber;
    private String remark;
    private String token;
    private String caseId;
    private String preVpId;
    /**
     * Id of the server attachment of type REPORT_AFTER that bindAttachments found. After a new
     * photo uploads successfully, uploadAttachment deletes the attachment with this id, so the new
     * photo replaces it. It stays null if no such attachment came in the arguments.
     */
    private String attachmentId;

    private ImageButton backButton;
    private TextView toolbarTitle;
    private ImageView photoView;
    private ImageView removeView;
    private EditText remarkEdit;
    private Button updateButton;
    private Button cancelButton;
    private TextView resetText;
    private LinearLayout photoLayout;
    private LinearLayout addPhotoLayout;
    private ImageView rectificationPhotoView;
    private TextView countText;

    private View toolbarLayout;

    /**
     * Action names sent as sAction: this one adds an attachment, the next deletes one, and
     * updateAction updates the case.
     */
    private String addAttachmentAction = "addAttachment";
    private String deleteAttachmentAction = "deletePreVpAttachment";
    /**
     * Backed by the "permissionStatus" preferences file. It holds one boolean per permission name,
     * recording whether that permission has already been requested once.
     */
    private SharedPreferences preferences;
    /**
     * Last service response and, below, its parsed success flag. UpdtDefectCaseTask,
     * uploadAttachment and DeletePreVpAttachmentTask write them on worker threads, and each call
     * overwrites the previous values.
     */
    private HashMap<String, Object> response;
    private Boolean success;
    private AlertDialog dialog;
    private String updateAction = "updtPreVpCase";
    /**
     * Each service call builds a fresh instance, so parameters from an earlier call are never
     * carried into the next request.
     */
    private RequestParams request = new RequestParams();
    private BroadcastReceiver broadcastReceiver;

    public static String logTag = UploadRectificationProgressFragment.class.getSimpleName();

    private ArrayList<Attachment> attachments = new ArrayList<>();

    private boolean openedAppSettings = false;

    /**
     * Index 0 is the camera permission and index 1 is write storage. openCamera and openGallery
     * check these by index, and the preference flag is always stored under index 0's name.
     */
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private boolean isBusy = false;

    private  String attachmentPath = "";
    private  String attachmentFormat = "";
    private  String attachmentName = "";
    private  String pendingName = "";

    /**
     * Holds at most one entry, the locally chosen photo, which only showImagePreview sets. When it
     * is empty there is no new photo, and UpdtDefectCaseTask skips the upload.
     */
    private ArrayList<Attachment> attachmentList;
    private String imagePath = "";

    private int photoIndex = 0;
    private boolean isAwaitingImage;

    /**
     * Timestamp text that openCamera sets; onActivityResult uses it again to find the captured
     * file by name.
     */
    private String photoTime = "";
    /**
     * Temporary JPEG that uploadAttachment creates when the chosen format needs conversion; it is
     * deleted and nulled after a successful upload.
     */
    private File convertedFile;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; all case
     * data therefore arrives through the arguments bundle instead.
     */
    public UploadRectificationProgressFragment() {
        this.attachmentList = new ArrayList<>();
        this.isAwaitingImage = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences are opened here, before any permission flow can read them.
        preferences = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        Bundle args = getArguments();

        if (args != null) {
            fragmentFrom = args.getString(fragmentFromKey);
            token = args.getString(tokenKey);
            caseId = args.getString(caseIdKey);
            remark = args.getString(remarkKey);
            preVpId = args.getString(preVpIdKey);
            itemNumber = args.getString(itemNumberKey);
            // Casts the serialized attachment list. It is null when the key is absent, which is
            // why bindAttachments and onPhotoClick check for null.
            attachments = (ArrayList<Attachment>) args.getSerializable(attachmentKey);

            Log.d(logTag, "bundle: " + args);
        }

        // Receives the edited image path. On the matching action it stores the imagePath extra and
        // rebuilds the preview, replacing any photo already shown.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(logTag, "received: " + intent.getAction());

                if (intent.getAction().equals("com.ixririx.ipjh.defect_report.get_attachment_path_rectification_progress")) {
                    imagePath = intent.getExtras().getString("imagePath");
                    Log.d(logTag, "image image 2 " + imagePath);
                    showImagePreview();
                    isAwaitingImage = false;
                }
            }
        };

        // The receiver is registered as not exported, so only broadcasts from this app reach it;
        // its filter comes from DefectBroadcast.createActionFilter. A failure during registration
        // is printed, and the fragment then carries on without the receiver.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ){
                ContextCompat.registerReceiver(getContext(), broadcastReceiver, DefectBroadcast.createActionFilter(),
                        ContextCompat.RECEIVER_NOT_EXPORTED);
            }else {
                ContextCompat.registerReceiver(getActivity(), broadcastReceiver, DefectBroadcast.createActionFilter(),
                        ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload_rectification_progress, container, false);

        // initViews must run first, because setListeners and bindAttachments both use the view
        // fields it assigns.
        initViews(view);
        setListeners();
        bindAttachments();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "DESTROY");
        // Pairs with the registration in onCreate, so the receiver lives for the whole fragment
        // lifetime, not only while the view exists.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    public void initViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        backButton = toolbarLayout.findViewById(R.id.toolbar_back_btn);
        toolbarTitle = toolbarLayout.findViewById(R.id.toolbar_title);
        // itemNumber must be present in the arguments, because String.replace throws
        // NullPointerException when the replacement is null.
        toolbarTitle.setText(getResources().getString(R.string.txt_item_count).replace("[count]", itemNumber));
        photoView = view.findViewById(R.id.img_photo);
        removeView = view.findViewById(R.id.img_remove);
        rectificationPhotoView = view.findViewById(R.id.img_rectification_photo);
        photoLayout = view.findViewById(R.id.ll_photo);
        addPhotoLayout = view.findViewById(R.id.ll_add_photo);
        remarkEdit = view.findViewById(R.id.edt_txt_remark);
        updateButton = view.findViewById(R.id.btn_update);
        cancelButton = view.findViewById(R.id.btn_cancel);
        resetText = view.findViewById(R.id.tv_reset);
        countText = view.findViewById(R.id.tv_count);
        // Caps the remark at 100 characters to match the "of 100" counter text. The counter starts
        // at 0, and setListeners keeps it current.
        remarkEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
        countText.setText(getResources().getString(R.string.txt_of_100_characters).replace("[count]", "0"));
    }

    /**
     * Shows the server photo of type REPORT_AFTER, if there is one, and fills in the remark. The
     * loop has no break, so if two such attachments exist, the later one sets attachmentId and the
     * image. The tag "fromBundle" marks a photo as present for onUpdateClick. If the list is
     * non-empty but holds no REPORT_AFTER entry, the views keep their state from the layout.
     */
    public void bindAttachments(){
        if (attachments != null && !attachments.isEmpty()){
            for(int i = 0; i < attachments.size(); i++){
                if(attachments.get(i).getType().equalsIgnoreCase("REPORT_AFTER")){
                    attachmentId = attachments.get(i).getId();
                    Picasso.get().load(attachments.get(i).getLink()).fit().centerCrop().into(photoView);
                    photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    photoView.setTag("fromBundle");
                    photoLayout.setVisibility(View.VISIBLE);
                    addPhotoLayout.setVisibility(View.GONE);
                    removeView.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            // With no attachments, the photo area is hidden and the add-photo area is shown; the
            // null tag makes onUpdateClick refuse to update.
            photoView.setTag(null);
            photoLayout.setVisibility(View.GONE);
            addPhotoLayout.setVisibility(View.VISIBLE);
            removeView.setVisibility(View.GONE);
        }

        // A null or empty remark leaves the field blank instead of overwriting it.
        if(remark != null && !remark.isEmpty()){
            remarkEdit.setText(remark);
        }
    }


    /**
     * Opens the full-screen viewer for one image; formatType is fixed to "image" whatever
     * attachmentFormat says.
     */
    public void openImageViewer(String attachmentFormat, String attachmentPath, String attachmentName) {
        Intent intent = new Intent(getActivity(), ViewImageVideoActivity.class);
        intent.putExtra("attachmentType", attachmentFormat);
        intent.putExtra("attachmentFile", attachmentPath);
        intent.putExtra("attachmentName", attachmentName);
        intent.putExtra("formatType", "image");
        getActivity().startActivity(intent);
    }

    public void setListeners(){
        backButton.setOnClickListener(view -> onBackButtonClick(view));
        photoView.setOnClickListener(view -> onPhotoClick(view));
        rectificationPhotoView.setOnClickListener(view -> onAddPhotoClick(view));
        updateButton.setOnClickListener(view -> onUpdateClick(view));
        cancelButton.setOnClickListener(view -> onCancelClick(view));
        resetText.setOnClickListener(view -> onResetClick(view));
        removeView.setOnClickListener(view -> onRemovePhotoClick(view));
        // After each edit, the counter shows the current length: with 37 typed characters, the
        // text shows 37 in place of [count]. The length filter keeps this value at 100 or below.
        remarkEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final int remainingSize = s.toString().length();
                countText.setText(getResources().getString(R.string.txt_of_100_characters).replace("[count]", String.valueOf(remainingSize)));
            }
        });
    }

    /**
     * Asks the case listing to refresh for this preVpId without a progress indicator, then leaves.
     * onCancelClick leaves without sending this broadcast.
     */
    private void onBackButtonClick(View view){
        Intent i = new Intent("com.ixririx.ipjh.defect_report.refresh_pre_vp_case_listing");
        i.putExtra("show_progress", false);
        i.putExtra("pre_vp_id", preVpId);
        getActivity().sendBroadcast(i);

        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Opens the first REPORT_AFTER attachment from the arguments, not the locally picked photo in
     * attachmentList. The format is the text after the last dot: for "after.jpg", lastIndexOf
     * gives 5 and the format is "jpg"; a name with no dot yields the whole name. If nothing
     * matches, the three fields keep their earlier values, which start as empty strings.
     */
    private void onPhotoClick(View view){
        if(attachments != null) {
            for (int i = 0; i < attachments.size(); i++) {
                if (attachments.get(i).getType().equalsIgnoreCase("REPORT_AFTER")) {
                    attachmentFormat = attachments.get(i).getName().
                            substring(attachments.get(i).getName().lastIndexOf(".") + 1);
                    attachmentPath = attachments.get(i).getLink();
                    attachmentName = attachments.get(i).getName();
                    break;
                }
            }
            openImageViewer(attachmentFormat, attachmentPath, attachmentName);
        }
    }

    private void onAddPhotoClick(View view){
        showPhotoSourceDialog();
    }

    /**
     * A non-null tag ("fromBundle" or "fromBitmap") means a photo is shown. Only then can the
     * update go ahead after confirmation; otherwise an error dialog asks for a photo.
     */
    private void onUpdateClick(View view){
        if (photoView.getTag() != null){
            AppDialog dialog = new AppDialog(getActivity());
            dialog.setIconResource(R.drawable.icon_alert);
            dialog.setTitle(getResources().getString(R.string.txt_confirmation));
            dialog.setMessage(getResources().getString(R.string.txt_update_the_rectification_photo));
            dialog.setPositiveButton(getResources().getString(R.string.txt_action_yes), view1 -> onConfirmUpdate(dialog, view1));
            dialog.show();
        }else {
            SimpleAppDialog dialog = new SimpleAppDialog(getActivity());
            dialog.setIconResource(R.drawable.icon_alert);
            dialog.setTitle(getResources().getString(R.string.txt_error));
            dialog.setMessage(getResources().getString(R.string.txt_attach_rectification_photo));
            // The error dialog's button only closes the dialog.
            dialog.setOkButton(getResources().getString(R.string.txt_action_yes), view1 -> onConfirmReset(dialog, view1));
            dialog.show();
        }
    }

    private void onCancelClick(View view){
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Clears both the photo and the remark; onRemovePhotoClick below does the same but leaves the
     * remark untouched.
     */
    private void onResetClick(View view){
        photoView.setImageBitmap(null);
        photoView.setTag(null);
        photoLayout.setVisibility(View.GONE);
        addPhotoLayout.setVisibility(View.VISIBLE);
        remarkEdit.setText("");
        removeView.setVisibility(View.GONE);
    }

    private void onRemovePhotoClick(View view){
        photoView.setImageBitmap(null);
        photoView.setTag(null);
        photoLayout.setVisibility(View.GONE);
        addPhotoLayout.setVisibility(View.VISIBLE);
        removeView.setVisibility(View.GONE);
    }

    /**
     * Sends the case update with type RECTIFICATION_REMARK. This dialog closes as soon as the task
     * starts, and the task shows its own loading dialog.
     */
    private void onConfirmUpdate(AppDialog dialog, View view){
        updateDefectCase(caseId, "RECTIFICATION_REMARK");
        dialog.dismiss();
    }

    private static void onConfirmReset(SimpleAppDialog dialog, View view){
        dialog.dismiss();
    }

    /**
     * Posts the remark for the case and then, on the same worker thread, uploads the new photo if
     * one is pending. The loading dialog appears in onPreExecute and closes in onPostExecute.
     */
    private class UpdtDefectCaseTask extends AsyncTask<Void, Void, Void> {

        WebService service = new WebService();

        private final String action;
        private final String token;
        private final String application;
        private final String caseId;
        private final String type;
        private boolean updated;

        UpdtDefectCaseTask(String action, String token, String application, String caseId, String type) {
            this.action = action;
            this.token = token;
            this.application = application;
            this.caseId = caseId;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A loading dialog already on screen is reused rather than stacked.
            if (!CommonUtilities.isProgressDialogShowing()) {
                CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        /**
         * The remark text is read when the request is sent, so edits made before the task starts
         * are included.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sApplication", application);
            request.put("iCaseId", caseId);
            request.put("sType", type);
            request.put("sRemark", remarkEdit.getText().toString());

            response = service.invokeProjectService(request);
            success = Boolean.parseBoolean(response.get("success").toString());
            updated = success;

            Log.d("RESPONSE", String.valueOf(response));

            // uploadAttachment overwrites success with the upload result, so updated ends true
            // only if both calls succeed; for example, a successful update followed by a failed
            // upload gives false. The upload sends only the first list entry and uses the
            // fragment's caseId as its type id.
            if (!attachmentList.isEmpty()){
                uploadAttachment(addAttachmentAction,
                        "PJH_PREVP_REPORT_AFTER", UploadRectificationProgressFragment.this.caseId,
                        attachmentList.get(0).getLink());
                updated = updated && success;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The loading dialog is closed before the check below, so it also closes when the
            // update fails or the fragment is gone.
            CommonUtilities.dismissProgressDialog();

            // Skips the broadcasts and dialog if the fragment was detached while the request ran,
            // or if the server did not report success.
            if(isAdded() && updated) {
                    Intent i = new Intent("com.ixririx.ipjh.defect_report.refresh_pre_vp_case_listing");
                    i.putExtra("show_progress", false);
                    i.putExtra("pre_vp_id", preVpId);
                    getActivity().sendBroadcast(i);

                    // The second broadcast carries the remark and attachmentList; the list is
                    // empty when no new photo was chosen.
                    Intent intent = new Intent("com.ixririx.ipjh.defect_report.refresh_rectification_progress");
                    intent.putExtra("remark", remarkEdit.getText().toString());
                    intent.putExtra("attachments", attachmentList);
                    getActivity().sendBroadcast(intent);

                    SimpleAppDialog dialog = new SimpleAppDialog(getActivity());
                    dialog.setIconResource(R.drawable.dialog_icon_thick);
                    dialog.setTitle(getResources().getString(R.string.success));
                    dialog.setMessage(getResources().getString(R.string.txt_rectification_updated));
                    dialog.setOkButton(getResources().getString(R.string.txt_action_ok), view -> onOkClick(dialog, view));
                    dialog.show();
            }
        }

        /**
         * Leaves the fragment first, then closes the dialog.
         */
        private void onOkClick(SimpleAppDialog dialog, View view){
            getActivity().getSupportFragmentManager().popBackStack();
            dialog.dismiss();
        }
    }

    /**
     * Matches the chosen label against the same string resources that showPhotoSourceDialog used
     * to build the list, so the two must stay in step.
     */
    private void onPhotoSourceSelected(CharSequence[] options, DialogInterface dialog, int which){
        if (options[which].equals(getResources().getString(R.string.txt_take_photo))) {
            openCamera();
        } else if (options[which].equals(getResources().getString(R.string.txt_choose_from_gallery))) {
            openGallery();
        }
        else if (options[which].equals(getResources().getString(R.string.txt_action_cancel))) {
            dialog.dismiss();
        }
    }

    /**
     * Names the output file img_ followed by a 14-digit yyyyMMddHHmmss timestamp and .jpg. The
     * file goes in the app's external Pictures directory on API 29 and above, or at the root of
     * external storage below that. It is shared through FileProvider with the authority given
     * here, which must match a provider the app declares, or getUriForFile throws. The camera
     * opens with request code 2 once permissions allow. Otherwise the user gets a rationale
     * dialog, a direct request with code 100, or an app-settings dialog.
     */
    public void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Locale locale = Locale.ENGLISH;
        // The English locale keeps the digits ASCII on every device, so the name built here
        // matches the one onActivityResult searches for.
        photoTime = new SimpleDateFormat("yyyyMMddHHmmss", locale).format(Calendar.getInstance().getTimeInMillis());

        Log.d(logTag, "photoTime : " + photoTime);

        File f;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            Context context = getContext();
            Objects.requireNonNull(context);
            f = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img_" + photoTime + ".jpg");
        }else{
            f = new File(Environment.getExternalStorageDirectory(), "img_" + photoTime + ".jpg");
        }

        // EXTRA_OUTPUT tells the camera app to write the full-size image to this file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", f));

        // From API 33 only the camera permission is checked; below that, both camera and write
        // storage must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                    == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(intent, 2);
                CommonUtilities.isMenuLoaded = true;
                CommonUtilities.externalActivityLaunched = true;
            } else {
                // The rationale flag is true after an earlier denial that was not permanent; this
                // dialog explains the need and asks again with code 100.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(permissions,100);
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
                    // With no rationale and no stored flag, the permission was never requested, so
                    // the system prompt is shown directly. With the flag set, the code treats the
                    // request as refused for good and offers the app settings screen with request
                    // code 101.
                    if (!preferences.getBoolean(permissions[0], false)) {
                        requestPermissions(permissions,100);
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);
                        builder.setCustomTitle(title);
                        builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                        builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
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
                        builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.show();
                    }
                }
                // Remember that the permission was requested once, so later refusals lead to the app settings
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(permissions[0], true);
                editor.commit();
            }
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(),
                    permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(intent, 2);
                CommonUtilities.isMenuLoaded = true;
                CommonUtilities.externalActivityLaunched = true;
            } else {
                // Below API 33, the rationale dialog names only the permissions whose rationale
                // flag is true. If the camera flag is false and the storage flag true, the message
                // and the deny toast cover storage. If the camera flag is true and the storage
                // flag false, they cover the camera. If both are true, they cover both.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    String s;
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                        builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                        s = "You denied storage access";
                    } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                        builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/>"));
                        s = "You denied camera access";
                    } else {
                        builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                        s = "You denied camera and storage access";
                    }

                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(permissions,100);
                        }
                    });
                    String finalS = s;
                    builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), finalS, Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                } else {
                    // Applies the same first-request check as above, reading the flag stored under
                    // the camera permission's name.
                    if (!preferences.getBoolean(permissions[0], false)) {
                        requestPermissions(permissions,100);
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0, 0);
                        builder.setCustomTitle(title);
                        builder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                        builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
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
                        builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.show();
                    }
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(permissions[0], true);
                editor.commit();
            }
        }
    }

    /**
     * Below API 33 this method checks permissions[1], which is WRITE_EXTERNAL_STORAGE, and asks
     * for it with request code 102; from API 33 on the picker opens without that check.
     */
    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // When storage is already granted, or on API 33 and above, the else branch opens an
        // image-only picker with code 3. openGalleryPicker, by contrast, accepts any type and uses
        // code 1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getActivity(), permissions[1])
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);
                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                102);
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
                // This check reads the flag stored under the camera permission's name, which
                // openCamera also writes. So once openCamera has recorded a request, a later
                // storage refusal here leads straight to the settings dialog with code 103.
                if (!preferences.getBoolean(permissions[0], false)) {
                    requestPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            102);
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // onActivityResult handles code 103: on return from settings, it opens
                            // the any-type picker if storage is now granted.
                            startActivityForResult(intent, 103);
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
                }
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        } else {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, 3);
            CommonUtilities.externalActivityLaunched = true;
        }
    }

    /**
     * Acts only on request code 102. On grant it opens the any-type picker; on refusal it explains
     * again when a rationale is allowed, and otherwise shows a toast. Results for code 100 from
     * openCamera produce no action here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == 102) {
            // An empty grantResults array, which the system returns when the request is
            // interrupted, counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGalleryPicker();

            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);
                    builder.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
                    builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    102);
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
    }

    /**
     * Opens a picker for any file type; its result code 1 is processed in onActivityResult like
     * code 3.
     */
    private void openGalleryPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
        CommonUtilities.externalActivityLaunched = true;
    }

    /**
     * Runs on UpdtDefectCaseTask's worker thread, not the main thread. On success it deletes the
     * old server attachment by attachmentId and removes any converted temporary file; on failure
     * it only logs.
     */
    private void uploadAttachment(String action, String type, String typeId, String attachmentFile){
        WebService service = new WebService();

        request = new RequestParams();
        request.put("sAction", action);
        request.put("sToken", token);
        request.put("sType", type);
        request.put("iTypeId", typeId);
        request.put("sRequestType", "POST");

        // An empty path skips the file part, and the request is still sent. A missing file is
        // printed, and the request then goes out without attachment1.
        if (!TextUtils.isEmpty(attachmentFile)) {
            try {
                Log.d("attachmentPath", attachmentFile);

                // The format is the text after the last dot of the path: "/x/img_1.heic" gives
                // "heic", and ImageConvertUtils decides whether the file must become a JPEG first.
                String format = attachmentFile.substring(attachmentFile.lastIndexOf('.') + 1);

                Log.d("attachmentFileFormat", format);

                if (ImageConvertUtils.needsConversion(format)) {
                    convertedFile = ImageConvertUtils.convertToJpeg(getActivity(), attachmentFile);
                    request.put("attachment1", convertedFile);

                    Log.d(logTag, "AddAttachment: Converted jpeg file has uploaded");

                } else {
                    request.put("attachment1", new File(attachmentFile));

                    Log.d(logTag, "AddAttachment: " + format + " file has uploaded");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        response = service.invokeProjectService(request);
        success = Boolean.parseBoolean(response.get("success").toString());

        Log.d("RESPONSE", String.valueOf(response));

        // The old photo is deleted only after a successful upload, so a failed upload leaves the
        // previous attachment on the server.
        if (success) {
            deleteAttachment(attachmentId);
            if (convertedFile != null) {
                ImageConvertUtils.deleteConvertedFile(convertedFile);
                convertedFile = null;

                Log.d(logTag, "convertedAttachmentImage cleared");
            }

        }
        else {
            Log.e(logTag, "Couldn't get any data from the url");
        }
    }



    /**
     * Removes one attachment by id. It shows no loading dialog and reports nothing to the UI; a
     * failure is only logged.
     */
    private class DeletePreVpAttachmentTask extends AsyncTask<Void, Void, Void> {

        WebService service = new WebService();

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
        protected Void doInBackground(Void... voids) {
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sApplication", application);
            request.put("iAttachmentId", attachmentId);

            response = service.invokeProjectService(request);
            success = Boolean.parseBoolean(response.get("success").toString());

            Log.d("RESPONSE", String.valueOf(response));

            if(!success) {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if(isAdded()) {
                success.booleanValue();
            }
        }
    }

    /**
     * Called from uploadAttachment on a worker thread, it starts its own task. With no network, or
     * when the device check fails, it closes any progress dialog and shows a message instead.
     */
    public void deleteAttachment(String attachmentId){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isDeviceCompatible()){
                new DeletePreVpAttachmentTask(deleteAttachmentAction, token, "ANDROID", attachmentId).execute();
                CommonUtilities.pendingLogout = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Entry point for the update. It runs the same two checks as deleteAttachment, and
     * pendingLogout is cleared once the task has started.
     */
    public void updateDefectCase(String caseId, String type){
        if(CommonUtilities.isNetworkAvailable(getActivity())){
            if(CommonUtilities.isDeviceCompatible()){
                 new UpdtDefectCaseTask(updateAction, token, "ANDROID", caseId, type).execute();
                 CommonUtilities.pendingLogout = false;
            }else{
                CommonUtilities.dismissProgressDialog();
                CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.lost_connection_to_host), false);
            }
        }else{
            CommonUtilities.dismissProgressDialog();
            CommonUtilities.showMessageDialog(getActivity(), getResources().getString(R.string.no_internet_connection), false);
        }
    }

    /**
     * Only RESULT_OK results for codes 2, 3 and 1 produce an image path. Code 103 sits in the else
     * branch, so it is handled only when the result is not RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            Log.d(logTag, "attachlist: " + attachmentList);
            Log.d(logTag, "photo Data: " + data);
            // For code 2, the captured file is found by scanning the camera's output directory for
            // img_ plus photoTime plus .jpg. If no entry matches, file still points at the
            // directory itself. If listFiles returns null, the resulting exception is caught and
            // printed.
            if (requestCode == 2) {
                try {
                    File file;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        Context context = getContext();
                        Objects.requireNonNull(context);
                        file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                    }else{
                        file = new File(Environment.getExternalStorageDirectory().toString());
                    }
                    Log.d(logTag, "file: " + file);
                    for (File temp : file.listFiles()) {
                        // photoTime changes on every openCamera call, so only the latest capture
                        // can be found.
                        if (temp.getName().equals("img_" + photoTime + ".jpg")) {
                            file = temp;
                            break;
                        }
                    }

                    imagePath = file.getAbsolutePath();

                    Log.d(logTag, "attachmentPath: " + imagePath);

                    // The size is computed by integer division into whole megabytes. A file of
                    // 27,158,118 bytes divides to 25 and passes; 27,262,976 bytes gives 26, which
                    // shows the size alert instead of opening the editor.
                    long length = new File(imagePath).length() / (1024 * 1024);
                    HashMap<String, Object> responseData = new HashMap<>();
                    if (length > 25) {
                        showResultDialog("ATT");
                    } else {
                        openPhotoEditor();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 3 || requestCode == 1) {
                try {
                    // On API 30 and above, FileUtilsPath copies the picked content into a file,
                    // given the Downloads directory name; below that, it resolves the URI to a
                    // path. Either way, imagePath must name a readable file for the size check.
                    Uri contentURI = data.getData();

                    int androidApi = Build.VERSION.SDK_INT;

                    if (androidApi >= Build.VERSION_CODES.R) {
                        imagePath = FileUtilsPath.copyUriToFile(getActivity(), contentURI, Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        imagePath = FileUtilsPath.getPathFromUri(getActivity(), contentURI);
                    }

                    // Applies the same 25 MB rule and the same editor step as for camera photos.
                    long length = new File(imagePath).length() / (1024 * 1024);
                    HashMap<String, Object> responseData = new HashMap<>();
                    if (length > 25) {
                        showResultDialog("ATT");
                    } else {
                        openPhotoEditor();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d(logTag, "attachmentlist: " + attachmentList);

        }else if (requestCode == 103) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[1])
                    == PackageManager.PERMISSION_GRANTED) {
                openGalleryPicker();
            }
        }

    }

    /**
     * The editor is opened with startActivity, so no result arrives in onActivityResult; the
     * receiver registered in onCreate is how an image path comes back.
     */
    private void openPhotoEditor() {
        Intent i = new Intent(getActivity(), PhotoEditorActivity.class);
        i.putExtra("selectedImagePath", imagePath);
        i.putExtra("fragmentFrom", "UploadRectificationProgressFragment");

        startActivity(i);
    }

    /**
     * Replaces attachmentList with a single REPORT_AFTER entry whose name is the path after the
     * last slash, so "/a/b/img_x.jpg" gives "img_x.jpg". The bitmap is rotated according to its
     * EXIF data, then scaled to 120 by 120 pixels whatever its aspect ratio. The "fromBitmap" tag
     * then lets onUpdateClick proceed.
     */
    private void showImagePreview() {

        attachmentList.clear();
        Attachment attachment = new Attachment();
        attachment.setType("REPORT_AFTER");
        attachment.setLink(imagePath);
        attachment.setName(imagePath.substring(imagePath.lastIndexOf("/") + 1));
        attachmentList.add(attachment);
        Log.d(logTag, "1attachmentlist: " + attachmentList.size());

        if (!attachmentList.isEmpty()) {
            //set custom size in pixel or scale
            Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);
            Bitmap originalBitmap = ExifUtils.rotateIfRequired(imagePath, myBitmap);

            int dimension = 120;

            Bitmap thumbnail = Bitmap.createScaledBitmap(originalBitmap, dimension, dimension, true);

            photoView.setImageBitmap(thumbnail);
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photoView.setTag("fromBitmap");
            addPhotoLayout.setVisibility(View.GONE);
            photoLayout.setVisibility(View.VISIBLE);
            removeView.setVisibility(View.VISIBLE);
        } else {
            photoView.setTag(null);
            photoLayout.setVisibility(View.GONE);
            addPhotoLayout.setVisibility(View.VISIBLE);
            removeView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a non-cancelable dialog from dialog_common. The type is matched ignoring case: "ATT"
     * shows the attachment-failed alert used for oversized files, and "SUC" a success message. Any
     * other value leaves the icon and text as the layout defines them.
     */
    private void showResultDialog(final String actionType) {

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout rootLayout = dialogView.findViewById(R.id.layout_root);
        ImageView iconImageView = dialogView.findViewById(R.id.img_icon);
        Button okButton = dialogView.findViewById(R.id.btn_ok);
        TextView msgTextView = dialogView.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            if (actionType.equalsIgnoreCase("ATT")) {
                iconImageView.setImageResource(R.drawable.icon_alert);
                String msg = getResources().getString(R.string.txt_upload_attachment_failed_msg);
                msgTextView.setText(msg);
            }
            else if(actionType.equalsIgnoreCase("SUC")){
                iconImageView.setImageResource(R.drawable.dialog_icon_thick);
                String msg = getResources().getString(R.string.txt_defect_report_success_msg);
                msgTextView.setText(msg);
            }
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        // The dialog is kept in the field so the OK listener can dismiss it. Its window background
        // is made transparent so that only the layout's own drawable shapes the dialog.
        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                actionType.equalsIgnoreCase("SUC");
            }
        });
    }

    /**
     * Offers three choices: camera, gallery and cancel. The chosen index goes to
     * onPhotoSourceSelected together with this same array.
     */
    private void showPhotoSourceDialog() {

        final CharSequence[] options = {
                getResources().getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(options, (dialog, yes) -> onPhotoSourceSelected(options, dialog, yes));
        builder.show();
    }
}
