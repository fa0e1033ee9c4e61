/*
 * Opens the page with no specials stored and checks two things: the failing reload ends with
 * dialog 102, and a pull made offline ends with dialog 101. Neither case leaves the list
 * refreshing.
 */
package com.fenretra.android.flightspecials;

import static com.fenretra.android.flightspecials.SpecialsPage.waitFor;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Run against a server that has retired the fares API (301), so every specials load fails: the
 * origins and destinations still load.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialsRefreshRetiredApiTest {

    @Test
    public void failingFeedGivesTheServerErrorAfterItsRetriesAndOfflineTheNoInternetDialog() throws Exception {
        final SpecialsPage s = new SpecialsPage(false);
        s.prefs.setTooltipShown();
        s.open(false);
        waitFor(() -> Integer.valueOf(102).equals(shadowOf(s.activity).getLastShownDialogId()));
        assertFalse(s.list.isRefreshing());

        ConnectivityManager network = (ConnectivityManager) s.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the app finds no connection when the pull reloads.
        shadowOf(network).setActiveNetworkInfo(null);
        s.pull();
        waitFor(() -> Integer.valueOf(101).equals(shadowOf(s.activity).getLastShownDialogId()));
        assertFalse(s.list.isRefreshing());
    }
}
