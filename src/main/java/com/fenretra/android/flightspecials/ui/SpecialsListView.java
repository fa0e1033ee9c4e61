/*
 * Builds and drives a pull-to-refresh expandable list of flight specials. displaySpecials groups
 * incoming specials by destination name into a sorted map, sorts each group by price, and hands
 * one entry per destination, keyed by its cheapest special, to the inner adapter that draws the
 * group rows and the child rows. Footers added in init hold the last-updated text, the currency
 * and surcharge disclaimers, a no-specials message, the sale and happy-hour terms, and links that
 * open terms pages or the mobile site through the activity. setActivity must be called before
 * setOrigin or any click, and it starts a background thread that fetches a JSON feed and posts the
 * first sale term to the UI through the shared handler. Group taps are intercepted so that opening
 * a group collapses the one already open.
 */
package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenretra.android.flightspecials.Sharing;
import com.fenretra.android.flightspecials.VirginSpecialsPagerActivity;
import com.fenretra.android.flightspecials.WebViewDialogActivity;
import com.fenretra.android.flightspecials.managedobjects.ServiceableLocation;
import com.fenretra.android.flightspecials.managedobjects.Special;
import com.fenretra.android.flightspecials.managedobjects.SpecialPriceComparator;
import com.fenretra.android.flightspecials.util.Currency;
import com.lannetia.android.lib.social.Sms;
import com.telmebex.flightspecials.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Designs the specials list view by creating header rows and changing a lot of styles for the header text
 */
public class SpecialsListView extends PullToRefreshExpandableListView implements View.OnClickListener {

    /**
     * Last updated format string
     */
    private static final String LAST_UPDATED_FORMAT = "Last updated %s at %s";

    /**
     * Takes one %s, the currency name returned by Currency.getCurrencyName in setOrigin.
     */
    private static final String FARE_PRICE_FORMAT = "Fare price shown in %s";

    /**
     * Built on FARE_PRICE_FORMAT, so it also takes exactly one %s argument, the currency name, as
     * formatted in setOrigin.
     */
    public static final String DISCLAIMER_FOOTER_FORMAT = FARE_PRICE_FORMAT + ".\nSeats are limited and may not be available at peak times or on all flights. See below for further terms and conditions.";

    /**
     * Takes the origin name and then the destination name; both start as a single space from init
     * until setOrigin and setDestination replace them.
     */
    private static final String NO_SPECIALS_FORMAT = "There are no specials currently available for flights from %s to %s. Please select an alternate route.";

    /**
     * Opened with ACTION_VIEW when the visit-mobile-site footer button is clicked.
     */
    public static final String VIRGIN_MOBILE_WEBSITE = "http://mobile.airline.example";

    /**
     * Each of the four terms URLs is passed to WebViewDialogActivity as its "url" extra by
     * onClick, one per link row in the links footer.
     */
    public static final String DOMESTIC_TERMS_URL = "https://mobile.airline.example/airline/info/flightspecials/terms.html?header=false&footer=false";

    public static final String INTERSHORT_TERMS_URL = "https://mobile.airline.example/airline/info/flightspecials/shorthaul.html?header=false&footer=false";

    public static final String INTERLONG_TERMS_URL = "https://mobile.airline.example/airline/info/flightspecials/longhaul.html?header=false&footer=false";

    public static final String TRANS_TASMAN_URL = "https://mobile.airline.example/airline/specials/terms/transtasman.html?header=false&footer=false";

    /**
     * Log tag for the diagnostic output in getTopChild and the book button.
     */
    private static final String TAG = SpecialsListView.class.getSimpleName();

    /**
     * Static, so every instance shares it; setLastUpdated sets its time zone before each use.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");

    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mma");

    /**
     * Text set into the footer views whenever their content is reset, in init, setOrigin(null) and
     * setLastUpdated(null).
     */
    private static final String EMPTY = new String();

    /**
     * activity
     */
    private VirginSpecialsPagerActivity activity;

    /**
     * Adapter
     */
    private SpecialObjectsExpandableListAdapter adapter;

    /**
     * Last updated text view
     */
    private TextView lastUpdated;

    /**
     * Last updated text view at bottom of list
     */
    private TextView lastUpdatedFooter;

    /**
     * disclaimer footer
     */
    private TextView disclaimerFooter;

    /**
     * Surcharge disclaimer in the disclaimer footer; setOrigin picks its string resource from the
     * origin's currency code.
     */
    private TextView surchargeDisclaimerTextView;

    /**
     * Sale disclaimer row, shown for any non-empty specials list and hidden otherwise; its inner
     * text view has a visibility of its own.
     */
    private LinearLayout saleFooterDisclaimer;

    /**
     * Holds the conditions of the first special with the sale marker, with the first character cut
     * off.
     */
    private TextView saleFooterDisclaimerTextView;

    /**
     * Happy-hour row; displaySpecials and the feed thread both set its visibility, so whichever
     * runs last decides what is shown.
     */
    private LinearLayout happyHourFooterDisclaimer;

    /**
     * Filled with the first sale term from the happy hour feed.
     */
    private TextView happyHourFooterTextView;

    /**
     * prices in text view
     */
    private TextView farePrice;

    /**
     * no specials footer and all its elements
     */
    private View noSpecialsFooter;

    /**
     * Only this inner view is toggled, while the no-specials footer stays attached: it is hidden
     * in init and setOrigin and shown when an empty list arrives.
     */
    private RelativeLayout noSpecialsInner;

    /**
     * Set from NO_SPECIALS_FORMAT with the current origin and destination names.
     */
    private TextView noSpecialsText;

    /**
     * footer
     */
    private View footer;

    /**
     * Origin name used only in the no-specials message.
     */
    private String currentOriginName;

    /**
     * Destination name used only in the no-specials message; set by setDestination.
     */
    private String currentDestinationName;

    public SpecialsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Filled with the default display's metrics in setActivity.
     */
    private DisplayMetrics metrics;

    /**
     * Specials grouped by destination name
     */
    private TreeMap<String, List<Special>> listMap;

    /**
     * Must be called before setOrigin or any click, since both use activity. The happy hour feed
     * is fetched on a thread of its own; its terms are shown through handler.
     */
    public void setActivity(VirginSpecialsPagerActivity activity) {
        this.activity = activity;

        // A null activity only clears the field: no metrics are read and no feed thread is
        // started.
        if (this.activity != null) {
            metrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The feed does network I/O, so it runs off the UI thread, and its result reaches the
            // views only through handler.post.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getHappyHourJsonFeed();
                }
            }).start();
        }
    }

    @Override
    protected void init() {
        super.init();

        
        // A TreeMap keeps destination names in natural String order, so the groups appear
        // alphabetically by destination.
        listMap = new TreeMap<String, List<Special>>();

        currentOriginName = " ";

        currentDestinationName = " ";

        // set default styling attributes
        setBackgroundColor(0xFF36424A);
        setFadingEdgeLength(0);



        // setting up footer texts
        lastUpdated = (TextView) findViewById(R.id.last_updated);
        lastUpdated.setText(EMPTY);



        farePrice = (TextView) findViewById(R.id.prices_in_currency);
        farePrice.setText(EMPTY);

        // Footers are appended in the order added, so the no-specials footer sits directly under
        // the rows, followed by the shadow and logo, last-updated, disclaimer and links footers.
        noSpecialsFooter = (View) inflate(getContext(), R.layout.no_specials_footer, null);

        addFooterView(noSpecialsFooter);


        noSpecialsInner = (RelativeLayout) findViewById(R.id.no_special_inner_view);
        noSpecialsInner.setVisibility(View.GONE);


        noSpecialsText = (TextView) findViewById(R.id.no_specials_text);


        // call the shadow and logo footer
        View shadowAndLogoFooterView = (View) inflate(getContext(), R.layout.specials_footer_shadow_and_logo, null);


        addFooterView(shadowAndLogoFooterView);


        // call the last updated footer
        View lastUpdatedFooterView = (View) inflate(getContext(), R.layout.specials_footer_last_updated, null);


        addFooterView(lastUpdatedFooterView);


        // call the disclaimer footer

        View disclaimerFooterView = (View) inflate(getContext(), R.layout.specials_footer_disclaimer, null);

        // These lookups go through the inflated footer view itself rather than through the list.
        surchargeDisclaimerTextView = (TextView) disclaimerFooterView.findViewById(R.id.footer_surcharge_disclaimer_textview);

        saleFooterDisclaimer = (LinearLayout) disclaimerFooterView.findViewById(R.id.sale_disclaimer_row);

        saleFooterDisclaimerTextView = (TextView) disclaimerFooterView.findViewById(R.id.sale_disclaimer_textview);

        happyHourFooterDisclaimer = (LinearLayout) disclaimerFooterView.findViewById(R.id.happyhour_disclaimer_row);

        happyHourFooterTextView = (TextView) disclaimerFooterView.findViewById(R.id.happyhour_disclaimer_textview);

        addFooterView(disclaimerFooterView);


        // call the link buttons footer

        View linksFooterView = (View) inflate(getContext(), R.layout.specials_footer_links, null);


        addFooterView(linksFooterView);


        lastUpdatedFooter = (TextView) findViewById(R.id.last_updated_footer);
        lastUpdatedFooter.setText(EMPTY);


        disclaimerFooter = (TextView) findViewById(R.id.disclaimer_footer);
        disclaimerFooter.setText(EMPTY);


        // add onClick listeners for the terms links and the mobile site button
        findViewById(R.id.australian_domestic_flights_layout).setOnClickListener(this);
        findViewById(R.id.international_long_haul_flights_layout).setOnClickListener(this);
        findViewById(R.id.international_short_haul_flights_layout).setOnClickListener(this);
        findViewById(R.id.trans_tasman_flights_layout).setOnClickListener(this);

        findViewById(R.id.visit_mobile_site).setOnClickListener(this);
        // Converts 72 dip to pixels for the device density; at density 2.0 this gives 144, and
        // displaySpecials uses -144 as the header padding after resetHeaderPosition.
        headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getContext().getResources().getDisplayMetrics());

    }

    /**
     * Redraws the refresh spinner every 500 ms while isRefreshing is true; once refreshing has
     * ended, the next run does nothing and schedules nothing more.
     */
    private Runnable invalidateSpinner = new Runnable() {

        @Override
        public void run() {
            if (isRefreshing()) {
                invalidateSpinner();

                handler.postDelayed(this, 500);

            }
        }
    };

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this view; the feed thread's view updates go through it.
     */
    private Handler handler = new Handler();

    /**
     * Each call posts the runnable once more, so repeated calls run several 500 ms loops side by
     * side until refreshing stops.
     */
    public void invalidateSpinnerAtRegularIntervals() {
        handler.post(invalidateSpinner);
    }

    /**
     * Returns null when the adapter is null or empty or the list is refreshing; otherwise it scans
     * child views from the first index past the headers, telling group rows apart by whether they
     * contain alert_button.
     */
    public View getTopChild() {
        View topChild = null;

        if (adapter == null) {
            Log.i(TAG, "adapter is NULL");
        }
        else
            if (adapter.isEmpty()) {
                Log.i(TAG, "adapter is EMPTY");
            }

        Log.i(TAG, "isRefreshing: " + isRefreshing());
        if (adapter != null && !adapter.isEmpty() && !isRefreshing()) {
                    
            Log.i(TAG, "childCount: " + getChildCount());
            Log.i(TAG, "numberOfHeaders: " + getHeaderViewsCount());
            // Child indexes below the header count are taken to be header rows and skipped.
            int topChildIndex = getHeaderViewsCount();

            topChild = getChildAt(topChildIndex);

            // walk down to the first group row (the one with an alert button)
            while (topChild != null && topChild.findViewById(R.id.alert_button) == null && topChildIndex < getLastVisiblePosition()) {
                topChildIndex++;

                topChild = getChildAt(topChildIndex);
            }
        }
        return topChild;
    }

    /**
     * Starts at half of the last visible position and walks upward: with a last visible position
     * of 9 it checks index 4, then 3, and so on, and it returns null once the index passes 0,
     * because getChildAt(-1) gives null.
     */
    public View getMiddleChild() {
        View middleChild = null;

        if (adapter != null && !adapter.isEmpty() && !isRefreshing()) {
            int middleChildIndex = getLastVisiblePosition() / 2;
            middleChild = getChildAt(middleChildIndex);

            // walk up to the nearest group row (the one with an alert button)
            while (middleChild != null && middleChild.findViewById(R.id.alert_button) == null && middleChildIndex >= 0) {
                middleChildIndex--;

                middleChild = getChildAt(middleChildIndex);
            }
        }
        return middleChild;
    }

    @Override
    public void onClick(View v) {
        // Every case uses activity, so setActivity must have set it; ids other than the five
        // listed are ignored.
        switch (v.getId()) {
            case R.id.visit_mobile_site:
                Intent mobileSite = new Intent(Intent.ACTION_VIEW, Uri.parse(VIRGIN_MOBILE_WEBSITE));
                activity.startActivity(mobileSite);
                break;
            case R.id.australian_domestic_flights_layout:
                Intent austTC = new Intent(activity, WebViewDialogActivity.class);
                austTC.putExtra("url", DOMESTIC_TERMS_URL);
                activity.startActivity(austTC);
                break;
            case R.id.international_short_haul_flights_layout:
                Intent interShort = new Intent(activity, WebViewDialogActivity.class);
                interShort.putExtra("url", INTERSHORT_TERMS_URL);
                activity.startActivity(interShort);
                break;
            case R.id.international_long_haul_flights_layout:
                Intent interLong = new Intent(activity, WebViewDialogActivity.class);
                interLong.putExtra("url", INTERLONG_TERMS_URL);
                activity.startActivity(interLong);
                break;
            case R.id.trans_tasman_flights_layout:
                Intent transShort = new Intent(activity, WebViewDialogActivity.class);
                transShort.putExtra("url", TRANS_TASMAN_URL);
                activity.startActivity(transShort);
                break;
        }
    }

    /**
     * @param dest
     *           destination
     */
    public void setDestination(ServiceableLocation dest) {
        // dest must not be null, since getName is called on it directly; the new name appears only
        // after the next displaySpecials that shows the no-specials message.
        currentDestinationName = dest.getName();
    }

    /**
     * A null origin blanks the currency texts but keeps currentOriginName and the surcharge text;
     * a non-null origin hides the no-specials message and needs activity to be set.
     */
    public void setOrigin(final ServiceableLocation origin) {
        if (origin == null) {
            farePrice.setText(EMPTY);
            disclaimerFooter.setText(EMPTY);
        }
        else {
            noSpecialsInner.setVisibility(View.GONE);
            currentOriginName = origin.getName();
            String currency = Currency.getCurrencyName(origin.getCountry());
            farePrice.setText(String.format(FARE_PRICE_FORMAT, currency));
            disclaimerFooter.setText(String.format(DISCLAIMER_FOOTER_FORMAT, currency));

            // pick the surcharge disclaimer matching the origin's currency
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	if (surchargeDisclaimerTextView != null && origin != null) {
	                	// equals is called on this code, so getCurrencyShortCode must not return
	                	// null for the origin's country.
	                	String countryCode = Currency.getCurrencyShortCode(origin.getCountry());
	                	if (countryCode.equals("IDR")) {
	                		surchargeDisclaimerTextView.setText(R.string.surcharge_disclaimer_IDR);	
	                	} else if (countryCode.equals("NZD")) {
	                		surchargeDisclaimerTextView.setText(R.string.surcharge_disclaimer_NZD);
	                	} else if (countryCode.equals("VUV")) {
	                		surchargeDisclaimerTextView.setText(R.string.surcharge_disclaimer_VUV);
	                	} else if (countryCode.equals("FJD")) {
	                		surchargeDisclaimerTextView.setText(R.string.surcharge_disclaimer_FJD);
	                	} else if (countryCode.equals("PGK")) {
	                		surchargeDisclaimerTextView.setText(R.string.surcharge_disclaimer_PGK);
	                	} else if (countryCode.equals("TOP")) {
	                		surchargeDisclaimerTextView.setText(R.string.surcharge_disclaimer_TOP);
	                	} else if (countryCode.equals("SBD")) {
	                		surchargeDisclaimerTextView.setText(R.string.surcharge_disclaimer_SBD);
	                	} else if (countryCode.equals("WST")) {
	                		surchargeDisclaimerTextView.setText(R.string.surcharge_disclaimer_WST);
	                	} else {
	                		surchargeDisclaimerTextView.setText(R.string.surcharge_disclaimer);
	                	}
	                    
	                    // Without LinkMovementMethod, links in the string resource would be drawn
	                    // but would not respond to taps.
	                    surchargeDisclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());
	                    surchargeDisclaimerTextView.setLinksClickable(true);
                	}
                }
            });
        }
    }

    /**
     * @param time
     *           set last update to this time, or clear it if time is null
     */
    public void setLastUpdated(Calendar time) {
        // A null time clears both the header label and the footer label.
        if (time == null) {
            lastUpdated.setText(EMPTY);
            lastUpdatedFooter.setText(EMPTY);
        }
        else {



            // The formats are static and shared, so each call first sets them to the Calendar's
            // own zone. "hh:mma" gives a 12-hour hour plus an AM/PM marker, e.g. "02:05PM".
            DATE_FORMAT.setTimeZone(time.getTimeZone());
            TIME_FORMAT.setTimeZone(time.getTimeZone());
            Date date = time.getTime();
            // The same text goes to the header label and the footer label, so both always match.
            String text = String.format(LAST_UPDATED_FORMAT, DATE_FORMAT.format(date), TIME_FORMAT.format(date));
            lastUpdated.setText(text);


            lastUpdatedFooter.setText(text);
        }
    }

    /**
     * Pixel height worked out in init from 72 dip.
     */
    private int headerHeight;

    /**
     * Set by resetHeaderPosition, used once by the next displaySpecials, and cleared by
     * setRefreshing, so a refresh that starts in between cancels a pending reset.
     */
    private boolean resetHeaderPadding = false;

    public void resetHeaderPosition() {
        resetHeaderPadding = true;
    }

    @Override
    public void setRefreshing() {
        super.setRefreshing();

        resetHeaderPadding = false;
    }

    /**
     * A null list clears the groups, hides the disclaimers and installs an empty adapter without
     * touching the no-specials message; an empty list shows that message; a non-empty list is
     * grouped, sorted and shown.
     */
    public void displaySpecials(ArrayList<Special> specialsData) {
        listMap.clear();
        
        List<Map.Entry<Special, List<Special>>> listObjects = new ArrayList<Map.Entry<Special, List<Special>>>();

        if (specialsData != null && specialsData.size() != 0) {
            // we have specials data
            setGroupIndicator(null);

            for (int i = 0; i < specialsData.size(); i++) {
                // Specials with no destination are dropped, and specials whose destinations share
                // a name join one group.
                if (specialsData.get(i).getDestination() != null) {
                    String currentDestination = specialsData.get(i).getDestination().getName();

                    if (listMap.containsKey(currentDestination)) {
                        List<Special> oldList = listMap.get(currentDestination);

                        oldList.add(specialsData.get(i));
                    }
                    else {
                        List<Special> newList = new ArrayList<Special>();
                        newList.add(specialsData.get(i));

                        listMap.put(currentDestination, newList);
                    }
                }
            }

            Iterator<Map.Entry<String, List<Special>>> it = listMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, List<Special>> pairs = it.next();
                List<Special> newList = pairs.getValue();

                // Sorted in place, so the child rows of each group appear in
                // SpecialPriceComparator order.
                Collections.sort(newList, new SpecialPriceComparator());



            }

            for (Map.Entry<String, List<Special>> entry : listMap.entrySet()) {
                // The entry's key is the cheapest special, drawn on the group row; its value is
                // the sorted list drawn as child rows.
                SpecialsEntry<Special, List<Special>> newEntry = new SpecialsEntry<Special, List<Special>>(getLowestPriceFromList(entry.getValue()), entry.getValue());
                listObjects.add(newEntry);
            }

            // The row is shown by the first special whose T&C label equals the happy hour text
            // exactly; each non-matching special before it hides the row, so it ends hidden when
            // none match.
            for (int i = 0; i < specialsData.size(); i++) {
                if (specialsData.get(i) != null) {
                    if (specialsData.get(i).getConditionsTandCApply().equals("Happy Hour - T&C's Apply*")) {
                        happyHourFooterDisclaimer.setVisibility(View.VISIBLE);

                        break;
                    }
                    else {
                        happyHourFooterDisclaimer.setVisibility(View.GONE);
                    }
                }

            }

            // Takes the first special with the sale T&C label and non-empty conditions;
            // substring(1) drops the first character, so conditions of length 6 show characters 1
            // to 5.
            for (int i = 0; i < specialsData.size(); i++) {
                if (specialsData.get(i) != null) {

                    if (specialsData.get(i).getConditionsTandCApply().equals("T&C's Apply^") && !specialsData.get(i).getConditions().equals("")) {
                        saleFooterDisclaimerTextView.setText(specialsData.get(i).getConditions().substring(1, specialsData.get(i).getConditions().length()));
                        saleFooterDisclaimerTextView.setVisibility(View.VISIBLE);

                        break;

                    }
                    else {
                        saleFooterDisclaimerTextView.setVisibility(View.GONE);

                    }
                }

            }
        }

        // Only an empty, non-null list shows the no-specials message, with the names last set by
        // setOrigin and setDestination.
        if (specialsData != null && specialsData.size() == 0) {
            // there are no specials, display the no specials footer with a helpful message
            noSpecialsInner.setVisibility(View.VISIBLE);

            noSpecialsText.setText(String.format(NO_SPECIALS_FORMAT, currentOriginName, currentDestinationName));

        }

        // disclaimers are only shown when there are specials
        if (specialsData != null && specialsData.size() > 0) {
            noSpecialsInner.setVisibility(View.GONE);

            saleFooterDisclaimer.setVisibility(View.VISIBLE);
            disclaimerFooter.setVisibility(View.VISIBLE);
        }
        else {

            saleFooterDisclaimer.setVisibility(View.GONE);
            disclaimerFooter.setVisibility(View.GONE);
        }



        // A new adapter on each call starts with selectedGroup at -1; its layouts are the closed
        // group row, the expanded group row and the child row.
        adapter = new SpecialObjectsExpandableListAdapter(getContext(), R.layout.specials_header_row, R.layout.specials_header_selected, R.layout.specials_special_row, listObjects);

        setAdapter(adapter);

        // With headerHeight at 144 px, the header padding becomes -144, moving the header up by
        // its full height once after resetHeaderPosition.
        if (resetHeaderPadding) {
            resetHeaderPadding = false;
            setHeaderPadding(-headerHeight);
        }


    }

    /**
     * Returns null for an empty list; because the test is a strict less-than, ties go to the
     * earliest, so prices 120, 99, 99 return the special at index 1.
     */
    private Special getLowestPriceFromList(List<Special> list) {
        Special lowestSpecial = null;

        if (list.size() == 1) {
            lowestSpecial = list.get(0);
        }
        else
            if (list.size() > 1) {
                lowestSpecial = list.get(0);
                for (int i = 1; i < list.size(); i++) {
                    if (list.get(i).getPrice() < lowestSpecial.getPrice()) {
                        lowestSpecial = list.get(i);
                    }
                }

                return lowestSpecial;
            }

        return lowestSpecial;
    }

    /**
     * @param priceView
     *           set the size of price view dynamically so that the text fits
     */
    private void formatPriceText(TextView priceView) {
        // The size comes from the raw digit count before grouping is added: 4 characters give 21
        // dip at scale 0.9, 5 or more give 19 dip at 0.8, and anything shorter gives 22 dip at
        // 0.9.
        CharSequence priceText = priceView.getText();

        if (priceText.length() == 4) {
            priceView.setTextScaleX(0.9f);

            priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
        }
        else
            if (priceText.length() >= 5) {
                priceView.setTextScaleX(0.8f);



                priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);

            }
            else {
                priceView.setTextScaleX(0.9f);



                priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            }

        // The text must parse as a number; "###,###,###" shows no decimals, so "1299" becomes
        // "1,299", and DecimalFormat's default half-even rounding turns "1299.5" into "1,300".
        if (priceView.getText() != null && priceView.getText().toString() != null) {
            DecimalFormat formatter = new DecimalFormat("###,###,###");

            priceView.setText(formatter.format(Double.valueOf(priceView.getText().toString())));
        }
    }

    public void onGroupExpand(int groupPosition) {

    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // Header and footer positions keep the default handling, since they map to no group.
        if (isHeaderOrFooterPosition(position)) {
            return super.performItemClick(view, position, id);
        }
        else {
            int adjustPosition = getFlatPositionForConnector(position);

            // selectedGroup is -1 when no group is expanded. When another group is open, its
            // children sit in the flat list, so a group tapped below it must have that child count
            // taken off. Example: 1 header, group 0 open with 3 children, so group 1 sits at flat
            // 5. Then adjustPosition is 4, position becomes 5 - 3 = 2, and expandGroup opens group
            // 2 - 1 = 1. A tap on a child row (a special of the open group) takes the default
            // handling.
            if (adapter.selectedGroup > -1 && adapter.selectedGroup != adjustPosition
                    && getPackedPositionType(getExpandableListPosition(position)) == PACKED_POSITION_TYPE_GROUP) {
                if (adjustPosition > adapter.selectedGroup) {
                    position -= adapter.getChildrenCount(adapter.selectedGroup);
                }

                // The old group is collapsed before the expand, so the position adjusted above
                // matches the list once the old children are gone.
                collapseGroup(adapter.selectedGroup);

                expandGroup(getFlatPositionForConnector(position));

                smoothScrollToPosition(position);

                // Returning here skips the super call, so the default expand and collapse toggle
                // does not also run on this tap.
                return false;
            }
            else {
                return super.performItemClick(view, position, id);
            }
        }
    }

    /**
     * The two-argument overload has an empty body, so calls to it do nothing in this list.
     */
    @Override
    public void smoothScrollToPosition(int position, int boundPosition) {

    }

    /**
     * The wrapped adapter counts header and footer rows too: with a count of 12 and 5 footers,
     * footers start at 7, so positions below the header count and positions 7 to 11 count as
     * header or footer.
     */
    private boolean isHeaderOrFooterPosition(int position) {
        int footerViewsStart = super.getAdapter().getCount() - getFooterViewsCount();
        return (position < getHeaderViewsCount() || position >= footerViewsStart);
    }

    /**
     * Removes the header rows from a list position: position 5 with one header gives 4.
     */
    private int getFlatPositionForConnector(int flatListPosition) {
        
        return flatListPosition - getHeaderViewsCount();
    }

    /**
     * Draws groups and children from the list of entries, and tracks which group is expanded and
     * which child row's share panel is open.
     */
    private class SpecialObjectsExpandableListAdapter extends AbstractExpandableListAdapter<Special, Special> {

        public SpecialObjectsExpandableListAdapter(Context context, int groupClosedView, int groupExpandedView, int childView, List<Map.Entry<Special, List<Special>>> objects) {
            super(context, groupClosedView, groupExpandedView, childView, objects);
        }

        /**
         * -1 means no group is expanded; it is set on expand and cleared only when that same group
         * collapses.
         */
        private int selectedGroup = -1;

        @Override
        public void onGroupCollapsed(int groupPosition) {
            if (groupPosition == selectedGroup) {
                selectedGroup = -1;
            }
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            selectedGroup = groupPosition;

            // Forgets the tracked share panel whenever a group expands.
            selectedHolder = null;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = convertView;

            // The tags are compared by reference, which matches here because equal string literals
            // are interned; a view whose tag shows the other state is inflated again from the
            // right layout, and a null view is inflated fresh.
            if (view == null || view.getTag() == (isExpanded ? "closed" : "open")) {
                
                view = LayoutInflater.from(parent.getContext()).inflate(isExpanded ? getGroupExpandedView() : getGroupClosedView(), parent, false);

                if (isExpanded) {
                    view.setTag("open");
                }
                else {
                    view.setTag("closed");
                }
            }

            // The key is the group's cheapest special, chosen by getLowestPriceFromList.
            final Special special = getObjects().get(groupPosition).getKey();

            // destination names
            TextViewPlus airportNameTextField = (TextViewPlus) view.findViewById(R.id.destination_name);
            TextView countryNameTextField = (TextView) view.findViewById(R.id.country_label);
            airportNameTextField.setText(special.getDestination().getName());

            countryNameTextField.setText(special.getDestination().getCountry());



            // Price and currency are filled only on the closed row; the expanded row shows just
            // the destination name, the country and the alert button.
            if (!isExpanded) {
                TextView priceTextField = (TextView) view.findViewById(R.id.price_label);
                priceTextField.setText("" + special.getPrice());
                formatPriceText(priceTextField);

                TextView currencySymbol = (TextView) view.findViewById(R.id.currency_symbol);
                currencySymbol.setText(Currency.getCurrencySymbol(special.getOrigin().getCountry()));

                ImageView happyHourIndicator = (ImageView) view.findViewById(R.id.happy_hour_inidicator);

            }


            // The listener is set again on every bind so that it points at this group's special;
            // it needs activity to be set.
            view.findViewById(R.id.alert_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.createNewAlert(special.getOrigin(), special.getDestination());
                }
            });

            view.findViewById(R.id.happy_hour_text).setVisibility(View.GONE);

            if (special != null && special.getDestination() != null && special.getDestination().getName() != null) {
                // Looks the group up by destination name, the same key used when grouping, and
                // shows the happy hour label if any of its specials has a category starting with
                // "Happy Hour".
                List<Special> groupSpecials = listMap.get(special.getDestination().getName());

                if (groupSpecials != null && groupSpecials.size() > 0) {
                    for (int i = 0; i < groupSpecials.size(); i++) {
                        Special groupSpecial = groupSpecials.get(i);

                        if (groupSpecial != null && groupSpecial.getCategory() != null && groupSpecial.getCategory().startsWith("Happy Hour")) {
                            view.findViewById(R.id.happy_hour_text).setVisibility(View.VISIBLE);

                            break;
                        }
                        else
                            view.findViewById(R.id.happy_hour_text).setVisibility(View.GONE);
                    }
                }
            }

            return view;
        }

        /**
         * Holder of the child row whose share panel is open; opening another panel closes this one
         * first, so at most one is tracked.
         */
        private Holder selectedHolder = null;

        private class Holder {
            TextView price;

            TextView currencySymbol;

            TextView travelDates;

            TextView saleDates;

            TextView cabinType;

            TextView journeyType;

            TextView conditions;

            TextView category;

            View bookButton;

            View sms;

            View email;

            View twitter;

            View facebook;
            
            SlidingPanel sharePanel;
        }

        /**
         * Each row's Holder is stored in its tag so that recycled rows skip the findViewById
         * lookups; a recycled row first has its share panel closed with setOpen(false, false).
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = convertView;
            final Holder holder;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.specials_special_row, null);

                holder = new Holder();

                holder.price = (TextView) view.findViewById(R.id.price_label);
                holder.currencySymbol = (TextView) view.findViewById(R.id.currency_symbol);
                holder.travelDates = (TextView) view.findViewById(R.id.to_from_label);
                holder.saleDates = (TextView) view.findViewById(R.id.booking_label);
                holder.cabinType = (TextView) view.findViewById(R.id.text_type_class);
                holder.journeyType = (TextView) view.findViewById(R.id.text_type_direction);
                holder.conditions = (TextView) view.findViewById(R.id.conditions);
                holder.category = (TextView) view.findViewById(R.id.msg_type_label);
                holder.bookButton = view.findViewById(R.id.book_button);
                holder.sharePanel = (SlidingPanel) view.findViewById(R.id.share_panel);
                holder.sms = view.findViewById(R.id.txt_button);
                holder.email = view.findViewById(R.id.email_button);
                holder.facebook = view.findViewById(R.id.facebook_button);
                holder.twitter = view.findViewById(R.id.twit_button);

                view.setTag(holder);
            }
            else {
                holder = (Holder) view.getTag();
                holder.sharePanel.setOpen(false, false);
            }



            final Special special = getObjects().get(groupPosition).getValue().get(childPosition);
            // The listener is replaced on every bind so that it refers to this row's special and
            // holder; a close untracks the holder only if it is the tracked one.
            holder.sharePanel.setOnPanelListener(new SlidingPanel.OnPanelListener(){

                @Override
                public void onPanelClosed(SlidingPanel panel) {
                    special.setSharePanelOpened(false);
                    if (selectedHolder == holder) {
                        selectedHolder = null;
                    }
                    panel.showShare();
                }

                @Override
                public void onPanelOpened(SlidingPanel panel) {
                    special.setSharePanelOpened(true);
                    if (selectedHolder != null) {
                        selectedHolder.sharePanel.setOpen(false, true);
                    }
                    selectedHolder = holder;
                    panel.showClose();
                }

                @Override
                public void onPanelStartToOpen(
                        SlidingPanel panel) {
                    
                }});

            // Same size and digit grouping as the price on the closed group row.
            holder.price.setText(String.valueOf(special.getPrice()));
            formatPriceText(holder.price);

            holder.currencySymbol.setText(Currency.getCurrencySymbol(special.getOrigin().getCountry()));

            holder.travelDates.setText(special.getTravelDates());

            holder.saleDates.setText(special.getBookDates());



            // Empty strings hide the optional labels; cabin, journey type and category must not be
            // null, since length is called on them.
            if (holder.saleDates.getText().length() == 0) {
                holder.saleDates.setVisibility(View.GONE);
            }
            else {
                holder.saleDates.setVisibility(View.VISIBLE);
            }

            holder.cabinType.setText(special.getCabinOfService());
            holder.cabinType.setVisibility(special.getCabinOfService().length() == 0 ? View.GONE : View.VISIBLE);

            holder.journeyType.setText(special.getJourneyType());
            holder.journeyType.setVisibility(special.getJourneyType().length() == 0 ? View.GONE : View.VISIBLE);
            
            // The text comes from the T&C label, while the visibility depends on the category, a
            // separate field.
            holder.category.setText(special.getConditionsTandCApply());
            holder.category.setVisibility(special.getCategory().length() == 0 ? TextView.GONE : TextView.VISIBLE);

            holder.bookButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "Booking url " + special.getBookingUrl());
                    // The flag is set on the activity before the booking URL is launched.
                    activity.launchedBySpecial = true;
                    activity.launchBookingUrl(special.getBookingUrl());
                }
            });

            holder.sms.setVisibility(View.GONE);
            holder.sms.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Sms.sendSms(activity, special.getSmsMessage());
                }
            });

            holder.email.setVisibility(View.GONE);
            holder.email.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Sharing.Email.send(activity, special);
                }
            });

            holder.facebook.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Sharing.Facebook.post(activity, null, special.getFacebookMessage(), special.getBookingUrl(), special.getUrlName());
                }
            });

            holder.twitter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Sharing.Twitter.post(activity, special.getTwitterMessage());
                }
            });

            return view;
        }
    }

    
    /**
     * Runs on the thread started by setActivity; it reads sale_event.sale_terms and posts only the
     * first term to the UI thread, where setTextSize(12) means 12 sp. Any failure in the network
     * or the JSON is printed and dropped, so the row keeps its last visibility.
     */
    public void getHappyHourJsonFeed() {
        try {
            URL url;
            // live feed for the production base URL, test feed otherwise
            if ("https://mobile.airline.example/bestfares".equals("https://mobile.airline.example/bestfares"))
                url = new URL("http://happyhour.airline.example/sales.json");
            else
                url = new URL("http://hh-test.vendor.example/sales.json");


            // The finally block disconnects the connection even when reading or parsing throws.
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                if (in != null) {

                    String responseString = convertStreamToString(in);
                    if (responseString != null) {


                        JSONObject obj = new JSONObject(responseString);

                        if (obj.has("sale_event")) {


                            JSONObject saleEventObj = obj.getJSONObject("sale_event");
                            if (saleEventObj.has("sale_terms")) {


                                JSONArray saleTerms = saleEventObj.getJSONArray("sale_terms");
                                if (saleTerms != null) {

                                    for (int i = 0; i < saleTerms.length(); i++) {
                                        
                                        byte[] bytesArray = saleTerms.get(i).toString().getBytes();
                                        String text = new String(bytesArray ,"UTF-8");
                                        // Html.fromHtml removes the markup, so "<b>Sale</b> ends"
                                        // becomes "Sale ends".
                                        text = Html.fromHtml(text).toString();
                                        text = text.trim();
                                        // A single pass halves each run of doubled spaces, so four
                                        // spaces become two, not one.
                                        text = text.replaceAll("  ", " ");
                                        final String terms = text.trim();
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                happyHourFooterTextView.setText(terms);
                                                happyHourFooterTextView.setTextSize(12);
                                                happyHourFooterDisclaimer.setVisibility(View.VISIBLE);
                                            }
                                        });
                                        // The break stops after the first term, so any later terms
                                        // in the array are ignored.
                                        break;

                                    }
                                }
                            }
                        }
                    }
                }

            }
            finally {
                urlConnection.disconnect();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the lines with no separators between them, so the lines {"a": and 1} become {"a":1};
     * an empty stream gives an empty string, never null.
     */
    private static String convertStreamToString(InputStream inputStream) throws IOException {

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

        String inputLine = "";

        String result = "";



        while ((inputLine = bufferedReader.readLine()) != null) {



            result += inputLine;

        }

        inputStream.close();



        return result;

    }

}
