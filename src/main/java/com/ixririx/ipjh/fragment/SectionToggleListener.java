/*
 * Click handler that shows or hides one section's content, swaps its dot icon and flips the
 * fragment's itemExpanded flag for that position. isPanelMode is a one-element array read at click
 * time. It chooses whether the panel layout with its footer or the single layout is toggled.
 */
package com.ixririx.ipjh.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixririx.ipjh.R;

class SectionToggleListener implements View.OnClickListener {
    final int position;
    final boolean[] isPanelMode;
    final LinearLayout panelLayout;
    final RelativeLayout panelFooter;
    final LinearLayout singleLayout;
    final ImageView dotIcon;
    final DefectReportAddMoreItemFragment fragment;

    SectionToggleListener(DefectReportAddMoreItemFragment fragment, int position, boolean[] isPanelMode, LinearLayout panelLayout, RelativeLayout panelFooter, LinearLayout singleLayout, ImageView dotIcon) {
        this.fragment = fragment;
        this.position = position;
        this.isPanelMode = isPanelMode;
        this.panelLayout = panelLayout;
        this.panelFooter = panelFooter;
        this.singleLayout = singleLayout;
        this.dotIcon = dotIcon;
    }

    @Override
    public void onClick(View view) {
        // A true flag marks hidden content: this branch shows it, sets the vertical icon and
        // clears the flag.
        if (this.fragment.itemExpanded[this.position]) {
            if (isPanelMode[0]) {
                this.panelLayout.setVisibility(View.VISIBLE);
                this.panelFooter.setVisibility(View.VISIBLE);
            } else {
                this.singleLayout.setVisibility(View.VISIBLE);
            }
            this.dotIcon.setImageResource(R.drawable.icn_dot_vertical);
            this.fragment.itemExpanded[this.position] = false;
            return;
        }
        // A false flag means the content is shown, so this hides it, sets the horizontal icon and
        // sets the flag to true.
        if (isPanelMode[0]) {
            this.panelLayout.setVisibility(View.GONE);
            this.panelFooter.setVisibility(View.GONE);
        } else {
            this.singleLayout.setVisibility(View.GONE);
        }
        this.dotIcon.setImageResource(R.drawable.icn_dot_horizontal);
        this.fragment.itemExpanded[this.position] = true;
    }
}
