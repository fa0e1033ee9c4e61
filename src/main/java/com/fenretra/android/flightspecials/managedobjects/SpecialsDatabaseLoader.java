/*
 * Database loader that returns the specials list the DataManager holds for an origin and
 * destination backend code pair fixed at construction.
 */
package com.fenretra.android.flightspecials.managedobjects;

import java.util.List;

public class SpecialsDatabaseLoader extends AbstractDatabaseLoader {
    private final String fFrom;
    private final String fTo;

    public SpecialsDatabaseLoader(DataManager dataManager, 
                              DataLoaderListener listener,
                              String backendFrom,
                              String backendTo) {
        super(dataManager, listener);

        fFrom = backendFrom;
        fTo = backendTo;
    }

    /**
     * Passes both stored codes through unchanged, including a null destination.
     */
    @Override
    protected List<?> doLoadFromDatabase(DataManager dataManager) {
        return dataManager.getSpecialsList(fFrom, fTo);
    }
}
