/*
 * Feeds an expandable list of time slots: each group map is one slot, and its children are found
 * by looking up the group's "id" value in the children map. The first child of every slot is drawn
 * as a summary with the person in charge and a booked/available count, and later children as
 * resident rows with a name and unit. Group and child rows share one holder class, and each fills
 * only its own fields. Both row methods bind inside a try block, so a missing or malformed key
 * leaves the row bound only as far as it got.
 */
package com.ixririx.ipjh.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.ipjh.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomApproveExpandAdapter extends BaseExpandableListAdapter {

	private ArrayList<HashMap<String, String>> groups;
	private HashMap<String, ArrayList<HashMap<String, String>>> childrenByGroup;
	private LayoutInflater inflater = null;
	private Activity activity;
	
	/**
	 * Drawable state sets for the group indicator: index 0 is the empty state, and index 1 adds
	 * state_expanded.
	 */
	private static final int[] emptyState = new int[] {};
	private static final int[] expandedState = new int[] { android.R.attr.state_expanded };
	private static final int[][] stateSets = new int[][] { emptyState, expandedState };

	public CustomApproveExpandAdapter(Activity activity, ArrayList<HashMap<String, String>> groups,
			HashMap<String, ArrayList<HashMap<String, String>>> childrenByGroup) {
		this.groups = groups;
		this.childrenByGroup = childrenByGroup;
		this.activity = activity;
		// Without an activity the inflater stays null, so row inflation fails inside the try
		// blocks and the convertView passed in is returned.
		if (activity != null)
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	@Override
	public HashMap<String, String> getChild(int groupPosition, int childPosition) {
		// Every group's "id" must map to a list in childrenByGroup; a missing entry makes this
		// throw, and getChildrenCount too.
		return childrenByGroup.get(getGroup(groupPosition).get("id")).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions, unique only within one group and shifting when the data changes,
		// which fits hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,ViewGroup parent) {

		final HashMap<String, String> child = getChild(groupPosition, childPosition);

		try {
			// The child views in each row.
			ViewHolder childView;

			if (convertView == null) {
				childView = new ViewHolder();
				convertView = inflater.inflate(R.layout.single_list_approve_child, null);
				childView.adminNameLayout = convertView.findViewById(R.id.ll_admin_name);
                childView.blockUnitLayout = convertView.findViewById(R.id.ll_block_unit);
                childView.countsLayout = convertView.findViewById(R.id.ll_counts);
                childView.nameLayout = convertView.findViewById(R.id.ll_name);

				childView.adminNameText = (TextView) convertView.findViewById(R.id.tv_admin_name);
				childView.blockUnitText = (TextView) convertView.findViewById(R.id.tv_block_unit);
				childView.countsText = (TextView) convertView.findViewById(R.id.tv_counts);
				childView.nameText = (TextView) convertView.findViewById(R.id.tv_name);

                childView.approveViewLayout = (LinearLayout) convertView.findViewById(R.id.ll_approve_view);
                childView.firstViewLayout = (LinearLayout) convertView.findViewById(R.id.ll_first_view);

				convertView.setTag(childView);
			} else {
				childView = (ViewHolder) convertView.getTag();
			}

            if(childPosition == 0){ // first view
                childView.approveViewLayout.setVisibility(View.GONE);
                childView.firstViewLayout.setVisibility(View.VISIBLE);

                childView.adminNameText.setText(child.get("adminInCharge"));
                // For totalBooked 3 and totalBookAvailable 10 this shows "3/ 10"; a missing key
                // appears as "null".
                final String counts = child.get("totalBooked")+"/ "+child.get("totalBookAvailable");
                childView.countsText.setText(counts);
            } else {
                childView.firstViewLayout.setVisibility(View.GONE);
                childView.approveViewLayout.setVisibility(View.VISIBLE);

                childView.nameText.setText(child.get("residentName"));
                childView.blockUnitText.setText(child.get("unit"));
            }

			// Runs for every row after the branches above. When the child's "position" equals this
			// group's index and both residentName and unit are empty, the resident section is
			// hidden; otherwise it is shown. For group 2, position "2" with both fields empty
			// hides it, and position "1" shows it. A missing or non-numeric position throws, and
			// the catch stops binding here.
			if(groupPosition == Integer.parseInt(child.get("position"))){
				if(child.get("residentName").equals("") && child.get("unit").equals("")){
					childView.approveViewLayout.setVisibility(View.GONE);
				} else {
					childView.approveViewLayout.setVisibility(View.VISIBLE);
				}

			} else {
				childView.approveViewLayout.setVisibility(View.VISIBLE);
			}

			// Runs after every branch above, so the first view ends up visible only on the
			// summary row.
			childView.firstViewLayout.setVisibility(childPosition == 0 ? View.VISIBLE : View.GONE);

		} catch (Exception e) {
		}

		return convertView;

	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childrenByGroup.get(getGroup(groupPosition).get("id")).size();
	}

	@Override
	public HashMap<String, String> getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		HashMap<String, String> group = getGroup(groupPosition);

		try {
			// The parent views.
			ViewHolder parentView;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_single_approve, null);
				parentView = new ViewHolder();
				parentView.parentTitleText = (TextView) convertView.findViewById(R.id.parentTitle);
				convertView.setTag(parentView);
			} else {
				parentView = (ViewHolder) convertView.getTag();
			}

			ImageView indicator = (ImageView) convertView.findViewById(R.id.iv_navigation);
			if (indicator != null) {
				// Don't show the indicator if there are no children under the parent.
				if (getChildrenCount(groupPosition) == 0) {
					indicator.setVisibility(View.INVISIBLE);
				} else {
					indicator.setVisibility(View.VISIBLE);
					// The boolean the list passes here picks stateSets[1] when true and the empty
					// state when false, so a stateful indicator drawable can change its look.
					indicator.getDrawable().setState(stateSets[isLastChild ? 1 : 0]);
				}
			}

            String count = String.valueOf(groupPosition +1);
            // The slot label comes from a string resource with "[count]" replaced by the 1-based
            // group index, so group 0 shows count 1; the group's "time" value is appended after a
            // colon.
            String slot = activity.getResources().getString(R.string.txt_action_slot).replace("[count]",count);

			String parentTitle = slot + ": "+ group.get("time");

			parentView.parentTitleText.setText(parentTitle);
			
			

		} catch (Exception e) {
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Used for both row types: group rows fill only parentTitleText, and child rows fill the rest.
	 */
	public static class ViewHolder {
		private TextView parentTitleText,nameText,adminNameText,blockUnitText;
        private TextView countsText;
		
		private LinearLayout firstViewLayout,approveViewLayout,adminNameLayout,blockUnitLayout,countsLayout,nameLayout;
	}

}
