/*
 * Fetches a JSON document over HTTP through the shared HttpManager and parses it as an array or an
 * object. Every public fetch funnels into getJSONPayload, which executes the request and turns a
 * 301 response into ObsoleteApiVersionException. It then decodes the body using the charset from
 * the Content-Type header and releases the entity afterwards. Overloads without credentials pass
 * null username and password on to HttpManager.
 */
package com.fenretra.android.flightspecials.feed;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONLoader {
    private static final String TAG = JSONLoader.class.getSimpleName();

    /**
     * The URL is converted with toURI, which throws URISyntaxException for an address that is not
     * a valid URI.
     */
    public static JSONArray getJSON(URL url) throws JSONException, IOException, URISyntaxException, ObsoleteApiVersionException {
        return getJSON(new HttpGet(url.toURI()));
    }
    public static JSONArray getJSON(String urlStr) throws JSONException, IOException, URISyntaxException, ObsoleteApiVersionException {

        return getJSON(new HttpGet(urlStr));
    }
    public static JSONArray getJSON(String urlStr, String username, String password) throws JSONException, IOException, URISyntaxException, ObsoleteApiVersionException {
        String json = getJSONPayload(new HttpGet(urlStr), username, password);
        return new JSONArray(json);
    }
    public static JSONObject getJSONObject(String urlStr) throws JSONException, IOException, URISyntaxException, ObsoleteApiVersionException {
        String json = getJSONPayload(new HttpGet(urlStr), null, null);
        return new JSONObject(json);
    }
    public static JSONObject getJSONObject(String urlStr, String username, String password) throws JSONException, IOException, URISyntaxException, ObsoleteApiVersionException {
        String json = getJSONPayload(new HttpGet(urlStr), username, password);
        return new JSONObject(json);
    }

    public static JSONArray getJSON(HttpGet request) throws JSONException, IOException, ObsoleteApiVersionException {
        String json = getJSONPayload(request, null, null);
        return new JSONArray(json);
    }

    /**
     * Reads the whole body into one string and leaves parsing to the callers. Any exception from
     * execute or from reading propagates, after the finally block has consumed the entity.
     */
    public static String getJSONPayload(HttpUriRequest request, String username, String password) throws JSONException, IOException, ObsoleteApiVersionException {
        String charset;
        HttpEntity entity = null;

        try {
            HttpResponse response;
            HttpManager httpManager = HttpManager.getHttpManager();
            response = httpManager.execute(request, username, password);
            Log.i(TAG, "My response: " + response);
            // Taken before the 301 check so that finally releases the connection in both cases.
            entity = response.getEntity();
            // A permanent redirect is taken as the sign that this API version is retired. The feed
            // loader catches the exception and reports it to its listener as onObsoleteApiError.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY) {
                throw new ObsoleteApiVersionException();
            }

            charset = getContentCharSet(entity);
            // Without a charset parameter the body is decoded as ISO-8859-1, which maps each byte
            // to one char.
            if (charset == null) {
                charset = HTTP.ISO_8859_1;
            }

            Reader reader = new InputStreamReader(entity.getContent(), charset);

            StringBuffer sb = new StringBuffer();
            char[] tmp = new char[1024];
            int l;
            // read returns -1 only at the end of the stream. A chunk may be shorter than 1024, so
            // only the first l chars are appended.
            while ((l = reader.read(tmp)) != -1) {
                sb.append(tmp, 0, l);
            }
            reader.close();

            return sb.toString();
        } finally {
            if (entity != null) {
                entity.consumeContent();
            }
        }
    }

    /**
     * Takes the charset parameter of the first Content-Type element. For example,
     * "application/json; charset=UTF-8" yields "UTF-8", while "application/json" or a missing
     * header yields null.
     */
    public static String getContentCharSet(final HttpEntity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        String charset = null;
        if (entity.getContentType() != null) {
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }

    /**
     * Its message is fixed, and toString returns that message without the class name.
     */
    public static class ObsoleteApiVersionException extends Exception {
        private static final long serialVersionUID = 3153957885981241238L;

        @Override
        public String getMessage() {
            return "Example Air Best Fares Api version is no longer in use, please notify user to update application";
        }

        @Override
        public String toString() {
            return getMessage();
        }
    }
}
