/*
 * Lets the user edit the rectification attachments of one defect case and send the changes to a
 * web service. Attachments loaded from the case arguments and new photos or videos share
 * allAttachments, which the adapter wraps directly. Changes wait in three queues: newAttachments
 * to upload, deletedAttachmentIds to delete and remarkEdits for remarks of existing ones. Edited
 * photos come back through two broadcast receivers that add or replace a row. Update runs the
 * queues as AsyncTasks and, only after every group succeeds, shows a success dialog, broadcasts
 * refresh requests and pops the back stack.
 */
package com.ixririx.ipjh.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.activity.PhotoEditorActivity;
import com.ixririx.ipjh.activity.ViewImageVideoActivity;
import com.ixririx.ipjh.entity.Attachment;
import com.ixririx.ipjh.entity.DefectReport.Case;
import com.ixririx.ipjh.entity.DefectReport.DefectBroadcast;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.CustomWidget.CustomDialog.SimpleAppDialog;
import com.ixririx.ipjh.utils.ExifUtils;
import com.ixririx.ipjh.utils.FileUtilsPath;
import com.ixririx.ipjh.utils.ImageConvertUtils;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

public class DefectReportRectificationProgressFragment extends Fragment {

    public static String TAG = DefectReportRectificationProgressFragment.class.getSimpleName();
    /**
     * onCreate reads fragmentFromKey, tokenKey, ticketNoKey and caseDetailKey from the arguments
     * bundle, so whoever builds the bundle must use these exact key strings.
     */
    public static String fragmentFromKey = "fragment_from";
    public static String locationKey = "location";
    public static String statusKey = "status";
    public static String attachmentRectificationKey = "attachment_rectification";
    public static String tokenKey = "token";
    public static String caseIdKey = "case_id";
    public static String caseDetailKey = "case_detail";
    public static String ticketNoKey = "ticket_no";

    private Uri videoUri;

    /**
     * Response of the most recent web service call, assigned in each task's doInBackground and
     * read straight after for its success entry. That entry is parsed with Boolean.parseBoolean,
     * so only the text true, in any letter case, counts as success.
     */
    private HashMap<String, Object> responseMap;
    /**
     * Holds one boolean per permission name, set once a permission flow has asked. The camera,
     * video and gallery flows all read and write the key permissions[0], which, when no rationale
     * is due, decides between asking again and sending the user to app settings.
     */
    private SharedPreferences preferences;
    private String fragmentFrom;
    private String token;
    private String locationName;
    private String itemName;
    private String projectName;
    private String categoryName;
    private String ticketNo;
    /**
     * Case passed in the arguments. loadCaseDetails reads its fields and attachments, uploads send
     * its id as iTypeId and the item-details refresh broadcast sends it as caseId, so it must be
     * present before the view is created.
     */
    private Case caseData;

    /**
     * Values sent as sAction by the upload, delete and remark tasks respectively.
     */
    private String uploadAction = "uploadAttachment";
    private String deleteAction = "deleteAttachment";
    private String editRemarkAction = "editAttachmentRemark";

    private AlertDialog resultDialog;

    private RecyclerView.Adapter attachmentAdapter;
    /**
     * Shared parameter holder: each task's doInBackground replaces it with a fresh RequestParams
     * before filling it, so nothing from an earlier request is carried over.
     */
    private RequestParams request = new RequestParams();
    private ArrayList<Attachment> attachments = new ArrayList<>();
    private BroadcastReceiver attachmentPathReceiver;
    private BroadcastReceiver editAttachmentReceiver;
    private boolean openedSettings = false;
    /**
     * Index 0 is the camera permission and index 1 the storage write permission; the permission
     * flows refer to them by index, so the order here matters.
     */
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private boolean permissionPending = false;
    private boolean isPhoto = false;
    private String pendingPath = "";
    private String pendingName = "";
    private String pendingRemark = "";
    private String pendingSource = "";
    /**
     * Path of the file being added: set from a capture or picker result or from the add broadcast,
     * then read by openPhotoEditor and addNewAttachment, so it holds the last file handled.
     */
    private String imagePath = "";
    private int pendingIndex = 0;
    /**
     * Timestamp naming the camera output file as img_ plus this value plus .jpg. openCamera sets
     * it and onActivityResult uses it to find the same file, so another openCamera call in between
     * would change which file is looked for.
     */
    private String photoTime = "";
    /**
     * Every row the list shows, existing and new. AttachmentAdapter holds this same list object,
     * so adding or removing here changes the adapter's data once it is notified. Its size is what
     * the five-attachment limit checks.
     */
    private ArrayList<Attachment> allAttachments = new ArrayList<>();
    /**
     * Attachments to upload on Update. The same Attachment objects also sit in allAttachments, so
     * a remark typed on a new row or the removal of that row reaches this queue too.
     */
    private ArrayList<Attachment> newAttachments = new ArrayList<>();
    /**
     * Server ids to delete on Update, filled by row removal and by replacing an edited photo.
     */
    private ArrayList<String> deletedAttachmentIds = new ArrayList<>();
    /**
     * One map per existing attachment whose remark changed, with keys AttachmentId and Remark, all
     * sent in one request by EditRemarkAttachmentTask.
     */
    private ArrayList<HashMap<String,String>> remarkEdits = new ArrayList<>();

    /**
     * Completion flags for the three groups started by submitChanges; finishIfAllDone acts only
     * when all three are true.
     */
    private boolean uploadDone = false;
    private boolean deleteDone = false;
    private boolean editDone = false;

    /**
     * Turns imagePath into a new local attachment row queued for upload. It gets no id, which
     * marks it as not yet on the server, so removing it later only drops it from the lists.
     */
    private void addNewAttachment() {
        Attachment newAttachment = new Attachment();
        // Format is the text after the last dot and name the text after the last slash:
        // /sdcard/Pictures/img_1.jpg gives jpg and img_1.jpg. A path with no dot gives the whole
        // path as format, since lastIndexOf returns -1 and adding 1 makes it 0.
        String imageFormat = this.imagePath.substring(this.imagePath.lastIndexOf(".")+1);
        String uploadPath = this.imagePath;
        String fileName = this.imagePath.substring(this.imagePath.lastIndexOf("/")+1);

        newAttachment.setFormat(imageFormat);
        newAttachment.setLink(uploadPath);
        newAttachment.setName(fileName);
        newAttachment.setType("NewAdded");

        allAttachments.add(newAttachment);
        newAttachments.add(newAttachment);

        Log.d(TAG, "1attachmentlist: "+allAttachments.size());
        // The first row creates the adapter and attaches it to the list; later rows only notify
        // the existing one, which already wraps allAttachments. A list emptied by removals and
        // then filled again gets a new adapter here.
        if(!allAttachments.isEmpty()){
            if(allAttachments.size() < 5 && allAttachments.size()==1){
                attachmentAdapter = new AttachmentAdapter(allAttachments);
                attachmentAdapter.notifyDataSetChanged();
                attachmentList.setAdapter(attachmentAdapter);
            }
            else{
                attachmentAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Called from each group's completion callback. Because submitChanges sets the flags of groups
     * with no work to true before any task can finish, the last group to succeed is the one that
     * gets past this check and shows the dialog.
     */
    private void finishIfAllDone() {
        if (uploadDone && deleteDone && editDone) {
            CommonUtilities.dismissProgressDialog();

            SimpleAppDialog simpleAppDialog = new SimpleAppDialog(getContext());
            simpleAppDialog.setIconResource(R.drawable.dialog_icon_thick);
            simpleAppDialog.setTitle(getResources().getString(R.string.success));
            simpleAppDialog.setMessage(getResources().getString(R.string.txt_succes_update_rectification_and_remark));
            // OK dismisses the dialog, sends the refresh broadcasts and leaves this screen through
            // notifyAndClose.
            simpleAppDialog.setOkButton(getResources().getString(R.string.txt_action_ok), (view) -> notifyAndClose(simpleAppDialog, view));
            simpleAppDialog.show();
        }
    }

    /**
     * An edited existing photo is replaced rather than changed in place. The edited file is queued
     * as a new "editPhoto" upload carrying the remark, and the old attachment id is queued for
     * deletion. The list row at pos is pointed at the edited file so it shows at once, and then
     * stands for that upload, so a later edit or removal of the row applies to it. A photo with no
     * id yet is queued for upload as its own row, which now carries the edited file.
     */
    private void updateEditedAttachment(String attachmentId, String imagePath, int pos, String attachmentRemark) {
        String afterEditPath = imagePath;
        int position = pos;
        String id = attachmentId;

        // pos is the bound position sent with the editor intent and indexes allAttachments
        // directly, so it must still point at the same row when the edit comes back.
        allAttachments.get(position).setLink(afterEditPath);
        attachmentAdapter.notifyDataSetChanged();
        if (id == null || id.isEmpty()) return;

        // For an edited file at /x/edit_3.png the replacement gets format png and name edit_3.png
        // and no id, so later remark typing on this row changes its own remark instead of queuing
        // a remark edit.
        Attachment attachment = new Attachment();
        attachment.setFormat(afterEditPath.substring(afterEditPath.lastIndexOf(".")+1));
        attachment.setLink(afterEditPath);
        attachment.setName(afterEditPath.substring(afterEditPath.lastIndexOf("/")+1));
        attachment.setRemark(attachmentRemark);
        attachment.setType("editPhoto");
        newAttachments.add(attachment);
        allAttachments.set(position, attachment);

        // The remark goes with the upload, so a remark edit queued for the replaced id is dropped.
        for (int i = remarkEdits.size() - 1; i >= 0; i--) {
            if (id.equals(remarkEdits.get(i).get("AttachmentId"))) remarkEdits.remove(i);
        }
        deletedAttachmentIds.add(id);
    }

    /**
     * Closes the success dialog, asks the other defect screens to reload through four app
     * broadcasts, then pops this fragment off the back stack.
     */
    private void notifyAndClose(SimpleAppDialog simpleAppDialog, View view) {
        simpleAppDialog.dismiss();

        // refresh defect item listing
        Intent intent = new Intent("com.ixririx.ipjh.defect_report.refresh_defect_item_listing");
        // show_progress is false for the listing, details and report refreshes and true only for
        // the item-details refresh, which also carries the case id.
        intent.putExtra("show_progress", false);
        getActivity().sendBroadcast(intent);

        // reload defect details
        Intent detailsIntent = new Intent("com.ixririx.ipjh.defect_report.get_defect_details");
        detailsIntent.putExtra("show_progress", false);
        getActivity().sendBroadcast(detailsIntent);

        // refresh report listing
        Intent reportListingIntent = new Intent("com.ixririx.ipjh.defect_report.refresh_report_listing");
        reportListingIntent.putExtra("show_progress", false);
        getActivity().sendBroadcast(reportListingIntent);

        // refresh defect item details
        Intent itemDetailsIntent = new Intent("com.ixririx.ipjh.defect_report.refresh_defect_item_details");
        itemDetailsIntent.putExtra("show_progress", true);
        itemDetailsIntent.putExtra("caseId", caseData.getId());
        getActivity().sendBroadcast(itemDetailsIntent);

        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Completion callback of DeleteAttachmentTask; all ids go in a single request, so one success
     * completes the delete group.
     */
    private void markDeleteDone() {
        this.deleteDone = true;
        finishIfAllDone();
    }

    /**
     * Maps the chosen text back to an action by comparing it with the same string resources
     * showAddOptionsDialog used to build the items, so both places must use matching resources.
     */
    private void onAddOptionSelected(CharSequence[] items, DialogInterface dialog, int position) {
        if (items[position].equals(this.getResources().getString(R.string.txt_take_photo))) {
            // openCamera reads isPhoto to choose photo capture instead of video capture. The call
            // runs synchronously, so setting the flag just around it is enough, and resetting it
            // leaves openCamera in video mode otherwise.
            this.isPhoto = true;
            openCamera();
            this.isPhoto = false;
        } else if (items[position].equals(this.getResources().getString(R.string.txt_take_video))) {
            Log.d(TAG, "isPhoto: " + this.isPhoto);
            openVideoCamera();
        } else {
            if (items[position].equals(this.getResources().getString(R.string.txt_choose_from_gallery))) {
                // Choosing the gallery leads to openGallery, which may start a permission request
                // instead of the picker.
                openGallery();
            } else if (items[position].equals(this.getResources().getString(R.string.txt_action_cancel))) {
                dialog.dismiss();
            }
        }
    }

    private void onBackClicked(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * The limit counts every row in allAttachments, existing and new, so with five rows the add
     * dialog does not open; a removed row frees a slot at once.
     */
    private void onAddAttachmentClicked(View view) {
        if (this.allAttachments.size() >= 5) {
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_max_attachment), Toast.LENGTH_LONG).show();
        }
        else{
            showAddOptionsDialog();
        }
    }

    private static void dismissDialog(SimpleAppDialog simpleAppDialog, View view) {
        simpleAppDialog.dismiss();
    }

    /**
     * With no queued change, Update either warns that a rectification photo is needed when the
     * list is empty or simply leaves the screen; otherwise it sends the queued changes.
     */
    private void onUpdateClicked(View view) {
        if(newAttachments.isEmpty() && deletedAttachmentIds.isEmpty() && remarkEdits.isEmpty()){
            // Reached with nothing queued, for example a case with no attachments where the user
            // added nothing, or one whose only new row was removed again.
            if(allAttachments == null || allAttachments.isEmpty()){
                SimpleAppDialog simpleAppDialog = new SimpleAppDialog(getActivity());
                simpleAppDialog.setIconResource(R.drawable.icon_alert);
                simpleAppDialog.setTitle(getResources().getString(R.string.txt_error));
                simpleAppDialog.setMessage(getResources().getString(R.string.txt_attach_rectification_photo));
                simpleAppDialog.setOkButton(getResources().getString(R.string.txt_action_yes), (view1) -> dismissDialog(simpleAppDialog, view1));
                simpleAppDialog.show();
            }
            else {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
        else {
            submitChanges();
        }
    }

    private void onCancelClicked(View view) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Starts the photo editor on imagePath with no purpose extra, unlike the editOnly launch of
     * editAttachmentPhoto. Rows for new photos are added by attachmentPathReceiver when a
     * get_attachment_path broadcast arrives, not here.
     */
    private void openPhotoEditor() {
        Intent intent = new Intent(getActivity(), PhotoEditorActivity.class);
        intent.putExtra("selectedImagePath", imagePath);


        startActivity(intent);
    }

    /**
     * Sends all queued changes at once: one upload task per new attachment, one delete task with
     * every queued id and one task with every remark edit. AtomicInteger holders let the lambdas,
     * which need effectively final captures, count down the remaining work. Each group's flag is
     * cleared when it has work and set at once when it has none.
     */
    private void submitChanges() {
        // For three new attachments the counter starts at 3; each successful upload lowers it and
        // the one that reaches 0 marks the upload group done. A failed upload skips its callback,
        // so the counter stays above 0 and no success dialog appears.
        AtomicInteger uploadCount = new AtomicInteger(newAttachments.size());
        AtomicInteger deleteCount = new AtomicInteger(deletedAttachmentIds.size());
        AtomicInteger editCount = new AtomicInteger(remarkEdits.size());
        // UPLOAD
        if (uploadCount.get() != 0) {
            uploadDone = false;

            for (int i = 0; i < newAttachments.size(); i++) {
                Attachment attachment = newAttachments.get(i);

                // The link and remark are read now, when the task is built, so they reflect the
                // row as it stood when Update was pressed.
                AsyncTask task = new UploadAttachmentTask(uploadAction, token, "ANDROID", "DEFECT_CASE_RECTIFY", caseData.getId(), attachment.getLink(), attachment.getRemark(),
                        () -> {
                            // decrementAndGet returns the new count, so only the callback that
                            // brings it to 0 sets the flag.
                            if (uploadCount.decrementAndGet() == 0) {
                                uploadDone = true;
                                finishIfAllDone();
                            }
                        });
                // AsyncTask.execute runs tasks one after another on the shared serial executor, so
                // uploads go in list order and the delete and remark tasks queued below follow
                // them. Their background steps do not overlap, which matters because they share
                // request and responseMap.
                task.execute(new Void[0]);
            }

        } else {
            // No uploads: marked done now so a delete-only or remark-only update can still finish.
            uploadDone = true;
        }

        // DELETE
        if (deleteCount.get() != 0) {
            deleteDone = false;
            // The queued id list itself is handed to the task, which reads it when building the
            // request in its background step.
            new DeleteAttachmentTask(deleteAction, token, "ANDROID", deletedAttachmentIds,
                    () -> markDeleteDone()).execute();
        } else {
            deleteDone = true;
        }

        // EDIT REMARK
        if (editCount.get() != 0) {
            editDone = false;
            // All remark edits travel in one request, so one success completes the edit group.
            new EditRemarkAttachmentTask(editRemarkAction, token, "ANDROID", remarkEdits,
                    () -> {
                        editDone = true;
                        finishIfAllDone();
                    }).execute();
        } else {
            editDone = true;
        }
    }

    /**
     * Opens a chooser for any file type under request code 1, the same code as the gallery, so its
     * result goes through the gallery branch of onActivityResult. It runs after storage permission
     * is granted or after returning from settings with it granted.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);

        CommonUtilities.externalActivityLaunched = true;
    }

    /**
     * Completion hook for one upload, run on the main thread from onPostExecute only when the
     * upload succeeded and the fragment is still added.
     */
    private interface UploadCallback {
        void onUploadComplete();

    }
    /**
     * Uploads one file, with an optional remark, through WebService.invokeAttachmentService. The
     * background step builds the parameters and calls the service; onPostExecute reports success
     * to the callback and deletes any converted copy.
     */
    private class UploadAttachmentTask extends AsyncTask<Void, Void, Void> {

        private final String action;
        private final String token;
        private final String application;
        private final String type;
        private final String typeId;
        private final String filePath;
        private final String remark;
        private UploadCallback callback;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it on the
         * main thread.
         */
        private boolean requestSuccess;
        private File convertedFile;

        WebService webService = new WebService();

        UploadAttachmentTask(String action, String token, String application, String type, String typeId, String filePath, String remark, UploadCallback callback) {
            this.action = action;
            this.token = token;
            this.application = application;
            this.type = type;
            this.typeId = typeId;
            this.filePath = filePath;
            this.remark = remark;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // All tasks share one global progress dialog; it is shown only if not already visible,
            // so tasks started together show a single dialog.
            if (!CommonUtilities.isProgressDialogShowing()) {
                CommonUtilities.showLoadingDialog(DefectReportRectificationProgressFragment.this.getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final WebService webService = new WebService();
            // The request carries action, token, sType DEFECT_CASE_RECTIFY, the case id as iTypeId
            // and POST as sRequestType.
            request = new RequestParams();
            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sType", type);
            request.put("iTypeId", typeId);
            request.put("sRequestType", "POST");

            // Remark is sent only when non-empty, so a new attachment without text goes without a
            // Remark field.
            if (!TextUtils.isEmpty(remark)) {
                request.put("Remark", remark);
            }
            if (!TextUtils.isEmpty(filePath)) {
                try {
                    Log.d("attachmentPath", filePath);
                    String attachmentFileFormat = filePath.substring(filePath.lastIndexOf('.') + 1);
                    Log.d("attachmentFileFormat", attachmentFileFormat);

                    // When ImageConvertUtils.needsConversion accepts the extension, the file
                    // returned by convertToJpeg is attached instead of the original and kept in
                    // convertedFile so onPostExecute can delete it.
                    if(ImageConvertUtils.needsConversion(attachmentFileFormat)){
                        convertedFile = ImageConvertUtils.convertToJpeg(getActivity(), filePath);
                        request.put("attachment", convertedFile);
                        Log.d(TAG, "AddAttachment: " + "Converted jpeg file has uploaded");
                    }
                    else {
                        request.put("attachment", new File(filePath));
                        Log.d(TAG, "AddAttachment: " + attachmentFileFormat + " file has uploaded");
                    }
                } catch (FileNotFoundException e) {
                    // A missing file is only logged, and the request below is still sent without
                    // an attachment entry.
                    e.printStackTrace();
                }
            }
            responseMap = webService.invokeAttachmentService(request);
            // The service result must contain a success entry, since its value is read here
            // without a check; false makes onPostExecute skip the callback.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            if (!requestSuccess) {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            CommonUtilities.dismissProgressDialog();

            // The isAdded check keeps the callback from running for a fragment that is no longer
            // attached, since finishIfAllDone reads resources and builds a dialog.
            if (!isAdded() || !requestSuccess) return;
            callback.onUploadComplete();

            // The converted copy is removed after a successful send; the original file at filePath
            // is left as it is.
            if (convertedFile != null) {
                ImageConvertUtils.deleteConvertedFile(convertedFile);
                convertedFile = null;
                Log.d(TAG, "convertedAttachmentImage cleared");
            }
        }
    }

    private interface DeleteCallback {
        void onDeleteComplete();
    }
    /**
     * Sends one JSON request through WebService.uploadJsonAttachment deleting every queued
     * attachment id.
     */
    private class DeleteAttachmentTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String application;
        private final ArrayList<String> attachmentIds;
        private final DeleteCallback callback;
        private boolean requestSuccess;

        WebService webService = new WebService();

        DeleteAttachmentTask(String action, String token, String application, ArrayList<String> attachmentIds, DeleteCallback callback){
            this.action = action;
            this.token = token;
            this.application = application;
            this.attachmentIds = attachmentIds;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!CommonUtilities.isProgressDialogShowing()) {
                CommonUtilities.showLoadingDialog(DefectReportRectificationProgressFragment.this.getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Delete and remark requests send action, token and sApplication as parameters; the
            // ids and remarks travel in the JSON body.
            request = new RequestParams();

            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sApplication", application);

            try{
                JSONObject data = new JSONObject();
                data.put("Type", "DEFECT");

                // The id list is joined into one comma-separated string: ids 12 and 15 print as
                // [12, 15] and become 12,15 once brackets and spaces are removed.
                data.put("AttachmentId", this.attachmentIds.toString().replace("[","").replace("]","").replace(" ","").trim());
                responseMap = webService.uploadJsonAttachment(request, data);
            }
            catch(JSONException | IOException e){
                e.printStackTrace();
                // If building or sending the JSON failed, responseMap still holds a previous
                // request's answer (or none), so the request counts as failed.
                return null;
            }
            // Only reached when the JSON call returned; the whole response map is logged for
            // inspection.
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if(!requestSuccess){
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // The callback is skipped on failure, so deleteDone stays false and the success dialog
            // is not shown; the progress dialog is hidden either way, as the uploads' is.
            CommonUtilities.dismissProgressDialog();
            if (!isAdded() || !requestSuccess) return;
            callback.onDeleteComplete();
        }

    }

    private interface EditCallback {
        void onEditComplete();
    }
    /**
     * Sends every queued remark change in one JSON request with Type DEFECT and an arrAttachment
     * array holding one object with AttachmentId and Remark per entry of remarkEdits.
     */
    private class EditRemarkAttachmentTask extends AsyncTask<Void, Void, Void> {
        private final String action;
        private final String token;
        private final String application;
        private final ArrayList<HashMap<String, String>> remarks;
        private final EditCallback callback;
        private boolean requestSuccess;

        WebService webService = new WebService();
        EditRemarkAttachmentTask(String action, String token, String application, ArrayList<HashMap<String, String>> remarks, EditCallback callback){
            this.action = action;
            this.token = token;
            this.application = application;
            this.remarks = remarks;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!CommonUtilities.isProgressDialogShowing()) {
                CommonUtilities.showLoadingDialog(DefectReportRectificationProgressFragment.this.getActivity(), getResources().getString(R.string.loading_progress));
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            request = new RequestParams();

            request.put("sAction", action);
            request.put("sToken", token);
            request.put("sApplication", application);

            try{
                JSONObject data = new JSONObject();
                data.put("Type", "DEFECT");

                JSONArray array = new JSONArray();

                // A null or empty list still sends an empty arrAttachment, though submitChanges
                // only starts this task when remarkEdits has entries.
                if(this.remarks != null && !this.remarks.isEmpty()){
                    for(int i = 0; i < this.remarks.size(); i++){
                        JSONObject tempObject = new JSONObject();
                        tempObject.put("AttachmentId", this.remarks.get(i).get("AttachmentId"));
                        tempObject.put("Remark", this.remarks.get(i).get("Remark"));
                        array.put(tempObject);
                    }
                }
                data.put("arrAttachment", array);
                responseMap = webService.uploadJsonAttachment(request, data);
            }
            catch(JSONException | IOException e){
                e.printStackTrace();
                return null;
            }
            requestSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));
            if(!requestSuccess){
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // As for uploads, the callback is skipped on failure, so editDone stays false and the
            // success dialog is not shown; the progress dialog is hidden either way.
            CommonUtilities.dismissProgressDialog();
            if(!isAdded() || !requestSuccess) return;
            callback.onEditComplete();
        }
    }

    /**
     * Builds the add menu; its four entries are matched by text in onAddOptionSelected, so
     * changing one string changes both.
     */
    private void showAddOptionsDialog() {
        final CharSequence[] items = new CharSequence[]{
                getResources().getString(R.string.txt_take_photo),
                getResources().getString(R.string.txt_take_video),
                getResources().getString(R.string.txt_choose_from_gallery),
                getResources().getString(R.string.txt_action_cancel)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.txt_add_photo));
        builder.setItems(items, (dialog, position) -> onAddOptionSelected(items, dialog, position));
        builder.show();
    }

    /**
     * Opens the viewer activity with a file path or URL and its labels; playVideo passes the
     * attachment format as type and the fixed text video as format.
     */
    public void openAttachmentViewer(String type, String image, String name, String format) {
        Intent intent = new Intent(getActivity(), ViewImageVideoActivity.class);
        intent.putExtra("attachmentType", type);
        intent.putExtra("attachmentFile", image);
        intent.putExtra("attachmentName", name);
        intent.putExtra("formatType", format);
        getActivity().startActivity(intent);
    }

    /**
     * Shows each attachment with a preview, a remark box and a remove button, working on the
     * fragment's allAttachments list itself. Remark typing, removal and photo edits update the
     * fragment's queues directly, and each change calls notifyDataSetChanged so all rows rebind
     * and the positions captured at bind time are refreshed.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {
        private ArrayList<Attachment> attachments;
        /**
         * Ids of existing attachments that already have an entry in remarkEdits; it lives as long
         * as this adapter, so a newly created adapter starts with none recorded.
         */
        private Set<String> selectedIds;

        public AttachmentAdapter(ArrayList<Attachment> attachments){
            this.selectedIds = new HashSet<>();
            this.attachments = attachments;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView photoView, removeButton;
            public VideoView videoView;
            public EditText remarkInput;
            public String savedRemark;
            public TextWatcher remarkWatcher;

            public ViewHolder(View view) {
                super(view);
                photoView = (ImageView) view.findViewById(R.id.img_photo);
                removeButton = (ImageView) view.findViewById(R.id.img_remove);
                videoView = (VideoView) view.findViewById(R.id.vv_video);
                remarkInput = view.findViewById(R.id.edt_remark);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.grid_edit_item_photo_video_with_remark, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, @SuppressLint("RecyclerView") int position) {
            String uploadAttachmentFormat = attachments.get(position).getFormat();
            String name = attachments.get(position).getName();
            // id is null for rows added on this screen and set for rows loaded from the case,
            // which decides whether remark typing and removal queue server changes.
            String id = attachments.get(position).getId();
            String attachmentPath = attachments.get(position).getLink();
            String remarkText = attachments.get(position).getRemark();
            Log.d(TAG, "DOC: "+attachmentPath);


            // A rebound row still carries the watcher of its earlier binding. It is taken off before
            // the text is set and the new one is added, so typing edits only this attachment.
            holder.remarkInput.removeTextChangedListener(holder.remarkWatcher);

            // to show attachment remark if any
            holder.savedRemark = remarkText;
            holder.remarkInput.setText(remarkText);

            holder.remarkWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String currentText = editable.toString();

                    // savedRemark holds the text set during binding. A remark typed back to it is
                    // not recorded as a user edit.
                    if (currentText.equals(holder.savedRemark))
                        return;

                    // The new text is stored on the Attachment itself; for a new row that object
                    // is also in newAttachments, so the upload sends the latest remark.
                    attachments.get(position).setRemark(currentText);

                    // Rows without an id stop here, since they have no server record for a remark
                    // edit to update.
                    if (id == null || id.isEmpty())
                        return;

                    // selectedIds lets each existing attachment add at most one entry to
                    // remarkEdits; each later keystroke updates that entry's remark.
                    if (selectedIds.contains(id)) {
                        // Example: typing A and then AB on attachment 12 first adds a map with
                        // AttachmentId 12 and Remark A, then rewrites that same map's Remark to
                        // AB.
                        for (HashMap<String, String> edit : remarkEdits) {
                            if (id.equals(edit.get("AttachmentId"))) edit.put("Remark", currentText);
                        }
                        return;
                    }

                    HashMap<String, String> map = new HashMap<>();
                    map.put("AttachmentId", id);
                    map.put("Remark", currentText);

                    remarkEdits.add(map);
                    selectedIds.add(id);
                }
            };
            holder.remarkInput.addTextChangedListener(holder.remarkWatcher);

            // The format picks the preview: png, pneg, jpg and jpeg show an image, avi, flv, wmv,
            // mov and mp4 a video, anything else a generic icon. The comparison ignores case, so
            // JPG matches too.
            if (uploadAttachmentFormat.equalsIgnoreCase("png") ||
                    uploadAttachmentFormat.equalsIgnoreCase("pneg") ||
                    uploadAttachmentFormat.equalsIgnoreCase("jpg") ||
                    uploadAttachmentFormat.equalsIgnoreCase("jpeg") ){

                holder.photoView.setVisibility(View.VISIBLE);
                holder.videoView.setVisibility(View.GONE);

                // A valid URL marks a file already on the server and is loaded by Picasso;
                // anything else is treated as a local path and decoded during binding.
                if(URLUtil.isValidUrl(attachmentPath)){
                    Picasso.get()
                            .load(attachmentPath)
                            .fit()
                            .centerCrop()
                            .into(holder.photoView);
                    holder.photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                else{
                    // The local bitmap is turned upright by ExifUtils.rotateIfRequired and then
                    // scaled to exactly 120 by 120 pixels, so a non-square photo is stretched to a
                    // square thumbnail.
                    Bitmap myBitmap = BitmapFactory.decodeFile(attachmentPath);
                    myBitmap = ExifUtils.rotateIfRequired(attachmentPath, myBitmap);
                    Bitmap resized = Bitmap.createScaledBitmap(myBitmap, 120, 120, true);
                    holder.photoView.setImageBitmap(resized);
                }
            }
            else if(uploadAttachmentFormat.equalsIgnoreCase("avi") ||
                    uploadAttachmentFormat.equalsIgnoreCase("flv") ||
                    uploadAttachmentFormat.equalsIgnoreCase("wmv") ||
                    uploadAttachmentFormat.equalsIgnoreCase("mov") ||
                    uploadAttachmentFormat.equalsIgnoreCase("mp4") ){
                holder.photoView.setVisibility(View.GONE);
                holder.videoView.setVisibility(View.VISIBLE);

                try{
                    // URLs go to setVideoPath and local paths are parsed into a Uri; the view then
                    // seeks to 100 ms. Any error is only logged, so one unreadable video does not
                    // stop the row from binding.
                    if(URLUtil.isValidUrl(attachmentPath)){
                        holder.videoView.setVideoPath(attachmentPath);
                    }
                    else{
                        Uri uri = Uri.parse(attachmentPath);
                        holder.videoView.setVideoURI(uri);
                    }
                    holder.videoView.seekTo(100);
                }
                catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
            else {
                // Other formats show the generic resource drawable in the photo view.
                holder.photoView.setImageResource(R.drawable.resources_other);
            }

            // The remove listener gets the holder rather than the bound position, so it can read
            // the row's current position at click time.
            holder.removeButton.setOnClickListener(v -> removeAttachment(holder, id, v));
            // position, captured at bind time, and the remark as typed so far are passed to the
            // photo editor. They come back in the edit broadcast as pos and attachmentRemark.
            holder.photoView.setOnClickListener(v -> editAttachmentPhoto(attachmentPath, position, id, attachments.get(position).getRemark(), v));
            // Video rows open the full viewer instead of the photo editor.
            holder.videoView.setOnClickListener(v -> playVideo(uploadAttachmentFormat, attachmentPath, name, v));
        }

        private void removeAttachment(ViewHolder holder, String id, View v) {
            // The row is removed by the holder's current position rather than the bound position,
            // since earlier removals shift the rows. A photo queued for upload leaves that queue
            // with its row.
            newAttachments.remove(attachments.remove(holder.getAdapterPosition()));
            // A full notify rebinds every row so each watcher and click listener captures its new
            // position; a ranged notify would leave later rows with stale positions.
            notifyDataSetChanged();

            // Only attachments that already exist on the server have an id, so only they are
            // queued for server-side deletion, and a remark edit queued for that id is dropped.
            if(id == null || id.isEmpty()) return;

            for (int i = remarkEdits.size() - 1; i >= 0; i--) {
                if (id.equals(remarkEdits.get(i).get("AttachmentId"))) remarkEdits.remove(i);
            }
            deletedAttachmentIds.add(id);
        }

        /**
         * Opens the photo editor in editOnly mode, passing position, attachmentId and
         * attachmentRemark, the same extra names editAttachmentReceiver reads before calling
         * updateEditedAttachment.
         */
        private void editAttachmentPhoto(String imagePath, int position, String id, String remark, View v) {
            Intent intent = new Intent(getActivity(), PhotoEditorActivity.class);
            intent.putExtra("selectedImagePath", imagePath);
            intent.putExtra("purpose", "editOnly");
            intent.putExtra("position", position);
            intent.putExtra("attachmentId", id);
            intent.putExtra("attachmentRemark", remark);

            startActivity(intent);
        }

        private void playVideo(String type, String attachmentPath, String name, View v){
            openAttachmentViewer(type, attachmentPath, name, "video");
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }
    }

    /**
     * Finds the views, sets up a vertical LinearLayoutManager and shows the ticket number as
     * title; it must run before setListeners and loadCaseDetails, which use these views.
     */
    public void bindViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        backButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_back_btn);
        toolbarTitle = (TextView) toolbarLayout.findViewById(R.id.toolbar_title);
        caseText = (TextView) view.findViewById(R.id.tv_case);
        updateButton = (Button) view.findViewById(R.id.btn_update);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        browseFileLayout = (LinearLayout) view.findViewById(R.id.ll_browse_file);
        attachmentList = (RecyclerView) view.findViewById(R.id.rv_attachment_rectification);
        // setHasFixedSize tells the RecyclerView that changes to its items do not change its own
        // size.
        attachmentList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        attachmentList.setLayoutManager(layoutManager);
        // ticketNo comes from the arguments, so onCreate must have run first.
        toolbarTitle.setText(ticketNo);
        // Each view creation starts with no queued deletions.
        deletedAttachmentIds = new ArrayList<>();
    }

    private TextView toolbarTitle;
    private ImageButton backButton;
    private TextView caseText;
    private LinearLayout browseFileLayout;
    private Button updateButton;
    private Button cancelButton;
    private View toolbarLayout;
    private RecyclerView attachmentList;
    private RecyclerView.LayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Private preference file for the permission asked-before flags.
        preferences = getActivity().getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        Bundle bundle = getArguments();

        // caseData is read without a null check in loadCaseDetails, so in practice the arguments
        // must be supplied.
        if (bundle != null) {
            fragmentFrom = bundle.getString(fragmentFromKey);
            token = bundle.getString(tokenKey);
            ticketNo = bundle.getString(ticketNoKey);
            caseData = bundle.getParcelable(caseDetailKey);
            Log.d(TAG, "bundle: " + bundle.keySet());
        }

        // Adds a new row for the path carried by a get_attachment_path broadcast.
        attachmentPathReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                Log.d(TAG,"received: " + intent.getAction());
                if(intent.getAction().equals("com.ixririx.ipjh.defect_report.get_attachment_path")){
                    // The path is stored in imagePath, the field addNewAttachment reads, rather
                    // than passed as an argument.
                    imagePath = intent.getExtras().getString("imagePath");
                    Log.d(TAG, "image image 2 "+imagePath);
                    addNewAttachment();
                }
            }
        };

        // Hands the edited path, id, position and remark of a get_edit_attachment_path broadcast
        // to updateEditedAttachment.
        editAttachmentReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                Log.d(TAG,"received: " + intent.getAction());
                if(intent.getAction().equals("com.ixririx.ipjh.defect_report.get_edit_attachment_path")){
                    String imagePath = intent.getExtras().getString("imagePath");
                    String id = intent.getExtras().getString("attachmentId");
                    // A missing position extra reads as 0, the first row.
                    int pos = intent.getExtras().getInt("position");
                    String attachmentRemark = intent.getExtras().getString("attachmentRemark");
                    Log.d(TAG, "image image 2 "+imagePath);
                    updateEditedAttachment(id, imagePath, pos, attachmentRemark);
                }
            }
        };

        try{
            // Both receivers use the same DefectBroadcast filter and are registered as not
            // exported. Each one checks the action itself and ignores the other's broadcasts. The
            // registration context differs by SDK level, and onDestroy unregisters both.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                ContextCompat.registerReceiver(getContext(), attachmentPathReceiver, DefectBroadcast.createActionFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
                ContextCompat.registerReceiver(getContext(), editAttachmentReceiver, DefectBroadcast.createActionFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
            }
            else{
                ContextCompat.registerReceiver(getActivity(), attachmentPathReceiver, DefectBroadcast.createActionFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
                ContextCompat.registerReceiver(getActivity(), editAttachmentReceiver, DefectBroadcast.createActionFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_defect_report_rectification_progress, container, false);

        // bindViews comes first because setListeners and loadCaseDetails use the views it finds.
        bindViews(rootView);
        setListeners();
        loadCaseDetails();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "DESTROY");
        // Unregisters both receivers through the host activity, matching their registration in
        // onCreate.
        getActivity().unregisterReceiver(attachmentPathReceiver);
        getActivity().unregisterReceiver(editAttachmentReceiver);
    }

    /**
     * Fills the caption and copies each attachment of the case into a new Attachment carrying its
     * id, so loaded rows are the ones with ids. For type A, code B, location C and item D the
     * caption reads A - B > C - D.
     */
    public void loadCaseDetails() {

        locationName = caseData.getLocation();
        itemName = caseData.getItem();
        projectName = caseData.getType();
        categoryName = caseData.getCode();

        caseText.setText((projectName + " - " + categoryName) + " > " + (locationName + " - " + itemName));

        if(caseData.getAttachments() != null && !caseData.getAttachments().isEmpty()) {

            for(int i = 0; i < caseData.getAttachments().size(); i++) {
                Attachment attachment = new Attachment();
                attachment.setId(caseData.getAttachments().get(i).getId());
                attachment.setFormat(caseData.getAttachments().get(i).getFormat());
                attachment.setLink(caseData.getAttachments().get(i).getLink());
                attachment.setName(caseData.getAttachments().get(i).getName());
                attachment.setRemark(caseData.getAttachments().get(i).getRemark());
                allAttachments.add(attachment);

                // The adapter wraps allAttachments and is attached to the list, so after the loop
                // it shows every copied attachment.
                attachmentAdapter = new AttachmentAdapter(allAttachments);
                attachmentAdapter.notifyDataSetChanged();
                attachmentList.setAdapter(attachmentAdapter);
            }
        }
    }

    /**
     * Request codes for permission prompts and settings screens; the capture and picker launches
     * use the plain codes 1, 2 and 3, which onActivityResult checks.
     */
    private static final int PERMISSION_REQUEST_STORAGE = 102;
    private static final int PERMISSION_REQUEST_CAMERA = 100;
    private static final int PERMISSION_SETTING_QUICK = 101;
    private static final int PERMISSION_SETTING_FILE_PICKER = 103;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openFilePicker();
                }
                else if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60,50,0,0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
                    alertDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, PERMISSION_REQUEST_STORAGE);
                        }
                    });

                    alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialogBuilder.show();
                }
                else {
                    Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Starts photo or video capture, chosen by isPhoto, writing to a timestamped file exposed
     * through FileProvider, after checking permissions. From API 33 only the camera permission is
     * checked; below it camera and storage must both be granted. When permission is missing it
     * shows a rationale, asks, or offers app settings, and no capture starts.
     */
    public void openCamera() {
        Intent intent;
        if(isPhoto){
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        else{
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        this.photoTime = dateFormat.format(cal.getTimeInMillis());
        Log.d(TAG, "photoTime : " + this.photoTime);

        File file = null;
        // From API 29 the file goes to the app's own external Pictures directory, below that to
        // the external storage root; onActivityResult lists the directory picked by the same test.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "img_" + this.photoTime + ".jpg");
        }
        else{
            file = new File(android.os.Environment.getExternalStorageDirectory(),
                    "img_" + this.photoTime + ".jpg");
        }

        // The camera app receives the file as a content Uri from the FileProvider with this
        // authority, which must match a provider declared for the app.
        Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.ixririx.ipjh.provider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                // Bypass dialog and Open camera directly
                startActivityForResult(intent, 2);
                CommonUtilities.externalActivityLaunched = true;
                CommonUtilities.externalActivityLaunched = true;
                return;
            }
            else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60,50,0,0);
                alertDialogBuilder.setCustomTitle(title);
                alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                alertDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{permissions[0]}, PERMISSION_REQUEST_CAMERA);
                    }
                });

                alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialogBuilder.show();
            }
            else {
                // The camera permission is not granted. We ask for permission here
                if (!preferences.getBoolean(permissions[0], false))
                    requestPermissions(permissions, PERMISSION_REQUEST_CAMERA);
                else {
                    // If user came back from the settings with no authorization
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60,50,0,0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    alertDialogBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which) {
                            dialog.cancel();
                            openedSettings = true;

                            // Open app details screen on settings
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, PERMISSION_SETTING_QUICK);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialogBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialogBuilder.show();
                }
            }

            // Reached on every path that did not start the camera. On the first attempt the flag
            // is false, so the system prompt is requested; once the user has blocked it, no
            // rationale is due and the flag is true, so the app-settings dialog appears instead.
            SharedPreferences.Editor editor = preferences.edit();
            // remember that the permission has been asked
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
        else {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                // Bypass dialog and Open camera directly
                startActivityForResult(intent, 2);
                CommonUtilities.externalActivityLaunched = true;
                CommonUtilities.externalActivityLaunched = true;
                return;
            }
            else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60,50,0,0);
                alertDialogBuilder.setCustomTitle(title);

                // The dialog message and the DENY toast depend on which of the two permissions has
                // no rationale due.
                String errorMsg = "";

                if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])){
                    errorMsg = "You denied storage access";
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                }
                else if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])){
                    errorMsg = "You denied camera access";
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/>"));
                }
                else {
                    errorMsg = "You denied camera and storage access";
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                }

                String finalErrorMsg = errorMsg;
                alertDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.cancel();
                        requestPermissions(permissions, PERMISSION_REQUEST_CAMERA);
                    }
                });

                alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), finalErrorMsg, Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialogBuilder.show();
            }
            else {
                // The camera permission is not granted. We ask for permission here
                if (!preferences.getBoolean(permissions[0], false))
                    requestPermissions(permissions, PERMISSION_REQUEST_CAMERA);
                else {
                    // If user came back from the settings with no authorization
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60,50,0,0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    alertDialogBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which) {
                            dialog.cancel();
                            openedSettings = true;

                            // Open app details screen on settings
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, PERMISSION_SETTING_QUICK);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialogBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialogBuilder.show();
                }
            }

            SharedPreferences.Editor editor = preferences.edit();
            // remember that the permission has been asked
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Opens the system content picker for images and videos. Below API 33 it first needs the
     * storage write permission and, without it, follows rationale, ask or settings steps like the
     * camera, asking under PERMISSION_REQUEST_STORAGE so a grant opens the file picker; from API
     * 33 it opens the picker at once.
     */
    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Below API 33 gallery access is gated on the storage permission, which the request for it
        // asks for; from API 33 on the picker opens without that check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getActivity(), this.permissions[1]) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), this.permissions[1])) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60,50,0,0);
                alertDialogBuilder.setCustomTitle(title);
                alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                alertDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, PERMISSION_REQUEST_STORAGE);
                    }
                });

                alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });

                alertDialogBuilder.show();
            }
            else {
                // The camera permission is not granted. We ask for permission here
                if (!preferences.getBoolean(permissions[0], false))
                    requestPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, PERMISSION_REQUEST_STORAGE);
                else {
                    // If user came back from the settings with no authorization
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60,50,0,0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    alertDialogBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            // Open app details screen on settings
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, PERMISSION_SETTING_FILE_PICKER);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialogBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialogBuilder.show();
                }
            }

            // The asked-before flag read and set here is the one under permissions[0], so a camera
            // request made earlier already counts for the gallery.
            SharedPreferences.Editor editor = preferences.edit();
            // remember that the permission has been asked
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
        else {
            // Bypass dialog and Open File picker directly
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});

            startActivityForResult(intent, 1);
            CommonUtilities.externalActivityLaunched = true;
        }
    }

    /**
     * Starts video capture under request code 3 with the same permission steps as openCamera;
     * EXTRA_VIDEO_QUALITY 1 asks the capture app for high quality.
     */
    public void openVideoCamera() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                // Bypass dialog and Open camera directly
                startActivityForResult(intent, 3);
                CommonUtilities.externalActivityLaunched = true;
                CommonUtilities.externalActivityLaunched = true;
                return;
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60,50,0,0);
                alertDialogBuilder.setCustomTitle(title);
                alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                alertDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(new String[]{permissions[0]}, PERMISSION_REQUEST_CAMERA);
                    }
                });

                alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialogBuilder.show();
            } else {
                // The camera permission is not granted. We ask for permission here
                if (!preferences.getBoolean(permissions[0], false))
                    requestPermissions(permissions, PERMISSION_REQUEST_CAMERA);
                else {
                    // If user came back from the settings with no authorization
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60,50,0,0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    alertDialogBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            openedSettings = true;

                            // Open app details screen on settings
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, PERMISSION_SETTING_QUICK);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialogBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialogBuilder.show();
                }
            }

            SharedPreferences.Editor editor = preferences.edit();
            // remember that the permission has been asked
            editor.putBoolean(permissions[0], true);
            editor.commit();
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[0]) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                // Bypass dialog and Open camera directly
                startActivityForResult(intent, 3);
                CommonUtilities.externalActivityLaunched = true;
                CommonUtilities.externalActivityLaunched = true;
                return;
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                TextView title = new TextView(getActivity());
                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                alertDialogBuilder.setCustomTitle(title);

                String errorMsg = "";

                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[0])) {
                    errorMsg = "You denied storage access";
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[1])) {
                    errorMsg = "You denied camera access";
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/>"));
                } else {
                    errorMsg = "You denied camera and storage access";
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                }

                String finalErrorMsg = errorMsg;
                alertDialogBuilder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        requestPermissions(permissions, PERMISSION_REQUEST_CAMERA);
                    }
                });

                alertDialogBuilder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), finalErrorMsg, Toast.LENGTH_SHORT).show();
                    }
                });
                alertDialogBuilder.show();
            } else {
                // The camera permission is not granted. We ask for permission here
                if (!preferences.getBoolean(permissions[0], false))
                    requestPermissions(permissions, PERMISSION_REQUEST_CAMERA);
                else {
                    // If user came back from the settings with no authorization
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60,50,0,0);
                    alertDialogBuilder.setCustomTitle(title);
                    alertDialogBuilder.setMessage(Html.fromHtml("<b>Camera</b><br/>This lets you use your camera inside of i-PjH<br/><b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Camera, Storage under the Permissions menu."));
                    alertDialogBuilder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            openedSettings = true;

                            // Open app details screen on settings
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, PERMISSION_SETTING_QUICK);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Camera and Storage", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialogBuilder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied camera access", Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialogBuilder.show();
                }
            }

            SharedPreferences.Editor editor = preferences.edit();
            // remember that the permission has been asked
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
    }

    /**
     * Back and Cancel leave without sending queued changes; Update goes through onUpdateClicked.
     */
    public void setListeners() {
        backButton.setOnClickListener(v -> onBackClicked(v));
        browseFileLayout.setOnClickListener(v -> onAddAttachmentClicked(v));
        updateButton.setOnClickListener(v -> onUpdateClicked(v));
        cancelButton.setOnClickListener(v -> onCancelClicked(v));
    }

    /**
     * Shows a non-cancelable result dialog: ATT shows the upload-failed message with an alert
     * icon, used here when a file is over the size limit, and SUC a success message; OK dismisses
     * it.
     */
    private void showResultDialog(String resultType) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        ImageView imageView = (ImageView) dialogView.findViewById(R.id.img_icon);
        Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_msg);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            btnOk.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {
            if (resultType.equalsIgnoreCase("ATT")) {
                imageView.setImageResource(R.drawable.icon_alert);
                String attachmentFailedMessage = getResources().getString(R.string.txt_upload_attachment_failed_msg);
                tvMsg.setText(attachmentFailedMessage);

            } else if (resultType.equalsIgnoreCase("SUC")) {

                imageView.setImageResource(R.drawable.dialog_icon_thick);
                String successMessage = getResources().getString(R.string.txt_defect_report_success_msg);
                tvMsg.setText(successMessage);
            }

        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        resultDialog = builder.create();
        // A transparent window background lets the layout's own background show around the
        // content.
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resultDialog.show();

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                resultDialog.dismiss();

                if (resultType.equalsIgnoreCase("SUC")) {

                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "attachlist: "+allAttachments);
            Log.d(TAG, "photo Data: "+data);

            try{
                if (requestCode == 2) {
                    // The capture was written to the directory openCamera chose; its files are
                    // scanned for the name built from photoTime.
                    File photoFile = null;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        photoFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString());
                    }
                    else{
                        photoFile = new File(android.os.Environment.getExternalStorageDirectory().toString());
                    }
                    Log.d(TAG, "file: "+photoFile);

                    for (File temp : photoFile.listFiles()) {
                        if (temp.getName().equals("img_" + this.photoTime + ".jpg")) {
                            photoFile = temp;
                            break;
                        }
                    }
                    // imagePath now names the captured file and is what openPhotoEditor sends to
                    // the editor.
                    this.imagePath = photoFile.getAbsolutePath();
                    Log.d(TAG, "attachmentPath: "+ this.imagePath);
                    // Size in whole megabytes: length() / 1048576 is integer division before the
                    // float conversion, so 27,262,975 bytes gives 25 and passes, while 27,262,976
                    // bytes gives 26 and is refused.
                    float length = new File(this.imagePath).length() / 1048576;

                    HashMap fields = new HashMap();
                    if (length > 25) {
                        showResultDialog("ATT");
                    }
                    else {
                        openPhotoEditor();
                    }
                }

                else if(requestCode == 3){

                    // The capture result Uri becomes a file path: from API 30 through
                    // FileUtilsPath.copyUriToFile with the Downloads directory, below through
                    // getPathFromUri.
                    Uri selectedImage = data.getData();
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                        this.imagePath = FileUtilsPath.copyUriToFile(getActivity(), selectedImage, Environment.DIRECTORY_DOWNLOADS);
                    }
                    else{
                        this.imagePath = FileUtilsPath.getPathFromUri(getActivity(), selectedImage);
                    }

                    // Same whole-megabyte limit as for photos.
                    float length = new File(this.imagePath).length() / 1048576;

                    Attachment tempAttachment = new Attachment();

                    if (length > 25) {
                        showResultDialog("ATT");
                    }
                    else {
                        Log.d(TAG, "format: "+this.imagePath.substring(this.imagePath.lastIndexOf(".")));
                        tempAttachment.setFormat(this.imagePath.substring(this.imagePath.lastIndexOf(".")+1));
                        tempAttachment.setLink(this.imagePath);
                        tempAttachment.setName(this.imagePath.substring(this.imagePath.lastIndexOf("/")+1));

                        // Videos skip the editor and are queued for upload right away.
                        allAttachments.add(tempAttachment);
                        newAttachments.add(tempAttachment);
                        Log.d(TAG, "attachmentlist: "+allAttachments.size());
                        // The item is kept even when it makes the fifth row; the toast then tells
                        // the user the list is full. The first row creates the adapter, as in
                        // addNewAttachment.
                        if(allAttachments.size() >= 5){
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_max_attachment), Toast.LENGTH_LONG).show();
                            attachmentAdapter.notifyDataSetChanged();
                        }
                        else if(allAttachments.size()==1){

                            attachmentAdapter = new AttachmentAdapter(allAttachments);
                            attachmentAdapter.notifyDataSetChanged();
                            attachmentList.setAdapter(attachmentAdapter);
                        }
                        else{
                            attachmentAdapter.notifyDataSetChanged();
                        }
                    }
                }
                else if(requestCode == 1) {

                    // The picked file's path is resolved as for video capture, then the size limit
                    // and file type decide between adding a video, editing an image or refusing
                    // it.
                    Uri selectedUri = data.getData();
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                        this.imagePath = FileUtilsPath.copyUriToFile(getActivity(), selectedUri, Environment.DIRECTORY_DOWNLOADS);
                    }
                    else{
                        this.imagePath = FileUtilsPath.getPathFromUri(getActivity(), selectedUri);
                    }
                    String attachmentFileFormat = this.imagePath.substring(this.imagePath.lastIndexOf("."));

                    float length = new File(this.imagePath).length() / 1048576;

                    Attachment tempAttachment = new Attachment();

                    if (length > 25) {
                        showResultDialog("ATT");
                    }
                    else if (CommonUtilities.isFileType(this.imagePath, "video")){
                        // Picked videos are added directly like captured ones, with the same
                        // full-list notice at five rows.
                        tempAttachment.setFormat(this.imagePath.substring(this.imagePath.lastIndexOf(".")+1));
                        tempAttachment.setLink(this.imagePath);
                        tempAttachment.setName(this.imagePath.substring(this.imagePath.lastIndexOf("/")+1));
                        allAttachments.add(tempAttachment);
                        newAttachments.add(tempAttachment);
                        Log.d(TAG, "attachmentlist: "+allAttachments.size());
                        if(allAttachments.size() >= 5){
                            Toast.makeText(getActivity(), getResources().getString(R.string.txt_max_attachment), Toast.LENGTH_LONG).show();
                            attachmentAdapter.notifyDataSetChanged();
                        }
                        else if(allAttachments.size()==1){

                            attachmentAdapter = new AttachmentAdapter(allAttachments);
                            attachmentAdapter.notifyDataSetChanged();
                            attachmentList.setAdapter(attachmentAdapter);
                        }
                        else{
                            attachmentAdapter.notifyDataSetChanged();
                        }
                    }
                    else if (CommonUtilities.isFileType(this.imagePath, "image")) {
                        // Picked images go through the photo editor first, like camera photos.
                        openPhotoEditor();
                    }
                    else {
                        Toast.makeText(getActivity(), "Unsuppported format.", Toast.LENGTH_SHORT).show();
                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }

            Log.d(TAG, "attachmentlist: "+allAttachments);
        }

        else if(requestCode == PERMISSION_SETTING_FILE_PICKER){
            // Back from the app settings opened by openGallery: if storage is now granted, the
            // file picker opens.
            if (ContextCompat.checkSelfPermission(getActivity(), permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                openFilePicker();
            }
        }
    }
}
