/*
 * Runs the specials tab: a list of fare specials for a chosen origin and destination, with origin
 * and destination picker panes that the specials pane slides away to reveal. A pick in either list
 * reaches portSelected, which stores the port and then waits for the slide-out animation. After
 * that it fetches the destination feed, fetches the specials feed, or reads stored specials from
 * the data manager through LoadSpecialsFromDatabase, with every deferred step queued on one
 * Handler. The two feed listeners chain these steps: a finished destination download can start a
 * specials refresh, and a successful specials download starts a database read that fills the list.
 * On first run a touch-blocking overlay steps through two tooltips in a fixed state order, and on
 * each attach a background thread compares the installed version name with the store page's
 * version text and may offer an upgrade dialog.
 */
package com.fenretra.android.flightspecials;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenretra.android.flightspecials.feed.AbstractFeedLoader;
import com.fenretra.android.flightspecials.feed.AirportLoader;
import com.fenretra.android.flightspecials.feed.SpecialsLoader;
import com.fenretra.android.flightspecials.managedobjects.Airport;
import com.fenretra.android.flightspecials.managedobjects.DataManager;
import com.fenretra.android.flightspecials.managedobjects.HappyHourManager;
import com.fenretra.android.flightspecials.managedobjects.ServiceableLocation;
import com.fenretra.android.flightspecials.managedobjects.Special;
import com.fenretra.android.flightspecials.reporting.SiteCatalyst;
import com.fenretra.android.flightspecials.ui.Dialogs;
import com.fenretra.android.flightspecials.ui.PortSelectionDelegate;
import com.fenretra.android.flightspecials.ui.PortSelectionView;
import com.fenretra.android.flightspecials.ui.PortSelectionView.PortSelectionMode;
import com.fenretra.android.flightspecials.ui.PullToRefreshExpandableListView;
import com.fenretra.android.flightspecials.ui.SpecialsListView;
import com.fenretra.android.flightspecials.util.Currency;
import com.lannetia.android.ui.tabs.DialogFragment;
import com.telmebex.flightspecials.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

@SuppressWarnings("deprecation")
public class SpecialsTabContent extends VirginSpecialsAbsTabContent implements PortSelectionDelegate {
   
    /**
     * Log tag, also used by the static nested task when it logs display timing.
     */
    protected final static String TAG = SpecialsTabContent.class.getSimpleName();
    /**
     * Feed endpoints for three environments; UAT and TEST hold the same address.
     */
    public final static String PRODUCTION = "http://specials-feed.example/sales.json";
    public final static String UAT = "http://specials-feed-test.example/sales.json";
    public final static String TEST = "http://specials-feed-test.example/sales.json";

    /**
     * Tooltip states only advance, from NOT_STARTED to 1 to 2 to FINISHED, and each step method
     * checks the current state first, so a tap and a pending timer cannot both run the same step.
     */
    private static final int TOOLTIP_NOT_STARTED = 0;
    private static final int TOOLTIP_1 = 1;
    private static final int TOOLTIP_2 = 2;
    private static final int TOOLTIP_FINISHED = 3;
    /**
     * Dialog ids understood by onCreateDialog; any other id is passed to the superclass.
     */
    private static final int DIALOG_RETRIEVING_DESTINATION_LIST = 0;
    private static final int DIALOG_RETRIEVING_SPECIALS = 1;
    /**
     * Feed attempts allowed while online: failures one and two post another refresh, and the third
     * resets the counter and shows the server error dialog.
     */
    private static final int MAX_FEED_RETRY = 3;

    /**
     * Both version strings are written on the background thread in checkVersion and read later on
     * the UI thread; either stays null when its lookup throws.
     */
    private String newVersion = null;
    private String versionName = null;

    private RelativeLayout disclaimerLayout;
    private TextView disclaimertextView;
    private ImageView disclaimerIcon;

    /**
     * The current origin and destination, both assigned in onCreateView before any loader or
     * search can run; many methods read mSelectedOrigin without a null check and rely on that
     * order.
     */
    private ServiceableLocation mSelectedOrigin;
    private ServiceableLocation mSelectedDestination;

    /**
     * The three stacked panes: specials slides sideways to reveal origins or destinations, and
     * bringToFront calls decide which one draws on top and takes touches.
     */
    private View origins;
    private View destinations;
    private View specials;
    /**
     * Both live inside the destinations pane and are toggled by displayDestinations: the spinner
     * while the list is null, the anywhere row once it is loaded.
     */
    private View loader;
    private View anywhere;

    private PortSelectionView originList;
    private View noOriginSearchResults;
    private PortSelectionView destinationList;
    private View noDestinationSearchResults;

    /**
     * Built in onActivityCreated, all 500 ms long; portSelected times its follow-up work from
     * their durations.
     */
    private Animation hideOrigins;
    private Animation showOrigins;
    private Animation hideDestinations;
    private Animation showDestinations;

    private Button originButton;
    private Button destinationButton;

    private EditText originSearchText;
    private View originSearchDelete;
    private EditText destinationSearchText;
    private View destinationSearchDelete;

    private SpecialsListView specialsList;
    /**
     * The single database read in flight; loadSpecialsFromDatabase cancels it before starting
     * another.
     */
    private LoadSpecialsFromDatabase specialsDatabaseLoaderAsyncTask;

    /**
     * Null when no download is running; the cancel helpers cancel the task and reset the field, so
     * a second cancel call does nothing.
     */
    private AirportLoader destinationLoader;
    private SpecialsLoader specialsLoader;

    private RelativeLayout tooltips;
    private View firstToolTip;
    private View secondToolTip;

    /**
     * Every deferred step goes through this one handler, which lets onDestroyView drop all of them
     * with a single call.
     */
    private Handler handler = new Handler();
    /**
     * Kept as one shared instance so updateSpecialsFromDatabase can remove a pending copy with
     * removeCallbacks before posting, leaving at most one queued refresh from that path.
     */
    private Runnable refreshSpecialsList = new Runnable() {
        @Override
        public void run() {
            refreshSpecialsList();
        }
    };
    /**
     * Posted after view creation and after a destination change; updateSpecialsFromDatabase
     * decides between a network refresh and a plain database read.
     */
    private Runnable updateSpecialsList = new Runnable() {
        @Override
        public void run() {
            try {
                updateSpecialsFromDatabase();
            } catch (Exception e) {

            }
        }
    };

    /**
     * Consecutive failed specials loads while a connection is reported; set back to 0 on success
     * and when the retry limit is reached.
     */
    private int refreshSpecialsErrorCount = 0;
    /**
     * Set when an origin change must download its destination list first; the destination listener
     * then posts the specials refresh and clears the flag.
     */
    private boolean loadSpecialsAfterDestinations = false;
    /**
     * When specials were last fetched, shown in the list header and saved across recreation as
     * epoch milliseconds.
     */
    private Calendar lastUpdatedTime;
    private boolean showToolTip = false;
    private GestureDetector mOriginsGestureDetector;
    private GestureDetector mDestinationGestureDetector;

    /**
     * Ignores the result argument and reads the new list back from the manager by the current
     * origin; verifyDestination then switches to all destinations if the old destination is not in
     * it.
     */
    private AbstractFeedLoader.LoaderListener destinationLoaderListener = new AbstractFeedLoader.LoaderListener() {
        @Override
        public void onLoaded(List<?> result) {
            displayDestinations(manager.getDestinationList(mSelectedOrigin.getIataCode()));
            verifyDestination();
            // An origin change was waiting for this download, so the specials refresh runs now and
            // the refresh indicator stays on; otherwise the indicator is closed here.
            if (loadSpecialsAfterDestinations) {
                handler.post(refreshSpecialsList);
                loadSpecialsAfterDestinations = false;
            } else {
                specialsList.onRefreshComplete();
            }
        }

        @Override
        public void onObsoleteApiError() {

        }
    };

    /**
     * A null result means the feed load failed; any non-null list counts as success.
     */
    private AbstractFeedLoader.LoaderListener specialsLoaderListener = new AbstractFeedLoader.LoaderListener() {
        @Override
        public void onLoaded(List<?> result) {
            if (loadId != -1) {
                loadFinished();
            }
            setLoadingFinished();
            // On success the specials feed data is shown through a database read filtered by the
            // selected destination, not from the result list.
            if (result != null) {
                refreshSpecialsErrorCount = 0;
                lastUpdatedTime = Calendar.getInstance();
                specialsList.setLastUpdated(lastUpdatedTime);
                loadSpecialsFromDatabase();
            } else {
                // Without connectivity there is no retry: the list is emptied and the no-internet
                // dialog is shown.
                if (!FlightSpecialsApplication.internetConnectivityIsAvailable(activity)) {
                    specialsList.onRefreshComplete();
                    specialsList.displaySpecials(null);
                    activity.showDialog(Dialogs.DIALOG_NO_INTERNET);
                } else {
                    // Example with MAX_FEED_RETRY 3: failures raise the count to 1 and 2 and each
                    // posts a refresh, and the third failure makes it 3, which is not below 3, so
                    // the error path runs.
                    refreshSpecialsErrorCount++;
                    if (refreshSpecialsErrorCount < MAX_FEED_RETRY) {
                        handler.post(refreshSpecialsList);
                    } else {
                        refreshSpecialsErrorCount = 0;
                        specialsList.onRefreshComplete();
                        specialsList.displaySpecials(null);
                        activity.showDialog(Dialogs.DIALOG_SERVER_ERROR);
                    }
                }
            }
        }

        @Override
        public void onObsoleteApiError() {

        }
    };

    /**
     * checkVersion runs on every attach and captures the inherited activity field as it stands at
     * this point.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // check version...if there is newer version in play store then show a pop up
        checkVersion();
        // The preference reads true until setTooltipShown records that the tooltips have run.
        showToolTip = prefs.shouldShowTooltip();
    }

    /**
     * Builds the tab's views, wires every listener, picks the starting ports from the saved state
     * or from preferences, and schedules the first specials update.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On API levels above 9 the thread policy is replaced with one that permits every
        // operation, so no StrictMode thread check fires on this thread.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

        }

        ViewGroup content = (ViewGroup) inflater.inflate(R.layout.specials_view, container, false);


        // Tool tips
        tooltips = (RelativeLayout) content.findViewById(R.id.tooltips_overlay);

        // While tooltips are pending, paging is off and the overlay consumes every touch, so
        // nothing underneath responds until finishTooltips ends; both tips stay invisible until
        // prepareToolTips has positioned them.
        if (showToolTip) {
            activity.disablePaging();
            tooltips.setVisibility(View.VISIBLE);
            tooltips.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    return true;
                }
            });

            firstToolTip = tooltips.findViewById(R.id.tooltip1);
            firstToolTip.setVisibility(View.INVISIBLE);
            // A tap moves on to the second tip at once; the ten-second timer from showFirstTooltip
            // then finds the state already advanced and does nothing.
            firstToolTip.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    showSecondTooltip();
                    return true;
                }
            });
            secondToolTip = tooltips.findViewById(R.id.tooltip2);
            // A tap on the second tip ends the sequence early, and its pending timer likewise
            // becomes a no-op.
            secondToolTip.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    finishTooltips();
                    return true;
                }
            });
            secondToolTip.setVisibility(View.INVISIBLE);
        } else {
            activity.enablePaging();
            tooltips.setVisibility(View.GONE);
        }


        specials = content.findViewById(R.id.specials);
        origins = content.findViewById(R.id.origins);
        destinations = content.findViewById(R.id.destinations);
        loader = destinations.findViewById(R.id.progress);
        anywhere = destinations.findViewById(R.id.anywhere_label);

        /**
         * left shim that returns us to the main activity
         */
        content.findViewById(R.id.main_origin_shim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateOriginToMain();
            }
        });

        /**
         * Right shim that returns us to the main activity
         */
        content.findViewById(R.id.main_destination_shim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateDestinationToMain();
            }
        });

        /**
         * The origin button that on click opens origin list of ports
         */
        originButton = (Button) content.findViewById(R.id.origin_button);
        originButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Log.i(TAG, "origin Button pressed");
                animateMainToOrigin();
            }
        });

        destinationButton = (Button) content.findViewById(R.id.destination_button);
        destinationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateMainToDestination();
            }
        });

        /**
         * TextView and delete button for resetting the list - no results view hidden
         */
        noOriginSearchResults = content.findViewById(R.id.no_origin_search_results);
        noOriginSearchResults.setVisibility(View.GONE);

        originSearchDelete = content.findViewById(R.id.origin_search_delete);
        originSearchDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                originSearchText.setText("");
            }
        });

        /**
         * Edit text box for user to search for the particular origin city
         * match the characters in the typed in text with possible cities
         * on change listener to filter the list properly
         */
        originSearchText = (EditText) content.findViewById(R.id.origin_search_edit);
        originSearchText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty query restores the full origin list and hides the no-results row.
                if (s.length() == 0) {
                    originList.displayPortData(manager.getOriginList());
                    noOriginSearchResults.setVisibility(View.GONE);
                } else {
                    List<? extends ServiceableLocation> results = manager.searchOriginList(s.toString(), true);
                    originList.displayPortData(results);
                    // Both a null and an empty result count as no match; focus is pulled back to
                    // the search box so typing can continue.
                    if (results == null || results.size() == 0) {
                        noOriginSearchResults.setVisibility(View.VISIBLE);
                        resetOriginListFocus();
                    } else noOriginSearchResults.setVisibility(View.GONE);
                }
            }
        });

        originSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetOriginListFocus();
            }
        });
        /**
         * List of origin ports
         */
        originList = (PortSelectionView) content.findViewById(R.id.origin_list);
        originList.setMode(PortSelectionMode.ORIGIN_MODE);
        originList.setDelegate(this);
        originList.displayPortData(manager.getOriginList());

        noDestinationSearchResults = content.findViewById(R.id.no_destination_search_results);
        noDestinationSearchResults.setVisibility(View.GONE);

        destinationSearchDelete = content.findViewById(R.id.destination_search_delete);
        destinationSearchDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destinationSearchText.setText("");
            }
        });

        destinationSearchText = (EditText) content.findViewById(R.id.destination_search_edit);
        destinationSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both branches read mSelectedOrigin, which is set further down in this method
                // before any text can be typed.
                if (s.length() == 0) {
                    displayDestinations(manager.getDestinationList(mSelectedOrigin.getIataCode()));
                    noDestinationSearchResults.setVisibility(View.GONE);
                } else {
                    List<ServiceableLocation> results = manager.searchDestinationList(s.toString(), mSelectedOrigin.getIataCode(), true);
                    displayDestinations(results);
                    if (results == null || results.size() == 0) {
                        noDestinationSearchResults.setVisibility(View.VISIBLE);
                        resetDestinationListFocus();
                    } else {
                        noDestinationSearchResults.setVisibility(View.GONE);
                    }
                }
            }
        });

        destinationSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDestinationListFocus();
            }
        });
        destinationList = (PortSelectionView) destinations.findViewById(R.id.destination_list);
        destinationList.setMode(PortSelectionMode.DESTINATION_MODE);
        destinationList.setDelegate(this);

        // Uses the origin saved in preferences because mSelectedOrigin is not assigned until
        // further down; a null list shows the spinner and disables destination search.
        displayDestinations(manager.getDestinationList(prefs.getOriginIata()));

        /**
         * Selects all destinations when the 'anywhere' option is visible
         */
        content.findViewById(R.id.anywhere).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The anywhere row is visible only once a destination list is shown, so taps while
                // the list is loading are ignored.
                if (anywhere.getVisibility() == View.VISIBLE) {
                    portSelected(Airport.getAllDestinationsAirport(), PortSelectionMode.DESTINATION_MODE);
                }
            }
        });
        // A pull-to-refresh posts the shared refresh runnable rather than loading inline.
        specialsList = (SpecialsListView) content.findViewById(R.id.specials_list);
        specialsList.setOnRefreshListener(new PullToRefreshExpandableListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                handler.post(refreshSpecialsList);
            }
        });
        specialsList.setFocusable(false);
        specialsList.setCacheColorHint(0);
        specialsList.setActivity(activity);
        // The list starts empty with its refresh indicator showing until the first database read
        // or feed load completes.
        specialsList.displaySpecials(null);
        specialsList.setRefreshing();

        // Cleared when both port codes come back from the saved state, which picks the restore
        // path below instead of the fresh-start path.
        boolean refreshSpecials = true;

        String originIata = null;
        String destinationIata = null;
        if (savedInstanceState != null) {
            originIata = savedInstanceState.getString("origin");
            destinationIata = savedInstanceState.getString("destination");
            // -1 marks a missing timestamp, in which case lastUpdatedTime stays unset on the
            // restore path.
            long lastUpdated = savedInstanceState.getLong("last_updated", -1);
            if (lastUpdated != -1) {
                lastUpdatedTime = Calendar.getInstance();
                lastUpdatedTime.setTimeInMillis(lastUpdated);
            }
        }

        // The first update is posted after 3500 ms during happy hour and after 1000 ms otherwise;
        // both paths use the same delay.
        boolean isHappyHour = HappyHourManager.getInstance().isHappyHour();

        // Restores both ports by code from the manager; updateSpecialsList will then reuse stored
        // specials when they match the restored origin.
        if (originIata != null && destinationIata != null) {
            setOriginPort(manager.getOriginAirport(originIata));
            setDestinationPort(manager.getDestinationAirport(originIata, destinationIata));
            refreshSpecials = false;

            handler.postDelayed(updateSpecialsList, isHappyHour ? 3500 : 1000);
        }

        // Fresh start: origin from preferences, destination set to all destinations, and the
        // last-updated time set to now.
        if (refreshSpecials) {
            lastUpdatedTime = Calendar.getInstance();
            setOriginPort(manager.getOriginAirport(prefs.getOriginIata()));
            setDestinationPort(Airport.getAllDestinationsAirport());

            handler.postDelayed(updateSpecialsList, isHappyHour ? 3500 : 1000);
        }

        disclaimerLayout = (RelativeLayout) content.findViewById(R.id.surchange_disclamer_layout);
        disclaimertextView = (TextView) content.findViewById(R.id.surchange_disclamer_textview);
        // Runs after the origin is set above, so the disclaimer matches the origin's currency.
        setSurchargeDisclamer();
        disclaimerIcon = (ImageView) content.findViewById(R.id.surchange_disclamer_image_view);
        // Tapping the icon hides the disclaimer for the rest of this view's life; later calls to
        // setSurchargeDisclamer change only its text.
        disclaimerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (disclaimerLayout != null) {
                    disclaimerLayout.setVisibility(View.GONE);

                }
            }
        });


        return content;
    }

    /**
     * Picks the disclaimer text from the currency of the origin's country: eight currency codes
     * have their own string and any other code gets the generic one. It does nothing while the
     * text view or origin is missing, and refreshSpecialsList calls it again after each refresh
     * starts.
     */
    private void setSurchargeDisclamer() {

        if (disclaimertextView != null && mSelectedOrigin!=null) {
            String currencyCode = Currency.getCurrencyShortCode(mSelectedOrigin.getCountry());
            if (currencyCode.equals("IDR")) {
                disclaimertextView.setText(R.string.surcharge_disclaimer_IDR);
            } else if (currencyCode.equals("NZD")) {
                disclaimertextView.setText(R.string.surcharge_disclaimer_NZD);
            } else if (currencyCode.equals("VUV")) {
                disclaimertextView.setText(R.string.surcharge_disclaimer_VUV);
            } else if (currencyCode.equals("PGK")) {
                disclaimertextView.setText(R.string.surcharge_disclaimer_PGK);
            } else if (currencyCode.equals("FJD")) {
                disclaimertextView.setText(R.string.surcharge_disclaimer_FJD);
            } else if (currencyCode.equals("TOP")) {
                disclaimertextView.setText(R.string.surcharge_disclaimer_TOP);
            } else if (currencyCode.equals("SBD")) {
                disclaimertextView.setText(R.string.surcharge_disclaimer_SBD);
            }else if (currencyCode.equals("WST")) {
                disclaimertextView.setText(R.string.surcharge_disclaimer_WST);
            } else
                disclaimertextView.setText(R.string.surcharge_disclaimer);

            // Makes links inside the disclaimer text respond to taps.
            disclaimertextView.setMovementMethod(LinkMovementMethod.getInstance());
            disclaimertextView.setLinksClickable(true);
        }
    }

    /**
     * Returns true whenever a picker pane is visible, even when the press is dropped because the
     * specials pane is still mid-slide; only the plain specials view defers to the superclass.
     */
    @Override
    public boolean onBackPressed() {
        boolean ret = true;
        if (origins.getVisibility() == View.VISIBLE) {
            // An animation that has not ended is left alone, so repeated presses cannot restart
            // the slide back partway through.
            if (specials.getAnimation() == null || specials.getAnimation().hasEnded()) {
                animateOriginToMain();
            }
        } else if (destinations.getVisibility() == View.VISIBLE) {
            if (specials.getAnimation() == null || specials.getAnimation().hasEnded()) {
                animateDestinationToMain();
            }
        } else {
            ret = super.onBackPressed();
        }

        return ret;
    }

    /**
     * After the superclass step, passes the specials page's position among the pager pages to the
     * activity's setLoadWebViews.
     */
    @Override
    protected void setLoadingFinished() {
        super.setLoadingFinished();

        if (activity != null) {
            activity.setLoadWebViews(VirginSpecialsPagerActivity.Page.Specials.ordinal());
        }
    }

    // Moves the focus away from the origin list and back to the search box
    public void resetOriginListFocus() {
        // The delete button is made touch-focusable just long enough to pull focus away from the
        // list, then made unfocusable again so the final request leaves focus on the search box.
        originSearchDelete.setFocusableInTouchMode(true);
        originSearchDelete.requestFocusFromTouch();
        originSearchText.requestFocus();
        originSearchDelete.requestFocusFromTouch();
        originSearchDelete.setFocusableInTouchMode(false);
        originSearchText.requestFocus();

    }

    // Moves the focus away from the destination list and back to the search box
    public void resetDestinationListFocus() {
        // Same focus sequence as resetOriginListFocus, applied to the destination search box and
        // its delete button.
        destinationSearchDelete.setFocusableInTouchMode(true);
        destinationSearchDelete.requestFocusFromTouch();
        destinationSearchText.requestFocus();
        destinationSearchDelete.requestFocusFromTouch();
        destinationSearchDelete.setFocusableInTouchMode(false);
        destinationSearchText.requestFocus();

    }

    /**
     * Puts the retrieved destination list into the list adapter and views
     *
     * @param destinations destination list, or null while it is still loading
     */
    public void displayDestinations(List<? extends ServiceableLocation> destinations) {
        // Null means the list is still loading: the spinner shows, the anywhere row hides, and
        // search and delete are disabled until a real list arrives.
        destinationList.displayPortData(destinations);
        this.loader.setVisibility((destinations == null) ? View.VISIBLE : View.INVISIBLE);
        this.anywhere.setVisibility((destinations != null) ? View.VISIBLE : View.INVISIBLE);
        destinationSearchText.setEnabled(destinations != null);
        destinationSearchDelete.setEnabled(destinations != null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The animations are loaded here because AnimationUtils needs the activity's context from
        // getActivity.
        createAnimations();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState == null) {
            outState = new Bundle();
        }
        // Both ports must be set by now; the keys match those read back in onCreateView.
        outState.putString("origin", mSelectedOrigin.getIataCode());
        outState.putString("destination", mSelectedDestination.getIataCode());
        if (lastUpdatedTime != null) {
            outState.putLong("last_updated", lastUpdatedTime.getTimeInMillis());
        }
    }

    @Override
    public void onDestroyView() {
        // The list's activity reference is cleared before the view is torn down, and no pending
        // step (a tooltip's timer or a list update) runs on the detached page.
        specialsList.setActivity(null);
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Each progress dialog cancels the matching download when the user dismisses it.
     */
    @Override
    protected com.lannetia.android.ui.tabs.DialogFragment onCreateDialog(int id) {
        if (id == DIALOG_RETRIEVING_DESTINATION_LIST) {
            return new com.lannetia.android.ui.tabs.DialogFragment() {
                @Override
                public Dialog onCreateDialog() {
                    ProgressDialog pdialog = new ProgressDialog(getActivity());
                    pdialog.setMessage("Retrieving destination list...");
                    pdialog.setIndeterminate(true);
                    pdialog.setCancelable(true);
                    pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelDestinationLoader();
                        }
                    });
                    return pdialog;
                }
            };
        } else if (id == DIALOG_RETRIEVING_SPECIALS) {
            return new com.lannetia.android.ui.tabs.DialogFragment() {
                @Override
                public Dialog onCreateDialog() {
                    ProgressDialog pdialog = new ProgressDialog(getActivity());
                    pdialog.setMessage("Retrieving specials list...");
                    pdialog.setIndeterminate(true);
                    pdialog.setCancelable(true);
                    pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelSpecialsLoader();
                        }
                    });
                    return pdialog;
                }
            };
        }
        return super.onCreateDialog(id);
    }

    private void cancelDestinationLoader() {
        if (destinationLoader != null) {
            destinationLoader.cancel(true);
            destinationLoader = null;
        }
    }

    /**
     * Drops any running specials download, empties the list, and starts a feed load for the
     * selected origin to all destinations. The selected destination is applied later, when
     * loadSpecialsFromDatabase reads the stored specials.
     */
    private void refreshSpecialsList() {
        cancelSpecialsLoader();
        specialsList.displaySpecials(null);
        specialsList.setRefreshing();
        specialsLoader = new SpecialsLoader(specialsLoaderListener, manager, mSelectedOrigin, Airport
                .getAllDestinationsAirport());
        specialsLoader.execute(Special.getSpecialsUrl(mSelectedOrigin, null));
        setSurchargeDisclamer();
    }

    /**
     * Decides between network and database. If the manager holds specials for origin A and A is
     * still selected, the list is filled from the database; if B is selected or nothing is held
     * yet, a refresh is queued after any pending copy is removed.
     */
    private void updateSpecialsFromDatabase() {
        String loadedSpecialsOrigin = manager.getCurrentlyLoadedSpecialsOrigin();
        if (loadedSpecialsOrigin == null || !loadedSpecialsOrigin.equals(mSelectedOrigin.getIataCode())) {
            handler.removeCallbacks(refreshSpecialsList);
            handler.post(refreshSpecialsList);
        } else {
            if (lastUpdatedTime != null) {
                specialsList.setLastUpdated(lastUpdatedTime);
            }
            loadSpecialsFromDatabase();
        }
    }

    private void cancelSpecialsLoader() {
        if (specialsLoader != null) {
            specialsLoader.cancel(true);
            specialsLoader = null;
        }
    }

    /**
     * Cancelling the previous task prevents a slower, older read from overwriting the list,
     * because a cancelled AsyncTask does not run onPostExecute.
     */
    private void loadSpecialsFromDatabase() {
        if (specialsDatabaseLoaderAsyncTask != null) {
            specialsDatabaseLoaderAsyncTask.cancel(true);
            specialsDatabaseLoaderAsyncTask = null;
        }
        specialsDatabaseLoaderAsyncTask = new LoadSpecialsFromDatabase(manager, specialsList, this);
        // Argument order is origin then destination, matching params[0] and params[1] in
        // doInBackground.
        specialsDatabaseLoaderAsyncTask.execute(mSelectedOrigin.getIataCode(), mSelectedDestination.getIataCode());
    }

    /**
     * Work after a pick is delayed by the hide animation's duration plus 100 ms, which is 600 ms
     * with the 500 ms slides, so it starts once the pane has slid away.
     */
    @Override
    public void portSelected(ServiceableLocation port, PortSelectionMode mode) {
        if (mode == PortSelectionMode.ORIGIN_MODE) {
            if (setOriginPort(port)) {
                // A changed origin clears the destination list at once, which shows the spinner
                // until new destinations are available.
                displayDestinations(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A false return means a download was started; the destination listener
                        // will post the specials refresh when it finishes because of the flag set
                        // here.
                        if (!getDestinationList(mSelectedOrigin.getIataCode())) {
                            loadSpecialsAfterDestinations = true;
                            specialsList.setRefreshing();
                        } else {
                            verifyDestination();
                            handler.post(refreshSpecialsList);
                        }
                    }
                }, hideOrigins.getDuration() + 100);
                // Only a real origin change is reported to the reporting singleton.
                SiteCatalyst.getInstance(activity).originAirportSet(port.getIataCode());
            }
            // The pane slides back even when the same origin was picked again.
            animateOriginToMain();
        }
        if (mode == PortSelectionMode.DESTINATION_MODE) {
            // A destination change goes through updateSpecialsList; with the origin unchanged it
            // normally reads the database instead of the network.
            if (setDestinationPort(port)) {
                specialsList.resetHeaderPosition();
                handler.postDelayed(updateSpecialsList, hideDestinations.getDuration() + 100);
            }
            animateDestinationToMain();
        }
    }

    /**
     * Returns true only when the origin actually changes; a change also updates the button label,
     * the saved preference and the list's origin. The argument must be non-null.
     */
    private boolean setOriginPort(ServiceableLocation origin) {
        if (origin.equals(mSelectedOrigin)) return false;

        mSelectedOrigin = origin;
        originButton.setText(mSelectedOrigin.getName());
        prefs.setOriginIata(origin.getIataCode());
        specialsList.setOrigin(mSelectedOrigin);
        return true;
    }

    /**
     * Same as setOriginPort for the destination; selecting the current destination again returns
     * false and changes nothing.
     */
    private boolean setDestinationPort(ServiceableLocation destination) {
        if (destination.equals(mSelectedDestination)) return false;

        mSelectedDestination = destination;
        destinationButton.setText(mSelectedDestination.getName());
        prefs.setDestinationIata(destination.getIataCode());
        specialsList.setDestination(mSelectedDestination);
        return true;
    }

    /**
     * starts an async task to retrieve the destination list for origin iata
     *
     * @param originIataCode port code that you are travelling from
     * @return true if action completed synchronously, false otherwise
     */
    private boolean getDestinationList(String originIataCode) {
        boolean ret = true;
        cancelDestinationLoader();
        if (manager.hasDestinationList(originIataCode)) {
            displayDestinations(manager.getDestinationList(originIataCode));
        } else {
            destinationLoader = new AirportLoader(destinationLoaderListener, manager, originIataCode);
            destinationLoader.execute(Airport.getDestinationListUrl(originIataCode));
            ret = false;
        }
        return ret;
    }

    /**
     * Sets the destination port to 'anywhere' if the currently set destination port no longer valid,
     * eg if a new origin has been set and the previously set destination is unreachable from that origin
     */
    private boolean verifyDestination() {
        boolean ret = true;
        if (mSelectedDestination == null || manager.getDestinationAirport(mSelectedOrigin.getIataCode(), mSelectedDestination.getIataCode()) == null) {
            setDestinationPort(Airport.getAllDestinationsAirport());
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        try {

            result = mOriginsGestureDetector.onTouchEvent(event) || mDestinationGestureDetector.onTouchEvent(event);
        } catch (NullPointerException e) {

        }
        return result;
    }

    /**
     * creates the animations for showing and hiding the origin and destination lists
     */
    private void createAnimations() {
        hideOrigins = AnimationUtils.loadAnimation(getActivity(), R.anim.animate_view_left_revert);
        hideOrigins.setInterpolator(new AccelerateDecelerateInterpolator());
        // Fill before and after keep the specials pane at the animation's end offset once the
        // slide finishes.
        hideOrigins.setFillAfter(true);
        hideOrigins.setFillBefore(true);
        hideOrigins.setDuration(500);
        hideOrigins.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                specials.bringToFront();
                originButton.setEnabled(true);
                destinationButton.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                specials.bringToFront();
                origins.setVisibility(View.INVISIBLE);
                // Clearing the text fires the origin TextWatcher with an empty query, so the full
                // origin list is restored for the next opening.
                originSearchText.setText("");
                activity.enablePaging();
            }
        });
        // creates animation to show the origin list
        showOrigins = AnimationUtils.loadAnimation(getActivity(), R.anim.animate_view_left);
        showOrigins.setInterpolator(new AccelerateDecelerateInterpolator());
        showOrigins.setFillAfter(true);
        showOrigins.setDuration(500);
        showOrigins.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                originButton.setEnabled(false);
                destinationButton.setEnabled(false);
                activity.disablePaging();
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Raising the origins pane once the slide ends puts it above the shifted specials
                // pane, both for drawing and for touches.
                origins.bringToFront();
            }
        });

        hideDestinations = AnimationUtils.loadAnimation(getActivity(), R.anim.animate_view_right_revert);
        hideDestinations.setInterpolator(new AccelerateDecelerateInterpolator());
        hideDestinations.setFillBefore(true);
        hideDestinations.setFillAfter(true);
        hideDestinations.setDuration(500);
        hideDestinations.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                specials.bringToFront();
                originButton.setEnabled(true);
                destinationButton.setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                specials.bringToFront();
                destinations.setVisibility(View.INVISIBLE);
                // As for origins, clearing the text reloads the full destination list for the
                // current origin.
                destinationSearchText.setText("");
                activity.enablePaging();
            }
        });

        showDestinations = AnimationUtils.loadAnimation(getActivity(), R.anim.animate_view_right);
        showDestinations.setInterpolator(new AccelerateDecelerateInterpolator());
        showDestinations.setFillAfter(true);
        showDestinations.setDuration(500);
        showDestinations.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                originButton.setEnabled(false);
                destinationButton.setEnabled(false);
                activity.disablePaging();
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                destinations.bringToFront();
            }
        });
    }

    /**
     * The destinations pane stays visible under the specials pane while it slides back, then the
     * end listener hides it; the soft keyboard is closed for the search box.
     */
    private void animateDestinationToMain() {
        destinations.setVisibility(View.VISIBLE);
        origins.setVisibility(View.INVISIBLE);
        specials.bringToFront();
        specials.setAnimation(hideDestinations);
        specials.startAnimation(hideDestinations);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(destinationSearchText.getWindowToken(), 0);
    }

    /**
     * Same as animateDestinationToMain for the origins pane, hiding the keyboard from the origin
     * search box.
     */
    private void animateOriginToMain() {
        destinations.setVisibility(View.INVISIBLE);
        origins.setVisibility(View.VISIBLE);
        specials.bringToFront();
        specials.setAnimation(hideOrigins);
        specials.startAnimation(hideOrigins);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(originSearchText.getWindowToken(), 0);
    }

    /**
     * Specials stays on top while it slides away, with the destinations pane visible underneath
     * it; the end listener raises the destinations pane.
     */
    private void animateMainToDestination() {
        specials.bringToFront();
        destinations.setVisibility(View.VISIBLE);
        origins.setVisibility(View.INVISIBLE);
        specials.setAnimation(showDestinations);
        specials.startAnimation(showDestinations);
    }

    /**
     * animates main activity to prepare it for showing the origin list
     * sets the origin list visible to make it clickable as soon as the slide
     * animation starts
     */
    private void animateMainToOrigin() {
        specials.bringToFront();
        origins.setVisibility(View.VISIBLE);
        destinations.setVisibility(View.INVISIBLE);
        specials.setAnimation(showOrigins);
        specials.startAnimation(showOrigins);
    }

    /**
     * Polls every 2 s: while the list has only header and footer children, meaning no rows are
     * laid out yet, the overlay is hidden and the check is rescheduled. Once rows exist, the
     * overlay is shown and positioned. onDestroyView removes a pending poll.
     */
    private void showToolTips() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (specialsList.getChildCount() == specialsList.getHeaderViewsCount() + specialsList.getFooterViewsCount()) {
                    Log.i(TAG, "showToolTips");
                    tooltips.setVisibility(View.GONE);
                    showToolTips();
                } else {
                    Log.i(TAG, "prepareTooltips");
                    tooltips.setVisibility(View.VISIBLE);
                    prepareToolTips();
                }
            }
        }, 2000);
    }

    /**
     * Places the tips against list rows, adding the origin button's height to each y value.
     * Example: a first row at top 0 with height 100 and a button 60 high gives y = 0 + 50 + 60 =
     * 110. With 18 dp at density 2.0 the padding is 36 px, added to every side of each tip.
     */
    private void prepareToolTips() {
        View listFirstItem = specialsList.getTopChild();
        View listMiddleItem = specialsList.getMiddleChild();

        if (listFirstItem != null && listMiddleItem != null && secondToolTip != null) {
            int tooltip1Ypos = listFirstItem.getTop() + listFirstItem.getHeight() / 2 + originButton.getHeight();
            // Second tip x is the row width minus the alert button width minus the tip width, for
            // example 720 - 80 - 300 = 340, which places the tip just left of the alert button.
            int tooltip2Xpos = listMiddleItem.getWidth() - listMiddleItem.findViewById(R.id.alert_button).getWidth() - secondToolTip.getWidth();
            // Centres the tip on the middle row: top 400, height 100, tip height 120 and button
            // height 60 give 400 + 50 - 60 + 60 = 450, and the added padding is then subtracted
            // from the margin.
            int tooltip2Ypos = listMiddleItem.getTop() + listMiddleItem.getHeight() / 2 - secondToolTip.getHeight() / 2 + originButton.getHeight();

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) firstToolTip.getLayoutParams();
            lp.setMargins(0, tooltip1Ypos, 0, 0);

            int paddingPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, activity.getResources()
                    .getDisplayMetrics());

            firstToolTip.setPadding(firstToolTip.getPaddingLeft() + paddingPixel, firstToolTip.getPaddingTop()
                    + paddingPixel, firstToolTip.getPaddingRight() + paddingPixel, firstToolTip.getPaddingBottom()
                    + paddingPixel);

            firstToolTip.setLayoutParams(lp);

            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) secondToolTip.getLayoutParams();
            lp1.setMargins(tooltip2Xpos, tooltip2Ypos - paddingPixel, 0, 0);

            secondToolTip.setPadding(secondToolTip.getPaddingLeft() + paddingPixel, secondToolTip.getPaddingTop()
                    + paddingPixel, secondToolTip.getPaddingRight() + paddingPixel, secondToolTip.getPaddingBottom()
                    + paddingPixel);

            secondToolTip.setLayoutParams(lp1);

            tooltips.requestLayout();

            showFirstTooltip();
        }
    }

    /**
     * Current tooltip step; the TOOLTIP constants above list the only values.
     */
    private int tooltipState = TOOLTIP_NOT_STARTED;

    /**
     * Fades in the first tip over 800 ms and sets a 10 s timer that moves on to the second tip if
     * no tap has already done so.
     */
    private void showFirstTooltip() {
        if (tooltipState == TOOLTIP_NOT_STARTED) {
            tooltipState = TOOLTIP_1;
            // Other pages made after this one may have turned paging back on.
            activity.disablePaging();
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(800);
            firstToolTip.setVisibility(View.VISIBLE);
            firstToolTip.startAnimation(fadeIn);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tooltipState == TOOLTIP_1) {
                        showSecondTooltip();
                    }
                }
            }, 10000);
        }
    }

    /**
     * Cross-fades from the first tip to the second and starts another 10 s timer that ends the
     * sequence unless a tap ends it first.
     */
    private void showSecondTooltip() {
        if (tooltipState == TOOLTIP_1) {
            tooltipState = TOOLTIP_2;
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(800);
            secondToolTip.setVisibility(View.VISIBLE);
            secondToolTip.startAnimation(fadeIn);

            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(800);

            firstToolTip.clearAnimation();
            firstToolTip.setVisibility(View.GONE);
            firstToolTip.startAnimation(fadeOut);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (tooltipState == TOOLTIP_2) {
                        finishTooltips();
                    }
                }
            }, 10000);
        }
    }

    /**
     * Only the second step can finish. The preference, the overlay and paging are restored in the
     * fade-out's end listener, so paging comes back only after the 800 ms fade.
     */
    private void finishTooltips() {
        if (tooltipState == TOOLTIP_2) {
            tooltipState = TOOLTIP_FINISHED;
            secondToolTip.clearAnimation();

            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(800);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clears the flag on this instance too, so later database reads do not start
                    // the tooltips again.
                    showToolTip = false;
                    prefs.setTooltipShown();
                    tooltips.setVisibility(View.GONE);
                    activity.enablePaging();
                }
            });

            secondToolTip.clearAnimation();
            secondToolTip.setVisibility(View.GONE);
            secondToolTip.startAnimation(fadeOut);
        }
    }

    private void checkVersion() {
        // The package lookup and the page fetch (30-second timeout) run off the UI thread; only
        // the dialog is shown back on the UI thread, through the activity held here, as the page
        // may be detached by the time the fetch ends.
        final Activity host = activity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    versionName = host.getPackageManager().getPackageInfo(
                            host.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e1) {

                    e1.printStackTrace();
                }
                try {
                    Document doc = Jsoup.connect(
                            "https://play.google.com/store/apps/details?id=" + host.getPackageName() + "&hl=en")
                            .timeout(30000)
                            .referrer("http://www.google.com").get();
                    // Keeps the own text of the first element whose itemprop attribute is
                    // softwareVersion; when no such element exists, newVersion stays null.
                    Element contentNode = doc.select("div[itemprop=softwareVersion]").first();
                    if (contentNode != null) {
                        newVersion = contentNode.ownText();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded() && versionName != null && !versionName.isEmpty()) {
                            if (newVersion != null && !newVersion.isEmpty()) {
                                // The dialog shows whenever the installed and scraped version
                                // strings differ, ignoring case; they are not compared for order.
                                // It is skipped if either string could not be read, or if the
                                // page is no longer attached.
                                if (!versionName.equalsIgnoreCase(newVersion)) {
                                    showUpdateAlertDialog(activity);
                                }
                            }

                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Static, so any activity can show it. Uses a custom untitled layout that outside taps cannot
     * dismiss. OK opens the store listing and Remind Later only closes the dialog, so the check
     * runs again on the next attach.
     */
    public static void showUpdateAlertDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.flight_specials_alert_dialog, null);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(customView);
        // define its components
        ImageView alertIconImg = (ImageView) customView.findViewById(R.id.alert_icon_img);
        alertIconImg.setVisibility(View.VISIBLE);
        TextView alertTitleTextView = (TextView) customView.findViewById(R.id.alert_title_textview);
        alertTitleTextView.setText("Upgrade");
        TextView alertMessageTextView = (TextView) customView.findViewById(R.id.dialog_message_textview);
        alertMessageTextView.setText("There is a newer version of this application avilable, click OK to upgrade now.");
        Button positiveBtn = (Button) customView.findViewById(R.id.positive_button);
        positiveBtn.setText("OK");
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Tries the market scheme first; when no app handles it,
                    // ActivityNotFoundException switches to the web address of the same listing.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                            + activity.getPackageName())));
                } catch (android.content.ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps"
                            + "/details?id="
                            + activity.getPackageName())));
                }
                dialog.dismiss();
            }
        });

        Button negativeBtn = (Button) customView.findViewById(R.id.negative_button);
        negativeBtn.setText("Remind Later");
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Display the custom alert dialog on interface
        dialog.show();


    }

    /**
     * Reads the specials for one origin and destination from the manager off the UI thread, then
     * shows them and runs the parent's follow-up steps on the UI thread. Being static, it keeps no
     * hidden reference to the tab, only the explicit parent.
     */
    private static class LoadSpecialsFromDatabase extends AsyncTask<String, Void, ArrayList<Special>> {
        private final DataManager manager;
        private final SpecialsListView list;
        /**
         * Not final because it is cleared once this task has started the tooltips; each new task
         * gets its own reference, and tooltipState stops a second start from replaying the tips.
         */
        private SpecialsTabContent parent;

        /**
         * With this constructor the parent stays null, so onPostExecute only updates the list.
         */
        public LoadSpecialsFromDatabase(DataManager manager, SpecialsListView list) {
            this.manager = manager;
            this.list = list;
        }

        public LoadSpecialsFromDatabase(DataManager manager, SpecialsListView list, SpecialsTabContent parent) {
            this(manager, list);
            this.parent = parent;
        }

        @Override
        protected ArrayList<Special> doInBackground(String... params) {
            String originIata = params[0];
            String destinationIata = params[1];


            return manager.getSpecialsList(originIata, destinationIata);
        }

        @Override
        protected void onPostExecute(ArrayList<Special> result) {
            // Measures only the time spent closing the indicator and binding results, logged in
            // milliseconds.
            long time = System.currentTimeMillis();
            // The refresh indicator is closed only if it is showing, because a database read can
            // also follow a destination pick with no refresh running.
            if (list.isRefreshing()) {
                list.onRefreshComplete();
            }
            list.displaySpecials(result);

            if (parent != null) {
                parent.setLoadingFinished();
            }
            // Reads the outer instance's flag directly; finishTooltips clears it once the sequence
            // is over.
            if (parent != null && parent.showToolTip) {
                parent.showToolTips();
                parent = null;
            }
            Log.i(TAG, String.format("DisplaySpecials: %d", System.currentTimeMillis() - time));
        }
    }
}
