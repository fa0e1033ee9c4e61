/*
 * Groups one static entry point per sharing channel, and each one only builds or fetches the
 * object for that channel and hands over to it. Email and Twitter open a dialog. Facebook asks the
 * shared FacebookManager for a wall-post dialog under APP_ID. PlayStore gives the app's store link
 * either as a constant or from a Context.
 */
package com.fenretra.android.flightspecials;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.fenretra.android.commons.FacebookManager;
import com.fenretra.android.flightspecials.managedobjects.Special;
import com.lannetia.android.twitter.ui.TwitterShareDialog;


/**
 * The ways a special is shared, one nested class a channel.
 */
public class Sharing {

    public static class Email {
        /**
         * Opens the form that sends the special by email through the server.
         */
        public static void send(Activity activity, Special special) {
            new EmailShareDialog(activity, special).show();
        }
    }

    public static class Facebook {
        /**
         * Placeholder: the Facebook application id of the app goes here.
         */
        public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

        /**
         * Opens the wall-post dialog. The message is the post's description and linkName the
         * title of the link.
         */
        public static void post(Activity activity, String picture, String message, String link, String linkName) {
            // Only the link title goes into the extra params; with no linkName, the post is made
            // without one.
            Bundle params = new Bundle();
            if (linkName != null) {
                params.putString("name", linkName);
            }
            // FacebookManager.getInstance is handed the activity and APP_ID on every post.
            FacebookManager.getInstance(activity, APP_ID).requestWallPostDialog(activity, null, message, link, picture, params);
        }
    }

    public static class Twitter {
        /**
         * Shows the tweet page prefilled with the message; the dialog encodes it into the URL.
         */
        public static void post(Context context, String message) {
            new TwitterShareDialog(context, message).show();
        }
    }

    public static class PlayStore {
        /**
         * The store page of this app, for places with no Context at hand.
         */
        public static final String STORE_LINK = String.format(com.lannetia.android.store.PlayStore.LINK_FORMAT, "com.telmebex.flightspecials");

        public static String getStoreLink(Context context) {
            // Gets the link from the Context rather than from the fixed package name that
            // STORE_LINK uses.
            return com.lannetia.android.store.PlayStore.getPlayStoreLink(context);
        }
    }
}
