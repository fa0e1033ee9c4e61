/*
 * Runs the app's splash screen through a fixed chain of start-up steps before handing off to the
 * specials pager. Each step is a Runnable posted on one Handler. The chain goes: connectivity
 * check, then the agreement screen if not yet accepted, origin airports, a nearest-airport lookup
 * on first launch, destinations for the saved origin, the specials feed, subscription sync, and
 * finally the pager. The loading text changes along the way. Most steps record a LaunchState so
 * the retry dialog can resume where loading stopped, and failed feed loads share one retry
 * counter. Most steps also check isFinishing, so loads or timers that end after the activity
 * closes go no further.
 */
package com.fenretra.android.flightspecials;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adobe.mobile.Config;
import com.appsee.Appsee;
import com.google.android.gcm.GCMRegistrar;
import com.fenretra.android.flightspecials.feed.AbstractFeedLoader;
import com.fenretra.android.flightspecials.feed.AirportLoader;
import com.fenretra.android.flightspecials.feed.HappyHourLoader;
import com.fenretra.android.flightspecials.feed.SpecialsLoader;
import com.fenretra.android.flightspecials.managedobjects.Airport;
import com.fenretra.android.flightspecials.managedobjects.DataManager;
import com.fenretra.android.flightspecials.managedobjects.HappyHourManager;
import com.fenretra.android.flightspecials.managedobjects.Special;
import com.fenretra.android.flightspecials.reporting.SiteCatalyst;
import com.fenretra.android.flightspecials.subscriptions.SubscriptionManager;
import com.fenretra.android.flightspecials.ui.Dialogs;
import com.fenretra.android.flightspecials.ui.TextViewPlus;
import com.fenretra.android.flightspecials.ui.font.FontHelper;
import com.fenretra.android.flightspecials.util.CalendarUtils;
import com.fenretra.android.flightspecials.util.UserPreferences;
import com.telmebex.flightspecials.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LauncherActivity extends Activity
{
	private static final String TAG = LauncherActivity.class.getSimpleName();
	/**
	 * Set in onCreate and cleared in onDestroy. Being static, it is shared by every instance and
	 * readable without a reference to the activity.
	 */
	public static boolean running = false;
	
	/**
	 * Ids passed to showDialog and resolved in onCreateDialog. The activity builds each managed
	 * dialog once per id and shows the same one on later calls.
	 */
	public static final int DIALOG_NO_INTERNET = 0;
	public static final int DIALOG_LIST_RETRIEVAL_FAILED = 1;
	public static final int DIALOG_HAPPY_HOUR_SYNC_FAILED = 2;
	
	private ProgressBar loadingIndicator;
	private TextView loadingText;
	
	private DataManager manager;
	private HappyHourManager happyHourManger;
	private SubscriptionManager subscriptions;
	private UserPreferences prefs;
	
	private Handler handler = new Handler();
	/**
	 * Set once the specials feed reports an obsolete API. After that, any specials result is
	 * ignored, so the obsolete-API dialog is the last thing this screen does.
	 */
	private boolean oldVersion = false;
	
	/**
	 * The server-error Retry button reads this to restart the current step. onDestroy reads it to
	 * decide whether to tear down the shared managers.
	 */
	private static enum LaunchState
	{
		INTERNET, ORIGINS, LOCATION, DESTINATIONS, SPECIALS, HAPPY_HOUR, SUBSCRIPTIONS, FINISHED;
	}
	
	private LaunchState state = LaunchState.INTERNET;
	/**
	 * True when the stored last-use time is -1, meaning the app has not run before. It enables the
	 * nearest-airport step and is passed on to the pager.
	 */
	private boolean firstTimeLaunch = false;
	
	private long specialsRefreshTime = 0;
	
	/**
	 * Failure count shared by the origin, destination, specials and happy hour loaders. A load is
	 * retried while the count stays below 3, so the third failure shows an error dialog. It is
	 * reset on that dialog, on a no-internet result and after specials succeed, but not after
	 * origins or destinations succeed. Failures in an earlier step therefore count toward a later
	 * step's limit.
	 */
	private int specialsRetryCount = 0;
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		// Replacing the intent lets startApplication forward the extras of the latest launch
		// intent rather than those of the intent that created the activity.
		setIntent(intent);
		Log.i(TAG, "OnNewIntent: IntentBody: " + intent.getStringExtra("launch_book_url"));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		running = true;
		super.onCreate(savedInstanceState);
		Log.i(TAG, "OnCreate()");
        Appsee.start(getString(R.string.appsee_api_key));
		
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(this);

		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(this);
		prefs = UserPreferences.getPreferences(this);
		
		try
		{
			PackageManager packageManager = getPackageManager();
			PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
			String version = info.versionName;
			
			// Stores the installed version name and stamps today as a day-month-year string when
			// no version was saved or the saved one differs. An unchanged version leaves both
			// values as they were.
			if(prefs.getLastAppVersion() == null)
			{
				prefs.setAppVersion(version);
				
				SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");
				prefs.setLastAppUpdateTime(dateFormat.format(new Date()));
			}
			else if(!prefs.getLastAppVersion().equals(version))
			{
				prefs.setAppVersion(version);
				
				SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy");
				prefs.setLastAppUpdateTime(dateFormat.format(new Date()));
			}
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		Config.collectLifecycleData(this);
		
		setContentView(R.layout.launcher_activity);
		
		manager = DataManager.getDataManager(this);
		happyHourManger = HappyHourManager.getInstance();
		subscriptions = SubscriptionManager.getSubscriptionManager(this);
		
		// An empty or missing registration id is stored as null in the subscription manager.
		String regId = GCMRegistrar.getRegistrationId(this);
		
		if (regId == null || regId.length() == 0) 
		{
			subscriptions.setRegistrationId(null);
		}
		else
		{
			subscriptions.setRegistrationId(regId);
		}
		
		// A stored last-use of -1 marks a first run. The data manager's tables are cleared unless
		// the last use was today. The new last-use time is written only after this check, so the
		// check sees the previous launch.
		if(prefs.getLastApplicationUse() == -1)
			firstTimeLaunch = true;
		if(!CalendarUtils.isToday(prefs.getLastApplicationUse()))
		{
			manager.clearTables();
		}
		
		Calendar cal = Calendar.getInstance();
		prefs.setLastApplicationUse(cal.getTimeInMillis());
		
		loadingIndicator = (ProgressBar) findViewById(R.id.loading_progress);
		loadingText = (TextView) findViewById(R.id.loading_text);
		FontHelper.apply(loadingText, FontHelper.Font.LIGHT);
		loadingText.setText("checking internet connectivity");
	
		// The chain starts after a 500 ms delay, so the splash layout and its text are already
		// showing before the first check.
		handler.postDelayed(checkInternet, 500);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		running = false;
		
		manager = null;
		happyHourManger = null;
		subscriptions = null;
		prefs = null;
		// Location updates stop too, so no fix reaches the fields cleared above.
		stopLocationListener();
		
		// Managers are kept only once the pager was started. A launch abandoned at any earlier
		// step destroys them.
		if(state != LaunchState.FINISHED)
		{
			FlightSpecialsApplication.destroyManagers();
		}
	}
	
	/**
	 * Unregisters the shared location listener. Called when the two-second location window closes
	 * and again in onDestroy.
	 */
	private void stopLocationListener()
	{
		LocationManager locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		locManager.removeUpdates(locationListener);
	}
	
	/**
	 * Builds the managed dialogs from a custom title layout and a message layout, with text set
	 * per id. Unknown ids fall back to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		LayoutInflater inflater = getLayoutInflater();
		
		View view = inflater.inflate(R.layout.dialog_text_view, null);
		TextViewPlus textView = (TextViewPlus)view.findViewById(R.id.message);
		
		View titleView = inflater.inflate(R.layout.dialog_title, null);
		TextViewPlus title = (TextViewPlus)titleView.findViewById(R.id.title);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setCustomTitle(titleView)
		.setView(view);
		AlertDialog dialog;
	
		switch(id)
    	{
	    	case DIALOG_NO_INTERNET:
	    		
	    		textView.setText("Flight Specials requires an active internet connection.");
	    		title.setText("No Internet Connection");
	    		// Not cancelable, so the user must either retry the connectivity check, which runs
	    		// after 500 ms, or exit the launcher.
	    		dialog = builder.setPositiveButton("Retry", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						handler.postDelayed(checkInternet, 500);
					}
	    		}).setNegativeButton("Exit", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						finish();
					}
	    		}).setCancelable(false).create();
	    		break;
	    	case DIALOG_LIST_RETRIEVAL_FAILED:
	    		textView.setText("We seem to be having problems retrieving all of the latest Virgin Australia flight specials. We apologise for any inconvenience. Please try again later.");
	    		title.setText("Server Error");
	    		// The listener reads state when clicked, not when the dialog is built, so the
	    		// single cached dialog resumes whichever step failed last. States not listed here,
	    		// such as SUBSCRIPTIONS or LOCATION, restart from the connectivity check.
	    		dialog = builder.setPositiveButton("Retry", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// Resume loading from the step that failed.
						switch(state)
						{
						case ORIGINS:
							handler.postDelayed(getOriginList, 500);
							break;
						case DESTINATIONS:
							handler.postDelayed(getDestinationList, 500);
							break;
						case SPECIALS:
							handler.postDelayed(getSpecialsList, 500);
							break;
						case HAPPY_HOUR:
							handler.postDelayed(getHappyHour, 500);
							break;
						default:
							handler.postDelayed(checkInternet, 500);
							break;
						}
					}
	    		}).setNegativeButton("Exit", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						finish();
					}
	    		}).setCancelable(false).create();
	    		break;
	    	// Retry Now re-enters at getHappyHour, which goes straight on to subscription sync.
	    	case DIALOG_HAPPY_HOUR_SYNC_FAILED:
	    		title.setText("Happy Hour Error");
	    		textView.setText("There seems to be a problem synchronising with Happy Hour. We apologise for any inconvenience. Please try again later.");
	    		dialog = builder.setPositiveButton("Retry Now", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						handler.postDelayed(getHappyHour, 500);
					}
	    		}).setNegativeButton("Exit", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						finish();
					}
	    		}).setCancelable(false).create();
	    		break;
	    	default:
	    		return super.onCreateDialog(id, args);
    	}
    	
    	return dialog;
	}
	
	@Override
	public void onBackPressed()
	{
		// Pending posts of these steps are removed before the default handling finishes the
		// activity, so a queued step does not start a load or the pager afterwards.
		handler.removeCallbacks(checkInternet);
		handler.removeCallbacks(getDestinationList);
		handler.removeCallbacks(getHappyHour);
		handler.removeCallbacks(getHappyHourList);
		handler.removeCallbacks(startApplication);
		handler.removeCallbacks(locateClosestAirport);
		handler.removeCallbacks(getSpecialsList);
		
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Handles the result of the agreement screen. Declining closes the launcher, and accepting
		// continues with the origin list. Other result codes do nothing.
		if(requestCode == Agreement.AGREEMENT_ACCEPT_REQ)
		{
			if(resultCode == RESULT_CANCELED)
			{
				finish();
			}
			else if(resultCode == RESULT_OK)
			{
				handler.post(getOriginList);
			}
		}
	}
	
	/**
	 * First step. With a connection, it goes straight to origins if the agreement was accepted, or
	 * otherwise opens the agreement screen, whose result arrives in onActivityResult. Without a
	 * connection, it shows the no-internet dialog.
	 */
	private Runnable checkInternet = new Runnable()
	{
		public void run()
		{
			if(FlightSpecialsApplication.internetConnectivityIsAvailable(LauncherActivity.this))
			{
				if(prefs.isAgreementAccepted())
				{
					handler.post(getOriginList);
				}
				else
				{
					Intent agreement = new Intent(LauncherActivity.this, Agreement.class);
					startActivityForResult(agreement, Agreement.AGREEMENT_ACCEPT_REQ);
				}
			}
			else
			{
				// There is no internet connection according to this phone.
				showDialog(DIALOG_NO_INTERNET);
			}
		}
	};
	
	/**
	 * Downloads origin airports unless the data manager already has them. On success, a first run
	 * locates the nearest airport before destinations, and later runs go to destinations directly.
	 */
	private Runnable getOriginList = new Runnable()
	{
		public void run()
		{
			state = LaunchState.ORIGINS;
			loadingText.setText("loading origins");
			loadingText.requestLayout();
			
			if(!isFinishing())
			{
				if(!manager.hasOriginList())
				{
					AirportLoader loader = new AirportLoader(new AbstractFeedLoader.LoaderListener(){
						@Override
						public void onLoaded(List<?> result) 
						{
							// A load that ends after the activity finishes is dropped.
							if(isFinishing())
								return;
							// A null result means the download failed. If connectivity is lost,
							// the no-internet dialog is shown. Otherwise the step reposts itself:
							// counts 1 and 2 retry, and count 3 shows the server-error dialog.
							if(result == null)
							{
								// The origin list failed to finish downloading.
								if(!FlightSpecialsApplication.internetConnectivityIsAvailable(LauncherActivity.this))
								{
									specialsRetryCount = 0;
									showDialog(DIALOG_NO_INTERNET);
								}
								else
								{
									specialsRetryCount++;
									
									if(specialsRetryCount < 3)
									{
										handler.post(getOriginList);
									}
									else
									{
										specialsRetryCount = 0;
										showDialog(DIALOG_LIST_RETRIEVAL_FAILED);
									}
								}
							}
							else
							{
								if(firstTimeLaunch)
									handler.post(locateClosestAirport);
								else
									handler.post(getDestinationList);
							}
						}

						@Override
						public void onObsoleteApiError() 
						{}
						
					}, manager);
					
					loader.execute(Airport.getOriginListUrl());				
				}
				else
				{
					handler.post(getDestinationList);
				}
			}
		}
	};
	
	/**
	 * Runs only on first launch, and uses only the network location provider. If that provider is
	 * not enabled, the lookup is skipped and destinations load for whatever origin is already
	 * saved.
	 */
	private Runnable locateClosestAirport = new Runnable()
	{
		public void run()
		{
			state = LaunchState.LOCATION;
			if(!isFinishing())
			{
				LocationManager locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				List<String> providers = locManager.getProviders(true);
				
				// FIND CLOSEST ORIGIN AIRPORT.
				boolean networkActivated = false;
				
				for(String provider: providers)
				{
					if(provider.equals(LocationManager.NETWORK_PROVIDER))
						networkActivated = true;
				}
				
				if(!networkActivated)
				{
					handler.post(getDestinationList);
					return;
				}
				
				loadingText.setText("calculating closest origin");
				loadingText.requestLayout();
				
				// Zero minimum time and distance ask for every fix. Each fix inside the window
				// reruns the nearest-airport search and may overwrite the saved origin.
				locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
				
				// Give the network provider a short window to report a location.
				handler.postDelayed(new Runnable()
				{
					// After 2000 ms, updates stop and loading moves on whether or not a fix
					// arrived. Without a fix, the saved origin is unchanged.
					public void run()
					{
						stopLocationListener();
						handler.post(getDestinationList);
					}
				}, 2000);
			}
		}
	};
	
	/**
	 * Picks the origin with the smallest straight-line distance from the fix, saves its IATA code
	 * as the preferred origin and reports it to analytics.
	 */
	private LocationListener locationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(android.location.Location location) 
		{
			List<Airport> origins = manager.getOriginList();
			Airport closest = null;
			double shortestDistance = Double.MAX_VALUE;
			
			// Copying the fix gives one Location whose coordinates are overwritten for each
			// airport in turn, instead of building a new object per origin.
			Location airportLocation = new Location(location);
			
			for(Airport origin: origins)
			{
				airportLocation.setLatitude(origin.getLatitude());
				airportLocation.setLongitude(origin.getLongitude());
				
				double airportDistance = location.distanceTo(airportLocation);
				
				if(airportDistance < shortestDistance)
				{
					shortestDistance = airportDistance;
					closest = origin;
				}
			}
			
			// With an empty origin list, no airport is chosen and the saved origin stays as it
			// was.
			if(closest != null)
			{
				prefs.setOriginIata(closest.getIataCode());
				
				SiteCatalyst.getInstance(LauncherActivity.this).closestAirportFound(closest.getIataCode());
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) 
		{}

		public void onProviderEnabled(String provider) 
		{}

		public void onProviderDisabled(String provider) 
		{}
	};
	
	/**
	 * Downloads destinations for the saved origin unless the manager already holds them for it.
	 * prefs is null-checked because onDestroy clears it. A null origin is passed as it is to the
	 * manager, the loader and the URL builder.
	 */
	private Runnable getDestinationList = new Runnable()
	{
		public void run()
		{
			state = LaunchState.DESTINATIONS;
			
			String preferredOriginIata = null;
			
			if(prefs != null)
				preferredOriginIata = prefs.getOriginIata();

			loadingText.setText("loading destinations");
			loadingText.requestLayout();
			
			if(!isFinishing())
			{
				if(!manager.hasDestinationList(preferredOriginIata))
				{
					AirportLoader loader = new AirportLoader(new AbstractFeedLoader.LoaderListener(){
						@Override
						public void onLoaded(List<?> result) 
						{
							// A load that ends after the activity finishes is dropped.
							if(isFinishing())
								return;
							// Same failure handling as the origin step, except that this step
							// reposts itself. On success, specials load next.
							if(result == null)
							{
								// The destination list failed to finish downloading.
								if(!FlightSpecialsApplication.internetConnectivityIsAvailable(LauncherActivity.this))
								{
									specialsRetryCount = 0;
									showDialog(DIALOG_NO_INTERNET);
								}
								else
								{
									specialsRetryCount++;
									
									if(specialsRetryCount < 3)
									{
										handler.post(getDestinationList);
									}
									else
									{
										specialsRetryCount = 0;
										showDialog(DIALOG_LIST_RETRIEVAL_FAILED);
									}
								}
							}
							else
							{
								handler.post(getSpecialsList);
							}
						}

						@Override
						public void onObsoleteApiError() 
						{}
					}, manager, preferredOriginIata);
					
					loader.execute(Airport.getDestinationListUrl(preferredOriginIata));
				}
				else
				{
					handler.post(getSpecialsList);
				}
			}
		}
	};
	
	/**
	 * Fetches specials from the saved origin to all destinations. There is no cache check here, so
	 * this step always starts a download. Results go to specialsLoaderListener.
	 */
	private Runnable getSpecialsList = new Runnable()
	{
		public void run()
		{
			state = LaunchState.SPECIALS;
			loadingText.setText("retrieving specials");
			loadingText.requestLayout();
			
			if(!isFinishing())
			{
				SpecialsLoader specialsLoader = new SpecialsLoader(specialsLoaderListener, manager, manager.getOriginAirport(prefs.getOriginIata()), Airport.getAllDestinationsAirport());
				specialsLoader.execute(Special.getSpecialsUrl(prefs.getOriginIata(), null));	
			}
		}
	};
	
	private AbstractFeedLoader.LoaderListener specialsLoaderListener = new AbstractFeedLoader.LoaderListener()
	{
		public void onLoaded(List<?> result)
		{
			// Both checks must pass. Once an obsolete API was reported, a later result neither
			// retries nor continues.
			if(!isFinishing() && !oldVersion)
			{
				if(result == null)
				{
					// The specials failed to finish downloading.
					if(!FlightSpecialsApplication.internetConnectivityIsAvailable(LauncherActivity.this))
					{
						specialsRetryCount = 0;
						showDialog(DIALOG_NO_INTERNET);
					}
					else
					{
						specialsRetryCount++;
						
						if(specialsRetryCount < 3)
						{
							handler.post(getSpecialsList);
						}
						else
						{
							specialsRetryCount = 0;
							showDialog(DIALOG_LIST_RETRIEVAL_FAILED);
						}
					}
				}
				else
				{
					// A successful specials load resets the shared counter before moving on.
					specialsRetryCount = 0;
					handler.post(getHappyHour);
				}
			}
		}
		
		// Flags the obsolete API and posts the dialog from Dialogs.createObsoleteApiDialog through
		// the handler. The chain stops here because onLoaded returns early from then on.
		public void onObsoleteApiError()
		{
			oldVersion = true;
			handler.post(new Runnable()
			{
				public void run()
				{
					Dialogs.createObsoleteApiDialog(LauncherActivity.this).show();
				}
			});
		}
	};

	/**
	 * Sets no state and loads nothing. It posts subscription sync directly, so both the specials
	 * success path and the happy hour Retry button end there.
	 */
	private Runnable getHappyHour = new Runnable()
	{
		public void run()
		{
			handler.post(syncSubscriptions);
		}
	};
	
	/**
	 * Starts a happy hour feed load into the data manager, with the result handled by
	 * happyHourListener.
	 */
	private Runnable getHappyHourList = new Runnable()
	{
		public void run()
		{
			if(!isFinishing())
			{
				HappyHourLoader hhLoader = new HappyHourLoader(happyHourListener, manager);
				hhLoader.execute(Special.getHappyHourUrl());
			}
		}
	};
	
	private AbstractFeedLoader.LoaderListener happyHourListener = new AbstractFeedLoader.LoaderListener()
	{
		// Unlike the other loaders, a failure here retries without checking connectivity. The
		// third failure shows the general server-error dialog rather than the happy hour one.
		public void onLoaded(List<?> result)
		{
			if(!isFinishing())
			{
				if(result == null)
				{
					specialsRetryCount++;
					if(specialsRetryCount < 3)
					{
						handler.post(getHappyHourList);
					}
					else
					{
						specialsRetryCount = 0;
						showDialog(DIALOG_LIST_RETRIEVAL_FAILED);
					}
				}
				else
				{
					handler.post(syncSubscriptions);
				}
			}
		}
		
		public void onObsoleteApiError()
		{}
	};
	
	/**
	 * Syncs alert subscriptions only when the manager reports that a sync is needed, then starts
	 * the pager. Otherwise it starts the pager straight away.
	 */
	private Runnable syncSubscriptions = new Runnable()
	{
		public void run()
		{
			state = LaunchState.SUBSCRIPTIONS;
			loadingText.setText("syncing alert subscriptions");
			loadingText.requestLayout();
			
			if(!isFinishing())
			{
				if(subscriptions.requiresSync())
				{
					subscriptions.sync(new SubscriptionManager.OnSyncComplete()
					{
						// A sync moved to the background does not hold up launch, because
						// showSyncInBackground goes on to start the pager.
						@Override
						public void onSyncingInBackground()
						{
							handler.post(showSyncInBackground);
						}
						
						@Override
						public void onComplete() 
						{
							// The sync-on-next-launch flag is cleared before the pager starts. A sync
							// that ends after onDestroy leaves it set, and the next launch syncs again.
							if(subscriptions != null)
								subscriptions.setSyncOnNextLaunch(false);
							handler.post(startApplication);
						}
					});
				}
				else
				{
					handler.post(startApplication);
				}
			}
		}
	};
	
	/**
	 * Shows that syncing has moved to the background, then starts the pager unless the activity is
	 * finishing.
	 */
	private Runnable showSyncInBackground = new Runnable()
	{
		public void run()
		{
			loadingText.setText("moving syncing to background");
			loadingText.requestLayout();
			
			if(!isFinishing())
			{
				handler.post(startApplication);
			}
		}
	};
	
	/**
	 * Final step. It marks FINISHED so that onDestroy keeps the managers, then starts the pager
	 * with the first-launch flag plus every extra of the current intent, such as launch_book_url.
	 */
	private Runnable startApplication = new Runnable()
	{
		public void run()
		{
			if(!isFinishing())
			{
				state = LaunchState.FINISHED;
				
				Intent startApp = new Intent(LauncherActivity.this, VirginSpecialsPagerActivity.class);
				startApp.putExtra("first_time_launch", firstTimeLaunch);
				
				Bundle extras = getIntent().getExtras();
				
				if(extras != null)
				{
					startApp.putExtras(extras);
				}
				
				startActivity(startApp);

				// The launcher finishes one second after starting the pager rather than at once.
				handler.postDelayed(new Runnable(){
					public void run()
					{
						finish();
					}
				}, 1000);
			}
		}
	};
}
