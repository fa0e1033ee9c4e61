/*
 * Wraps a Facebook SDK session for an app. The first getInstance call builds the single instance,
 * restores any saved session and registers FBAuthListener and FBLogoutListener with SessionEvents.
 * Login and logout report to SessionEvents, and those two listeners save or clear the stored
 * session and relay each outcome to the static list of FacebookAuthListener objects. Wall posts
 * open a "stream.publish" dialog from a Bundle of optional fields. Photo uploads send a
 * "photos.upload" request whose picture bytes come from a URL download or a decoded local file.
 * Dialog and request results are only logged by the inner listener classes.
 */
package com.fenretra.android.commons;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {
	private final String LOG_TAG = "com.fenretra.androidlib";
	private static final String TAG = FacebookManager.class.getSimpleName();
	public String defaultAppId = "0";
	private Activity mActivity;
	private Context loginContext;
	private static FacebookManager instance = null;
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	private String [] mPermissions;
	
	protected FacebookManager(Activity parent, String appID)
	{
		initFaceBookManager(parent, appID);
	}
	
	/**
	 * Only the first call's Activity and app id are used; later calls return the existing instance
	 * and ignore their arguments.
	 */
	public static FacebookManager getInstance(Activity parent, String appID)
	{
		if(instance == null)
		{
			instance = new FacebookManager(parent, appID);
		}
		return instance;
	}
	
	
	protected void initFaceBookManager(Activity parent, String appID)
	{
		mActivity = parent;
		// The application context is used for saving, restoring and clearing the session.
		// mActivity is kept for permission requests and for posting logout completion to the UI
		// thread.
		loginContext = parent.getApplicationContext();
		
		mFacebook = new Facebook(appID);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);

		// A saved session is restored before any login attempt is made.
		SessionStore.restore(mFacebook, loginContext);
		SessionEvents.addAuthListener(new FBAuthListener());
		SessionEvents.addLogoutListener(new FBLogoutListener());
	}
	
	public String getCurrentAccessToken()
	{
		return mFacebook.getAccessToken();
	}
	
	public void logInWithDialog(Activity parent)
	{
		Log.v(LOG_TAG, "LOG INTO FACE BOOK");
		mFacebook.authorize(parent, new FBLoginDialogListener());
	}
	
	

	public void logOut(Activity parent)
	{
		try
		{
			// Listeners hear onLogOutBegin first; the finish event comes later from
			// LogoutRequestListener once the asynchronous logout completes.
			SessionEvents.onLogoutBegin();
			AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
			asyncRunner.logout(loginContext, new LogoutRequestListener());
			// The local session is also logged out directly on the calling thread; its exceptions
			// are printed and not rethrown.
			mFacebook.logout(parent);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	
	public void requestAppPermissions(String [] permissions,  Facebook.DialogListener authListener)
	{
		mFacebook.authorize(mActivity, permissions, authListener);
	}
	
	
	public void requestWallPostDialog(Context paramsContext, String name, String description, String link, String picture)
	{
		requestWallPostDialog(paramsContext, name, description, link, picture, null);
	}
	
	public void requestWallPostDialog(Context paramsContext, String name, String description, String link, String picture, Bundle params)
	{
		Bundle bundle = new Bundle();

		// Each field is added only when non-null, and name is stored under the "caption" key.
		if (name != null)
		{
			bundle.putString("caption", name);
		}

		if (description != null)
		{
			bundle.putString("description", description);
		}

		if (link != null)
		{
			bundle.putString("link", link);
		}

		if (picture != null)
		{
			bundle.putString("picture", picture);
		}
		
		
		if(params != null)
		{
			// Extra params are copied after the named fields, so they win on clashes: link "a"
			// with params {link: "b"} sends "b". Values that are not strings are read by getString
			// as null.
			for(String key : params.keySet())
			{
				bundle.putString(key, params.getString(key));
			}
		}
		mFacebook.dialog(paramsContext , "stream.publish", bundle, new PostTextToWallDialogListener());
		
	}
	
	public void requestWallPostDialog(Context paramsContext, String name, String description, String link, String picture, Bundle params, boolean showCross, int theme)
	{
		Bundle bundle = new Bundle();

		if (name != null)
		{
			bundle.putString("caption", name);
		}

		if (description != null)
		{
			bundle.putString("description", description);
		}

		if (link != null)
		{
			bundle.putString("link", link);
		}

		if (picture != null)
		{
			bundle.putString("picture", picture);
		}
		
		
		if(params != null)
		{
			for(String key : params.keySet())
			{
				bundle.putString(key, params.getString(key));
			}
		}
		// Builds the same Bundle as the shorter overload; showCross and theme are passed straight
		// to the dialog call.
		mFacebook.dialog(paramsContext , "stream.publish", bundle, new PostTextToWallDialogListener(), showCross, theme);
		
	}
	
	
	private class PostTextToWallDialogListener extends BaseDialogListener
	{
		public void onComplete(Bundle values)
		{
			final String postId = values.getString("post_id");
			// A missing post_id means the dialog closed without posting.
			if (postId != null)
			{
				Log.d(LOG_TAG,"Dialog Success! post_id=" + postId);

			}
			else
			{
				Log.d(LOG_TAG,  "No wall post made");

			}
		}
	}

	public boolean isLoggedIn()
	{
		return mFacebook.isSessionValid();
	}

	
	// to upload image
	 public void uploadImageWithURL(String filename)
	 {
	  Bundle bundle = new Bundle();
	  bundle.putString("method", "photos.upload");
	  URL url = null;
	  
	  try {
	    // A malformed URL prints the error and returns before any request is built.
	    url = new URL(filename);
	   } catch (MalformedURLException e)
	   {
	    e.printStackTrace();
	    return;
	   }
	   
	   try
	   {
	    byte[] data = null;
	    // The download runs synchronously on the calling thread; only the upload request
	    // afterwards is asynchronous.
	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    conn.setDoInput(true);
	    conn.connect();
	    InputStream is = conn.getInputStream();
	    ByteArrayOutputStream body = new ByteArrayOutputStream();
	    // Reads in 8192-byte chunks until end of stream, so the whole body is buffered in memory
	    // and sent unchanged.
	    byte[] chunk = new byte[8192];
	    // A single read may return only part of the body
	    int bytes;
	    while ((bytes = is.read(chunk, 0, chunk.length)) != -1) {
	     body.write(chunk, 0, bytes);
	    }
	    data = body.toByteArray();
	    is.close();
	    conn.disconnect();
	  
	    bundle.putByteArray("picture", data);
	   } catch (IOException e) {
	    e.printStackTrace();
	    return;
	   }
	   // Sent only when the download worked.
	   mAsyncRunner.request(null,bundle, "POST", new FBUploadListener(), null);
	 }

	
	 public void uploadImageWithPath(String filePath)
	 {
		 Bundle bundle = new Bundle();
		 bundle.putString("method", "photos.upload");
		   
		 FileInputStream fis = null;
	   
		 try
		 {
		    // A missing file leaves fis null, and nothing is sent.
		    fis = new FileInputStream(new File(filePath));
		 } catch (FileNotFoundException e)
		 {
		    e.printStackTrace();
		 }
	   
		 if (fis != null)
		 {
			 Bitmap bi = BitmapFactory.decodeStream(fis);
			 try {
				 fis.close();
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
			 // A file that is not an image means no request is sent either.
			 if (bi == null) {
				 return;
			 }
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 // Unlike the URL path, the image is decoded and re-encoded as JPEG at quality 100, so
			 // the uploaded bytes differ from the file's.
			 bi.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			 byte[] data = baos.toByteArray();
		   
			 bundle.putByteArray("picture", data);
		    
			 mAsyncRunner.request(null,bundle, "POST", new FBUploadListener(), null);
		 }
	 }

	 

	 
	 
	/* PUBLIC LISTENER CLASSES */

	public interface  FacebookAuthListener
	{
		//BEGIN
		public void onLogInBegin();
		public void onLogOutBegin();
		//SUCCESS
		public void onLogInSuccess();
		public void onLogOutSuccess();
		//FAIL
		public void onLogInFail();
		public void onLogOutFail();
	}
	
	/**
	 * Static, so listeners are shared by every instance; none are removed here, and adding one
	 * twice notifies it twice.
	 */
	private static LinkedList<FacebookAuthListener> mAuthListeners = new LinkedList<FacebookAuthListener>();
	
	public void addFacebookAuthListener(FacebookAuthListener listener)
	{
		mAuthListeners.add(listener);
	}
	

	/* SESSION AND REQUEST LISTENER CLASSES */

	private final class FBLoginDialogListener implements Facebook.DialogListener
	{
		/**
		 * Success is reported to SessionEvents and the session is saved. Cancel and both error
		 * kinds all go out as login errors, cancel with the text "Action Canceled".
		 */
		public void onComplete(Bundle values)
		{
			SessionEvents.onLoginSuccess();
			SessionStore.save(mFacebook, loginContext);

		}

		public void onFacebookError(FacebookError error)
		{
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error)
		{
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel()
		{
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	private class LogoutRequestListener extends BaseRequestListener {
		public void onComplete(String response, final Object state)
		{
			// Completion is posted to mActivity's UI thread, so SessionEvents.onLogoutFinish runs
			// there.
			mActivity.runOnUiThread(new Runnable () {
				
				public void run()
				{
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}
	

	public class FBDialogListener extends BaseDialogListener
	{
		public void onComplete(Bundle values)
		{
			final String postId = values.getString("post_id");
			if (postId != null)
			{
				Log.v(LOG_TAG,"Dialog Success! post_id=" + postId);
				// A returned post id triggers a follow-up request for that post, whose message
				// FBWallPostRequestListener logs.
				mAsyncRunner.request(postId, new FBWallPostRequestListener());

			}
			else
			{
				Log.v(LOG_TAG,  "No wall post made");

			}
		}

		public void onFacebookError(FacebookError e) {}
		public void onError(DialogError e) {}
	}

	public class FBAuthListener implements SessionEvents.AuthListener
	{
		public void onAuthSucceed()
		{
			Log.v(LOG_TAG, "SUCCESFULLY LOGGED INTO FACEBOOK");
			// The session is saved here too, then every registered FacebookAuthListener gets
			// onLogInSuccess in insertion order.
			SessionStore.save(mFacebook, loginContext);
			
			for(FacebookAuthListener l : mAuthListeners)
			{
				l.onLogInSuccess();
			}
		}

		public void onAuthFail(String error)
		{
			Log.v(LOG_TAG, "FAILED TO LOG INTO FACEBOOK BECAUSE " + error);
			for(FacebookAuthListener l : mAuthListeners)
			{
				l.onLogInFail();
			}
		}
	}

	public class FBLogoutListener implements SessionEvents.LogoutListener
	{
		public void onLogoutBegin()
		{
			Log.v(LOG_TAG, "Logging out...");

			for(FacebookAuthListener l : mAuthListeners)
			{
				l.onLogOutBegin();
			}
		}

		public void onLogoutFinish()
		{
			Log.v(LOG_TAG, "Logging out complete");
			// The stored session is cleared before the listeners hear onLogOutSuccess.
			SessionStore.clear(loginContext);
			
			for(FacebookAuthListener l : mAuthListeners)
			{
				l.onLogOutSuccess();
			}
		}
	}

	public class FBRequestListener extends BaseRequestListener {

		public void onComplete(String response, Object state)
		{
			Log.v(LOG_TAG, "Response: " + response.toString());
		}

		public void onFacebookError(FacebookError e, Object state) {}

	}

	public class FBUploadListener extends BaseRequestListener {
		 public void onComplete(String response, Object state)
		 {
			 try
			 {
				Log.v(LOG_TAG, "Response: " + response.toString());
				// Parse or API errors in the response are logged as warnings and not passed on.
				JSONObject json = Util.parseJson(response);
				String src = json.getString("src");
				     
			 } catch (JSONException e) {
			   Log.w(LOG_TAG, "JSON Error in response");
			 } catch (FacebookError e) {
			   Log.w(LOG_TAG, "Facebook Error: " + e.getMessage());
			 }
		 }
		 public void onFacebookError(FacebookError e, Object state){}
	}

	public class FBWallPostRequestListener extends BaseRequestListener {

		public void onComplete(String response, Object state)
		{

			Log.v(LOG_TAG, "Got response: " + response);
			// Stays "<empty>" when the response cannot be parsed, lacks a message or carries an
			// error.
			String message = "<empty>";
			try
			{
				JSONObject json = Util.parseJson(response);
				message = json.getString("message");
			}
			catch (JSONException e)
			{
				Log.w(LOG_TAG, "JSON Error in response");
			}
			catch (FacebookError e)
			{
				Log.w(LOG_TAG, "Facebook Error: " + e.getMessage());
			}
			final String text = "Your Wall Post: " + message;

			Log.v(LOG_TAG, text);

		}

		public void onFacebookError(FacebookError e, Object state) {}
	}

	public class FBWallPostDeleteListener extends BaseRequestListener
	{

		public void onComplete(String response, Object state)
		{
			// Only a response of exactly "true" counts as a deletion.
			if (response.equals("true"))
			{
				Log.d(LOG_TAG, "Successfully deleted wall post");

			}
			else
			{
				Log.d(LOG_TAG, "Could not delete wall post");

			}
		}

		public void onFacebookError(FacebookError e, Object state) {}

	}
}
