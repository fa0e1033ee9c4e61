/*
 * Shows ports as an alphabetical list split into first-letter sections, each led by a header row,
 * and hands a tapped port to a delegate together with the current origin-or-destination mode.
 * displayPortData sorts the given ports, groups each run sharing a first letter (ignoring case)
 * into an ArrayAdapter section of a PortSelectAdapter, and installs that adapter. The inner
 * adapter draws each port row and, as a SectionIndexer, maps section labels to list positions for
 * the custom fast scroller built in onCreateFastScroller. Because a new fast scroller is created
 * for each new adapter, the previous scroller's size is carried over to its replacement.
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
import android.widget.CustomisableFastScroller;
import android.widget.CustomisableListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fenretra.android.flightspecials.managedobjects.AirportGroup;
import com.fenretra.android.flightspecials.managedobjects.PortNameComparator;
import com.fenretra.android.flightspecials.managedobjects.ServiceableLocation;
import com.fenretra.android.flightspecials.ui.font.FontHelper;
import com.telmebex.flightspecials.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Used on pre-Honeycomb devices. View class to display a sectioned list of ports.
 * 
 */
public class PortSelectionListViewPreHoneycomb extends CustomisableListView implements AdapterView.OnItemClickListener, PortSelectionView {

    private final static String TAG = PortSelectionListViewPreHoneycomb.class.getSimpleName();

    /**
     * Rebuilt on every displayPortData call; its positions count one header row per section plus
     * the port rows.
     */
    private PortSelectAdapter mPortListAdapter;

    /**
     * Receives port taps; onItemClick stays silent until both this and mode have been set.
     */
    private PortSelectionDelegate delegate;

    private PortSelectionMode mode;

    /**
     * The list last passed to displayPortData; it is the caller's own list and gets sorted in
     * place.
     */
    private List<? extends ServiceableLocation> mPortData;

    /**
     * Scroller created for the previous adapter, kept so its measured size can be handed to the
     * next one.
     */
    private CustomisableFastScroller lastScroller;

    /**
     * -1 means no earlier scroller has been measured yet, so onSizeChanged is skipped on the first
     * display.
     */
    private int lastScrollerW = -1;
    private int lastScrollerH = -1;

    public PortSelectionListViewPreHoneycomb(Context context) {
        super(context);
    }

    /***
     * Registers this view as its own item click listener, sets the list selector and enables fast scrolling.
     */
    public PortSelectionListViewPreHoneycomb(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOnItemClickListener(this);
        setSelector (R.drawable.airport_list_selector);
        setFastScrollEnabled(true);
    }

    public PortSelectionListViewPreHoneycomb(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public CustomisableFastScroller onCreateFastScroller(Context context) {
        // over-ridden to create our own fast scroller
        return new FastScrollerPreHoneycomb( getContext(), this);
    }


    @Override
    public void setDelegate(PortSelectionDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void setMode(PortSelectionMode mode) {
        this.mode = mode;
    }

    /**
     * The cast assumes a port row: a header row's item is its section name string, and
     * SeparatedListAdapter.isEnabled reports header rows as disabled.
     */
    @Override
    public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
        if (delegate != null && mode != null) {
            delegate.portSelected((ServiceableLocation) list.getItemAtPosition(pos), mode);
        }
    }

    @Override
    public void displayPortData(List<? extends ServiceableLocation> data) {
        mPortData = data;
        mPortListAdapter = new PortSelectAdapter(getContext());

        // Record the outgoing scroller's size before fast scrolling is switched off.
        if (lastScroller != null) {
            lastScrollerW = lastScroller.getWidth();
            lastScrollerH = lastScroller.getHeight();
        }
        // Switching fast scrolling off here and back on after setAdapter gives the list a new
        // scroller built against the new adapter's sections.
        setFastScrollEnabled(false);

        // With null or empty data no section is added, and an empty adapter is installed.
        if (data != null && data.size() > 0) {
            // Sorting first lets one pass group names by their leading character; every name must
            // be non-empty because charAt(0) is read.
            Collections.sort(mPortData, new PortNameComparator());

            // The section key is the first character of the run's first name, so its case is kept
            // as written.
            String currentFirstLetter = mPortData.get(0).getName().charAt(0) + "";
            String currentItem;
            List<ServiceableLocation> sectionList = new ArrayList<ServiceableLocation>();
            // Example: sorted names Adelaide, Alice Springs, Brisbane build a run "A" of two
            // ports; Brisbane closes it and starts run "B", which the last-index check adds on the
            // final pass.
            for (int i = 0; i < mPortData.size(); i++)
            {
                currentItem = mPortData.get(i).getName();
                //When we find a location that starts with a different letter
                if (!currentFirstLetter.equalsIgnoreCase(currentItem.charAt(0) + ""))
                {
                    // The finished run is added before sectionList is replaced, so each
                    // ArrayAdapter keeps its own list.
                    mPortListAdapter.addSection(currentFirstLetter, new ArrayAdapter<ServiceableLocation>(
                            getContext(), R.layout.origins_listcell, R.id.label, sectionList));
                    sectionList = new ArrayList<ServiceableLocation>();
                    sectionList.add(mPortData.get(i));
                    currentFirstLetter = currentItem.charAt(0) + "";
                } else
                {
                    sectionList.add(mPortData.get(i));
                }
                // The last port closes the open run; with a single port this adds one section
                // holding one port.
                if (i == mPortData.size() - 1)
                {
                    mPortListAdapter.addSection(currentFirstLetter, new ArrayAdapter<ServiceableLocation>(
                            getContext(), R.layout.origins_listcell, R.id.label, sectionList));
                }
            }
        }

        setAdapter(mPortListAdapter);
        setFastScrollEnabled(true);

        // fastScroller is the inherited field holding the scroller created when fast scrolling was
        // re-enabled.
        lastScroller = fastScroller;

        //Check if the width & height were set before the new scroller had been created (first time the list is shown, for example).
        // If so, set them now.
        if (lastScrollerW != -1 && lastScrollerH != -1) {
            lastScroller.onSizeChanged(lastScrollerW, lastScrollerH, 0, 0);
        }

    }

    /**
     * Draws port rows in its own layout and serves as the SectionIndexer for fast scrolling, using
     * the indicies and counts kept by SeparatedListAdapter.
     */
    private class PortSelectAdapter extends SeparatedListAdapter implements SectionIndexer
    {

        public PortSelectAdapter(Context context) {
            super(context);
        }

        /**
         * Walks the sections in insertion order, taking count + 1 rows off position for each until
         * it lands in one. Example: sections A with 2 ports and B with 1 give rows 0 header A, 1-2
         * A's ports, 3 header B, 4 B's port; position 4 minus A's 3 rows is 1, so B's item 0 is
         * drawn. A position past the end returns null.
         */
        public View getView( int position, View convertView, ViewGroup parent )
        {
            View v = null;
            int sectionnum = 0;
            for (Object section : this.sections.keySet()) {
                Adapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;

                // Row 0 of a section is its header, drawn by the headers adapter at this section's
                // index.
                if (position == 0)
                {
                    v = headers.getView( sectionnum, convertView, parent );
                    break;
                } else if (position < size)
                {
                    if( convertView != null )
                        v = convertView;
                    else
                        v = (View) LayoutInflater.from(parent.getContext()).inflate( R.layout.origins_listcell, parent, false );

                    // position - 1 skips the header row within this section.
                    ServiceableLocation currentAirportObject = (ServiceableLocation) adapter.getItem( position - 1 );
                    TextView airportNameTextField = (TextView) v.findViewById(R.id.label);
                    TextView airportNameTextField2 = (TextView) v.findViewById(R.id.label2);
                    TextView countryNameTextField = (TextView) v.findViewById(R.id.country_label);

                    // Long names are shown in the second name field and the first one is hidden;
                    // short names use the first field and hide the second.
                    if (currentAirportObject.getName().length() >= 20) {

                        // for a long name, we want to make the second line visible.
                        airportNameTextField2.setText(currentAirportObject.getName());
                        airportNameTextField2.setVisibility(android.view.View.VISIBLE);
                        // and the first line hidden.
                        airportNameTextField.setVisibility(android.view.View.GONE);

                    } else {

                        // for a short name, we want the first line visible...
                        airportNameTextField.setVisibility(android.view.View.VISIBLE);
                        airportNameTextField.setText(currentAirportObject.getName());
                        // the second line needs to be hidden
                        airportNameTextField2.setVisibility(android.view.View.GONE);
                    }

                    // groups get a fixed country text and bold fonts
                    AirportGroup.Type type = AirportGroup.getType(currentAirportObject.getIataCode());
                    // A non-null type means the IATA code names an airport group rather than a
                    // single port.
                    if( type != null ) {

                        countryNameTextField.setText("All Destinations");

                        // all fields should be bold for the group
                        FontHelper.apply(countryNameTextField, FontHelper.Font.BOLD );
                        FontHelper.apply(airportNameTextField, FontHelper.Font.BOLD );
                        FontHelper.apply(airportNameTextField2, FontHelper.Font.BOLD );

                    }   else {

                        countryNameTextField.setText(currentAirportObject.getCountry());

                        // Fonts are set in both branches because a reused convertView may still
                        // carry the bold font of a group row.
                        FontHelper.apply(countryNameTextField, FontHelper.Font.BOOK );
                        // the name fields can be BOOK.
                        FontHelper.apply(airportNameTextField, FontHelper.Font.BOOK );
                        FontHelper.apply(airportNameTextField2, FontHelper.Font.BOOK );
                    }

                    break;
                } else
                {
                    position -= size;
                }
                sectionnum++;
            }
            return v;
        }

        /**
         * Section labels are the two-letter strings built in addSection, such as "Aa".
         */
        @Override
        public Object[] getSections() {
            return indicies != null ? indicies.toArray() : null;
        }

        @Override
        public int getPositionForSection(int section) {
            int position = 0;
            for (int i = 0; i < section; i++)
            {
                position += counts.get( i ) + 1;
            }
            return position;
        }

        /**
         * Returns the first section whose running row total exceeds position; with A holding 2 and
         * B 1, position 3 gives section 1, since 3 is not above 3 but 5 is. Positions past the end
         * fall back to section 0.
         */
        @Override
        public int getSectionForPosition(int position) {
            int count = 0;
            for (int i = 0; i < indicies.size(); i++)
            {
                count += counts.get( i ) + 1;
                if (count > position)
                    return i;
            }
            return 0;
        }
    }

}
