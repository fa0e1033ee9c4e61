package com.fenretra.android.flightspecials.feed;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Runs a feed download in the background. params[0] is the URL. params[1] and params[2] are a
 * username and password, used only for https URLs. On any failure, listeners get null.
 */
public abstract class AbstractFeedLoader extends AsyncTask<String, Integer, List<?>> {
	private static final String TAG = AbstractFeedLoader.class.getSimpleName();
    private final LoaderListener listener;
    private boolean obsoleteApi;
	
	public AbstractFeedLoader(LoaderListener listener) {
        this.listener = listener;
	}

	@Override
	protected List<?> doInBackground(String... params) {
		JSONArray specials;
        List<?> results = null;
        try {
            String url = params[0];
            Log.i(TAG, url);

            // With fewer than three params, or a non-https URL, any credentials are ignored.
            if(url.startsWith("https") && params.length >= 3) {
                specials = JSONLoader.getJSON(params[0], params[1], params[2]);
            } else {
                specials = JSONLoader.getJSON(params[0]);
            }
            results = process(specials);
        } catch (JSONLoader.ObsoleteApiVersionException e) {
            obsoleteApi = true;
        } catch (Exception e) {
			e.printStackTrace();
		}

        return results;
	}
	
	@Override
	protected void onPostExecute(List<?> results) {
        if(listener != null) {
            // A retired API is reported here, on the UI thread, just before the null result.
            if(obsoleteApi) {
                listener.onObsoleteApiError();
            }
            listener.onLoaded(results);
        }
	}
	
	/**
	 * Runs on the background thread. A thrown JSONException yields a null result.
	 */
	protected abstract List<?> process(final JSONArray specials) throws JSONException;

    /**
     * Listener that informs about the loading status of the JSONs.
     */
    public interface LoaderListener {
        /**
         * Called when the feedloader has finished loading and processing the JSON loaded from the API.
         *
         * @param result a list of elements made from the JSONArray
         */
        public void onLoaded(List<?> result);

        /**
         * Called when the API version has changed (usually there was a big change, and a new application update is
         * required). The {@link JSONLoader.ObsoleteApiVersionException} has been triggered.
         *
         * @see JSONLoader#getJSON(HttpGet) 
         */
        public void onObsoleteApiError();
    }
}
