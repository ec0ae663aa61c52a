/*
 * Collects a visitor's name, optional ID and vehicle numbers and a group size of 1 to 10, adds the
 * visit details passed in as arguments and posts them through a background task to the project web
 * service. The save button validates the name and sendInvitation checks connectivity;
 * SendGuestInvitationTask2 then writes the reply into shared fields that its post-execute step
 * reads to open a success dialog or an error message. The dialog's invite button fills a text
 * template with the returned share link and opens a share chooser, and onActivityResult routes on
 * to the favourite listing or calendar chosen by rootFavourite.
 */
package com.ixririx.ipjh.fragment.Residence;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;
import com.ixririx.ipjh.utils.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.RequestParams;

/**
 * Holds three groups of state: visit details read from the arguments in onCreate, visitor fields
 * read from the form at save time, and reply fields written by the background task.
 */
public class InviteGuestFragment extends Fragment {

    /**
     * Passed to each SendGuestInvitationTask2 and posted as the sAction parameter.
     */
    private String invitationAction = "sendInvitationToVisitor3";

    /**
     * One parameter object for the fragment's whole life; each task run puts the same twelve keys
     * into it before posting it.
     */
    RequestParams webRequest = new RequestParams();
    /**
     * Written by doInBackground with the web service reply; its "success", "data" and "error"
     * entries are each read through toString, so the reply must carry the entries the chosen
     * branch reads.
     */
    HashMap<String, Object> response;
    JSONArray dataArray;
    SessionManager sessionManager;
    /**
     * Shared between showInviteDialog, which creates and shows it, and onActivityResult, which
     * dismisses it after a completed share; onActivityResult expects the dialog to exist already.
     */
    private AlertDialog alertDialog;

    private String visitType;
    private String visitPurpose;
    private String arrivalDateTime;
    private String departureDateTime;
    private String visitorName;
    private String idLicense;
    private String vehicleNo;
    private String blankText = "";
    private String[] groupNumbers = null;
    /**
     * Parsed with Boolean.parseBoolean, so only a "success" entry whose text is "true" in any
     * letter case counts as success.
     */
    Boolean success;
    /**
     * Holds the server's error text from the last failed request; a successful run leaves it
     * untouched.
     */
    String errorMessage;
    private String qrCode;
    /**
     * Taken from the first element of the reply's data array and put in place of the [formlink]
     * placeholder in the share text.
     */
    private String shareLink;

    private TextView titleView;
    private ImageButton backButton;
    private Button saveButton;
    private TextView favouriteTextView;
    /**
     * Looked up in the success dialog's view each time showInviteDialog runs; onActivityResult
     * makes it visible when a share was not completed, giving a way out of the non-cancelable
     * dialog.
     */
    private RelativeLayout closeLayout;
    private RelativeLayout favouriteSelectLayout;
    private LinearLayout visitorLayout;
    private LinearLayout visitorNumLayout;
    private ScrollView visitorScroll;
    private Spinner groupSpinner;
    private EditText idLicenseField;
    private EditText vehicleNoField;
    private EditText nameEdit;
    private TextInputLayout nameInputLayout;
    private TextInputLayout idLicenseInputLayout;
    private TextInputLayout carPlateInputLayout;

    private String token;
    private String companyId = "";
    private String fragmentFrom = "";
    private String savedName;
    private String companyName;
    private String unitNo;
    private String visitorList;
    private String invitationType;
    /**
     * Empty unless the arguments carry FRAGMENT_ROOT_FAV; forwarded unchanged to the favourite
     * picker and used to choose the screen shown after sharing.
     */
    private String rootFavourite = "";

    /**
     * Group size sent as sTotalVisitor; stays 1 until the spinner reports a selection.
     */
    private int totalVisitors = 1;

    private String defaultText = "";
    /**
     * onActivityResult ignores results that carry any other request code.
     */
    private final int shareRequestCode = 1;
    /**
     * Pops the back stack down to and including the entry at fragmentIndex, using that entry's id
     * with POP_BACK_STACK_INCLUSIVE. Every caller passes 0, which clears the whole stack; an empty
     * stack is left as it is, since there is no entry to look up.
     */
    private void popBackStackTo(int fragmentIndex) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(fragmentIndex).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Sends shareText as plain text with a subject taken from resources. When no activity can take
     * the chooser intent, the exception is only logged and the success dialog stays open.
     */
    private void shareInvitation(String shareText) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.txt_share_link));
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            // The chooser is started for a result with shareRequestCode so that onActivityResult can tell a
            // completed share from a cancelled one.
            startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.txt_share_link)), shareRequestCode);
        } catch (android.content.ActivityNotFoundException anfe) {
            Log.d("InviteGuestFragment", "Activity Not found: "+anfe.getMessage());
        }
    }

    /**
     * Builds the non-cancelable success dialog from dialog_common_close_button and wires its two
     * controls. Because setCancelable(false) blocks back presses and outside taps, the dialog ends
     * only through the close icon or a completed share handled in onActivityResult. onPostExecute
     * calls it only after a successful reply.
     */
    private void showInviteDialog() {
        View sharedView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_close_button,null);
        AlertDialog.Builder failureDialog = new AlertDialog.Builder(getActivity());
        failureDialog.setView(sharedView);
        failureDialog.setCancelable(false);

        LinearLayout linearLayout = (LinearLayout)sharedView.findViewById(R.id.layout_root);
        closeLayout = (RelativeLayout)sharedView.findViewById(R.id.rl_close);
        ImageView closeLogo = (ImageView)sharedView.findViewById(R.id.img_exit2);
        Button inviteBtn = (Button)sharedView.findViewById(R.id.btn_ok);
        TextView dialogMsg = (TextView)sharedView.findViewById(R.id.tv_msg);
        ImageView successBitmap = (ImageView)sharedView.findViewById(R.id.img_icon);

        // On API 21 and later the root layout and button get the common dialog drawables; older
        // versions keep the layout's own backgrounds.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            linearLayout.setBackgroundResource(R.drawable.common_dialog);
            inviteBtn.setBackgroundResource(R.drawable.common_dialog_button);
        }

        // Text and icon setup is guarded, so a failure there is logged and the dialog is still
        // shown.
        try {
            inviteBtn.setAllCaps(false);
            inviteBtn.setText(getResources().getString(R.string.txt_invite));
            dialogMsg.setText(getResources().getString(R.string.txt_success_invitation_share_qr2));
            successBitmap.setImageResource(R.drawable.dialog_icon_thick);
        }
        catch (Exception exc){
            Log.e("InviteGuestFragment", ""+exc.getMessage());
        }

        alertDialog = failureDialog.create();
        // A transparent window background leaves the root layout's own drawable as the only
        // visible frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        closeLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, so it is not left on screen while the back stack
                // is cleared and the destination replaces this form.
                alertDialog.dismiss();

                Fragment newFragment;
                FragmentManager fragmentManager;
                Bundle bundle;
                // A rootFavourite of "FavouriteVisitor", in any letter case, sends the user back
                // to FavouriteVisitorListingFragment. Any other value, including empty, goes to
                // MyCalendarFragment. onActivityResult follows the same rule.
                if(rootFavourite.equalsIgnoreCase("FavouriteVisitor")){
                    // Clears every back-stack entry before the replace, and the replace itself is
                    // not added to the stack, so neither this form nor the screens before it
                    // remain reachable with back.
                    popBackStackTo(0);

                    newFragment = new FavouriteVisitorListingFragment();
                    fragmentManager = getActivity().getSupportFragmentManager();
                    bundle = new Bundle();
                    // FRAGMENT_FROM tells the destination which screen opened it; the calendar
                    // branch and onActivityResult send the same key and value.
                    bundle.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    newFragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.frame_container, newFragment)
                            .commit();
                }
                else{
                    //去MyCalendarFragment
                    popBackStackTo(0);

                    newFragment = new MyCalendarFragment();
                    fragmentManager = getActivity().getSupportFragmentManager();
                    bundle = new Bundle();
                    bundle.putString("FRAGMENT_FROM", "InviteGuestFragment");
                    newFragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.frame_container, newFragment)
                            .commit();
                }
            }
        });

        inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrival string is expected as a two-digit day, an English month abbreviation
                // and a year joined by dashes, then a comma and a 12-hour time with AM or PM; it
                // is split into a date part and a time part for the template.
                SimpleDateFormat inputDate = new SimpleDateFormat("dd-MMM-yyyy, hh:mm a", Locale.ENGLISH);
                SimpleDateFormat outputDate = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                SimpleDateFormat outputTime = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                Date tempDate;
                String reformatedDate = "";
                String reformatedTime = "";
                try {
                    tempDate = inputDate.parse(arrivalDateTime);
                    reformatedDate = outputDate.format(tempDate);
                    reformatedTime = outputTime.format(tempDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Each bracketed placeholder in the txt_share_text_url template is replaced
                // literally: the name from the last save, unit number and neighbourhood from the
                // session, the reformatted arrival, and shareLink from the reply.
                String customSharedLink = getResources().getString(R.string.txt_share_text_url)
                        .replace("[visitor name]", visitorName)
                        .replace("[unit no., street name]", unitNo)
                        .replace("[neighbourhood name]", companyName)
                        .replace("[arrival date, arrival time]", reformatedDate + ", " + reformatedTime)
                        .replace("[formlink]", shareLink);
                shareInvitation(customSharedLink);
            }
        });
    }

    /**
     * Reads session data and visit details once, before any view exists, so bindViews, the task
     * and the share text can use them. When the user is not logged in, companyName, unitNo and
     * token stay null and companyId stays empty, and the null token is what the task posts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity());
        if(sessionManager.isLoggedIn()){
            sessionManager.requireLogin();
            HashMap<String, String> user = sessionManager.getUserDetails();
            companyId = user.get("companyid");
            companyName = user.get("companyname");
            unitNo = user.get("unitno");
            token = user.get("token");
        }

        // Arguments are optional; without them the visit fields stay null and rootFavourite stays
        // empty.
        Bundle args = getArguments();
        if(args != null){
            fragmentFrom = args.getString("FRAGMENT_FROM");
            visitType = args.getString("visit_type");
            visitPurpose = args.getString("visit_purpose");
            arrivalDateTime = args.getString("arrival_datetime");
            departureDateTime = args.getString("departure_datetime");
            visitorList = args.getString("visitor_list");
            invitationType = args.getString("invitation_type");

            //判断是否由FavouriteVisitorListingFragment或者MyCalendarFragment跳转过来
            //以此决定分享后, FavouriteVisitorListingFragment, MyCalendarFragment跳转谁
            if(args.containsKey("FRAGMENT_ROOT_FAV")){
                rootFavourite = args.getString("FRAGMENT_ROOT_FAV");
            }
            else{
                rootFavourite = "";
            }
        }
        Log.d("InviteGuestFragment", "bundle: "+args);
    }

    /**
     * Starts the request only when a network is available and the device passes the compatibility
     * check; otherwise it dismisses any progress dialog and shows the matching message. The task
     * copies visitorName, idLicense and vehicleNo as they stand when it is built, so the save
     * handler must set them first.
     */
    public void sendInvitation(){

        String errorMsg;
        if (CommonUtilities.isNetworkAvailable(getActivity())) {
            //Network is available
            if (CommonUtilities.isDeviceCompatible()) {
                // The platform is fixed to "ANDROID" and the group size goes as its decimal
                // string, for example 3 becomes "3".
                SendGuestInvitationTask2 sendGuestInvitation = new SendGuestInvitationTask2(invitationAction, token, "ANDROID", visitType, visitPurpose, arrivalDateTime,
                        departureDateTime, visitorName, idLicense, vehicleNo, String.valueOf(totalVisitors));
                // execute returns at once; the reply is handled later in onPostExecute on the main
                // thread.
                sendGuestInvitation.execute();
                CommonUtilities.pendingLogout = Boolean.FALSE;
            }
            else{
                errorMsg = getResources().getString(R.string.lost_connection_to_host);
                CommonUtilities.dismissProgressDialog();
                //Alert user lost connection to host
                CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
            }
        }
        else{
            errorMsg = getResources().getString(R.string.no_internet_connection);
            CommonUtilities.dismissProgressDialog();
            //Alert user about no internet connection
            CommonUtilities.showMessageDialog(getActivity(), errorMsg, false);
        }
    }

    /**
     * Posts one invitation off the main thread. It copies its inputs into final fields when built,
     * so later edits to the form do not change what this run sends, but it writes its results back
     * into the fragment's shared fields.
     */
    private class SendGuestInvitationTask2 extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService();
        private final String action;
        private final String token;
        private final String platform;
        private final String visitType;
        private final String visitPurpose;
        private final String arrivalDateTime;
        private final String departureDateTime;
        private final String visitorName;
        private final String identityNo;
        private final String vehicleNo;
        private final String totalVisitors;

        SendGuestInvitationTask2(String action, String token, String platform, String visitType, String visitPurpose, String arrivalDateTime, String departureDateTime,
                                           String visitorName, String identityNo, String vehicleNo, String totalVisitors){

            this.action = action;
            this.token = token;
            this.platform =platform;
            this.visitType = visitType;
            this.visitPurpose = visitPurpose;
            this.arrivalDateTime = arrivalDateTime;
            this.departureDateTime = departureDateTime;
            this.visitorName = visitorName;
            this.identityNo = identityNo;
            this.vehicleNo = vehicleNo;
            this.totalVisitors = totalVisitors;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog shown here is dismissed in onPostExecute even when the fragment
            // is no longer attached.
            CommonUtilities.showLoadingDialog(getActivity(), getResources().getString(R.string.loading_progress));
        }

        protected Void doInBackground(Void... params) {
            //var config to be sent to webServer
            webRequest.put("sRequestType", "POST");
            webRequest.put("sAction", action);
            webRequest.put("sToken", token);
            webRequest.put("sPlatform", platform);
            webRequest.put("sVisitType", visitType);
            webRequest.put("sVisitPurpose", visitPurpose);
            webRequest.put("sVisitDateTime", arrivalDateTime);
            webRequest.put("sDepartDateTime", departureDateTime);
            webRequest.put("sName", visitorName);
            webRequest.put("sIdentityNo", identityNo);
            webRequest.put("sVehicleNo", vehicleNo);
            webRequest.put("sTotalVisitor", totalVisitors);

            //Call web service and retrieve response from server
            response = webService.invokeProjectService(webRequest);
            // The success flag is set here on the worker thread and read again in onPostExecute.
            // Only when it is true does the user get the share dialog; a failed request shows the
            // server's error text instead.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if(success){
                try {
                    // Only the first element of the data array is read, and it must hold both
                    // qrcode and sharelink. On a JSONException the two fields keep their earlier
                    // values while success stays true.
                    dataArray = new JSONArray(response.get("data").toString());
                    JSONObject infoJson = dataArray.getJSONObject(0);
                    qrCode = infoJson.getString("qrcode");
                    shareLink = infoJson.getString("sharelink");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("InviteGuestFragment","Fail to catch json data. ");
                }
            }
            else{
                Log.e("InviteGuestFragment", "Couldn't get any data from the url");
                // The error entry is read only on failure and shown as the message text by
                // onPostExecute.
                errorMessage = response.get("error").toString();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissProgressDialog();
            // isAdded guards the UI work: if the fragment was removed while the request ran,
            // neither dialog is opened.
            if(isAdded()){
                if(success){
                    try {
                        // A failure while building the dialog is logged rather than thrown; the
                        // server has already reported success at this point.
                        showInviteDialog();
                    } catch (Exception exc) {
                        Log.e("InviteGuestFragment", exc.getMessage());
                    }
                }
                else{
                    CommonUtilities.showMessageDialog(getActivity(), errorMessage, false);
                }
            }
        }
    }

    /**
     * Binds views before wiring listeners, since setListeners uses the fields that bindViews
     * fills.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_invite_guest, container, false);
        bindViews(view);
        setListeners();
        return view;
    }

    /**
     * Looks up every view, sets the title and upper-case hints, and builds the spinner; it must
     * run before setListeners. The favourite label gets a "+ " prefix added to its current text,
     * so calling this twice on one view would add a second prefix.
     */
    public void bindViews(View view){
        this.titleView = (TextView)view.findViewById(R.id.tv_fragment_name);
        this.backButton = (ImageButton)view.findViewById(R.id.img_navigate_back);
        this.favouriteSelectLayout = (RelativeLayout)view.findViewById(R.id.rl_select_favourite);
        this.favouriteTextView = (TextView)view.findViewById(R.id.tv_select_fav);
        this.nameEdit = (EditText)view.findViewById(R.id.edt_name);
        this.idLicenseField = (EditText)view.findViewById(R.id.edt_id_license);
        this.vehicleNoField = (EditText)view.findViewById(R.id.edt_vehicle_no);
        this.groupSpinner = (Spinner)view.findViewById(R.id.spin_visitor_group_no);
        this.saveButton = (Button)view.findViewById(R.id.btn_save);
        this.visitorNumLayout = (LinearLayout)view.findViewById(R.id.ll_visitor_num);
        this.visitorLayout = (LinearLayout)view.findViewById(R.id.ll_visitor);
        this.visitorScroll = (ScrollView)view.findViewById(R.id.sv_visitor);
        this.nameInputLayout = (TextInputLayout)view.findViewById(R.id.til_name);
        this.idLicenseInputLayout = (TextInputLayout)view.findViewById(R.id.til_id_license);
        this.carPlateInputLayout = (TextInputLayout)view.findViewById(R.id.til_car_plate_no);

        titleView.setText(getResources().getString(R.string.txt_invitation));

        favouriteTextView.setText("+ "+favouriteTextView.getText().toString());

        nameInputLayout.setHint(getResources().getString(R.string.txt_name).toUpperCase());
        idLicenseInputLayout.setHint(getResources().getString(R.string.txt_id_driving_license_no_optional).toUpperCase());
        carPlateInputLayout.setHint(getResources().getString(R.string.txt_car_plate_no_optional).toUpperCase());

        nameEdit.setText(savedName);

        // AllCaps turns letters to upper case as they are typed; setFilters replaces any filters
        // the layout declared for these two fields.
        idLicenseField.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        vehicleNoField.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        setupGroupSpinner();
    }

    /**
     * Only the view's window token is used, so any view in the form can be passed to close the
     * keyboard for that window.
     */
    public void hideKeyboard(View view){
        //Allows to hide keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setListeners(){

        // Touching the form background hides the keyboard when the touched container holds focus;
        // returning false lets the touch carry on to normal handling, so scrolling still works.
        visitorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(view.hasFocus())
                    hideKeyboard(view);
                return false;
            }
        });

        visitorScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(view.hasFocus())
                    hideKeyboard(view);
                return false;
            }
        });

        // Each text field hides the keyboard when it loses focus, so moving focus away from all
        // fields closes it.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean gainFocus) {
                if(!gainFocus)
                    hideKeyboard(view);
            }
        });

        idLicenseField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean gainFocus) {
                if(!gainFocus)
                    hideKeyboard(view);
            }
        });

        vehicleNoField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean gainFocus) {
                if(!gainFocus)
                    hideKeyboard(view);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops only the top back-stack entry, unlike the dialog paths that clear the whole
                // stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Opens the favourite picker with every visit detail and rootFavourite, since it does not
        // receive this fragment's arguments otherwise. This fragment is hidden and the transaction
        // is added to the back stack under "InviteGuestFragment", so back returns here.
        favouriteSelectLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                //去FavouriteVisitorFromInviteListingFragment
                Fragment newFragment = new FavouriteVisitorFromInviteListingFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM", "InviteGuestFragment");
                bundle.putString("FRAGMENT_ROOT_FAV", rootFavourite);
                bundle.putString("visit_type", visitType);
                bundle.putString("visit_purpose", visitPurpose);
                bundle.putString("arrival_datetime", arrivalDateTime);
                bundle.putString("departure_datetime", departureDateTime);
                bundle.putString("invitation_type", invitationType);
                bundle.putString("visitor_list", visitorList);
                newFragment.setArguments(bundle);
                fragmentManager.beginTransaction()
                        .hide(InviteGuestFragment.this)
                        .replace(R.id.frame_container, newFragment)
                        .addToBackStack("InviteGuestFragment")
                        .commit();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the three fields into the shared fields the task is built from; the ID
                // and vehicle values may be empty and are sent as they are.
                hideKeyboard(v);
                // Reset errors.
                nameEdit.setError(null);

                idLicense = idLicenseField.getText().toString();
                visitorName = nameEdit.getText().toString();
                vehicleNo = vehicleNoField.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Check for a valid name.
                if (TextUtils.isEmpty(visitorName)) {
                    nameEdit.setError(getString(R.string.error_field_required));
                    focusView = nameEdit;
                    cancel = true;
                }

                if (cancel){
                    // There was an error; don't attempt to send invitation and focus on
                    // the form field with an error.
                    if (cancel)
                        focusView.requestFocus();
                }
                else{
                    sendInvitation();
                }
            }
        });

    }

    /**
     * Fills the spinner with group sizes "1" through "10" and keeps totalVisitors in step with the
     * selection. The listener maps position p to p + 1, for example position 4 gives 5;
     * onNothingSelected leaves the last value in place.
     */
    public void setupGroupSpinner(){
        groupNumbers = new String[10];
        groupNumbers[0] = "1";
        groupNumbers[1] = "2";
        groupNumbers[2] = "3";
        groupNumbers[3] = "4";
        groupNumbers[4] = "5";
        groupNumbers[5] = "6";
        groupNumbers[6] = "7";
        groupNumbers[7] = "8";
        groupNumbers[8] = "9";
        groupNumbers[9] = "10";

        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        totalVisitors = 1;
                        break;

                    case 1:
                        totalVisitors = 2;
                        break;

                    case 2:
                        totalVisitors = 3;
                        break;

                    case 3:
                        totalVisitors = 4;
                        break;

                    case 4:
                        totalVisitors = 5;
                        break;

                    case 5:
                        totalVisitors = 6;
                        break;

                    case 6:
                        totalVisitors = 7;
                        break;

                    case 7:
                        totalVisitors = 8;
                        break;

                    case 8:
                        totalVisitors = 9;
                        break;

                    case 9:
                        totalVisitors = 10;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Passing null as convertView inflates every drop-down row afresh, and the drop-down
        // list's vertical scroll bar is turned off as each row is built.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, groupNumbers){
            //Disable spinner scroll bar
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent){
                final View v = super.getDropDownView(position, null, parent);
                parent.setVerticalScrollBarEnabled(false);
                return v;
            }
        };
        //adapter for spinner - groupSpinner
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(adapter);
    }

    /**
     * Handles the share chooser's result. With RESULT_OK it dismisses the success dialog, clears
     * the back stack and opens the favourite listing or the calendar. Any other result code only
     * reveals the close control, leaving the dialog open so the user can share again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("InviteGuestFragment", "request code: "+requestCode+" resultcode: "+resultCode+" data: "+intent);

        if (requestCode == shareRequestCode) {
            getActivity();

            if (resultCode == Activity.RESULT_OK) {
                Fragment newFragment = null;
                FragmentManager fragmentManager = null;
                Bundle bundle = null;

                // 關閉 success dialog
                alertDialog.dismiss();

                // rtnFav == true 去 FavouriteVisitorListingFragment
                // 否則去 MyCalendarFragment
                boolean rtnFav = rootFavourite.equalsIgnoreCase("FavouriteVisitor");
                // The stack is cleared before either destination is created, so the replace below
                // leaves no path back to this form.
                popBackStackTo(0);
                if (rtnFav) {
                    newFragment = new FavouriteVisitorListingFragment();
                    fragmentManager = getActivity().getSupportFragmentManager();
                    bundle = new Bundle();
                } else {
                    //去MyCalendarFragment
                    newFragment = new MyCalendarFragment();
                    fragmentManager = getActivity().getSupportFragmentManager();
                    bundle = new Bundle();
                }
                // Both destinations get the same FRAGMENT_FROM value that the close icon sends.
                bundle.putString("FRAGMENT_FROM", "InviteGuestFragment");
                newFragment.setArguments(bundle);
                fragmentManager.beginTransaction()
                        .replace(R.id.frame_container, newFragment)
                        .commit();
            } else {
                // 如果取消分享，显示 close Layout，点 IX 可关闭 dialog
                closeLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
