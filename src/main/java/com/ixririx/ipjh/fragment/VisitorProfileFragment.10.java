package com.ixririx.ipjh.fragment;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.DownloadProfilePhoto;

public class VisitorProfileFragment extends Fragment{

    private String logTag = "VisitorProfileFragment";
    private View actionsView;
    private  ImageButton editButton;
    Boolean success;
    private TextView nameLabel;
    private TextView idLicenseText;
    private TextView accessLabel;
    private TextView detailText2View;
    private TextView carPlateText;
    private TextView accessTypeText;
    private TextView reasonLabel;
    private TextView checkInTimeView;
    private TextView cardView;
    private TextView cardSecondaryView;
    private TextView deviceLabel;
    private TextView lockLabel;
    private TextView contactLabel;
    private String blacklistRemark;
    private TextView checkedInText;
    private TextView accessText;
    private ImageView iconView;
    private ImageButton btnAction;
    private ProgressBar progressBar;
    private LinearLayout adminButtonsLayout;
    private LinearLayout approveRejectLayout;
    private LinearLayout hostInfoLayout;
    private LinearLayout reasonLayout;
    private LinearLayout checkInOutInfoLayout;
    private LinearLayout blacklistInfoLayout;
    private LinearLayout extraLayout;
    private LinearLayout durationLayout;
    private LinearLayout bottomLayout;
    private LinearLayout checkoutLayout;
    private LinearLayout rowCard;
    private RelativeLayout guardBlacklistLayout;
    private RelativeLayout blacklistLayout;
    private LinearLayout blacklistButtonLayout;
    private TextView codeTextView;
    private ImageView actionIcon;
    private TextView statusView;
    private TextView blacklistTitle;
    private TextView blacklistReasonText,blacklistDetailsText;

    private String guardType;
    private String visitorName;
    private String detailLine1;
    private String detailLine2;
    private String userRole;
    private String accessType;
    private String accessType2;
    private String timeInText;
    private String cardText;
    private String cardNumber;
    private String cardSecondaryText;
    private String timeOutText;
    private String purposeText;
    private String checkOutRemark;
    private String checkout2Time;
    private String hostFirstName;
    private String emailText;
    private String checkinTime;
    private String baseCode;
    private String blacklistReason;
    private String reportedBy;
    private String reportedOn;
    private String visitorRemark;
    private String visitorPhoto, gender, blacklistInfo;

    private String userRoleName = "";
    private String accessText2;
    private boolean actionsEnabled = true;
    private boolean doorFound = false;

    private String guardBlacklistAction = "GUARD_BLACKLIST";
    private String adminBlacklistAction = "ADMIN_BLACKLIST";
    private String adminApproveBlacklistAction = "ADMIN_APPROVE_BLACKLIST";
    private String adminRejectBlacklist = "ADMIN_REJECT_BLACKLIST";

    private String adminDecision = "";
    private String cctvNote;
    private String extraField;

    private class getVisitorTask extends AsyncTask<Void, Void, Void> {

        private final String taskParam;

        @Override
        protected void onPostExecute(Void response) {
            super.onPostExecute(response);

            CommonUtilities.dismissProgressDialog();
            CommonUtilities.isAdvertisementEnabled = true;

            // Runs only when isAdded() holds and success is TRUE; success is a Boolean, so a null value
            // here throws on unboxing instead of skipping the block.
            if (isAdded() && success) {

                // A photo value of null, the literal text "null" or blank counts as no photo, and
                // a default drawable is chosen from gender instead of downloading.
                if (visitorPhoto == null || visitorPhoto.equals("null") || visitorPhoto.trim().equals("")) {
                    progressBar.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.GONE);
                    // gender is dereferenced without a null check, so this branch needs a non-null
                    // gender; any value other than "M" or "F" falls back to the male default.
                    if (gender.equalsIgnoreCase("M")) {
                        iconView.setImageResource(R.drawable.default_photo_male_visitor);
                    } else if (gender.equalsIgnoreCase("F")) {
                        iconView.setImageResource(R.drawable.default_photo_female_visitor);
                    } else {
                        iconView.setImageResource(R.drawable.default_photo_male_visitor);
                    }
                    // The spinner stays up for 1000 ms and then the default icon is shown, so the
                    // no-photo path gives the same visual cue as a download. The Handler is bound
                    // to the looper of the thread running onPostExecute.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            iconView.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                } else {
                    // When a photo value is present, DownloadProfilePhoto receives the progress
                    // bar and icon view and is handed display of the photo.
                    new DownloadProfilePhoto(visitorPhoto, gender, progressBar, iconView, "visitor").execute();
                }

                if (!TextUtils.isEmpty(visitorName)) {
                    nameLabel.setText(visitorName);
                } else {
                    nameLabel.setText("-");
                }

                if (!TextUtils.isEmpty(cctvNote)) {
                    idLicenseText.setText(cctvNote);
                } else {
                    idLicenseText.setText("-");
                }

                // The server can send the literal text "null", so it is treated like an empty
                // value and shown as "-".
                if (!TextUtils.isEmpty(detailLine1) && !detailLine1.equals("null")) {
                    accessLabel.setText(detailLine1);
                } else {
                    accessLabel.setText("-");
                }

                if (!TextUtils.isEmpty(detailLine2) && !detailLine2.equals("null")) {
                    detailText2View.setText(detailLine2);
                } else {
                    detailText2View.setText("-");
                }

                // If userRole is null, the first test fails and the else-if calls equals on null,
                // which throws; only a non-null empty string reaches "-".
                if (userRole != null && !userRole.equals("")) {
                    carPlateText.setText(userRole);
                } else if (userRole.equals("")) {
                    carPlateText.setText("-");
                }

                // With ||, a null accessType still enters this block whenever visitorPhoto is not
                // "null", and equalsIgnoreCase then throws. Any value other than "ONE" or
                // "Multiple", compared case-insensitively, shows the recurring label.
                if (accessType != null || !visitorPhoto.equals("null")) {
                    if (accessType.equalsIgnoreCase("ONE")) {
                        accessTypeText.setText(getResources().getString(R.string.txt_one_time));
                    } else if (accessType.equalsIgnoreCase("Multiple")) {
                        accessTypeText.setText(getResources().getString(R.string.txt_multiple_inout));
                    } else {
                        accessTypeText.setText(getResources().getString(R.string.txt_recurring));
                    }
                }

                // The blacklist remark and reporter line are filled only for status codes "PB" and
                // "B" when blacklistInfo is present; blacklistRemark and accessType2 must be
                // non-null here.
                if (blacklistInfo != null && (accessType2.equals("PB") || accessType2.equals("B"))) {
                    if (blacklistRemark.equals("")) {
                        blacklistReasonText.setText("-");
                    } else {
                        blacklistReasonText.setText(blacklistRemark);
                    }
                    // Builds "<reported-by label> <reportedBy> <on label> <reportedOn>", for
                    // example "Reported by Guard1 on 2pm", with the labels taken from string
                    // resources.
                    blacklistDetailsText.setText(getResources().getString(R.string.txt_reported_by) + " " + reportedBy + " " + getResources().getString(R.string.txt_on) + " " + reportedOn);
                }

                // A count of "0" is shown as "1"
                String timeIn = !timeInText.equalsIgnoreCase("0") ? timeInText : "1";
                // timeInText must be non-null; "0" becomes "1" and "5" stays "5".
                reasonLabel.setText(timeIn);

                if (!TextUtils.isEmpty(cardText) && !cardText.equals("null")) {
                    checkInTimeView.setText(cardText);
                } else {
                    checkInTimeView.setText("-");
                }

                // cardNumber is set as it is, with no "-" fallback, so null or "null" shows as
                // empty or as the literal text.
                cardView.setText(cardNumber);

                // Extra fields are added only for a value that is not null, not the literal "null"
                // and not empty.
                if (extraField != null && !extraField.equals("null") && !extraField.equals("")) {
                    addExtraFields();
                }

                // A switch on a String throws on null, so timeOutText must be set. Unlisted values
                // leave deviceLabel with its previous text. "Family" is listed separately because
                // string cases match case-sensitively.
                switch (timeOutText) {
                    case "DROPOFF":
                        deviceLabel.setText(getResources().getString(R.string.txt_drop_off_pick_up));
                        break;
                    case "CONTRACTOR":
                        deviceLabel.setText(getResources().getString(R.string.txt_contractor));
                        break;
                    case "Family":
                    case "FAMILY":
                    case "FRIEND":
                    case "FAMILY_FRIEND":
                        deviceLabel.setText(getResources().getString(R.string.txt_family_friend));
                        break;
                    case "OPENHOUSE":
                        deviceLabel.setText(getResources().getString(R.string.txt_open_house_party));
                        break;
                    case "OTHERS":
                        deviceLabel.setText(getResources().getString(R.string.txt_others));
                        break;
                }

                // purposeText must be non-null; an empty value shows "-".
                if (!purposeText.equalsIgnoreCase("")) {
                    lockLabel.setText(purposeText);
                } else {
                    lockLabel.setText("-");
                }

                // The host block, with its remark, time and secondary card, appears only when a
                // checkout remark exists; otherwise hostInfoLayout keeps its previous visibility.
                if (checkOutRemark != null && !checkOutRemark.equals("null") && !TextUtils.isEmpty(checkOutRemark)) {
                    contactLabel.setText(checkOutRemark);

                    if (checkout2Time != null && !checkout2Time.equals("null") && !TextUtils.isEmpty(checkout2Time)) {
                        statusView.setText(checkout2Time);
                    } else {
                        statusView.setText("-");
                    }

                    if (cardSecondaryText != null && !cardSecondaryText.equals("null") && !TextUtils.isEmpty(cardSecondaryText)) {
                        cardSecondaryView.setText(cardSecondaryText);
                    } else {
                        cardSecondaryView.setText("-");
                    }
                    hostInfoLayout.setVisibility(View.VISIBLE);
                }

                accessText.setText(hostFirstName + ", " + emailText);

                if (checkinTime != null && !checkinTime.equals("null") && !checkinTime.equals("")) {
                    checkedInText.setText(checkinTime);
                } else {
                    checkedInText.setText("-");
                }

                // Status badge and layouts depend on the visitor's status code
                String accessCode = accessType2;
                // accessType2 must be non-null or this switch throws. The codes handled are I, O,
                // P, A, B and PB; any other code changes no status layout.
                switch (accessCode) {
                    case "I":
                        rowCard.setVisibility(View.VISIBLE);
                        // Checked-in visitors show baseCode as the badge text, while the other
                        // statuses use a fixed status label.
                        rowCard.setBackgroundColor(getResources().getColor(R.color.common_text_color));
                        actionIcon.setVisibility(View.VISIBLE);
                        codeTextView.setText(baseCode);
                        btnAction.setVisibility(View.VISIBLE);
                        extraLayout.setVisibility(View.VISIBLE);
                        checkoutLayout.setVisibility(View.GONE);
                        break;
                    case "O":
                        checkoutLayout.setVisibility(View.VISIBLE);
                        durationLayout.setVisibility(View.VISIBLE);
                        btnAction.setVisibility(View.VISIBLE);
                        extraLayout.setVisibility(View.VISIBLE);
                        break;
                    case "P":
                        rowCard.setVisibility(View.VISIBLE);
                        rowCard.setBackgroundColor(getResources().getColor(R.color.status_pending_color));
                        // getActivity() supplies the resources and application context for this badge; its
                        // code is shown nowhere here.
                        codeTextView.setText(getActivity().getResources().getString(R.string.txt_status_pending));
                        codeTextView.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        checkInOutInfoLayout.setVisibility(View.GONE);
                        break;
                    case "A":
                        rowCard.setVisibility(View.VISIBLE);
                        rowCard.setBackgroundColor(getResources().getColor(R.color.status_approve_color));
                        codeTextView.setText(getActivity().getResources().getString(R.string.txt_approved));
                        codeTextView.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        checkInOutInfoLayout.setVisibility(View.GONE);
                        break;
                    case "B":
                        rowCard.setVisibility(View.VISIBLE);
                        rowCard.setBackgroundColor(getResources().getColor(R.color.status_blacklist_color));
                        codeTextView.setText(getActivity().getResources().getString(R.string.txt_status_blacklist));
                        codeTextView.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        btnAction.setVisibility(View.VISIBLE);
                        blacklistInfoLayout.setVisibility(View.VISIBLE);
                        // For blacklisted visitors who never checked in and gave no purpose, the
                        // reason and check-in/out sections are hidden. Both fields must be
                        // non-null here.
                        if (checkinTime.equals("") && purposeText.equals("")) {
                            reasonLayout.setVisibility(View.GONE);
                            checkInOutInfoLayout.setVisibility(View.GONE);
                        }
                        break;
                    case "PB":
                        rowCard.setVisibility(View.VISIBLE);
                        rowCard.setBackgroundColor(getResources().getColor(R.color.status_pending_color));
                        codeTextView.setText(getActivity().getResources().getString(R.string.txt_status_pending_blacklist));
                        codeTextView.setTextAppearance(getActivity().getApplicationContext(), R.style.RobotoBold);
                        btnAction.setVisibility(View.VISIBLE);
                        blacklistInfoLayout.setVisibility(View.VISIBLE);
                        // Same rule as for "B": a pending-blacklist visitor with neither a
                        // check-in time nor a purpose hides those sections.
                        if (checkinTime.equals("") && purposeText.equals("")) {
                            reasonLayout.setVisibility(View.GONE);
                            checkInOutInfoLayout.setVisibility(View.GONE);
                        }
                        break;
                }

                // userRoleName defaults to "", so it never throws here; a role outside both groups
                // leaves every action layout as the status switch set it.
                switch (userRoleName) {
                    case "SECADMIN":
                    case "SECGUARD":
                    case "SECGUARDHS":
                        blacklistTitle.setText(getResources().getString(R.string.txt_blacklist));
                        // adminDecision picks the blacklist action sent later: a guard-side role
                        // gets GUARD_BLACKLIST for I, A, O and P, and leaves it unchanged for B
                        // and PB.
                        switch (accessType2) {
                            case "I":
                                guardBlacklistLayout.setVisibility(View.VISIBLE);
                                blacklistLayout.setVisibility(View.VISIBLE);
                                adminButtonsLayout.setVisibility(View.GONE);
                                // Replacing the layout params drops any rules set on bottomLayout
                                // in its layout XML, leaving only MATCH_PARENT by WRAP_CONTENT.
                                bottomLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT));
                                adminDecision = guardBlacklistAction;
                                btnAction.setBackground(getActivity().getResources().getDrawable(R.drawable.tab_settings));
                                break;
                            case "A":
                                guardBlacklistLayout.setVisibility(View.VISIBLE);
                                blacklistLayout.setVisibility(View.VISIBLE);
                                approveRejectLayout.setVisibility(View.GONE);
                                bottomLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT));
                                adminDecision = guardBlacklistAction;
                                editButton.setVisibility(View.VISIBLE);
                                break;
                            case "O":
                                blacklistLayout.setVisibility(View.VISIBLE);
                                actionsView.setVisibility(View.GONE);
                                adminButtonsLayout.setVisibility(View.GONE);
                                approveRejectLayout.setVisibility(View.GONE);
                                // This runs after the status switch, so the action button it
                                // showed for "O" is hidden again for guard roles; order matters.
                                btnAction.setVisibility(View.GONE);
                                adminDecision = guardBlacklistAction;
                                break;
                            case "P":
                                blacklistLayout.setVisibility(View.VISIBLE);
                                actionsView.setVisibility(View.GONE);
                                adminButtonsLayout.setVisibility(View.GONE);
                                approveRejectLayout.setVisibility(View.GONE);
                                adminDecision = guardBlacklistAction;
                                break;
                            case "B":
                                Log.d(logTag, "Blacklist No Button");
                                break;
                            case "PB":
                                Log.d(logTag, "Pending Blacklist No Button ");
                                break;
                        }
                        break;
                    case "COMMITTEE":
                    case "STAFF":
                    case "OWNER":
                        switch (accessType2) {
                            case "A":
                            case "I":
                            case "O":
                            case "P":
                                // actionsEnabled defaults to true and controls only whether the
                                // blacklist controls show; adminDecision is set to ADMIN_BLACKLIST
                                // either way.
                                if (actionsEnabled) {
                                    blacklistLayout.setVisibility(View.VISIBLE);
                                } else {
                                    blacklistLayout.setVisibility(View.GONE);
                                }
                                actionsView.setVisibility(View.GONE);
                                adminButtonsLayout.setVisibility(View.GONE);
                                approveRejectLayout.setVisibility(View.GONE);
                                adminDecision = adminBlacklistAction;
                                break;
                            case "B":
                                guardBlacklistLayout.setVisibility(View.VISIBLE);
                                actionsView.setVisibility(View.GONE);
                                adminButtonsLayout.setVisibility(View.GONE);
                                approveRejectLayout.setVisibility(View.GONE);
                                blacklistLayout.setVisibility(View.GONE);
                                if (actionsEnabled) {
                                    blacklistButtonLayout.setVisibility(View.VISIBLE);
                                } else {
                                    blacklistButtonLayout.setVisibility(View.GONE);
                                }
                                // This cast assumes blacklistButtonLayout sits in a
                                // RelativeLayout; adding CENTER_HORIZONTAL to the existing params
                                // keeps its other rules.
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) blacklistButtonLayout.getLayoutParams();
                                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                                blacklistButtonLayout.setLayoutParams(layoutParams);
                                // For an already blacklisted visitor, the admin action becomes
                                // rejecting the blacklist.
                                adminDecision = adminRejectBlacklist;
                                break;
                            // adminDecision is not set for "PB", so it keeps its previous value,
                            // "" on first load.
                            case "PB":
                                guardBlacklistLayout.setVisibility(View.VISIBLE);
                                if (actionsEnabled) {
                                    blacklistLayout.setVisibility(View.VISIBLE);
                                    blacklistTitle.setText(getResources().getString(R.string.txt_blacklist));
                                } else {
                                    blacklistLayout.setVisibility(View.GONE);
                                }
                                adminButtonsLayout.setVisibility(View.GONE);
                                approveRejectLayout.setVisibility(View.GONE);
                                if (actionsEnabled) {
                                    blacklistButtonLayout.setVisibility(View.VISIBLE);
                                } else {
                                    blacklistButtonLayout.setVisibility(View.GONE);
                                }
                                bottomLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT));
                                // New params replace, rather than extend, the button layout's
                                // rules, so any centering from an earlier "B" render is discarded.
                                blacklistButtonLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT));
                                break;
                        }
                        break;
                }
            }
        }
    }
}
