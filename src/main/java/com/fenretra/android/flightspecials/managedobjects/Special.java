/*
 * Holds one fare special parsed from a JSON object, together with its origin and destination
 * locations, and turns it into display labels, share texts and an HTML email. The constructor
 * reads every field through lenient helpers, so a missing or malformed value becomes null, 0 or a
 * null date instead of an error. Each date-formatting method treats a null date as an open end:
 * anytime, before or onwards. Booking times are parsed with their own offset and shown through
 * formats fixed to GMT+10:00 by the static block, while travel dates are parsed and shown in the
 * device zone. Static helpers build the fares service URLs for an origin with an optional
 * destination, and the share and email methods dereference origin and destination, so both must be
 * set first.
 */
package com.fenretra.android.flightspecials.managedobjects;

import com.fenretra.android.flightspecials.Sharing;
import com.fenretra.android.flightspecials.util.Currency;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Special {
	
	
	/**
	 * Compared with a booking end rendered as kk:mm:ss in GMT+10:00; only an exact match switches
	 * getBookDates to the "until midnight" wording.
	 */
	private final static String BEFORE_MIDNIGHT = "23:59:59";
	

	
	private final static String TRAVEL_DATE_ANYTIME = "Travel: Anytime";
	private final static String TRAVEL_DATE_BEFORE = "Travel: before %s";
	private final static String TRAVEL_DATE_AFTER = "Travel: %s onwards";
	private final static String TRAVEL_DATE_BETWEEN = "Travel: %s - %s";
	/**
	 * Empty, so happy-hour specials and specials with no booking window show no sale line at all.
	 */
	private final static String SALE_ANYTIME = "";
	/**
	 * The sale strings say AEST because the formats that fill them are set to GMT+10:00 in the
	 * static block.
	 */
	private final static String SALE_STARTS = "On Sale from %s AEST";
	private final static String SALE_UNTIL = "On sale until %s AEST";
	private final static String SALE_UNTIL_MIDNIGHT = "On sale until midnight %s AEST";
	private final static String SALE_START_ENDS = "On sale from %s until %s AEST";

	
	
	
	
	
	
	/**
	 * Ends with '&' so the origin parameter can follow directly; only the destination parameter
	 * carries its own leading '&'.
	 */
	public final static String BASE_URL = "https://mobile.telmebex.com/bestfares/v2/fares?channel=specials-android-app&";
	private final static String HAPPY_HOUR_URL = BASE_URL + "category=happyhour";	
	private final static String URL_DESTINATION_PARAMETER = "&destination=%s";
	private final static String URL_ORIGIN_PARAMETER = "origin=%s";
	
	public static String getHappyHourUrl() {
		return HAPPY_HOUR_URL;
	}
	
	
	
	/**
	 * A null destination or the all-destinations airport gives the origin-only URL; origin must be
	 * non-null because its IATA code is always read.
	 */
	public static String getSpecialsUrl(ServiceableLocation origin, ServiceableLocation destination) {
		if (destination == null || destination.equals(Airport.getAllDestinationsAirport()))
			return getSpecialsUrl(origin.getIataCode());
		else
			return getSpecialsUrl(origin.getIataCode(), destination.getIataCode());
	}
	
	public static String getSpecialsUrl(String backend) {
		return BASE_URL + String.format(URL_ORIGIN_PARAMETER, backend);
	}
	
    public static String getSpecialsUrl(Airport from) {
        return getSpecialsUrl(from.getIataCode());
    }
    
	/**
	 * Falls back to the origin-only URL when backendTo is null; otherwise both codes are appended,
	 * e.g. "ABC" and "XYZ" give BASE_URL + "origin=ABC&destination=XYZ". A null backendFrom is
	 * formatted as the text "null".
	 */
	public static String getSpecialsUrl(String backendFrom, String backendTo) {
        String ret = null;
        if (backendTo == null) {
            ret = getSpecialsUrl(backendFrom);
        }
        else {
            ret = BASE_URL;
            ret += String.format(URL_ORIGIN_PARAMETER, backendFrom);
            ret += String.format(URL_DESTINATION_PARAMETER, backendTo);
        }

        return ret;
    }


    /**
     * Parses yyyy-MM-dd as midnight in the device zone; a null input or any parse failure gives
     * null, which callers show as an open-ended travel date.
     */
    private static Date getTravelDate(String travelDateString) {
		Date travelDate = null;
		if (travelDateString != null) {
			try {
				travelDate = TRAVEL_DATE_FORMAT.parse(travelDateString);
			} catch (Exception e) {}
		}
		return travelDate;
	}
	
	/**
	 * Parses a timestamp with milliseconds and an offset into an absolute instant; a null input or
	 * any parse failure gives null, which callers treat as no booking bound.
	 */
	private static Date getBookingDate(String bookingDateString) {
		Date bookingDate = null;
		if (bookingDateString != null) {
			try {
				// The Z pattern reads offsets in the +1000 form, so this one colon-separated
				// offset is rewritten before parsing.
				bookingDateString = bookingDateString.replace("+10:00", "+1000");
				bookingDate = BOOKING_DATE_FORMAT.parse(bookingDateString);
			} catch (Exception e) {}
		}
		return bookingDate;		
	}




	/**
	 * Returns null when the key is missing or getString throws for any reason, so an absent field
	 * never stops construction.
	 */
	private static String getString(JSONObject obj, String key) {
		String ret = null;
		
		try {
			ret =  obj.getString(key);
		} catch (Exception e) {
			
		}
		
		return ret;
	}

	/**
	 * Same leniency for ints: a missing or non-numeric value becomes 0, so a special without a
	 * price reads as price 0.
	 */
	private static int getInt(JSONObject obj, String key) {
		int ret = 0;
		
		try {
			ret =  obj.getInt(key);
		} catch (Exception e) {
			
		}
		
		return ret;
	}

	private int id;
	private String currency;
	private String category;
	private String cabinOfService;
	private String bookingUrl;
	private String journeyType;
	private String conditions;
	private int price;

	/**
	 * Nothing assigns this after initialization, so Math.min in getCheapestPrice always yields
	 * price.
	 */
	private int cheapest = Integer.MAX_VALUE;
	private Date travelStart;
	private Date travelEnd;
	private Date bookingStart;
	private Date bookingEnd;
	private ServiceableLocation origin;
	private ServiceableLocation destination;	
	/**
	 * Serialized copy of the source object that the String constructor accepts back; id and the
	 * share-panel flag are not part of it and must be set again.
	 */
	private final String jsonString;
	
	/**
	 * Keeps the locations as given, without null checks. The helpers swallow every read error, so
	 * this constructor itself never raises JSONException; only the String constructor's parse can.
	 */
	public Special(JSONObject obj, ServiceableLocation o, ServiceableLocation d) throws JSONException {
		jsonString = obj.toString();
		origin = o;
		destination = d;
		
		currency = getString(obj, "currency");
		category = getString(obj, "category");
		cabinOfService = getString(obj, "cabinOfService");
		bookingUrl = getString(obj, "bookingUrl");
		journeyType = getString(obj, "journeyType");
		conditions = getString(obj, "conditions");
		
		price = getInt(obj, "price");
		travelStart = getTravelDate(getString(obj, "travelStartDate"));
		travelEnd = getTravelDate(getString(obj, "travelEndDate"));
		bookingStart = getBookingDate(getString(obj, "bookingStartDate"));
		bookingEnd = getBookingDate(getString(obj, "bookingEndDate"));
	}

	public Special(String jsonString, ServiceableLocation o, ServiceableLocation d) throws JSONException {
		this(new JSONObject(jsonString), o, d);
	}

	
	/**
	 * Returns this so the call can be chained after construction; id stays 0 until it is called.
	 */
	public Special setId(int id) {
		this.id = id;
		return this;
	}
	
	public void setCheapestPrice(int price) { }
	public int getCheapestPrice() { return Math.min(price, cheapest); }
	
	public int getId() {
		return id;
	}	
	
	public String getJsonString() {
		return jsonString;
	}
	

	/**
	 * Per-instance UI state that is neither read from nor written into the JSON.
	 */
	public void setSharePanelOpened(boolean opened) {
		sharePanelOpened = opened;
	}
	
	public boolean getSharePanelOpened() {
		return sharePanelOpened;
	}
	
	public ServiceableLocation getDestination() {
		return destination;
	}
	
	public ServiceableLocation getOrigin() {
		return origin;
	}
	
	/**
	 * "Anytime" for an open start; otherwise day and short month in the device zone.
	 */
	public String getTravelStart() {
		return (travelStart == null ? "Anytime" : DAY_MONTH_DATE_FORMAT.format(travelStart));
	}
	
	public String getTravelEnd() {
		return (travelEnd == null ? "Anytime" : DAY_MONTH_DATE_FORMAT.format(travelEnd));
	}
	
	/**
	 * True only when both travel bounds are missing, which also covers dates that failed to parse.
	 */
	public boolean isTravelAnytime() {
		return (travelStart == null) && (travelEnd == null);
	}
	
	/**
	 * Raw Date, null when the field was absent or could not be parsed.
	 */
	public Date getBookEnd() {
		return bookingEnd;
	}
	
	public Date getBookStart() {
		return bookingStart;
	}
	
	public boolean isBookAnytime() {
		return (bookingStart == null) && (bookingEnd == null);
		
	}	
	
	public int getPrice() {
		return price;
	}
	
	public String getUrlName() {
		return String.format(SHARE_URL_NAME, origin.getName(), destination.getName());
	}
	
    public String getBookingUrl() {
    	return bookingUrl;
    }

    public String getCurrency() {
    	return currency;
    }
    

	
	/**
	 * Case-insensitive match on the raw category; a null category is not happy hour.
	 */
	public boolean isHappyHour() {
		return category != null && category.equalsIgnoreCase("happyhour");
	}
	
	/**
	 * Four cases by which bounds exist: neither gives "Travel: Anytime", only an end gives
	 * "before", only a start gives "onwards", and both give a range, each date as dd MMM.
	 */
	public String getTravelDates() {
		return ((travelStart == null) && (travelEnd == null) ? TRAVEL_DATE_ANYTIME : 
			   (travelStart == null) ? String.format(TRAVEL_DATE_BEFORE, DAY_MONTH_DATE_FORMAT.format(travelEnd)) : 
			   (travelEnd == null) ? String.format(TRAVEL_DATE_AFTER, DAY_MONTH_DATE_FORMAT.format(travelStart)) : 
			   String.format(TRAVEL_DATE_BETWEEN, DAY_MONTH_DATE_FORMAT.format(travelStart), DAY_MONTH_DATE_FORMAT.format(travelEnd)));
	}
	
	public String getBookDates() {
		// Compares the normalized category, so any casing of happyhour suppresses the sale line; a
		// null category maps to "" and falls through to the date cases.
		if (getCategory().equals("Happy Hour")) {
			return SALE_ANYTIME;
		}
		// With only an end, an end of exactly 23:59:59 in GMT+10:00 prints just the day as dd MMM
		// yyyy, while an end of 18:00:00 prints "06:00PM" before the day. A start alone or both
		// bounds always use the hh:mmaa form, with no midnight check.
		return ((bookingStart == null) && (bookingEnd == null) ? SALE_ANYTIME : 
			(bookingStart == null) ? TIME_BEFORE_MIDNIGHT_FORMAT.format(bookingEnd).equals(BEFORE_MIDNIGHT) ? String.format(SALE_UNTIL_MIDNIGHT, DAY_MONTH_YEAR_DATE_FORMAT.format(bookingEnd)) : String.format(SALE_UNTIL, TIME_DAY_MONTH_YEAR_DATE_FORMAT.format(bookingEnd)) : 
			(bookingEnd == null) ? String.format(SALE_STARTS, TIME_DAY_MONTH_YEAR_DATE_FORMAT.format(bookingStart)) :
			String.format(SALE_START_ENDS, TIME_DAY_MONTH_YEAR_DATE_FORMAT.format(bookingStart), TIME_DAY_MONTH_YEAR_DATE_FORMAT.format(bookingEnd)));	

	}
	
	public String getCabinOfService() {
		// Matching is case-insensitive, e.g. "PREMIUMECONOMY" becomes "Premium Economy"; null,
		// empty and unrecognised values all fall back to "Economy".
		if(cabinOfService == null || cabinOfService.length() == 0){
			return "Economy";
		} else {
			return cabinOfService.equalsIgnoreCase("economy") ? "Economy" : cabinOfService.equalsIgnoreCase("business") ? "Business" : cabinOfService.equalsIgnoreCase("premiumeconomy") ? "Premium Economy" : "Economy";
		}
	}
	
	public String getJourneyType() {
		// Unrecognised or empty journey types give an empty label instead of the raw value.
		if(journeyType == null || journeyType.length() == 0){
			return "";
		} else {
			return journeyType.equalsIgnoreCase("oneway") ? "One Way" : journeyType.equalsIgnoreCase("return") ? "Return" : "";
		}
	}
	
	public String getConditions() {
		// The literal text "null" is treated like an empty value, so it reaches neither the screen
		// nor the email fine print.
		return (conditions == null || conditions.length() == 0) || conditions.equalsIgnoreCase("null") ? "" : conditions;
	}
	
	
	public String getConditionsTandCApply() {
		
		if(category == null){
			return "";
		} else {
			// sale maps to "T&C's Apply^", regular to "Regular", happyhour to its own T&C text,
			// and anything else to "".
			return (category.equalsIgnoreCase("sale") ? (getCategory().equals("Sale") ? "T&C's Apply^" : "") : category.equalsIgnoreCase("regular") ? "Regular" : category.equalsIgnoreCase("happyhour") ? "Happy Hour - T&C's Apply*" : "");
		}
	}
	
	/**
	 * Case-insensitive normalization to display names; getBookDates and getConditionsTandCApply
	 * compare against these exact outputs.
	 */
	public String getCategory() {
		if(category == null){
			return "";
		} else {
			return category.equalsIgnoreCase("sale") ? "Sale" : category.equalsIgnoreCase("regular") ? "Regular" : category.equalsIgnoreCase("happyhour") ? "Happy Hour" : "";
		}
	}
	
	
	
	/**
	 * Generic share text built from location names and the SHARE_TRAVEL_BETWEEN wording, followed
	 * by the booking URL, with no seats-limited note; dates use the device-zone dd-MM-yy format.
	 */
	public String getShareMessage() {
		StringBuffer sb = new StringBuffer();
		sb.append(String.format(TWITTER_ROUTE_PRICE, origin.getName(), destination.getName(), getCabinOfService(), Currency.getCurrencyPrefix(origin.getCountry()), getCheapestPrice()));
		if (travelStart == null && travelEnd == null)
			sb.append(SHARE_TRAVEL_ANYTIME);
		else if (travelStart == null)
			sb.append(String.format(SHARE_TRAVEL_BEFORE, DAY_MONTH_YEAR_SHORTENED.format(travelEnd)));
		else if (travelEnd == null)
			sb.append(String.format(SHARE_TRAVEL_FROM, DAY_MONTH_YEAR_SHORTENED.format(travelStart)));
		else
			sb.append(String.format(SHARE_TRAVEL_BETWEEN, DAY_MONTH_YEAR_SHORTENED.format(travelStart), DAY_MONTH_YEAR_SHORTENED.format(travelEnd)));
		sb.append(String.format(SMS_BOOK_NOW, bookingUrl));
		return sb.toString();		
	}
	
	/**
	 * Uses upper-cased IATA codes instead of names, and the shorter between-wording, to keep the
	 * text short.
	 */
	public String getTwitterMessage() {
		StringBuffer sb = new StringBuffer();		
		sb.append(String.format(TWITTER_ROUTE_PRICE, origin.getIataCode().toUpperCase(), destination.getIataCode().toUpperCase(), getCabinOfService(), Currency.getCurrencyPrefix(origin.getCountry()), getCheapestPrice()));
		if (travelStart == null && travelEnd == null)
			sb.append(SHARE_TRAVEL_ANYTIME);
		else if (travelStart == null)
			sb.append(String.format(SHARE_TRAVEL_BEFORE, DAY_MONTH_YEAR_SHORTENED.format(travelEnd)));
		else if (travelEnd == null)
			sb.append(String.format(SHARE_TRAVEL_FROM, DAY_MONTH_YEAR_SHORTENED.format(travelStart)));
		else
			sb.append(String.format(TWITTER_TRAVEL_BETWEEN, DAY_MONTH_YEAR_SHORTENED.format(travelStart), DAY_MONTH_YEAR_SHORTENED.format(travelEnd)));
		sb.append(SEATS_LIMITED);
		sb.append(String.format(TWITTER_BOOK_NOW, bookingUrl));
		// With a 14-character footnote, a 126-character message still gets it (126 + 14 = 140) and
		// a 127-character one does not.
		if (sb.length() + TWITTER_VIA_FOOTNOTE.length() <= 140) // only add the footnote if it still fits in a tweet
			sb.append(TWITTER_VIA_FOOTNOTE);
		return sb.toString();
	}
	
	/**
	 * Puts the cabin class first and appends a fixed call to action instead of the booking URL.
	 */
	public String getFacebookMessage() {
		StringBuffer sb = new StringBuffer();
		sb.append(String.format(FACEBOOK_ROUTE_PRICE, getCabinOfService(), origin.getName(), destination.getName(), Currency.getCurrencyPrefix(origin.getCountry()), getCheapestPrice()));
		if (travelStart == null && travelEnd == null)
			sb.append(SHARE_TRAVEL_ANYTIME);
		else if (travelStart == null)
			sb.append(String.format(SHARE_TRAVEL_BEFORE, DAY_MONTH_YEAR_SHORTENED.format(travelEnd)));
		else if (travelEnd == null)
			sb.append(String.format(SHARE_TRAVEL_FROM, DAY_MONTH_YEAR_SHORTENED.format(travelStart)));
		else
			sb.append(String.format(SHARE_TRAVEL_BETWEEN, DAY_MONTH_YEAR_SHORTENED.format(travelStart), DAY_MONTH_YEAR_SHORTENED.format(travelEnd)));			
		sb.append(SEATS_LIMITED);
		sb.append(FACEBOOK_BOOK_NOW);
		return sb.toString();
	}
	
	/**
	 * Same layout as the tweet but with a leading greeting, no footnote and no length check.
	 */
	public String getSmsMessage() {
		StringBuffer sb = new StringBuffer();		
		sb.append(String.format(SMS_ROUTE_PRICE, origin.getIataCode().toUpperCase(), destination.getIataCode().toUpperCase(), getCabinOfService(), Currency.getCurrencyPrefix(origin.getCountry()), getCheapestPrice()));
		if (travelStart == null && travelEnd == null)
			sb.append(SHARE_TRAVEL_ANYTIME);
		else if (travelStart == null)
			sb.append(String.format(SHARE_TRAVEL_BEFORE, DAY_MONTH_YEAR_SHORTENED.format(travelEnd)));
		else if (travelEnd == null)
			sb.append(String.format(SHARE_TRAVEL_FROM, DAY_MONTH_YEAR_SHORTENED.format(travelStart)));
		else
			sb.append(String.format(TWITTER_TRAVEL_BETWEEN, DAY_MONTH_YEAR_SHORTENED.format(travelStart), DAY_MONTH_YEAR_SHORTENED.format(travelEnd)));
		sb.append(SEATS_LIMITED);
		sb.append(String.format(SMS_BOOK_NOW, bookingUrl));
		return sb.toString();
	}
	
	
	
	/**
	 * Fills one fixed HTML template through String.format with ten values in this order:
	 * departure, arrival, currency symbol, price, conditions, travel dates, booking dates, booking
	 * URL, store link and currency prefix.
	 */
	public String getEmailMessageBody() {
		
		String subjectDeparture = origin.getName();
		String subjectArrival = destination.getName();
		String subjectCurrency = Currency.getCurrencySymbol(origin.getCountry());
		String subjectPrice = String.valueOf(getCheapestPrice());
		String finePrint = getConditions();
		String subjectTravelDates;
		// Travel dates use the device-zone formatter, the same zone they were parsed in, so the
		// day shown is the day in the JSON.
		if (travelStart == null && travelEnd == null)
			subjectTravelDates = EMAIL_TRAVEL_ANYTIME;
		else if (travelStart == null)
			subjectTravelDates = String.format(EMAIL_TRAVEL_BEFORE, TRAVEL_DAY_MONTH_YEAR_LENGTHENED.format(travelEnd));
		else if (travelEnd == null)
			subjectTravelDates = String.format(EMAIL_TRAVEL_AFTER, TRAVEL_DAY_MONTH_YEAR_LENGTHENED.format(travelStart));
		else
			subjectTravelDates = String.format(EMAIL_TRAVEL_BETWEEN, TRAVEL_DAY_MONTH_YEAR_LENGTHENED.format(travelStart), TRAVEL_DAY_MONTH_YEAR_LENGTHENED.format(travelEnd));

		String subjectBookDates;
		// Booking dates are formatted in GMT+10:00, and each phrase starts with a space because it
		// follows the travel sentence on the same line.
		if (bookingStart == null && bookingEnd == null)
			subjectBookDates = SHARE_BOOK_ANYTIME;
		else if (bookingStart == null)
			subjectBookDates = String.format(SHARE_BOOK_BEFORE, DAY_MONTH_YEAR_LENGTHENED.format(bookingEnd));
		else if (bookingEnd == null)
			subjectBookDates = String.format(SHARE_BOOK_AFTER, DAY_MONTH_YEAR_LENGTHENED.format(bookingStart));
		else
			subjectBookDates = String.format(SHARE_BOOK_BETWEEN,DAY_MONTH_YEAR_LENGTHENED.format(bookingStart), DAY_MONTH_YEAR_LENGTHENED.format(bookingEnd));
		String bookingURL=getBookingUrl();
		String siteLink = Sharing.PlayStore.STORE_LINK;
		String subjectCurrencyPrefix = Currency.getCurrencyPrefix(origin.getCountry());
		
		String content;
		
		// Literal percent signs are written as %% because the whole template passes through
		// String.format; adding a % or a placeholder means changing the argument list at the
		// return.
		content = 	 	"<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">" +
		"<html>" +
		"<head>" +
		"<meta http-equiv=\"\"Content-Type\" content=\"text/html; charset=UTF-8\"" +
		"</head>" +			
		"<body bgcolor=\"#ededed\" style=\"font-family:sans-serif;\">" +
		"<font face=\"sans-serif\" color=\"#5d5d5d\">" +
		"<table width=\"100%%\" bgcolor=\"#ededed\" color=\"#5d5d5d\">" +
		"<tr>" +
		"<td width=\"50px\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>" +
		"<td>&nbsp;</td>" +
		"<td width=\"50px\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>" +
		"</tr>" +
		"<tr>" +
		"<td>&nbsp;</td><td width=\"574px\">" +
		"<table width=\"100%%\" bgcolor=\"white\">" +
		"<tr><td width=\"574px\"><center></center></td></tr>" +
		"<tr>" +
		"<td><center>" +
		"<table width=\"526px\">" +
		"<tr><td style=\"color:#5d5d5d\"><font face=\"sans-serif\"><p><b>" + "Hi [insert your friend's name here]," + "</b></p>" +
		"<p>" + "Your friend [enter your name here] wanted to let you know that Virgin Australia" + " are having a sale on flights you might be interested in." + "</p>" + "<hr/></font></td></tr>" + "<tr>" +
		"<td><center><table style=\"width:526px\">" +
		"<tr>" +
		"<td>" +
		"<tr>" +
		"<td style=\"font-size:2em; color:#5d5d5d;\"><font face=\"sans-serif\"><span style=\"color:#be0f34\">%s</span><br/>" + "to" + " <span style=\"color:#be0f34\">%s</span></font></td>" +
		"<td style=\"text-align:right; color:#5d5d5d font-family:sans-serif;\" halign=\"right\"><font face=\"sans-serif\">" + "from" +" <span style=\"color:#be0f34;font-size:3em\">%s%s</span></font></td>" +
		"</table>" +
		"<hr/></center></td>" +
		"</tr>" +
		"<tr><td><table style=\"width:526px\"><tr><td style=\"font-size:0.7em; color:#5d5d5d\"><font face=\"sans-serif\">%s%s<br/>%s</font></td>" +
		"<td style=\"text-align:right\"><font face=\"sans-serif\"><a href=\"%s\" style=\"color:#be0f34; font-size:2em;\">Book Now</a></font>" +
		"</td>" +
		"</tr>" +
		"</table></td></tr>" +
		"</table></center></td></tr>" +
		"<tr><td><a href=\"%s\" style=\"color:#5d5d5d\"></a></td></tr>" +
		"</table>" +
		"</td>" +			
		"<td>&nbsp;</td>" +
		"</tr>" +		
		"<tr>" +
		"<td>&nbsp;</td>" +
		"<td style=\"font-size:0.7em; color:#5d5d5d; font-family:sans-serif;\"><font face=\"sans-serif\"><br/>" + "Fare prices shown in %s." +
		"<br/><br/>All fares prices are for one way fares only unless otherwise stated. All fares are subject to availability and may vary until ticketed and are for economy travel. Seats are limited and may not be available at peak times or on all flights. Fares are one way on the internet, or $20 more by phone. Change/cancel fees apply. The applicable change or cancel fee will be the fee published on our website on the date you request the change. Name changes and refunds are not permitted. A credit/debit card surcharge of $4.50 per person one way is applicable for all flights within Australia. Fare price is based on a Saver Fare. Checked baggage charges apply to all Saver Fares. Pre-pay $12 online for up to 23kg of checked baggage per person per one way flight, $17 by phone on an existing booking, or pay $40 at the airport for the same allowance. Velocity Gold and Silver members are exempt from these charges. Excess baggage charges apply. Fares are correct as at date and time of email and are subject to change. This message is not sent by or on behalf of Virgin Australia." +
		"<br/><br/><br/></font></td>" +
		"<td>&nbsp;</td>" +
		"</tr>" +	
		"<tr>" +
		"<td>&nbsp;</td>" +
		"<td>&nbsp;</td>" +
		"<td>&nbsp;</td>" +
		"</tr>" +
		"</table>" +
		"</font>" +
		"</body>" +
		"</html>";

		return String.format(content, subjectDeparture, subjectArrival, subjectCurrency, subjectPrice, finePrint, subjectTravelDates, subjectBookDates, bookingURL, siteLink, subjectCurrencyPrefix);
	}

	public String getEmailMessageSubject() {
		// Uses the currency symbol, as the email body does, instead of the prefix used in the
		// share texts.
		return String.format("%s to %s flights on sale now from %s%s!", origin.getName(), destination.getName(), Currency.getCurrencySymbol(origin.getCountry()), getCheapestPrice());
	}

	public boolean sharePanelOpened = false;	
	/**
	 * The share fragments start with a space because each is appended straight after the preceding
	 * sentence.
	 */
	private final static String SHARE_TRAVEL_ANYTIME = " Travel anytime.";
	private final static String SHARE_TRAVEL_BEFORE = " Travel before %s.";
	private final static String SHARE_TRAVEL_FROM = " Travel from %s onwards.";
	private final static String SHARE_TRAVEL_BETWEEN = " Travel from %s to %s.";
	private final static String TWITTER_TRAVEL_BETWEEN = " Travel %s to %s.";
	/**
	 * Placeholders in order: origin, destination, cabin, currency prefix, then the price as an
	 * integer.
	 */
	private final static String TWITTER_ROUTE_PRICE = "Virgin Australia %s-%s %s fares on sale now from %s%d.";
	/**
	 * Cabin comes first here, then origin, destination, currency prefix and price.
	 */
	private final static String FACEBOOK_ROUTE_PRICE = "Virgin Australia %s fares between %s - %s on sale now from %s%d.";
	private final static String EMAIL_TRAVEL_ANYTIME = "Travel anytime.";
	private final static String EMAIL_TRAVEL_BEFORE = "Travel before %s.";
	private final static String EMAIL_TRAVEL_AFTER = "Travel after %s.";
	private final static String EMAIL_TRAVEL_BETWEEN = "Travel between %s and %s.";
	private final static String FACEBOOK_BOOK_NOW = " BOOK NOW.";
	private final static String SEATS_LIMITED = " Seats Limited.";
	private final static String TWITTER_BOOK_NOW = " %s";
	private final static String TWITTER_VIA_FOOTNOTE = " via @TelmeBex";
	private final static String SHARE_URL_NAME = "Virgin Australia flight special for %s to %s on sale now!";	
	private final static String SHARE_BOOK_ANYTIME = " Book anytime";
	private final static String SHARE_BOOK_BEFORE = " Book before %s";
	private final static String SHARE_BOOK_AFTER = " Book after %s";
	private final static String SHARE_BOOK_BETWEEN = " Book between %s and %s";
	private final static String SMS_BOOK_NOW = " %s";
	private final static String SMS_ROUTE_PRICE = "Just letting you know that Virgin Australia %s-%s %s fares on sale now from %s%d.";

	
	private final static String TAG = Special.class.getSimpleName();
	/**
	 * A fixed offset with no daylight saving, applied in the static block to the formats used for
	 * booking times.
	 */
	private final static String TIME_ZONE = "GMT+10:00";
    /**
     * No zone is set here, so this format and the others not named in the static block use the
     * device default zone.
     */
    private final static SimpleDateFormat DAY_MONTH_DATE_FORMAT = new SimpleDateFormat("dd MMM");
    private final static SimpleDateFormat DAY_MONTH_YEAR_DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy");
    private final static SimpleDateFormat DAY_MONTH_YEAR_SHORTENED = new SimpleDateFormat("dd-MM-yy");
    private final static SimpleDateFormat DAY_MONTH_YEAR_LENGTHENED = new SimpleDateFormat("dd-MMMM-yyyy");
    /**
     * Travel dates are parsed as midnight in the device time zone, so they are shown in it too.
     */
    private final static SimpleDateFormat TRAVEL_DAY_MONTH_YEAR_LENGTHENED = new SimpleDateFormat("dd-MMMM-yyyy");
    private final static SimpleDateFormat TIME_DAY_MONTH_YEAR_DATE_FORMAT = new SimpleDateFormat("hh:mmaa dd MMM yyyy");
    /**
     * kk runs from 1 to 24, so midnight itself renders as 24:00:00 and only 23:59:59 matches
     * BEFORE_MIDNIGHT.
     */
    private final static SimpleDateFormat TIME_BEFORE_MIDNIGHT_FORMAT = new SimpleDateFormat("kk:mm:ss");
	private static SimpleDateFormat TRAVEL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * The offset inside each timestamp fixes the instant, so this parser needs no zone of its own.
	 */
	private static SimpleDateFormat BOOKING_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	
	static {
		// Runs after the field initializers above, so all four formats already exist when their
		// zone is set.
		DAY_MONTH_YEAR_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
        TIME_DAY_MONTH_YEAR_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
        DAY_MONTH_YEAR_LENGTHENED.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
        TIME_BEFORE_MIDNIGHT_FORMAT.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
	}
	
}
