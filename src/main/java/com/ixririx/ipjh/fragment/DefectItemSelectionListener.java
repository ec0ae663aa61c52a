/*
 * Records the id of the defect item chosen in the item spinner into a one-element array shared
 * with its creator, so the choice can be read after the callback returns.
 */
package com.ixririx.ipjh.fragment;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

class DefectItemSelectionListener implements AdapterView.OnItemSelectedListener {
    final Spinner typeSpinner;
    final DefectReportAddMoreItemFragment fragment;
    final String[] selectedItemId;

    DefectItemSelectionListener(DefectReportAddMoreItemFragment fragment, Spinner typeSpinner, String[] selectedItemId) {
        this.fragment = fragment;
        this.typeSpinner = typeSpinner;
        this.selectedItemId = selectedItemId;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (position > 0) {
            // Both spinners have a placeholder at position 0, hence the minus one on each. For
            // example, type position 2 and item position 3 read
            // defectTypes.get(1).getItems().get(2).
            int selectedTypePos = this.typeSpinner.getSelectedItemPosition() - 1;
            this.selectedItemId[0] = this.fragment.defectTypes.get(selectedTypePos).getItems().get(position - 1).getId();
            Log.d("DefectReportAddMoreItemFragment", "selected_item_id: " + this.selectedItemId[0]);
            return;
        }
        // Choosing the placeholder clears the stored id.
        this.selectedItemId[0] = "";
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
