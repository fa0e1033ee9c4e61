/*
 * Starts the system chooser to send email through ACTION_SEND intents. The single-address overload
 * wraps the address in a one-element array and hands off to the array version, which puts the
 * message in the intent as text. The HTML variant instead writes the message as UTF-8 to a single
 * file, email.html, in the app's data area. It then attaches that file as a stream URI. Every
 * method starts an activity from the given context and returns nothing.
 */
package com.lannetia.android.lib.social;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

public class Email {

	private static final String TAG = Email.class.getSimpleName();

	public static void sendEmail(final Context context,
			final String emailAddress, final CharSequence subject,
			final CharSequence message, final String type) {
		sendEmail(context, new String[] { emailAddress }, subject, message,
				type);
	}

	public static void sendEmail(final Context context,
			final String[] emailAddresses, final CharSequence subject,
			final CharSequence message, final String type) {
		final Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_TEXT, message);
		// A null or empty type falls back to message/rfc822, the MIME type for an email message.
		if(type == null || type.length() == 0) {
			email.setType("message/rfc822");
		} else {
			email.setType(type);
			
		}
		context.startActivity(Intent.createChooser(email, "Select Email Client:"));
	}

	public static void sendHtmlEmail(final Context context,
			final String[] emailAddresses, final String subject, final String htmlMessage, final String type) {

		// Resolves to <data directory>/data/<package>/email/, and mkdirs also creates any missing
		// parent folders.
		final File emailsDirectory = new File(Environment.getDataDirectory(), "data/" + context.getApplicationInfo().packageName +"/email/");
		if(emailsDirectory.exists()) {
			Log.i(TAG, "Package Directory: " + emailsDirectory.toString() + " exists");
		} else {
			Log.i(TAG, "Package Directory doesn't exist: " + emailsDirectory.toString());
			emailsDirectory.mkdirs();
		}

		final File emailFile = new File(emailsDirectory, "email.html");
		try {
			
			
			Log.i(TAG,"Start Writing hmtl to file");
			// The one file is deleted and recreated, so each call replaces the body written by the
			// call before.
			if(emailFile.exists()) { 
				Log.i(TAG,"file exists: delete");
				emailFile.delete();
			}

			Log.i(TAG,"Create new file");
			emailFile.createNewFile();
			Log.i(TAG,"Create output and input streams");
			final BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(emailFile));
			final ByteArrayInputStream inputStream = new ByteArrayInputStream(htmlMessage.getBytes("UTF-8"));

			int delta = 0;
			byte[] buffer = new byte[32 * 1024];
			Log.i(TAG,"Start writing");
			// Copies in 32 KB chunks until read returns -1 at the end. For example, a 70,000-byte
			// message is written as 32768, 32768 and 4464 bytes.
			while ((delta = inputStream.read(buffer)) > 0) {		
				outputStream.write(buffer, 0, delta);
			}

			Log.i(TAG,"Flush and close");
			outputStream.flush();
			outputStream.close();
			inputStream.close();
		} catch (Exception e) {
			Log.i(TAG,"Error writing Email to file: " + e);
			e.printStackTrace();
		}
		
		Log.i(TAG,"getFileUri");
		final URI emailUri = emailFile.toURI();		
		// The java.net.URI is used only for logging, and the android Uri is the one attached.
		final Uri bodyUri = Uri.fromFile(emailFile);
		
		Log.i(TAG,"emailPath: " + emailFile.getPath());
		Log.i(TAG,"emailUri: " + emailUri.toString());

		Log.i(TAG,"Create Intent");
		final Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(android.content.Intent.EXTRA_STREAM, bodyUri);
		// Unlike sendEmail, a null or empty type gets no fallback here.
		email.setType(type);
		Log.i(TAG,"Start Activity");
		context.startActivity(Intent.createChooser(email, "Select Email Client:"));
		Log.i(TAG,"Finished");
	}
	
}
