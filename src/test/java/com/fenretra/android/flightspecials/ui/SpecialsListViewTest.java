/*
 * Checks how SpecialsListView and HappyHourListView present specials. It covers grouping and
 * ordering by destination, happy hour terms loaded in the background, which group stays expanded
 * after taps, how a reused happy hour row keeps each special's share panel state, and the currency
 * text chosen from the origin's country. Each test gets a fresh list bound to a
 * VirginSpecialsPagerActivity that was built but not created. Airport and Special objects are
 * built from small JSON objects holding only the fields these tests read.
 */
package com.fenretra.android.flightspecials.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenretra.android.flightspecials.SpecialsPage;
import com.fenretra.android.flightspecials.VirginSpecialsPagerActivity;
import com.fenretra.android.flightspecials.managedobjects.Airport;
import com.fenretra.android.flightspecials.managedobjects.Special;
import com.telmebex.flightspecials.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpecialsListViewTest {

    private VirginSpecialsPagerActivity activity;
    private SpecialsListView list;

    @Before
    public void makeList() {
        // get() without setup or create, so none of the activity's lifecycle methods run.
        activity = Robolectric.buildActivity(VirginSpecialsPagerActivity.class).get();
        list = new SpecialsListView(activity, null);
        // setActivity is also where the happy hour terms fetch starts, which the second test waits
        // on.
        list.setActivity(activity);
    }

    private static Airport airport(String code, String name, String country) throws Exception {
        return new Airport(new JSONObject().put("iataCode", code).put("airport", name).put("country", country));
    }

    private static Special fare(Airport from, Airport to, int price) throws Exception {
        return new Special(new JSONObject().put("price", price).put("category", "regular"), from, to);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void specialsAreGroupedByDestinationWithTheCheapestFirst() throws Exception {
        Airport syd = airport("SYD", "Sydney", "Australia");
        Airport mel = airport("MEL", "Melbourne", "Australia"), bne = airport("BNE", "Brisbane", "Australia");
        // The special with a null destination is expected to be left out, and Melbourne's fares,
        // given as 149, 99, 599, should come out ascending.
        list.displaySpecials(new ArrayList<Special>(Arrays.asList(fare(syd, mel, 149), fare(syd, bne, 109), fare(syd, null, 5),
                fare(syd, mel, 99), fare(syd, mel, 599))));
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        List<String> shown = new ArrayList<String>();
        for (int g = 0; g < groups.getGroupCount(); g++) {
            String children = "";
            for (int c = 0; c < groups.getChildrenCount(g); c++) {
                children += " " + ((Special) groups.getChild(g, c)).getPrice();
            }
            // A null convertView makes the adapter build a fresh row for each group.
            View row = groups.getGroupView(g, false, null, list);
            shown.add(text(row, R.id.destination_name) + " from " + text(row, R.id.price_label) + ":" + children);
        }
        // Groups come in name order, not price order: Brisbane at 109 before Melbourne at 99. Each
        // group's label shows its lowest fare, and its children run ascending.
        assertEquals("[Brisbane from 109: 109, Melbourne from 99: 99 149 599]", shown.toString());
    }

    /** setActivity returns before the happy hour terms are fetched; they show once the feed answers. */
    @Test
    public void happyHourTermsAreFetchedOffTheCallingThread() throws Exception {
        String terms = "Happy Hour fares are available from 4pm to 6pm AEST on weekdays, while seats last.";
        // Just after setActivity the disclaimer does not show the terms yet, which shows the fetch
        // did not block the caller.
        assertFalse(terms.equals(text(list, R.id.happyhour_disclaimer_textview)));
        // Polls until the feed's answer reaches the disclaimer text view.
        SpecialsPage.waitFor(() -> terms.equals(text(list, R.id.happyhour_disclaimer_textview)));
    }

    /** Tapping a special of the open group leaves that group open; tapping another group opens it in its place. */
    @Test
    public void tappingASpecialOfTheOpenGroupKeepsItOpen() throws Exception {
        Airport syd = airport("SYD", "Sydney", "Australia");
        Airport mel = airport("MEL", "Melbourne", "Australia"), bne = airport("BNE", "Brisbane", "Australia");
        // By name order, Brisbane is group 0 and Melbourne is group 1.
        list.displaySpecials(new ArrayList<Special>(Arrays.asList(fare(syd, bne, 109), fare(syd, mel, 99), fare(syd, mel, 149))));
        list.expandGroup(1);
        // Flat positions count header views first: Brisbane's group row, then Melbourne's at +1
        // and its first special at +2. This holds only while group 0 is collapsed and group 1 is
        // expanded.
        int brisbane = list.getHeaderViewsCount(), firstMelbourneSpecial = brisbane + 2;
        list.performItemClick(null, firstMelbourneSpecial, 0);
        assertTrue(list.isGroupExpanded(1));
        assertFalse(list.isGroupExpanded(0));
        list.performItemClick(null, brisbane, 0);
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));
    }

    /** A happy hour row shown again for another special keeps the share panel state of each, and its panel opens for the new one. */
    @Test
    public void aReusedHappyHourRowKeepsEachSpecialsSharePanelState() throws Exception {
        Airport syd = airport("SYD", "Sydney", "Australia"), mel = airport("MEL", "Melbourne", "Australia");
        Special first = fare(syd, mel, 99), second = fare(syd, mel, 149);
        HappyHourListView happyHour = new HappyHourListView(activity, null);
        happyHour.displaySpecials(new ArrayList<Special>(Arrays.asList(first, second)));
        // HappyHourListView's adapter is wrapped for header and footer views, so the row adapter
        // is unwrapped to call getView directly.
        ListAdapter rows = ((HeaderViewListAdapter) happyHour.getAdapter()).getWrappedAdapter();
        View row = rows.getView(0, null, happyHour);
        SlidingPanel panel = (SlidingPanel) row.findViewById(R.id.share_panel);
        // Opens the panel without animation while the row shows the first special, which should be
        // recorded on that special.
        panel.setOpen(true, false);
        // Binds the same row to the second special, as list recycling does; the first must keep
        // its opened state and the second must stay closed.
        rows.getView(1, row, happyHour);
        assertTrue(first.getSharePanelOpened());
        assertFalse(second.getSharePanelOpened());
        // Opening again now belongs to the second special; its state is checked only after a
        // second of looper time, so any posted work has run.
        panel.setOpen(true, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(second.getSharePanelOpened());
    }

    @Test
    public void currencyAndSurchargeDisclaimerFollowTheOriginsCountry() throws Exception {
        Airport mel = airport("MEL", "Melbourne", "Australia");
        // Each row holds the origin country, the currency name, the symbol shown on group rows,
        // and the surcharge disclaimer string id. Cook Islands expects New Zealand's values, and
        // New Caledonia expects Australian dollars with the default disclaimer.
        Object[][] countries = {
                { "New Zealand", "New Zealand Dollars ($)", "$", R.string.surcharge_disclaimer_NZD },
                { "Cook Islands", "New Zealand Dollars ($)", "$", R.string.surcharge_disclaimer_NZD },
                { "Fiji", "Fijian Dollars ($)", "$", R.string.surcharge_disclaimer_FJD },
                { "Indonesia", "Indonesian Rupiah (Rp)", "Rp", R.string.surcharge_disclaimer_IDR },
                { "Papua New Guinea", "Papua New Guinean Kina (K)", "K", R.string.surcharge_disclaimer_PGK },
                { "United Kingdom", "United Kingdom Pounds (\u00A3)", "\u00A3", R.string.surcharge_disclaimer },
                { "New Caledonia", "Australian Dollars ($)", "$", R.string.surcharge_disclaimer } };
        for (Object[] country : countries) {
            Airport origin = airport("XXX", "Somewhere", (String) country[0]);
            // setOrigin comes before displaySpecials so the footer and the group row read the new
            // country.
            list.setOrigin(origin);
            list.displaySpecials(new ArrayList<Special>(Arrays.asList(fare(origin, mel, 100))));
            // Lets posted text updates run before the views are read.
            shadowOf(Looper.getMainLooper()).idle();
            // The country is the failure message, so a mismatch names its row; the three texts are
            // joined with spaces so one assertion compares them all.
            assertEquals(country[0] + "", "Fare price shown in " + country[1] + " " + country[2] + " " + activity.getString((Integer) country[3]),
                    text(list, R.id.prices_in_currency) + " "
                            + text(list.getExpandableListAdapter().getGroupView(0, false, null, list), R.id.currency_symbol) + " "
                            + text(list, R.id.footer_surcharge_disclaimer_textview));
        }
    }
}
