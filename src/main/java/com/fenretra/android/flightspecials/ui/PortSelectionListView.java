/*
 * Shows ports sorted by name in a list split into one headed section per first letter, and reports
 * a tapped port to a delegate. displayPortData sorts and groups the data, then installs a new
 * sectioned adapter. Both setDelegate and setMode must be called before taps are passed on. The
 * inner adapter maps flat list positions to a section header or an item and answers a fast-scroll
 * index's section queries.
 */
package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fenretra.android.flightspecials.managedobjects.AirportGroup;
import com.fenretra.android.flightspecials.managedobjects.PortNameComparator;
import com.fenretra.android.flightspecials.managedobjects.ServiceableLocation;
import com.telmebex.flightspecials.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PortSelectionListView extends ListView implements AdapterView.OnItemClickListener, PortSelectionView {

    @SuppressWarnings("unused")
    private static final String TAG = PortSelectionListView.class.getSimpleName();
    
    private List<? extends ServiceableLocation> mPortData;
    private PortSelectAdapter mPortListAdapter;
    
    private PortSelectionDelegate delegate;
    private PortSelectionMode mode;

    public PortSelectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view acts as its own item click listener.
        setOnItemClickListener(this);
    }

    public void setDelegate(PortSelectionDelegate delegate) {
        this.delegate = delegate;
    }
    
    public void setMode(PortSelectionMode mode) {
        this.mode = mode;
    }
    
    @Override
    public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
        // Taps are dropped until both a delegate and a mode have been set.
        if (delegate != null && mode != null) {
            delegate.portSelected((ServiceableLocation) list.getItemAtPosition(pos), mode);
        }
    }

    public void displayPortData(List<? extends ServiceableLocation> data) {
        // The caller's list is kept and sorted in place, not copied.
        mPortData = data;
        // Each call replaces the previous adapter with a new one; null or empty data leaves it
        // with no sections.
        mPortListAdapter = new PortSelectAdapter(getContext());
        if (data != null && data.size() > 0) {
        	// Sort the port list by name 
            Collections.sort(mPortData, new PortNameComparator());
            // Every name must be non-empty, because charAt(0) throws on an empty one. The grouping
            // relies on the sort placing names that share a first letter next to each other.
            String currentFirstLetter = mPortData.get(0).getName().charAt(0) + "";
            List<ServiceableLocation> sectionList = new ArrayList<ServiceableLocation>();
            for (int i = 0; i < mPortData.size(); i++) {
                String currentItem = mPortData.get(i).getName();
                    // Letters compare case-insensitively, and a section's label is the first
                    // letter as written in its first name. With "Adelaide", "Albury", "Brisbane",
                    // the mismatch at i=2 adds section "A" with two ports and starts a new list
                    // with "Brisbane".
                    if (currentFirstLetter.equalsIgnoreCase(currentItem.charAt(0) + "")) {
                        sectionList.add(mPortData.get(i));
                    }
                    else {
                        mPortListAdapter.addSection(currentFirstLetter, new ArrayAdapter<ServiceableLocation>(getContext(), R.layout.origins_listcell, R.id.label,sectionList));
                        sectionList = new ArrayList<ServiceableLocation>();
                        sectionList.add(mPortData.get(i));
                        currentFirstLetter = currentItem.charAt(0) + "";
                    }
                    // The last item closes the open section, which the else branch never does for
                    // it; in the example above this adds "B" with one port.
                    if (i == mPortData.size() - 1) {
                        mPortListAdapter.addSection(currentFirstLetter, new ArrayAdapter<ServiceableLocation>(getContext(), R.layout.origins_listcell, R.id.label, sectionList));
                    	}
                }
            }
        setAdapter(mPortListAdapter);
        }
    
    
    private class PortSelectAdapter extends SeparatedListAdapter implements SectionIndexer {

        public PortSelectAdapter(Context context) {
            super(context);
        }
        
        @SuppressWarnings("unchecked")
        @Override 
        public View getView(int position, View convertView, ViewGroup parent) { 
            // Each section takes its item count plus one header position. With sections of 2 and 1
            // items, position 4 skips the first section (size 3) and becomes 1 in the second,
            // which is its item 0, while position 3 becomes 0 there, which is its header.
            int sectionnum = 0; 
            for (Object section : this.sections.keySet()) { 
                Adapter adapter = sections.get(section); 
                int size = adapter.getCount() + 1; 
                if (position == 0) return headers.getView(sectionnum, convertView, parent); 
                
                if (position < size) {
                	View view = null;
                	// A recycled view is reused as is for an item row, so it needs the label and
                	// country_label children.
                	if(convertView != null ){
                		view = convertView;
                	} else {
                		 view = LayoutInflater.from(parent.getContext()).inflate(R.layout.origins_listcell, parent, false);
                	}
                	ServiceableLocation currentAirportObject = (ServiceableLocation)adapter.getItem(position - 1);  
                	TextView airportNameTextField = (TextView)view.findViewById(R.id.label);
                	TextView countryNameTextField = (TextView)view.findViewById(R.id.country_label);
                                        
                    airportNameTextField.setText(currentAirportObject.getName());
                    // A code that AirportGroup gives a type for shows "All Destinations" instead
                    // of a country.
                    AirportGroup.Type type = AirportGroup.getType(currentAirportObject.getIataCode());
                    if (type != null) {
                        countryNameTextField.setText("All Destinations");
                    } else {
                        countryNameTextField.setText(currentAirportObject.getCountry());
                    }
                    return view;
                }
                
                else { 
                    position -= size; 
                    sectionnum++; 
                }
            } 
            // Positions past the last section return null.
            return null; 
        } 
        
        @Override
        public Object[] getSections() {
            // Returns null when indicies is null.
            return indicies != null ? indicies.toArray() : null;
        }
        
        @Override
        public int getPositionForSection(int section) {
            // Adds item count plus header for each earlier section, so the section after a 2-item
            // first section starts at 3.
            int position = 0;
            for (int i = 0; i < section; i++) {
                position += counts.get(i) + 1;
            }
            return position;
        }
        
        @Override
        public int getSectionForPosition(int position) {
            // Returns the first section whose running end passes position. With counts 2 and 1,
            // position 3 gives ends 3 then 5, so section 1; positions past the end fall back to 0.
            int index = 0;
            for (int i = 0; i < indicies.size(); i++) {
                index += counts.get(i) + 1;
                if (index > position) {
                    return i;
                }
            }
            return 0;
        }
    }    
}
