/*
 * Opens the Specials page on loaded data and checks, through real taps, pulls and clicks, what the
 * list, the origin and destination pickers, the first-run tooltips, the version check and the row
 * actions show and start. Each test builds its own SpecialsPage in s, mostly through open(), which
 * hides the tooltips and waits for the groups. The helpers list the names in a port picker, click
 * a port by name, collect views of one type and read the pager's current page. Conditions are
 * waited on with waitFor, and fixed idles give animations and delayed posts time to run.
 */
package com.fenretra.android.flightspecials;

import static com.fenretra.android.flightspecials.SpecialsPage.idle;
import static com.fenretra.android.flightspecials.SpecialsPage.text;
import static com.fenretra.android.flightspecials.SpecialsPage.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenretra.android.flightspecials.managedobjects.ServiceableLocation;
import com.fenretra.android.flightspecials.managedobjects.Special;
import com.fenretra.android.flightspecials.subscriptions.Subscription;
import com.telmebex.flightspecials.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** The Specials page (page 0 of the pager) on data from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SpecialsPageTest {

    /**
     * The default zone is captured when the test object is made, before any test changes it, so
     * restoreZone can put it back. Without this, one test's zone would stay for the tests after it
     * in the same process.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private SpecialsPage s;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Marking the tooltip as shown keeps the first-run tooltips, and the paging lock that comes
     * with them, out of every test that uses this helper.
     */
    private SpecialsPage open() throws Exception {
        s = new SpecialsPage(true);
        s.prefs.setTooltipShown();
        return s.open(true);
    }

    private void waitForGroups(final String groups) throws Exception {
        // The whole group list is compared as a string, for example "[Nadi, Nouméa]". A list that
        // is still refreshing is never accepted, so a half-finished reload cannot match.
        waitFor(() -> !s.list.isRefreshing() && s.groups().toString().equals(groups));
    }

    private String ports(int listId) {
        ListView ports = (ListView) s.view(listId);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < ports.getCount(); i++) {
            Object item = ports.getItemAtPosition(i);
            // Items that are not places, such as the letter headers, are written in brackets, so a
            // list reads like "[[A], Auckland, [B], Brisbane]".
            names.add(item instanceof ServiceableLocation ? ((ServiceableLocation) item).getName() : "[" + item + "]");
        }
        return names.toString();
    }

    /** Clicks the port of that name in a port list, as a tap on its row does. */
    private void choose(int listId, String name) {
        ListView ports = (ListView) s.view(listId);
        for (int i = 0; i < ports.getCount(); i++) {
            Object item = ports.getItemAtPosition(i);
            if (item instanceof ServiceableLocation && ((ServiceableLocation) item).getName().equals(name)) {
                // The row view is passed as null and the position doubles as the id. The idle then
                // lets the picker close and the choice take effect.
                ports.performItemClick(null, i, i);
                idle(700);
                return;
            }
        }
        // The message includes the list as ports renders it, so a failure shows what was there.
        throw new AssertionError("no " + name + " in " + ports(listId));
    }

    /**
     * Views are collected depth first, each root before its children, so the order follows the
     * view tree.
     */
    private static <T> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    private int currentPage() {
        return ((ViewPager) s.activity.findViewById(R.id.pager)).getCurrentItem();
    }

    @Test
    public void listShowsTheSpecialsByDestinationWithTheirFaresAndFooters() throws Exception {
        // A local afternoon hour, which a 24-hour pattern would show as "14:05PM".
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset makes the local time 14:xx right now. With the UTC hour at 3 it is
        // "GMT+11:00", and at 20 it is "GMT-06:00". %+03d always gives the sign and two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 14 - utcHour)));
        open();
        assertEquals("[Auckland, Brisbane, Denpasar (Bali), Gold Coast, Melbourne, Nadi, Nouméa]", s.groups().toString());
        View melbourne = s.groupRow("Melbourne");
        assertEquals("99 $ Australia", text(melbourne, R.id.price_label) + " " + text(melbourne, R.id.currency_symbol) + " "
                + text(melbourne, R.id.country_label));
        assertEquals(View.VISIBLE, s.groupRow("Gold Coast").findViewById(R.id.happy_hour_text).getVisibility());
        assertEquals(View.GONE, melbourne.findViewById(R.id.happy_hour_text).getVisibility());

        s.tap(melbourne);
        // The row's index is looked up after the tap, once the expanded group's fares are laid out
        // below it. The first fare is at at+1 and the third at at+3.
        int at = s.list.indexOfChild(s.groupRow("Melbourne"));
        View fare = s.list.getChildAt(at + 1), last = s.list.getChildAt(at + 3);
        assertEquals("99 Economy One Way T&C's Apply^ | Travel: 01 May - 30 Jun | On sale from 12:00AM 01 Apr 2036 until 11:59PM 20 Apr 2036 AEST",
                text(fare, R.id.price_label) + " " + text(fare, R.id.text_type_class) + " " + text(fare, R.id.text_type_direction)
                        + " " + text(fare, R.id.msg_type_label) + " | " + text(fare, R.id.to_from_label) + " | "
                        + text(fare, R.id.booking_label));
        assertEquals("599 Business Return", text(last, R.id.price_label) + " " + text(last, R.id.text_type_class) + " "
                + text(last, R.id.text_type_direction));

        assertEquals("Fare price shown in Australian Dollars ($)", text(s.list, R.id.prices_in_currency));
        // The footer's hour is 2PM, or 3PM if the UTC hour turned over after the zone was set. The
        // text is passed as the message so a failure shows it.
        assertTrue(text(s.list, R.id.last_updated_footer), text(s.list, R.id.last_updated_footer)
                .matches("Last updated \\d\\d-\\d\\d-\\d{4} at 0[23]:\\d\\dPM"));
        assertEquals("Sale fares: limited seats, checked bags extra.", text(s.list, R.id.sale_disclaimer_textview));
        assertEquals(View.VISIBLE, s.list.findViewById(R.id.sale_disclaimer_row).getVisibility());
        String happyHourTerms = "Happy Hour fares are available from 4pm to 6pm AEST on weekdays, while seats last.";
        // This disclaimer is waited for rather than read at once, because its text can arrive
        // after the list shows.
        waitFor(() -> happyHourTerms.equals(text(s.list, R.id.happyhour_disclaimer_textview)));
        assertEquals(happyHourTerms, text(s.list, R.id.happyhour_disclaimer_textview));
        assertEquals(View.VISIBLE, s.list.findViewById(R.id.happyhour_disclaimer_row).getVisibility());
        String surcharge = s.app.getString(R.string.surcharge_disclaimer);
        assertEquals(surcharge, text(s.list, R.id.footer_surcharge_disclaimer_textview));
        assertEquals(surcharge, text(s.page, R.id.surchange_disclamer_textview));
        // Clicking the image closes the surcharge notice at the top of the page.
        s.view(R.id.surchange_disclamer_image_view).performClick();
        assertEquals(View.GONE, s.view(R.id.surchange_disclamer_layout).getVisibility());

        int[] links = { R.id.australian_domestic_flights_layout, R.id.international_short_haul_flights_layout,
                R.id.international_long_haul_flights_layout, R.id.trans_tasman_flights_layout };
        List<String> terms = new ArrayList<String>();
        for (int link : links) {
            s.list.findViewById(link).performClick();
            // getNextStartedActivity returns and removes the oldest started intent, so each click
            // is checked against its own intent.
            Intent shown = shadowOf(s.activity).getNextStartedActivity();
            assertEquals(WebViewDialogActivity.class.getName(), shown.getComponent().getClassName());
            // This removes everything up to the last slash and everything from ".html" on, so
            // ".../docs/shorthaul.html?x=1" becomes "shorthaul".
            terms.add(shown.getStringExtra("url").replaceAll(".*/|\\.html.*", ""));
        }
        assertEquals("[terms, shorthaul, longhaul, transtasman]", terms.toString());
        s.list.findViewById(R.id.visit_mobile_site).performClick();
        Intent site = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://mobile.airline.example", site.getAction() + " " + site.getDataString());
    }

    @Test
    public void originPickerStoresTheChosenOriginAndLoadsItsDestinationsAndSpecials() throws Exception {
        open();
        s.tap(s.view(R.id.origin_button));
        // The idle lets the picker finish opening; while the picker is open, paging between pages
        // is switched off.
        idle(600);
        assertEquals(View.VISIBLE, s.view(R.id.origins).getVisibility());
        assertFalse(s.activity.pagingEnabled());
        assertEquals("[[A], Auckland, [B], Brisbane, [M], Melbourne, [N], Nadi, [S], Sydney]", ports(R.id.origin_list));
        EditText search = (EditText) s.view(R.id.origin_search_edit);
        search.setText("new zeal");
        // "new zeal" still matches Auckland, whose name does not contain it, so the search looks
        // at more than the name. The letter header stays with its place.
        assertEquals("[[A], Auckland]", ports(R.id.origin_list));
        search.setText("xyz");
        assertEquals(View.VISIBLE, s.view(R.id.no_origin_search_results).getVisibility());
        search.setText("");
        assertEquals(View.GONE, s.view(R.id.no_origin_search_results).getVisibility());

        // No destination list for Auckland is stored before it is chosen, so the one seen
        // afterwards was loaded because of the choice.
        assertFalse(s.manager.hasDestinationList("AKL"));
        choose(R.id.origin_list, "Auckland");
        assertEquals(View.INVISIBLE, s.view(R.id.origins).getVisibility());
        assertEquals("AKL", s.prefs.getOriginIata());
        waitForGroups("[Christchurch, Melbourne, Nadi, Sydney]");
        assertTrue(s.manager.hasDestinationList("AKL"));
        assertEquals("Auckland", ((TextView) s.view(R.id.origin_button)).getText().toString());
        assertEquals("Fare price shown in New Zealand Dollars ($)", text(s.list, R.id.prices_in_currency));
        // The currency line and the surcharge notice both follow the new origin.
        assertEquals(s.app.getString(R.string.surcharge_disclaimer_NZD), text(s.page, R.id.surchange_disclamer_textview));

        s.tap(s.view(R.id.origin_button));
        idle(600);
        // Back and the shim outside the picker are the two ways tried to close it without
        // choosing. Paging comes back once the picker is closed.
        s.activity.onBackPressed();
        idle(600);
        assertEquals(View.INVISIBLE, s.view(R.id.origins).getVisibility());
        s.tap(s.view(R.id.origin_button));
        idle(600);
        s.view(R.id.main_origin_shim).performClick();
        idle(600);
        assertEquals(View.INVISIBLE, s.view(R.id.origins).getVisibility());
        assertTrue(s.activity.pagingEnabled());
    }

    @Test
    public void destinationFilterShowsTheSpecialsToARegionThenAnywhere() throws Exception {
        open();
        s.tap(s.view(R.id.destination_button));
        idle(600);
        assertEquals(View.VISIBLE, s.view(R.id.destinations).getVisibility());
        assertEquals("[[A], Asia, Auckland, Australia, [B], Brisbane, [D], Denpasar (Bali), [F], Fiji, [G], Gold Coast, "
                + "[I], Indonesia, [M], Melbourne, [N], Nadi, New Caledonia, New Zealand, Nouméa, [P], Pacific Islands, "
                + "[Q], Queensland, [V], Victoria]", ports(R.id.destination_list));
        ((EditText) s.view(R.id.destination_search_edit)).setText("pacific");
        // "pacific" also keeps Nadi and Nouméa, whose names do not contain it, next to the Pacific
        // Islands region.
        assertEquals("[[N], Nadi, Nouméa, [P], Pacific Islands]", ports(R.id.destination_list));

        choose(R.id.destination_list, "Pacific Islands");
        // Choosing a region narrows the groups to its places; Anywhere, further down, brings back
        // all seven.
        waitForGroups("[Nadi, Nouméa]");
        assertEquals("Pacific Islands", ((TextView) s.view(R.id.destination_button)).getText().toString());
        s.tap(s.view(R.id.destination_button));
        idle(600);
        s.view(R.id.anywhere).performClick();
        idle(700);
        waitForGroups("[Auckland, Brisbane, Denpasar (Bali), Gold Coast, Melbourne, Nadi, Nouméa]");
    }

    @Test
    public void pullingTheListDownReloadsTheSpecialsFromTheFeed() throws Exception {
        open();
        // With no specials stored, the groups awaited below can only come from the reload that the
        // pull starts.
        s.manager.insertSpecialsList(new ArrayList<Special>());
        s.pull();
        // These checks run right after the pull, while the reload is still in progress.
        assertTrue(s.list.isRefreshing());
        assertEquals("Loading...", text(s.list, R.id.release_to_update));
        assertEquals(View.VISIBLE, s.list.findViewById(R.id.spinner).getVisibility());
        waitForGroups("[Auckland, Brisbane, Denpasar (Bali), Gold Coast, Melbourne, Nadi, Nouméa]");
        assertEquals("SYD", s.manager.getCurrentlyLoadedSpecialsOrigin());
        assertEquals(View.GONE, s.list.findViewById(R.id.spinner).getVisibility());
    }

    @Test
    public void tooltipsShowInTurnOnTheFirstRunOnlyWithPagingLocked() throws Exception {
        // Unlike open(), this does not mark the tooltip as shown, so the first-run tooltips
        // appear.
        s = new SpecialsPage(true).open(true);
        final View first = s.view(R.id.tooltip1), second = s.view(R.id.tooltip2);
        waitFor(() -> first.getVisibility() == View.VISIBLE);
        assertFalse(s.activity.pagingEnabled());
        s.tap(first);
        // Tapping the first tooltip hides it and shows the second one.
        assertEquals(View.VISIBLE + " " + View.GONE, second.getVisibility() + " " + first.getVisibility());
        // After the tap the overlay is still up at 9 s and gone by 11 s, and paging is allowed
        // again from then on.
        idle(9000);
        assertEquals(View.VISIBLE, s.view(R.id.tooltips_overlay).getVisibility());
        idle(2000);
        assertEquals(View.GONE, s.view(R.id.tooltips_overlay).getVisibility());
        assertTrue(s.activity.pagingEnabled());

        // Opening again on the same preferences shows no tooltips at all.
        s.open(true);
        idle(3000);
        assertEquals(View.GONE, s.view(R.id.tooltips_overlay).getVisibility());
    }

    @Test
    public void backDuringTheFirstRunTooltipsLeavesNoStepToRunOnTheClosedPage() throws Exception {
        // As the launch opens the pager for a new user; Back within 2 s of the list showing, then
        // Back while the first tooltip shows.
        s = new SpecialsPage(true);
        // One fixture serves both passes: first Back right after the list shows, then Back once
        // the first tooltip is visible.
        for (boolean tooltipShowing : new boolean[] {false, true}) {
            s.open(true, new Intent().putExtra("first_time_launch", true));
            if (tooltipShowing) {
                final View first = s.view(R.id.tooltip1);
                waitFor(() -> first.getVisibility() == View.VISIBLE);
            }
            s.activity.onBackPressed();
            assertTrue(s.activity.isFinishing());
            s.controller.pause().stop().destroy();
            // Idling 30 s of looper time runs every delayed step still posted, and an exception
            // thrown by one of them after destroy surfaces here.
            idle(30000);
        }
    }

    private static Dialog upgradeDialog() {
        // Returns the first shown dialog that is still showing and titled "Upgrade", or null when
        // there is none.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = (TextView) d.findViewById(R.id.alert_title_textview);
            if (d.isShowing() && title != null && title.getText().toString().equals("Upgrade")) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void versionCheckOffersTheUpgradeWhenTheStoreVersionDiffers() throws Exception {
        s = new SpecialsPage(true);
        s.prefs.setTooltipShown();
        // The store page gives "1.0" for the app; the installed version is made to differ.
        shadowOf(s.app.getPackageManager()).getInternalMutablePackageInfo(s.app.getPackageName()).versionName = "0.9";
        s.open(false);
        waitFor(() -> upgradeDialog() != null);
        Dialog upgrade = upgradeDialog();
        assertEquals("Remind Later", ((TextView) upgrade.findViewById(R.id.negative_button)).getText().toString());
        upgrade.findViewById(R.id.positive_button).performClick();
        // The positive button starts the app's store page and dismisses the dialog.
        assertEquals("market://details?id=com.telmebex.flightspecials", shadowOf(s.activity).getNextStartedActivity().getDataString());
        assertFalse(upgrade.isShowing());
    }

    @Test
    public void versionCheckEndingAfterThePagerClosesShowsNothing() throws Exception {
        s = new SpecialsPage(true);
        s.prefs.setTooltipShown();
        shadowOf(s.app.getPackageManager()).getInternalMutablePackageInfo(s.app.getPackageName()).versionName = "0.9";
        // The store page is held back until the pager is closed.
        final CountDownLatch closed = new CountDownLatch(1);
        final AtomicReference<Thread> check = new AtomicReference<Thread>();
        final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        final ProxySelector direct = ProxySelector.getDefault();
        Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Only the first thread that asks for a proxy to the store host is held. compareAndSet
        // records that thread and lets later lookups through, and the held thread waits on the
        // latch until the pager is gone.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("play.google.com".equals(uri.getHost()) && check.compareAndSet(null, Thread.currentThread())) {
                    try {
                        closed.await();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Uncaught exceptions from any thread, including the check's own thread, are collected so
        // the assertion at the end can see them.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            s.open(false);
            waitFor(() -> check.get() != null);
            // The pager closes first and only then is the held check released, so its result
            // arrives after destroy.
            s.activity.finish();
            s.controller.pause().stop().destroy();
            closed.countDown();
            // Joining the check thread and then idling lets its result reach the main thread
            // before the assertions.
            check.get().join(30000);
            idle(1000);
        } finally {
            // These are restored in finally, so a failure does not leave the proxy hook or the
            // handler in place for later tests.
            ProxySelector.setDefault(direct);
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
        assertEquals("[]", crashes.toString());
        assertEquals(null, upgradeDialog());
    }

    @Test
    public void rowActionsShareBookAndAlert() throws Exception {
        open();
        s.tap(s.groupRow("Melbourne"));
        View fare = s.list.getChildAt(s.list.indexOfChild(s.groupRow("Melbourne")) + 1);
        // The handle slides open the row's action panel, and the share button shows once it is
        // open.
        s.tap(fare.findViewById(R.id.panelHandle));
        idle(500);
        assertEquals(View.VISIBLE, fare.findViewById(R.id.facebook_button).getVisibility());

        fare.findViewById(R.id.book_button).performClick();
        idle(500);
        assertEquals(VirginSpecialsPagerActivity.Page.Book.ordinal(), currentPage());
        List<String> loaded = new ArrayList<String>();
        // Every WebView in the window is searched, because the Book page lies outside s.page.
        for (WebView web : all(s.activity.getWindow().getDecorView(), WebView.class)) {
            loaded.add(shadowOf(web).getLastLoadedUrl());
        }
        assertTrue(loaded.toString(), loaded.contains("https://mobile.airline.example/airline/book/index.html?origin=SYD&destination=MEL"
                + "&header=false&footer=false&version=1.0&cmpid=android-specials-app"));

        s.groupRow("Melbourne").findViewById(R.id.alert_button).performClick();
        idle(1000);
        assertEquals(VirginSpecialsPagerActivity.Page.Alerts.ordinal(), currentPage());
        List<String> forms = new ArrayList<String>();
        // Exactly one alert form is expected, visible and filled with the row's origin and
        // destination.
        for (AddAlertView form : all(s.activity.getWindow().getDecorView(), AddAlertView.class)) {
            Subscription alert = form.createSubscriptionFromCurrent();
            forms.add(form.getVisibility() + " " + alert.originIata + " " + alert.destinationIata);
        }
        assertEquals("[" + View.VISIBLE + " SYD MEL]", forms.toString());
    }
}
