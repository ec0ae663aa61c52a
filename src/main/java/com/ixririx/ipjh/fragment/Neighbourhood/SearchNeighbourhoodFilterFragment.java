/*
 * A filter screen where the user picks a neighbourhood type and a country and then opens the
 * search fragment with them as arguments. The type spinner starts with a placeholder at position
 * 0, and its listener turns positions 1 to 3 into the codes ALL, HIGHRISE and LANDED kept in
 * neighbourhoodType. The country spinner lists "Malaysia" first, then the names from the local
 * DatabaseHandler. The neighbourhood_type and country arguments preselect both spinners. On
 * select, popToPreviousEntry removes the top two back stack entries, and the search fragment then
 * replaces the container as a new entry.
 */
package com.ixririx.ipjh.fragment.Neighbourhood;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixririx.ipjh.R;
import com.ixririx.ipjh.bean.Country;
import com.ixririx.ipjh.helper.DatabaseHandler;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import com.loopj.android.http.RequestParams;

public class SearchNeighbourhoodFilterFragment extends Fragment {
    private TextView fragmentNameText;
    private Spinner neighbourhoodTypeSpinner, countrySpinner;
    private Button selectButton;
    SessionManager sessionManager;
    RequestParams requestParams = new RequestParams();
    private String[] typeLabels = null;
    private String selectedTypeLabel, selectedCountry;
    private String companyId = "", fragmentFrom= "", neighbourhoodType = "", pendingName = "",
            neighbourhoodTypeArg = "", countryArg = "", fragmentBefore= "";
    private ImageButton navigateBackButton;

    /**
     * With n entries it pops inclusively to the entry at index n-2. With a stack A, B, C (count
     * 3), index 1 is B, so B and C go and A remains. With one entry or none, nothing is popped.
     */
    private void popToPreviousEntry() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 2).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity());
        // With a logged-in session, requireLogin is called and the company id is taken from the
        // user details; otherwise it stays "".
        if(sessionManager.isLoggedIn()) {
            sessionManager.requireLogin();
            companyId = sessionManager.getUserDetails().get("companyid");
        }
        // neighbourhood_type and country only preselect the spinners. A missing key gives null,
        // which both setup methods check before use.
        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("FRAGMENT_FROM");
            neighbourhoodTypeArg = bundle.getString("neighbourhood_type");
            countryArg = bundle.getString("country");
            fragmentBefore = bundle.getString("fragment_before");
        }
        Log.d("SearchNeighbourhoodFilterFragment", "bundle: " + bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_neighbourhood_filter, container, false);
        bindViews(view);
        setClickListeners();
        return view;
    }

    /**
     * The setup methods need the spinners found above and the arguments read in onCreate, so this
     * must run after onCreate.
     */
    public void bindViews(View view) {
        fragmentNameText = (TextView) view.findViewById(R.id.tv_snf_fragment_name);
        navigateBackButton = (ImageButton) view.findViewById(R.id.img_navigate_back);
        neighbourhoodTypeSpinner = (Spinner) view.findViewById(R.id.spin_neighbourhood_type);
        countrySpinner = (Spinner) view.findViewById(R.id.spin_country);
        selectButton = (Button) view.findViewById(R.id.btn_select);

        fragmentNameText.setText(getResources().getString(R.string.txt_filter));

        setupTypeSpinner();
        setupCountrySpinner();
    }

    public void setClickListeners() {
        navigateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches are empty, so every value of fragmentBefore leads to the plain pop
                // below; a null fragmentBefore, from a bundle without it, matches neither branch.
                if ("MyCalendarFragment".equalsIgnoreCase(fragmentBefore)) {
                } else if ("MyCalendarDetails".equalsIgnoreCase(fragmentBefore)) {
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is the "please select" placeholder, so 0 means no type was chosen.
                int type = neighbourhoodTypeSpinner.getSelectedItemPosition();
                selectedCountry = countrySpinner.getSelectedItem().toString();
                boolean validationError = false;
                View focusView = null;

                // The type is checked first, so when both checks would fail the focus and the
                // toast point at the type spinner.
                if (type == 0) {
                    validationError = true;
                    focusView = neighbourhoodTypeSpinner;
                } else if (selectedCountry == "") {
                    validationError = true;
                    focusView = countrySpinner;
                }

                if (validationError) {
                    // focusView is set in every branch that sets validationError, so it is never
                    // null here.
                    focusView.requestFocusFromTouch();
                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.txt_please_select_required_data), Toast.LENGTH_SHORT);
                    toast.show();

                } else {
                    Fragment fragment = new SearchNeighbourhoodFragmentNew();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // popBackStack only queues the pop, and the commit below is queued after it,
                    // so the old entries are removed before the new fragment is added.
                    popToPreviousEntry();
                    Bundle bundle = new Bundle();
                    // Holds the code last set by the type listener; for example, choosing the
                    // "High rise" label at position 2 sends "HIGHRISE".
                    bundle.putString("neighbourhood_type", neighbourhoodType);
                    bundle.putString("country", selectedCountry);
                    bundle.putString("FRAGMENT_FROM", "SearchNeighbourhoodFilterFragment");
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.frame_container, fragment)
                            .addToBackStack("SearchNeighbourhoodFilterFragment").commit();
                }
            }
        });
    }

    public void setupCountrySpinner() {
        String countryCode, countryName;
        List<Country> countries = new DatabaseHandler(getActivity()).getCountries();
        List<String> countryList = new ArrayList<String>();
        // The fixed first entry is hidden in the drop-down by the adapter below, but it is the
        // spinner's default selection, so it is sent unless another country is picked or
        // preselected.
        countryList.add("Malaysia");
        for (Country country : countries) {
            countryCode = country.getCode();
            countryName = country.getName();
            if (countryCode.trim().equals(""))
                countryCode = countryName;
            countryList.add(countryName);
        }
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Apply the common font size to the shown selection
                TextView selectedText = (TextView) view;
                // getDimension returns pixels, so COMPLEX_UNIT_PX applies the size without scaling
                // it a second time; the view can be null, hence the check.
                float fontSize = getResources().getDimension(R.dimen.common_font_size);
                if (selectedText != null) {
                    selectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countryList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                // The first entry is not shown in the drop-down list
                if (position == 0) {
                    // A zero-height, GONE view hides the first row. Passing null instead of
                    // convertView below keeps this hidden view from being handed back as a normal
                    // row.
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    view = super.getDropDownView(position, null, parent);
                }
                // Runs for every row built, keeping the drop-down list without a scrollbar.
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);
        // getPosition matches with equals, so the argument must equal a listed name exactly,
        // although the emptiness check ignores case.
        if (countryArg != null && !countryArg.equalsIgnoreCase("")) {
            int spinnerPosition = countryAdapter.getPosition(countryArg);
            countrySpinner.setSelection(spinnerPosition);
        }
    }

    public void setupTypeSpinner() {
        // The label indexes line up with the listener's switch cases and with the adapter
        // positions.
        typeLabels = new String[4];
        typeLabels[0] = getResources().getString(R.string.txt_please_select);
        typeLabels[1] = getResources().getString(R.string.txt_all);
        typeLabels[2] = getResources().getString(R.string.txt_high_rise);
        typeLabels[3] = getResources().getString(R.string.txt_landed);
        neighbourhoodTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 falls to the default case and leaves neighbourhoodType unchanged,
                // which is "" until a real type is picked.
                switch (position) {
                    case 1:
                        neighbourhoodType = "ALL";
                        break;
                    case 2:
                        neighbourhoodType = "HIGHRISE";
                        break;
                    case 3:
                        neighbourhoodType = "LANDED";
                        break;
                    default:
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The shown selection uses the app's own layout, while the drop-down rows use the platform
        // layout set below.
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_with_front_change, typeLabels) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;
                // The "please select" placeholder is not shown in the drop-down list
                if (position == 0) {
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    view = super.getDropDownView(position, null, parent);
                }
                parent.setVerticalScrollBarEnabled(false);
                return view;
            }
        };
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        neighbourhoodTypeSpinner.setAdapter(typeAdapter);
        // The code is mapped back to its label and then to a position; for example, "LANDED" gives
        // typeLabels[3] and position 3. Once the spinner reports that selection, the listener sets
        // neighbourhoodType to "LANDED" again.
        if (neighbourhoodTypeArg != null && !neighbourhoodTypeArg.equalsIgnoreCase("")) {
            if (neighbourhoodTypeArg.equals("ALL")) {
                selectedTypeLabel = typeLabels[1];
            } else if (neighbourhoodTypeArg.equals("HIGHRISE")) {
                selectedTypeLabel = typeLabels[2];
            } else if (neighbourhoodTypeArg.equals("LANDED")) {
                selectedTypeLabel = typeLabels[3];
            }
            int spinnerPosition = typeAdapter.getPosition(selectedTypeLabel);
            neighbourhoodTypeSpinner.setSelection(spinnerPosition);
        }
    }
}
