/*
 * Flattens a series of named sub-adapters into one list, putting a header row before each
 * section's items. Each section takes count + 1 positions, and getItem, getItemViewType and
 * getView walk the sections in insertion order, subtracting those sizes to find the section and
 * the offset within it. addSection keeps four records in step: the header text, a two-letter index
 * label, the section's item count and the sub-adapter.
 */
package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenretra.android.flightspecials.managedobjects.Airport;
import com.telmebex.flightspecials.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Allows lists to be separated into sections with a string header.
 */
public class SeparatedListAdapter extends BaseAdapter {

    /**
     * LinkedHashMap keeps insertion order, so iteration matches the order of headers, indicies and
     * counts.
     */
    public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
    public final ArrayAdapter<String> headers;
    public final static int TYPE_SECTION_HEADER = 0;
    public final List<String> indicies;
    public final List<Integer> counts;

    public SeparatedListAdapter(Context context) {
        headers = new ArrayAdapter<String>(context,R.layout.origin_list_header);
        indicies = new ArrayList<String>();
        counts = new ArrayList<Integer>();
    }

    /**
     * counts records the size at the time of adding, and the name must be non-empty for substring;
     * "B" gives the label "Bb". A repeated name replaces that map entry in place while the three
     * lists each gain another entry.
     */
    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        indicies.add(section.substring(0,1)+section.substring(0,1).toLowerCase());
        counts.add(adapter.getCount());
        sections.put(section, adapter);
    }

    /**
     * Header positions return the section name, item positions the sub-adapter's item, and
     * positions past the end null.
     */
    public Object getItem(int position) {

        Object output = null;

        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if(position == 0) {
                output = section;
                break;
            }
            if(position < size) {
                output = adapter.getItem(position - 1);
                break;
            }
            position -= size;
        }

        return output;
    }

    public ArrayAdapter<String> getHeaderSections(){
        return headers;
    }

    public int getCount() {

        int total = 0;
        for(Adapter adapter : sections.values()) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    /**
     * One type for headers plus every sub-adapter's types.
     */
    @Override
    public int getViewTypeCount() {
        int total = 1;
        for(Adapter adapter : sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    /**
     * Item types are offset past the header type and the earlier sections' types: with two
     * ArrayAdapter sections, A's items are type 1 and B's are type 2. Past the end gives -1.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if(position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if(position < size) {
                return type + adapter.getItemViewType(position - 1);
            }

            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    /**
     * Only header rows are disabled; a position past the end gives -1 and counts as enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        int sectionnum = 0;
        for(Object section : this.sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if(position == 0) {
                v = headers.getView(sectionnum, convertView, parent);
                break;
            }
            else if(position < size) {

                if(convertView != null)
                    v = convertView;
                else
                    v = (View) LayoutInflater.from(parent.getContext()).inflate(R.layout.origins_listcell, parent, false);

                // Items must be Airport objects here; PortSelectAdapter overrides this method and
                // draws its rows itself.
                Airport currentAirportObject = (Airport) adapter.getItem(position - 1);
                TextView airportNameTextField = (TextView) v.findViewById(R.id.label);
                TextView countryNameTextField = (TextView) v.findViewById(R.id.country_label);

                airportNameTextField.setText(currentAirportObject.getName());
                countryNameTextField.setText(currentAirportObject.getCountry());

                break;
            }
            else {
                position -= size;
            }

            sectionnum++;
        }

        return v;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
