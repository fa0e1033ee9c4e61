/*
 * Holds the backend base URLs and the chosen ENVIRONMENT, which other classes compare against to
 * pick endpoints, and sets up fonts when the process starts. Static helpers tear down the manager
 * singletons and report network connectivity. They also keep a happy-hour flag that flips every 20
 * seconds and is only updated when one of its three getters is called.
 */
package com.fenretra.android.flightspecials;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.fenretra.android.flightspecials.feed.HttpManager;
import com.fenretra.android.flightspecials.managedobjects.DataManager;
import com.fenretra.android.flightspecials.managedobjects.HappyHourManager;
import com.fenretra.android.flightspecials.reporting.SiteCatalyst;
import com.fenretra.android.flightspecials.subscriptions.RequestQueue;
import com.fenretra.android.flightspecials.ui.font.FontHelper;
import com.fenretra.android.flightspecials.util.UserPreferences;

public class FlightSpecialsApplication extends Application {
    private static final String TAG = FlightSpecialsApplication.class.getSimpleName();

    public static final String TEST = "https://mobile-test.airline.example/bestfares-test";
    public static final String UAT  = "https://mobile-test.airline.example/bestfares-uat";
    public static final String PRODUCTION = "https://mobile.airline.example/bestfares";

    public static final int API_VERSION = 2;
    
    public static final String ENVIRONMENT = PRODUCTION;

    /**
     * Starts at -1 so that the first read of any getter flips the flag to true and schedules the
     * next change.
     */
    private static long sTimeOfNextChange = -1;
    private static boolean sHappyHourState = false;

    @Override
    public void onCreate() {
        super.onCreate();

        FontHelper.init(getAssets());
    }

    /**
     * Releases each manager's static state; later calls rely on those classes to rebuild it.
     */
    public static void destroyManagers() {
        HappyHourManager.destroy();
        UserPreferences.destroy();
        RequestQueue.destroy();
        SiteCatalyst.destroy();
        HttpManager.destroy();
        DataManager.destroy();
    }

    public static boolean internetConnectivityIsAvailable(Context activityContext) {
        ConnectivityManager cm = 
                (ConnectivityManager) activityContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network means no connection and returns false; otherwise connecting counts
        // as available.
        return cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo().isConnectedOrConnecting() : false;
    }

    public static boolean isHappyHour() {
        updateHappyHourState();
        return sHappyHourState;
    }

    public static long getTimeUntilNextChange() {
        updateHappyHourState();
        
        // Right after the update this is roughly between 0 and 20000 ms.
        return sTimeOfNextChange - System.currentTimeMillis();
    }
    
    public static long getTimeOfNextChange() {
        updateHappyHourState();
        
        return sTimeOfNextChange;
    }
    
    /**
     * Flips at most once per call however much time has passed: a call at 1000 with -1 stored sets
     * 21000 and true, a call at 21000 changes nothing, and one at 21001 sets 41001 and false.
     */
    private static void updateHappyHourState() {
        final long now = System.currentTimeMillis();
        if (now > sTimeOfNextChange) {
            //20 seconds
            sTimeOfNextChange = now + 20000;
            
            sHappyHourState = !sHappyHourState;
        }
    }
}
