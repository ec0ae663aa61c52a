/*
 * Feeds an expandable list of documents and folders: each group map is a top-level entry, and its
 * children are found by looking up the group's "documentName" in the children map. Both row types
 * show a title and an icon chosen from the entry's "documentFormat", and group rows also check an
 * "isFolder" flag. Group and child rows share one holder class, and each fills only its own
 * fields. Binding runs inside try blocks, so a missing key leaves a row partly bound instead of
 * throwing out of the adapter.
 */
package com.ixririx.ipjh.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixririx.ipjh.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomDocumentExpandAdapter extends BaseExpandableListAdapter {
	private ArrayList<HashMap<String, String>> groups;
	private HashMap<String, ArrayList<HashMap<String, String>>> childrenByGroup;
	private LayoutInflater inflater = null;
	private Activity activity;
	
	/**
	 * Indicator states: index 0 is empty, and index 1 adds state_expanded.
	 */
	private static final int[] emptyState = new int[] {};
	private static final int[] expandedState = new int[] { android.R.attr.state_expanded };
	private static final int[][] stateSets = new int[][] { emptyState, expandedState };

	public CustomDocumentExpandAdapter(Activity activity, ArrayList<HashMap<String, String>> groups,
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
		// Children are keyed by the group's document name, so two groups with the same name share
		// one child list. A name with no entry in the map makes this throw, and getChildrenCount
		// too.
		return childrenByGroup.get(getGroup(groupPosition).get("documentName")).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions, unique only within one group, which fits hasStableIds returning
		// false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,ViewGroup parent) {

		final HashMap<String, String> child = getChild(groupPosition, childPosition);

		try {
			// The child views in each row.
			ViewHolder childView;

			// A recycled row carries its holder as the tag, so findViewById runs only when the row
			// is first inflated.
			if (convertView == null) {
				childView = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_single_document_child, null);
				childView.titleText = (TextView) convertView.findViewById(R.id.childTitle);
				childView.iconView = (ImageView)convertView.findViewById(R.id.childIcon);
				convertView.setTag(childView);
			} else {
				childView = (ViewHolder) convertView.getTag();
			}

            String title = child.get("documentName");

            childView.titleText.setText(title);

            String format = child.get("documentFormat");

            int docIcon = 0;

            // A null format throws here; the catch then leaves the recycled row's old icon in
            // place even though the new title is already set. Matching is exact and
            // case-sensitive, so "PDF" matches no case.
            switch (format){
                // Several formats share an icon: doc, docx and Google-Document; xls, xlsx and
                // Google-Spreadsheet; ppt and pptx; and Google-Forms and url both use the link
                // icon.
                case "txt":
                    docIcon = R.drawable.resources_txt;
                    break;
                case "doc":
                    docIcon = R.drawable.resources_doc;
                    break;
                case "docx":
                    docIcon = R.drawable.resources_doc;
                    break;
                case "pdf":
                    docIcon = R.drawable.resources_pdf;
                    break;
                case "xls":
                    docIcon = R.drawable.resources_excel;
                    break;
                case "xlsx":
                    docIcon = R.drawable.resources_excel;
                    break;
                case "jpg":
                    docIcon = R.drawable.resources_jpg;
                    break;
                case "mov":
                    docIcon = R.drawable.resources_mov;
                    break;
                case "mp4":
                    docIcon = R.drawable.resources_video;
                    break;
                case "png":
                    docIcon = R.drawable.resources_png;
                    break;
                case "ppt":
                    docIcon = R.drawable.resources_ppt;
                    break;
                case "pptx":
                    docIcon = R.drawable.resources_ppt;
                    break;
                case "Google-Document":
                    docIcon = R.drawable.resources_doc;
                    break;
                case "Google-Spreadsheet":
                    docIcon = R.drawable.resources_excel;
                    break;
                case "Google-Forms":
                    docIcon = R.drawable.icn_link;
                    break;
                case "url":
                    docIcon = R.drawable.icn_link;
                    break;
            }

            // A format with no case leaves docIcon at 0, and a background resource of 0 removes
            // the background, so unknown types show no icon.
            childView.iconView.setBackgroundResource(docIcon);

		} catch (Exception e) {
		}

		return convertView;

	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childrenByGroup.get(getGroup(groupPosition).get("documentName")).size();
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
				convertView = inflater.inflate(R.layout.list_single_document, null);
				parentView = new ViewHolder();
				parentView.parentTitleText = (TextView) convertView.findViewById(R.id.parentTitle);
				parentView.parentIconView = (ImageView)convertView.findViewById(R.id.parentIcon);
				convertView.setTag(parentView);
			} else {
				parentView = (ViewHolder) convertView.getTag();
			}

			// The indicator is optional in the layout. For a group with children it gets
			// stateSets[1] when the boolean passed here is true and the empty state when it is
			// false.
			ImageView indicator = (ImageView) convertView.findViewById(R.id.iv_navigation);
			if (indicator != null) {
				// Don't show the indicator if there are no children under the parent.
				if (getChildrenCount(groupPosition) == 0) {
					indicator.setVisibility(View.INVISIBLE);
				} else {
					indicator.setVisibility(View.VISIBLE);
					indicator.getDrawable().setState(stateSets[isLastChild ? 1 : 0]);
				}
			}

			String title = group.get("documentName");

			parentView.parentTitleText.setText(title);		
			
			String format = group.get("documentFormat");

            int docIcon = 0;

            String isFolder = group.get("isFolder");
            // A null isFolder throws here, and the catch skips the icon update, which keeps a
            // recycled row's old icon.
            if(isFolder.equals("Y")){
                docIcon = R.drawable.ic_folder;
            }

            // The folder icon is only a default: a format that matches a case replaces it. So
            // isFolder "Y" with format "pdf" shows the PDF icon, while "Y" with a null or unknown
            // format keeps the folder. Null is mapped to "" so it matches no case instead of
            // throwing, as it does in child rows. With isFolder "N" and no match, the icon stays 0
            // and is cleared.
            switch (format == null ? "" : format){
                case "txt":
                    docIcon = R.drawable.resources_txt;
                    break;
                case "doc":
                    docIcon = R.drawable.resources_doc;
                    break;
                case "docx":
                    docIcon = R.drawable.resources_doc;
                    break;
                case "pdf":
                    docIcon = R.drawable.resources_pdf;
                    break;
                case "xls":
                    docIcon = R.drawable.resources_excel;
                    break;
                case "xlsx":
                    docIcon = R.drawable.resources_excel;
                    break;
                case "jpg":
                    docIcon = R.drawable.resources_jpg;
                    break;
                case "mov":
                    docIcon = R.drawable.resources_mov;
                    break;
                case "mp4":
                    docIcon = R.drawable.resources_video;
                    break;
                case "png":
                    docIcon = R.drawable.resources_png;
                    break;
                case "ppt":
                    docIcon = R.drawable.resources_ppt;
                    break;
                case "pptx":
                    docIcon = R.drawable.resources_ppt;
                    break;
                case "Google-Document":
                    docIcon = R.drawable.resources_doc;
                    break;
                case "Google-Spreadsheet":
                    docIcon = R.drawable.resources_excel;
                    break;
                case "Google-Forms":
                    docIcon = R.drawable.icn_link;
                    break;
                case "url":
                    docIcon = R.drawable.icn_link;
                    break;
            }

            parentView.parentIconView.setBackgroundResource(docIcon);
			
			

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
	 * Shared by both row types: group rows fill the parent fields, and child rows fill titleText
	 * and iconView.
	 */
	public static class ViewHolder {
		private TextView parentTitleText;
		private TextView titleText;
		
		private ImageView parentIconView;
		private ImageView iconView;
	}
}
