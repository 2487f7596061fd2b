/*
 * Feeds an ExpandableListView from a list of Group objects. Each group row shows the group's name,
 * and each child row shows the title of one of that group's topics. Counts, items and views all
 * index straight into the same groups list the constructor keeps. Both kinds of row go through
 * textRow, which fills the text1 view of a built-in platform layout.
 */
package com.examsnet.commonlibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each group's name, and under an open group its topics' titles.
 */
public class CustomAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater inflater;
    private final List<KConstants.Group> groups;

    public CustomAdapter(Context context, List<KConstants.Group> groups) {
        this.inflater = LayoutInflater.from(context);
        this.groups = groups;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group whose topics list is empty shows no children. An out-of-range groupPosition
        // throws from List.get.
        return groups.get(groupPosition).topics.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).topics.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so a child id is unique only within its group. hasStableIds
        // returning false tells the list not to rely on them across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Group rows use the platform's expandable item layout and child rows the plain list item
        // layout. Both carry a TextView with id text1, which textRow depends on.
        return textRow(android.R.layout.simple_expandable_list_item_1, groups.get(groupPosition).name,
                convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        return textRow(android.R.layout.simple_list_item_1,
                groups.get(groupPosition).topics.get(childPosition).title, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets taps on topics reach the list's child click handling, which
        // StartApp.tapTopic drives in the tests.
        return true;
    }

    private View textRow(int layout, String text, View convertView, ViewGroup parent) {
        // A recycled convertView already has the right layout, so only its text is reset.
        // Inflating with attachToRoot false takes layout params from parent but leaves adding the
        // row to the list.
        View row = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(text);
        return row;
    }
}
