/*
 * Reacts to the defect type spinner. It stores the chosen type id, clears the item id, and refills
 * and enables the item spinner through the fragment; on the placeholder it disables the item
 * spinner instead. The one-element arrays are shared with the fragment and
 * DefectItemSelectionListener. pendingSelection carries a one-time request to select
 * preselectedItemId in the refilled list.
 */
package com.ixririx.ipjh.fragment;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

class DefectTypeSelectionListener implements AdapterView.OnItemSelectedListener {
    final Spinner itemSpinner;
    final boolean[] pendingSelection;
    final String preselectedItemId;
    final DefectReportAddMoreItemFragment fragment;
    final String[] selectedTypeId;
    final String[] selectedItemId;

    DefectTypeSelectionListener(DefectReportAddMoreItemFragment fragment, String[] selectedTypeId, String[] selectedItemId, Spinner itemSpinner, boolean[] pendingSelection, String preselectedItemId) {
        this.fragment = fragment;
        this.selectedTypeId = selectedTypeId;
        this.selectedItemId = selectedItemId;
        this.itemSpinner = itemSpinner;
        this.pendingSelection = pendingSelection;
        this.preselectedItemId = preselectedItemId;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        Log.d("DefectReportAddMoreItemFragment", "position: " + position);
        if (position > 0) {
            // Dropping the placeholder lets position index defectTypes directly.
            position--;
            this.selectedTypeId[0] = this.fragment.defectTypes.get(position).getId();
            this.selectedItemId[0] = "";
            Log.d("DefectReportAddMoreItemFragment", "selected_type_id: " + this.selectedTypeId[0]);
            // Clears the items of the previous type before the spinner is refilled.
            this.itemSpinner.setAdapter(null);
            this.itemSpinner.setEnabled(true);
            this.fragment.populateItemSpinner(position, this.itemSpinner);
            if (this.pendingSelection[0]) {
                try {
                    for (int i = 0; i < this.fragment.defectTypes.get(position).getItems().size(); i++) {
                        if (this.preselectedItemId.equals(this.fragment.defectTypes.get(position).getItems().get(i).getId())) {
                            // Plus one skips the item spinner's placeholder row.
                            this.itemSpinner.setSelection(i + 1);
                            // The flag is cleared only on a match, so if the id is absent the
                            // request stays pending for the next type chosen.
                            this.pendingSelection[0] = false;
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.d("DefectReportAddMoreItemFragment", "exception", e);
                    // Any failure, such as a null preselectedItemId, drops the pending request.
                    this.pendingSelection[0] = false;
                }
            }
        } else {
            this.selectedTypeId[0] = "";
            this.itemSpinner.setEnabled(false);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
