/*
 * Lets a signed-in user write a comment on a panic event, attach up to five files and submit them.
 * onCreate reads the session details and the panic id from the arguments, and onCreateView binds
 * the views and then wires the listeners. Adding a file goes through the storage-permission checks
 * in pickAttachment, then the system picker, then onActivityResult, which appends to the
 * attachments list that AttachmentAdapter shows. Submitting starts AddPanicCommentTask, which
 * posts the comment, takes the returned commentId and uploads each listed file in turn on the same
 * background thread. On success it replaces this screen with the all-comments fragment.
 */
package com.ixririx.ipjh.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.FileUtilsPath;
import com.ixririx.ipjh.utils.ImageConvertUtils;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanicEventAddCommentFragment extends Fragment {
    /**
     * Both values come from the arguments. fragmentFromRoot decides how far the back stack is
     * popped after a successful submit, and it also becomes the back-stack name of the fragment
     * shown next.
     */
    private String fragmentFrom;
    private String fragmentFromRoot;
    private ImageButton navigateBackButton;
    private TextView hostNameText;
    private LinearLayout rootLayout;
    private TextView attachmentText;
    private TextView commentCountText;
    private EditText commentEdit;
    private ImageButton addAttachmentButton;
    private Button submitButton;
    private RecyclerView attachmentList;
    private AttachmentAdapter attachmentAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * bindViews installs this field on the attachment list. onActivityResult swaps in
     * gridLayoutManager once a file has been added.
     */
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Read from the "PanicId" argument and sent as iPanicId. It is also passed on to the
     * all-comments fragment.
     */
    private String panicId;
    private String comment;
    /**
     * Set by the background task from the response. When the response array holds several objects,
     * the last one's commentId is kept.
     */
    private String commentId;

    /**
     * Sent as the sAction value. The first names the comment request and the second names each
     * attachment upload.
     */
    private String addCommentAction = "addPanicComment2";
    private String addAttachmentAction = "addPanicCommentAttachment";

    /**
     * Local file path of the most recently picked file. It is resolved from the picker's Uri in
     * onActivityResult.
     */
    private String attachmentPath="";
    private AlertDialog alertDialog;

    //Session Manager Class
    private SessionManager sessionManager;

    private SharedPreferences preferences;
    private String token="";
    private String userId="";
    private String userName="";
    private String companyId = "";
    private String condoId= "";
    private String userType = "";

    /**
     * data, success and response are written on the task's background thread and read later in
     * onPostExecute on the UI thread.
     */
    JSONArray data;
    Boolean success;
    HashMap<String, Object> response;
    /**
     * One RequestParams object serves the comment request and every attachment upload. Keys put by
     * an earlier request stay in it unless a later put overwrites them.
     */
    RequestParams params = new RequestParams();
    /**
     * Temporary JPEG produced when an attachment needs conversion. It is deleted and reset to null
     * after a successful upload.
     */
    private File convertedImage;

    /**
     * Each entry maps attachmentType, attachmentFile and attachmentName to strings. The adapter is
     * given this same list, so removing a row there also drops the file from the upload.
     */
    ArrayList<HashMap<String, String>> attachments = new ArrayList<HashMap<String, String>>();
    private boolean permissionRequested = false;
    ProgressDialog progressDialog;
    /**
     * permissions[0] is the storage permission. It is also used as the SharedPreferences key that
     * records that the permission has been asked for.
     */
    String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Incremented when a file is added and decremented when one is removed. The add button refuses
     * to open the picker once it equals 5.
     */
    private int attachmentCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A single progress dialog for the fragment. AddPanicCommentTask shows it and then
        // dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        // Remembers whether the storage permission has been asked for before
        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        //session manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        // The token is sent with every request. The other values are only stored or logged here.
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");
        Log.d("PanicEventAddCommentFragment", "usertype: " + userType);
        Bundle bundle = getArguments();
        if(bundle!=null)
        {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            fragmentFromRoot = bundle.getString("FRAGMENT_FROM_ROOT");
            panicId = bundle.getString("PanicId");
            Log.d("PanicEventAddCommentFragment", "bundle: " + bundle + fragmentFrom);
        }
    }

    /**
     * Every listener refers to views that bindViews assigns, so bindViews must run first, as
     * onCreateView does.
     */
    public void setupListeners()
    {
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });



        // Detects the soft keyboard by comparing the visible frame with the root view's height.
        // With a screen height of 2000 and a visible bottom of 1200, keypadHeight is 800, which is
        // over 300 (15%), so submit is hidden. With a bottom of 1950 it is 50, so submit is shown
        // again.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                //r will be populated with the coordinates of your view that area still visible.
                Rect r = new Rect();
                rootLayout.getWindowVisibleDisplayFrame(r);

                //get screen height
                int screenHeight = rootLayout.getRootView().getHeight();

                // get keypadHeight
                int keypadHeight = screenHeight - r.bottom;

                Log.d("PanicEventAddCommentFragment", "keypadHeight = " + keypadHeight);

                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    submitButton.setVisibility(View.GONE);
                } else {
                    // keyboard is closed
                    submitButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Tapping the root layout while it has focus hides the keyboard. Returning false leaves
        // the touch unconsumed, so it still reaches the usual handling.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (view.hasFocus()) {
                    hideKeyboard(view);
                }

                return false;
            }
        });

        // Hides the keyboard when the comment field loses focus.
        commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    // Hide keyboard
                    hideKeyboard(view);
                }
            }
        });

        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length against 500. For example, typing "hello" shows "5 /
                // 500". Nothing in this listener stops input beyond 500.
                commentCountText.setText(String.valueOf(s.length()) + " / 500");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addAttachmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (view.hasFocus()) {
                    hideKeyboard(view);
                }

                // The check is for equality with 5. attachmentCount goes up by one per added file
                // and down by one per removal.
                if(attachmentCount==5)
                {
                    Toast.makeText(getActivity(), "Maximum 5 attachments.", Toast.LENGTH_SHORT).show();
                }
                else {

                    pickAttachment();
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clears any earlier error before checking the field again.
                commentEdit.setError(null);

                comment = commentEdit.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // TextUtils.isEmpty is true for null or "", so a comment made only of spaces
                // passes and is submitted.
                if (TextUtils.isEmpty(comment)) {
                    commentEdit.setError(getResources().getString(R.string.error_field_required));
                    focusView = commentEdit;
                    cancel = true;
                }

                if (cancel) {

                    // Moves focus to the field with the error so the message is shown there.
                    focusView.requestFocus();
                } else {

                    submitComment();
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_panic_event_add_comment, container, false);

        // bindViews must come before setupListeners because the listeners use the bound view
        // fields.
        bindViews(view);
        setupListeners();

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 102 is used by both pickAttachment and the rationale dialog below, so a
        // re-request from that dialog comes back here.
        switch (requestCode) {
            case 102:
            {

                // Permission granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Once access is granted, the picker opens straight away without another tap.
                    openFilePicker();
                }
                else {
                    // If user denied for the very first time
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        // Title
                        TextView title = new TextView(getActivity());
                        title.setText(getResources().getString(R.string.txt_allow_ipjh_storage));
                        title.setTextColor(getResources().getColor(R.color.common_text_color));
                        title.setTypeface(null, Typeface.BOLD);
                        title.setTextSize(18);
                        title.setPadding(60, 50, 0,0);

                        builder.setCustomTitle(title);
                        builder.setMessage("This lets i-PjH store and access information like photos on your phone and its SD card.");
                        builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},102);
                            }
                        });
                        builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.show();
                    }
                    else {
                        //set to never ask again
                        Toast.makeText(getActivity(), "Unable to get Permission", Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
    }

    private void openFilePicker() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
        CommonUtilities.isModuleLoaded = true;
    }

    /**
     * Starts the upload only when both the network check and the device check pass. Otherwise it
     * dismisses any progress dialog through CommonUtilities and shows the matching message.
     */
    public void submitComment()
    {
        String errMsg = "";

        if(CommonUtilities.isNetworkAvailable(getActivity()))
        {
            if(CommonUtilities.isDeviceCompatible())
            {
                new AddPanicCommentTask(addCommentAction, token, panicId, comment).execute();
                CommonUtilities.pendingLogout = false;
            }
            else
            {
                CommonUtilities.dismissProgressDialog();

                errMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
            }
        }
        else
        {
            CommonUtilities.dismissProgressDialog();

            errMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.showMessageDialog(getActivity(), errMsg, false);
        }
    }

    /**
     * onPreExecute shows the blocking progress dialog. doInBackground sends the comment and then
     * every attachment one after another. onPostExecute closes the dialog and either navigates or
     * shows the comment-failure dialog.
     */
    private class AddPanicCommentTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String panicId;
        private final String encodedComment;

        AddPanicCommentTask(String action, String token, String panicId, String comment)
        {
            this.action = action;
            this.token = token;
            this.panicId = panicId;
            // The comment is transformed once, here on the calling thread, and that value is what
            // is sent as sComment.
            this.encodedComment = CommonUtilities.transformSecureValue(comment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so it stays until onPostExecute. setContentView is
            // called after show so the loading layout replaces the default content.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            progressDialog.setContentView(R.layout.loading_indicator_view);

        }

        @Override
        protected Void doInBackground(Void... voids) {

            params.put("sAction", action);
            params.put("sToken", token);
            params.put("sRequestType", "GET");
            params.put("iPanicId", panicId);
            params.put("sComment", this.encodedComment);

            response = webService.invokeProjectService(params);
            // Boolean.parseBoolean is true only for the text "true" in any case. A value such as
            // "1" or "yes" counts as failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if(success)
            {
                try
                {
                    // The loop leaves commentId holding the last element's value. The attachments
                    // are then linked to that comment.
                    data = new JSONArray(response.get("data").toString());
                    for(int i=0;i<data.length();i++)
                    {
                        JSONObject jsonObject = data.getJSONObject(i);
                        commentId = jsonObject.getString("commentId");
                    }

                    // The uploads run synchronously on this background thread, so the progress
                    // dialog stays up until every file has been sent. An upload's own result is
                    // only logged, so success reflects the comment request alone.
                    if(attachments.size() > 0)
                    {
                        for(int i=0; i<attachments.size(); i++)
                        {
                            uploadAttachment(attachments.get(i).get("attachmentFile"), commentId);

                        }
                    }

                }catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.d("PanicEventAddCommentFragment", "Fail to catch json data. ");
                }
            }
            else
            {
                // The error dialog is shown in onPostExecute on the UI thread
                Log.e("PanicEventAddCommentFragment", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Dismissed before the isAdded check, so the dialog closes even when the fragment is
            // no longer attached.
            progressDialog.dismiss();

            // getActivity and getResources need an attached fragment, so nothing else runs after
            // the fragment has been detached.
            if(isAdded())
            {
                if(success)
                {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Fragment fragment = new PanicEventViewAllCommentsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM","PanicEventAddCommentFragment");
                    bundle.putString("FRAGMENT_FROM_ROOT", fragmentFromRoot);
                    bundle.putString("PanicId", panicId);
                    fragment.setArguments(bundle);

                    // When the flow started from MoreUserMenuFragment, the entry at index 2 and
                    // everything above it are popped. Otherwise popping starts at index 1. The new
                    // fragment is then pushed under the fragmentFromRoot name.
                    if(fragmentFromRoot.equalsIgnoreCase("MoreUserMenuFragment"))
                    {
                        popBackStackTo(2);
                    }
                    else
                    {
                        popBackStackTo(1);
                    }

                    fragmentManager.beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .addToBackStack(fragmentFromRoot)
                            .commit();
                }
                else
                {
                    showErrorDialog("COMMENT");
                }
            }
        }
    }

    /**
     * Called only from AddPanicCommentTask.doInBackground. It performs a blocking request and must
     * therefore stay off the UI thread.
     */
    public void uploadAttachment(String attachment, String commentId)
    {
        WebService webService = new WebService();
        // These puts overwrite the comment request's sAction and sRequestType. Keys such as
        // iPanicId and sComment from that request remain in params and are sent again.
        params.put("sAction", addAttachmentAction);
        params.put("sToken", token);
        params.put("sRequestType", "POST");
        params.put("iCommentId", commentId);

        // An empty path adds no new file part. The request below is still sent.
        if(!attachment.isEmpty())
        {
            try
            {
                Log.d("attachmentPath", attachment);

                // Takes the text after the last dot, so "photo.heic" gives "heic". A path without
                // a dot gives lastIndexOf -1, plus 1 is 0, so the whole string is used.
                String attachmentFileFormat = attachment.substring(attachment.lastIndexOf('.') + 1);

                Log.d("attachmentFileFormat", attachmentFileFormat);

                boolean isSupported = ImageConvertUtils
                        .needsConversion(attachmentFileFormat);
                // When ImageConvertUtils reports that the format needs conversion, the JPEG copy
                // is sent instead of the original. Both branches use the attachment1 key, so each
                // upload replaces the previous file in params.
                if(isSupported)
                {
                    convertedImage = ImageConvertUtils
                            .convertToJpeg(getActivity(), attachment);
                    params.put("attachment1", convertedImage);

                    Log.d("PanicEventAddCommentFragment",
                            "AddAttachment: Converted jpeg file has uploaded");
                }
                else
                {
                    params.put("attachment1", new File(attachment));

                    Log.d("PanicEventAddCommentFragment",
                            "AddAttachment: " + attachmentFileFormat + " file has uploaded");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        response = webService.invokeProjectService(params);
        boolean uploaded = Boolean.parseBoolean(response.get("success").toString());
        Log.d("RESPONSE", String.valueOf(response));

        if(uploaded)
        {

            // The converted copy is deleted only after a successful upload. Clearing the field
            // keeps a later unconverted upload from deleting it again.
            if (convertedImage != null) {
                // Delete temp converted jpeg file
                ImageConvertUtils.deleteConvertedFile(convertedImage);

                convertedImage = null;
                Log.d("PanicEventAddCommentFragment",
                        "convertedPanicEventImage cleared");
            }

        }
        else
        {
            Log.e("PanicEventAddCommentFragment", "Couldn't get any data from the url");
        }
    }


    /**
     * getBackStackEntryAt counts from the bottom, with 0 as the oldest entry. Popping that entry's
     * name inclusively removes it and everything above it: on a stack A, B, C, D, stackNumber 1
     * leaves only A. stackNumber must be below the entry count; the count check here only rules
     * out an empty stack.
     */
    private void popBackStackTo(int stackNumber)
    {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        if(fm.getBackStackEntryCount() > 0)
        {
            FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(stackNumber);
            fm.popBackStack(first.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the picker result. Code 103 is checked only when the result is not
        // RESULT_OK, which is how the return from the app-settings screen is handled.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 1) {

                try {

                    Uri uri = data.getData();
                    // On Android 11 and later, the picked content is copied into a file under the
                    // Downloads directory. Earlier versions resolve the Uri to an existing path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        attachmentPath = FileUtilsPath.copyUriToFile(getActivity(), uri, Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        attachmentPath = FileUtilsPath.getPathFromUri(getActivity(), uri);
                    }
                    //for checking the file size
                    File file = new File(attachmentPath);
                    // Integer division rounds down at each step. 26,214,400 bytes gives 25600 KB
                    // and then 25 MB, which is accepted. 27,262,976 bytes gives 26 MB, which is
                    // rejected with the attachment error dialog.
                    Long fileSizeInBytes = file.length();
                    Long fileSizeInKB = fileSizeInBytes / 1024;
                    Long fileSizeInMB = fileSizeInKB / 1024;

                    HashMap<String, String> attachment = new HashMap<>();
                    if (fileSizeInMB > 25) {
                        showErrorDialog("ATT");
                    } else {
                        Log.d("PanicEventAddCommentFragment", "format: " + attachmentPath.substring(attachmentPath.lastIndexOf(".")));
                        // The type is the text after the last dot and the name is the text after
                        // the last slash. For example, "/storage/Download/report.pdf" gives "pdf"
                        // and "report.pdf".
                        attachment.put("attachmentType", attachmentPath.substring(attachmentPath.lastIndexOf(".") + 1));
                        attachment.put("attachmentFile", attachmentPath);
                        attachment.put("attachmentName", attachmentPath.substring(attachmentPath.lastIndexOf("/") + 1));


                        attachments.add(attachment);

                        Log.d("PanicEventAddCommentFragment", "Attachment: " + attachments);

                        // A new adapter over the same shared list is set on every add. Setting the
                        // grid manager here also replaces the one installed in bindViews.
                        attachmentList.setLayoutManager(gridLayoutManager);
                        attachmentAdapter = new AttachmentAdapter(attachments);
                        attachmentAdapter.notifyDataSetChanged();
                        attachmentList.setAdapter(attachmentAdapter);
                        attachmentCount++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            if (requestCode == 103) {
                // Check if the permission is granted or not.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    openFilePicker();
                }
            }
        }
    }

    /**
     * Shows one cell per entry of the list it is given, which is the fragment's own attachments
     * list. Removing a cell therefore changes what the task will upload.
     */
    public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

        private ArrayList<HashMap<String, String>> attachments = new ArrayList<>();

        public AttachmentAdapter(ArrayList<HashMap<String, String>> attachments) {
            this.attachments = attachments;
        }

        @Override
        public int getItemCount() {
            return attachments.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final String strAttachmentType = attachments.get(position).get("attachmentType");
            final String strAttachmentName = attachments.get(position).get("attachmentName");
            final String strAttachmentId = attachments.get(position).get("attachmentId");

            // Set image according to it's file type

            if(strAttachmentType.equalsIgnoreCase("doc") || strAttachmentType.equalsIgnoreCase("docx"))
            {
                holder.thumbnail.setImageResource(R.drawable.resources_doc);
            }
            else if(strAttachmentType.equalsIgnoreCase("xls") || strAttachmentType.equalsIgnoreCase("xlsx"))
            {
                holder.thumbnail.setImageResource(R.drawable.resources_excel);
            }
            else if(strAttachmentType.equalsIgnoreCase("ppt") || strAttachmentType.equalsIgnoreCase("pptx"))
            {
                holder.thumbnail.setImageResource(R.drawable.resources_ppt);
            }
            else if(strAttachmentType.equalsIgnoreCase("pdf"))
            {
                holder.thumbnail.setImageResource(R.drawable.resources_pdf);
            }
            else if(strAttachmentType.equalsIgnoreCase("txt"))
            {
                holder.thumbnail.setImageResource(R.drawable.resources_txt);
            }
            else if(strAttachmentType.equalsIgnoreCase("png") || strAttachmentType.equalsIgnoreCase("jpg"))
            {
                holder.thumbnail.setImageResource(R.drawable.resources_image);
            }
            else if(strAttachmentType.equalsIgnoreCase("avi") || strAttachmentType.equalsIgnoreCase("flv")
                    || strAttachmentType.equalsIgnoreCase("wmv") || strAttachmentType.equalsIgnoreCase("mov")
                    || strAttachmentType.equalsIgnoreCase("mp4"))
            {
                holder.thumbnail.setImageResource(R.drawable.resources_video);
            }
            else
            {
                holder.thumbnail.setImageResource(R.drawable.resources_other);
            }

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time rather than using the bound
                    // position, because earlier removals shift the rows. The count decrement lets
                    // the add button work again after the limit was reached.
                    attachments.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();
                    attachmentCount--;
                }
            });
            holder.nameText.setText(strAttachmentName);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_comment_add_attachment,parent,false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        /**
         * Holds the three views of one attachment cell, so binding does not have to look them up
         * again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{
            public ImageView thumbnail;
            public ImageView removeButton;
            public TextView nameText;

            public ViewHolder(View v) {
                super(v);
                thumbnail = v.findViewById(R.id.img_photo);
                removeButton = v.findViewById(R.id.img_remove);
                nameText = v.findViewById(R.id.tv_attach_name);
            }
        }
    }


    /**
     * Must run before setupListeners, which uses every field assigned here.
     */
    public void bindViews(View view)
    {
        navigateBackButton = view.findViewById(R.id.img_navigate_back);
        hostNameText = view.findViewById(R.id.tv_host_name);
        rootLayout = view.findViewById(R.id.ll_root);
        attachmentText = view.findViewById(R.id.tv_attachment);
        commentCountText = view.findViewById(R.id.tv_count_comment);
        commentEdit = view.findViewById(R.id.edt_comment);
        addAttachmentButton = view.findViewById(R.id.img_add_attachment);
        submitButton = view.findViewById(R.id.btn_submit);
        attachmentList = view.findViewById(R.id.rv_attachment);

        hostNameText.setText(getResources().getString(R.string.txt_add_comment));
        attachmentText.setText(getResources().getString(R.string.txt_attachment).toUpperCase() + " " + getResources().getString(R.string.txt_upload_attachment_msg));

        attachmentList.setHasFixedSize(true);

        // Five columns, so the at most five attachments fit in a single row. The grid is installed
        // only in onActivityResult.
        gridLayoutManager = new GridLayoutManager(getActivity(), 5);
        attachmentList.setLayoutManager(layoutManager);
    }


    public void hideKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the given view's window token. Any view in this window closes the keyboard.
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * When permission is missing, there are three paths. If a rationale should be shown, a custom
     * dialog asks again. On a first attempt, the system prompt is requested directly. If it was
     * asked before and no rationale applies, a dialog sends the user to app settings with code
     * 103. When permission is present, the picker opens with request code 1.
     */
    public void pickAttachment()
    {
        // Used only in the granted branch at the end.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        if (ContextCompat.checkSelfPermission(getActivity(), permissions[0])
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    permissions[0])) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // Title
                TextView title = new TextView(getActivity());

                title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                title.setTextColor(getResources().getColor(R.color.common_text_color));
                title.setTypeface(null, Typeface.BOLD);
                title.setTextSize(18);
                title.setPadding(60, 50, 0, 0);
                builder.setCustomTitle(title);

                builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card."));
                builder.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // User is allowed to request permission
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},102);

                    }
                });
                builder.setNegativeButton("DENY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.show();

            } else {

                // The flag is still false on the first tap, so the system prompt is shown. After
                // that, a denial where the system no longer offers a rationale leads to the
                // settings dialog.
                if (!preferences.getBoolean(permissions[0], false)) {
                    // User should be directly requested to allow permission
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},102);

                } else {
                    // User is directed to enable the permission from settings
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    // Title
                    TextView title = new TextView(getActivity());
                    title.setText(getResources().getString(R.string.txt_allow_ipjh_permissions));
                    title.setTextColor(getResources().getColor(R.color.common_text_color));
                    title.setTypeface(null, Typeface.BOLD);
                    title.setTextSize(18);
                    title.setPadding(60, 50, 0, 0);
                    builder.setCustomTitle(title);

                    builder.setMessage(Html.fromHtml("<b>Storage</b><br/>This lets i-PjH storage and access information like photos on your phone and its SD card.<br/><br/>To enable this, click App Settings below and activate Storage under the Permissions menu."));
                    builder.setPositiveButton("APP SETTINGS", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package",getActivity().getPackageName(), null);
                            intent.setData(uri);
                            // Code 103 brings control back to onActivityResult, which checks the
                            // permission again and opens the picker if it is now granted.
                            startActivityForResult(intent, 103);
                            Toast.makeText(getActivity(), "Go to Permissions to Grant Storage",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Toast.makeText(getActivity(), "You denied storage access", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.show();
                }
            }

            // Records that the permission has been asked for, after any of the three branches.
            // commit writes synchronously, so the next tap sees the flag.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(permissions[0], true);
            editor.commit();
        }
        else {
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 1);
            CommonUtilities.isModuleLoaded = true;
        }
    }

    /**
     * "COMMENT" selects the comment-failure text and "ATT" the attachment-size text. Any other
     * code leaves the message as the layout defines it.
     */
    private void showErrorDialog(String requestCode)
    {
        String errorMsg = "";
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        View view = mInflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
        build.setView(view);
        build.setCancelable(true);

        LinearLayout layoutRoot = view.findViewById(R.id.layout_root);
        ImageView iconImage = view.findViewById(R.id.img_icon);
        TextView messageText = view.findViewById(R.id.tv_msg);
        Button okButton = view.findViewById(R.id.btn_ok);

        // The custom backgrounds are applied only on API 21 and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        try {

            iconImage.setImageResource(R.drawable.icon_alert);

            if (requestCode.equalsIgnoreCase("COMMENT")) {
                errorMsg = getResources().getString(R.string.txt_upload_comment_failed_msg);
                messageText.setText(errorMsg);
            }
            else if(requestCode.equalsIgnoreCase("ATT")) {
                errorMsg = getResources().getString(R.string.txt_upload_attachment_failed_msg);
                messageText.setText(errorMsg);
            }

        }catch (Exception e)
        {
            Log.e("PanicEventAddCommentFragment", e.getMessage() + "");
        }

        // Kept in a field so the OK button's listener can dismiss it.
        alertDialog = build.create();
        // Makes the window itself transparent, so only the layout's own background is visible.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alertDialog.dismiss();
            }
        });
    }
}
