/*
 * Shows a dialog where the user emails a fare special: they enter sender and recipient addresses
 * and names, and the recipient field suggests device contacts. Both address fields have watchers
 * that set a shared pair of flags, and Send is enabled only while both addresses match the email
 * pattern. Pressing Send saves the sender's name and address to shared preferences, which the next
 * onCreate reads back. It then builds a JSON body from the form and the special and posts it on a
 * background task. The task's onPostExecute either dismisses the dialog or shows an error dialog
 * whose dismissal also closes this one.
 */
package com.fenretra.android.flightspecials;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appsee.Appsee;
import com.fenretra.android.flightspecials.feed.HttpManager;
import com.fenretra.android.flightspecials.managedobjects.Special;
import com.fenretra.android.flightspecials.ui.AutoCompleteTextViewPlus;
import com.fenretra.android.flightspecials.ui.Dialogs;
import com.telmebex.flightspecials.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailShareDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = EmailShareDialog.class.getSimpleName();

    /**
     * Set when the build environment equals the UAT base URL; with ENVIRONMENT set to PRODUCTION
     * this is false.
     */
    private static boolean UAT = false;
    static {
        UAT = FlightSpecialsApplication.ENVIRONMENT.equals(FlightSpecialsApplication.UAT);
    }
    private static String URL;
    static {
        if (UAT) {
            URL = "https://mobile-test.airline.example/airline-test/specials/sendemail.json";
        } else {
            URL = "https://mobile.airline.example/airline/specials/sendemail.json";
        }
    }
    
    /**
     * Index 0 is the display name and index 1 the address; onCreate and the cursor adapter look up
     * columns through these two positions.
     */
    private static final String[] PROJECTION = new String[] { Email.DISPLAY_NAME_PRIMARY, Email.DATA };
    /**
     * Puts the email data column into both placeholders, so only rows with a non-null, non-empty
     * address are returned.
     */
    private static final String SELECTION = String.format("%s NOT NULL AND length(%s) > 0", Email.DATA, Email.DATA);

    private ArrayList<EmailContact> contacts = new ArrayList<EmailContact>();

    private final Special special;

    private AutoCompleteTextViewPlus recipientsEmail;
    private EmailContactsCursorAdapter adapter;
    private EmailContactsArrayAdapter arrayAdapter;

    /**
     * Written by the two text watchers and read together so that Send tracks both fields at once.
     */
    private boolean recipientsEmailVerified = false;
    private boolean myEmailVerified = false;

    private EditText recipientsName;
    private EditText myEmail;
    private EditText myName;

    private Button cancel;
    private Button send;

    private Drawable spinner;

    public static final String PREFS_NAME = "email_share_details";
    public static final String MY_NAME_KEY = "email_share_my_name";
    public static final String MY_EMAIL_KEY = "email_share_my_email";

    private SharedPreferences prefs;

    public EmailShareDialog(Context context, Special special, int theme) {
        super(context, theme);

        this.special = special;
    }

    public EmailShareDialog(Context context, Special special) {
        // Defaults to a translucent, title-less platform theme.
        this(context, special, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Appsee.start(getContext().getString(R.string.appsee_api_key));

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.email_share_dialog);

        recipientsEmail = (AutoCompleteTextViewPlus) findViewById(R.id.recipients_email);

        recipientsEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                recipientsEmailVerified = Patterns.EMAIL_ADDRESS.matcher(cs).matches();
                send.setEnabled(recipientsEmailVerified && myEmailVerified);
            }
            @Override public void afterTextChanged(Editable arg0) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        });

        recipientsName = (EditText)findViewById(R.id.recipients_name);
        myEmail = (EditText)findViewById(R.id.senders_email);
        // Calling setText on this field below fires the watcher, so the saved address is checked
        // as soon as it is restored.
        myEmail.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                myEmailVerified = Patterns.EMAIL_ADDRESS.matcher(cs).matches();
                send.setEnabled(recipientsEmailVerified && myEmailVerified);
            }
            @Override public void afterTextChanged(Editable arg0) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        });
        
        myName = (EditText)findViewById(R.id.senders_name);

        // Assigned before the saved text is restored, because the watchers call send.setEnabled
        // and would fail on a null button.
        send = (Button)findViewById(R.id.send);
        send.setOnClickListener(this);
        // Starts disabled; the watchers enable it once both addresses match.
        send.setEnabled(false);
        cancel = (Button)findViewById(R.id.cancel);
        cancel.setOnClickListener(this);

        prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // An empty default leaves the field blank and the flag false until the user types.
        myEmail.setText(prefs.getString(MY_EMAIL_KEY, ""));
        myName.setText(prefs.getString(MY_NAME_KEY, ""));

        Cursor cursor = getContext().getContentResolver().query(
                Email.CONTENT_URI,
                PROJECTION,
                SELECTION, 
                null, null);
        
        try {
            // An empty result skips the loop, leaving the contact list empty so no suggestions
            // appear.
            if (cursor.moveToFirst()) {
                int colIndex_name = cursor.getColumnIndex(PROJECTION[0]);
                int colIndex_email = cursor.getColumnIndex(PROJECTION[1]);
                do {
                    EmailContact contact = new EmailContact(
                            cursor.getString(colIndex_name),
                            cursor.getString(colIndex_email));
                    contacts.add(contact);
                } while (cursor.moveToNext());
            }
        } finally {
            // Closed in finally so that an exception while reading rows does not leak the cursor.
            cursor.close();
        }

        // ArrayAdapter filters on each item's toString, which is "name email", so typing the start
        // of the name, of a later name word, or of the address matches it.
        arrayAdapter = new EmailContactsArrayAdapter(getContext(), R.layout.email_share_auto_complete, R.id.display_name, contacts);
        recipientsEmail.setAdapter(arrayAdapter);

        recipientsEmail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long arg3) {
                // The holder was stored as the row's tag by EmailContactsArrayAdapter.getView.
                EmailContactsArrayAdapter.Holder h = (EmailContactsArrayAdapter.Holder)view.getTag();
                String iEmail = h.email.getText().toString().trim();
                String iName = h.name.getText().toString().trim();
                // This setText fires the recipient watcher, which revalidates the chosen address.
                recipientsEmail.setText(iEmail);
                // Contacts whose display name is just their address leave the name field
                // untouched.
                if (!iName.equalsIgnoreCase(iEmail)) {
                    recipientsName.setText(iName);
                }
                recipientsName.requestFocus();
            }
        });
        
        // Inflated with no parent only to borrow its indeterminate drawable for the Send button.
        ProgressBar spinnerProgressBar =
                (ProgressBar) LayoutInflater.from(getContext()).inflate(R.layout.email_share_dialog_progress, null);
        spinner = spinnerProgressBar.getIndeterminateDrawable();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.send:
                send.setText("Sending");
                send.setEnabled(false);
                // Sizes the drawable to a square of the button's text size, puts it to the right
                // of the label, and animates it while the request runs.
                if (spinner instanceof Animatable) {
                    int textSize = (int)send.getTextSize();
                    Animatable animatable = (Animatable)spinner;
                    spinner.setBounds(0, 0, textSize, textSize);
                    send.setCompoundDrawables(null, null, spinner, null);
                    animatable.start();
                }

                cancel.setText("Close");

                // Saved before posting so the sender details are prefilled next time even if
                // sending fails.
                prefs.edit().putString(MY_NAME_KEY, myName.getText().toString()).commit();
                prefs.edit().putString(MY_EMAIL_KEY, myEmail.getText().toString()).commit();

                postEmail();

                break;
        }
    }

    private void postEmail() {
        // May be null if building the JSON failed; the task then sends nothing and the error
        // dialog is shown.
        String jsonMessage = generateJsonEntity();
        new EmailSendAsyncTask().execute(jsonMessage);
    }

    private static class EmailContactsArrayAdapter extends ArrayAdapter<EmailContact> {
        public EmailContactsArrayAdapter(Context context, int layoutResourceId, int textViewResourceId,
                List<EmailContact> objects) {

            super(context, layoutResourceId, textViewResourceId, objects);
        }

        /**
         * Reuses a recycled row and its Holder when given one; otherwise it inflates the
         * suggestion layout and stores a new Holder as the tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder h;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.email_share_auto_complete, parent, false);
                h = new Holder();
                h.name = (TextView) convertView.findViewById(R.id.display_name);
                h.email = (TextView) convertView.findViewById(R.id.email);
                convertView.setTag(h);
            } else {
                h = (Holder) convertView.getTag();
            }
            EmailContact contact = getItem(position);
            h.name.setText(contact.name);
            h.email.setText(contact.email);
            return convertView;
        }

        private static class Holder {
            TextView name;
            TextView email;
        }
    }

    /**
     * Holds one contact row; search joins name and address with a space and serves as the text the
     * autocomplete filters on.
     */
    private static class EmailContact {
        final String name;
        final String email;
        final String search;

        public EmailContact(String name, String email) {
            this.name = name;
            this.email = email;

            this.search = String.format("%s %s", name, email);
        }

        @Override
        public String toString() {
            return search;
        }
    }

    private static class EmailContactsCursorAdapter extends CursorAdapter {
        private static final int SUGGESTIONS_LAYOUT = R.layout.email_share_auto_complete;

        private final LayoutInflater inflater;

        private int nameIndex;
        private int emailIndex;

        /**
         * Column positions are resolved once here from the cursor passed in, and bindView reuses
         * them for every row.
         */
        public EmailContactsCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            inflater = LayoutInflater.from(context);
            nameIndex = c.getColumnIndex(PROJECTION[0]);
            emailIndex = c.getColumnIndex(PROJECTION[1]);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The tag is the ViewHolder that newView attached when it inflated this row.
            ViewHolder holder = (ViewHolder)view.getTag();
            holder.name.setText(cursor.getString(nameIndex));
            holder.email.setText(cursor.getString(emailIndex));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View v = inflater.inflate(SUGGESTIONS_LAYOUT, viewGroup, false);
            ViewHolder h = new ViewHolder();

            h.name = (TextView) v.findViewById(R.id.display_name);
            h.email = (TextView) v.findViewById(R.id.email);

            v.setTag(h);

            return v;
        }

        private static class ViewHolder {
            TextView name;
            TextView email;
        }
    }

    private class EmailSendAsyncTask extends AsyncTask<String, Void, String> {

        private final String TAG = EmailSendAsyncTask.class.getSimpleName();

        @Override
        protected String doInBackground(String... inputMessages) {
            String responseString = null;
            String message = inputMessages[0];
            Log.i(TAG, "MESSAGE: " + message);

            String marketingCampaignId = "android-specials-app-share";

            try {
                HttpResponse response = null;
                if (message != null) {
                    // Appends a fixed campaign identifier as the cmpid query parameter to the
                    // endpoint.
                    HttpPost httpPost = new HttpPost(URL + "?cmpid=" + marketingCampaignId);

                    StringEntity se = new StringEntity(message, "UTF8");
                    httpPost.setEntity(se);
                    httpPost.setHeader("Content-type", "application/json");

                    // UAT requests go through the shared HttpManager with credentials, while
                    // production uses a fresh client with none.
                    if (UAT) {
                        response = HttpManager.getHttpManager().execute(httpPost, "USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
                    } else {
                        HttpClient client = new DefaultHttpClient();
                        response = client.execute(httpPost);
                    }
                    if (response != null) {
                        InputStream in = response.getEntity().getContent();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF8"));
                        StringBuilder out = new StringBuilder();
                        String line;
                        // Reading stops at the first empty line as well as at end of stream, so
                        // body text after a blank line is dropped.
                        while ((line = reader.readLine()) != null && line.length() != 0) {
                            out.append(line);
                        }
                        reader.close();
                        in.close();

                        responseString = out.toString();
                        Log.i(TAG, "EmailResponse: " + responseString);
                    }
                }
            } catch (Exception ex) {
                Log.i(TAG, "Exception while trying to send email");
                ex.printStackTrace();
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String rawResponse) {
            // Success only when "result" equals "email sent", ignoring case. A body that is not
            // JSON, or that lacks "result", throws into the catch, which shows the same error
            // dialog.
            try {
                String result = null;
                if (rawResponse != null) {
                    JSONObject response = new JSONObject(rawResponse);
                    // getString throws when "result" is absent, so this path never leaves result
                    // null.
                    result = response.getString("result");
                }
                if (rawResponse == null || result == null || !result.equalsIgnoreCase("email sent")) {
                    Dialog d = Dialogs.createDialog(getContext(), Dialogs.DIALOG_EMAIL_SEND_ERROR);
                    d.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            EmailShareDialog.this.dismiss();
                        }
                    });
                    d.show();
                } else {
                    EmailShareDialog.this.dismiss();
                }
            } catch (Exception ex) {
                // A parse failure retries with null, which takes the error-dialog branch, so the
                // recursion stops after one step; if null itself failed, the dialog just closes.
                if (rawResponse != null) {
                    onPostExecute(null);
                } else {
                    EmailShareDialog.this.dismiss();
                }
            }
        }
    }

    /**
     * Builds {"fares":[special], "destination":{name,code}, "origin":{name,code},
     * "email":{from,to,fromName?,toName?}} and returns it as a string, or null on a JSONException.
     */
    private String generateJsonEntity() {
        String output = null;

        try {
            JSONObject email = new JSONObject();
            email.put("from", myEmail.getText().toString().trim());
            email.put("to", recipientsEmail.getText().toString().trim());
            String value = myName.getText().toString().trim();
            // The name keys are added only when the trimmed text is non-empty, so blank names are
            // omitted from the body.
            if (value.length() > 0) { email.put("fromName", value); }
            value = recipientsName.getText().toString().trim();
            if (value.length() > 0) { email.put("toName", value); }

            JSONObject origin = new JSONObject();
            origin.put("name", this.special.getOrigin().getName());
            origin.put("code", this.special.getOrigin().getIataCode());
            JSONObject destination = new JSONObject();
            destination.put("name", this.special.getDestination().getName());
            destination.put("code", this.special.getDestination().getIataCode());

            // Wraps the special's own JSON text in brackets to make a one-element fares array;
            // text that does not parse throws and the method returns null.
            JSONArray fares = new JSONArray("[" + this.special.getJsonString() + "]");

            JSONObject json = new JSONObject();
            json.put("fares", fares);
            json.put("destination", destination);
            json.put("origin", origin);
            json.put("email", email);

            output = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return output;
    }
}
