/*
 * Shows one redemption record (promo code, cardholder name, card number and redemption time) in a
 * full-screen dialog fragment. newInstance packs the four strings into the argument bundle, and
 * onCreate reads them back into fields and applies the full-screen style. onCreateView inflates
 * the layout and looks up the views, and onViewCreated fills them in, grouping the card number
 * into four-digit blocks and reformatting the timestamp. onStart stretches the dialog window over
 * the whole screen. When the dialog is dismissed, an optional listener is told, but it receives
 * null rather than the dialog interface.
 */
package com.ixririx.ipjh.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.utils.DateUtils;

public class RedeemFullscreenDialog extends DialogFragment {

    public static final String TAG = RedeemFullscreenDialog.class.getSimpleName();

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them; each
     * value must use the same key in both places.
     */
    public static String KEY_PROMO_CODE = "promo_code";
    public static String KEY_CARDHOLDER_NAME = "cardholder_name";
    public static String KEY_CARD_NUMBER = "card_number";
    public static String KEY_REDEMPTION_TIME = "redemption_time";

    public String promoCode;
    public String cardholderName;
    public String cardNumber;
    public String redemptionTime;

    public ImageButton closeButton;
    public TextView promoCodeView;
    public TextView cardholderNameView;
    public TextView cardNumberView;
    public TextView redemptionTimeView;

    private MyDialogCloseListener closeListener;

    public interface MyDialogCloseListener {
        void onDialogDismissed(DialogInterface dialogInterface);
    }

    /**
     * The values go into the arguments bundle rather than straight into fields, so the system can
     * restore them when it recreates the fragment.
     */
    static RedeemFullscreenDialog newInstance(String promoCode, String cardholderName, String cardNumber, String redemptionTime) {

        RedeemFullscreenDialog f = new RedeemFullscreenDialog();

        Bundle args = new Bundle();
        args.putString(KEY_PROMO_CODE, promoCode);
        args.putString(KEY_CARDHOLDER_NAME, cardholderName);
        args.putString(KEY_CARD_NUMBER, cardNumber);
        args.putString(KEY_REDEMPTION_TIME, redemptionTime);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run in onCreate, before the dialog is built, or the full-screen theme is
        // not applied.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);

        // Without arguments the four value fields stay null, and only the log line tells the two
        // cases apart.
        if(getArguments() != null) {
            promoCode = getArguments().getString(KEY_PROMO_CODE);
            cardholderName = getArguments().getString(KEY_CARDHOLDER_NAME);
            cardNumber = getArguments().getString(KEY_CARD_NUMBER);
            redemptionTime = getArguments().getString(KEY_REDEMPTION_TIME);

            Log.d(TAG, "check bundle " );
        }
        else {
            Log.d(TAG, "check bundle empty");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.dialog_redeem_info, container, false);

        closeButton = v.findViewById(R.id.ib_close);
        promoCodeView = v.findViewById(R.id.tv_promo_code);
        cardholderNameView = v.findViewById(R.id.tv_cardholder_name);
        cardNumberView = v.findViewById(R.id.tv_card_number);
        redemptionTimeView = v.findViewById(R.id.tv_redemption_time);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is shown as an embedded view instead of a dialog.
        // The window settings are applied here because the dialog window exists by onStart.
        Dialog dialog = getDialog();

        if(dialog != null) {
            // Matching the parent in both directions makes the dialog cover the screen. The
            // transparent background lets the inflated layout's own background show through.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Slide);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        promoCodeView.setText(promoCode);
        cardholderNameView.setText(cardholderName);

        // group the card number into blocks of four digits
        StringBuilder extendedCardNumber = new StringBuilder(cardNumber);
        // Each insert shifts the later characters right, so the step of 5 skips past the space
        // just added. For "1234567812345678", spaces go in at 4, 9 and 14, giving "1234 5678 1234
        // 5678"; at i = 19 the length is 19 and the loop stops, so no trailing space is added.
        for (int i = 4; i < extendedCardNumber.length(); i = i + 5) {
            extendedCardNumber.insert(i, ' ');
        }
        String newCardNumber = extendedCardNumber.toString();
        cardNumberView.setText(newCardNumber);
        // Turns a 24-hour "yyyy-MM-dd HH:mm:ss" stamp into day, short month name, year and 12-hour
        // time with an AM/PM marker.
        redemptionTimeView.setText(DateUtils.convertDateFormat("yyyy-MM-dd HH:mm:ss",
                "dd MMM yyyy hh:mm aa",
                redemptionTime));


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // The listener is optional and is called with null, so implementations must not depend on
        // the argument.
        if(closeListener!=null){
            closeListener.onDialogDismissed(null);
        }
    }

    /**
     * The listener is a plain field, so it is lost if the fragment is recreated and must be set
     * again before dismissal to be notified.
     */
    public void setCloseListener(MyDialogCloseListener listener) {
        this.closeListener = listener;
    }


}
