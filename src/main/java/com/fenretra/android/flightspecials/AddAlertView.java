/*
 * Builds a form for creating or editing a fare alert: origin, destination, cabin class, a travel
 * date range and a maximum price set on five digit wheels. After the layout is inflated, data
 * loads in three steps posted to the main looper: the origin list, the destination list for the
 * preferred origin, then the default ports and the slide animations, after which the parent is
 * told loading has finished. The main panel slides aside to reveal an origin or destination list,
 * while the calendar and travel-class overlays share one pair of open and close animations whose
 * end this view handles. Because the animations are created only in the last load step, slides and
 * animated port selection depend on that step having run. prepareToAddNew or prepareForEdit resets
 * the form, and the OK button builds a Subscription and asks the parent whether it duplicates an
 * existing alert.
 */
package com.fenretra.android.flightspecials;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenretra.android.flightspecials.AddAlertCalendar.TravelDateSelectedListener;
import com.fenretra.android.flightspecials.feed.AbstractFeedLoader;
import com.fenretra.android.flightspecials.feed.AirportLoader;
import com.fenretra.android.flightspecials.managedobjects.Airport;
import com.fenretra.android.flightspecials.managedobjects.Alert;
import com.fenretra.android.flightspecials.managedobjects.DataManager;
import com.fenretra.android.flightspecials.managedobjects.ServiceableLocation;
import com.fenretra.android.flightspecials.subscriptions.Subscription;
import com.fenretra.android.flightspecials.subscriptions.Subscription.Cabin;
import com.fenretra.android.flightspecials.ui.ButtonPlus;
import com.fenretra.android.flightspecials.ui.CalendarLayout;
import com.fenretra.android.flightspecials.ui.Dialogs;
import com.fenretra.android.flightspecials.ui.PortSelectionDelegate;
import com.fenretra.android.flightspecials.ui.PortSelectionView;
import com.fenretra.android.flightspecials.ui.PortSelectionView.PortSelectionMode;
import com.fenretra.android.flightspecials.ui.wheel.OnWheelChangedListener;
import com.fenretra.android.flightspecials.ui.wheel.OnWheelScrollListener;
import com.fenretra.android.flightspecials.ui.wheel.SingleItemView;
import com.fenretra.android.flightspecials.ui.wheel.WheelView;
import com.fenretra.android.flightspecials.ui.wheel.adapters.NumericWheelAdapter;
import com.fenretra.android.flightspecials.util.Currency;
import com.fenretra.android.flightspecials.util.UserPreferences;
import com.telmebex.flightspecials.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class AddAlertView extends FrameLayout implements PortSelectionDelegate,
		OnClickListener, AnimationListener, TravelDateSelectedListener {
	protected static final String TAG = AddAlertView.class.getSimpleName();
	/**
	 * Shared formatter for the date button labels, giving day, abbreviated month and four-digit
	 * year.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"dd MMM yyyy");
	private static final String NO_PRICE_DIALOG_MESSAGE = "Please specify a price.";
	private static final String NO_PRICE_DIALOG_TITLE = "Information Missing";
	private static final String DUPLICATE_DIALOG_TITLE = "Duplicate Alert";
	private static final String DUPLICATE_DIALOG_MESSAGE = "You are attempting to create a duplicate of an existing alert. Please amend one or more of your settings.";
	private static final String FARE_PRICE_FORMAT = "Fare price shown in %s";
	/**
	 * A single LayoutParams instance reused for the calendar overlay, the travel-class overlay and
	 * the currency symbol view.
	 */
	private static final FrameLayout.LayoutParams FILL_PARAMS = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.FILL_PARENT,
			FrameLayout.LayoutParams.FILL_PARENT);

	static {
		DATE_FORMAT.setTimeZone(TimeZone.getDefault());
	}

	private VirginSpecialsPagerActivity activity;
	/**
	 * Currently chosen origin. The destination search and the loader callback read its IATA code,
	 * so both need an origin to be set first.
	 */
	private ServiceableLocation mSelectedOrigin;
	/**
	 * Currently chosen destination. A null value puts the form into its loading state, which shows
	 * the loading view, blanks the button and hides OK.
	 */
	private ServiceableLocation mSelectedDestination;
	private GestureDetector mOriginsGestureDetector;
	private GestureDetector mDestinationGestureDetector;
	private ScrollView scrollView;
	/**
	 * Travel range kept as mutable Calendars and updated in place. An end of Long.MAX_VALUE is the
	 * open-ended value that setTravelEndDate labels "Anytime".
	 */
	private Calendar travelStartDate;
	private Calendar travelEndDate;
	private ButtonPlus startDateButton;
	private ButtonPlus endDateButton;
	/**
	 * Cabin used for the new subscription. The prepare methods set it, and the travel-class Done
	 * button replaces it.
	 */
	private Cabin cabinOfService;
	private AddAlertCalendar calendar;

	private View main;
	private View origins;
	private View destinations;
	private View loader;
	private LinearLayout scrollLayout;
	private Animation hideOrigins;
	private Animation showOrigins;
	private Animation hideDestinations;
	private Animation showDestinations;
	private Button originButton;
	private PortSelectionView originList;
	private Button destinationButton;
	private PortSelectionView destinationList;
	private TextView farePriceCurrency;
	private View okButton;
	private View cancelButton;
	private View destinationLoadingView;
	private View travelClass;

	/**
	 * Sets wheelScrolled while any price wheel is being dragged and clears it when the drag
	 * finishes.
	 */
	private final OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolled = true;
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			wheelScrolled = false;
		}
	};

	private final OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {

		}
	};

	private boolean wheelScrolled = false;
	private View anywhere;
	private RadioGroup travelClassGroup;

	/**
	 * Draws the check icon on the right of whichever radio button becomes checked and removes it
	 * from the one unchecked. setCompoundDrawables needs bounds, which onCreateView sets on
	 * travelCheckDrawable beforehand.
	 */
	private final OnCheckedChangeListener travelClassCheckChangeListener = new RadioButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			Log.i(TAG, "travelClassOnCheckChangeListener: " + isChecked);
			if (isChecked) {
				buttonView.setCompoundDrawables(null, null,
						travelClassCheckDrawable, null);
			} else {
				buttonView.setCompoundDrawables(null, null, null, null);
			}
		}

	};

	private DataManager manager;
	private UserPreferences prefs;
	private Handler handler = new Handler();
	/**
	 * Price digits, most significant first, so the largest price that can be entered is 99999.
	 */
	private WheelView[] priceWheels = new WheelView[5];
	private ViewGroup currencySymbolContainer;
	private SingleItemView currencySymbolWheelView;

	/**
	 * While editing, alertEditingId holds the subscription id being changed, so the duplicate
	 * check can accept a match with that same alert.
	 */
	private boolean isEditingExisting = false;
	private long alertEditingId = 0;

	private AlertsTabContent parent;

	/**
	 * Becomes true only in the final load step, once the ports and animations exist.
	 */
	private boolean finishedLoading = false;

	/**
	 * First load step. Each step posts the next one 25 ms later, so the list binding is spread
	 * over separate message-loop turns instead of one long block.
	 */
	private final Runnable setOriginListData = new Runnable() {
		@Override
		public void run() {
			originList.displayPortData(manager.getOriginList());
			handler.postDelayed(setDestinationListData, 25);
		}
	};

	private final Runnable setDestinationListData = new Runnable() {
		@Override
		public void run() {
			// The destination list is taken for the preferred origin from the preferences, because
			// no origin is selected yet at this point.
			destinationList.displayPortData(manager.getDestinationList(prefs.getOriginIata()));
			handler.postDelayed(setOriginPortsAndFinish, 25);
		}
	};

	/**
	 * Last load step. It selects the preferred origin and the all-destinations entry, then creates
	 * the animations that later slides and animated port selection depend on.
	 */
	private final Runnable setOriginPortsAndFinish = new Runnable() {
		@Override
		public void run() {
			setOriginPort(manager.getOriginAirport(prefs.getOriginIata()));
			setDestinationPort(Airport.getAllDestinationsAirport());
			createAnimations();
			finishedLoading = true;
			parent.notifyLoadFinished();
		}
	};

	private ButtonPlus travelClassButton;

	/**
	 * Done copies the checked radio into cabinOfService. Cancel, or Done with no matching radio,
	 * leaves the cabin unchanged. In every case the button label is refreshed and the overlay is
	 * closed.
	 */
	private final OnClickListener travelClassOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.done_button) {
				switch (travelClassGroup.getCheckedRadioButtonId()) {
				case R.id.all:
					cabinOfService = Subscription.Cabin.ALL;
					break;
				case R.id.economy:
					cabinOfService = Subscription.Cabin.ECONOMY;
					break;
				case R.id.premium_economy:
					cabinOfService = Subscription.Cabin.PREMIUM_ECONOMY;
					break;
				case R.id.business:
					cabinOfService = Subscription.Cabin.BUSINESS;
					break;
				default:
					break;
				}

			}
			travelClassButton.setText(cabinOfService.label);
			closeTravelClass();
		}
	};

	private Drawable travelClassCheckDrawable;
	private View noOriginSearchResults;
	private View originSearchDelete;
	private EditText originSearchText;
	private View noDestinationSearchResults;
	private View destinationSearchDelete;
	private EditText destinationSearchText;
	private AirportLoader destinationLoader;

	/**
	 * Gets the shared data manager and preferences before building the views, because the load
	 * runnables and search watchers set up in onCreateView use both.
	 */
	public AddAlertView(VirginSpecialsPagerActivity activity,
			AlertsTabContent parent) {
		super(activity);

		this.activity = activity;
		this.parent = parent;

		this.manager = DataManager.getDataManager(activity);
		this.prefs = UserPreferences.getPreferences(activity);

		// The calendar and travel-class overlays are added inside onCreateView, before this
		// content. That puts the content on top, so each overlay calls bringToFront when it opens.
		addView(onCreateView(), new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
	}

	/**
	 * Back closes the topmost open panel in the order origins, destinations, calendar, travel
	 * class. A press made while that panel is still animating is consumed without action. It
	 * returns false only when no panel is open, leaving the press to the caller.
	 */
	public boolean onBackPressed() {
		boolean handled = true;
		if (origins.getVisibility() == View.VISIBLE) {
			if (main.getAnimation() == null || main.getAnimation().hasEnded()) {
				animateOriginToMain();
			}
		} else if (destinations.getVisibility() == View.VISIBLE) {
			if (main.getAnimation() == null || main.getAnimation().hasEnded()) {
				animateDestinationToMain();
			}
		} else if (calendar.getVisibility() == View.VISIBLE) {
			if (calendar.getAnimation() == null
					|| calendar.getAnimation().hasEnded()) {
				closeCalendar();
			}
		} else if (travelClass.getVisibility() == View.VISIBLE) {
			if (travelClass.getAnimation() == null
					|| travelClass.getAnimation().hasEnded()) {
				closeTravelClass();
			}
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE && scrollView != null) {
			scrollView.scrollTo(0, 0);
		}
	}

	public boolean finishedLoading() {
		return finishedLoading;
	}

	/**
	 * Inflates the form and wires every control, adds the two overlays to this frame, and finally
	 * starts the segmented data load.
	 */
	public View onCreateView() {
		LayoutInflater inflater = activity.getLayoutInflater();

		ViewGroup content = (ViewGroup) inflater.inflate(
				R.layout.add_alerts_view, this, false);
		calendar = new AddAlertCalendar(getContext(), this);
		calendar.setVisibility(View.INVISIBLE);
		addView(calendar, FILL_PARAMS);

		travelClassButton = (ButtonPlus) content
				.findViewById(R.id.travel_class_button);
		travelClassButton.setOnClickListener(this);

		this.travelClassCheckDrawable = getResources().getDrawable(
				R.drawable.ic_ok);
		// Converts 24 dp to pixels for the check icon bounds; at a display density of 2.0 that
		// gives 48 px.
		final int size = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 24,
				getResources().getDisplayMetrics());
		this.travelClassCheckDrawable.setBounds(0, 0, size, size);

		travelClass = inflater.inflate(R.layout.travel_class_view,
				content, false);
		travelClassGroup = (RadioGroup) travelClass
				.findViewById(R.id.radio_group);
		RadioButton all = (RadioButton) travelClassGroup.findViewById(R.id.all);
		all.setOnCheckedChangeListener(travelClassCheckChangeListener);
		RadioButton economy = (RadioButton) travelClassGroup
				.findViewById(R.id.economy);
		economy.setOnCheckedChangeListener(travelClassCheckChangeListener);
		RadioButton premium = (RadioButton) travelClassGroup
				.findViewById(R.id.premium_economy);
		premium.setOnCheckedChangeListener(travelClassCheckChangeListener);
		RadioButton business = (RadioButton) travelClassGroup
				.findViewById(R.id.business);
		business.setOnCheckedChangeListener(travelClassCheckChangeListener);

		travelClass.setVisibility(View.INVISIBLE);
		travelClass.findViewById(R.id.done_button).setOnClickListener(
				travelClassOnClickListener);
		travelClass.findViewById(R.id.cancel_button).setOnClickListener(
				travelClassOnClickListener);
		addView(travelClass, FILL_PARAMS);

		startDateButton = (ButtonPlus) content.findViewById(R.id.start_date);
		startDateButton.setOnClickListener(this);
		endDateButton = (ButtonPlus) content.findViewById(R.id.end_date);
		endDateButton.setOnClickListener(this);

		// The start is today with its time dropped by CalendarLayout.keepDateValuesOnly. The end
		// uses the Long.MAX_VALUE "Anytime" value.
		travelStartDate = CalendarLayout.keepDateValuesOnly(Calendar.getInstance());
		travelEndDate = Calendar.getInstance();
		travelEndDate.setTimeInMillis(Long.MAX_VALUE);

		if (activity != null) {
			activity.enablePaging();
		}

		main = content.findViewById(R.id.main);
		origins = content.findViewById(R.id.origins);
		destinations = content.findViewById(R.id.destinations);

		farePriceCurrency = (TextView) content.findViewById(R.id.fare_price);
		priceWheels[0] = initWheel(content, R.id.passw_1);
		priceWheels[1] = initWheel(content, R.id.passw_2);
		priceWheels[2] = initWheel(content, R.id.passw_3);
		priceWheels[3] = initWheel(content, R.id.passw_4);
		priceWheels[4] = initWheel(content, R.id.passw_5);
		currencySymbolContainer = (ViewGroup) content
				.findViewById(R.id.currency);
		currencySymbolWheelView = new SingleItemView(getContext(),
				currencySymbolContainer, "$");

		okButton = content.findViewById(R.id.ok);
		okButton.setOnClickListener(this);
		cancelButton = content.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);

		// On a press or release, asks the parent not to intercept the touch so an enclosing
		// scrolling or paging container does not take taps on the action bar. It returns false so
		// the normal handling still runs.
		content.findViewById(R.id.action_bar).setOnTouchListener(
				new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();
						if (v.getParent() != null) {
							if (action == MotionEvent.ACTION_DOWN
									|| action == MotionEvent.ACTION_UP) {
								v.getParent()
										.requestDisallowInterceptTouchEvent(
												true);
							}
						}
						return false;
					}
				});

		destinationLoadingView = content.findViewById(R.id.destination_loading);
		destinationLoadingView.setVisibility(View.GONE);

		scrollView = (ScrollView) content.findViewById(R.id.scrollview);
		scrollView.requestDisallowInterceptTouchEvent(false);
		scrollView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				logTouch("ScrollView!!", event);
				return false;
			}

		});

		// The array is filled just above, so each of the five wheels receives the scroll view.
		for (final WheelView wv : priceWheels) {
			wv.setScrollView(scrollView);
		}
		scrollLayout = (LinearLayout) content.findViewById(R.id.scroll_layout);

		// The progress indicator and the "anywhere" label sit in the destinations panel;
		// displayDestinations toggles them as a loading and loaded pair.
		loader = destinations.findViewById(R.id.progress);
		anywhere = destinations.findViewById(R.id.anywhere_label);

		// Tapping the visible strip of the slid-aside main panel slides it back over the open
		// list.
		content.findViewById(R.id.main_origin_shim).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						animateOriginToMain();
					}
				});

		content.findViewById(R.id.main_destination_shim).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						animateDestinationToMain();
					}
				});

		originButton = (Button) content.findViewById(R.id.origin_button);
		originButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				animateMainToOrigin();
			}
		});

		destinationButton = (Button) content
				.findViewById(R.id.destination_button);
		destinationButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				animateMainToDestination();
			}
		});

		noOriginSearchResults = content
				.findViewById(R.id.no_origin_search_results);
		noOriginSearchResults.setVisibility(View.GONE);

		originSearchDelete = content.findViewById(R.id.origin_search_delete);
		originSearchDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				originSearchText.setText("");
			}
		});
		originSearchText = (EditText) content
				.findViewById(R.id.origin_search_edit);
		// An empty query restores the full origin list. Otherwise the search results are shown,
		// and a null or empty result shows the no-results message and resets focus.
		originSearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 0) {
					originList.displayPortData(manager.getOriginList());
					noOriginSearchResults.setVisibility(View.GONE);
				} else {
					final List<? extends ServiceableLocation> results = manager
							.searchOriginList(s.toString(), true);
					originList.displayPortData(results);
					if (results == null || results.size() == 0) {
						noOriginSearchResults.setVisibility(View.VISIBLE);
						resetOriginListFocus();
					} else {
						noOriginSearchResults.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		originSearchText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				resetOriginListFocus();
			}
		});

		originList = (PortSelectionView) content.findViewById(R.id.origin_list);
		originList.setMode(PortSelectionMode.ORIGIN_MODE);
		originList.setDelegate(this);

		noDestinationSearchResults = content
				.findViewById(R.id.no_destination_search_results);
		noDestinationSearchResults.setVisibility(View.GONE);

		destinationSearchDelete = content
				.findViewById(R.id.destination_search_delete);
		destinationSearchDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				destinationSearchText.setText("");
			}
		});
		destinationSearchText = (EditText) content
				.findViewById(R.id.destination_search_edit);
		// Like the origin search, but both the full list and the search are scoped to the selected
		// origin's IATA code, so mSelectedOrigin must be set.
		destinationSearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 0) {
					displayDestinations(manager
							.getDestinationList(mSelectedOrigin.getIataCode()));
					noDestinationSearchResults.setVisibility(View.GONE);
				} else {
					final List<ServiceableLocation> results = manager
							.searchDestinationList(s.toString(),
									mSelectedOrigin.getIataCode(), true);
					displayDestinations(results);
					if (results == null || results.size() == 0) {
						noDestinationSearchResults.setVisibility(View.VISIBLE);
						resetDestinationListFocus();
					} else {
						noDestinationSearchResults.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		destinationSearchText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				resetDestinationListFocus();
			}
		});

		destinationList = (PortSelectionView) destinations
				.findViewById(R.id.destination_list);
		destinationList.setMode(PortSelectionMode.DESTINATION_MODE);
		destinationList.setDelegate(this);

		// The label is visible only after a non-null destination list was displayed, so taps while
		// destinations are still loading are ignored.
		content.findViewById(R.id.anywhere).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (anywhere.getVisibility() == VISIBLE) {
							portSelected(Airport.getAllDestinationsAirport(),
									PortSelectionMode.DESTINATION_MODE);
						}
					}
				});

		startSegmentedLoad();
		return content;
	}

	public void startSegmentedLoad() {
		handler.post(setOriginListData);
	}

	/**
	 * Each wheel is a cyclic 0–9 digit that starts at 0, so scrolling past 9 wraps around to 0.
	 */
	private WheelView initWheel(View parent, int resid) {
		final WheelView wheel = (WheelView) parent.findViewById(resid);
		wheel.setViewAdapter(new NumericWheelAdapter(activity, 0, 9));
		wheel.setCurrentItem(0);
		wheel.addChangingListener(changedListener);
		wheel.addScrollingListener(scrolledListener);
		wheel.setCyclic(true);
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
		return wheel;
	}

	public void setButtonsEnabled(boolean enabled) {
		okButton.setEnabled(enabled);
		cancelButton.setEnabled(enabled);
	}

	public void prepareToAddNew() {
		prepareToAddNew(null, null);
	}

	/**
	 * Clearing mSelectedOrigin first makes setOriginPort treat the origin as changed, even when it
	 * is the same one, so the currency and destination list are refreshed. Selection runs without
	 * animation, so the destination load is posted with no delay and hideOrigins is not needed.
	 */
	public void prepareToAddNew(ServiceableLocation originAirport,
			ServiceableLocation destinationAirport) {
		cabinOfService = Cabin.ALL;
		travelClassButton.setText(cabinOfService.label);

		isEditingExisting = false;
		mSelectedOrigin = null;
		mSelectedDestination = null;

		if (originAirport == null) {
			portSelected(manager.getOriginAirport(prefs.getOriginIata()),
					PortSelectionMode.ORIGIN_MODE, false);
		} else {
			portSelected(originAirport, PortSelectionMode.ORIGIN_MODE, false);
		}

		// Setting the destination after the origin overrides any remapped destination; the posted
		// destination load may still reset it to all destinations if the new origin does not serve
		// it.
		if (destinationAirport == null) {
			setDestinationPort(Airport.getAllDestinationsAirport());
		} else {
			setDestinationPort(destinationAirport);
		}

		// Start resets to TODAY, which setTravelStartDate labels "Today", and end resets to the
		// Anytime value.
		travelStartDate.setTimeInMillis(AddAlertCalendar.TODAY
				.getTimeInMillis());
		travelEndDate.setTimeInMillis(Long.MAX_VALUE);
		setTravelStartDate(travelStartDate);
		setTravelEndDate(travelEndDate);

		for (WheelView wv : priceWheels) {
			wv.setCurrentItem(0, false);
		}
	}

	/**
	 * Loads a saved alert into the form. The origin is selected without animation, and the
	 * destination is looked up for that origin; a null lookup puts the form into the loading state
	 * until verification runs.
	 */
	public void prepareForEdit(Alert alert) {
		isEditingExisting = true;

		Subscription subscription = alert.getSubscription();
		alertEditingId = subscription.id;
		mSelectedOrigin = null;
		mSelectedDestination = null;

		portSelected(manager.getOriginAirport(subscription.originIata),
				PortSelectionMode.ORIGIN_MODE, false);
		setDestinationPort(manager.getDestinationAirport(
				subscription.originIata, subscription.destinationIata));

		cabinOfService = Cabin.getCabin(subscription.cabinOfService);
		travelClassButton.setText(cabinOfService.label);

		travelStartDate.setTimeInMillis(subscription.travelStartDate);
		travelEndDate.setTimeInMillis(subscription.travelEndDate);
		setTravelStartDate(travelStartDate);
		setTravelEndDate(travelEndDate);

		// The price is split into decimal digits and right-aligned on the wheels.
		final String price = String.valueOf(subscription.maxPrice);

		final int[] digits = new int[price.length()];
		for (int i = 0; i < digits.length; i++) {
			digits[i] = Integer.parseInt(price.substring(i, i + 1));
		}

		// Example: maxPrice 450 gives digits [4,5,0], so wheels 4, 3 and 2 get 0, 5 and 4, and
		// wheels 1 and 0 get 0. With more than five digits, such as 123456, the leading extra
		// digit is dropped and the wheels read 2, 3, 4, 5, 6.
		for (int i = priceWheels.length - 1, j = digits.length - 1; i >= 0; i--, j--) {
			priceWheels[i].setCurrentItem(j >= 0 ? digits[j] : 0);
		}
	}

	/**
	 * Needs both ports set. OK is hidden while the destination is null, which keeps this from
	 * being reached in that state through the button.
	 */
	public Subscription createSubscriptionFromCurrent() {
		final Subscription.Builder builder = new Subscription.Builder(activity,
				mSelectedOrigin.getIataCode(), mSelectedOrigin.getName());
		builder.setDestination(mSelectedDestination.getIataCode(),
				mSelectedDestination.getName());
		builder.setCabinOfService(cabinOfService);
		builder.setPrice(getPrice());
		builder.setStartDate(travelStartDate.getTimeInMillis());
		builder.setEndDate(travelEndDate.getTimeInMillis());

		return builder.create();
	}

	/**
	 * Joins the wheel digits and strips leading zeros. Wheels 0,0,4,5,0 give "00450", then "450",
	 * then 450. All zeros strip to an empty string, which returns 0.
	 */
	private int getPrice() {
		String sPrice = "";
		for (final WheelView wv : priceWheels) {
			sPrice = sPrice + wv.getCurrentItem();
		}

		while (sPrice.startsWith("0") && sPrice.length() > 0) {
			sPrice = sPrice.substring(1);
		}

		return sPrice.length() != 0 ? Integer.parseInt(sPrice) : 0;
	}

	/**
	 * setOriginPort passes the origin's country here. The currency symbol view is rebuilt with the
	 * overlay background and swapped into its container, and the caption names the currency.
	 */
	private void updateCurrency(String iata) {
		final String symbol = Currency.getCurrencySymbol(iata);
		currencySymbolWheelView.setText(symbol);
		final View dollar = currencySymbolWheelView.getView();
		dollar.setBackgroundResource(R.drawable.alerts_price_wheel_gradient_overlay);
		currencySymbolContainer.removeAllViews();
		currencySymbolContainer.addView(dollar, FILL_PARAMS);

		final String fareCurrency = Currency.getCurrencyName(iata);
		farePriceCurrency.setText(String.format(FARE_PRICE_FORMAT,
				fareCurrency));
	}

	@SuppressWarnings("unused")
	private void logTouch(String from, MotionEvent ev) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			// Disabling both buttons first stops repeat taps from submitting again while a dialog
			// or the parent's handling is pending. Only the dialogs' OK handlers re-enable them
			// here.
			setButtonsEnabled(false);
			if (getPrice() == 0) {
				AlertDialog.Builder builder = Dialogs.createThemedDialogBuilder(
						activity, NO_PRICE_DIALOG_TITLE,
						NO_PRICE_DIALOG_MESSAGE);
				builder.setCancelable(false);
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface positiveDialog, int which) {
								setButtonsEnabled(true);
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				final Subscription subscription = createSubscriptionFromCurrent();
				// Accepts a subscription with no duplicate, or whose only match is the alert being
				// edited. For example, saving alert 7 unchanged finds alert 7 and still passes.
				final Alert duplicate = parent.isDuplicate(subscription);
				if (duplicate == null
						|| (duplicate.getSubscription().id == alertEditingId && isEditingExisting)) {
					if (isEditingExisting) {
						parent.onAlertEdited();
						// Clearing the id ends the edit, so a later duplicate check cannot match
						// it.
						alertEditingId = 0;
					} else {
						parent.onAlertCreated();
					}
				} else {
					AlertDialog.Builder builder = Dialogs.createThemedDialogBuilder(
							activity, DUPLICATE_DIALOG_TITLE,
							DUPLICATE_DIALOG_MESSAGE);
					builder.setCancelable(false);
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface positiveDialog, int which) {
									setButtonsEnabled(true);
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
			break;
		case R.id.cancel:
			// Nothing in this method re-enables the buttons after cancelling; setButtonsEnabled is
			// public for that.
			setButtonsEnabled(false);
			parent.onCancel();
			break;
		case R.id.travel_class_button:
			Log.i(TAG, "Travel Class Button Pressed");
			// Checking the radio for the current cabin also fires the change listener, so the
			// overlay opens with the check icon on the current choice.
			switch (cabinOfService) {
			case ALL:
				travelClassGroup.check(R.id.all);
				break;
			case PREMIUM_ECONOMY:
				travelClassGroup.check(R.id.premium_economy);
				break;
			case BUSINESS:
				travelClassGroup.check(R.id.business);
				break;
			case ECONOMY:
				travelClassGroup.check(R.id.economy);
				break;
			default:
				break;
			}
			openTravelClass();
			break;
		case R.id.start_date:
			// mode 0 selects the start date
			calendar.prepare(AddAlertCalendar.MODE_TRAVEL_START, travelEndDate,
					travelStartDate);
			openCalendar();
			break;
		case R.id.end_date:
			// mode 1 selects the end date
			calendar.prepare(
					AddAlertCalendar.MODE_TRAVEL_END,
					travelStartDate,
					travelEndDate.getTimeInMillis() == Long.MAX_VALUE ? travelStartDate
							: travelEndDate);
			openCalendar();
			break;
		}
	}

	/**
	 * Makes the delete button briefly focusable in touch mode, moves focus to it and back to the
	 * search field, then makes it unfocusable again. Focus ends on the search field and leaves the
	 * list. The destination version below does the same.
	 */
	public void resetOriginListFocus() {
		originSearchDelete.setFocusableInTouchMode(true);
		originSearchDelete.requestFocusFromTouch();
		originSearchText.requestFocus();

		originSearchDelete.requestFocusFromTouch();
		originSearchDelete.setFocusableInTouchMode(false);
		originSearchText.requestFocus();
	}

	public void resetDestinationListFocus() {
		destinationSearchDelete.setFocusableInTouchMode(true);
		destinationSearchDelete.requestFocusFromTouch();
		destinationSearchText.requestFocus();

		destinationSearchDelete.requestFocusFromTouch();
		destinationSearchDelete.setFocusableInTouchMode(false);
		destinationSearchText.requestFocus();
	}

	/**
	 * A null list means loading: the progress indicator shows and the "anywhere" label is hidden.
	 * Any list, even an empty one, shows the label.
	 */
	public void displayDestinations(
			List<? extends ServiceableLocation> destinations) {
		destinationList.displayPortData(destinations);
		loader.setVisibility(destinations == null ? View.VISIBLE : View.INVISIBLE);
		anywhere.setVisibility(destinations != null ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Stops any pending destination load so a result for an earlier origin does not follow a newer
	 * selection.
	 */
	private void cancelDestinationLoader() {
		if (destinationLoader != null) {
			destinationLoader.cancel(true);
			destinationLoader = null;
		}
	}

	@Override
	public void portSelected(ServiceableLocation port, PortSelectionMode mode) {
		portSelected(port, mode, true);
	}

	/**
	 * When the origin changes, the destination list is cleared and the selected destination is
	 * remapped to the new origin; a null remap enters the loading state. The list fetch is delayed
	 * until the slide finishes, which is 500 + 100 = 600 ms when animated and no delay otherwise.
	 * A cached list is verified at once; otherwise the loader callback verifies it.
	 */
	private void portSelected(ServiceableLocation port, PortSelectionMode mode,
			boolean animate) {
		boolean orginChanged = false;

		if (mode == PortSelectionMode.ORIGIN_MODE) {
			orginChanged = setOriginPort(port);
			if (orginChanged) {
				displayDestinations(null);
				if (mSelectedDestination != null) {
					setDestinationPort(manager.getDestinationAirport(
							port.getIataCode(), mSelectedDestination.getIataCode()));
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getDestinationList(mSelectedOrigin.getIataCode())) {
							verifyDestination();
						}
					}
				}, animate ? hideOrigins.getDuration() + 100 : 0);
			}
			if (animate) {
				animateOriginToMain();
			}
		}

		if (mode == PortSelectionMode.DESTINATION_MODE) {
			setDestinationPort(port);
			if (animate) {
				animateDestinationToMain();
			}
		}
	}

	/**
	 * Returns whether the origin changed. The origin must not be null because equals is called on
	 * it. The button text and currency are refreshed only on a change.
	 */
	private boolean setOriginPort(ServiceableLocation origin) {
		boolean changed = false;
		if (!origin.equals(mSelectedOrigin)) {
			changed = true;
			mSelectedOrigin = origin;
			originButton.setText(mSelectedOrigin.getName());
			updateCurrency(origin.getCountry());
		}
		return changed;
	}

	/**
	 * A null destination always counts as a change and enters the loading state; a non-null one
	 * re-enables OK.
	 */
	private boolean setDestinationPort(ServiceableLocation destination) {
		boolean changed = false;
		if (destination == null || !destination.equals(mSelectedDestination)) {
			changed = true;
			mSelectedDestination = destination;
			if (destination == null) {
				destinationLoadingView.setVisibility(View.VISIBLE);
				destinationButton.setText("");
				okButton.setVisibility(View.INVISIBLE);
			} else {
				destinationLoadingView.setVisibility(View.GONE);
				destinationButton.setText(mSelectedDestination.getName());
				okButton.setVisibility(View.VISIBLE);
			}
		}
		return changed;
	}

	/**
	 * Returns true when the list was cached and is already displayed. Otherwise it starts an
	 * AirportLoader for the origin's destination URL and returns false, and the result arrives
	 * through destinationLoaderListener.
	 */
	private boolean getDestinationList(String originIataCode) {
		boolean loaded = true;
		cancelDestinationLoader();
		if (manager.hasDestinationList(originIataCode)) {
			displayDestinations(manager.getDestinationList(originIataCode));
		} else {
			destinationLoader = new AirportLoader(destinationLoaderListener,
					manager, originIataCode);
			destinationLoader.execute(Airport.getDestinationListUrl(originIataCode));
			loaded = false;
		}
		return loaded;
	}

	/**
	 * Falls back to the all-destinations entry when there is no destination or the current origin
	 * does not serve it, and reports whether that reset happened.
	 */
	private boolean verifyDestination() {
		boolean reset = false;
		if (mSelectedDestination == null
				|| manager.getDestinationAirport(mSelectedOrigin.getIataCode(), mSelectedDestination.getIataCode()) == null) {
			setDestinationPort(Airport.getAllDestinationsAirport());
			reset = true;
		}
		return reset;
	}

	/**
	 * Consumes the event when either gesture detector reports it handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		try {
			if (mOriginsGestureDetector.onTouchEvent(event)
					|| mDestinationGestureDetector.onTouchEvent(event)) {
				handled = true;
			}
		} catch (NullPointerException e) {
			// the gesture detectors may not be set; the event is left unhandled
		}

		return handled;
	}

	/**
	 * Each slide runs for 500 ms and keeps its end position (fillAfter). Showing a list disables
	 * both port buttons, and hiding one re-enables them. The hide end handlers make the list
	 * invisible and clear its search text for the next opening.
	 */
	private void createAnimations() {
		hideOrigins = AnimationUtils.loadAnimation(activity,
				R.anim.animate_view_left_revert);
		hideOrigins
				.setInterpolator(new AccelerateDecelerateInterpolator());
		hideOrigins.setFillAfter(true);
		hideOrigins.setFillBefore(true);
		hideOrigins.setDuration(500);
		hideOrigins.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				main.bringToFront();
				origins.setVisibility(View.INVISIBLE);
				originSearchText.setText("");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				main.bringToFront();
				originButton.setEnabled(true);
				destinationButton.setEnabled(true);
			}
		});

		showOrigins = AnimationUtils.loadAnimation(activity,
				R.anim.animate_view_left);
		showOrigins
				.setInterpolator(new AccelerateDecelerateInterpolator());
		showOrigins.setFillAfter(true);
		showOrigins.setDuration(500);
		showOrigins.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				originButton.setEnabled(false);
				destinationButton.setEnabled(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				origins.bringToFront();
				resetOriginListFocus();
			}
		});

		hideDestinations = AnimationUtils.loadAnimation(activity,
				R.anim.animate_view_right_revert);
		hideDestinations
				.setInterpolator(new AccelerateDecelerateInterpolator());
		hideDestinations.setFillBefore(true);
		hideDestinations.setFillAfter(true);
		hideDestinations.setDuration(500);
		hideDestinations
				.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						main.bringToFront();
						originButton.setEnabled(true);
						destinationButton.setEnabled(true);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						main.bringToFront();
						destinations.setVisibility(View.INVISIBLE);
						destinationSearchText.setText("");
					}
				});

		showDestinations = AnimationUtils.loadAnimation(activity,
				R.anim.animate_view_right);
		showDestinations
				.setInterpolator(new AccelerateDecelerateInterpolator());
		showDestinations.setFillAfter(true);
		showDestinations.setDuration(500);
		showDestinations
				.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						originButton.setEnabled(false);
						destinationButton.setEnabled(false);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						destinations.bringToFront();
						resetDestinationListFocus();
					}
				});
		// One open and close pair is shared by the calendar and the travel-class overlay, with
		// this view as their listener.
		openCalendarAnim = AnimationUtils.loadAnimation(activity,
				R.anim.add_alert_open);
		openCalendarAnim.setAnimationListener(this);

		closeCalendarAnim = AnimationUtils.loadAnimation(activity,
				R.anim.add_alert_close);
		closeCalendarAnim.setAnimationListener(this);
	}

	/**
	 * The destinations panel stays visible under the main panel as it slides back.
	 * hideDestinations' end handler then hides it, and the soft keyboard is dismissed.
	 */
	private void animateDestinationToMain() {
		destinations.setVisibility(View.VISIBLE);
		origins.setVisibility(View.INVISIBLE);
		main.bringToFront();
		main.setAnimation(hideDestinations);
		main.startAnimation(hideDestinations);
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(destinationSearchText.getWindowToken(), 0);
	}

	private void animateOriginToMain() {
		destinations.setVisibility(View.INVISIBLE);
		origins.setVisibility(View.VISIBLE);
		main.bringToFront();
		main.setAnimation(hideOrigins);
		main.startAnimation(hideOrigins);
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(originSearchText.getWindowToken(), 0);
	}

	/**
	 * The target list is made visible beneath main before main slides away to reveal it.
	 */
	private void animateMainToDestination() {
		main.bringToFront();
		destinations.setVisibility(View.VISIBLE);
		origins.setVisibility(View.INVISIBLE);
		main.setAnimation(showDestinations);
		main.startAnimation(showDestinations);
	}

	private void animateMainToOrigin() {
		main.bringToFront();
		origins.setVisibility(View.VISIBLE);
		destinations.setVisibility(View.INVISIBLE);
		main.setAnimation(showOrigins);
		main.startAnimation(showOrigins);
	}

	private Animation openCalendarAnim;

	private Animation closeCalendarAnim;

	/**
	 * Retries every 1000 ms through the openCalendar runnable until the calendar reports it has
	 * loaded. Main is disabled while the overlay is open.
	 */
	private void openCalendar() {
		if (!calendar.loadFinished()) {
			handler.postDelayed(openCalendar, 1000);
		} else {
			calendar.setVisibility(View.VISIBLE);
			calendar.bringToFront();
			calendar.clearAnimation();
			main.setEnabled(false);
			calendar.startAnimation(openCalendarAnim);
		}
	}

	/**
	 * Clearing the current animation first lets a close run even during an open; onAnimationEnd
	 * hides the overlay.
	 */
	private void closeCalendar() {
		calendar.clearAnimation();
		calendar.startAnimation(closeCalendarAnim);
	}

	private void openTravelClass() {
		Log.i(TAG, "Opening Travel Class");
		travelClass.setVisibility(View.VISIBLE);
		travelClass.bringToFront();
		travelClass.clearAnimation();
		main.setEnabled(false);
		travelClass.startAnimation(openCalendarAnim);
	}

	private void closeTravelClass() {
		travelClass.clearAnimation();
		travelClass.startAnimation(closeCalendarAnim);
	}

	private final Runnable openCalendar = new Runnable() {
		@Override
		public void run() {
			openCalendar();
		}
	};

	/**
	 * Because the close animation is shared, its end hides both overlays and re-enables the main
	 * panel; the end of the open animation needs no action.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation.equals(closeCalendarAnim)) {
			calendar.setVisibility(View.INVISIBLE);
			travelClass.setVisibility(View.INVISIBLE);
			main.bringToFront();
			main.setEnabled(true);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onTravelDateSelected(Calendar date, int mode) {
		if (mode == AddAlertCalendar.MODE_TRAVEL_START) {
			setTravelStartDate(date);
		} else {
			setTravelEndDate(date);
		}
		closeCalendar();
	}

	/**
	 * A date at or before TODAY is labelled "Today" and leaves the end alone. A later date is
	 * formatted, and if it passes the end the end moves up to match; for example, choosing a start
	 * after the current end sets the end to that start.
	 */
	public void setTravelStartDate(Calendar date) {
		travelStartDate.setTimeInMillis(date.getTimeInMillis());
		if (date.getTimeInMillis() <= AddAlertCalendar.TODAY.getTimeInMillis()) {
			startDateButton.setText("Today");
		} else {
			startDateButton.setText(DATE_FORMAT.format(date.getTime()));
			if (travelStartDate.getTimeInMillis() > travelEndDate
					.getTimeInMillis()) {
				travelEndDate.setTimeInMillis(travelStartDate.getTimeInMillis());
				setTravelEndDate(travelEndDate);
			}
		}
	}

	public void setTravelEndDate(Calendar date) {
		travelEndDate.setTimeInMillis(date.getTimeInMillis());
		// Long.MAX_VALUE is the open-ended value; any other time is formatted as a date.
		if (date.getTimeInMillis() == Long.MAX_VALUE) {
			endDateButton.setText("Anytime");
		} else {
			endDateButton.setText(DATE_FORMAT.format(date.getTime()));
		}
	}

	/**
	 * After an async load, shows the now-cached list for whichever origin is selected at that
	 * moment, then falls back to all destinations if the current choice is not served.
	 */
	private AbstractFeedLoader.LoaderListener destinationLoaderListener = new AbstractFeedLoader.LoaderListener() {

		@Override
		public void onLoaded(List<?> result) {
			displayDestinations(manager.getDestinationList(mSelectedOrigin.getIataCode()));
			verifyDestination();
		}

		@Override
		public void onObsoleteApiError() {
		}
	};
}
