/*
 * Shows the detail screen for one development listing passed in the fragment arguments, filling
 * labels, a swipeable detail pager and an auto-advancing image slider. onCreate reads the listing,
 * onCreateView binds views and click handlers, and each onStart posts refresh, which rebuilds the
 * detail-text and image-URL lists and then runs bindListing. bindListing picks how many detail
 * pages the pager gets from whether a map attachment, a description and detail texts exist.
 * MyPagerAdapter later reads those same fields to choose each page. A Timer started in bindListing
 * moves the slider every three seconds until it is cancelled in onStop or by the back button.
 */
package com.ixririx.ipjh.guest;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;
import com.ixririx.ipjh.Object.PojoDevListingAttachments;
import com.ixririx.ipjh.Object.PojoDevelopmentListing;
import com.ixririx.ipjh.R;
import com.ixririx.ipjh.adapter.DevelopmentListingAdapter;
import com.ixririx.ipjh.guest.ViewPager.VpDetailDesc;
import com.ixririx.ipjh.guest.ViewPager.VpDetailMap;
import com.ixririx.ipjh.guest.ViewPager.VpDetailTexts;
import com.ixririx.ipjh.utils.ClickUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Serializable, so Java serialization covers its non-transient fields; the attachment
 * list is marked transient and is left out.
 */
public class GuestDevListingDetailsFragment extends Fragment implements Serializable {
    /**
     * Static, so the slider position is shared by every instance of this fragment and carries over
     * from one listing to the next; advanceSlide resets it to 0 when it runs past the current
     * image count.
     */
    private static int currentPage = 0;
    /**
     * URL of the last attachment whose type is MAP, case ignored; refresh does not reset it, and
     * it starts as the empty string.
     */
    private String mapUrl = "";
    /**
     * Set only when the attachment at index 0 is not a map; bindListing starts the slider only
     * when this holds a usable URL, so a listing whose first attachment is the map shows the
     * single image view instead.
     */
    private String firstImageUrl = "";
    private String nothing = "";
    /**
     * Replaced by the listing's own attachment list in bindListing; the back button reads it to
     * decide whether to cancel the timer.
     */
    private transient ArrayList<PojoDevListingAttachments> attachments = new ArrayList<>();
    private String description;
    private PojoDevelopmentListing listing;
    private ImageButton backButton;
    private ViewPager detailsPager;
    private TabLayout dotsTabs;
    private ImageView devImage;
    private TextView statusText;
    private TextView nameText;
    private TextView locationText;
    private TextView priceText;
    private TextView bedroomText;
    private TextView bathroomText;
    private TextView carparkText;
    private TextView visitWebsiteText;
    private Button contactButton;
    private RelativeLayout sliderLayout;
    private LinearLayout bathroomLayout;
    private LinearLayout bedroomLayout;
    private LinearLayout carparkLayout;
    private LinearLayout priceLayout;
    private LinearLayout websiteLayout;
    private ViewPager sliderPager;
    private ViewPager imagesPager;
    private TabLayout sliderTabs;
    private Button registerButton;
    /**
     * Non-map attachment URLs in attachment order; the slider adapter's page count and the
     * wraparound in advanceSlide both read its size.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();
    /**
     * Holds at most one entry, and only its emptiness is read: it decides the page count and
     * whether page 0 shows VpDetailTexts.
     */
    private ArrayList<String> detailTexts = new ArrayList<>();
    private String projectId;
    private String websiteUrl;
    /**
     * Created anew by each bindListing that has a first image, and cancelled in onStop.
     */
    private Timer slideTimer;
    /**
     * Also the back-stack name used when the register screen is pushed.
     */
    public static final String TAG = GuestDevListingDetailsFragment.class.getSimpleName();

    public GuestDevListingDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Must run before setListeners and bindListing, which use these fields; the IDs come from
     * fragment_guest_dev_listing, inflated in onCreateView.
     */
    private void bindViews(final View view) {
        backButton = view.findViewById(R.id.toolbar_back_btn);
        detailsPager = view.findViewById(R.id.vp_details);
        imagesPager = view.findViewById(R.id.vp_images);
        devImage = view.findViewById(R.id.iv_dev);
        dotsTabs = view.findViewById(R.id.tabDots);
        statusText = view.findViewById(R.id.tv_dev_status);
        nameText = view.findViewById(R.id.tv_dev_name);
        locationText = view.findViewById(R.id.tv_location);
        priceText = view.findViewById(R.id.tv_dev_price);
        bedroomText =view.findViewById(R.id.tv_bedroom_amount);
        bathroomText =view.findViewById(R.id.tv_bathroom_amount);
        carparkText =view.findViewById(R.id.tv_carpark_amount);
        visitWebsiteText = view.findViewById(R.id.tv_visit_website);
        contactButton = view.findViewById(R.id.btn_contact_us);
        registerButton = view.findViewById(R.id.btn_register);
        sliderLayout = view.findViewById(R.id.ll_slider);
        bathroomLayout = view.findViewById(R.id.ll_bathroom);
        bedroomLayout = view.findViewById(R.id.ll_bedroom);
        carparkLayout = view.findViewById(R.id.ll_carpark);
        priceLayout = view.findViewById(R.id.ll_price);
        websiteLayout = view.findViewById(R.id.ll_website);
        sliderPager = view.findViewById(R.id.viewPage);
        sliderTabs = view.findViewById(R.id.tabDots2);
    }

    // Keeps only the first non-empty detail; a non-empty list enables the texts page.
    private void collectDetailTexts() {
        String titleA = listing.getBuildingType();
        String titleB = listing.getLandType();
        String titleC = listing.getLandTitleType();
        String titleD = listing.getLandTenure();
        String titleE = listing.getBuildUpSize();
        String titleF = listing.getTotalUnits();
        String titleG = listing.getCompletionYear();
        String titleH = listing.getDeveloper();
        String titleI = listing.getLandSize();
        String titleJ = listing.getAvailability();
        String titleK = listing.getAvailabilitySpace();

        // Example: a null building type fails the first test and a land type of "Freehold" passes
        // the second, so the list becomes ["Freehold"] and the later getters' values are not added
        // even when set.
        if (titleA != null && !TextUtils.isEmpty(titleA)) {
            detailTexts.add(titleA);
        } else if (titleB != null && !TextUtils.isEmpty(titleB)) {
            detailTexts.add(titleB);
        } else if (titleC != null && !TextUtils.isEmpty(titleC)) {
            detailTexts.add(titleC);
        } else if (titleD != null && !TextUtils.isEmpty(titleD)) {
            detailTexts.add(titleD);
        } else if (titleE != null && !TextUtils.isEmpty(titleE)) {
            detailTexts.add(titleE);
        } else if (titleF != null && !TextUtils.isEmpty(titleF)) {
            detailTexts.add(titleF);
        } else if (titleG != null && !TextUtils.isEmpty(titleG)) {
            detailTexts.add(titleG);
        } else if (titleH != null && !TextUtils.isEmpty(titleH)) {
            detailTexts.add(titleH);
        } else if (titleI != null && !TextUtils.isEmpty(titleI)) {
            detailTexts.add(titleI);
        } else if (titleJ != null && !TextUtils.isEmpty(titleJ)) {
            detailTexts.add(titleJ);
        } else {
            if (titleK != null && !TextUtils.isEmpty(titleK)) {
                detailTexts.add(titleK);
            }
        }
    }

    /**
     * Does nothing when no listing arrived in the arguments. It reads detailTexts, so
     * collectDetailTexts must run first, as refresh does.
     */
    private void bindListing() {
        if (listing != null) {
            attachments = listing.getAttachments();
            String name = listing.getProjectName();
            String location = listing.getLocation();
            String status = listing.getStatus();
            String price = listing.getPrice();
            String currency = listing.getCurrency();
            String bathroomMin = listing.getBathroomMin();
            String bathroomMax = listing.getBathroomMax();
            String bedroomMin = listing.getBedroomMin();
            String bedroomMax = listing.getBedroomMax();
            String carparkMin = listing.getCarparkMin();
            String carparkMax = listing.getCarparkMax();
            description = listing.getDescription();
            projectId = listing.getProjectId();
            websiteUrl = listing.getWebsiteUrl();
            // Traced without attachments: a description with detail texts gives 2 pages (texts,
            // description); a description alone, or no description, gives 1 page and hides the
            // dots. The text "null" counts as no description.
            if (attachments == null || attachments.isEmpty()) {
                if (TextUtils.isEmpty(description) || description.equalsIgnoreCase("null")) {
                    detailsPager.setAdapter(new MyPagerAdapter(getChildFragmentManager(), 1));
                    dotsTabs.setVisibility(View.INVISIBLE);
                } else {
                    if (detailTexts.size() != 0) {
                        detailsPager.setAdapter(new MyPagerAdapter(getChildFragmentManager(), 2));
                    } else {
                        detailsPager.setAdapter(new MyPagerAdapter(getChildFragmentManager(), 1));
                        dotsTabs.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // Attachments typed MAP, case ignored, set mapUrl; every other attachment goes
                // into imageUrls, and it also becomes firstImageUrl when it sits at index 0.
                for (int index = 0; index < attachments.size(); index++) {
                    String type = attachments.get(index).getType();
                    if (type.equalsIgnoreCase("MAP")) {
                        mapUrl = attachments.get(index).getUrl();
                    } else {
                        if (index == 0) {
                            firstImageUrl = attachments.get(index).getUrl();
                        }
                        imageUrls.add(attachments.get(index).getUrl());
                    }
                }
                // With a map: description plus texts gives 3 pages (texts, description, map);
                // description alone gives 2 (description, map); texts alone gives 2 (texts, map);
                // neither gives 1, the map, and hides the dots.
                if (mapUrl != null && !TextUtils.isEmpty(mapUrl)) {
                    if (TextUtils.isEmpty(description) || description.equalsIgnoreCase("null")) {
                        if (detailTexts.size() != 0) {
                            detailsPager.setAdapter(new MyPagerAdapter(getChildFragmentManager(), 2));
                        } else {
                            detailsPager.setAdapter(new MyPagerAdapter(getChildFragmentManager(), 1));
                            dotsTabs.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (detailTexts.size() != 0) {
                            detailsPager.setAdapter(new MyPagerAdapter(getChildFragmentManager(), 3));
                        } else {
                            detailsPager.setAdapter(new MyPagerAdapter(getChildFragmentManager(), 2));
                        }
                    }
                } else {
                    // Without a map, counting follows the no-attachment case: a description with
                    // texts gives 2 pages, otherwise 1 with the dots hidden.
                    if (TextUtils.isEmpty(description) || description.equalsIgnoreCase("null")) {
                        detailsPager.setAdapter(new MyPagerAdapter(getChildFragmentManager(), 1));
                        dotsTabs.setVisibility(View.INVISIBLE);
                    } else {
                        if (detailTexts.size() != 0) {
                            detailsPager.setAdapter(new MyPagerAdapter(getChildFragmentManager(), 2));
                        } else {
                            detailsPager.setAdapter(new MyPagerAdapter(getChildFragmentManager(), 1));
                            dotsTabs.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
            // Passing true makes the dot tabs refresh when the pager's adapter changes, so they
            // track the page count chosen above.
            dotsTabs.setupWithViewPager(detailsPager, true);
            detailsPager.setCurrentItem(0);
            if (!TextUtils.isEmpty(firstImageUrl) && !firstImageUrl.equalsIgnoreCase("null")) {
                // The Handler is created on the thread running bindListing, which is the main
                // thread because onStart posted refresh; the Timer's background thread hands
                // advanceSlide to it so the slider is moved on that thread.
                final Handler handler = new Handler();
                final Runnable update = this::advanceSlide;
                slideTimer = new Timer();
                // First tick after 3000 ms, then every 3000 ms until the timer is cancelled.
                slideTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.postAtTime(update, 3000);
                    }
                }, 3000, 3000);
                MyViewPagerAdapter adapter = new MyViewPagerAdapter(getContext());
                sliderPager.setAdapter(adapter);
                // A single image needs no dot indicator, so its tabs are hidden though still wired
                // to the pager.
                if (imageUrls.size() == 1) {
                    sliderTabs.setVisibility(View.INVISIBLE);
                }
                sliderTabs.setupWithViewPager(sliderPager, true);
            } else {
                // Without a usable first image the static image view replaces the slider, and no
                // timer is started in this branch.
                devImage.setVisibility(View.VISIBLE);
                sliderLayout.setVisibility(View.GONE);
            }
            // The literal text "null" is treated like an empty value here and in the checks below,
            // falling back to "-".
            if (!TextUtils.isEmpty(name) && !name.equalsIgnoreCase("null")) {
                nameText.setText(name);
            } else {
                nameText.setText("-");
            }
            if (!TextUtils.isEmpty(location) && !location.equalsIgnoreCase("null")) {
                locationText.setText(location);
            } else {
                locationText.setText("-");
            }
            // A numeric price is shortened by the list adapter's formatPrice, and any other text
            // is shown as given. With a currency, a price of "0" hides the price row. Without a
            // currency, "RM" is used as the prefix and "0" is shown.
            if (!TextUtils.isEmpty(price) && !price.equalsIgnoreCase("null")) {
                if (!TextUtils.isEmpty(currency) && !currency.equalsIgnoreCase("null")) {
                    if (price.equalsIgnoreCase("0")) {
                        priceLayout.setVisibility(View.GONE);
                    } else {
                        priceText.setText(currency + " " + DevelopmentListingAdapter.formatPrice(price));
                    }
                } else {
                    priceText.setText("RM " + DevelopmentListingAdapter.formatPrice(price));
                }
            } else {
                priceLayout.setVisibility(View.GONE);
                priceText.setText("RM -");
            }
            // The website row is only ever made visible here, never hidden, so its hidden state
            // comes from the layout.
            if (!TextUtils.isEmpty(websiteUrl) && !websiteUrl.equalsIgnoreCase("null")) {
                websiteLayout.setVisibility(View.VISIBLE);
            }
            // The codes N, RM, UC, SO and CT each set a label and a tint; any other code leaves
            // the status view as inflated.
            if (!TextUtils.isEmpty(status) && !status.equalsIgnoreCase("null")) {
                switch (status) {
                    case "N":
                        statusText.setText(getActivity().getResources().getString(R.string.txt_new));
                        statusText.setBackgroundTintList(getActivity().getResources().getColorStateList(R.color.dev_color_new));
                        break;
                    case "RM":
                        statusText.setText(getActivity().getResources().getString(R.string.txt_ready));
                        statusText.setBackgroundTintList(getActivity().getResources().getColorStateList(R.color.dev_color_ready));
                        break;
                    case "UC":
                        statusText.setText(getActivity().getResources().getString(R.string.txt_under_construct));
                        statusText.setBackgroundTintList(getActivity().getResources().getColorStateList(R.color.dev_color_under_construct));
                        break;
                    case "SO":
                        statusText.setText(getActivity().getResources().getString(R.string.txt_sold_out));
                        statusText.setBackgroundTintList(getActivity().getResources().getColorStateList(R.color.dev_color_sold_out));
                        break;
                    case "CT":
                        statusText.setText(getActivity().getResources().getString(R.string.txt_completed));
                        statusText.setBackgroundTintList(getActivity().getResources().getColorStateList(R.color.dev_color_completed));
                    default:
                        break;
                }
            }
            // Min and max are joined as given, so "1" and "3" become "1-3"; the row is hidden only
            // when both are exactly "0", so "0" and "2" still shows "0-2". The bedroom and carpark
            // blocks below follow the same rule.
            if (!TextUtils.isEmpty(bathroomMin) && !bathroomMin.equalsIgnoreCase("null") && !TextUtils.isEmpty(bathroomMax)
                    && !bathroomMax.equalsIgnoreCase("null")) {
                bathroomText.setText(bathroomMin + "-" + bathroomMax);
                if (bathroomMin.equalsIgnoreCase("0") && bathroomMax.equalsIgnoreCase("0")) {
                    bathroomLayout.setVisibility(View.GONE);
                }
            } else {
                bathroomLayout.setVisibility(View.GONE);
                bathroomText.setText("-");
            }
            if (!TextUtils.isEmpty(bedroomMin) && !bedroomMin.equalsIgnoreCase("null") && !TextUtils.isEmpty(bedroomMax)
                    && !bedroomMax.equalsIgnoreCase("null")) {
                bedroomText.setText(bedroomMin + "-" + bedroomMax);
                if (bedroomMin.equalsIgnoreCase("0") && bedroomMax.equalsIgnoreCase("0")) {
                    bedroomLayout.setVisibility(View.GONE);
                }
            } else {
                bedroomLayout.setVisibility(View.GONE);
                bedroomText.setText("-");
            }
            if (!TextUtils.isEmpty(carparkMin) && !carparkMin.equalsIgnoreCase("null") && !TextUtils.isEmpty(carparkMax)
                    && !carparkMax.equalsIgnoreCase("null")) {
                carparkText.setText(carparkMin + "-" + carparkMax);
                if (carparkMin.equalsIgnoreCase("0") && carparkMax.equalsIgnoreCase("0")) {
                    carparkLayout.setVisibility(View.GONE);
                }
            } else {
                carparkLayout.setVisibility(View.GONE);
                carparkText.setText("-");
            }
        }
    }

    /**
     * Traced with 3 images: 0→1→2→0. With 2: 0→1→0. With 1, the next step stays at 0. If an
     * earlier listing left currentPage at 4 and the new list has 3 images, 5 > 3 resets it to 0.
     */
    private void advanceSlide() {
        if (imageUrls.size() == 2) {
            if (currentPage + 1 == imageUrls.size()) {
                currentPage = 0;
            } else {
                currentPage = currentPage + 1;
            }
        } else if (currentPage + 1 > imageUrls.size()) {
            currentPage = 0;
        } else if (currentPage + 1 == imageUrls.size()) {
            currentPage = 0;
        } else {
            currentPage = currentPage + 1;
        }
        sliderPager.setCurrentItem(currentPage, true);
    }

    /**
     * Clearing first stops repeated onStart calls, such as returning from the back stack, from
     * appending again: three images would otherwise become six slider pages. mapUrl and
     * firstImageUrl are not cleared.
     */
    private void refresh() {
        imageUrls.clear();
        detailTexts.clear();
        collectDetailTexts();
        bindListing();
    }

    /**
     * Needs bindViews to have run; the handlers read projectId and websiteUrl, which bindListing
     * sets later.
     */
    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                              // Pops the top entry of the activity's back stack;
                                              // requireNonNull throws if the fragment has no
                                              // activity.
                                              Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
                                              // The timer is cancelled here only when attachments
                                              // exist. It is also cancelled when the fragment stops.
                                              if (attachments != null && !attachments.isEmpty() && slideTimer != null) {
                                                  slideTimer.cancel();
                                              }
                                          }
                                      }
        );
        visitWebsiteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click is ignored when ClickUtils.isFastClick(500) returns true.
                if (!ClickUtils.isFastClick(500)) {
                    if (TextUtils.isEmpty(websiteUrl) || websiteUrl.equalsIgnoreCase("null")) {
                        Toast.makeText(getActivity(), "No website available", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(websiteUrl));
                        try {
                            // ActivityNotFoundException is thrown when no installed app handles
                            // the URI, and it gets the same toast as a missing URL.
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getActivity(), "No website available", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(500)) {
                    // Opens a fixed contact page in whatever app handles VIEW intents for it.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.housing.example/contact-us/"));
                    startActivity(intent);
                }
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The project ID travels under the key "projectId"; when it is null the register
                // fragment gets an empty bundle.
                Fragment fragment = new GuestDevelopmentRegisterFragment();
                FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                Bundle projIdBundle = new Bundle();
                if (projectId != null) {
                    projIdBundle.putSerializable("projectId", projectId);
                }
                fragment.setArguments(projIdBundle);
                // Hiding instead of replacing keeps this fragment and its view alive under the
                // register screen, and the back-stack entry named TAG lets back undo both steps.
                fm.beginTransaction()
                        .hide(GuestDevListingDetailsFragment.this)
                        .add(R.id.frame_container, fragment)
                        .addToBackStack(TAG)
                        .commit();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listing arrives as a Serializable under "clickedItem"; with no arguments, listing
        // stays null and bindListing then fills nothing.
        Bundle bundle = getArguments();
        if (bundle != null && !bundle.isEmpty()) {
            listing = (PojoDevelopmentListing) bundle.getSerializable("clickedItem");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_guest_dev_listing, container, false);
        bindViews(v);
        setListeners();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posting defers refresh to a later pass of the main loop, after onStart returns, so each
        // start rebuilds the screen from the listing.
        new Handler().post(this::refresh);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the timer from posting slides while the fragment is stopped; the next bind creates
        // a new one.
        if (slideTimer != null) {
            slideTimer.cancel();
        }
    }

    /**
     * This adapter maps a position to a detail page. Position 0 shows the detail texts when any
     * exist, and otherwise shows the description, or the map when there is no description.
     * Position 1 shows the description after the detail texts, and otherwise the map. Position 2 always
     * shows the map. Only positions below pageCount are used.
     */
    private class MyPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Set by bindListing to 1, 2 or 3, and returned unchanged by getCount.
         */
        private int pageCount;

        MyPagerAdapter(FragmentManager fm, int pageCount){
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 1:
                    // With both texts and a description, page 1 is the description; missing
                    // either, page 1 falls to the map, matching the 2-page counts chosen in
                    // bindListing.
                    if (detailTexts.size() == 0 || TextUtils.isEmpty(description) || description.equalsIgnoreCase("null")) {
                        return VpDetailMap.newInstance(mapUrl);
                    } else {
                        return VpDetailDesc.newInstance(description);
                    }
                case 2:
                    return VpDetailMap.newInstance(mapUrl);
                default:
                    if (detailTexts.size() != 0){
                        return VpDetailTexts.newInstance(listing);
                    } else {
                        if (TextUtils.isEmpty(description) || description.equalsIgnoreCase("null")) {
                            return VpDetailMap.newInstance(mapUrl);
                        } else {
                            return VpDetailDesc.newInstance(description);
                        }
                    }
            }
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

    /**
     * Image slider adapter with one page per entry in imageUrls, each an ImageView filled by
     * Picasso.
     */
    private class MyViewPagerAdapter extends PagerAdapter {
        Context context;

        MyViewPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Picasso shows the default news drawable while loading and on failure, so a URL that
            // fails to load still yields a page.
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.get()
                    .load(imageUrls.get(position))
                    .placeholder(R.drawable.icn_default_news)
                    .error(R.drawable.icn_default_news)
                    .into(imageView);
            // The view itself is returned as the page key, which isViewFromObject compares by
            // identity and destroyItem removes.
            container.addView(imageView, 0);
            return imageView;
        }
        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }
        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((ImageView) object);
        }
        @Override
        public int getCount() {
            // Read live from imageUrls, so the count changes when refresh clears and refills that
            // list.
            return imageUrls.size();
        }
    }
}
