/*
 * Builds alert dialogs whose title and message sit in custom layouts holding TextViewPlus views.
 * createDialog maps a dialog id to fixed title and message text and adds an OK button that
 * dismisses. createThemedDialogBuilder returns a builder with the same title and message layouts
 * so callers add their own buttons. createObsoleteApiDialog builds on it for an update prompt that
 * cannot be cancelled.
 */
package com.fenretra.android.flightspecials.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.fenretra.android.flightspecials.Sharing;
import com.telmebex.flightspecials.R;

public class Dialogs {

    /**
     * Ids that createDialog maps to texts.
     */
    public static final int DIALOG_NO_INTERNET = 101;
    public static final int DIALOG_SERVER_ERROR = 102;
    public static final int DIALOG_UNKNOWN_ERROR = 103;
    public static final int DIALOG_EMAIL_SEND_ERROR = 104;
    public static final int DIALOG_OBSOLETE_API = 105;

    /**
     * Ids of the text views inside the dialog_text_view and dialog_title layouts.
     */
    public static final int MESSAGE_ID = R.id.message;
    public static final int TITLE_ID = R.id.title;

    public static final String MESSAGE_NO_INTERNET = "Flight Specials requires an active internet connection.";
    public static final String MESSAGE_SERVER_ERROR = "We seem to be having problems retrieving all of the latest Virgin Australia flight specials. We apologise for any inconvenience. Please try again later.";
    public static final String MESSAGE_UNKNOWN_ERROR = "An unknown error has occurred. We apologise for any inconvenience. Please try again later.";
    public static final String MESSAGE_EMAIL_ERROR = "We seem to be having problems sending your email. We apologise for any inconvenience. Please try again later.";
    public static final String MESSAGE_HAPPY_HOUR_ERROR = "There seems to be a problem synchronising with Happy Hour. We apologise for any inconvenience. Please try again later.";
    public static final String MESSAGE_OBSOLETE_API_ERROR = " A new version of the Virgin Australia Flight Specials application is now available. Install it now to continue to receive all of the latest flight specials.";

    public static final String TITLE_NO_INTERNET = "No Internet Connection";
    public static final String TITLE_SERVER_ERROR = "Server Error";
    public static final String TITLE_UNKNOWN_ERROR = "Unknown Error";
    public static final String TITLE_EMAIL_ERROR = "Email not sent";
    public static final String TITLE_OBSOLETE_API_ERROR = "Update Required";
    public static final String TITLE_HAPPY_HOUR_ERROR = "Happy Hour Error";

    public static Dialog createDialog(Context context, int id, String positiveButton, String neutralButton, String negativeButton) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View messageView = inflater.inflate(R.layout.dialog_text_view, null);
        TextViewPlus message = (TextViewPlus) messageView.findViewById(MESSAGE_ID);

        View titleView = inflater.inflate(R.layout.dialog_title, null);
        TextViewPlus title = (TextViewPlus) titleView.findViewById(TITLE_ID);

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setCustomTitle(titleView).setView(messageView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true);

        // Any id not listed, such as DIALOG_UNKNOWN_ERROR, gets the unknown-error text.
        switch (id) {
        case DIALOG_NO_INTERNET:
            message.setText(MESSAGE_NO_INTERNET);
            title.setText(TITLE_NO_INTERNET);

            break;

        case DIALOG_SERVER_ERROR:
            message.setText(MESSAGE_SERVER_ERROR);
            title.setText(TITLE_SERVER_ERROR);
            break;

        case DIALOG_EMAIL_SEND_ERROR:
            message.setText(MESSAGE_EMAIL_ERROR);
            title.setText(TITLE_EMAIL_ERROR);
            break;

        default:
            message.setText(MESSAGE_UNKNOWN_ERROR);
            title.setText(TITLE_UNKNOWN_ERROR);
            break;
        }

        return builder.create();
    }

    /**
     * Takes an Activity because both buttons finish it. It cannot be cancelled, so the back key
     * does not dismiss it and the user must pick one of the two buttons.
     */
    public static Dialog createObsoleteApiDialog(final Activity context) {
        return createThemedDialogBuilder(context, TITLE_OBSOLETE_API_ERROR, MESSAGE_OBSOLETE_API_ERROR)
                .setCancelable(false).setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String storeLink = Sharing.PlayStore.getStoreLink(context);
                        // The link from Sharing.PlayStore.getStoreLink is opened with ACTION_VIEW;
                        // the activity then finishes.
                        Intent updateAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink));
                        context.startActivity(updateAppIntent);
                        context.finish();
                    }
                }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // close the activity without updating
                        context.finish();
                    }
                }).create();
    }
    
    public static Dialog createDialog(Context context, int id) {
        return createDialog(context, id, null, null, null);
    }

    /**
     * Returns the builder rather than a dialog so callers can add buttons and cancel behaviour
     * before create.
     */
    public static AlertDialog.Builder createThemedDialogBuilder(Context context, String title, String message) {
        LayoutInflater inflater = LayoutInflater.from(context);

        View messageView = inflater.inflate(R.layout.dialog_text_view, null);
        TextViewPlus messageTextView = (TextViewPlus) messageView.findViewById(MESSAGE_ID);
        messageTextView.setText(message);

        View titleView = inflater.inflate(R.layout.dialog_title, null);
        TextViewPlus titleTextView = (TextViewPlus) titleView.findViewById(TITLE_ID);
        titleTextView.setText(title);

        return new AlertDialog.Builder(context).setCustomTitle(titleView).setView(messageView);
    }
}
