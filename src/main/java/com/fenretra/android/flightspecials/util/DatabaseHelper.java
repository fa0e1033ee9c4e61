/*
 * Holds one Fare table of fare prices, dates, booking links and origin, destination, currency and
 * category ids, and rebuilds it when the stored schema version differs from DATABASE_VERSION.
 */
package com.fenretra.android.flightspecials.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates and manages the application's database.
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    
    private static final String DATABASE_NAME = "flightspecials";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open of an existing
     * database.
     */
    private static final int DATABASE_VERSION = 1;
    
    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        
        // In SQLite an INTEGER PRIMARY KEY column aliases the rowid, so FareId doubles as the
        // row's identity.
        String sqlFareTable = "CREATE TABLE Fare ("
                + "BookingUrl TEXT, "
                + "CabinOfService TEXT, "
                + "Price NUMERIC, "
                + "Conditions TEXT, "
                + "BookingEndDate TEXT, "
                + "BookingStartDate TEXT, "
                + "JourneyTypeId NUMERIC, "
                + "TravelEndDate TEXT, "
                + "TravelStartDate TEXT, "
                + "FareId INTEGER PRIMARY KEY, "
                + "OriginId NUMERIC, "
                + "DestinationId NUMERIC, "
                + "CurrencyId NUMERIC, "
                + "CategoryId NUMERIC);";

        db.execSQL(sqlFareTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping before recreating discards every stored fare on any version change, in either
        // direction.
        db.execSQL("DROP TABLE IF EXISTS Fare");
        onCreate(db);
    }

}
