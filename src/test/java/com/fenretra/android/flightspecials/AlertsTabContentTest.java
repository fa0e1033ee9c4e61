/*
 * Drives the Alerts page end to end under Robolectric. Each test stores alerts and server links as
 * it needs, runs the launcher into the pager, and works the list, the add/edit form with its
 * pickers, calendar and price wheels, and the happy hour switch. It then checks what is shown and
 * what the subscription server and DataManager hold. open sets the shared pager, alerts and form
 * fields, so it must run before any helper that uses them. Each test starts from an accepted
 * agreement and a freshly registered id, and tears down the managers afterwards.
 */
package com.fenretra.android.flightspecials;

import static com.fenretra.android.flightspecials.subscriptions.SubscriptionServer.await;
import static com.fenretra.android.flightspecials.subscriptions.SubscriptionServer.find;
import static com.fenretra.android.flightspecials.subscriptions.SubscriptionServer.links;
import static com.fenretra.android.flightspecials.subscriptions.SubscriptionServer.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenretra.android.flightspecials.managedobjects.DataManager;
import com.fenretra.android.flightspecials.managedobjects.ServiceableLocation;
import com.fenretra.android.flightspecials.managedobjects.Special;
import com.fenretra.android.flightspecials.subscriptions.Subscription;
import com.fenretra.android.flightspecials.subscriptions.Subscription.Cabin;
import com.fenretra.android.flightspecials.subscriptions.SubscriptionLink;
import com.fenretra.android.flightspecials.subscriptions.SubscriptionManager;
import com.fenretra.android.flightspecials.subscriptions.SubscriptionServer;
import com.fenretra.android.flightspecials.ui.CalendarLayout;
import com.fenretra.android.flightspecials.ui.wheel.WheelView;
import com.fenretra.android.flightspecials.util.UserPreferences;
import com.telmebex.flightspecials.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Alerts page of the pager, opened by the launch, against the shared stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTabContentTest {
    /**
     * The day, abbreviated month and four-digit year pattern that list rows and date buttons are
     * expected to show.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("dd MMM yyyy");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The id SubscriptionServer.register returns in setup. Every links(regId) call reads the
     * server's links filed under it.
     */
    private String regId;
    private VirginSpecialsPagerActivity pager;
    private AlertsTabContent alerts;
    private AddAlertView form;

    @Before
    public void register() {
        UserPreferences.getPreferences(app).acceptAgreement();
        regId = SubscriptionServer.register(app);
    }

    @After
    public void closeDown() throws Exception {
        // Both managers are destroyed after every test, so whatever they hold is not carried into
        // the next test.
        FlightSpecialsApplication.destroyManagers();
        SubscriptionManager.destroy();
    }

    /** Runs the launch, then opens the pager it starts on the Alerts page. */
    private void open() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher starts the pager asynchronously. peekNextStartedActivity waits without
        // taking the intent, and getNextStartedActivity then takes it to build the pager.
        await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        pager = Robolectric.buildActivity(VirginSpecialsPagerActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ViewPager pages = (ViewPager) pager.findViewById(R.id.pager);
        // The same ordinal serves as both the pager position and the adapter's page index.
        pages.setCurrentItem(VirginSpecialsPagerActivity.Page.Alerts.ordinal());
        alerts = (AlertsTabContent) ((VirginSpecialsPagerActivity.VirginSpecialsPagerAdapter) pages.getAdapter())
                .getPage(VirginSpecialsPagerActivity.Page.Alerts.ordinal());
        // The first child of the page becomes the AddAlertView once it is built, and it is
        // captured here even while the form is not shown.
        await(() -> ((ViewGroup) alerts.getView()).getChildAt(0) instanceof AddAlertView);
        form = (AddAlertView) ((ViewGroup) alerts.getView()).getChildAt(0);
        // The calendar's months are built in the background within seconds of the page.
        await(() -> ((ViewGroup) form.findViewById(R.id.calendar_container)).getChildCount() == 12);
    }

    /** A view of the page itself, not of the form (both have a cancel). */
    private View page(int id) {
        ViewGroup holder = (ViewGroup) alerts.getView();
        // The page's own controls sit in its last child while the form is first, so a search of
        // the whole holder could find the form's cancel instead.
        return holder.getChildAt(holder.getChildCount() - 1).findViewById(id);
    }

    private ListView list() {
        return (ListView) page(android.R.id.list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // idleFor moves the looper's clock on by a second, running delayed tasks as well as posted
        // ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void click(View v) {
        // A disabled control fails the test here, so a test cannot click what is greyed out to the
        // user.
        assertTrue(v.isEnabled());
        v.performClick();
        idle();
    }

    private void click(int id) {
        click(form.findViewById(id));
    }

    /** Opens a picker, searches it and taps the named place. */
    private void choose(int button, int search, String query, int list, String name) {
        click(button);
        ((EditText) form.findViewById(search)).setText(query);
        // The list is read after the query is typed. Only ServiceableLocation items whose name
        // matches exactly are taken, and other item types are skipped.
        ListView places = (ListView) form.findViewById(list);
        for (int i = 0; i < places.getCount(); i++) {
            Object place = places.getItemAtPosition(i);
            if (place instanceof ServiceableLocation && ((ServiceableLocation) place).getName().equals(name)) {
                // No row view is passed, and both the position and the row id are i.
                places.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail(name + " not found by " + query);
    }

    /** Opens the calendar from a date button and takes a day of the given month (0 = this month). */
    private void pickDay(int button, int month, int day) throws Exception {
        click(button);
        await(() -> form.findViewById(R.id.confirm).isShown());
        // month picks one of the twelve month layouts, 0 being this month. The month check on each
        // cell matters because the grid also shows neighbouring months' days with the same date
        // numbers.
        CalendarLayout shown = (CalendarLayout) ((ViewGroup) form.findViewById(R.id.calendar_container)).getChildAt(month);
        GridView days = (GridView) shown.findViewById(R.id.gridview);
        for (int i = 0; i < days.getChildCount(); i++) {
            Calendar cell = (Calendar) days.getChildAt(i).getTag();
            if (cell.get(Calendar.DATE) == day && cell.get(Calendar.MONTH) == shown.calendar.get(Calendar.MONTH)) {
                // Focus marks the day, and confirm then takes it.
                days.getChildAt(i).requestFocus();
                click(R.id.confirm);
                return;
            }
        }
        fail("no day " + day);
    }

    private void price(int... digits) {
        // The five wheels read as five digits, most significant first, so price(0, 0, 3, 5, 0)
        // gives 350. digits needs at least five entries.
        int[] wheels = { R.id.passw_1, R.id.passw_2, R.id.passw_3, R.id.passw_4, R.id.passw_5 };
        for (int i = 0; i < 5; i++) {
            ((WheelView) form.findViewById(wheels[i])).setCurrentItem(digits[i]);
        }
    }

    private void longPress(View row) {
        long down = SystemClock.uptimeMillis();
        // The centre of the row is taken in the list's own coordinates, because getLeft and getTop
        // are relative to the list.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // Down and up are a second apart with an idle in between, so the long-press timeout runs
        // out while the finger is still down.
        list().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle();
        list().dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static String dialogTitle() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog uses a custom title view. Its text is read before the positive button
        // dismisses the dialog.
        String title = text(shadowOf(dialog).getCustomTitleView(), R.id.title);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return title;
    }

    private static long day(int fromToday) {
        // Today as CalendarLayout.keepDateValuesOnly returns it, moved on fromToday days.
        Calendar day = CalendarLayout.keepDateValuesOnly(Calendar.getInstance());
        day.add(Calendar.DATE, fromToday);
        return day.getTimeInMillis();
    }

    /**
     * Stores an enabled alert from Sydney as an earlier session left it, with links given as
     * "destination=server id" ("0": not posted).
     */
    private Subscription store(String dest, String name, Cabin cabin, int price, long start, long end,
            String... linkIds) {
        // The id is the current time plus the destination's hash, so two alerts stored in the same
        // millisecond still differ when their destinations differ.
        Subscription alert = new Subscription.Builder(app, "SYD", "Sydney").setDestination(dest, name)
                .setCabinOfService(cabin).setPrice(price).setStartDate(start).setEndDate(end).setEnabled(true)
                .setId(System.currentTimeMillis() + dest.hashCode()).create();
        DataManager data = DataManager.getDataManager(app);
        SubscriptionLink[] links = new SubscriptionLink[linkIds.length];
        for (int i = 0; i < links.length; i++) {
            // "MEL=0" splits into MEL and 0, which leaves the link unposted. "MEL=abc" marks the
            // link as linked to server id abc.
            String[] link = linkIds[i].split("=");
            links[i] = new SubscriptionLink(data, "SYD", link[0], alert.id);
            if (!link[1].equals("0")) links[i].onLinked(link[1]);
        }
        data.insertSubscriptionAndLinks(alert, Arrays.asList(links));
        return alert;
    }

    @Test
    public void theListShowsEachStoredAlert() throws Exception {
        store("MEL", "Melbourne", Cabin.BUSINESS, 350, day(10), day(20));
        // A start of 0 and an end of Long.MAX_VALUE show as Anytime, and Cabin.ALL hides the class
        // label, as the second row's checks expect.
        Subscription off = store("ALLDEST", "Anywhere", Cabin.ALL, 99, 0, Long.MAX_VALUE);
        off.enabled = false;
        // The alert is switched off after store, because store always builds alerts enabled.
        DataManager.getDataManager(app).addOrUpdateSubscription(off);
        open();

        assertEquals(2, list().getCount());
        View row = list().getChildAt(0);
        assertEquals("Sydney - Melbourne", text(row, R.id.description));
        // The dollar sign, price and currency sit in three views and are joined here.
        assertEquals("$350AUD", text(row, R.id.dollar) + text(row, R.id.price) + text(row, R.id.currency));
        assertEquals(DAY.format(day(10)) + " - " + DAY.format(day(20)), text(row, R.id.time));
        assertEquals("Business", text(row, R.id.travel_class));
        assertTrue(((CompoundButton) row.findViewById(R.id.toggle_switch)).isChecked());
        row = list().getChildAt(1);
        assertEquals("Sydney - Anywhere", text(row, R.id.description));
        assertEquals("Anytime", text(row, R.id.time));
        assertEquals(View.GONE, row.findViewById(R.id.travel_class).getVisibility());
        assertFalse(((CompoundButton) row.findViewById(R.id.toggle_switch)).isChecked());
    }

    @Test
    public void addingAnAlertStoresItAndPostsALinkPerAirportOfItsCountry() throws Exception {
        open();
        click(page(R.id.add));
        assertEquals(View.VISIBLE, form.getVisibility());
        assertEquals("Sydney", text(form, R.id.origin_button));
        assertEquals("Anywhere", text(form, R.id.destination_button));
        // Nadi, then an origin that does not fly there: the destination falls back to Anywhere.
        choose(R.id.destination_button, R.id.destination_search_edit, "Nad", R.id.destination_list, "Nadi");
        choose(R.id.origin_button, R.id.origin_search_edit, "Melb", R.id.origin_list, "Melbourne");
        await(() -> "Anywhere".equals(text(form, R.id.destination_button)));
        choose(R.id.origin_button, R.id.origin_search_edit, "Syd", R.id.origin_list, "Sydney");
        // A country is chosen as the destination. Its airports MEL, BNE and OOL each get a link
        // posted, as checked below.
        choose(R.id.destination_button, R.id.destination_search_edit, "Austr", R.id.destination_list, "Australia");

        click(R.id.travel_class_button);
        assertTrue(form.findViewById(R.id.radio_group).isShown());
        click(R.id.economy);
        // Cancel drops the economy choice and leaves All.
        click(R.id.cancel_button);
        assertEquals("All", text(form, R.id.travel_class_button));
        click(R.id.travel_class_button);
        click(R.id.business);
        click(R.id.done_button);
        assertEquals("Business", text(form, R.id.travel_class_button));

        // The start is first set to the 3rd of next month, then reopened and replaced through the
        // shortcut. The shortcut reads Today for a start date and Anytime for an end date.
        pickDay(R.id.start_date, 1, 3);
        click(R.id.start_date);
        assertEquals("Today", text(form, R.id.today_anytime_text));
        click(R.id.today_anytime);
        assertEquals("Today", text(form, R.id.start_date));
        pickDay(R.id.end_date, 1, 15);
        // The expected end date is the 15th of next month.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 1);
        end.set(Calendar.DATE, 15);
        assertEquals(DAY.format(end.getTime()), text(form, R.id.end_date));

        price(0, 0, 3, 5, 0);
        click(R.id.ok);
        // A null parent means the form was removed from the page after saving.
        await(() -> form.getParent() == null);

        assertEquals(1, list().getCount());
        assertTrue(((CompoundButton) list().getChildAt(0).findViewById(R.id.toggle_switch)).isChecked());
        Subscription stored = DataManager.getDataManager(app).getSubscriptions(false).get(0);
        assertEquals("COUNTRY:Australia", stored.destinationIata);
        assertTrue(stored.enabled);
        // Links are posted in the background, so the test waits until the server holds all three.
        await(() -> links(regId).length() == 3);
        // The server gets the end date as yyyy-MM-dd, not the dd MMM yyyy form shown on screen.
        String sent = new SimpleDateFormat("yyyy-MM-dd").format(end.getTime());
        for (String airport : new String[] { "MEL", "BNE", "OOL" }) {
            JSONObject link = find(links(regId), "destination", airport);
            assertEquals("business", link.getString("cabinOfService"));
            assertEquals(350, link.getInt("maximumPrice"));
            assertEquals(sent, link.getString("travelEndDate"));
        }
    }

    @Test
    public void theFormRefusesNoPriceAndADuplicateAndCancelDiscards() throws Exception {
        // This stored Sydney–Melbourne economy alert at 200 is what the second OK collides with.
        store("MEL", "Melbourne", Cabin.ECONOMY, 200, 0, Long.MAX_VALUE);
        open();
        click(page(R.id.add));
        choose(R.id.destination_button, R.id.destination_search_edit, "Mel", R.id.destination_list, "Melbourne");
        click(R.id.travel_class_button);
        click(R.id.economy);
        click(R.id.done_button);

        // OK with every wheel at zero is refused as missing information.
        click(R.id.ok);
        assertEquals("Information Missing", dialogTitle());
        price(0, 0, 2, 0, 0);
        click(R.id.ok);
        assertEquals("Duplicate Alert", dialogTitle());
        click(R.id.cancel);

        // Cancel removes the form, leaving one alert in the list and in storage and nothing posted
        // to the server.
        assertNull(form.getParent());
        assertEquals(1, list().getCount());
        assertEquals(1, DataManager.getDataManager(app).getSubscriptions(true).size());
        assertEquals(0, links(regId).length());
    }

    @Test
    public void aSpecialsBellOpensTheFormWithItsRoute() throws Exception {
        open();
        Special special = DataManager.getDataManager(app).getSpecialsList("SYD", "MEL").get(0);
        // The pager is called as a specials page's bell would call it, with the special's route.
        pager.createNewAlert(special.getOrigin(), special.getDestination());
        idle();
        assertTrue(form.isShown());
        assertEquals("Sydney", text(form, R.id.origin_button));
        assertEquals("Melbourne", text(form, R.id.destination_button));
        // Cancel goes back to the specials.
        click(R.id.cancel);
        // Page 0 is where the pager returns after cancel.
        assertEquals(0, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void editingAnAlertReplacesItsLinks() throws Exception {
        // A link already on the server stands for the alert's earlier save. Its id is kept so the
        // test can see it replaced.
        String old = post(regId, "?origin=SYD&destination=MEL&cabinOfService=economy&maximumPrice=200");
        store("MEL", "Melbourne", Cabin.ECONOMY, 200, day(10), day(20), "MEL=" + old);
        open();
        // Tapping the row opens the form filled from the alert. The third wheel at 2 is the
        // hundreds digit of 200.
        list().performItemClick(list().getChildAt(0), 0, 0);
        idle();
        assertEquals("Melbourne", text(form, R.id.destination_button));
        assertEquals("Economy", text(form, R.id.travel_class_button));
        assertEquals(DAY.format(day(10)), text(form, R.id.start_date));
        assertEquals(2, ((WheelView) form.findViewById(R.id.passw_3)).getCurrentItem());

        click(R.id.end_date);
        await(() -> form.findViewById(R.id.confirm).isShown());
        assertEquals("Anytime", text(form, R.id.today_anytime_text));
        click(R.id.today_anytime);
        assertEquals("Anytime", text(form, R.id.end_date));
        ((WheelView) form.findViewById(R.id.passw_1)).setCurrentItem(1);
        // With the first wheel now at 1, the price reads 10200.
        click(R.id.ok);

        // A single link with a new id shows the old one was deleted and a new one posted, not
        // updated in place.
        await(() -> links(regId).length() == 1 && !old.equals(links(regId).getJSONObject(0).getString("id")));
        JSONObject link = links(regId).getJSONObject(0);
        assertEquals(10200, link.getInt("maximumPrice"));
        // An Anytime end date sends no travelEndDate at all.
        assertFalse(link.has("travelEndDate"));
        assertEquals("10200", text(list().getChildAt(0), R.id.price));
        // Storage is updated asynchronously, so the test waits before reading the price back.
        await(() -> DataManager.getDataManager(app).getSubscriptions(true).size() == 1);
        assertEquals(10200, DataManager.getDataManager(app).getSubscriptions(true).get(0).maxPrice);
    }

    @Test
    public void theSwitchDeletesAndPostsTheLinks() throws Exception {
        store("MEL", "Melbourne", Cabin.ALL, 300, 0, Long.MAX_VALUE,
                "MEL=" + post(regId, "?origin=SYD&destination=MEL&maximumPrice=300"));
        open();
        CompoundButton toggle = (CompoundButton) list().getChildAt(0).findViewById(R.id.toggle_switch);
        // Switching off deletes the server link and stores the alert disabled. The switch is
        // disabled while the request runs, so each wait also needs it enabled again before the
        // next click.
        click(toggle);
        await(() -> links(regId).length() == 0 && toggle.isEnabled());
        assertFalse(DataManager.getDataManager(app).getSubscriptions(false).get(0).enabled);
        click(toggle);
        // Switching back on posts the link again.
        await(() -> links(regId).length() == 1 && toggle.isEnabled());
        assertEquals("MEL", links(regId).getJSONObject(0).getString("destination"));
    }

    @Test
    public void aLongPressEntersEditModeWhereDeleteRemovesTheAlert() throws Exception {
        store("MEL", "Melbourne", Cabin.ALL, 300, 0, Long.MAX_VALUE,
                "MEL=" + post(regId, "?origin=SYD&destination=MEL&maximumPrice=300"));
        open();
        longPress(list().getChildAt(0));
        // Edit mode swaps add for delete.
        assertEquals(View.VISIBLE, page(R.id.delete).getVisibility());
        assertEquals(View.INVISIBLE, page(R.id.add).getVisibility());
        click(page(R.id.cancel));
        assertEquals(View.INVISIBLE, page(R.id.delete).getVisibility());
        assertEquals(1, list().getCount());

        longPress(list().getChildAt(0));
        // Delete removes the row at once. The server and storage catch up in the background, which
        // the final wait covers.
        click(page(R.id.delete));
        assertEquals(0, list().getCount());
        assertEquals(View.VISIBLE, page(R.id.add).getVisibility());
        await(() -> links(regId).length() == 0 && DataManager.getDataManager(app).getSubscriptions(true).isEmpty());
    }

    @Test
    public void theLaunchPostsMissingLinksAndDeletesExtraOnes() throws Exception {
        // One server link that no alert accounts for, and a stored Australia alert whose BNE link
        // was never posted.
        String extra = post(regId, "?origin=SYD&destination=AKL");
        store("COUNTRY:Australia", "Australia", Cabin.ALL, 500, 0, Long.MAX_VALUE, "BNE=0");
        open();

        // After the launch only the BNE link remains: the extra one has been deleted and the
        // missing one posted with the alert's 500 price.
        JSONArray server = links(regId);
        assertEquals(1, server.length());
        assertNull(find(server, "id", extra));
        assertEquals(500, find(server, "destination", "BNE").getInt("maximumPrice"));
        // A default of true makes a missing alerts_require_sync flag fail, so the launch must have
        // written false.
        assertFalse(UserPreferences.getPreferences(app).getBoolean("alerts_require_sync", true));
    }

    @Test
    public void theHappyHourSwitchAsksConsentThenSubscribes() throws Exception {
        open();
        CompoundButton happyHour = (CompoundButton) page(R.id.happy_hour_toggle_switch);
        // The consent dialog is already up after open, and declining it leaves the switch off.
        consent(R.id.negative_button);
        assertFalse(happyHour.isChecked());
        // Tapping the switch asks for consent again, and accepting it subscribes.
        click(happyHour);
        consent(R.id.positive_button);
        assertTrue(happyHour.isChecked());
        await(() -> find(links(regId), "category", "happyhour") != null
                && PreferenceManager.getDefaultSharedPreferences(app).getBoolean("happy_hour_alerts", false));

        // An unsubscribe that cannot reach the server keeps the id and the status for a later one.
        String id = PreferenceManager.getDefaultSharedPreferences(app).getString("happy_hour_alerts_ID", "");
        // The switch is tapped off while the server is out of reach.
        unreachable(() -> click(happyHour));
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(app).getString("happy_hour_alerts_ID", ""));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("happy_hour_alerts", false));
        // Two more taps end with the switch off while the server is reachable, so this time the
        // subscription is removed.
        click(happyHour);
        click(happyHour);
        await(() -> find(links(regId), "category", "happyhour") == null
                && !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("happy_hour_alerts", true));

        // With no active network, the tap shows a toast and the preference stays false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(happyHour);
        assertEquals("No Network Connection avilable", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("happy_hour_alerts", false));
    }

    /** Runs the step with the subscription server out of reach, as when the network drops. */
    private static void unreachable(Runnable step) throws Exception {
        // The current default selector is kept so that other hosts are routed as before and so it
        // can be restored afterwards.
        final ProxySelector direct = ProxySelector.getDefault();
        final AtomicBoolean failed = new AtomicBoolean();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only the subscription host is sent to a local proxy address. When connecting to
                // it fails, connectFailed records the failure.
                return !"mobile.airline.example".equals(uri.getHost()) ? direct.select(uri)
                        : Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                failed.set(true);
            }
        });
        try {
            step.run();
            // The test waits for the failed connection, then sleeps and idles so the app's failure
            // handling reaches the main thread before the selector is restored.
            await(failed::get);
            Thread.sleep(300);
            idle();
        } finally {
            // The selector is restored even when the step throws, so later tests reach the server
            // again.
            ProxySelector.setDefault(direct);
        }
    }

    /** Answers the consent dialog. */
    private static void consent(int button) throws Exception {
        // The dialog may be shown from background work, so the test waits for it to appear.
        await(() -> consentDialog() != null);
        Dialog dialog = consentDialog();
        click(dialog.findViewById(button));
        // Answering with either button must close the dialog.
        assertFalse(dialog.isShowing());
    }

    private static Dialog consentDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The consent dialog is recognised by holding a positive_button view, and dialogs that
            // are no longer showing are skipped.
            if (dialog.isShowing() && dialog.findViewById(R.id.positive_button) != null) return dialog;
        }
        return null;
    }
}
