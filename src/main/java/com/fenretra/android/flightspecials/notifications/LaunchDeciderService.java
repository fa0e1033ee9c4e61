/*
 * Shows a dialog for a tapped notification and sends the user's answer to an app screen or a deep
 * link. onCreate and onNewIntent both call showNotificationFromIntent. That method clears the
 * stored notification id, takes the text from the "body" or "message" extra, picks the button set
 * with isAlertNotification and shows the dialog. The View and Find Flights buttons post to a
 * Handler that calls launch with an action code. launch starts a target chosen by the static
 * running flags of the pager and launcher activities, then finishes. The deepLink and alertDialog
 * fields carry state from one showing to launch and to the next showing.
 */
package com.fenretra.android.flightspecials.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.appsee.Appsee;
import com.fenretra.android.flightspecials.LauncherActivity;
import com.fenretra.android.flightspecials.VirginSpecialsPagerActivity;
import com.fenretra.android.flightspecials.notifications.gcm.GCMConstants;
import com.fenretra.android.flightspecials.notifications.gcm.NotificationsHandler;
import com.fenretra.android.flightspecials.ui.Dialogs;
import com.telmebex.flightspecials.R;

import java.util.Set;

/*
 * This activity is triggered from clicking a notification in the system notification bar. It
 * presents the user with a dialog informing them of the nature of the notification and allows them
 * to go from there. They can fly to the notification destination, or they could check out the
 * current happy hour.
 */
public class LaunchDeciderService extends Activity implements GCMConstants {

    @SuppressWarnings("unused")
    private static final String TAG = LaunchDeciderService.class.getSimpleName();

    /**
     * Extra keys put on the intents that launch sends to the app's activities. The action code
     * always goes in; the booking URL goes in only for ACTION_SHOW_BOOKING_PAGE, copied from this
     * intent's "u" extra.
     */
    public static final String KEY_ACTION = "launch_action";
    public static final String KEY_BOOK_URL = "launch_book_url";

    /**
     * Action codes passed to launch. The View button picks one from the extras when tapped, while
     * Find Flights always uses ACTION_SHOW_BOOKING_PAGE.
     */
    public static final int ACTION_SHOW_HAPPY_HOUR = 0;
    public static final int ACTION_SHOW_BOOKING_PAGE = 1;
    public static final int ACTION_ADOBE_LAUNCHER = 2;
    /**
     * Reset from the "adb_deeplink" extra on every showing, and null when that extra is absent.
     * launch reads it only for ACTION_ADOBE_LAUNCHER.
     */
    private String deepLink;

    /**
     * Built with no looper argument, so its posts run on the looper of the thread that constructs
     * the activity, which is the main thread.
     */
    private Handler handler = new Handler();

    /**
     * The dialog currently on screen, kept so that the next showing can dismiss it first.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() keeps returning the launching intent unless it is replaced here.
        // showNotificationFromIntent reads every extra through getIntent(), so without this a
        // second tap would show the first notification again.
        setIntent(intent);
        showNotificationFromIntent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the session recorder with the key from resources before any dialog is built.
        Appsee.start(getString(R.string.appsee_api_key));
        showNotificationFromIntent();
    }
    
    /**
     * True for plain alerts: the notification has neither a happy hour body nor a message tag.
     */
    private boolean isAlertNotification() {
        // Example: body "Happy Hour now on" with no message gives false and a View button, while
        // body "Fares from 99" with no message gives true and Find Flights. The match on "appy" is
        // case-sensitive, so "HAPPY HOUR" counts as an alert.
        return (getIntent() == null || getIntent().getStringExtra("body") == null || !getIntent().getStringExtra("body").contains("appy")) && (getIntent() == null || getIntent().getStringExtra("message") == null);
    }

    private void showNotificationFromIntent() {
        // Destroy existing dialog from onCreate or another onNewIntent
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        // -1 marks an intent without an id. The int is cast to a byte for removeId, so only its
        // low 8 bits count: 300 becomes 44.
        int id = getIntent().getIntExtra("id", -1);
        Log.i(TAG, "NotificationID: " + id);

        if (id != -1) {
            // Drops the id from the stored id list and cancels the matching system notification.
            NotificationsHandler.removeId(this, (byte)id);
        }

        // Build a themed alert dialog to present to the user
        final String body = getIntent().getStringExtra("body");
        // When both extras are present, body supplies the dialog text, but message still decides
        // the View action below.
        final String message = getIntent().getStringExtra("message");
        deepLink = getIntent().getStringExtra("adb_deeplink");
        
        AlertDialog.Builder dialogBuilder = null;
        if (body != null) {
            dialogBuilder = Dialogs.createThemedDialogBuilder(this, "Flight Specials", body);
        }else if (message != null) {
            dialogBuilder = Dialogs.createThemedDialogBuilder(this, "Flight Specials", message);
        }

        // With neither body nor message there is nothing to show, so no dialog or buttons are
        // built and the activity finishes.
        if (dialogBuilder == null) {
            finish();
            return;
        }

		// Alert notifications get a Find Flights button. All others get View, whose target is
		// chosen only when it is tapped.
		if (isAlertNotification()) {
			// View buttons don't make sense when there is no notification to launch
			dialogBuilder.setPositiveButton("Find Flights", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Posting runs launch on a later pass of the main message queue, after the
					// click callback has returned and the dialog has dismissed itself.
					handler.post(new Runnable() {
						@Override
						public void run() {
							launch(ACTION_SHOW_BOOKING_PAGE);
						}
					});
				}
			});
		} else {
			dialogBuilder.setPositiveButton("View", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Order matters here: a message always means ACTION_ADOBE_LAUNCHER,
							// even when body mentions happy hour. A body with "appy" but without
							// the exact, case-sensitive "Happy Hour now on", such as "Snappy
							// sale", opens the booking page.
							if (message != null) {
								launch(ACTION_ADOBE_LAUNCHER);
							} else {
								if (body != null && body.trim().contains("Happy Hour now on")) {
									launch(ACTION_SHOW_HAPPY_HOUR);
								} else {
									launch(ACTION_SHOW_BOOKING_PAGE);
								}
							}
						}
					});
				}
			});
		}

        dialogBuilder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
        // A back press or outside touch cancels the dialog without any button. This activity sets
        // no content view, so finishing here keeps it from lingering as an empty screen.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });

        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    @SuppressWarnings({"rawtypes", "unused"})
    private void logIntentDetails(Intent intent) {
        if (intent == null) {
            intent = getIntent();
        }

        StringBuffer sb = new StringBuffer();
        sb.append("GCM Debug - LaunchDeciderService\n");
        sb.append("Intent.getData(): " + getIntent().getDataString() + "\n");

        // Fire hosing the extras keys/values to the log, might be some good info here
        sb.append("======= Intent Extras START ======= \n");
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.size() > 0) {
            Set<String> keys = extras.keySet();

            for (String key : keys) {
                Object value = extras.get(key);
                sb.append(String.format("-%s-:-%s-\n", key, value.toString()));
            }
        }
        sb.append("======= Intent Extras END ======= \n");
        Log.i(TAG, sb.toString());
    }

    /**
     * Starts the screen for the given action, then finishes this activity whichever branch ran,
     * even when no app took the deep link.
     */
    private void launch(int action) {
        Intent launchIntent;
        switch (action) {
            case ACTION_SHOW_HAPPY_HOUR: {
                // running is a static flag on the pager activity. When it is true, the existing
                // instance is brought forward with REORDER_TO_FRONT instead of a second one being
                // created.
                if (VirginSpecialsPagerActivity.running) {
                    // Bring the existing activity forward
                    launchIntent = new Intent(getApplicationContext(), VirginSpecialsPagerActivity.class);
                    launchIntent.putExtra(KEY_ACTION, action);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(launchIntent);
                } else {
                    // Launch a new one
                    launchIntent = new Intent(getApplicationContext(), LauncherActivity.class);
                    // NEW_TASK is used only while the launcher is not running. Otherwise
                    // REORDER_TO_FRONT brings the launcher instance already in the task forward.
                    launchIntent.addFlags(!LauncherActivity.running ? Intent.FLAG_ACTIVITY_NEW_TASK : Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    launchIntent.putExtra(KEY_ACTION, action);
                    Log.i(TAG, "LauncherActivity.running: " + LauncherActivity.running);
                    startActivity(launchIntent);
                }
                break;
            }
            case ACTION_SHOW_BOOKING_PAGE: {
            	// Prints the raw "u" extra to standard output. It may be null, and putExtra then
            	// stores a null URL.
            	System.out.println("###########################KEY_BOOK_URL  "+getIntent().getStringExtra("u"));
                if (VirginSpecialsPagerActivity.running) {
                    // Bring the existing activity forward
                    launchIntent = new Intent(getApplicationContext(), VirginSpecialsPagerActivity.class);
                    launchIntent.putExtra(KEY_ACTION, action);
                    if (action == ACTION_SHOW_BOOKING_PAGE) {
                    	launchIntent.putExtra(KEY_BOOK_URL,  getIntent().getStringExtra("u"));
                    	 
                    }
                    
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(launchIntent);
                } else {
                    // Launch a new one
                    launchIntent = new Intent(getApplicationContext(), LauncherActivity.class);
                    launchIntent.addFlags(!LauncherActivity.running ? Intent.FLAG_ACTIVITY_NEW_TASK : Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    launchIntent.putExtra(KEY_ACTION, action);
                    if (action == ACTION_SHOW_BOOKING_PAGE) {
                    	launchIntent.putExtra(KEY_BOOK_URL,  getIntent().getStringExtra("u"));
                    }
                    
                    Log.i(TAG, "LauncherActivity.running: " + LauncherActivity.running);
                    startActivity(launchIntent);
                }
                break;
            }
            case ACTION_ADOBE_LAUNCHER: {
            	// With a deep link, the URI is opened with a VIEW intent. Without one, the in-app
            	// screens are used with ACTION_ADOBE_LAUNCHER. A link no installed app handles
            	// opens nothing.
            	if(deepLink!=null){
            		// Uses the VIEW action, so any installed app that registers for the link's
            		// scheme and host may open it.
            		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(deepLink));
            		try {
            			startActivity(intent);
            		} catch (ActivityNotFoundException e) {
            		}
            	}else{
                    if (VirginSpecialsPagerActivity.running) {
                    	// Bring the existing activity forward
                    	launchIntent = new Intent(getApplicationContext(), VirginSpecialsPagerActivity.class);
                    	launchIntent.putExtra(KEY_ACTION, action);
                    	launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    	startActivity(launchIntent);
                    } else {
                    	// Launch a new one
                    	launchIntent = new Intent(getApplicationContext(), LauncherActivity.class);
                    	launchIntent.addFlags(!LauncherActivity.running ? Intent.FLAG_ACTIVITY_NEW_TASK : Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    	launchIntent.putExtra(KEY_ACTION, action);
                    	Log.i(TAG, "LauncherActivity.running: " + LauncherActivity.running);
                    	startActivity(launchIntent);
                    }
            	}
            	break;
            }
            // Reached only by codes other than the three constants. It acts like the booking
            // branch, but action cannot equal ACTION_SHOW_BOOKING_PAGE here, so no URL is
            // attached.
            default:{
            	System.out.println("###########################KEY_BOOK_URL  "+getIntent().getStringExtra("u"));
            	if (VirginSpecialsPagerActivity.running) {
            		// Bring the existing activity forward
            		launchIntent = new Intent(getApplicationContext(), VirginSpecialsPagerActivity.class);
            		launchIntent.putExtra(KEY_ACTION, action);
            		if (action == ACTION_SHOW_BOOKING_PAGE) {
            			launchIntent.putExtra(KEY_BOOK_URL,  getIntent().getStringExtra("u"));
            			
            		}
            		
            		launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            		startActivity(launchIntent);
            	} else {
            		// Launch a new one
            		launchIntent = new Intent(getApplicationContext(), LauncherActivity.class);
            		launchIntent.addFlags(!LauncherActivity.running ? Intent.FLAG_ACTIVITY_NEW_TASK : Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            		launchIntent.putExtra(KEY_ACTION, action);
            		if (action == ACTION_SHOW_BOOKING_PAGE) {
            			launchIntent.putExtra(KEY_BOOK_URL,  getIntent().getStringExtra("u"));
            		}
            		
            		Log.i(TAG, "LauncherActivity.running: " + LauncherActivity.running);
            		startActivity(launchIntent);
            	}
            }
        }

        // Runs after every branch, so this activity leaves the back stack whether or not a target
        // started.
        finish();
    }
}
