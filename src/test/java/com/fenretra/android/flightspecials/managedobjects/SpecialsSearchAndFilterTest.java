/*
 * These tests take the DataManager of a SpecialsPage built with true, which already holds SYD's
 * ports and specials. They check the destination filters for an airport, a COUNTRY: or REGION:
 * group and ALLDEST. They also check that SpecialsDatabaseLoader reports through
 * onLoadedFromDatabase, and how the port searches match typed text. Helpers flatten results into
 * sorted code lists or name lists so each case is a single string comparison.
 */
package com.fenretra.android.flightspecials.managedobjects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenretra.android.flightspecials.SpecialsPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The stored specials filtered by destination, and the port search, on the stand-in server's data for SYD. */
@RunWith(RobolectricTestRunner.class)
public class SpecialsSearchAndFilterTest {

    private DataManager manager;

    @Before
    public void storeSydneysPortsAndSpecials() throws Exception {
        // Every test reads the data already stored through this manager and loads nothing itself.
        manager = new SpecialsPage(true).manager;
    }

    /**
     * Codes are sorted so database order does not matter. Repeats are kept, one per special.
     */
    private String specialsTo(String destination) {
        List<String> codes = new ArrayList<String>();
        for (Special special : manager.getSpecialsList("SYD", destination)) {
            codes.add(special.getDestination().getIataCode());
        }
        Collections.sort(codes);
        return codes.toString();
    }

    private static String names(List<? extends ServiceableLocation> ports) {
        List<String> names = new ArrayList<String>();
        for (ServiceableLocation port : ports) {
            names.add(port.getName());
        }
        return names.toString();
    }

    @Test
    public void storedSpecialsAreFilteredByAirportCountryOrRegion() {
        // The counts add up: Australia's six are MEL's three, OOL's two and BNE's one.
        // Queensland's three are BNE plus both OOL. ALLDEST adds AKL, DPS, NAN and NOU for ten.
        assertEquals("[MEL, MEL, MEL]", specialsTo("MEL"));
        assertEquals("[BNE, MEL, MEL, MEL, OOL, OOL]", specialsTo("COUNTRY:Australia"));
        assertEquals("[BNE, OOL, OOL]", specialsTo("REGION:Queensland"));
        assertEquals("[AKL, BNE, DPS, MEL, MEL, MEL, NAN, NOU, OOL, OOL]", specialsTo("ALLDEST"));
    }

    @Test
    public void theDatabaseLoaderHandsItsSpecialsToOnLoadedFromDatabase() throws Exception {
        final List<String> calls = new ArrayList<String>();
        // Only onLoadedFromDatabase may be called, with the three MEL specials counted above.
        new SpecialsDatabaseLoader(manager, new AbstractDatabaseLoader.DataLoaderListener() {
            public void onLoadedFromDatabase(List<?> result) { calls.add("database " + result.size()); }
            public void onLoadedFromFeed(List<?> result) { calls.add("feed"); }
            public void onObsoleteApiError() { }
        }, "SYD", "MEL").execute().get(30, TimeUnit.SECONDS);
        // The listener call is posted to the main looper, so idling is needed before calls is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[database 3]", calls.toString());
    }

    @Test
    public void searchMatchesWordBeginningsNearEachOtherAndAWholeLastWordBeforeASpace() {
        // Leading spaces are ignored, and "zealand ne" still finds Auckland.
        assertEquals("[Auckland]", names(manager.searchOriginList("  auck", true)));
        assertEquals("[Auckland]", names(manager.searchOriginList("zealand ne", true)));
        // With a trailing space the last word must be whole: "syd " finds nothing while "sydney "
        // finds Sydney.
        assertEquals("[]", names(manager.searchOriginList("syd ", true)));
        assertEquals("[Sydney]", names(manager.searchOriginList("sydney ", true)));
        // "gold co" matches Gold Coast, but "go coast" matches nothing.
        assertEquals("[Gold Coast]", names(manager.searchDestinationList("gold co", "SYD", true)));
        assertEquals("[]", names(manager.searchDestinationList("go coast", "SYD", true)));
        // "queens" returns the Queensland region and both of its airports.
        assertEquals("[Brisbane, Gold Coast, Queensland]", names(manager.searchDestinationList("queens", "SYD", true)));
    }
}
