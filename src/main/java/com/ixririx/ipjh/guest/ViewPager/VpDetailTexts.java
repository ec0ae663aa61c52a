/*
 * Shows the property details of one development listing as label and value rows in a fragment
 * page. newInstance copies eleven string fields from the listing into the arguments bundle,
 * onCreateView reads them back under the same keys, and bindViews fills each value view or hides
 * its row. The keys written in newInstance and read in onCreateView must match one for one, or the
 * row for that field is always hidden. Nothing is formatted or converted: every value is shown as
 * the text it arrived with.
 */
package com.ixririx.ipjh.guest.ViewPager;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.Object.PojoDevelopmentListing;
import com.ixririx.ipjh.R;

public class VpDetailTexts extends Fragment {

    /**
     * Values read from the arguments; each stays null when there are no arguments or its key is
     * absent.
     */
    private String buildingType, landType, landTitleType, buildUpSize, landSize, totalUnits, completionYear, developer, landTenure, availability, availabilitySpace;
    /**
     * Each field has a label view and a value view, hidden or shown together so no label appears
     * without a value.
     */
    private TextView buildingTypeLabel, buildingTypeView, landTypeLabel, landTypeView, landTitleTypeLabel, landTitleTypeView, buildUpSizeLabel, buildUpSizeView, landSizeLabel, landSizeView, totalUnitsLabel, totalUnitsView, completionYearLabel, completionYearView, developerLabel, developerView, availabilityLabel, availabilityView, landTenureLabel, landTenureView, availabilitySpaceLabel, availabilitySpaceView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, as the fragment manager adds the returned view to its
        // container.
        View view = inflater.inflate(R.layout.item_vp_main, container, false);

        Bundle arg = getArguments();
        // Without arguments every value stays null and bindViews hides all eleven rows.
        if (arg != null) {
            buildingType = arg.getString("buildingType");
            landType = arg.getString("landType");
            landTitleType = arg.getString("landTitleType");
            landTenure = arg.getString("landTenure");
            buildUpSize = arg.getString("buildUpSize");
            totalUnits = arg.getString("totalUnits");
            completionYear = arg.getString("completionYear");
            developer = arg.getString("developer");
            landSize = arg.getString("landSize");
            availability = arg.getString("availability");
            availabilitySpace = arg.getString("availabilitySpace");
        }

        bindViews(view);

        return view;
    }

    /**
     * Finds every label and value pair first, then applies the same rule to each field: a value
     * that is null, empty or the text "null" in any case hides both views, and anything else is
     * set as the value text.
     */
    private void bindViews(View view) {
        // Building Type
        buildingTypeLabel = view.findViewById(R.id.lbl_building_type);
        // Each id is looked up in the item_vp_main layout; an id missing there gives null, and the
        // setText or setVisibility call below would then throw.
        buildingTypeView = view.findViewById(R.id.tv_building_type);

        // Land Type
        landTypeLabel = view.findViewById(R.id.lbl_land_type);
        landTypeView = view.findViewById(R.id.tv_land_type);

        // Land Title Type
        landTitleTypeLabel = view.findViewById(R.id.lbl_land_title_type);
        landTitleTypeView = view.findViewById(R.id.tv_land_title_type);

        // Land Tenure
        landTenureLabel = view.findViewById(R.id.lbl_land_tenure);
        landTenureView = view.findViewById(R.id.tv_land_tenure);

        // Build Up Size
        buildUpSizeLabel = view.findViewById(R.id.lbl_buildup_size);
        buildUpSizeView = view.findViewById(R.id.tv_buildup_size);

        // Total Units
        totalUnitsLabel = view.findViewById(R.id.lbl_total_units);
        totalUnitsView = view.findViewById(R.id.tv_total_units);

        // Land Size
        landSizeLabel = view.findViewById(R.id.lbl_land_size);
        landSizeView = view.findViewById(R.id.tv_land_size);

        // Availability
        availabilityLabel = view.findViewById(R.id.lbl_availability);
        availabilityView = view.findViewById(R.id.tv_availability);

        // Availability Space
        availabilitySpaceLabel = view.findViewById(R.id.lbl_availability_space);
        availabilitySpaceView = view.findViewById(R.id.tv_availability_space);

        // Completion Year
        completionYearLabel = view.findViewById(R.id.lbl_completion_year);
        completionYearView = view.findViewById(R.id.tv_completion_year);

        // Developer
        developerLabel = view.findViewById(R.id.lbl_developer);
        developerView = view.findViewById(R.id.tv_developer);


        // For example a buildingType of "NULL" hides the building type label and value, while
        // "Condo" is shown as is.
        if (!TextUtils.isEmpty(buildingType) && !buildingType.equalsIgnoreCase("null")) {
            buildingTypeView.setText(buildingType);
        } else {
            buildingTypeLabel.setVisibility(View.GONE);
            buildingTypeView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(landType) && !landType.equalsIgnoreCase("null")) {
            landTypeView.setText(landType);
        } else {
            landTypeLabel.setVisibility(View.GONE);
            landTypeView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(landTitleType) && !landTitleType.equalsIgnoreCase("null")) {
            landTitleTypeView.setText(landTitleType);
        } else {
            landTitleTypeLabel.setVisibility(View.GONE);
            landTitleTypeView.setVisibility(View.GONE);
        }

        // Sizes are shown as received; no unit or number formatting is added here.
        if (!TextUtils.isEmpty(buildUpSize) && !buildUpSize.equalsIgnoreCase("null")) {
            buildUpSizeView.setText(buildUpSize);
        } else {
            buildUpSizeLabel.setVisibility(View.GONE);
            buildUpSizeView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(totalUnits) && !totalUnits.equalsIgnoreCase("null")) {
            totalUnitsView.setText(totalUnits);
        } else {
            totalUnitsLabel.setVisibility(View.GONE);
            totalUnitsView.setVisibility(View.GONE);
        }

        // The year is checked as text, so a value such as "0" still counts as present and is
        // displayed.
        if (!TextUtils.isEmpty(completionYear) && !completionYear.equalsIgnoreCase("null")) {
            completionYearView.setText(completionYear);
        } else {
            completionYearLabel.setVisibility(View.GONE);
            completionYearView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(developer) && !developer.equalsIgnoreCase("null")) {
            developerView.setText(developer);
        } else {
            developerLabel.setVisibility(View.GONE);
            developerView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(landSize) && !landSize.equalsIgnoreCase("null")) {
            landSizeView.setText(landSize);
        } else {
            landSizeLabel.setVisibility(View.GONE);
            landSizeView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(landTenure) && !landTenure.equalsIgnoreCase("null")) {
            landTenureView.setText(landTenure);
        } else {
            landTenureLabel.setVisibility(View.GONE);
            landTenureView.setVisibility(View.GONE);
        }

        // Availability and availability space are checked separately, so either row can show
        // without the other.
        if (!TextUtils.isEmpty(availability) && !availability.equalsIgnoreCase("null")) {
            availabilityView.setText(availability);
        } else {
            availabilityLabel.setVisibility(View.GONE);
            availabilityView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(availabilitySpace) && !availabilitySpace.equalsIgnoreCase("null")) {
            availabilitySpaceView.setText(availabilitySpace);
        } else {
            availabilitySpaceLabel.setVisibility(View.GONE);
            availabilitySpaceView.setVisibility(View.GONE);
        }
    }

    /**
     * A null listing gives a fragment with no arguments, so every row is hidden.
     */
    public static VpDetailTexts newInstance(PojoDevelopmentListing listing){
        VpDetailTexts vpDetailTexts = new VpDetailTexts();
        if (listing != null) {
            Bundle args = new Bundle();
            // Each getter result is stored as is, including null, which bindViews later hides.
            args.putString("buildingType", listing.getBuildingType());
            args.putString("landType", listing.getLandType());
            args.putString("landTitleType", listing.getLandTitleType());
            args.putString("landTenure", listing.getLandTenure());
            args.putString("buildUpSize", listing.getBuildUpSize());
            args.putString("totalUnits", listing.getTotalUnits());
            args.putString("completionYear", listing.getCompletionYear());
            args.putString("developer", listing.getDeveloper());
            args.putString("landSize", listing.getLandSize());
            args.putString("availability", listing.getAvailability());
            args.putString("availabilitySpace", listing.getAvailabilitySpace());
            vpDetailTexts.setArguments(args);
        }
        return vpDetailTexts;
    }

}
