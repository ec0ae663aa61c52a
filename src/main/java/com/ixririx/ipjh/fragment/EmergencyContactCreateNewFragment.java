/*
 * Lets a logged-in user add an emergency contact, typed in or picked from the device's contacts,
 * by sending it to the project web service and then showing a success dialog. onCreate reads the
 * session token, and the save task sends it along with the name and mobile. A successful reply
 * fills emergencyId and linkToken, which the dialog's share button joins into a signup link. The
 * share path shortens that link on a background task and passes the message to a share chooser.
 * Done replaces this screen with the contact list, and the back button pops it off the back stack.
 */
package com.ixririx.ipjh.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.helper.URLShortener;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

public class EmergencyContactCreateNewFragment extends Fragment {

    //Declare assets
    private LinearLayout rootLayout, createLayout;
    private RelativeLayout createNewLayout;
    private ImageButton backButton;
    private TextView titleView;
    private EditText nameEdit, mobileEdit;

    //Declare session and webservice
    HashMap<String, Object> responseData;
    boolean success;
    JSONArray dataArray;

    /**
     * These start empty and are overwritten in onCreate with the session map's values, which are
     * null if a key is absent; only token is sent by this screen.
     */
    private String token = "";
    private String userId = "";
    private String companyId = "";

    /**
     * Both are read from the first object of the save reply's data array and stay null until that
     * reply is parsed; the share button concatenates them into the signup URL.
     */
    private String emergencyId, linkToken;

    RequestParams request = new RequestParams();
    private SessionManager sessionManager;

    //Other
    ImageLoader settings = ImageLoader.getInstance();
    private AlertDialog successDialog;

    /**
     * Picks the back button's branch: true broadcasts a refresh before popping, false pops and
     * sets the advertisement flag back on.
     */
    private boolean refreshOnBack = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // requireLogin runs before the user details are read, so the three id fields are filled
        // only after the session check.
        sessionManager.requireLogin();
        HashMap<String, String> user = sessionManager.getUserDetails();
        token = user.get("token");
        userId = user.get("userid");
        companyId = user.get("companyid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emergency_create_new, parent, false);

        backButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        titleView = (TextView) view.findViewById(R.id.tv_ece_fragment_name);
        nameEdit = (EditText) view.findViewById(R.id.edt_nec_name);
        mobileEdit = (EditText) view.findViewById(R.id.edt_nec_mobile);
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        createLayout = (LinearLayout) view.findViewById(R.id.ll_ece_create);
        createNewLayout = (RelativeLayout) view.findViewById(R.id.layout_create_new);

        titleView.setText(getResources().getString(R.string.txt_add_emergency_contact));

        //Click back
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The broadcast action string is what a contact list screen would listen for to
                // reload its data before this screen is popped.
                if (refreshOnBack){
                    getActivity().sendBroadcast(new Intent("com.ixririx.ipjh.refresh_emergency_contact"));
                    getActivity().getSupportFragmentManager().popBackStack();
                }else{
                    getActivity().getSupportFragmentManager().popBackStack();
                    CommonUtilities.isAdvertisementEnabled = true;
                }
            }
        });

        //Hide keyboard when click root
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The keyboard is hidden only when the root itself holds focus; returning false
                // leaves the touch unconsumed, so the root's normal touch handling still runs.
                if (v.hasFocus()){
                    hideKeyboard(v);
                }
                return false;
            }
        });

        //Get from contact
        createLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking from the Phone content URI returns a URI for one phone-number row, which
                // carries the NUMBER and DISPLAY_NAME columns that fillTextfield reads.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                // The request code 65535 has to match the case in onActivityResult so the picked contact reaches
                // fillTextfield. Fragment request codes must fit in the lower 16 bits, and 65535
                // is the largest value that does.
                startActivityForResult(intent, 65535);
            }
        });

        //Hide keyboard
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Each field hides the keyboard as it loses focus, so moving between fields or
                // away from them closes it.
                if (!hasFocus){
                    hideKeyboard(v);
                }
            }
        });

        mobileEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    hideKeyboard(v);
                }
            }
        });


        //Click save
        Button save = (Button) view.findViewById(R.id.btn_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Old errors are cleared first, so after this pass only the field that failed now
                // shows an error.
                nameEdit.setError(null);
                mobileEdit.setError(null);

                final String name = nameEdit.getText().toString();
                final String mobile = mobileEdit.getText().toString();

                boolean cancel = false;
                View focusView = null;

                //Validate name
                if (TextUtils.isEmpty(name)){
                    nameEdit.setError(getString(R.string.error_field_required));
                    focusView = nameEdit;
                    cancel = true;
                }

                //Validate mobile
                else if (TextUtils.isEmpty(mobile)){
                    mobileEdit.setError(getString(R.string.error_field_required));
                    focusView = mobileEdit;
                    cancel = true;
                }

                // focusView is set whenever cancel is true, so requestFocus always has a view
                // here.
                if (cancel){
                    focusView.requestFocus();
                }else{

                    //Save contact
                    new AsyncTask<Void, Void, Boolean>(){

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // The loading dialog shown here is closed in onPostExecute through
                            // dismissProgressDialog, whether the save succeeded or not.
                            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
                        }

                        @Override
                        protected Boolean doInBackground(Void... voids) {

                            // A fresh RequestParams per save keeps parameters from an earlier
                            // request out of this one.
                            request = new RequestParams();
                            request.put("sAction","addEmergencyContact");
                            request.put("sToken", token);
                            request.put("sName", name);
                            request.put("sMobile", mobile);

                            WebService ws = new WebService();
                            responseData = ws.invokeProjectService(request);
                            // Boolean.parseBoolean yields true only for the text "true" in any
                            // letter case; any other reply value counts as a failure.
                            success = Boolean.parseBoolean(responseData.get("success").toString());
                            if (success){
                                try{
                                    // Only element 0 of the data array is read; a JSONException
                                    // here is logged but leaves success true, so the dialog still
                                    // appears with the ids unchanged.
                                    dataArray = new JSONArray(responseData.get("data").toString());

                                    JSONObject jsonData = dataArray.getJSONObject(0);
                                    emergencyId = jsonData.getString("emergencyid");
                                    linkToken = jsonData.getString("linktoken");
                                }catch(JSONException e){
                                    e.printStackTrace();
                                    Log.d("EmergencyContactCreateNew", "Fail to catch json data. ");
                                }
                            }else{
                                Log.e("EmergencyContactCreateNew", "Couldn't get any data from the url");
                            }

                            return success;
                        }

                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            CommonUtilities.dismissProgressDialog();
                            // On false the user gets no dialog; the only trace is the log line
                            // written in the background.
                            if (aBoolean){
                                showSuccessDialog(name);
                            }
                        }
                    }.execute(null,null,null);
                }
            }
        });

        return view;
    }

    //Alert dialog when contact successfully created
    private void showSuccessDialog(final String name){

        // The view is inflated with no parent because the dialog's window supplies the container
        // once setView is applied.
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_new_emergency_contact,null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);

        dialogBuilder.setCancelable(true);
        successDialog = dialogBuilder.create();

        // A null window is caught and ignored, so the dialog still shows, only without the
        // transparent background.
        try{
            successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }catch (NullPointerException e){}

        successDialog.show();

        RelativeLayout addLayout = (RelativeLayout) dialogView.findViewById(R.id.rl_nec_add);
        LinearLayout successLayout = (LinearLayout) dialogView.findViewById(R.id.ll_nec_success);
        Button doneButton = (Button) dialogView.findViewById(R.id.btn_nec_done);
        Button shareButton = (Button) dialogView.findViewById(R.id.btn_nec_share);
        Button saveButton = (Button) dialogView.findViewById(R.id.btn_nec_save);
        TextView successText = (TextView) dialogView.findViewById(R.id.txt_success_dialog);
        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);

        // The rounded dialog drawables are applied only on API 21 and above; older devices keep
        // the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            layoutRoot.setBackgroundResource(R.drawable.common_dialog);
            addLayout.setBackgroundResource(R.drawable.common_dialog);
            successLayout.setBackgroundResource(R.drawable.common_dialog);
            doneButton.setBackgroundResource(R.drawable.common_dialog_button_left);
            shareButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            saveButton.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // The string's "[Name]" placeholder takes the entered name, so a template "[Name] was
        // added" with name "Mum" reads "Mum was added".
        successText.setText(getResources().getString(R.string.txt_emy_create_new_success_dialog).replace("[Name]", name));

        // The dialog layout holds both an add panel and a success panel; this switches it to the
        // success panel.
        addLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.VISIBLE);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before navigating, so it does not stay above the contact
                // list.
                successDialog.dismiss();

                EmergencyContactFragment emergencyContactFragment = new EmergencyContactFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The back stack is emptied before the new transaction, so the list screen
                // replaces what the root left in the frame, under the "EmergencyContactCreateNew" tag.
                clearBackStack();
                fm.beginTransaction().replace(R.id.frame_container, emergencyContactFragment).addToBackStack("EmergencyContactCreateNew").commit();

            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For emergencyId 12 and linkToken abc this builds baseUrl +
                // "/emergency_signup.php?iEmergencyId=12&sToken=abc"; the values are concatenated
                // as they are, without encoding.
                String url = CommonUtilities.baseUrl + "/emergency_signup.php?iEmergencyId=" + emergencyId + "&sToken=" + linkToken;
                // A new URLShort is made on each click because an AsyncTask instance can be
                // executed only once.
                new URLShort(url).execute();
            }
        });

    }

    //Clear back stack
    private void clearBackStack(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Entry 0 exists only when the count is above zero, so the guard keeps getBackStackEntryAt
        // from being called on an empty stack.
        if (fm.getBackStackEntryCount() > 0){
            // pop everything up to and including the first entry
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    //Get contact returned from contact picker
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, including the user leaving the picker, only logs and leaves
        // both fields as they were.
        if (resultCode == Activity.RESULT_OK){
            // Only the picker's request code is handled; results for any other code are ignored.
            switch (requestCode){
                case 65535:
                    fillTextfield(data);
                    break;
            }
        }else{
            Log.e("EmergencyContactCreateNew", "Failed to pick contact");
        }
    }

    //Fill contact text in textfield
    private void fillTextfield(Intent data){
        try{
            Uri uri = data.getData();
            // A null projection returns every column of the picked row.
            Cursor curPhone = getActivity().getContentResolver().query(uri,null,null,null,null);
            // Any exception from here on, such as null data, an empty cursor or a missing column,
            // is caught below and leaves both fields unchanged.
            curPhone.moveToFirst();

            int phoneIndex = curPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nameIndex = curPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

            String mobile = curPhone.getString(phoneIndex);
            String name = curPhone.getString(nameIndex);

            // The picked values overwrite whatever the user had already typed in both fields.
            nameEdit.setText(name);
            mobileEdit.setText(mobile);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //Hide keyboard
    public void hideKeyboard(View view){
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the given view's window token; flag 0 closes it whether
        // it was opened explicitly or implicitly.
        manager.hideSoftInputFromWindow(view.getWindowToken(),0);
    }

    //Share link
    private void shareLink(String link){
        // The text goes out as plain text through a chooser, and the same txt_share_link string
        // serves as both the subject and the chooser title.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_share_link));
        i.putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(i, getResources().getString(R.string.txt_share_link)));
    }

    /**
     * Shortens the signup URL off the main thread behind a progress dialog, then puts the short
     * link into the share message on the main thread.
     */
    private class URLShort extends AsyncTask<String, String, JSONObject> {
        private ProgressDialog progressDialog;

        String url;

        URLShort(String url){
            this.url = url;
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            URLShortener sh = new URLShortener();

            String apiKey = CommonUtilities.urlShortenerUrl;

            // shortenUrl's JSON reply, or null, is handed straight to onPostExecute.
            JSONObject json = sh.shortenUrl(apiKey, url);
            return json;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.loading_progress));
            progressDialog.setIndeterminate(false);
            // The dialog cannot be cancelled, so the user waits until the shortening call returns.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // Dismissing first closes the dialog on every path, including a null reply or a
            // missing key.
            progressDialog.dismiss();
            try {
                if (json != null) {
                    progressDialog.dismiss();
                    // The reply's "id" field is read as the short link; if it is absent, the
                    // JSONException is caught and nothing is shared.
                    String shortenURL = json.getString("id");
                    // The "[link]" placeholder in the message template is replaced with the short
                    // link before the message is shared.
                    String msg = getResources().getString(R.string.txt_emy_contact_msg5).replace("[link]", shortenURL);
                    shareLink(msg);
                } else {
                    progressDialog.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

}
