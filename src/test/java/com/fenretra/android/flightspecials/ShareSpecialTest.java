/*
 * Exercises each way of sharing a special from the Specials page under Robolectric: email sent
 * through the server, SMS, Twitter, Facebook, and the HTML email helper. Setup stores a returning
 * user's preferences and the SYD origin and destination lists, opens the pager, finds the first
 * special row in the expanded list, and taps its share panel; each test then works through that
 * row's buttons. A Contacts provider registered under the contacts authority supplies an in-memory
 * email table for recipient autocomplete. Mail sent through the server is checked by reading the
 * files the local server writes next to the trust store.
 */
package com.fenretra.android.flightspecials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fenretra.android.commons.FacebookManager;
import com.fenretra.android.flightspecials.feed.AirportLoader;
import com.fenretra.android.flightspecials.managedobjects.Airport;
import com.fenretra.android.flightspecials.managedobjects.DataManager;
import com.fenretra.android.flightspecials.managedobjects.Special;
import com.fenretra.android.flightspecials.subscriptions.SubscriptionManager;
import com.fenretra.android.flightspecials.ui.SpecialsListView;
import com.fenretra.android.flightspecials.util.UserPreferences;
import com.lannetia.android.lib.social.Email;
import com.lannetia.android.twitter.ui.TwitterShareDialog;
import com.telmebex.flightspecials.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Sharing a special from its row on the Specials page, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareSpecialTest {
    /**
     * Built in setup and fully torn down in close.
     */
    private ActivityController<VirginSpecialsPagerActivity> controller;
    private Contacts contacts;
    /**
     * The first child row of the expanded list, found in setup; the share buttons are looked up
     * inside it.
     */
    private View row;
    /**
     * The adapter's special for that row; the share texts are compared against its messages.
     */
    private Special special;

    /** The phone's contacts, as the contacts provider answers the email query. */
    public static class Contacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens a database with no file behind it, so its rows are gone once
            // shutdown closes it.
            db = SQLiteDatabase.create(null);
            // The column names display_name and data1 match the contacts email columns, so the
            // app's projection and selection run unchanged against this table.
            db.execSQL("CREATE TABLE emails (display_name TEXT, data1 TEXT)");
            // The rows are a named person, a second domain, a contact whose name is its address,
            // and one with no address, which gives the null case.
            String[][] people = { { "Ann Lee", "ann.lee@example.com" }, { "Bob Ray", "bob@example.org" },
                    { "carl@example.net", "carl@example.net" }, { "No Address", null } };
            for (String[] p : people) {
                // The bind arguments carry a null for the last row, storing a real SQL NULL.
                db.execSQL("INSERT INTO emails VALUES (?, ?)", p);
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored; projection, selection, args and order go straight to SQLite, so
            // the app's filter must be valid SQL over these two columns.
            return db.query("emails", projection, selection, args, null, null, order);
        }

        @Override public void shutdown() { db.close(); }
        /**
         * The provider only answers queries; the write methods do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Stores what the launch stores, opens the pager on Specials and opens the first special's share panel. */
    @Before
    public void openSharePanel() throws Exception {
        // Registers the provider under the contacts authority, so queries on ContactsContract URIs
        // reach this class.
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        android.content.Context app = RuntimeEnvironment.getApplication();
        UserPreferences prefs = UserPreferences.getPreferences(app);
        // Stored before the pager is built, so its first screen sees a returning user with SYD as
        // origin.
        prefs.setOriginIata("SYD");
        prefs.acceptAgreement();
        prefs.setTooltipShown();
        SubscriptionManager.getSubscriptionManager(app).setRegistrationId("share-special-test");
        DataManager manager = DataManager.getDataManager(app);
        // Origins and then SYD's destinations are loaded from the server; get blocks until each
        // load is done, so the data is stored before the pager opens.
        new AirportLoader(null, manager).execute(Airport.getOriginListUrl()).get();
        new AirportLoader(null, manager, "SYD").execute(Airport.getDestinationListUrl("SYD")).get();

        controller = Robolectric.buildActivity(VirginSpecialsPagerActivity.class).setup();
        SpecialsListView list = controller.get().findViewById(R.id.specials_list);
        // The list fills asynchronously; waiting for a non-empty adapter avoids expanding a group
        // that does not exist yet.
        waitFor(() -> list.getExpandableListAdapter() != null && !list.getExpandableListAdapter().isEmpty());
        list.expandGroup(0);
        // Idling lays out the expanded group's rows, so getChildAt can find them.
        idle(0);
        // Walks the flat positions from the first visible one until a child row appears, skipping
        // group headers. getChildAt counts visible views only, so position first+i matches
        // getChildAt(i). For example, with the first visible position at 0, i=0 is group 0's
        // header and i=1 is its first child.
        for (int i = 0; row == null; i++) {
            long pos = list.getExpandableListPosition(list.getFirstVisiblePosition() + i);
            if (ExpandableListView.getPackedPositionType(pos) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                row = list.getChildAt(i);
                special = (Special) list.getExpandableListAdapter().getChild(
                        ExpandableListView.getPackedPositionGroup(pos), ExpandableListView.getPackedPositionChild(pos));
            }
        }
        View panel = row.findViewById(R.id.share_panel);
        // Sends a tap as two raw touch events, down and then up 50 ms later at (10, 10) in the
        // panel. The 500 ms idle then lets the panel finish opening.
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(500);
    }

    @After
    public void close() {
        // Undoes setup in reverse: the activity is destroyed, the subscription singleton dropped,
        // and the contacts database closed.
        controller.pause().stop().destroy();
        SubscriptionManager.destroy();
        contacts.shutdown();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 300 times, advancing the looper 100 ms and sleeping 50 ms each round,
        // which is about 15 s of real time. The final assert fails if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The share panel's button, shown unless the list hides it. */
    private View button(int id) {
        View button = row.findViewById(id);
        // The text and email buttons must be visible and every other share button hidden. For
        // example, twit_button must be hidden, yet performClick still runs its listener.
        assertEquals(id != R.id.txt_button && id != R.id.email_button, button.isShown());
        return button;
    }

    private EmailShareDialog openEmail() {
        button(R.id.email_button).performClick();
        // The dialog is shown through the looper, so it is idled first; the cast fails if a
        // different dialog came up.
        idle(0);
        return (EmailShareDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    @Test
    public void emailPicksAContactSendsThroughTheServerAndKeepsTheSender() throws Exception {
        EmailShareDialog dialog = openEmail();
        AutoCompleteTextView to = dialog.findViewById(R.id.recipients_email);
        // Typing "ann" should leave only Ann Lee; filtering happens off the main thread, so
        // waitFor polls the adapter count.
        to.setText("ann");
        waitFor(() -> to.getAdapter().getCount() == 1);
        to.showDropDown();
        idle(0);
        // Down selects the first suggestion and Enter picks it; each key gets a down and an up
        // event, as a real keypress does.
        for (int key : new int[] { KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER }) {
            to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("ann.lee@example.com", to.getText().toString());
        assertEquals("Ann Lee", ((TextView) dialog.findViewById(R.id.recipients_name)).getText().toString());

        // The nanoTime part makes the sender address unique, so the mail file search below matches
        // only this run's message.
        String me = "me." + System.nanoTime() + "@example.com";
        type(dialog, R.id.senders_email, me);
        type(dialog, R.id.senders_name, "Me Too");
        Button send = dialog.findViewById(R.id.send);
        send.performClick();
        // Once send is clicked, the cancel button reads Close.
        assertEquals("Close", ((Button) dialog.findViewById(R.id.cancel)).getText().toString());
        waitFor(() -> !dialog.isShowing());
        // No error dialog replaced the email dialog, so the send succeeded.
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        // Looks in the mail folder next to the trust store file for files whose text contains the
        // unique sender; files that can't be read are skipped.
        File[] mails = new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "mail")
                .listFiles((dir, name) -> {
                    try {
                        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8).contains(me);
                    } catch (java.io.IOException e) {
                        return false;
                    }
                });
        assertEquals(1, mails.length);
        String mail = new String(Files.readAllBytes(mails[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(mail, mail.contains("To: Ann Lee <ann.lee@example.com>"));
        assertTrue(mail, mail.contains("Subject: Me Too shared a flight special: " + special.getOrigin().getName()
                + " to " + special.getDestination().getName()));

        // Reopening the dialog must prefill the sender fields, which shows they were stored after
        // the send.
        EmailShareDialog again = openEmail();
        assertEquals(me, ((TextView) again.findViewById(R.id.senders_email)).getText().toString());
        assertEquals("Me Too", ((TextView) again.findViewById(R.id.senders_name)).getText().toString());
    }

    @Test
    public void emailSendIsEnabledOnlyWhileBothAddressesAreValid() {
        EmailShareDialog dialog = openEmail();
        Button send = dialog.findViewById(R.id.send);
        assertFalse(send.isEnabled());
        // Send needs both addresses valid. "me@example", which has no dot after the @, and
        // "ann.lee@", which has no domain, both keep it disabled.
        type(dialog, R.id.recipients_email, "ann.lee@example.com");
        assertFalse(send.isEnabled());
        type(dialog, R.id.senders_email, "me@example");
        assertFalse(send.isEnabled());
        type(dialog, R.id.senders_email, "me@example.com");
        assertTrue(send.isEnabled());
        type(dialog, R.id.recipients_email, "ann.lee@");
        assertFalse(send.isEnabled());
    }

    @Test
    public void emailRefusedByTheServerShowsEmailNotSent() throws Exception {
        EmailShareDialog dialog = openEmail();
        // This address passes the dialog's own check, so send is enabled; the refusal comes from
        // the server.
        type(dialog, R.id.recipients_email, "friend@example.c");
        type(dialog, R.id.senders_email, "me@example.com");
        dialog.findViewById(R.id.send).performClick();
        // Waits until a new dialog replaces the email dialog as the latest one.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Email not sent", ((TextView) error.findViewById(R.id.title)).getText().toString());
        // The email dialog stays open under the error until the error is confirmed; confirming it
        // closes both.
        assertTrue(dialog.isShowing());
        ((android.app.AlertDialog) error).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void smsHandsTheSpecialsTextToTheSmsApp() {
        button(R.id.txt_button).performClick();
        // The app starts a chooser, and the SMS intent is wrapped in the chooser's EXTRA_INTENT.
        Intent sms = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // An empty smsto: address leaves the recipient for the user to choose.
        assertEquals("smsto:", sms.getDataString());
        assertEquals(special.getSmsMessage(), sms.getStringExtra("sms_body"));
    }

    @Test
    public void twitterLoadsTheTweetPageAndClosesWhenTheTweetIsDone() {
        button(R.id.twit_button).performClick();
        idle(0);
        TwitterShareDialog dialog = (TwitterShareDialog) ShadowDialog.getLatestDialog();
        WebView web = dialog.findViewById(R.id.webview);
        // The tweet's text travels in the status query parameter of the page the dialog loaded.
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/intent/tweet", page.getPath());
        assertEquals(special.getTwitterMessage(), page.getQueryParameter("status"));
        // Handing the completion URL to the web view client stands for Twitter finishing the
        // tweet, and the dialog must then close.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://twitter.com/intent/tweet/complete?id=1");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void facebookAsksForTheWallPostAndTakesTheCancel() {
        button(R.id.facebook_button).performClick();
        // The Facebook calls are checked only through the log: the first Facebook entry names the
        // stream.publish dialog, with the special's name, text and booking link as parameters.
        String asked = ShadowLog.getLogsForTag("Facebook").get(0).msg;
        assertTrue(asked, asked.startsWith("dialog stream.publish"));
        assertTrue(asked, asked.contains("name=" + special.getUrlName()));
        assertTrue(asked, asked.contains("description=" + special.getFacebookMessage()));
        assertTrue(asked, asked.contains("link=" + special.getBookingUrl()));
        assertEquals("Dialog cancelled", ShadowLog.getLogsForTag("BaseDialogListener").get(0).msg);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void facebookUploadsNothingForABadAddressOrAFileThatIsNoImage() throws Exception {
        FacebookManager facebook = FacebookManager.getInstance(controller.get(), Sharing.Facebook.APP_ID);
        File text = File.createTempFile("upload", ".txt");
        Files.write(text.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        // Neither a malformed address nor a file that is not an image may reach a request; no
        // BaseRequestListener log entry shows nothing was sent.
        facebook.uploadImageWithURL("no address");
        facebook.uploadImageWithPath(text.getPath());
        assertTrue(ShadowLog.getLogsForTag("BaseRequestListener").isEmpty());
    }

    @Test
    public void htmlEmailAttachesTheFileItWroteWithTheBodysCharacters() throws Exception {
        // Non-ASCII characters check that the attachment is written as UTF-8 and reads back byte
        // for byte.
        String html = "<p>Sydney → Nadi, café fares</p>";
        Email.sendHtmlEmail(controller.get(), new String[] { "ann.lee@example.com" }, "Specials", html, "text/html");
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        // The chooser wraps the send intent, and EXTRA_STREAM on that inner intent is the Uri of
        // the attached file.
        Uri attached = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(html, new String(Files.readAllBytes(new File(attached.getPath()).toPath()), StandardCharsets.UTF_8));
    }
}
