/*
 * Text watcher that rewrites a counter label with the current text length on every change; the
 * fragment is used only to reach its resources.
 */
package com.ixririx.ipjh.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.ixririx.ipjh.R;

class CharCountWatcher100 implements TextWatcher {
    final TextView characterCounter;
    final DefectReportAddMoreItemFragment fragment;

    CharCountWatcher100(DefectReportAddMoreItemFragment fragment, TextView characterCounter) {
        this.fragment = fragment;
        this.characterCounter = characterCounter;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int charCount = s.length();

        // The label is the length followed by the resource string; for example, 12 characters give
        // "12" plus that text.
        characterCounter.setText(String.valueOf(charCount) + this.fragment.getResources().getString(R.string.txt_0_of_100_characters));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
