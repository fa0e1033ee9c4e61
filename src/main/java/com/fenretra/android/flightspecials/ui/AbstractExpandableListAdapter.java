/*
 * Maps a list of group-to-children entries onto the expandable adapter contract. Counts and items
 * are read straight from the list on each call, so changes to it show up once the list view is
 * told the data changed. Ids are only positions, and hasStableIds is false, so an id says nothing
 * about a row after positions shift.
 */
package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.widget.BaseExpandableListAdapter;

import java.util.List;
import java.util.Map;

/**
 * Expandable adapter over a list of groups, each an entry of its group object and its children.
 * Subclasses make the views, from the layouts given here.
 */
public abstract class AbstractExpandableListAdapter<G, C> extends BaseExpandableListAdapter {

    protected final Context context;
    private final int groupClosedView;
    private final int groupExpandedView;
    protected final int childView;
    private final List<Map.Entry<G, List<C>>> objects;

    public AbstractExpandableListAdapter(Context context, int groupClosedView, int groupExpandedView, int childView, List<Map.Entry<G, List<C>>> objects) {
        this.context = context;
        this.groupClosedView = groupClosedView;
        this.groupExpandedView = groupExpandedView;
        this.childView = childView;
        // The list is kept by reference, not copied, so whoever built it still shares it.
        this.objects = objects;
    }

    public int getGroupClosedView() {
        return groupClosedView;
    }

    public int getGroupExpandedView() {
        return groupExpandedView;
    }

    public List<Map.Entry<G, List<C>>> getObjects() {
        return objects;
    }

    @Override
    public int getGroupCount() {
        return objects.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each entry's value must be a non-null list; an empty list gives a group with no
        // children.
        return objects.get(groupPosition).getValue().size();
    }

    @Override
    public G getGroup(int groupPosition) {
        return objects.get(groupPosition).getKey();
    }

    @Override
    public C getChild(int groupPosition, int childPosition) {
        return objects.get(groupPosition).getValue().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups; for example, the first child of every group has id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Child rows take no row clicks: SpecialsListView reads every clicked row as a group, and
     * the child rows have their own buttons.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
