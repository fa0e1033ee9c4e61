/*
 * Maps a country name to four forms of currency text: a three-letter code, a display name, a price
 * prefix and a bare symbol. Each of the four static methods walks the same chain of thirteen
 * country names, compared with equalsIgnoreCase. Each falls back to the Australian value when the
 * name is null, empty or unmatched. The methods share no state, so callers can mix them freely,
 * but adding a country means extending all four chains alike to keep their answers consistent.
 */
package com.fenretra.android.flightspecials.util;

/**
 * Wrapper class for currency identification.
 * 
 */
public class Currency {
    /**
     * Returns a code such as "FJD" for "fiji", since case is ignored. A name with extra spaces
     * such as " Fiji" matches nothing, because it is not trimmed, and yields the default "AUD".
     */
    public static String getCurrencyShortCode(String country) {
        // Starting with the default lets null, empty and unknown names all fall through to it
        // without a separate else branch; the explicit Australia branch below gives the same
        // result.
        String currency = "AUD";
        
        // The null check must come before length() and equalsIgnoreCase, since both would throw on
        // a null receiver.
        if (country != null && country.length() != 0) {
            if (country.equalsIgnoreCase("Australia")) {
                currency = "AUD";
            } else if (country.equalsIgnoreCase("New Zealand")) {
                currency = "NZD";
            } else if (country.equalsIgnoreCase("United Kingdom")) {
                currency = "GBP";
            } 
            else if (country.equalsIgnoreCase("Vanuatu")) {
                currency = "VUV";
            } else if (country.equalsIgnoreCase("United States")) {
                currency = "USD";
            } else if (country.equalsIgnoreCase("Tonga")) {
                currency = "TOP";
            } else if (country.equalsIgnoreCase("Solomon Islands")) {
                currency = "SBD";
            } else if (country.equalsIgnoreCase("Indonesia")) {
                currency = "IDR";
            } else if (country.equalsIgnoreCase("Cook Islands")) {
                // Cook Islands shares New Zealand's result here and in each of the other three
                // methods.
                currency = "NZD";
            } else if (country.equalsIgnoreCase("Papua New Guinea")) {
                currency = "PGK";
            } else if (country.equalsIgnoreCase("Fiji")) {
                currency = "FJD";
            } else if (country.equalsIgnoreCase("Samoa")) {
                currency = "WST";
            } else if (country.equalsIgnoreCase("Thailand")) {
                currency = "THB";
            }
        }
        
        return currency;
    }
    
    /**
     * Gives a readable name with its symbol in brackets, for example "Indonesian Rupiah (Rp)" for
     * "Indonesia", and "Australian Dollars ($)" for any name not listed.
     */
    public static String getCurrencyName(String country) {
        String currency = "Australian Dollars ($)";
        
        if (country != null && country.length() != 0) {
            if (country.equalsIgnoreCase("Australia")) {
                currency = "Australian Dollars ($)";
            } else if (country.equalsIgnoreCase("New Zealand")) {
                currency = "New Zealand Dollars ($)";
            } else if (country.equalsIgnoreCase("United Kingdom")) {
                currency = "United Kingdom Pounds (\u00A3)";
            } 
            else if (country.equalsIgnoreCase("Vanuatu")) {
                currency = "Vanuatu Vatu ($)";
            } else if (country.equalsIgnoreCase("United States")) {
                currency = "United States Dollars ($)";
            } else if (country.equalsIgnoreCase("Tonga")) {
                currency = "Tongan Pa'anga ($)";
            } else if (country.equalsIgnoreCase("Solomon Islands")) {
                currency = "Solomon Islands Dollars ($)";
            } else if (country.equalsIgnoreCase("Indonesia")) {
                currency = "Indonesian Rupiah (Rp)";
            } else if (country.equalsIgnoreCase("Cook Islands")) {
                currency = "New Zealand Dollars ($)";
            } else if (country.equalsIgnoreCase("Papua New Guinea")) {
                currency = "Papua New Guinean Kina (K)";
            } else if (country.equalsIgnoreCase("Fiji")) {
                currency = "Fijian Dollars ($)";
            } else if (country.equalsIgnoreCase("Samoa")) {
                currency = "Samoan Tala ($)";
            } else if (country.equalsIgnoreCase("Thailand")) {
                currency = "Thai Baht (\u0E3F)";
            }
        }
        
        return currency;
    }
    

    /**
     * Unlike getCurrencySymbol, most dollar countries get a distinguishing letter prefix here, for
     * example "NZ$" for "New Zealand" against "US$" for "United States", so this form tells
     * currencies apart in front of a price.
     */
    public static String getCurrencyPrefix(String country) {
        String currency = "AU$";
        
        if (country != null && country.length() != 0) {
            if (country.equalsIgnoreCase("Australia")) {
                currency = "AU$";
            } else if (country.equalsIgnoreCase("New Zealand")) {
                currency = "NZ$";
            } else if (country.equalsIgnoreCase("United Kingdom")) {
                currency = "\u00A3";
            } 
            else if (country.equalsIgnoreCase("Vanuatu")) {
                currency = "Vt$";
            } else if (country.equalsIgnoreCase("United States")) {
                currency = "US$";
            } else if (country.equalsIgnoreCase("Tonga")) {
                currency = "T$";
            } else if (country.equalsIgnoreCase("Solomon Islands")) {
                currency = "SI$";
            } else if (country.equalsIgnoreCase("Indonesia")) {
                currency = "Rp";
            } else if (country.equalsIgnoreCase("Cook Islands")) {
                currency = "NZ$";
            } else if (country.equalsIgnoreCase("Papua New Guinea")) {
                currency = "K";
            } else if (country.equalsIgnoreCase("Fiji")) {
                currency = "FJ$";
            } else if (country.equalsIgnoreCase("Samoa")) {
                currency = "WS$";
            } else if (country.equalsIgnoreCase("Thailand")) {
                currency = "\u0E3F";
            }
        }
        
        return currency;
    }
    
    /**
     * Many countries collapse to the same "$" here, so the result alone cannot identify the
     * currency; only a few listed countries, such as Indonesia with "Rp" or Papua New Guinea with
     * "K", return a symbol of their own.
     */
    public static String getCurrencySymbol(String country) {
        String currency = "$";
        
        if (country != null && country.length() != 0) {
            if (country.equalsIgnoreCase("Australia")) {
                currency = "$";
            } else if (country.equalsIgnoreCase("New Zealand")) {
                currency = "$";
            } else if (country.equalsIgnoreCase("United Kingdom")) {
                currency = "\u00A3";
            } 
            else if (country.equalsIgnoreCase("Vanuatu")) {
                currency = "$";
            } else if (country.equalsIgnoreCase("United States")) {
                currency = "$";
            } else if (country.equalsIgnoreCase("Tonga")) {
                currency = "$";
            } else if (country.equalsIgnoreCase("Solomon Islands")) {
                currency = "$";
            } else if (country.equalsIgnoreCase("Indonesia")) {
                currency = "Rp";
            } else if (country.equalsIgnoreCase("Cook Islands")) {
                currency = "$";
            } else if (country.equalsIgnoreCase("Papua New Guinea")) {
                currency = "K";
            } else if (country.equalsIgnoreCase("Fiji")) {
                currency = "$";
            } else if (country.equalsIgnoreCase("Samoa")) {
                currency = "$";
            } else if (country.equalsIgnoreCase("Thailand")) {
                currency = "\u0E3F";
            }
        }
        
        return currency;
    }
}
