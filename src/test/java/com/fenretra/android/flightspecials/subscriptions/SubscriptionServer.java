/*
 * Gives tests a registration id and direct access to the subscription server's list of links for
 * that id. register runs the app's own registration path through GCMRegistrar and
 * GCMIntentService. links, post and postHappyHour then address the server by that id through call,
 * which adds Basic credentials from Specifications.SubscriptionSpecs so the server sees the same
 * account as the app. await lets a test poll a condition while it advances the Robolectric main
 * looper.
 */
package com.fenretra.android.flightspecials.subscriptions;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fenretra.android.flightspecials.feed.Specifications;
import com.google.android.gcm.GCMRegistrar;
import com.telmebex.flightspecials.GCMIntentService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.Callable;

/**
 * Test helpers: a registration id from the push stand-in, and the shared stand-in server's
 * subscription list for it, read and written with the credentials the app sends.
 */
public class SubscriptionServer {

    /** Registers with the push stand-in and hands the id to the app's GCMIntentService. */
    public static String register(Context app) {
        GCMRegistrar.register(app);
        // GCMRegistrar.register only starts a service intent, and Robolectric records it rather
        // than running it, so the intent is taken from the shadow application and run by hand on
        // the next line.
        Intent registration = shadowOf((android.app.Application) app).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
        // Reads the id that handling the intent stored; this relies on handleIntent having run
        // synchronously just above.
        return GCMRegistrar.getRegistrationId(app);
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        // The 30000 ms budget is measured in wall time, not looper time, so slow background work
        // counts against it.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            // The check runs only after a false result, so a condition that is already true never
            // fails the test.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the paused main looper by 100 ms so that posted and delayed main-thread
            // work runs; the short sleep then gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * The path ends in a slash after the id; the response body must parse as a JSON array or the
     * call throws.
     */
    public static JSONArray links(String regId) throws Exception {
        return new JSONArray(call("GET", "GCM/" + regId + "/"));
    }

    /** Posts a link as the app's Add does; returns its id. */
    public static String post(String regId, String query) throws Exception {
        // The query is appended after the id as given, so callers must pass it already encoded;
        // the new link's id is read from the response object.
        return new JSONObject(call("POST", "GCM/" + regId + "/" + query)).getString("id");
    }

    /** Subscribes to happy hour as the Alerts page does; returns the id. */
    public static String postHappyHour(String regId) throws Exception {
        return new JSONObject(call("POST", "HAPPY_HOUR/GCM/" + regId)).getString("id");
    }

    /**
     * optString keeps links that lack the key from throwing; the first match wins and null means
     * none matched.
     */
    public static JSONObject find(JSONArray links, String key, String value) throws Exception {
        for (int i = 0; i < links.length(); i++) {
            if (value.equals(links.getJSONObject(i).optString(key))) return links.getJSONObject(i);
        }
        return null;
    }

    private static String call(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "https://mobile.airline.example/bestfares/v2/subscriptions/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (Specifications.SubscriptionSpecs.USERNAME + ":" + Specifications.SubscriptionSpecs.PASSWORD).getBytes(StandardCharsets.UTF_8)));
        // getInputStream throws for an error status, so a failed request fails the calling test;
        // try-with-resources closes the stream.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
