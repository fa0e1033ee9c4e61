/*
 * Shows a pull-to-refresh list of flight specials, one row per Special, with a no-specials panel,
 * a disclaimer and terms links in footers beneath the rows. init builds the header text, footers,
 * click listeners and adapter. setActivity must then supply the hosting activity, which the footer
 * clicks and each row's book and share buttons use. displaySpecials swaps in the list that the
 * inner adapter reads and refreshes it, while setLastUpdated writes one timestamp to both header
 * and footer. Each row keeps its share panel state on its Special, and the adapter tracks the one
 * row whose panel is open so that opening another closes it.
 */
package com.fenretra.android.flightspecials.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenretra.android.flightspecials.Sharing;
import com.fenretra.android.flightspecials.VirginSpecialsPagerActivity;
import com.fenretra.android.flightspecials.WebViewDialogActivity;
import com.fenretra.android.flightspecials.managedobjects.Special;
import com.fenretra.android.flightspecials.util.Currency;
import com.lannetia.android.lib.social.Sms;
import com.telmebex.flightspecials.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HappyHourListView extends PullToRefreshListView implements View.OnClickListener {
    private static final String TAG = HappyHourListView.class.getSimpleName();
    
    /**
     * Shared static formatters; setLastUpdated resets their time zone on each call before
     * formatting.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * A 12-hour hour followed by the AM/PM marker, so 14:05 renders as "02:05PM".
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mma");
    /**
     * Used to blank the last-updated labels until a time is known.
     */
    private static final String EMPTY = new String();
    
    private static final String ORIGIN_DESTINATION_DESCRIPTION_FORMAT = "%s - %s";
   
    private static final String LAST_UPDATED_FORMAT = "Last updated %s at %s";
    private static final String FARE_PRICE_FORMAT = "Fare price shown in %s";
    /**
     * Takes the currency name; init passes the same Australian Dollars text as the header's fare
     * price line.
     */
    private static final String DISCLAIMER_FOOTER_FORMAT = 
            "Fare price shown in %s.\n" +
            "Seats are limited and may not be available at peak times or on all " +
            "flights. See below for further terms and conditions.";
    
    public static final String VIRGIN_MOBILE_WEBSITE = "http://mobile.airline.example";
    
    /**
     * onClick opens each terms URL in WebViewDialogActivity through the "url" extra, while the
     * mobile site constant above goes to whatever app handles ACTION_VIEW.
     */
    public static final String DOMESTIC_TERMS_URL = "https://mobile.airline.example/airline/info/flightspecials/terms.html?header=false&footer=false";
    public static final String INTERLONG_TERMS_URL = "https://mobile.airline.example/airline/info/flightspecials/longhaul.html?header=false&footer=false";
    public static final String INTERSHORT_TERMS_URL = "https://mobile.airline.example/airline/info/flightspecials/shorthaul.html?header=false&footer=false";
    public static final String TRANS_TASMAN_URL = "https://mobile.airline.example/airline/specials/terms/transtasman.html?header=false&footer=false";

    /**
     * Null until setActivity is called; onClick and every row's book and share listeners
     * dereference it, so it must be set before the user can tap.
     */
    private VirginSpecialsPagerActivity activity;    
    private HappyHourListAdapter adapter;
    private TextView lastUpdated;
    private View footer;
    private View noSpecialsFooter;
    private TextView lastUpdatedFooter;
    private TextView noSpecialsText;
    private RelativeLayout noSpecialsInner;
    /**
     * The list the adapter reads: the caller's list from displaySpecials, not a copy, where null
     * means no rows.
     */
    private List<Special> specials;    
    private DisplayMetrics metrics;

    private static final String NO_SPECIALS_MESSAGE = "There a no Happy Hours Specials currently available. Please try again later.";
    
    public HappyHourListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setActivity(VirginSpecialsPagerActivity activity) {
        this.activity = activity;
        
        // Fills metrics with the default display's measurements; a null activity leaves metrics as
        // it was.
        if (this.activity != null) {
            metrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
    }
    
    /**
     * Initialise all views, set text for headers/footers etc etc
     */
    @Override
    protected void init() {
        super.init();
        setLockScrollWhileRefreshing(true);
        
        //remove faded ends when scrolling the listview
        setFadingEdgeLength(0);
        
        //Set the header and footer for the listview
        lastUpdated = (TextView) findViewById(R.id.last_updated);
        // Stays blank until setLastUpdated supplies a time.
        lastUpdated.setText(EMPTY);
        
        TextView farePrice = (TextView) findViewById(R.id.prices_in_currency);
        farePrice.setText(String.format(FARE_PRICE_FORMAT, "Australian Dollars ($)"));
        
        footer = inflate(getContext(), R.layout.specials_footer, null);       
        
        /**
         * Inflate the No specials view and all of it's UI implements
         */
        noSpecialsFooter = inflate(getContext(), R.layout.no_specials_footer, null);
        
         // Add the Special footers to the listview
        addFooterView(noSpecialsFooter);
        // Both footers are added before setAdapter below, which ListView on older Android releases
        // requires; they show in the order added, so the no-specials footer sits directly under
        // the rows.
        addFooterView(footer);
        
        //Get the No Specials Inner view and it's text field
        noSpecialsInner = (RelativeLayout) findViewById(R.id.no_special_inner_view);
        // Hidden until displaySpecials receives an empty list, and hidden again by setRefreshing.
        noSpecialsInner.setVisibility(GONE);       
        
        //Set the text for the noSpecials message
        noSpecialsText = (TextView) findViewById(R.id.no_specials_text);  
        noSpecialsText.setText(NO_SPECIALS_MESSAGE);
        
        lastUpdatedFooter = (TextView) findViewById(R.id.last_updated_footer);
        lastUpdatedFooter.setText(EMPTY);
        
        TextView disclaimerFooter = (TextView) findViewById(R.id.disclaimer_footer);
        disclaimerFooter.setText(String.format(DISCLAIMER_FOOTER_FORMAT, "Australian Dollars ($)"));
        
        //Adding in the event listeners for the footer
        findViewById(R.id.australian_domestic_flights_layout).setOnClickListener(this);
        // All five footer targets share this view as their listener; onClick tells them apart by
        // view id.
        findViewById(R.id.international_long_haul_flights_layout).setOnClickListener(this);
        findViewById(R.id.international_short_haul_flights_layout).setOnClickListener(this);
        findViewById(R.id.trans_tasman_flights_layout).setOnClickListener(this);
        findViewById(R.id.visit_mobile_site).setOnClickListener(this);
        
        //Set up the adapter
        adapter = new HappyHourListAdapter();
        // getCount returns 0 while specials is null, so the list starts with no rows.
        setAdapter(adapter);
    }
    
    @Override
    public void onClick(View v) {
        // Needs activity to be non-null. The mobile site leaves the app via ACTION_VIEW, while the
        // four terms rows open WebViewDialogActivity with the page in the "url" extra; any other
        // id is ignored.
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
                
            case R.id.trans_tasman_flights_layout:
                Intent transShort = new Intent(activity, WebViewDialogActivity.class);
                transShort.putExtra("url", TRANS_TASMAN_URL);
                activity.startActivity(transShort);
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
        }
    }
    
    
    @Override
    public void setRefreshing() {
        // Hides the no-specials panel during a refresh; it only shows again if the next
        // displaySpecials call gets an empty list.
        super.setRefreshing();
        noSpecialsInner.setVisibility(GONE);
    }
    
    public void setLastUpdated(Calendar time) {
        // A null time blanks both labels.
        if (time == null) {
            lastUpdated.setText(EMPTY);
            lastUpdatedFooter.setText(EMPTY);
        } else {
            // The shared formatters take the calendar's zone, so the text shows the calendar's
            // wall-clock time rather than the device zone's.
            DATE_FORMAT.setTimeZone(time.getTimeZone());
            TIME_FORMAT.setTimeZone(time.getTimeZone());
            Date date = time.getTime();
            String text = String.format(LAST_UPDATED_FORMAT, DATE_FORMAT.format(date), TIME_FORMAT.format(date));
            lastUpdated.setText(text);
            lastUpdatedFooter.setText(text);
        }
    }
    
    /**
     * When loading the data then check to see if there are any specials and if not then show 
     * the no specials message.
     * @param happyHourdata the specials to show
     */
    public void displaySpecials(ArrayList<Special> happyHourdata) {    
        specials = happyHourdata;
        // A null list leaves the panel as it is and shows no rows, and a non-empty list does not
        // hide a panel that is already showing.
        if(specials != null && specials.size() == 0){
            noSpecialsInner.setVisibility(VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Builds one row per Special from the outer specials list. Row views are recycled, so getView
     * resets every text, visibility and listener for the Special now at that position.
     */
    private class HappyHourListAdapter extends BaseAdapter {
        /**
         * Holder of the row whose share panel is open, or null; this single field is what lets
         * opening one panel close the previously open one.
         */
        private Holder selectedHolder = null;

        @Override
        public int getCount() {
            return specials == null ? 0 : specials.size();
        }

        @Override
        public Object getItem(int position) {
            // Throws for a position outside the list, as List.get does.
            return specials == null ? null : specials.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids do not follow a Special when the data
            // changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
          
            /**
             * Check the view and if null then inflate it and initialise the UI implements
             */
            if (convertView == null) {
                // On first use of a row, inflate it and cache its child views in a Holder stored
                // as the view's tag, so that recycled rows skip the lookups.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.happy_hour_row, null);

                holder = new Holder();
                    
                holder.description = (TextView) convertView.findViewById(R.id.origin_destination_description);
                holder.price = (TextView) convertView.findViewById(R.id.price_label);
                holder.currencySymbol = (TextView) convertView.findViewById(R.id.currency_symbol);
                holder.travelDates = (TextView) convertView.findViewById(R.id.to_from_label);
                holder.cabinType = (TextView) convertView.findViewById(R.id.text_type_class);
                holder.journeyType = (TextView) convertView.findViewById(R.id.text_type_direction);
                holder.conditions = (TextView) convertView.findViewById(R.id.conditions);
                holder.category = (TextView) convertView.findViewById(R.id.msg_type_label);
                holder.bookButton = convertView.findViewById(R.id.book_button);
                
                holder.sharePanel = (SlidingPanel) convertView.findViewById(R.id.share_panel);                
                holder.sms = convertView.findViewById(R.id.txt_button);
                holder.email = convertView.findViewById(R.id.email_button);
                holder.facebook = convertView.findViewById(R.id.facebook_button);
                holder.twitter = convertView.findViewById(R.id.twit_button);
                
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // specials is non-null here, since getView is only called for positions below
            // getCount.
            final Special special = specials.get(position);            
            // This is required as the recycled view may have an old listener, 
            // and the out of scope variables (row) will lead to unexpected 
            // behaviour when clicked.
            holder.sharePanel.setOnPanelListener(null);
            // Restores the panel from the state stored on the Special, because the recycled row
            // may last have shown a different Special.
            if(!special.sharePanelOpened) {                	
            	holder.sharePanel.setOpen(false, false);
            }
            else
            {
            	holder.sharePanel.setOpen(true, false);
            }

            // Final copy so the listeners below can compare the selection against this row's
            // holder.
            final Holder rowHolder = holder;
            
            holder.sharePanel.setOpen(special.getSharePanelOpened(), false);
            // The selection follows the restored state, so a row that showed the selected
            // special does not close its own panel when next opened.
            if (special.getSharePanelOpened()) {
                selectedHolder = rowHolder;
            } else if (selectedHolder == rowHolder) {
                // A recycled row whose panel is now closed stops being the selected one.
                selectedHolder = null;
            }
            holder.sharePanel.setOnPanelListener(new SlidingPanel.OnPanelListener() {

                @Override
                public void onPanelOpened(SlidingPanel panel) {
                    // Records the open state on the Special so rebinding restores it, closes the
                    // previously open row's panel, and then marks this row as the open one.
                    special.setSharePanelOpened(true);
                    if (selectedHolder != null) {
                        selectedHolder.sharePanel.setOpen(false, true);
                    }
                    selectedHolder = rowHolder;                                         
                    panel.showClose(); 
                }

                @Override
                public void onPanelStartToOpen(SlidingPanel panel) {
                }

                @Override
                public void onPanelClosed(SlidingPanel panel) {
                	 // Clears the stored state, and clears the selection only if this row held it,
                	 // so closing another row leaves the open row tracked.
                	 special.setSharePanelOpened(false);
                    if (selectedHolder == rowHolder) {
                        selectedHolder = null;
                    }
                    panel.showShare();
                }
            });

            //Set the description 
            String description = String.format(ORIGIN_DESTINATION_DESCRIPTION_FORMAT, 
            		special.getOrigin().getName(), 
            		special.getDestination().getName());
            // getOrigin and getDestination must be non-null; their names fill the two slots of the
            // description format.
            holder.description.setText(description);
          
            //Set the price of the special            
            holder.price.setText(String.valueOf(special.getPrice()));
            // Sizes the price text just set and groups its digits; the text must parse as a
            // number.
            formatPriceText(holder.price);
            
            //set the currency symbol
            holder.currencySymbol.setText(Currency.getCurrencySymbol(special.getOrigin().getCountry()));

            //Set the travel dates
            holder.travelDates.setText(special.getTravelDates());

            holder.cabinType.setText(special.getCabinOfService());
            // Each of these four fields is hidden when empty. The getters must return non-null,
            // since length() is called on each result.
            holder.cabinType.setVisibility(special.getCabinOfService().length() == 0 ? GONE : VISIBLE);
            holder.journeyType.setText(special.getJourneyType());
            holder.journeyType.setVisibility(special.getJourneyType().length() == 0 ? GONE : VISIBLE);
            holder.category.setText(special.getCategory());
            holder.category.setVisibility(special.getCategory().length() == 0 ? GONE : VISIBLE);
            
            holder.conditions.setText(special.getConditions());
            holder.conditions.setVisibility(special.getConditions().length() == 0 ? GONE : VISIBLE);
            
            // Listeners are set again on every bind so that a recycled row acts on its current
            // Special.
            holder.bookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.launchBookingUrl(special.getBookingUrl());
                }
            });
            
            holder.sms.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Sms.sendSms(activity, special.getSmsMessage());
                }
            });
            
            holder.email.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Sharing.Email.send(activity, special);
                }
            });

            holder.facebook.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Sharing.Facebook.post(activity, null,
                    		special.getFacebookMessage(), 
                    		special.getBookingUrl(), 
                    		special.getUrlName());
                }
            });

            holder.twitter.setOnClickListener(new OnClickListener() {                
                @Override
                public void onClick(View v) {
                    Sharing.Twitter.post(activity, special.getTwitterMessage());
                }
            });

            return convertView;
        }
    }
    
    /**
     * Picks a text size and horizontal scale from the length of the raw price text, then rewrites
     * the text with thousands grouping.
     */
    private void formatPriceText(TextView priceView){
    	//Size the price label by the number of digits in the price
        CharSequence priceText = priceView.getText();
        
        // Four or more digits get a narrower scale. For example, "1299" gets 0.9 at 21dip and
        // becomes "1,299", while "12999" gets 0.8 at 19dip and becomes "12,999". Three digits or
        // fewer get 0.9 at 22dip.
        if(priceText.length() == 4){
        	priceView.setTextScaleX(0.9f);
            priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,21);           
        } else if(priceText.length() >= 5){
        	priceView.setTextScaleX(0.8f);
            priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,19);            
        }else {
        	priceView.setTextScaleX(0.9f);
            priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);            
        }
        //Group the digits of the price in thousands
        if(priceView != null && priceView.getText() != null){
        	// Grouping runs after sizing, so the commas never count toward the length.
        	// Double.valueOf throws NumberFormatException on non-numeric text, and because the
        	// pattern has no fraction digits a fractional price is rounded half-even, so "129.5"
        	// becomes "130".
        	DecimalFormat formatter = new DecimalFormat("#,###,###");  
        	priceView.setText(formatter.format(Double.valueOf(priceView.getText().toString())));        	        	
        }
    }
    
    /**
     * Holds the views of one row
     */
    private static class Holder {
        TextView description;
        TextView price;
        TextView currencySymbol;
        TextView travelDates;
        TextView cabinType;
        TextView journeyType;
        TextView conditions;
        TextView category;
        View bookButton;
        
        SlidingPanel sharePanel;
        
        View sms;
        View email;
        View facebook;
        View twitter;
    }
}
