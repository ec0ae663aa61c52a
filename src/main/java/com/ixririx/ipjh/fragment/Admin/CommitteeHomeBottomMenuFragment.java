/*
 * Builds a committee member's home menu with three tiles (e-documents, contacts, key collection)
 * and, on first view creation, can jump straight to a pending announcement or a panic event. In
 * onCreate it reads the user details from the session, computes the module permission flags from
 * the shared module settings map, and stores the navigation hints from its arguments. Each tile
 * click checks those flags and either shows an access-denied dialog or adds the module's fragment
 * to frame_container while hiding this one. The back stack entry lets the back button pop the
 * module fragment and show the menu again.
 */
package com.ixririx.ipjh.fragment.Admin;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.fragment.AnnouncementNewFragment;
import com.ixririx.ipjh.fragment.ImportantContactTabFragment;
import com.ixririx.ipjh.fragment.ImportantDocumentTabFragment;
import com.ixririx.ipjh.fragment.KeyCollectionMainFragment;
import com.ixririx.ipjh.fragment.PanicEventDetailsNewFragment;
import com.ixririx.ipjh.utils.AccountSettingManager;
import com.ixririx.ipjh.utils.CommonUtilities;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.HashMap;

import com.loopj.android.http.RequestParams;

import com.nostra13.universalimageloader.core.ImageLoader;

public class CommitteeHomeBottomMenuFragment extends Fragment {
    /**
     * Static, so the value is shared by every instance and outlives this one; it only changes when
     * a bundle carries FRAGMENT_FROM, otherwise the last value stays.
     */
    public static String fragmentFrom = "";
    ImageLoader manager = ImageLoader.getInstance();
    private String userName;
    private String companyName;
    private String userType;
    private String companyLogo;
    private String userId;
    private String token;
    private String companyPropertyType;
    private TextView titleTextView;
    private ImageView homeIconButton;
    private LinearLayout edocumentsLayout,contactsLayout,keyCollectionLayout;
    private RelativeLayout onlineModeLayout;
    RequestParams helper = new RequestParams();
    private AccountSettingManager accountSettingManager;
    private Bitmap logoBitmap = null;
    private boolean isSyncing = false;
    private boolean isRefreshing = false;
    private boolean isLoaded = false;
    private boolean contactsNeighbourEnabled = true;
    private boolean documentsNeighbourEnabled = true;
    private boolean keyCollectionNeighbourEnabled = true;
    private boolean documentsEnabled = true;
    private boolean contactsEnabled = true;
    private boolean isReadOnly = true;
    private boolean isVisible =  true;
    private boolean keyCollectionEnabled = true;
    private boolean isExpanded = false;
    private String sourceRootFragment="";
    private String panicId="";

    /**
     * Holds whichever module fragment was pushed last, whether from a tile click or from the
     * pending announcement path.
     */
    Fragment currentFragment = null;


    public CommitteeHomeBottomMenuFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Session values are loaded here so companyName is ready when onCreateView sets the title;
        // onResume reloads them later.
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        // get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();
        userName = user.get("username");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        token = user.get("token");
        companyPropertyType = user.get("companypropertytype");


        accountSettingManager = new AccountSettingManager(getActivity().getApplicationContext());
        accountSettingManager.getAccountSettingsMap();
        // Must run before any tile is clicked, since the click handlers only read the flags it
        // sets and never recompute them.
        applyModulePermissions();

        // FRAGMENT_FROM, FRAGMENT_FROM_ROOT and PanicId are optional; a missing key keeps the
        // earlier value, which is "" for the two instance fields.
        Bundle bundle = this.getArguments();
        if(bundle != null){

            if(bundle.containsKey("FRAGMENT_FROM")){
                fragmentFrom = bundle.getString("FRAGMENT_FROM");
            }
            if(bundle.containsKey("FRAGMENT_FROM_ROOT")){
                sourceRootFragment = bundle.getString("FRAGMENT_FROM_ROOT");
            }

            if(bundle.containsKey("PanicId")){
                panicId = bundle.getString("PanicId");
            }

            Log.d("CommitteeHomeBottomMenuFragment", "bundle: "+bundle);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_committee_home_bottom_menu, container, false);

        // Replaces the thread policy with one that permits everything, so StrictMode no longer
        // flags disk or network access done on this thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }


        // The title is filled from the session's company name, which may be null if the session
        // lacks it.
        titleTextView = (TextView) v.findViewById(R.id.toolbar_home_title);
        titleTextView.setText(companyName);

        homeIconButton = (ImageButton) v.findViewById(R.id.toolbar_home_icon);


        edocumentsLayout = (LinearLayout) v.findViewById(R.id.ll_edocuments);
        contactsLayout = (LinearLayout) v.findViewById(R.id.ll_contacts);
        keyCollectionLayout = (LinearLayout) v.findViewById(R.id.ll_key_collection);
        onlineModeLayout = (RelativeLayout) v.findViewById(R.id.rl_online_mode);

        // The three layouts must be found before this call, because it attaches a listener to each
        // one directly.
        setClickListeners();


            // A shared flag in CommonUtilities that is set on the first menu view creation and
            // never reset by this class.
            if (!CommonUtilities.isHomeMenuLoaded) {
                CommonUtilities.isHomeMenuLoaded = true;
            }
        // Runs at the end of a first view creation, so the target fragment is added on top of the
        // view just returned; a restored state already holds it.
        if (savedInstanceState == null) {
            openTargetFragment();
        }
        return v;
    }


    /**
     * Decides which fragment, if any, to open on top of the menu. The two outer branches cannot
     * both open something: the first needs fragmentFrom to be CommitteeHomeActivityBM, and the
     * second needs it to be NotificationDialogActivity.
     */
    private void openTargetFragment(){
        CommonUtilities.navigateHomeByRole(getActivity(),userType);

        if(fragmentFrom.equalsIgnoreCase("CommitteeHomeActivityBM")){
            // Both the shared flag and the ANNOUNCEMENT entry are needed. Clearing them here means
            // a later menu creation won't open the announcement again. The flag is reset even if
            // other modules remain in the list.
            if(CommonUtilities.hasPendingModule && CommonUtilities.pendingModules.contains("ANNOUNCEMENT")){
                CommonUtilities.hasPendingModule = false;
                CommonUtilities.pendingModules.remove("ANNOUNCEMENT");
                currentFragment = new AnnouncementNewFragment();

                Bundle bundle = new Bundle();
                bundle.putString("FRAGMENT_FROM","CommitteeHomeBottomMenuFragment");

                currentFragment.setArguments(bundle);
                // add plus hide keeps this fragment alive under the announcement, and the named
                // back stack entry restores it when back is pressed.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.frame_container, currentFragment)
                        .hide(CommitteeHomeBottomMenuFragment.this)
                        .addToBackStack("CommitteeHomeBottomMenuFragment")
                        .commit();
            }
        }

        // Example: opened from a panic notification with FRAGMENT_FROM_ROOT
        // CommitteeHomeActivityBM and FRAGMENT_FROM NotificationDialogActivity, the panic detail
        // opens with the stored PanicId, or "" if none was passed.
        if(sourceRootFragment.equalsIgnoreCase("CommitteeHomeActivityBM")){
            if(fragmentFrom.equalsIgnoreCase("NotificationDialogActivity")){
                Fragment panicEventDetailsNewFragment = new PanicEventDetailsNewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("PanicId", panicId);
                bundle.putString("FRAGMENT_FROM","CommitteeHomeBottomMenuFragment");
                bundle.putString("FRAGMENT_FROM_ROOT", sourceRootFragment);
                panicEventDetailsNewFragment.setArguments(bundle);
                // Unlike the other transactions this one does not hide the menu, so the detail
                // fragment is added over a visible menu.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.frame_container, panicEventDetailsNewFragment)
                        .addToBackStack("CommitteeHomeBottomMenuFragment")
                        .commit();
            }
        }
    }

    /**
     * All six flags start true, so an empty settings map or a missing key leaves a module allowed.
     * Only an entry whose isEnabled() returns false turns a flag off.
     */
    private void applyModulePermissions() {

        if(!CommonUtilities.moduleSettingManagers.isEmpty()){
            if (CommonUtilities.moduleSettingManagers.containsKey("E-DOCUMENTS")){
                if(!CommonUtilities.moduleSettingManagers.get("E-DOCUMENTS").isEnabled()){
                    documentsEnabled = false;
                }
            }
        }

        // The neighbour setting is only read when the parent module is enabled. Example: if
        // E-DOCUMENTS is disabled, documentsNeighbourEnabled stays true, but the click is still
        // refused because the outer check fails first.
        if(documentsEnabled && !CommonUtilities.moduleSettingManagers.isEmpty()){
            if (CommonUtilities.moduleSettingManagers.containsKey("NEIGHBOUR_DOCUMENTS")){
                if(!CommonUtilities.moduleSettingManagers.get("NEIGHBOUR_DOCUMENTS").isEnabled()){
                    documentsNeighbourEnabled = false;
                }
            }
        }

        if(!CommonUtilities.moduleSettingManagers.isEmpty()){
            if (CommonUtilities.moduleSettingManagers.containsKey("CONTACTS")){
                if(!CommonUtilities.moduleSettingManagers.get("CONTACTS").isEnabled()){
                    contactsEnabled = false;
                }
            }
        }

        // The same parent-then-neighbour order as for documents, applied to CONTACTS and
        // NEIGHBOUR_CONTACTS.
        if(contactsEnabled && !CommonUtilities.moduleSettingManagers.isEmpty()){
            if (CommonUtilities.moduleSettingManagers.containsKey("NEIGHBOUR_CONTACTS")){
                if(!CommonUtilities.moduleSettingManagers.get("NEIGHBOUR_CONTACTS").isEnabled()){
                    contactsNeighbourEnabled = false;
                }
            }
        }

        if(!CommonUtilities.moduleSettingManagers.isEmpty()){
            if (CommonUtilities.moduleSettingManagers.containsKey("KEY_COLLECTION")){
                if(!CommonUtilities.moduleSettingManagers.get("KEY_COLLECTION").isEnabled()){
                    keyCollectionEnabled = false;
                }
            }
        }

        // The same order again, for KEY_COLLECTION and then NEIGHBOUR_KEY_COLLECTION.
        if(keyCollectionEnabled && !CommonUtilities.moduleSettingManagers.isEmpty()){
            if (CommonUtilities.moduleSettingManagers.containsKey("NEIGHBOUR_KEY_COLLECTION")){
                if(!CommonUtilities.moduleSettingManagers.get("NEIGHBOUR_KEY_COLLECTION").isEnabled()){
                    keyCollectionNeighbourEnabled = false;
                }
            }
        }


    }


    @Override
    public void onResume() {
        super.onResume();


        // Reloading the session on every resume picks up changes made while the menu was off
        // screen, such as a different company name.
        SessionManager sessionManager = new SessionManager(getActivity().getApplicationContext());
        // get user data from session
        HashMap<String, String> user = sessionManager.getUserDetails();
        userName = user.get("username");
        companyName = user.get("companyname");
        userType = user.get("usertype");
        companyLogo = user.get("companylogo");
        userId = user.get("userid");
        token = user.get("token");
        companyPropertyType = user.get("companypropertytype");

        // titleTextView is set in onCreateView, which always runs before onResume, so the view
        // exists here.
        titleTextView.setText(companyName);


    }

    /**
     * Each listener reads the permission flags at click time and calls navigateHomeByRole with the
     * user type before pushing the module fragment.
     */
    public void setClickListeners(){

        edocumentsLayout.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {

                // A tile opens only when both its module flag and its neighbour flag are true;
                // either one false leads to the same access-denied dialog.
                if(documentsEnabled) {
                    if(documentsNeighbourEnabled) {
                        CommonUtilities.navigateHomeByRole(getActivity(),userType);
                        currentFragment = new ImportantDocumentTabFragment();

                        if (currentFragment != null) {
                            // The transaction adds the module fragment to frame_container, hides
                            // this menu, and records the step under the menu's name so back
                            // returns here.
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.frame_container, currentFragment)
                                    .hide(CommitteeHomeBottomMenuFragment.this)
                                    .addToBackStack("CommitteeHomeBottomMenuFragment")
                                    .commit();
                        }
                    }else{
                        CommonUtilities.showAccessDeniedDialog(getActivity());
                    }
                }else{
                    CommonUtilities.showAccessDeniedDialog(getActivity());
                }

            }
        });

        // Contacts follows exactly the same rules and transaction shape as e-documents, using the
        // contacts flags and ImportantContactTabFragment.
        contactsLayout.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {

                if(contactsEnabled) {
                    if(contactsNeighbourEnabled) {
                        CommonUtilities.navigateHomeByRole(getActivity(),userType);
                        currentFragment = new ImportantContactTabFragment();

                        if (currentFragment != null) {
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.frame_container, currentFragment)
                                    .hide(CommitteeHomeBottomMenuFragment.this)
                                    .addToBackStack("CommitteeHomeBottomMenuFragment")
                                    .commit();
                        }
                    }else{
                        CommonUtilities.showAccessDeniedDialog(getActivity());
                    }
                }else{
                    CommonUtilities.showAccessDeniedDialog(getActivity());
                }

            }
        });

        // Key collection follows the same pattern, using its two flags and opening
        // KeyCollectionMainFragment.
        keyCollectionLayout.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {

                if(keyCollectionEnabled) {
                    if(keyCollectionNeighbourEnabled) {
                        CommonUtilities.navigateHomeByRole(getActivity(),userType);
                        currentFragment = new KeyCollectionMainFragment();

                        if (currentFragment != null) {
                            // As with the other tiles, the menu stays in the fragment manager
                            // while hidden, so its fields and listeners survive until back pops
                            // the transaction.
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.frame_container, currentFragment)
                                    .hide(CommitteeHomeBottomMenuFragment.this)
                                    .addToBackStack("CommitteeHomeBottomMenuFragment")
                                    .commit();
                        }
                    }else{
                        CommonUtilities.showAccessDeniedDialog(getActivity());
                    }
                }else{
                    CommonUtilities.showAccessDeniedDialog(getActivity());
                }

            }
        });
    }
}
