/*
 * These tests run JSONLoader, and through it HttpManager, against an HttpServer on the loopback
 * address. /feed records the Authorization header it receives and returns an empty JSON array.
 * /retired answers 301 with a Location that points back at /feed. The server is built before each
 * test; afterwards HttpManager is destroyed and the server stopped, so no connections carry over
 * between tests.
 */
package com.fenretra.android.flightspecials.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HttpManager as JSONLoader uses it, against a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
    private HttpServer server;
    private String base;
    /**
     * The field is volatile because the server's handler thread writes it and the test thread
     * reads it. Each /feed request overwrites it, including with null when no header is sent.
     */
    private volatile String authorization;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            respond(exchange, 200, "[]");
        });
        server.createContext("/retired", exchange -> {
            // The Location points at a working endpoint, so following the redirect would succeed.
            // The test requires that it is not followed.
            exchange.getResponseHeaders().set("Location", base + "/feed");
            respond(exchange, 301, "moved");
        });
        server.start();
        // The /retired handler reads base only when a request arrives, so setting it after start
        // is early enough.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void stopServer() {
        HttpManager.destroy();
        server.stop(0);
    }

    @Test
    public void sendsBasicCredentialsOnlyWhenGiven() throws Exception {
        // The expected header is "Basic " plus the Base64 of "user:pass".
        JSONLoader.getJSON(base + "/feed", "user", "pass");
        assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes(StandardCharsets.UTF_8)), authorization);

        // Without credentials no Authorization header may be sent, which leaves the recorded value
        // null.
        JSONLoader.getJSON(base + "/feed");
        assertNull(authorization);
    }

    /**
     * There are eleven requests, i from 0 to 10, and each must throw ObsoleteApiVersionException.
     * The timeout turns a request stuck waiting for a connection into a failure. The final /feed
     * call shows connections are still available and parses "[]" to length 0.
     */
    @Test(timeout = 30000)
    public void movedPermanentlyReachesTheCallerAndFreesTheConnection() throws Exception {
        // More 301s than one host has connections: each must be released, or the pool runs dry.
        for (int i = 0; i <= 10; i++) {
            try {
                JSONLoader.getJSON(base + "/retired");
                fail("the 301 was followed");
            } catch (JSONLoader.ObsoleteApiVersionException expected) {
            }
        }
        assertEquals(0, JSONLoader.getJSON(base + "/feed").length());
    }
}
