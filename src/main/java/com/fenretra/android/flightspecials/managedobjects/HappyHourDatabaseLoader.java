package com.fenretra.android.flightspecials.managedobjects;

import java.util.List;

/**
 * Reads the happy-hour list from the DataManager in the background. Results reach the listener
 * through onLoadedFromDatabase.
 */
public class HappyHourDatabaseLoader extends AbstractDatabaseLoader {

    public HappyHourDatabaseLoader(DataManager manager, DataLoaderListener listener) {
        super(manager, listener);
    }

    @Override
    protected List<?> doLoadFromDatabase(DataManager manager) {
        return manager.getHappyHourList();
    }

}
