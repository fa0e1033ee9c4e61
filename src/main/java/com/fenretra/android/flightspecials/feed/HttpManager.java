/*
 * Holds one lazily made HTTP client for the process, set up for HTTP/1.1, UTF-8 content, a pooled
 * thread-safe connection manager and no automatic redirects. getHttpManager and destroy are static
 * synchronized methods and so lock the class, which means the instance is made or torn down once
 * even with concurrent callers. destroy shuts the pool down, and the next get builds a fresh
 * client. execute adds a Basic authorization header when credentials are given and returns the
 * response with its entity unread.
 */
package com.fenretra.android.flightspecials.feed;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * One HTTP client shared by every feed, subscription and email request of the process. Its
 * connection manager is thread safe, since many loaders run at once.
 */
public class HttpManager {
    /**
     * As many connections per host as RequestQueue runs requests at once.
     */
    private static final int MAX_CONNECTIONS_PER_ROUTE = 10;
    /**
     * Cap across all hosts; with 10 per route, two hosts can each use their full share at once.
     */
    private static final int MAX_CONNECTIONS = 20;

    private static HttpManager instance = null;

    private final DefaultHttpClient client;

    private HttpManager() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
        // Requests beyond the per-host cap wait for a pooled connection to free up.
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));
        // Redirects are handed back to the caller: JSONLoader reads a 301 as a retired API version.
        HttpClientParams.setRedirecting(params, false);

        SchemeRegistry registry = new SchemeRegistry();
        // Ports 80 and 443 are used when a URL gives none; https goes through the library's
        // default SSL socket factory.
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        // The connection manager and the client share the same params, so both see the same limits
        // and protocol settings.
        client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }

    /**
     * Made on first use, and again after destroy().
     */
    public static synchronized HttpManager getHttpManager() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    /**
     * Shuts the connections down. The next getHttpManager() makes a new client.
     */
    public static synchronized void destroy() {
        if (instance != null) {
            // Any caller still holding the old instance keeps its client, whose connections are
            // now shut down.
            instance.client.getConnectionManager().shutdown();
            instance = null;
        }
    }

    /**
     * Runs the request and returns the raw response; the caller consumes its entity. With both a
     * user and a password, HTTP Basic credentials go with the request (preemptively, as the
     * subscription server is called elsewhere); otherwise none are sent.
     */
    public HttpResponse execute(HttpUriRequest request, String user, String pass) throws IOException {
        if (user != null && pass != null) {
            // BasicScheme.authenticate builds the Authorization header from user and password
            // encoded in UTF-8; false marks it as a server header rather than a proxy one. If only
            // one of the two values is given, no header is added.
            request.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(user, pass), HTTP.UTF_8, false));
        }
        return client.execute(request);
    }
}
