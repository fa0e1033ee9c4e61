/*
 * Holds fixed values for subscription requests: a date pattern, account credentials, and builders
 * that put a device address into the subscription URLs.
 */
package com.fenretra.android.flightspecials.feed;

public final class Specifications {

    public static class SubscriptionSpecs {

        public static final String DATE_FORMAT = "yyyy-MM-dd";

        /**
         * The two compared literals are equal, so the first value is always chosen; PASSWORD below
         * is picked the same way.
         */
        public static final String USERNAME =
                "https://mobile.airline.example/bestfares"
                        .equals("https://mobile.airline.example/bestfares")
                        ? "YOUR_USERNAME"
                        : "YOUR_ALT_USERNAME";

        public static final String PASSWORD =
                "https://mobile.airline.example/bestfares"
                        .equals("https://mobile.airline.example/bestfares")
                        ? "YOUR_PASSWORD"
                        : "YOUR_ALT_PASSWORD";

        private static String BASE_URL_FORMAT =
                "https://mobile.airline.example/bestfares/v2/subscriptions/GCM/%s/";

        private static String HAPPY_HOUR_URL_FORMAT =
                "https://mobile.airline.example/bestfares/v2/subscriptions/HAPPY_HOUR/GCM/%s";

        /**
         * A null address gives null rather than a URL containing the text null; otherwise the
         * address replaces the %s, and this URL keeps a trailing slash that the happy-hour one
         * lacks.
         */
        public static String getBaseUrl(String deviceAddress) {
            return deviceAddress == null ? null : String.format(BASE_URL_FORMAT, deviceAddress);
        }

        public static String getHappyHourBaseUrl(String deviceAddress) {
            return deviceAddress == null ? null
                    : String.format(HAPPY_HOUR_URL_FORMAT, deviceAddress);
        }
    }

}
