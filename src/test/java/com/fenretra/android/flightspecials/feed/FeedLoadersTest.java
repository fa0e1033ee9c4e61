/*
 * These tests exercise the feed loaders and DataManager's stored lists under Robolectric. The
 * airport and specials tests run the AsyncTask loaders with a null listener and block on get() for
 * up to 30 seconds, then query what the manager stored. The charset, fare and 301 tests each start
 * an in-process HTTP server on a free loopback port that answers with fixed bodies, and stop it in
 * a finally block. The 301 test also idles the main looper so the listener's posted calls run
 * before they are checked.
 */
package com.fenretra.android.flightspecials.feed;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.fenretra.android.flightspecials.FlightSpecialsApplication;
import com.fenretra.android.flightspecials.managedobjects.Airport;
import com.fenretra.android.flightspecials.managedobjects.DataManager;
import com.fenretra.android.flightspecials.managedobjects.Fare;
import com.fenretra.android.flightspecials.managedobjects.Special;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The loaders the launch rests on, against the stand-in server (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedLoadersTest {
	/**
	 * The loaders write through this same manager, and the assertions read back through it.
	 */
	private final DataManager manager = DataManager.getDataManager(RuntimeEnvironment.getApplication());

	@Before
	public void dropSingletons() {
		// Managers cached by an earlier test are dropped so they do not share its stored lists.
		FlightSpecialsApplication.destroyManagers();
	}

	@Test
	public void airportLoaderStoresOriginsAndTheDestinationsOfAnOrigin() throws Exception {
		// get() blocks until each load finishes, so the stored lists can be read straight away.
		// The second loader is given "MEL", so the destinations it stores are filed under MEL.
		new AirportLoader(null, manager).execute(Airport.getOriginListUrl()).get(30, SECONDS);
		new AirportLoader(null, manager, "MEL").execute(Airport.getDestinationListUrl("MEL")).get(30, SECONDS);

		Airport auckland = manager.getOriginAirport("AKL");
		assertEquals("New Zealand", auckland.getCountry());
		assertEquals(-37.0082, auckland.getLatitude(), 1e-6);
		// MEL flies to SYD, OOL and AKL in stubs/server/data.
		for (String code : new String[] {"SYD", "OOL", "AKL"}) {
			assertNotNull(code, manager.getDestinationAirport("MEL", code));
		}
		// BNE is in no MEL destination row. No destination list was loaded for SYD, so even MEL is
		// not found under it.
		assertNull(manager.getDestinationAirport("MEL", "BNE"));
		assertNull(manager.getDestinationAirport("SYD", "MEL"));
	}

	@Test
	public void specialsLoaderKeepsOnlyRoutesToKnownDestinations() throws Exception {
		Airport sydney = new Airport("{\"iataCode\":\"SYD\",\"airport\":\"Sydney\",\"country\":\"Australia\"}");
		manager.insertOriginList(Arrays.asList(sydney));
		// Of the seven routes the feed has from SYD, only two lead to destinations known here.
		manager.insertDestinationList(Arrays.asList(
				new Airport("{\"iataCode\":\"MEL\",\"airport\":\"Melbourne\",\"country\":\"Australia\"}"),
				new Airport("{\"iataCode\":\"OOL\",\"airport\":\"Gold Coast\",\"country\":\"Australia\"}")), "SYD");

		// Using the all-destinations airport as the destination stores the specials under the
		// "ALLDEST" key read below.
		new SpecialsLoader(null, manager, sydney, Airport.getAllDestinationsAirport())
				.execute(Special.getSpecialsUrl("SYD")).get(30, SECONDS);

		List<Special> stored = manager.getSpecialsList("SYD", "ALLDEST");
		// A TreeSet sorts the codes and drops repeats, so "[MEL, OOL]" means no special to any
		// other destination was kept.
		TreeSet<String> destinations = new TreeSet<String>();
		for (Special special : stored) {
			destinations.add(special.getDestination().getIataCode());
		}
		assertEquals("[MEL, OOL]", destinations.toString());
		// Five specials survive in total across the two known destinations.
		assertEquals(5, stored.size());
	}

	@Test
	public void jsonLoaderDecodesByTheCharsetNamedElseByIsoLatin1() throws Exception {
		// Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The same text is served in UTF-8 with a charset parameter and in ISO-8859-1 with none.
		// Both must decode to the same string, so a body without a named charset has to be read as
		// ISO-8859-1.
		serve(server, "/utf8", "application/json; charset=UTF-8", "[\"Nouméa\"]".getBytes(StandardCharsets.UTF_8));
		serve(server, "/latin1", "application/json", "[\"Nouméa\"]".getBytes(StandardCharsets.ISO_8859_1));
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertEquals("Nouméa", JSONLoader.getJSON(base + "/utf8").getString(0));
			assertEquals("Nouméa", JSONLoader.getJSON(base + "/latin1").getString(0));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void parserKeepsEachFaresPriceAndJourneyType() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The body holds one route with one fare. 99.5 is exact in a float, so the price is
		// compared with zero tolerance.
		serve(server, "/fares", "application/json", ("[{\"origin\":{\"code\":\"SYD\"},\"destination\":{\"code\":\"MEL\"},"
				+ "\"fares\":[{\"price\":99.5,\"journeyType\":\"oneway\"}]}]").getBytes(StandardCharsets.UTF_8));
		server.start();
		try {
			Fare fare = Parser.parseFares(RuntimeEnvironment.getApplication(),
					new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/fares")).get(0);
			assertEquals("oneway", fare.getJourneyType());
			assertEquals(99.5f, fare.getPrice(), 0f);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void retiredApiIsReportedOnTheMainThreadBeforeTheNullResult() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/retired", exchange -> {
			// A length of -1 sends the 301 with no body.
			exchange.sendResponseHeaders(301, -1);
			exchange.close();
		});
		server.start();
		final List<String> calls = new ArrayList<String>();
		final AbstractFeedLoader.LoaderListener listener = new AbstractFeedLoader.LoaderListener() {
			public void onLoaded(List<?> result) {
				calls.add(result + " on main " + (Looper.myLooper() == Looper.getMainLooper()));
			}
			public void onObsoleteApiError() {
				calls.add("retired on main " + (Looper.myLooper() == Looper.getMainLooper()));
			}
		};
		try {
			// process only returns null.
			new AbstractFeedLoader(listener) {
				protected List<?> process(JSONArray specials) {
					return null;
				}
			}.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/retired").get(30, SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			server.stop(0);
		}
		// The retired-API callback must come first, then onLoaded with a null result, and both
		// must run on the main thread.
		assertEquals("[retired on main true, null on main true]", calls.toString());
	}

	@Test
	public void beforeAnyListIsStoredAGroupIsNotFoundAndHappyHourReadsCloseTheDatabase() {
		// No list has been stored in this manager yet.
		DataManager empty = DataManager.getDataManager(RuntimeEnvironment.getApplication());
		assertNull(empty.getDestinationAirport("SYD", "COUNTRY:Australia"));
		// The handle is taken before the happy-hour read. The read must close it, which makes
		// isOpen false afterwards.
		SQLiteDatabase db = empty.getReadableDatabase();
		assertEquals(0, empty.getHappyHourList().size());
		assertFalse(db.isOpen());
	}

	/**
	 * Each request gets a 200 with the given Content-Type and the exact body length. Closing the
	 * response stream in try-with-resources ends the exchange.
	 */
	private static void serve(HttpServer server, String path, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}
}
