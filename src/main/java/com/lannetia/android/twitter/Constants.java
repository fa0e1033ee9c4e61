/*
 * Holds shared Twitter strings: the preference file and key names, the OAuth request, access and
 * authorize endpoints, and the callback URL.
 */
package com.lannetia.android.twitter;

public class Constants {

	public static final String TWITTER_PREFS_NAME = "twitter_prefs";
	public static final String PREFS_CONSUMER_KEY = "twitter_key";
	public static final String PREFS_CONSUMER_SECRET = "twitter_secret";

	public static final String TWITPIC_KEY = "YOUR_TWITPIC_API_KEY";

	public static final String REQUEST_URL = "http://api.twitter.com/oauth/request_token";
	public static final String ACCESS_URL = "http://api.twitter.com/oauth/access_token";
	public static final String AUTHORIZE_URL = "http://api.twitter.com/oauth/authorize";

	public static final String OAUTH_CALLBACK_SCHEME = "x-oauthflow-twitter";
	public static final String OAUTH_CALLBACK_HOST = "callback";
	public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;

}
