/*
 * Lets a logged-in user request account deletion by typing a reason and sending a prefilled email
 * through a chooser of email apps. onCreate reads user type, company and user id from the session,
 * and name, email and mobile from the fragment arguments. onCreateView builds the toolbar, the
 * bulleted remark texts and the listeners. sendDeletionEmail fills placeholders in string
 * resources with these values, so they must all be set before submit is pressed.
 */
package com.ixririx.ipjh.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BulletSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;
import java.util.Objects;

public class AccountDeletion extends Fragment {

    private SessionManager sessionManager;
    private String userType, companyId, companyName, userId,userName, userEmail, userMobile;
    private TextView toolbarTitle, wordCountText, remarkText, remarkText2;
    private ImageButton backButton;
    private AppCompatEditText reasonInput;
    private AppCompatButton submitButton;

    public AccountDeletion() {
        // Required empty public constructor
    }

    /**
     * Finds the views, caps the reason length and renders both remark strings as bullet lists with
     * one bullet per line.
     */
    private void initViews(View v){
        View toolbarView = v.findViewById(R.id.common_toolbar);
        toolbarTitle = toolbarView.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(getString(R.string.txt_account_deletion));
        backButton = toolbarView.findViewById(R.id.toolbar_icon);
        backButton.setVisibility(View.GONE);

        ImageButton toolbarBackBtn = toolbarView.findViewById(R.id.toolbar_back_btn);
        toolbarBackBtn.setVisibility(View.VISIBLE);
        toolbarBackBtn.setOnClickListener(this::goBack);

        remarkText = v.findViewById(R.id.tv_remark);
        remarkText2 = v.findViewById(R.id.tv_remark2);
        submitButton = v.findViewById(R.id.btn_acc_deletion);
        wordCountText = v.findViewById(R.id.tv_word_count);
        reasonInput = v.findViewById(R.id.edt_reason);
        // The cap is 250 characters, not words, which matches the count the text watcher shows.
        reasonInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
        String remark1Text = getString(R.string.txt_account_deletion_remark1);
        // Each newline-separated line becomes its own BulletSpan paragraph. For example, "A\nB"
        // gives two bullets, with a newline added between them but not after the last.
        String[] bulletpoints = remark1Text.split("\n");
        // Converts 10dp to pixels for the gap between bullet and text, for example 30px at density
        // 3.
        int bulletGapWidth = (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());

        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
        for (int i = 0; i < bulletpoints.length; i++) {
            String bp = bulletpoints[i];
            SpannableString spannableString = new SpannableString(bp);
            spannableString.setSpan(new BulletSpan(bulletGapWidth),0, bp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ssBuilder.append(spannableString);

            if (i != bulletpoints.length - 1) {
                ssBuilder.append("\n");
            }

        }
        remarkText.setText(ssBuilder);

        String remark2Text = getString(R.string.txt_account_deletion_remark2);
        String[] bulletpoints2 = remark2Text.split("\n");

        // Same bullet construction as above, applied to the second remark.
        SpannableStringBuilder ssBuilder2 = new SpannableStringBuilder();
        for (int i = 0; i < bulletpoints2.length; i++) {
            String bp = bulletpoints2[i];
            SpannableString spannableString = new SpannableString(bp);
            spannableString.setSpan(new BulletSpan(bulletGapWidth),0, bp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ssBuilder2.append(spannableString);

            if (i != bulletpoints2.length - 1) {
                ssBuilder2.append("\n");
            }

        }
        remarkText2.setText(ssBuilder2);
    }

    private void hideKeyboard(View v){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Any exception, including a null activity after detachment, is caught and ignored, so the tap
     * then does nothing.
     */
    private void goBack(View v){
        try{
            Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
        }catch (Exception ex){

        }
    }

    /**
     * Rejects a reason that is blank after trimming and shows a toast. Otherwise it hides the
     * keyboard and opens the chooser with the filled-in email.
     */
    private void sendDeletionEmail(View v) {
        String reason = reasonInput.getText().toString().trim();
        if (TextUtils .isEmpty(reason)){
            Toast.makeText(getActivity(), getResources().getString(R.string.txt_reason_field_mandatory), Toast.LENGTH_LONG).show();
            return;
        }

        hideKeyboard(v);

        Intent emailintent = new Intent(Intent.ACTION_SENDTO);

        final String email = "support@resident-app.example";

        // The bare mailto: data limits the chooser to email apps; the recipient goes in
        // EXTRA_EMAIL.
        emailintent.setData(Uri.parse("mailto:"));
        String to[] = { email};
        emailintent.putExtra(Intent.EXTRA_EMAIL, to);
        String emailBody = getResources().getString(R.string.txt_account_deletion_email);
        String emailSubject = getResources().getString(R.string.txt_account_deletion_subject);

        // The subject placeholder is [AccountID] while the body uses [accountId], and replace is
        // case-sensitive. For example, "Delete [AccountID]" with userId "42" becomes "Delete 42".
        emailSubject = emailSubject.replace("[AccountID]", userId);

        if (TextUtils.isEmpty(userMobile)) userMobile = "-";

        // Owner adds " (Master Admin)" and Staff adds " (Admin)", compared ignoring case. For
        // example, userId "42" as Owner gives "42 (Master Admin)", and other types keep the bare
        // id. userType must be non-null here.
        String accountId = userId;
        if (userType.equalsIgnoreCase("Owner")) {
            accountId += " (Master Admin)";
        } else if (userType.equalsIgnoreCase("Staff")) {
            accountId += " (Admin)";
        }
        // String.replace throws NullPointerException on a null value. Of these values, only
        // userMobile is defaulted, to "-" when null or empty.
        emailBody = emailBody.replace("[companyName]", companyName);
        emailBody = emailBody.replace("[companyId]", companyId);

        emailBody = emailBody.replace("[name]", userName);
        emailBody = emailBody.replace("[accountId]", accountId);
        emailBody = emailBody.replace("[contactNo]", userMobile);
        emailBody = emailBody.replace("[emailAddress]", userEmail);
        // The reason is inserted untrimmed, while the emptiness check above uses the trimmed text.
        emailBody = emailBody.replace("[reason]", reasonInput.getText().toString());


        emailintent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        emailintent.putExtra(Intent.EXTRA_TEXT, emailBody);

        startActivity(Intent.createChooser(emailintent, "Choose an Email client :"));
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();
        // A key missing from the returned map gives null, which breaks the placeholder filling in
        // sendDeletionEmail.
        HashMap<String, String> user = sessionManager.getUserDetails();
        userType = user.get("usertype");
        companyId = user.get("companyid");
        companyName = user.get("companyname");
        userId = user.get("userid");

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Without arguments, email, mobile and name stay null.
            userEmail = bundle.getString("userEmail");
            userMobile = bundle.getString("userMobile");
            userName = bundle.getString("userName");


            Log.d("AccountDeletion", "photo: " + userType);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_account_deletion, container, false);
        initViews(v);
        setupListeners();

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Must run after initViews, because it uses reasonInput, wordCountText and submitButton.
     */
    public void setupListeners(){
        reasonInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows characters typed, not words; for example, "hi there" shows 8.
                int wordCount = s.toString().length();
                wordCountText.setText(String.valueOf(wordCount));



            }
        });

        submitButton.setOnClickListener(this::sendDeletionEmail);
    }
}
