/*
 * Represents a country or a region as a location whose code is the type name, a colon and the
 * group name; the static helpers read the type and name back out of such a code.
 */
package com.fenretra.android.flightspecials.managedobjects;

public class AirportGroup extends ServiceableLocation {

    public static enum Type {
        COUNTRY,
        REGION;
    }

    public static Type getType(String iata) {
        Type type = null;
        // COUNTRY is tested first, and null is returned when neither type name appears; for
        // example "REGION:Europe" gives REGION.
        if (iata.indexOf(Type.COUNTRY.name()) != -1) {
            type = Type.COUNTRY;
        }
        else if (iata.indexOf(Type.REGION.name()) != -1) {
            type = Type.REGION;
        }
        return type;
    }

    public static String getName(String iata) {

        String name = null;

        // Everything after the first colon is the name, so "COUNTRY:Spain" gives "Spain"; with no
        // colon the result is null.
        int index = iata.indexOf(":");
        if (index != -1) {
            name = iata.substring(index + 1);
        }
        return name;
    }

    public final Type type;
    public final String name, iataCode;

    public AirportGroup(Type type, String name) {
        this.type = type;
        this.name = name;
        this.iataCode = String.format("%s:%s", type.name(), name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getIataCode() {
        return iataCode;
    }

    @Override
    public String getCountry() {
        return type == Type.COUNTRY ? name : null;
    }

    @Override
    public String getRegion() {
        return type == Type.REGION ? name : null;
    }

}
