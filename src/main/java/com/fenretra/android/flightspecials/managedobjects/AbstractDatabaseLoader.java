/*
 * Runs a subclass's database read on a background thread and hands the result to a listener on the
 * UI thread through onLoadedFromDatabase. DataLoaderListener also serves as a feed loader
 * listener, so one object takes database and feed results through separate callbacks.
 */
package com.fenretra.android.flightspecials.managedobjects;

import android.os.AsyncTask;

import com.fenretra.android.flightspecials.feed.AbstractFeedLoader;

import java.util.List;

public abstract class AbstractDatabaseLoader extends AsyncTask<Void, Void, List<?>> {

    public abstract static class DataLoaderListener implements AbstractFeedLoader.LoaderListener {

        /**
         * Feed results arrive here and go on to onLoadedFromFeed. Database results go to
         * onLoadedFromDatabase instead.
         */
        @Override
        public void onLoaded(List<?> result) {
            onLoadedFromFeed(result);
        }

        public abstract void onLoadedFromDatabase(List<?> result);

        public abstract void onLoadedFromFeed(List<?> result);
    }

    private final DataLoaderListener listener;
    private final DataManager manager;

    public AbstractDatabaseLoader(DataManager manager, DataLoaderListener listener) {
        super();
        this.listener = listener;
        this.manager = manager;
    }

    @Override
    protected List<?> doInBackground(Void... params) {

        List<?> returnValue = null;
        try {
            // Any exception is printed and leaves the result null, so the listener must handle a
            // null list.
            returnValue = doLoadFromDatabase(manager);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Called on the background thread, so it must not touch views.
     */
    protected abstract List<?> doLoadFromDatabase(DataManager manager);

    @Override
    protected void onPostExecute(List<?> result) {
        // With no listener the loaded list is dropped.
        if (listener != null) {
            listener.onLoadedFromDatabase(result);
        }
    }
}
