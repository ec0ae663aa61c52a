/*
 * Shows FAQ questions as expandable groups, each with its answers as children. Groups come from
 * the question list in order, and children are found by using the question text as the key into
 * the answers map. Group rows are numbered from one. Divider lines are arranged so that only the
 * end of the list, or the end of an expanded group's answers, shows a line. Group and child rows
 * use one ViewHolder class but fill different fields, so each relies on the list handing group
 * rows back only to getGroupView and child rows only to getChildView.
 */
package com.ixririx.ipjh.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.ipjh.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ProjectFaqAdapter extends BaseExpandableListAdapter {

    /**
     * Keyed by the exact question string, so two identical questions would share one answer list.
     */
    public HashMap<String, ArrayList<String>> answersByQuestion;
    public ArrayList<String> questions;

    public LayoutInflater inflater = null;

    public ProjectFaqAdapter(Context context, HashMap<String, ArrayList<String>> answersByQuestion, ArrayList<String> questions) {

        this.answersByQuestion = answersByQuestion;
        this.questions = questions;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Every question must have an entry in the map; a missing key makes get return null and
        // this call throw.
        return this.answersByQuestion.get(this.questions.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the child's index within its group, so ids repeat across groups.
        return childPosition;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        ViewHolder holder;

        try {

            if (convertView == null) {
                // Answer rows are inflated with no parent, so the layout root's params are
                // ignored.
                convertView = inflater.inflate(R.layout.single_faq_item_answer, null);

                holder = new ViewHolder();

                holder.answerView = convertView.findViewById(R.id.tv_faq_answer);
                holder.childLine = convertView.findViewById(R.id.view_line2);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String strAnswer = (String) getChild(groupPosition, childPosition);

            // Only the last answer of an expanded group shows its line, which closes off that
            // group.
            if (isLastChild) {
                holder.childLine.setVisibility(View.VISIBLE);
            } else {
                holder.childLine.setVisibility(View.GONE);
            }

            holder.answerView.setText(strAnswer);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the same map lookup as getChild, so the same missing-key rule applies.
        return this.answersByQuestion.get(this.questions.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.questions.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.questions.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        ViewHolder holder;

        try {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.single_faq_item, null);

                holder = new ViewHolder();

                holder.itemLayout = convertView.findViewById(R.id.ll_faq_items);
                holder.questionView = convertView.findViewById(R.id.tv_faq_question);
                holder.groupLine = convertView.findViewById(R.id.view_line);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String strQuestion = (String) getGroup(groupPosition);

            // The zero-based position gives the visible number, so position 0 with "How?" shows
            // "1. How?".
            holder.questionView.setText((groupPosition + 1) + ". " + strQuestion);

            // An expanded group hides its own line, because its last answer draws the line
            // instead.
            if (isExpanded) {
                holder.groupLine.setVisibility(View.GONE);
            } else {

                Log.d("HELP", "GROUP   " + (getGroupCount() - 1));

                // Among collapsed groups, only the final one shows its line, which marks the end
                // of the list.
                if (groupPosition == getGroupCount() - 1) {
                    holder.groupLine.setVisibility(View.VISIBLE);
                } else {
                    holder.groupLine.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        // Returning false means taps on answers are not reported as child selections.
        return false;
    }


    /**
     * Group rows set itemLayout, questionView and groupLine; answer rows set answerView and
     * childLine.
     */
    private class ViewHolder {

        public LinearLayout itemLayout;

        public TextView questionView;
        public TextView answerView;

        public View groupLine;
        public View childLine;

    }

}
