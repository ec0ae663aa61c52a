/*
 * Shows a read-only summary of one defect report ticket and the signature recorded when it was
 * closed. onCreate reads the logged-in user's session values. It also copies the ticket fields and
 * a serialized Signature from the fragment arguments into fields. onCreateView inflates the
 * layout, then calls bindViews, setListeners and bindData in that order, because the last two read
 * the view fields that bindViews assigns. A text value that is empty, null or the literal string
 * "null" is shown as "-", and the toolbar back button pops the fragment back stack.
 */
package com.ixririx.ipjh.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.entity.DefectReport.Signature;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

import com.loopj.android.http.RequestParams;

/**
 * Expects an arguments Bundle with the keys read in onCreate; without one every ticket row shows
 * "-", the title falls back to the generic defect report text, and the signature section is
 * hidden.
 */
public class DefectReportTicketSignatureFragment extends Fragment {

    // user session manager
    private SessionManager sessionManager;
    /**
     * Filled from the session map in onCreate; a key missing from that map leaves the field null
     * rather than empty.
     */
    private String authToken = "";
    private String userId = "";
    private String userName = "";
    private String userType = "";
    private String condoId, companyId;

    private String fromFragment;
    /**
     * Copied from the arguments in onCreate and only read afterwards by bindViews and bindData.
     */
    private String ticketNo, dateTime, lotNo, unitName, reportedBy, relationship;
    private Signature signature;

    private View toolbarLayout;
    private ImageButton backButton;
    private TextView titleText, ticketIdText, dateTimeText, lotNoText, unitNoText, reportedByText, relationshipText, closedByText, closedOnText, signatureRelationText, remarkText;
    private LinearLayout rootLayout, ticketIdLayout, dateTimeLayout, lotNoLayout, unitNoLayout, reportedByLayout, relationshipLayout, signatureLayout;
    private LinearLayout closedByLayout, signatureRelationLayout, closedOnLayout, remarkLayout;

    private String defaultText = "";

    private RequestParams helper = new RequestParams();

    public DefectReportTicketSignatureFragment() {
        // Required empty public constructor
    }

    /**
     * The annotation silences the lint check on log tag length for the tag used in this method.
     */
    @SuppressLint("LongLogTag")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.requireLogin();

        HashMap<String, String> user = sessionManager.getUserDetails();
        authToken = user.get("token");
        userType = user.get("usertype");
        userId = user.get("userid");
        userName = user.get("username");
        condoId = user.get("condoid");
        companyId = user.get("companyid");

        Log.d("DRTicketSignatureFragment", "usertype: " + userType);

        // get bundle of variables
        Bundle bundle = getArguments();

        // getArguments returns null when the fragment was created without setArguments; the fields
        // then keep their null defaults, so bindData shows "-" and hides the signature section.
        if (bundle !=null) {
            fromFragment = bundle.getString("fragment_from");
            ticketNo = bundle.getString("ticket_no");
            dateTime = bundle.getString("date_time");
            lotNo = bundle.getString("lot");
            unitName = bundle.getString("unit_name");
            reportedBy = bundle.getString("reported_by");
            relationship = bundle.getString("relationship");
            // The Signature arrives as a Serializable and is cast back here; it stays null when
            // the key is absent, which bindData treats as no signature recorded.
            signature = (Signature) bundle.getSerializable("signature");

            Log.d("DRTicketSignatureFragment", "bundle: " + bundle);
        }

    }

    /**
     * Inflates with attachToRoot false because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_defect_report_ticket_signature, container, false);

        // binding
        bindViews(view);

        // set listeners
        setListeners();

        // data binding
        bindData();

        return view;
    }

    /**
     * Looks up every widget, then sets the toolbar title from ticketNo when it holds a real value;
     * a ticketNo of "null" or an empty one gives the generic defect report title instead.
     */
    private void bindViews(View view) {
        toolbarLayout = view.findViewById(R.id.layout_toolbar);
        // The back button and title live inside the included toolbar layout, so they are found
        // through toolbarLayout rather than the root view.
        backButton = (ImageButton) toolbarLayout.findViewById(R.id.toolbar_back_btn);
        titleText = (TextView) toolbarLayout.findViewById(R.id.toolbar_title);
        ticketIdText = (TextView) view.findViewById(R.id.tv_ticket_id);
        dateTimeText = (TextView) view.findViewById(R.id.tv_date_time);
        lotNoText = (TextView) view.findViewById(R.id.tv_lot_no);
        unitNoText = (TextView) view.findViewById(R.id.tv_unit_no);
        reportedByText = (TextView) view.findViewById(R.id.tv_reported_by);
        relationshipText = (TextView) view.findViewById(R.id.tv_relationship);

        closedByText = (TextView) view.findViewById(R.id.tv_ticket_closed_by);
        closedOnText = (TextView) view.findViewById(R.id.tv_ticket_closed_on);
        signatureRelationText = (TextView) view.findViewById(R.id.tv_signature_relationship);
        remarkText = (TextView) view.findViewById(R.id.tv_remark);

        // set layout
        rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
        ticketIdLayout = (LinearLayout) view.findViewById(R.id.ll_ticket_id);
        dateTimeLayout = (LinearLayout) view.findViewById(R.id.ll_date_time);
        lotNoLayout = (LinearLayout) view.findViewById(R.id.ll_lot_no);
        unitNoLayout = (LinearLayout) view.findViewById(R.id.ll_unit_no);
        reportedByLayout = (LinearLayout) view.findViewById(R.id.ll_reported_by);
        relationshipLayout = (LinearLayout) view.findViewById(R.id.ll_relationship);
        signatureLayout = (LinearLayout) view.findViewById(R.id.ll_signature);

        closedByLayout = (LinearLayout) view.findViewById(R.id.ll_ticket_closed_by);
        signatureRelationLayout = (LinearLayout) view.findViewById(R.id.ll_signature_relationship);
        closedOnLayout = (LinearLayout) view.findViewById(R.id.ll_closed_on);
        remarkLayout = (LinearLayout) view.findViewById(R.id.ll_remark);

        // set the title of fragment
        if (!TextUtils.isEmpty(ticketNo) && !ticketNo.equalsIgnoreCase("null"))
            titleText.setText(ticketNo);
        else
            titleText.setText(getResources().getString(R.string.txt_defect_report));
    }

    /**
     * Must run after bindViews, since backButton is null until that method assigns it.
     */
    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top entry of the hosting activity's back stack, returning to the screen
                // that added this fragment.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Each row follows the same rule: a value that is empty, null, or "null" in any letter case
     * shows "-", otherwise the raw value is shown. For example lotNo "NULL" displays "-", while
     * "A-12" displays unchanged.
     */
    private void bindData() {

        // set ticket no
        if (!TextUtils.isEmpty(ticketNo) && !ticketNo.equalsIgnoreCase("null"))
            ticketIdText.setText(ticketNo);
        else
            ticketIdText.setText("-");

        // set date & time
        if (!TextUtils.isEmpty(dateTime) && !dateTime.equalsIgnoreCase("null"))
            dateTimeText.setText(dateTime);
        else
            dateTimeText.setText("-");

        // set lot no
        if (!TextUtils.isEmpty(lotNo) && !lotNo.equalsIgnoreCase("null"))
            lotNoText.setText(lotNo);
        else
            lotNoText.setText("-");

        // set unit no
        if (!TextUtils.isEmpty(unitName) && !unitName.equalsIgnoreCase("null"))
            unitNoText.setText(unitName);
        else
            unitNoText.setText("-");

        // set reported by
        if (!TextUtils.isEmpty(reportedBy) && !reportedBy.equalsIgnoreCase("null"))
            reportedByText.setText(reportedBy);
        else
            reportedByText.setText("-");

        // set relationship
        if (!TextUtils.isEmpty(relationship) && !relationship.equalsIgnoreCase("null")) {
            // The raw relationship code is matched case-insensitively against five codes and
            // replaced by its localized label, so "tenant" becomes the txt_tenant string.
            String relation = "";
            if (relationship.equalsIgnoreCase("OWNER"))
                relation = getResources().getString(R.string.txt_owner);
            else if (relationship.equalsIgnoreCase("FAMILY"))
                relation = getResources().getString(R.string.txt_family);
            else if (relationship.equalsIgnoreCase("RELATIVE"))
                relation = getResources().getString(R.string.txt_relative);
            else if (relationship.equalsIgnoreCase("FRIEND"))
                relation = getResources().getString(R.string.txt_friend);
            else if (relationship.equalsIgnoreCase("TENANT"))
                relation = getResources().getString(R.string.txt_tenant);


            // A non-empty code that matches none of the five, such as "LANDLORD", leaves relation
            // empty, so the row shows blank text rather than "-".
            relationshipText.setText(relation);
        } else
            relationshipText.setText("-");

        // The closing-detail rows are filled only when a signature was passed; otherwise the
        // signature container is hidden and those text views are not set here.
        if (signature !=null) {

            // A normal close shows who signed, their role, the time and the remark. A forced close
            // has no signer, so only the time comes from the signature and the remark becomes a
            // fixed message.
            if (!signature.isForceClose()) {
                // set closed by data
                if (!TextUtils.isEmpty(signature.getName()) && !signature.getName().equalsIgnoreCase("null"))
                    closedByText.setText(signature.getName());
                else
                    closedByText.setText("-");

                // set signature relationship
                if (!TextUtils.isEmpty(signature.getType()) && !signature.getType().equalsIgnoreCase("null")) {
                    // Type OWNER maps straight to the owner label. Type NONOWNER takes its label
                    // from the separate relationship field, which also accepts ADMIN. Any other
                    // type, or an unmatched relationship, leaves the label empty.
                    String type = "";
                    if (signature.getType().equalsIgnoreCase("OWNER"))
                        type = getResources().getString(R.string.txt_owner);
                    else if (signature.getType().equalsIgnoreCase("NONOWNER")) {

                        if (signature.getRelationship().equalsIgnoreCase("FAMILY"))
                            type = getResources().getString(R.string.txt_family);
                        else if (signature.getRelationship().equalsIgnoreCase("RELATIVE"))
                            type = getResources().getString(R.string.txt_relative);
                        else if (signature.getRelationship().equalsIgnoreCase("FRIEND"))
                            type = getResources().getString(R.string.txt_friend);
                        else if (signature.getRelationship().equalsIgnoreCase("TENANT"))
                            type = getResources().getString(R.string.txt_tenant);
                        else if (signature.getRelationship().equalsIgnoreCase("ADMIN"))
                            type = getResources().getString(R.string.txt_admin);
                    }

                    // For example type "nonowner" with relationship "Friend" shows the txt_friend
                    // string, while type "OWNER" ignores the relationship field entirely.
                    signatureRelationText.setText(type);
                } else
                    signatureRelationText.setText("-");

                // set closed on
                if (!TextUtils.isEmpty(signature.getCreatedTime()) && !signature.getCreatedTime().equalsIgnoreCase("null"))
                    closedOnText.setText(signature.getCreatedTime());
                else
                    closedOnText.setText("-");

                // set remark
                if (!TextUtils.isEmpty(signature.getRemark()) && !signature.getRemark().equalsIgnoreCase("null"))
                    remarkText.setText(signature.getRemark());
                else
                    remarkText.setText("-");
            } else {
                // set closed by data
                closedByText.setText("-");

                // set signature relationship
                signatureRelationText.setText("-");

                // set closed on
                if (!TextUtils.isEmpty(signature.getCreatedTime()) && !signature.getCreatedTime().equalsIgnoreCase("null"))
                    closedOnText.setText(signature.getCreatedTime());
                else
                    closedOnText.setText("-");

                // set remark
                remarkText.setText(getResources().getString(R.string.txt_force_closed_msg));
            }

        } else {
            // Hides only the signature container; the ticket rows above it stay visible with their
            // values or "-".
            signatureLayout.setVisibility(View.GONE);
        }
    }
}
