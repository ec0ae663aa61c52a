/*
 * Builds a filter screen of radio groups from the tag categories passed in as arguments, then
 * hands the checked tag names back to the fragment that opened it. onCreate reads the arguments
 * and prepares the group list, and onCreateView inflates the layout, wires the buttons and adds
 * one radio group per category. The apply handler reads the fixed status group plus every dynamic
 * group, keeps each checked label other than the "all" option, and delivers the list through the
 * target fragment's onActivityResult before popping the back stack.
 */
package com.ixririx.ipjh.guest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixririx.ipjh.Object.PojoDevelopmentTagDetails;
import com.ixririx.ipjh.Object.PojoDevelopmentTagNames;
import com.ixririx.ipjh.R;

import java.util.ArrayList;
import java.util.Objects;

public class GuestDevelopmentFilterFragment extends Fragment {
    public static final String TAG = GuestDevelopmentFilterFragment.class.getSimpleName();
    private ImageButton backButton;
    private Button applyButton, cancelButton;
    private RadioGroup fixedStatusGroup;
    private String selectedCategory;
    /**
     * Category list read from the "pojoDevelopmentTagDetails" argument; each entry with a
     * non-empty tag list becomes one titled radio group.
     */
    private ArrayList<PojoDevelopmentTagDetails> tagDetails;
    private LinearLayout dynamicContainer;
    /**
     * Filled by setUpDynamicRadioGroup in category order, and read by the apply and reset handlers
     * at click time.
     */
    private ArrayList<RadioGroup> tagRadioGroups;
    /**
     * Rebuilt on each apply click when dynamic groups exist; otherwise it is the list created in
     * onCreateView.
     */
    private ArrayList<String> selectedTagNames;
    private ImageButton resetAllButton;

    /**
     * Must run before setUpListeners and setUpDynamicRadioGroup, which use the buttons and
     * container it assigns.
     */
    private void bindViews(View view) {
        View toolbar = view.findViewById(R.id.layout_toolbar);
        backButton = toolbar.findViewById(R.id.toolbar_back_btn);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        dynamicContainer = view.findViewById(R.id.ll_dynamic);
        applyButton = view.findViewById(R.id.btn_apply_filter);
        cancelButton = view.findViewById(R.id.btn_cancel_filter);
        resetAllButton = view.findViewById(R.id.toolbar_icon);
        fixedStatusGroup = view.findViewById(R.id.rg_fixed_status);
        // The toolbar's generic icon slot is made visible and serves as the reset-all button.
        resetAllButton.setBackgroundResource(R.drawable.ic_toolbar_reset);
        resetAllButton.setVisibility(View.VISIBLE);
        toolbarTitle.setText(Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_filter));

    }

    /**
     * The view is kept so the apply handler can look up the checked fixed status button in the
     * whole layout.
     */
    private void setUpListeners(View view) {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Objects.requireNonNull(getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (tagRadioGroups != null && !tagRadioGroups.isEmpty()) {
                    // A fresh list per click, so the fixed status comes first, followed by one
                    // entry per dynamic group.
                    selectedTagNames = new ArrayList<>();
                    int fixedRadioButtonId = fixedStatusGroup.getCheckedRadioButtonId();
                    if (fixedRadioButtonId != -1) {

                        RadioButton radioButton = view.findViewById(fixedRadioButtonId);
                        String selectedTag = radioButton.getText().toString();
                        // A label is skipped if it is empty, the literal text "null", or matches
                        // the "all" string, case-insensitively.
                        if (!TextUtils.isEmpty(selectedTag) && !selectedTag.equalsIgnoreCase("null") && !selectedTag.equalsIgnoreCase(Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_all))) {
                            selectedTagNames.add(selectedTag);
                        }
                    }

                    for (int i = 0; i < tagRadioGroups.size(); i++) {
                        int radioButtonId = tagRadioGroups.get(i).getCheckedRadioButtonId();
                        // The lookup is scoped to this group because every group reuses the same
                        // IDs (201, 101, 102 and so on).
                        RadioButton button = tagRadioGroups.get(i).findViewById(radioButtonId);
                        String selectedText = String.valueOf(button.getText());
                        Log.d(TAG, "onClicksa: " + button.getText());
                        if (!selectedText.equalsIgnoreCase(Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_all))) {
                            selectedTagNames.add(selectedText);
                        }
                    }

                    intent = new Intent(getActivity(), GuestDevelopmentFilterFragment.class);
                    intent.putExtra("selectedFilterTags", selectedTagNames);
                    if (getFragmentManager() != null && getTargetFragment() != null) {
                        // The list goes back under RESULT_OK with the target's request code, and
                        // the screen closes only when both a fragment manager and a target are
                        // present.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        getFragmentManager().popBackStack();
                    }
                } else {
                    // With no dynamic groups, only the fixed status choice counts, and nothing is
                    // delivered if it has no checked button.
                    int fixedRadioButtonId = fixedStatusGroup.getCheckedRadioButtonId();
                    if (fixedRadioButtonId != -1) {

                        RadioButton radioButton = view.findViewById(fixedRadioButtonId);
                        String selectedTag = radioButton.getText().toString();
                        if (!TextUtils.isEmpty(selectedTag) && !selectedTag.equalsIgnoreCase("null") && !selectedTag.equalsIgnoreCase(Objects.requireNonNull(getActivity()).getResources().getString(R.string.txt_all))) {
                            selectedTagNames.add(selectedTag);
                        }
                    } else {
                        // Returning leaves the screen open with no result sent.
                        return;
                    }

                    intent = new Intent(getActivity(), GuestDevelopmentFilterFragment.class);
                    intent.putExtra("selectedFilterTags", selectedTagNames);
                    if (getFragmentManager() != null && getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        getFragmentManager().popBackStack();
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        resetAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (tagRadioGroups != null && !tagRadioGroups.isEmpty()) {
                    for (int i = 0; i < tagRadioGroups.size(); i++) {
                        // Each dynamic group goes back to its "all" button (ID 201). The fixed
                        // status group keeps its selection.
                        tagRadioGroups.get(i).check(201);
                    }
                }
            }
        });
    }

    /**
     * Builds a vertical block per category: a bold title followed by a radio group whose first
     * option means "all".
     */
    private void setUpDynamicRadioGroup() {
        if (tagDetails != null && !tagDetails.isEmpty()) {
            for (int i = 0; i < tagDetails.size(); i++) {
                String tagName = tagDetails.get(i).getName();
                TextView filterTittle = new TextView(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int textViewMarginBottom = (int) getResources().getDimension(R.dimen.common_margin_size);
                int textViewMarginTop = (int) getResources().getDimension(R.dimen.poll_option_margin_size);
                int outerHorizontalMargin = (int) getResources().getDimension(R.dimen.common_home_margin_size);

                params.setMargins(outerHorizontalMargin, textViewMarginTop, 0, textViewMarginBottom);
                filterTittle.setLayoutParams(params);
                filterTittle.setText(tagName);
                filterTittle.setTextColor(Objects.requireNonNull(getActivity()).getResources().getColor(R.color.black));
                filterTittle.setTypeface(filterTittle.getTypeface(), Typeface.BOLD);
                filterTittle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_tittle_size_new));
                LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                linearLayout.addView(filterTittle);

                RadioGroup radioGroup = new RadioGroup(getActivity());
                radioGroup.setOrientation(RadioGroup.VERTICAL);
                // Only the last category's group gets a bottom margin, equal to the outer
                // horizontal margin, so the list ends with space below it.
                if (i == tagDetails.size() - 1) {
                    LinearLayout.LayoutParams radioLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    radioLayoutParams.setMargins(0, 0, 0, outerHorizontalMargin);
                    radioGroup.setLayoutParams(radioLayoutParams);
                }
                ArrayList<PojoDevelopmentTagNames> tagNames = tagDetails.get(i).getTags();

                // A category whose tag list is null or empty adds nothing, not even its title,
                // because the block is attached only inside this check.
                if (tagNames != null && !tagNames.isEmpty()) {
                    // One slot more than the tags, because slot 0 holds the "all" option. For
                    // example, three tags give an array of length 4.
                    RadioButton radioButton[] = new RadioButton[tagNames.size() + 1];
                    Log.d(TAG, "setUpDynamicRadioGroup: " + radioButton.length);
                    radioButton[0] = new RadioButton(getActivity());
                    radioButton[0].setText(getActivity().getResources().getString(R.string.txt_all));
                    // 201 marks the "all" option; tag options use 100 + position
                    radioButton[0].setId(201);
                    radioGroup.addView(radioButton[0]);
                    for (int j = 1; j < radioButton.length; j++) {
                        radioButton[j] = new RadioButton(getActivity());
                        radioButton[j].setText(tagNames.get(j - 1).getName());
                        // For three tags this assigns IDs 101, 102 and 103, while slot 0 keeps ID
                        // 201.
                        radioButton[j].setId(100 + j);
                        radioGroup.addView(radioButton[j]);
                    }
                    linearLayout.addView(radioGroup);
                    // Registering the group here makes it visible to the apply and reset handlers.
                    tagRadioGroups.add(radioGroup);
                    dynamicContainer.addView(linearLayout);
                    // Checked after being added to the group, so each category starts on "all" and
                    // contributes no tag unless the user changes it.
                    radioButton[0].setChecked(true);

                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read only when the bundle holds something. Otherwise tagDetails stays null
        // and no dynamic groups are built.
        Bundle bundle = getArguments();
        if (bundle != null && !bundle.isEmpty()) {
            selectedCategory = bundle.getString("selectedCategory");
            tagDetails = (ArrayList<PojoDevelopmentTagDetails>) bundle.getSerializable("pojoDevelopmentTagDetails");
        }
        // Created here so setUpDynamicRadioGroup, which runs later in onCreateView, has a list to
        // append to.
        tagRadioGroups = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guest_development_filter, container, false);
        // Order matters: views are bound first, listeners read fields only when clicked, and then
        // the dynamic groups fill the container.
        bindViews(view);
        setUpListeners(view);
        setUpDynamicRadioGroup();
        // Ensures the apply path without dynamic groups has a non-null list to append to.
        selectedTagNames = new ArrayList<>();

        return view;
    }
}
