/*
 * Holds one fare's route, price, dates, booking terms and booking link as plain fields, each with
 * a getter and a setter. Nothing is checked or derived: values come out as they went in, and
 * toString shows only the route and cabin.
 */
package com.fenretra.android.flightspecials.managedobjects;

import java.util.Calendar;

public class Fare {

    private String origin;
    private String destination;
    private String currency;
    private String category;
    /**
     * The Calendar fields keep the caller's objects themselves, so changing a Calendar after
     * passing it in, or one taken from a getter, changes this fare too.
     */
    private Calendar travelStartDate;
    private Calendar travelEndDate;
    private String journeyType;
    private Calendar bookingStartDate;
    private Calendar bookingEndDate;
    private String conditions;
    /**
     * The only primitive field, so it reads 0 rather than null when never set.
     */
    private float price;
    private String cabinOfService;
    /**
     * Only stored and returned; nothing here checks or opens the link.
     */
    private String bookingUrl;

    /**
     * Leaves every object field null and price at 0 until the setters fill them in.
     */
    public Fare() {

    }

    /**
     * Stores each argument as given, with no null or range checks, so a negative price is kept as
     * is.
     */
    public Fare(String origin, String destination, String currency, String category,
            Calendar travelStartDate, Calendar travelEndDate, String journeyType,
            Calendar bookingStartDate, Calendar bookingEndDate, String conditions, float price,
            String cabinOfService, String bookingUrl) {

        this.origin = origin;
        this.destination = destination;
        this.currency = currency;
        this.category = category;
        this.travelStartDate = travelStartDate;
        this.travelEndDate = travelEndDate;
        this.journeyType = journeyType;
        this.bookingStartDate = bookingStartDate;
        this.bookingEndDate = bookingEndDate;
        this.conditions = conditions;
        this.price = price;
        this.cabinOfService = cabinOfService;
        this.bookingUrl = bookingUrl;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Returns the stored Calendar itself, not a copy.
     */
    public Calendar getTravelStartDate() {
        return travelStartDate;
    }

    public void setTravelStartDate(Calendar travelStartDate) {
        this.travelStartDate = travelStartDate;
    }

    public Calendar getTravelEndDate() {
        return travelEndDate;
    }

    public void setTravelEndDate(Calendar travelEndDate) {
        this.travelEndDate = travelEndDate;
    }

    public String getJourneyType() {
        return journeyType;
    }

    public void setJourneyType(String journeyType) {
        this.journeyType = journeyType;
    }

    public Calendar getBookingStartDate() {
        return bookingStartDate;
    }

    public void setBookingStartDate(Calendar bookingStartDate) {
        this.bookingStartDate = bookingStartDate;
    }

    public Calendar getBookingEndDate() {
        return bookingEndDate;
    }

    public void setBookingEndDate(Calendar bookingEndDate) {
        this.bookingEndDate = bookingEndDate;
    }

    public String getConditions() {
        return conditions;
    }

    public void setConditions(String conditions) {
        this.conditions = conditions;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getCabinOfService() {
        return cabinOfService;
    }

    public void setCabinOfService(String cabinOfService) {
        this.cabinOfService = cabinOfService;
    }

    public String getBookingUrl() {
        return bookingUrl;
    }

    public void setBookingUrl(String bookingUrl) {
        this.bookingUrl = bookingUrl;
    }

    @Override
    public String toString() {

        // Starts with a space and prints the text null for any of the three fields left unset;
        // currency, price and dates are left out.
        String fareStr = " Origin: " + origin;
        fareStr += " Destination: " + destination;
        fareStr += " CabinOfService: " + cabinOfService;

        return fareStr;
    }

}
