/*
 * Persists the app's airport lists, fare specials, happy hour specials and subscriptions in one
 * SQLite database behind a single SQLiteOpenHelper instance obtained through getDataManager.
 * Origin and destination airports go into FTS3 virtual tables that the insert methods create on
 * demand, so several readers first check tableExists and return null or false when the table is
 * absent. The specials, happy hour and subscription tables are created up front by onCreate with
 * all-TEXT columns. Rows keep each object's full JSON, and readers rebuild Airport and Special
 * objects from it, using the other columns only for filtering and full-text MATCH searches. Public
 * methods generally open the database, do their work and close it before returning, while private
 * overloads taking an SQLiteDatabase let one open handle serve several steps.
 */
package com.fenretra.android.flightspecials.managedobjects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.fenretra.android.flightspecials.feed.HappyHourLoader;
import com.fenretra.android.flightspecials.subscriptions.Subscription;
import com.fenretra.android.flightspecials.subscriptions.SubscriptionLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class DataManager extends SQLiteOpenHelper {

	private static final String TAG = DataManager.class.getSimpleName();

	/**
	 * Shared instance. getDataManager fills it lazily and destroy clears it, so every caller
	 * between those two points works through the same helper.
	 */
	private static DataManager sInstance;
	private static final String DB_NAME = "flight_specials_db";
	/**
	 * Handed to SQLiteOpenHelper. onCreate runs only when the database file is first created, so
	 * tables added there reach an existing install only through onUpgrade when this number is
	 * raised.
	 */
	private static final int DB_VERSION = 1;
	private static final String AUTO_COLUMN_ID = "_id";
	
	private static final String TABLE_ORIGIN = "origin_table";
	private static final String TABLE_DESTINATION = "destination_table";
	private static final String TABLE_SPECIALS = "specials_table";
	private static final String TABLE_HAPPY_HOUR = "happy_hour_table";
	private static final String TABLE_SUBSCRIPTIONS = "subscriptions";
	private static final String TABLE_SUBSCRIPTION_LINKS = "subscription_links";
	
	/**
	 * Airport column names are taken from Airport.Key because the insert methods write one column
	 * per Airport.Key value. The origin and destination FTS tables must therefore list each key,
	 * or SQLiteDatabase.insert rejects the row and returns -1.
	 */
	private static final String COLUMN_AIRPORT_IATA = Airport.Key.IATA.key;
	private static final String COLUMN_AIRPORT_NAME = Airport.Key.NAME.key;
	private static final String COLUMN_AIRPORT_COUNTRY = Airport.Key.COUNTRY.key;
	private static final String COLUMN_AIRPORT_REGION = Airport.Key.REGION.key;
	private static final String COLUMN_AIRPORT_LATITUDE = Airport.Key.LATITUDE.key;
	private static final String COLUMN_AIRPORT_LONGITUDE = Airport.Key.LONGITUDE.key;
	private static final String COLUMN_AIRPORT_INTERNATIONAL = Airport.Key.INTERNATIONAL.key;
	private static final String COLUMN_DESTINATION_IATA = "destination_iata";
	private static final String COLUMN_ORIGIN_IATA = "origin_iata";
	private static final String COLUMN_ORIGIN_NAME = "origin_name";
	private static final String COLUMN_JSON_STRING = "json_string";
	/**
	 * Holds the System.currentTimeMillis value, in milliseconds, at which a destination list was
	 * stored; hasDestinationList compares it with the current time.
	 */
	private static final String COLUMN_DESTINATION_TIME = "last_refreshed";
	private static final String COLUMN_DESTINATION_NAME = "destination_name";
	private static final String COLUMN_FARE_PRICE = "fare_price";

	/**
	 * Names of the FTS3 virtual tables; they do not exist until insertOriginList or
	 * insertDestinationList creates them.
	 */
	private static final String FTS3_ORIGIN = "origin_fts3";
	private static final String FTS3_DESTINATION = "destination_fts";

	/**********************************************/
	// HOW LONG TO KEEP THE DESTINATION LIST
	/**********************************************/

	private static final long DESTINATION_LIST_STALE_TIME = 1000 * 60 * 30; // 30 minutes

	/**********************************************/
	// QUERY STRINGS
	/**********************************************/

	private static final String QUERY_CREATE_TABLE = "CREATE TABLE %s(" + AUTO_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, %s);";
	/**
	 * Filled by createFts3Table with a comma-joined column list that, unlike QUERY_CREATE_TABLE,
	 * adds no TEXT type to each name.
	 */
	private static final String QUERY_CREATE_FTS_TABLE = "CREATE VIRTUAL TABLE %s USING fts3(" + AUTO_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, %s);";
	private static final String QUERY_DROP_TABLE = "DROP TABLE IF EXISTS %s";
	/**
	 * Looks the name up in sqlite_master; tableExists treats any returned row as proof that the
	 * table is present.
	 */
	private static final String QUERY_TABLE_EXISTS = "SELECT name FROM sqlite_master WHERE type='table' AND name ='%s'";

	private static final String QUERY_ORIGIN_ALL = "SELECT * FROM " + FTS3_ORIGIN;
	private static final String QUERY_ORIGIN_AIRPORT = "SELECT * FROM " + FTS3_ORIGIN + " WHERE " + COLUMN_AIRPORT_IATA + " = '%s'";
	
	/**
	 * Both destination queries filter on origin_iata because the one destination table holds the
	 * lists of several origins side by side.
	 */
	private static final String QUERY_DESTINATION_LIST = "SELECT * FROM " + FTS3_DESTINATION + " WHERE " + COLUMN_ORIGIN_IATA + " = '%s'";
	private static final String QUERY_DESTINATION_AIRPORT = "SELECT * FROM " + FTS3_DESTINATION + " WHERE " + COLUMN_ORIGIN_IATA + " = '%s' AND " + COLUMN_AIRPORT_IATA + " = '%s'";
	
	private static final String QUERY_COUNTRIES_LIST = "SELECT DISTINCT " + COLUMN_AIRPORT_COUNTRY + " FROM " + FTS3_DESTINATION + " WHERE " + COLUMN_ORIGIN_IATA + " = '%s'";
	/**
	 * Skips regions whose name equals their country, so a region named like its country is offered
	 * only once, as the country group.
	 */
	private static final String QUERY_REGIONS_LIST = "SELECT DISTINCT " + COLUMN_AIRPORT_REGION + " FROM " + FTS3_DESTINATION + " WHERE " + COLUMN_AIRPORT_REGION + " != " + COLUMN_AIRPORT_COUNTRY + " AND " + COLUMN_ORIGIN_IATA + " = '%s'";
	private static final String QUERY_DESTINATION_AIRPORTS_IN_COUNTRY = "SELECT * FROM " + FTS3_DESTINATION + " WHERE " + COLUMN_ORIGIN_IATA + " = '%s' AND " + COLUMN_AIRPORT_COUNTRY + " = '%s'";
	private static final String QUERY_DESTINATION_AIRPORTS_IN_REGION = "SELECT * FROM " + FTS3_DESTINATION + " WHERE " + COLUMN_ORIGIN_IATA + " = '%s' AND " + COLUMN_AIRPORT_REGION + " = '%s'";

	/**
	 * Wraps a search term in double quotes for the FTS MATCH expression; formatSearchPhrase
	 * applies it to every word.
	 */
	private static final String SEARCH_KEYWORD_FORMAT = "\"%s\"";
	private static final String QUERY_SEARCH_DESTINATION_LIST = "SELECT * FROM " + FTS3_DESTINATION + " WHERE " + COLUMN_ORIGIN_IATA + " = '%s' AND  %s MATCH '%s';";
	private static final String QUERY_SEARCH_ORIGIN_LIST = "SELECT * FROM " + FTS3_ORIGIN + " WHERE %s MATCH '%s';";
	
	/**
	 * The second %s is a column name and the third its value, so one template serves country,
	 * region and single-destination filtering in getSpecialsList.
	 */
	private static final String QUERY_SPECIALS = "SELECT * FROM " + TABLE_SPECIALS + " WHERE " + COLUMN_ORIGIN_IATA + "='%s' AND %s='%s'";
	private static final String QUERY_SPECIALS_ALL = "SELECT * FROM " + TABLE_SPECIALS + " WHERE " + COLUMN_ORIGIN_IATA + "='%s'";

	private static final String QUERY_HAPPY_HOUR = "SELECT * FROM " + TABLE_HAPPY_HOUR;
	
	/**
	 * Column list for the origin FTS table. insertOriginList writes the JSON plus one column per
	 * Airport.Key, so each key must appear here.
	 */
	private static String[] ORIGIN_COLUMNS = new String[] {
		COLUMN_AIRPORT_IATA,
		COLUMN_AIRPORT_NAME,
		COLUMN_AIRPORT_COUNTRY,
		COLUMN_AIRPORT_REGION,
		COLUMN_AIRPORT_LATITUDE,
		COLUMN_AIRPORT_LONGITUDE,
		COLUMN_AIRPORT_INTERNATIONAL,
		COLUMN_JSON_STRING	
	};
	
	/**
	 * Like ORIGIN_COLUMNS plus the refresh time and the owning origin, which let several origins'
	 * lists share this table and be aged separately.
	 */
	private static String[] DESTINATION_COLUMNS = new String[] {
		COLUMN_AIRPORT_IATA,
		COLUMN_AIRPORT_NAME,
		COLUMN_AIRPORT_COUNTRY,
		COLUMN_AIRPORT_REGION,
		COLUMN_AIRPORT_LATITUDE,
		COLUMN_AIRPORT_LONGITUDE,
		COLUMN_AIRPORT_INTERNATIONAL,
		COLUMN_DESTINATION_TIME,
		COLUMN_JSON_STRING,
		COLUMN_ORIGIN_IATA
	};

	/**
	 * Country and region are copied from each special's destination, so the group filters in
	 * getSpecialsList need only this table.
	 */
	private static String[] SPECIALS_COLUMNS = new String[] {
		COLUMN_ORIGIN_IATA,
		COLUMN_DESTINATION_IATA,
		COLUMN_AIRPORT_COUNTRY,
		COLUMN_AIRPORT_REGION,
		COLUMN_JSON_STRING
	};
	
	/**
	 * Names are stored beside the IATA codes because getHappyHourList rebuilds its airports from
	 * these columns rather than from the destination table.
	 */
	private static String[] HAPPY_HOUR_COLUMNS = new String[] {
		COLUMN_ORIGIN_IATA,
		COLUMN_ORIGIN_NAME,
		COLUMN_DESTINATION_IATA,
		COLUMN_DESTINATION_NAME,
		COLUMN_JSON_STRING,
	};


	/**
	 * Subscriptions Section
	 **/
	
	private static final String WHERE_CLAUSE_MATCH_SUBSCRIPTION_LINK = "origin='%s' AND destination='%s' AND subscription_id='%s'";
	
	private static final String QUERY_SUBSCRIPTION_LINKS = "SELECT subscription_links.* FROM subscription_links";
	/**
	 * Filters on the parent subscription's enabled flag, not on each link's own enabled column.
	 * The comparison with text '1' matches rows written with the integer 1, since the column has
	 * TEXT affinity and stores it as '1'.
	 */
	private static final String QUERY_ENABLED_SUBSCRIPTION_LINKS = QUERY_SUBSCRIPTION_LINKS +" JOIN subscriptions ON subscription_links.subscription_id = subscriptions.id " +
																   "WHERE subscriptions.enabled='1'";
	/**
	 * A link is identified by origin, destination and subscription_id together.
	 * updateSubscriptionLink reuses the same clause, so the lookup and the update hit the same
	 * rows.
	 */
	private static final String QUERY_MATCHING_SUBSCRIPTION_LINK = "SELECT * FROM subscription_links WHERE " + WHERE_CLAUSE_MATCH_SUBSCRIPTION_LINK;
	/**
	 * Matches the app's own id column, not the AUTOINCREMENT _id; %d needs a numeric argument.
	 */
	private static final String QUERY_GET_SUBSCRIPTION = "SELECT * FROM subscriptions WHERE id = '%d'";
	
	/**********************************************/
	// SINGLETON FUNCTIONALITY
	/**********************************************/

	public static DataManager getDataManager(Context context){
		// Uses the application context, so the stored helper holds no Activity or other
		// short-lived context. With no instance yet and a null context, this returns null.
		if (sInstance == null && context != null)
			sInstance = new DataManager(context.getApplicationContext());
		return sInstance;
	}
	
	public static void destroy(){
		// Only drops the reference; the next getDataManager call builds a fresh helper.
		sInstance = null;
	}

	private DataManager(Context context) {
		// A null CursorFactory gives the default cursors.
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**********************************************/
	// TABLE INITIALIZATION AND UPGRADE
	/**********************************************/

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		//Origin and Destination are FTS3 tables created on demand
		//so these are not included here
		
		// Subscriptions 
		createTable(db, TABLE_SUBSCRIPTIONS, COLUMN_ORIGIN_IATA,
											 COLUMN_ORIGIN_NAME,
											 COLUMN_DESTINATION_IATA,
											 COLUMN_DESTINATION_NAME,
											 "cabin_of_service",
											 "id",
											 "enabled",
											 "deleted",
											 "created",
											 "price",
											 "start_date",
											 "end_date");
		
		// Subscription links 
		createTable(db, TABLE_SUBSCRIPTION_LINKS,
				"origin",
				"destination",
				"link_id",
				"subscription_id",
				"enabled");
		
		// Specials table
		createTable(db, TABLE_SPECIALS, SPECIALS_COLUMNS);
		
		// Happy Hour
		createTable(db, TABLE_HAPPY_HOUR, HAPPY_HOUR_COLUMNS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**********************************************/
	// TABLE CREATION AND ACCESS METHODS
	/**********************************************/

	public void clearTables(){ 
		// Drops only the origin FTS table. Destination, specials, happy hour and subscription data
		// stay, and the next insertOriginList recreates the table.
		SQLiteDatabase db = getWritableDatabase();
		if(tableExists(db, FTS3_ORIGIN))
			dropTable(db, FTS3_ORIGIN);
		close();
	}
	
	/**
	 * Replaces the whole origin list: the table is dropped and rebuilt on each call, so origins
	 * from a previous load never survive.
	 */
	public synchronized void insertOriginList(List<Airport> originList) {

		SQLiteDatabase db = getWritableDatabase();
		
		// Recreate the table
		dropTable(db,FTS3_ORIGIN);
		// Recreated right after the drop so the inserts below have a table and its columns always
		// match ORIGIN_COLUMNS.
		createFts3Table(db, FTS3_ORIGIN, ORIGIN_COLUMNS);
		
		// One ContentValues is reused and cleared per airport, so no value from the previous
		// airport leaks into the next row.
		ContentValues values = new ContentValues();
		// All inserts run in one transaction, which commits them together rather than one commit
		// per row; the drop and create above happen before it.
		db.beginTransaction();
		for (Airport airport : originList) {
			values.clear();
			
			// Add the JSON string
			values.put(COLUMN_JSON_STRING, airport.values.toString());
			
			// Add all the existing values based on the keys
			for (Airport.Key key : Airport.Key.values())
				values.put(key.key, airport.getString(key.key));
			
			db.insert(FTS3_ORIGIN, null, values);
		}
		
		// Without setTransactionSuccessful, endTransaction would roll back every inserted row.
		db.setTransactionSuccessful();
		db.endTransaction();
		close();

	}
	
	/**
	 * Any failure yields null, including a missing origin row, where getOriginAirport returns null
	 * and the getCountry call throws.
	 */
	public synchronized String getCountryOfOrigin(String originIataCode){
		SQLiteDatabase db = getReadableDatabase();
		try {
			return getOriginAirport(db, originIataCode).getCountry();
		}
		catch (Exception e) {
			return null;
		}
		finally{
			close();
		}
	}
	
	/**
	 * Returns null when the origin table has never been created and an empty list when it exists
	 * with no rows, so callers can tell the two apart.
	 */
	public synchronized ArrayList<Airport> getOriginList() {
		ArrayList<Airport> originList = null;
		SQLiteDatabase db = getReadableDatabase();
		
		if (!tableExists(db, FTS3_ORIGIN)) {
			close();
			return originList;			
		}
		
		Cursor mCursor = db.rawQuery(QUERY_ORIGIN_ALL, null);
		try {
			originList = createAirportList(mCursor);
		}
		finally {
			mCursor.close();
			close();
		}
			
		return originList;
	}
	
	/**
	 * True only if the origin table exists and holds at least one row. Unlike hasDestinationList,
	 * the age of the rows is not checked.
	 */
	public boolean hasOriginList(){
		boolean hasOrigins = false;
		SQLiteDatabase db = getReadableDatabase();

		if (!tableExists(db, FTS3_ORIGIN)) {
			close();
			return hasOrigins;
		}

		Cursor cursor = db.rawQuery(QUERY_ORIGIN_ALL, null);
		try{
			hasOrigins = cursor.getCount() > 0;
		}
		finally{
			cursor.close();
			close();
		}
		return hasOrigins;
	}

	/**
	 * Public wrapper that opens the database, delegates to the private overload and closes the
	 * helper even if parsing throws.
	 */
	public synchronized Airport getOriginAirport(String iataCode) {
		SQLiteDatabase db = getReadableDatabase();
		try{
			return getOriginAirport(db, iataCode);
		}
		finally{
			close();
		}
	}
	
	/**
	 * Builds the Airport from the stored JSON of the first matching row, or returns null when the
	 * IATA code has no row. The code is quote-escaped before it is formatted into the literal.
	 */
	private Airport getOriginAirport(SQLiteDatabase db, String iataCode) {
		Airport airport = null;
		String query = String.format(QUERY_ORIGIN_AIRPORT, escapeQuotes(iataCode));
		Cursor cursor = db.rawQuery(query, null);
		try {
			if (cursor.moveToFirst()) {
				String jsonString = cursor.getString(cursor.getColumnIndex(COLUMN_JSON_STRING));
				airport = new Airport(jsonString);
				return airport;
			}
		}
		finally{
			cursor.close();
		}
		return airport;
	}

	/**
	 * Searches airport name and country separately, merges both sets of hits and removes
	 * duplicates, so an airport whose name and country both match appears once. For the phrase new
	 * york, formatSearchPhrase and formatSearchKeywords give the MATCH value "new" NEAR/4 "york".
	 */
	public synchronized ArrayList<? extends ServiceableLocation> searchOriginList(String phrase,
			boolean isWildcardEnabled) {
		String[] formatedKeywords = formatSearchPhrase(phrase, isWildcardEnabled);
		String searchKeyword = formatSearchKeywords(formatedKeywords);
		
		Log.v("Kestrel", searchKeyword);
		// Puts a backslash before every single quote in the keyword, so o'hare becomes o\'hare.
		// The value then goes to MATCH as a bound argument in searchOriginTable.
		searchKeyword = searchKeyword.replaceAll("'", "\\\\$0");
		Log.v("Kestrel", searchKeyword);
		
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<ServiceableLocation> resultList = new ArrayList<ServiceableLocation>();
		
		Cursor mCursor;
		
		// Name hits are added before country hits; removeDuplicates reorders the merged list
		// afterwards anyway.
		mCursor = searchOriginTable(db, COLUMN_AIRPORT_NAME, searchKeyword);
		resultList.addAll(createAirportList(mCursor));
		mCursor.close();
		
		mCursor = searchOriginTable(db, COLUMN_AIRPORT_COUNTRY, searchKeyword);
		resultList.addAll(createAirportList(mCursor));
		mCursor.close();
		
		close();

		resultList = removeDuplicates(resultList);
		
		return resultList;
	}
	
	/**
	 * Runs a DISTINCT query with the keyword bound as a ? argument, so the keyword needs no SQL
	 * escaping here. A null column array selects all columns.
	 */
	private Cursor searchOriginTable(SQLiteDatabase db, String column,
			String searchKeyword) {
		return db.query(true, FTS3_ORIGIN, null, column + " MATCH ?", new String[]{searchKeyword}, null, null, null, null);
	}

	
	/**
	 * Replaces only the given origin's rows. The table is created once if missing, rows for other
	 * origins stay, and every new row gets the same load time, so hasDestinationList can age the
	 * whole list from its first row.
	 */
	public synchronized void insertDestinationList(List<Airport> destinationList, final String originIataCode) {
		Log.i(TAG, "insertDestinationList()");
		SQLiteDatabase db = getWritableDatabase();

		// Created without being dropped first, unlike the origin table, because other origins'
		// destination lists live in it too.
		if (!tableExists(db, FTS3_DESTINATION)) {
			createFts3Table(db, FTS3_DESTINATION, DESTINATION_COLUMNS);
		}
		
		// Recreate the list
		db.delete(FTS3_DESTINATION, COLUMN_ORIGIN_IATA + " = ?", new String[] {originIataCode});	
		
		// Read once before the loop, so every row of this load carries an identical timestamp.
		long systemTime = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		db.beginTransaction();
		
		for (Airport airport : destinationList) {
			values.clear();
			
			// Add the time we loaded it
			values.put(COLUMN_DESTINATION_TIME, systemTime);
			
			// Add the origin
			values.put(COLUMN_ORIGIN_IATA, originIataCode);
			
			// Add the JSON string
			values.put(COLUMN_JSON_STRING, airport.values.toString());

			// Add all the existing values based on the keys
			for (Airport.Key key : Airport.Key.values())
				values.put(key.key, airport.getString(key.key));
			
			db.insert(FTS3_DESTINATION, null, values);
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
		close();
		Log.i(TAG, "END insertDestinationList()");
	}
	
	/**
	 * Returns the individual airports first, followed by the country and region groups for the
	 * same origin. Returns null when the destination table does not exist yet.
	 */
	public synchronized ArrayList<? extends ServiceableLocation> getDestinationList(String originIataCode) {
		ArrayList<ServiceableLocation> destinationList = null;
		SQLiteDatabase db = getReadableDatabase();
		
		if (!tableExists(db, FTS3_DESTINATION)) {
			close();
			return destinationList;			
		}
		
		destinationList = new ArrayList<ServiceableLocation>();
		// Add all the airport destinations
		String query = String.format(QUERY_DESTINATION_LIST, escapeQuotes(originIataCode));
		Cursor cursor = db.rawQuery(query, null);
		try {
			destinationList.addAll(createAirportList(cursor));

			// Add all the airport groups
			destinationList.addAll(getRegionsAndCountriesList(originIataCode));
		} 
		finally {
			cursor.close();
			close();
		}

		return destinationList;
	}

	/**
	 * Countries come first, then regions; each group is built from one DISTINCT column value.
	 * Returns null if no destination list has ever been stored.
	 */
	public synchronized ArrayList<AirportGroup> getRegionsAndCountriesList(String originIataCode) {
		ArrayList<AirportGroup> regionsAndCountriesList = null;
		SQLiteDatabase db = getReadableDatabase();
		
		if (!tableExists(db, FTS3_DESTINATION)) {
			close();
			return regionsAndCountriesList;			
		}
		
		regionsAndCountriesList = new ArrayList<AirportGroup>();

		// Add the list of countries
		String query = String.format(QUERY_COUNTRIES_LIST, escapeQuotes(originIataCode));
		Cursor cursor = db.rawQuery(query, null);
		// appendAirportGroup closes each cursor it is given, so the variable can be reused for the
		// regions query below.
		appendAirportGroup(cursor, AirportGroup.Type.COUNTRY, regionsAndCountriesList);

		// Add the list of regions
		query = String.format(QUERY_REGIONS_LIST, escapeQuotes(originIataCode));
		cursor = db.rawQuery(query, null);
		
		appendAirportGroup(cursor, AirportGroup.Type.REGION, regionsAndCountriesList);
		cursor.close();
		close();
		
		return regionsAndCountriesList;
	}
	
	/**
	 * Picks the country or region query by the group's type; any type other than COUNTRY is
	 * treated as a region.
	 */
	public synchronized ArrayList<Airport> getDestinationsFromGroup(String originIata, AirportGroup destinationGroup) {
		
		ArrayList<Airport> airportList = null;
		SQLiteDatabase db = getReadableDatabase();
		
		if (!tableExists(db, FTS3_DESTINATION)) {
			close();
			return airportList;			
		}
		
		String query;
		// The group's country or region name is quote-escaped like the origin, so names containing
		// a single quote still form a valid literal.
		if (destinationGroup.type == AirportGroup.Type.COUNTRY)
			query = String.format(QUERY_DESTINATION_AIRPORTS_IN_COUNTRY, escapeQuotes(originIata), escapeQuotes(destinationGroup.getCountry()));
		else
			query = String.format(QUERY_DESTINATION_AIRPORTS_IN_REGION, escapeQuotes(originIata), escapeQuotes(destinationGroup.getRegion()));
		
		Cursor cursor = db.rawQuery(query, null);
		try{
			airportList = createAirportList(cursor);
		}
		finally{
			cursor.close();
			close();
		}

		return airportList;
	}
	
	/**
	 * Adds one AirportGroup per row, reading the country column for COUNTRY groups and the region
	 * column otherwise. An empty cursor adds nothing, and the cursor is closed even on failure.
	 */
	private void appendAirportGroup(Cursor cursor, AirportGroup.Type airportGrouptype, ArrayList<AirportGroup> regionsAndCountriesList) {
		try{
			if (cursor.moveToFirst()) {
				String groupField = airportGrouptype == AirportGroup.Type.COUNTRY ? COLUMN_AIRPORT_COUNTRY : COLUMN_AIRPORT_REGION;
				int index = cursor.getColumnIndex(groupField);

				do
					regionsAndCountriesList.add(new AirportGroup(airportGrouptype, cursor.getString(index)));
				while (cursor.moveToNext());
			}
		}
		finally{
			cursor.close();
		}
	}

	/**
	 * True only when the origin has rows stored less than thirty minutes ago. A missing table, no
	 * rows, or an unreadable time all give false.
	 */
	public boolean hasDestinationList(String originIataCode){
		boolean hasDestinations = false;
		SQLiteDatabase db = getReadableDatabase();

		if (!tableExists(db, FTS3_DESTINATION)) {
			close();
			return hasDestinations;
		}

		String query = String.format(QUERY_DESTINATION_LIST, escapeQuotes(originIataCode));
		Cursor cursor = db.rawQuery(query, null);
		
		try {
			// Only the first row is checked. insertDestinationList stamps all rows of one load
			// with the same time, so that row stands for the whole list.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				// Check for stale data
				long systemTime = System.currentTimeMillis();
				long destinationTime = cursor.getLong(cursor.getColumnIndex(COLUMN_DESTINATION_TIME));
				// DESTINATION_LIST_STALE_TIME is 1000*60*30 = 1,800,000 ms. For a list stored at
				// T, a check at T+600,000 gives 600,000 < 1,800,000, so the list is fresh; a check
				// at T+1,900,000 finds it stale.
				boolean notOld = systemTime - destinationTime < DESTINATION_LIST_STALE_TIME;
				// Requires a strictly positive age, so a list stored at T and checked at T, or
				// stamped after the current clock, counts as not valid.
				boolean valid = systemTime - destinationTime > 0;
				
				return notOld && valid;
			}
		} 
		catch (Exception e) {
			// An unreadable timestamp counts as no destination list
		}
		finally{
			cursor.close();
			close();
		}
		return hasDestinations;
	}
	
	/**
	 * Resolves a destination code three ways. The code ALLDEST, in any letter case, gives the
	 * all-destinations airport from Airport. A code that AirportGroup.getType recognises is
	 * matched against this origin's groups. Anything else is looked up as a real airport. Returns
	 * null when nothing matches.
	 */
	public synchronized ServiceableLocation getDestinationAirport(String originIata, String destinationIata){
		// All Destinations
		if (destinationIata.equalsIgnoreCase("ALLDEST"))
			return Airport.getAllDestinationsAirport();
		
		
		// A null type means the code is not a group code, so the else branch treats it as an
		// airport IATA code.
		AirportGroup.Type airportGroupType = AirportGroup.getType(destinationIata);
		if (airportGroupType != null) {
			// Destination airport is a group
			List<AirportGroup> airportGroups = getRegionsAndCountriesList(originIata);
			// Null until a destination list has been stored, and then no group matches
			if (airportGroups != null) {
				for (AirportGroup airportGroup : airportGroups) {
					if (destinationIata.equals(airportGroup.iataCode))
						return airportGroup;
				}
			}
		}
		else {
			// Destination airport is an actual airport
			SQLiteDatabase db = getReadableDatabase();
			try{
				return getDestinationAirport(db, originIata, destinationIata);
			}
			finally{
				close();
			}
		}
			
		// Return null if nothing was found
		return null;
	}
	
	/**
	 * Returns the first destination row for this origin and IATA code as an Airport, or null; the
	 * caller keeps the database open.
	 */
	private Airport getDestinationAirport(SQLiteDatabase db, String originIata, String destinationIata) {
		Airport airport = null;
		String query = String.format(QUERY_DESTINATION_AIRPORT, escapeQuotes(originIata), escapeQuotes(destinationIata));
		Cursor cursor = db.rawQuery(query, null);
		
		try {
			if (cursor.moveToFirst()) {
				String jsonString = cursor.getString(cursor.getColumnIndex(COLUMN_JSON_STRING));
				airport = new Airport(jsonString);
			}
		} 
		finally {
			cursor.close();
		}

		return airport;
	}

	/**
	 * Searches name, country and region, then adds the groups whose name equals the country or
	 * region of an airport matched on that column, so typing a country name returns its airports
	 * and its group. Duplicates are dropped at the end.
	 */
	public synchronized List<ServiceableLocation> searchDestinationList(String phrase, 
			String originIataCode, boolean wildCard) {
		
		String[] formatedKeywords = formatSearchPhrase(phrase, wildCard);
		String searchKeyword = formatSearchKeywords(formatedKeywords);
		
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<ServiceableLocation> resultList = new ArrayList<ServiceableLocation>();
		
		Cursor mCursor;
		
		mCursor = searchDestinationTable(db, originIataCode, COLUMN_AIRPORT_NAME, searchKeyword);
		resultList.addAll(createAirportList(mCursor));
		mCursor.close();
		
		mCursor = searchDestinationTable(db, originIataCode, COLUMN_AIRPORT_COUNTRY, searchKeyword);
		ArrayList<Airport> airportsFromCountry = createAirportList(mCursor);
		resultList.addAll(airportsFromCountry);
		mCursor.close();
				
		mCursor = searchDestinationTable(db, originIataCode, COLUMN_AIRPORT_REGION, searchKeyword);
		ArrayList<Airport> airportsFromRegion = createAirportList(mCursor);
		resultList.addAll(airportsFromRegion);
		mCursor.close();
		
		// Loaded while the database is still open. The list holds both countries and regions, so
		// both loops below compare against all of them.
		ArrayList<AirportGroup> airportGroups = getRegionsAndCountriesList(originIataCode);
		
		// For each country hit, the first group whose name equals the airport's country, ignoring
		// case, is added; the break stops after that first match.
		for (Airport airport : airportsFromCountry) {
			for (AirportGroup airportGroup : airportGroups) {
				if (airportGroup.name.equalsIgnoreCase(airport.getCountry())) {
					resultList.add(airportGroup);
					break;
				}
			}
		}
		
		for (Airport airport : airportsFromRegion) {
			for (AirportGroup airportGroup : airportGroups) {
				if (airportGroup.name.equalsIgnoreCase(airport.getRegion())) {
					resultList.add(airportGroup);
					break;
				}
			}
		}
		
		close();

		// Several airports of one country add the same group repeatedly; removeDuplicates drops
		// copies that are equal and end up adjacent after sorting.
		resultList = removeDuplicates(resultList);
		
		return resultList;
	}
	
	/**
	 * Binds both the origin and the keyword, so only this origin's rows are searched; DISTINCT
	 * avoids repeated rows.
	 */
	private Cursor searchDestinationTable(SQLiteDatabase db, String originIataCode,
			String column, String searchKeyword) {
		return db.query(true, FTS3_DESTINATION, null, COLUMN_ORIGIN_IATA + " = ? AND " + column + " MATCH ?", 
						new String[]{originIataCode, searchKeyword}, null, null, null, null);
	}

	/**
	 * Replaces the whole specials table, whatever origins it held, with the given list. The table
	 * is cleared first, then all rows are inserted in one transaction.
	 */
	public synchronized void insertSpecialsList(List<Special> specialsList) {
		SQLiteDatabase db = getWritableDatabase();
		
		long deleteStart = System.currentTimeMillis();
		// A null where clause and null arguments delete every row.
		db.delete(TABLE_SPECIALS, null, null);
		long deleteEnd = System.currentTimeMillis();
		long deleteTime = deleteEnd - deleteStart;
		Log.v("Kestrel", "Delete section" + deleteTime);
		
		
		ContentValues values = new ContentValues();
		db.beginTransaction();
		
		for (Special special : specialsList) {
			values.clear();
			
			// Add the origin and destination IATA codes
			values.put(COLUMN_ORIGIN_IATA, special.getOrigin().getIataCode());
			values.put(COLUMN_DESTINATION_IATA, special.getDestination().getIataCode());
			
			// Add the destination group values
			values.put(COLUMN_AIRPORT_COUNTRY, special.getDestination().getCountry());
			values.put(COLUMN_AIRPORT_REGION, special.getDestination().getRegion());
			
			// Put the JSON string
			values.put(COLUMN_JSON_STRING, special.getJsonString());

			// Finally, insert into the specials table
			db.insert(TABLE_SPECIALS, null, values);
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
		
		long insertStart = System.currentTimeMillis();
		long insertEnd = System.currentTimeMillis();
		long insertTime = insertEnd - insertStart;
		Log.v("Kestrel", "insertSection" + insertTime);
		
		db.close();
	}
	
	/**
	 * Returns the origin only when the specials table holds exactly one distinct origin; an empty
	 * table or a mix of origins gives null.
	 */
	public String getCurrentlyLoadedSpecialsOrigin() {
		SQLiteDatabase db = getReadableDatabase();

		String query = "SELECT DISTINCT " + COLUMN_ORIGIN_IATA + " FROM " + TABLE_SPECIALS;
		Cursor cursor = db.rawQuery(query, null);
				
		try{
			if (cursor.getCount() != 1)
				return null;

			cursor.moveToFirst();
			return cursor.getString(cursor.getColumnIndex(COLUMN_ORIGIN_IATA));
		}
		finally{
			cursor.close();
			close();
		}
	}

	/**
	 * Chooses the filter from the destination code. A country or region group filters on the
	 * copied country or region column by the group's name, the exact code ALLDEST takes every
	 * special for the origin, and any other code matches destination_iata. The origin airport is
	 * looked up once and shared by every special.
	 */
	public synchronized ArrayList<Special> getSpecialsList(String originIata, String destinationIata) {
		
		SQLiteDatabase db = getReadableDatabase();
		
		String query;
		Airport originAirport = null;
		Airport destinationAirport = null;
		boolean allDestinations = destinationIata.equals("ALLDEST");
		
		// Get the destination group
		AirportGroup.Type destinationType = AirportGroup.getType(destinationIata);
		
		// Get the origin airport
		originAirport = getOriginAirport(db, originIata);

		// Set query type based on the destination group
		if (destinationType == AirportGroup.Type.COUNTRY) {
			// Complete list for the destination country
			query = String.format(QUERY_SPECIALS, escapeQuotes(originIata), COLUMN_AIRPORT_COUNTRY, escapeQuotes(AirportGroup.getName(destinationIata)));
		}
		else if (destinationType == AirportGroup.Type.REGION) {
			// Complete list for the destination region
			query = String.format(QUERY_SPECIALS, escapeQuotes(originIata), COLUMN_AIRPORT_REGION, escapeQuotes(AirportGroup.getName(destinationIata)));
		}
		else if (allDestinations) {
			// Specials list for All Destinations from Origin
			query = String.format(QUERY_SPECIALS_ALL, escapeQuotes(originIata));
		}
		else {
			// Single listings for the destination airport
			query = String.format(QUERY_SPECIALS, escapeQuotes(originIata), COLUMN_DESTINATION_IATA, escapeQuotes(destinationIata));
			
			// A single destination is looked up once here and reused for every row, since all rows
			// share it.
			destinationAirport = getDestinationAirport(db, originIata, destinationIata);
		}

		ArrayList<Special> specialsList = new ArrayList<Special>();
		Cursor cursor = db.rawQuery(query, null);
		
		if (cursor.moveToFirst()) {
			// Column indexes are resolved once before the loop rather than for each row.
			int idColumnIndex = cursor.getColumnIndex( AUTO_COLUMN_ID);
			int destinationColumndIndex = cursor.getColumnIndex(COLUMN_DESTINATION_IATA);
			int jsonStringColumnIndex = cursor.getColumnIndex(COLUMN_JSON_STRING);

			try{
				do {
					// Groups and all destinations look up each special's own destination
					if (destinationType != null || allDestinations) {
						destinationAirport = getDestinationAirport(db, originIata, cursor.getString(destinationColumndIndex));
					}
					
					int id = cursor.getInt(idColumnIndex);
					String jsonString = cursor.getString(jsonStringColumnIndex);
					specialsList.add(new Special(jsonString, originAirport, destinationAirport).setId(id));
				} while (cursor.moveToNext());
			}
			catch(Exception e){
				// The loop stops at the first failing row; the specials built before it are still
				// returned.
				Log.i(TAG, String.format("Error getting specials list for Origin: %s, Destination: %s", originIata, destinationIata));
				e.printStackTrace();
			}
		}

		cursor.close();
		db.close();
		
		return specialsList;
	}
	
	/**
	 * Replaces the whole happy hour table with the given list; rows are inserted in one
	 * transaction after the delete.
	 */
	public synchronized void insertHappyHourList(List<Special> happyHourList) {
		SQLiteDatabase db = getWritableDatabase();
		
		db.delete(TABLE_HAPPY_HOUR, null, null);
		
		ContentValues values = new ContentValues();
		db.beginTransaction();
		for (Special special : happyHourList) {
			values.clear();
			
			// Add the origin and destination IATA codes
			values.put(COLUMN_ORIGIN_IATA, special.getOrigin().getIataCode());
			values.put(COLUMN_ORIGIN_NAME, special.getOrigin().getName());
			values.put(COLUMN_DESTINATION_IATA, special.getDestination().getIataCode());
			values.put(COLUMN_DESTINATION_NAME, special.getDestination().getName());
			values.put(COLUMN_JSON_STRING, special.getJsonString());

			// Add the data to the table
			db.insert(TABLE_HAPPY_HOUR, null, values);
		}
		
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * Rebuilds each special from its stored JSON and from airports that
	 * HappyHourLoader.createHappyHourAirport builds out of the stored code and name. An empty
	 * table gives an empty list, never null.
	 */
	public synchronized ArrayList<Special> getHappyHourList() {
		ArrayList<Special> happyHourList = new ArrayList<Special>();
		SQLiteDatabase db = getReadableDatabase();

		Cursor cursor = db.rawQuery(QUERY_HAPPY_HOUR, null);
		try {
			if (cursor.moveToFirst()) {
				// Get indexes of the columns
				int originIataIndex = cursor.getColumnIndex(COLUMN_ORIGIN_IATA);
				int originNameIndex = cursor.getColumnIndex(COLUMN_ORIGIN_NAME);
				int destinationIataIndex = cursor.getColumnIndex(COLUMN_DESTINATION_IATA);
				int destinationNameIndex = cursor.getColumnIndex(COLUMN_DESTINATION_NAME);
				int jsonStringIndex = cursor.getColumnIndex(COLUMN_JSON_STRING);
				
				do {
					// Get column values
					String originIata = cursor.getString(originIataIndex);
					String originName = cursor.getString(originNameIndex);
					String destinationIata = cursor.getString(destinationIataIndex);
					String destinationName = cursor.getString(destinationNameIndex);
					String jsonString = cursor.getString(jsonStringIndex);

					// Create new happy hour specials objects
					Airport originAirport = HappyHourLoader.createHappyHourAirport(originIata, originName);
					Airport destinationAirport = HappyHourLoader.createHappyHourAirport(destinationIata, destinationName);

					Special happyHourSpecial = new Special(jsonString, originAirport, destinationAirport);

					// Add to the happy hour list
					happyHourList.add(happyHourSpecial);
				} 
				while(cursor.moveToNext());
			}
		}
		catch (JSONException e) {
			// A JSON error ends the loop; the specials built before it are returned.
			Log.e(TAG, "Error getting Happy Hour List");
		}
		finally {
			cursor.close();
			close();
		}
		
		return happyHourList;
	}
	
	
	/**********************************************/
	// SUBSCRIPTION SECTION
	/**********************************************/

	
	public void insertSubscriptionAndLinks(Subscription subscription, List<SubscriptionLink> links) {
		
		// One writable handle serves the subscription and every link, and the helper is closed
		// once at the end.
		SQLiteDatabase db = getWritableDatabase();

		// Add or update the subscription
		addOrUpdateSubscription(db, subscription);
		
		// Add or update the subscription links
		for (SubscriptionLink link : links) {
			addOrUpdateSubscriptionLink(db, link);
		}
		
		close();
	}
	
	/**
	 * Public form that opens and closes the database around the private upsert.
	 */
	public void addOrUpdateSubscription(Subscription subscription) {
		SQLiteDatabase db = getWritableDatabase();
		
		addOrUpdateSubscription(db, subscription);
		
		close();
	}
	/**
	 * Upserts by the subscription's id column: a row with that id is updated in place, and
	 * otherwise a new row is inserted. All fields, including id, are written either way.
	 */
	private void addOrUpdateSubscription(SQLiteDatabase db, Subscription subscription) {
		String query = String.format(QUERY_GET_SUBSCRIPTION, subscription.id);

		Cursor mCursor = db.rawQuery(query, null);
		
		try{
			ContentValues values = new ContentValues();
			
			values.put(COLUMN_ORIGIN_IATA, subscription.originIata);
			values.put(COLUMN_ORIGIN_NAME, subscription.originName);
			values.put(COLUMN_DESTINATION_IATA, subscription.destinationIata);
			values.put(COLUMN_DESTINATION_NAME, subscription.destinationName);
			values.put("cabin_of_service", subscription.cabinOfService);
			// Booleans are stored as 1 or 0, which land as text '1' or '0' in these TEXT columns;
			// getSubscriptions and the enabled-links query compare against those strings.
			values.put("enabled", subscription.enabled ? 1 : 0);
			values.put("deleted", subscription.deleted ? 1 : 0);
			values.put("created", subscription.created ? 1 : 0);
			values.put("price", subscription.maxPrice );
			values.put("start_date", subscription.travelStartDate );
			values.put("end_date", subscription.travelEndDate );
			values.put("id", subscription.id);
			
			if (mCursor.getCount() > 0) {
				updateSubscription(db, values, subscription.id);
			}
			else {
				addSubscription(db, values);
			}
		}
		finally{
			mCursor.close();
		}
	}
	
	private void addSubscription(SQLiteDatabase db, ContentValues values) {
		db.insert(TABLE_SUBSCRIPTIONS, null, values);
	}
	
	/**
	 * Updates every row whose id column equals the given id as text.
	 */
	private void updateSubscription(SQLiteDatabase db, ContentValues values, long id) {
		db.update(TABLE_SUBSCRIPTIONS, values, "id=\'" + id + "'", null);
	}
	
	/**
	 * With includeDeleted false, only rows whose deleted flag is '0' come back. Each row is turned
	 * into a Subscription by its cursor constructor.
	 */
	public synchronized ArrayList<Subscription> getSubscriptions(boolean includeDeleted) {
		ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();

		String query;
		if(includeDeleted)
			query = "SELECT * FROM subscriptions";
		else
			query = "SELECT * FROM subscriptions WHERE deleted='0'";

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		
		try {
			if (cursor.moveToFirst()) {
				do
					subscriptions.add(new Subscription(cursor));
				while (cursor.moveToNext());
			}
		}
		finally{
			cursor.close();
			close();
		}
		
		return subscriptions;
	}
	
	/**
	 * Null when no row has that id; otherwise the Subscription is built from the first matching
	 * row.
	 */
	public synchronized Subscription getSubscription(long id){
		String query = String.format(QUERY_GET_SUBSCRIPTION, id);

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		Subscription subscription = null;
		
		try {
			if (cursor.moveToFirst())
				subscription = new Subscription(cursor);
		}
		finally{
			cursor.close();
			close();
		}
		return subscription;
	}
	
	/**
	 * Removes the subscription row and then all links carrying its id, through the same writable
	 * handle.
	 */
	public synchronized void deleteSubscription(long subscriptionId) {
		SQLiteDatabase db = getWritableDatabase();
		
		db.delete(TABLE_SUBSCRIPTIONS, 
				  "id = ?", 
				  new String[]{ String.valueOf(subscriptionId)});

		deleteSubscriptionLinks(db, subscriptionId);
		
		close();
	}

    /**
     * Public form of the link upsert; the helper is closed even if the upsert throws.
     */
    public void addOrUpdateSubscriptionLink(SubscriptionLink link) {
    	SQLiteDatabase db = getWritableDatabase();
    	
    	try{
    		addOrUpdateSubscriptionLink(db, link);
    	}
    	finally{
    		close();
    	}
    }
    
    /**
     * Upserts a link keyed on origin, destination and subscription_id. Origin and destination are
     * quote-escaped for the literal, and the subscription id is formatted in as its value.
     */
    private void addOrUpdateSubscriptionLink(SQLiteDatabase db, SubscriptionLink link) {
		String query = String.format(QUERY_MATCHING_SUBSCRIPTION_LINK, escapeQuotes(link.origin), escapeQuotes(link.destination), link.subscriptionId);
		
		Cursor cursor = db.rawQuery(query, null);
		
		try{
	   		ContentValues values = new ContentValues();
			
			values.put("origin", link.origin);
		    values.put("destination", link.destination);
			values.put("enabled", link.enabled ? 1 : 0);
		    values.put("subscription_id", link.subscriptionId);
		    values.put("link_id", link.linkId);
		
			// Any matching row means update, and the update rewrites every row that matches the
			// same triple.
			if (cursor.getCount() > 0) {
				Log.i(TAG, "addOrUpdateSubscriptionLink: UPDATING");
				updateSubscriptionLink(db, values, link);
			}
		    else {
		    	Log.i(TAG, "addOrUpdateSubscriptionLink: INSERTING NEW");
		    	addSubscriptionLink(db, values);
		    }
		}
		finally{
			cursor.close();
		}
    }
    
    private void addSubscriptionLink(SQLiteDatabase db, ContentValues values){
    	db.insert(TABLE_SUBSCRIPTION_LINKS, null, values);
    }

    private void updateSubscriptionLink(SQLiteDatabase db, ContentValues values, SubscriptionLink link) {
    	// Uses the same WHERE_CLAUSE_MATCH_SUBSCRIPTION_LINK values as the lookup, so it changes
    	// exactly the rows that made getCount non-zero.
    	int itemsUpdated = db.update(TABLE_SUBSCRIPTION_LINKS, values, String.format(WHERE_CLAUSE_MATCH_SUBSCRIPTION_LINK, escapeQuotes(link.origin), escapeQuotes(link.destination), link.subscriptionId), null);
    	Log.i(TAG, "Updated " + itemsUpdated + " Links");
    }

	/**
	 * Converts the id to its decimal text and delegates to the String overload.
	 */
	public ArrayList<SubscriptionLink> getSubscriptionLinks(long subscriptionId) {
		return getSubscriptionLinks(String.valueOf(subscriptionId));
	}
	
    /**
     * Matches subscription_id as text, so the long overload and a text id of the same digits find
     * the same links.
     */
    public ArrayList<SubscriptionLink> getSubscriptionLinks(String subscriptionId) {
		SQLiteDatabase db = getReadableDatabase();
		
		try{
			String query = String.format("SELECT * FROM subscription_links WHERE subscription_id = '%s'", escapeQuotes(subscriptionId));
			return createSubscriptionLinks(db, query);
		}
		finally{
			close();
		}
    }

    /**
     * Adds the link's own enabled flag as a filter, written as '1' or '0'.
     */
    public ArrayList<SubscriptionLink> getSubscriptionLinks(long subscriptionId, boolean enabled) {
		SQLiteDatabase db = getReadableDatabase();
		
		try{
			String query = String.format("SELECT * FROM subscription_links WHERE subscription_id = '%s' AND enabled='%d'", subscriptionId, enabled ? 1 : 0);
			return createSubscriptionLinks(db, query);
		}
		finally{
			close();
		}    	
    }
    
    /**
     * With enabledOnly, links are filtered by the parent subscription's enabled flag through the
     * join; otherwise every link is returned.
     */
    public ArrayList<SubscriptionLink> getSubscriptionLinks(boolean enabledOnly) {
		SQLiteDatabase db = getReadableDatabase();
		
		try {
			String query = enabledOnly ? QUERY_ENABLED_SUBSCRIPTION_LINKS : QUERY_SUBSCRIPTION_LINKS; 
			return createSubscriptionLinks(db, query);
		}
		finally {
			close();
		}
    }
    
    /**
     * Runs the query on the caller's handle and builds one SubscriptionLink per row, passing this
     * manager to each; no rows gives an empty list.
     */
    private ArrayList<SubscriptionLink> createSubscriptionLinks(SQLiteDatabase db, String query) {
    	Cursor mCursor = db.rawQuery(query, null);
    	ArrayList<SubscriptionLink> links = new ArrayList<SubscriptionLink>();
    	
		try {
			if (mCursor.moveToFirst()) {
				do
					links.add(new SubscriptionLink(mCursor, this));
				while (mCursor.moveToNext());
			}
		}
		finally{
			mCursor.close();
		}
		
    	return links;
    }
    
    /**
     * Public form; removes every link of the subscription without touching the subscription row.
     */
    public void deleteSubscriptionLinks(long subscriptionId){
		SQLiteDatabase db = getWritableDatabase();
		deleteSubscriptionLinks(db, subscriptionId);
		close();
    }
    
    /**
     * The id is bound as a ? argument, so no escaping is needed.
     */
    private void deleteSubscriptionLinks(SQLiteDatabase db,long subscriptionId){
    	Log.i(TAG, "deleting subscription links with SubID: " + subscriptionId);
    	
		db.delete(TABLE_SUBSCRIPTION_LINKS, 
				  "subscription_id = ?", 
				  new String[]{ String.valueOf(subscriptionId)});
    }
	
	/**********************************************/
	// DATABASE HELPER METHODS
	/**********************************************/
	
	private void createTable(SQLiteDatabase db, String tableName, String... columns) {
		// Every column gets TEXT affinity. For columns a and b, the query becomes CREATE TABLE
		// t(_id INTEGER PRIMARY KEY AUTOINCREMENT, a TEXT, b TEXT);.
		String columnString = TextUtils.join(" TEXT, ", columns) + " TEXT";
		String query = String.format(QUERY_CREATE_TABLE, tableName, columnString);
		db.execSQL(query);
	}

	private void createFts3Table(SQLiteDatabase db, String tableName, String... columns) {
		// Column names are joined with commas and no types, e.g. a, b.
		String columnString = TextUtils.join(", ", columns);
		String query = String.format(QUERY_CREATE_FTS_TABLE, tableName, columnString);
		db.execSQL(query);
	}

	/**
	 * IF EXISTS makes dropping a table that was never created do nothing, which insertOriginList
	 * relies on for its first load.
	 */
	private void dropTable(SQLiteDatabase db, String tableName) {
		String query = String.format(QUERY_DROP_TABLE, tableName);
		db.execSQL(query);
	}

	/**
	 * Checks sqlite_master for a table of exactly that name; callers pass the FTS table constants.
	 */
	private boolean tableExists(SQLiteDatabase db, String tableName) {
		
		String query = String.format(QUERY_TABLE_EXISTS, tableName);
		Cursor cursor = db.rawQuery(query, null);
		
		try{
			int count = cursor.getCount();
			return count > 0;
		}
		finally{
			cursor.close();
		}
	}

	/**
	 * Doubles single quotes so the value can sit inside a quoted SQL literal.
	 */
	private static String escapeQuotes(String value) {
		// Example: O'Hare becomes O''Hare, which SQLite reads back as O'Hare inside quotes. A null
		// value stays null, and String.format then writes the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Each row's stored JSON becomes one Airport, and the other columns are not read. The caller
	 * owns and closes the cursor.
	 */
	private ArrayList<Airport> createAirportList(Cursor cursor) {
		ArrayList<Airport> airportList = new ArrayList<Airport>();
		if (cursor.moveToFirst()) {
			do {
				String jsonString = cursor.getString(cursor.getColumnIndex(COLUMN_JSON_STRING));
				Airport airport = new Airport(jsonString);
				airportList.add(airport);
			}
			while (cursor.moveToNext());
		}
		return airportList;
	}
	
	/**
	 * Sorts the list in place with PortNameComparator, then removes the second of each adjacent
	 * pair that equals reports as equal, so equal items that sort next to each other collapse to
	 * one. Example: if [A, B, A] sorts to [A, A, B], the result is [A, B].
	 */
	private ArrayList<ServiceableLocation> removeDuplicates(ArrayList<ServiceableLocation> resultList){
		// A null or one-item list is returned as is; an empty list passes on to the loop, which
		// does nothing.
		if(resultList == null || resultList.size() == 1)
			return resultList;
		
		Collections.sort(resultList, new PortNameComparator());
		int index = 0;
		while(index < resultList.size()-1){
			// The index advances only when the pair differs, so a run of three equal items is
			// reduced to one before moving on.
			if(resultList.get(index).equals(resultList.get(index+1)))
				resultList.remove(resultList.get(index+1));
			else
				index++;
		}
		
		return resultList;
	}
	
	/**
	 * Queries don't work if we just give them what the user enters into the 
	 * search field -- we need to do some editing in order for them to work.
	 */
	private String[] formatSearchPhrase(String phrase, boolean isWildcardEnabled){
		// Leading spaces are stripped one at a time; a phrase of only spaces ends up empty.
		while(phrase.startsWith(" "))
			phrase = phrase.substring(1);
		// Trailing runs of spaces are shortened to one space, e.g. "rome   " becomes "rome ".
		while(phrase.endsWith("  "))
			phrase = phrase.substring(0,phrase.length()-1);
		// A single trailing space turns the wildcard off and is trimmed, so "rome " gives the term
		// rome, while "rome" with the wildcard on gives rome*.
		if(phrase.endsWith(" ")){
			isWildcardEnabled = false;
			phrase = phrase.trim();
		}
		// The star is appended to the whole phrase, so only the last word becomes a prefix: new yo
		// gives "new" and "yo*". An empty phrase always becomes "*".
		if(isWildcardEnabled || phrase.length() == 0)
			phrase += "*";		
		ArrayList<String> searchTerms = new ArrayList<String>();
		// Words are split on single spaces, and each is wrapped in double quotes by
		// SEARCH_KEYWORD_FORMAT.
		String[] splitPhrase = phrase.split(" ");
		for (String string : splitPhrase) {
			searchTerms.add(String.format(SEARCH_KEYWORD_FORMAT, string));
		}
		String[] formatedPhrase = new String[searchTerms.size()];
		return searchTerms.toArray(formatedPhrase);
	}
	
	/**
	 * A single keyword is returned unchanged. Several are joined with NEAR/4, e.g. "new" and
	 * "york" become "new" NEAR/4 "york", which asks FTS3 for the words with no more than four
	 * other terms between them.
	 */
	private String formatSearchKeywords(String[] keywords){
		if(keywords.length == 1){
			return keywords[0];
		}
		String searchMethod = " NEAR/4 ";
		String searchWord = "";
		for(int index = 0; index < keywords.length; index++ ){
			searchWord += keywords[index];
			if(index != keywords.length - 1)
				searchWord += searchMethod;
		}
		return searchWord + "";
	}


}
