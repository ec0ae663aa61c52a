/*
 * Shows a member card as a full-screen dialog. newInstance packs the cardholder name, card number
 * and residence name into the arguments bundle, and onCreate reads them back and sets the
 * full-screen theme. onCreateView binds the views and onViewCreated fills them. onStart stretches
 * the dialog window over the screen with a transparent background and a slide animation. Closing
 * the dialog, or tapping the more button, dismisses it, and onDismiss notifies any listener
 * registered through setDismissListener.
 */
package com.ixririx.ipjh.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;

/**
 * A simple {@link DialogFragment} subclass.
 */
public class MembershipFullscreenDialog extends DialogFragment {

    public static final String TAG = MembershipFullscreenDialog.class.getSimpleName();
    public ImageButton closeButton;
    private LinearLayout moreButtonLayout;
    public TextView cardholderNameView, cardNumberView, welcomeMsgView;
    /**
     * Bundle keys shared by newInstance and onCreate; changing one without the other leaves the
     * fields null.
     */
    public static String KEY_CARDHOLDER_NAME = "cardholder_name",
            KEY_CARD_NUMBER = "card_number",
            KEY_RESIDENCE_NAME = "residence_name";

    private MyDialogCloseListener dismissListener;

    public String cardholderName, cardNumber, residenceName;

    public MembershipFullscreenDialog() {
        // Required empty public constructor
    }

    /**
     * The values travel in the arguments bundle rather than in fields, so they come back when the
     * system recreates the fragment through the empty constructor.
     */
    public static MembershipFullscreenDialog newInstance(String cardholderName, String cardNumber, String residenceName) {
        MembershipFullscreenDialog fragment = new MembershipFullscreenDialog();
        Bundle args = new Bundle();

        args.putString(KEY_CARDHOLDER_NAME, cardholderName);
        args.putString(KEY_CARD_NUMBER, cardNumber);
        args.putString(KEY_RESIDENCE_NAME, residenceName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without arguments, as when the public constructor is used directly, all three strings
        // stay null and the name and number views show nothing.
        if (getArguments() != null) {
            cardholderName = getArguments().getString(KEY_CARDHOLDER_NAME);
            cardNumber = getArguments().getString(KEY_CARD_NUMBER);
            residenceName = getArguments().getString(KEY_RESIDENCE_NAME);

            Log.d(TAG, "check bundle" + cardholderName);
        }

//        set dialog theme
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View mainView = inflater.inflate(R.layout.main_membership_page, container, false);

        closeButton = (ImageButton) mainView.findViewById(R.id.ib_close);
        moreButtonLayout = mainView.findViewById(R.id.ll_more_btn);
        cardholderNameView = (TextView) mainView.findViewById(R.id.tv_cardholder_name_main);
        cardNumberView = (TextView) mainView.findViewById(R.id.tv_card_number_main);
        welcomeMsgView = (TextView) mainView.findViewById(R.id.tv_welcome_msg);

        return mainView;
    }

    @Override
    public void onStart() {

        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The layout is set in onStart, once the dialog window exists, so the dialog fills the
            // screen in both directions; the transparent drawable lets the inflated layout's own
            // background show.
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Slide);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        cardholderNameView.setText(cardholderName);
        cardNumberView.setText(cardNumber);
        // The template's "[cardholder_name]," token, comma included, becomes the bold name
        // followed by a comma and line break, and "[residence_name]" becomes the bold residence.
        // For name "Ann" and residence "Bay" the HTML gets "<b>Ann</b>,<br>" and "<b>Bay</b>". A
        // null value is concatenated as the text "null".
        welcomeMsgView.setText(Html.fromHtml(getResources().getString(R.string.txt_membership_welcome_msg)
                .replace("[cardholder_name],", "<b>" + cardholderName + "</b>,<br>")
                .replace("[residence_name]", "<b>" + residenceName + "</b>")));

        closeButton.setOnClickListener(v -> onCloseClicked(v));
        moreButtonLayout.setOnClickListener(v -> openPromotionListing(v));


    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);

        // The listener receives null rather than the dialog passed in, and nothing happens when no
        // listener was set.
        if (dismissListener != null)
            dismissListener.onDialogClosed(null);
    }

    private void onCloseClicked(View v) {

        dismiss();
    }

    private void openPromotionListing(View v) {

        // The dialog is dismissed first. The listing is then added to frame_container, tagged with
        // this class as its origin, and the transaction is placed on the back stack under TAG.
        dismiss();

        Fragment fragment = new PromotionListingFragment();
        Bundle args = new Bundle();
        args.putString("FRAGMENT_FROM", TAG);
        fragment.setArguments(args);

        getActivity().getSupportFragmentManager().beginTransaction().
                add(R.id.frame_container, fragment)
                .hide(this)
                .addToBackStack(TAG)
                .commit();
    }

    public void setDismissListener(MyDialogCloseListener listener) {

        this.dismissListener = listener;
    }

    public interface MyDialogCloseListener {

        void onDialogClosed(DialogInterface dialog);
    }
}
