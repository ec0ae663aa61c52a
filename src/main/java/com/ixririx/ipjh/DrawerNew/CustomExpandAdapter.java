/*
 * Supplies rows to an ExpandableListView for a two-level navigation drawer. Groups come from a
 * list of NavDrawerItemNew, and each group's children come from a map keyed by that group's title.
 * getGroupView and getChildView inflate a parent or child layout once, cache its views in a shared
 * ViewHolder kept as the row's tag, and then bind the title, icon and a count badge. The group row
 * also shows an indicator drawable, hidden when the group has no children and otherwise switched
 * between collapsed and expanded states. Positions double as ids.
 */
package com.ixririx.ipjh.DrawerNew;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixririx.ipjh.R;

import java.util.HashMap;
import java.util.List;

import static android.util.TypedValue.COMPLEX_UNIT_DIP;
import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

public class CustomExpandAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater = null;
    private Activity activity ;
    private List<NavDrawerItemNew> groups;
    /**
     * Must hold an entry for every group title, because getChild and getChildrenCount look
     * children up by title; groups that share a title share one child list, and a title with no
     * entry makes the lookup return null.
     */
    private HashMap<String,List<NavDrawerItemChildNew>> childrenByGroup ;

    public CustomExpandAdapter(Activity context, List<NavDrawerItemNew> groups, HashMap<String,List<NavDrawerItemChildNew>> childrenByGroup) {
        this.groups = groups;
        this.childrenByGroup = childrenByGroup ;
        this.activity = context ;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public NavDrawerItemChildNew getChild(int groupPosition, int childPosition) {
        // children are keyed by the group's title
        String title = this.getGroup(groupPosition).getTitle();
        return this.childrenByGroup.get(title).get(childPosition);
    }

    private static final int[] EMPTY_STATE_SET = {};
    private static final int[] EXPANDED_STATE_SET = {android.R.attr.state_expanded};
    /**
     * Indexed by isExpanded in getGroupView: entry 0 is the empty state for a collapsed group, and
     * entry 1 holds state_expanded, which a state-list drawable uses to pick its expanded image.
     */
    private static final int[][] STATE_SET_TABLE = new int[][]{
            EMPTY_STATE_SET,
            EXPANDED_STATE_SET
    };



    /**
     * Converts dp to pixels by multiplying by the screen density and truncating; at density 1.5,
     * dpToPx(1) gives 1 and dpToPx(2) gives 3.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = this.activity.getResources().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return childPosition;
    }
    /**
     * One holder type serves both row kinds: group rows fill only the parent fields and child rows
     * only the child fields, and the holder rides on the row as its tag.
     */
    public static class ViewHolder {
        private TextView parentTitle;
        private ImageView parentIcon;
        private TextView parentCountText;
        private LinearLayout parentCountLayout ;

        private TextView childTitle;
        private TextView childCountText;
        private LinearLayout childCountLayout ;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        final NavDrawerItemChildNew child = getChild(groupPosition, childPosition);

        // Any exception thrown while binding is caught and ignored, and the row is returned in
        // whatever state it reached.
        try{
            ViewHolder holder;

            // A null convertView means no recycled row is available, so the child layout is
            // inflated and its views are looked up once; recycled rows reuse the holder from their
            // tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = this.inflater.inflate(R.layout.drawer_list_item_child, null);


                holder.childTitle = (TextView) convertView.findViewById(R.id.childTitle) ;
                holder.childCountLayout = (LinearLayout)convertView.findViewById(R.id.childCount) ;
                holder.childCountText = (TextView) convertView.findViewById(R.id.tvChildCount) ;

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.childTitle.setText(child.getTitle());
            int countInt = child.getCount();
            String badge = String.valueOf(countInt) ;
            // Badge rule: a count of 0 or less hides the badge; 1 to 9 shows the number as is; 10
            // to 99 gets 2 dp side padding; above 99 shows "99+" with 10 dip text and tighter
            // padding, so 150 becomes "99+".
            if(countInt > 0){
                if(countInt > 99 ){
                    holder.childCountText.setPadding(dpToPx(1), dpToPx(2), dpToPx(1), dpToPx(2));
                    holder.childCountText.setTextSize(COMPLEX_UNIT_DIP,10);
                    badge = "99+" ;
                }else if(countInt > 9 ){
                    holder.childCountText.setPadding(dpToPx(2), 0, dpToPx(2), 0);
                }

                holder.childCountText.setText(badge) ;
                holder.childCountLayout.setVisibility(VISIBLE);
            }else{
                holder.childCountLayout.setVisibility(GONE);
            }
        }catch(Exception e){

        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        String title = this.getGroup(groupPosition).getTitle();
        // Throws if the group's title has no map entry; getGroupView calls this inside its try
        // block.
        return this.childrenByGroup.get(title).size();
    }

    @Override
    public NavDrawerItemNew getGroup(int groupPosition) {

        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final NavDrawerItemNew group = getGroup(groupPosition);
        try{
            ViewHolder holder ;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.drawer_list_item_parent, null);
                holder = new ViewHolder() ;
                holder.parentTitle = (TextView) convertView.findViewById(R.id.parentTitle);
                holder.parentIcon = (ImageView)convertView.findViewById(R.id.parentIcon) ;
                holder.parentCountLayout = (LinearLayout)convertView.findViewById(R.id.parentCount) ;
                holder.parentCountText = (TextView) convertView.findViewById(R.id.tvParentCount) ;

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag() ;

            }
            // The indicator is looked up on every bind rather than held in the holder, and a
            // layout without it skips this block.
            ImageView navigation = (ImageView) convertView.findViewById(R.id.iv_navigation);
            if(navigation != null){
                // INVISIBLE rather than GONE keeps the indicator's space in the layout for groups
                // with no children.
                if(getChildrenCount(groupPosition) == 0){
                    navigation.setVisibility(INVISIBLE);
                }else{
                    navigation.setVisibility(VISIBLE);
                    navigation.getDrawable().setState(STATE_SET_TABLE[isExpanded ? 1 : 0]);
                }
            }



            holder.parentTitle.setText(group.getTitle()) ;

            // The icon int is used as a drawable resource id and set as the background.
            holder.parentIcon.setBackgroundResource(group.getIcon());

            // A hidden group (after setHidden(true)) never shows its badge, whatever its count;
            // otherwise the same badge rule as child rows applies.
            if(group.isVisible() ){
                int countInt = group.getBadgeCount() ;
                String badge = String.valueOf(countInt) ;
                if(countInt > 0){
                    if(countInt > 99 ){
                        holder.parentCountText.setPadding(dpToPx(1), dpToPx(2), dpToPx(1), dpToPx(2));
                        holder.parentCountText.setTextSize(COMPLEX_UNIT_DIP,10);
                        badge = "99+" ;
                    }else if(countInt > 9 ){
                        holder.parentCountText.setPadding(dpToPx(2), 0, dpToPx(2), 0);
                    }

                    holder.parentCountText.setText(badge) ;
                    holder.parentCountLayout.setVisibility(VISIBLE);
                }else{
                    holder.parentCountLayout.setVisibility(GONE);
                }
            }else{
                holder.parentCountLayout.setVisibility(GONE);
            }


        }catch (Exception e){

        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // False because getGroupId and getChildId return positions, which shift when the lists
        // change.
        return false;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be clicked.
        return true;
    }

}
