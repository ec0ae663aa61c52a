/*
 * Builds the guest-mode "More" menu. onCreateView inflates seven menu rows, sets the toolbar
 * title, hides the back button and calls setupClickListeners to wire each row. The wishlist and
 * FAQ rows hide this fragment and add a new one into frame_container on the back stack. The terms,
 * privacy and contact rows open web pages, and the rate row opens the app's store listing with a
 * web fallback. The exit row shows a yes/no dialog whose yes button finishes the host activity.
 */
package com.ixririx.ipjh.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.guest.GuestDevWishlistFragment;

import java.util.Objects;

public class MoreMenuGuestModeFragment extends Fragment {
    /**
     * Row containers from the layout; they are assigned in onCreateView and must be set before
     * setupClickListeners runs.
     */
    private LinearLayout wishlistLayout;
    private LinearLayout termsLayout;
    private LinearLayout privacyLayout;
    private LinearLayout contactLayout;
    private LinearLayout faqLayout;
    private LinearLayout rateLayout;
    private LinearLayout exitGuestModeLayout;

    /**
     * Held in a field so the yes and no button listeners, created after the dialog, can dismiss
     * it.
     */
    private AlertDialog exitDialog;

    private static final String TAG = MoreMenuGuestModeFragment.class.getSimpleName();


    public MoreMenuGuestModeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_more_menu_guest_mode, container, false);
        wishlistLayout = (LinearLayout) view.findViewById(R.id.ll_wishlist);
        termsLayout = (LinearLayout) view.findViewById(R.id.ll_terms_of_service);
        privacyLayout = (LinearLayout) view.findViewById(R.id.ll_privacy_policy);
        contactLayout = (LinearLayout) view.findViewById(R.id.ll_contact_us);
        faqLayout = (LinearLayout) view.findViewById(R.id.ll_faq);
        rateLayout = (LinearLayout) view.findViewById(R.id.ll_rate_us);
        exitGuestModeLayout = (LinearLayout) view.findViewById(R.id.ll_exit_guest_mode);

//        tool bar function view
        TextView toolbarTitle = (TextView) view.findViewById(R.id.toolbar_title);
        ImageButton backButton = (ImageButton) view.findViewById(R.id.toolbar_back_btn);

        // Set toolbar title & hide back button
        toolbarTitle.setText(getResources().getString(R.string.txt_more));
        // GONE, unlike INVISIBLE, also frees the space the button took in the toolbar.
        backButton.setVisibility(View.GONE);

        // Must follow the findViewById calls above, because it dereferences every row field.
        setupClickListeners();

        return view;
    }

    public void setupClickListeners() {
        // when wishlist button click
        wishlistLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tags the new fragment with this class's name under "fragmentFrom" so it can tell
                // where it was opened from.
                Fragment fragment = new GuestDevWishlistFragment();
                FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();

                Bundle args = new Bundle();
                args.putString("fragmentFrom", TAG);
                fragment.setArguments(args);

                // Hiding instead of replacing keeps this fragment and its views alive. Because the
                // transaction is on the back stack, pressing back removes the wishlist and shows
                // this menu again.
                fragmentManager.beginTransaction().hide(MoreMenuGuestModeFragment.this).
                        add(R.id.frame_container, fragment).
                        addToBackStack(TAG)
                        .commit();
            }
        });

        // when terms of service button click
        termsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an http(s) URI hands the page to whichever installed app
                // handles web links.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.property-developer.example/terms-conditions/"));
                startActivity(browserIntent);
            }
        });

        // when privacy policy button click
        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.property-developer.example/data-protection-privacy-policy-notice/"));
                startActivity(browserIntent);
            }
        });

        // when contact us button click
        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.property-developer.example/contact-us/"));
                startActivity(browserIntent);
            }
        });

        // when faq button click
        faqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The FAQ fragment gets an empty bundle, so its getArguments() is non-null but
                // holds no keys.
                Bundle bundle = new Bundle();

                Fragment fragment = new ProjectFaqFragment();
                fragment.setArguments(bundle);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction().hide(MoreMenuGuestModeFragment.this).
                        add(R.id.frame_container, fragment).
                        addToBackStack(TAG)
                        .commit();
            }
        });

        // when rate us button click
        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The store link is built from the running app's own package name, so it points at
                // this app's listing.
                final String appPackageName = getActivity().getPackageName();
                try {
                    // The market scheme is tried first. If no app handles it, startActivity throws
                    // ActivityNotFoundException and the web address below is tried instead.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    startActivity(browserIntent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    try {
                        //check if no google play app
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
                        startActivity(browserIntent);
                    }
                    //check if there is no application at all
                    catch (ActivityNotFoundException a) {
                        // Reached only when neither the market link nor the web link has a
                        // handler; a short toast is all the user sees.
                        Toast.makeText(getActivity(), getResources().getString(R.string.txt_no_available_application), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // when exit guest mode button click
        exitGuestModeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The host activity is passed as the context, so the dialog attaches to that
                // activity's window and uses its theme.
                showExitGuestModeDialog(getActivity());
            }
        });
    }

    // show exit guest mode confirmation dialog
    public void showExitGuestModeDialog(Context context) {

        // inflate custom dialog view
        View customTitle = LayoutInflater.from(context).inflate(R.layout.dialog_common_two_button, null);

        // The dialog is cancelable, so back or a tap outside closes it without exiting, just like
        // the no button.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);

        // The inflated layout supplies the whole dialog content, buttons included. The yes/no
        // actions therefore come from listeners set below, not from the builder's button methods.
        builder.setView(customTitle);

        // custom title img
        ImageView iconImg = (ImageView) customTitle.findViewById(R.id.img_icon);
        iconImg.setImageResource(R.drawable.icn_pjh_logo);

        LinearLayout layoutContainer = (LinearLayout) customTitle.findViewById(R.id.layout_root);

        // msg warning display
        TextView warningMsg = (TextView) customTitle.findViewById(R.id.tv_msg);
        warningMsg.setText(context.getResources().getString(R.string.txt_exit_guest_mode_confirm));

        // negative button (no)
        Button cancelButton = (Button) customTitle.findViewById(R.id.btn_negative);
        cancelButton.setText(context.getResources().getString(R.string.txt_action_no));

        // positive button (yes)
        Button okButton = (Button) customTitle.findViewById(R.id.btn_positive);
        okButton.setText(context.getResources().getString(R.string.txt_action_yes));

        // The rounded dialog and button backgrounds are applied only on API 21 and above; older
        // versions keep the layout's own backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layoutContainer.setBackgroundResource(R.drawable.common_dialog);
            okButton.setBackgroundResource(R.drawable.common_dialog_button_right);
            cancelButton.setBackgroundResource(R.drawable.common_dialog_button_left);
        }

        exitDialog = builder.create();
        Window window = exitDialog.getWindow();
        Objects.requireNonNull(window);
        // A transparent window background lets the custom container background be the only visible
        // frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Listeners are attached after show(). This works because the buttons belong to
        // customTitle, which the dialog already holds.
        exitDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // exit guest mode
                exitDialog.dismiss();
                // Finishing the host activity is the whole exit action; nothing else is cleared
                // here.
                Objects.requireNonNull(getActivity()).finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
    }

}
