/*
 * Shows the user's price alerts as a list inside a pager tab, lets them create, edit or delete
 * alerts in a sliding add-alert panel, and turns a server-side happy hour push subscription on and
 * off with a switch. onCreate wraps each stored subscription in an Alert held in items, and
 * AlertsAdapter binds those items to rows. Clicks, long clicks, the action buttons and the adapter
 * share the editing state kept in isEditing and editPosition. The AddAlertView panel is built in
 * onViewCreated, attached to the holding FrameLayout when opened, and detached when its close
 * animation ends. Happy hour changes run SubscribeHappyHour or UnSubscribeHappyHour off the UI
 * thread; these send an HTTPS POST or DELETE with basic auth and keep the server's ID, the on/off
 * status and the user's notification consent in default shared preferences.
 */
package com.fenretra.android.flightspecials;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenretra.android.flightspecials.VirginSpecialsPagerActivity.OnPageSelectedListener;
import com.fenretra.android.flightspecials.feed.Specifications.SubscriptionSpecs;
import com.fenretra.android.flightspecials.managedobjects.Alert;
import com.fenretra.android.flightspecials.managedobjects.ServiceableLocation;
import com.fenretra.android.flightspecials.subscriptions.Subscription;
import com.fenretra.android.flightspecials.subscriptions.SubscriptionManager;
import com.fenretra.android.flightspecials.ui.CustomSwitch;
import com.fenretra.android.flightspecials.util.Currency;
import com.fenretra.android.flightspecials.util.UserPreferences;
import com.telmebex.flightspecials.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * This class is used to set listener for list view an it provide list view adapter to display
 * list of newly created price alerts
 * 
 */
public class AlertsTabContent extends VirginSpecialsAbsTabContent implements OnClickListener,
		OnTouchListener, AnimationListener, OnPageSelectedListener {
	private static final String TAG = AlertsTabContent.class.getSimpleName();

	private static final boolean DEBUG = false;
	/**
	 * One shared params instance, used each time the panel is added, so that it fills the holding
	 * FrameLayout.
	 */
	private static final FrameLayout.LayoutParams FILL_PARAMS =
			new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
			);
	/**
	 * Default-preferences key for whether the happy hour subscription is on; onCreate reads it and
	 * saveHappyHourAlertStatus writes it.
	 */
	public static final String HAPPY_HOUR_ALERTS_PREFS_KEY = "happy_hour_alerts";
	/**
	 * Default-preferences key for the subscription ID the server returns; an absent value and an
	 * empty string both mean there is no subscription.
	 */
	public static final String HAPPY_HOUR_ALERTS_ID = "happy_hour_alerts_ID";
	/**
	 * Default-preferences key for the push notification consent answer; false covers both "never
	 * asked" and "refused".
	 */
	public static final String USER_PERMISSION_NOTIFICATION_CONCENT = "user_permission_notification";
	public static final boolean DEBUG_GCM_REG_ID_CHANGE = false;
	public static final String HAPPY_HOUR_STATUS = "happy_hour_status";

	private ListView listView;
	private AlertsAdapter adapter;
	private ArrayList<Alert> items;

	private View add;
	private View changeGcmAddr;
	private View delete;
	private View cancel;
	private int editingBackgroundColor;
	private int editingTextColor;
	private int mainTextColor;
	private int secondaryTextColor;
	private int priceTextColor;

	private Animation openAddAlertAnim;
	private Animation closeAddAlertAnim;
	private AddAlertView addAlertView;
	private SubscriptionManager subscriptionManager;
	/**
	 * Index into items of the row being edited, or -1 after onFinishEditMode; item clicks and long
	 * clicks set it, and delete, edit and the adapter read it.
	 */
	private int editPosition;
	/**
	 * True while the long-click edit mode shows delete and cancel in place of add; the adapter
	 * gives only the row at editPosition the editing theme.
	 */
	private boolean isEditing;
	public CustomSwitch happyHourToggleSwitch;
	public SharedPreferences happyHourSharedPreferences;

	/**
	 * Cached copies of the two happy hour preferences; saveHappyHourIDPreference also updates the
	 * ID from the background tasks' threads.
	 */
	private boolean happyHourAlertsActive;
	private String happyHourSubscriptionID;

	private Handler handler = new Handler();

	private boolean addAlertViewAdded = false;
	/**
	 * When true, the end of the close animation also calls the activity's onBackPressed;
	 * onAlertCreated and onAlertEdited clear it first, so only a cancelled panel navigates back.
	 */
	private boolean launchedFromSpecials = false;

	/**
	 * Stops the pager from paging while a finger is on a row switch, so a sideways drag moves the
	 * switch and not the page; returning false leaves the touch for the switch to handle.
	 */
	private OnTouchListener switchOnTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					activity.disablePaging();
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					activity.enablePaging();
					break;
				}
			}
			return false;
		}
	};

	/**
	 * Holds a happy hour on/off flag, read at construction from the same preference key the
	 * fragment uses; check changes are only logged.
	 */
	public static class HappyHourAlert implements CompoundButton.OnCheckedChangeListener {
		private static final String ALERT_TIME = "Every Weekday at 4pm AEST";
		private static final String DESCRIPTION = "happy hour now on";

		public static final String PREFS_KEY = HAPPY_HOUR_ALERTS_PREFS_KEY;
		private static final String TAG = HappyHourAlert.class.getSimpleName();

		private Context context;

		private UserPreferences prefs;
		public boolean active;

		public HappyHourAlert(Context context, UserPreferences prefs) {
			// Keeps the application context rather than the one passed in, so this object holds no
			// Activity.
			this.context = context.getApplicationContext();
			this.prefs = prefs;

			this.active = prefs.getBoolean(PREFS_KEY, false);
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Log.i(TAG, "onCheckChanged: " + isChecked);

		}

	}


	/**
	 * Registers for page events, reads the cached happy hour state, loads the panel animations and
	 * row colours, and builds items from the stored subscriptions, one Alert per subscription, in
	 * the order they are returned.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity.addPageListener(this);
		subscriptionManager = SubscriptionManager.getSubscriptionManager(activity);
		happyHourSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

		if (happyHourSharedPreferences != null) {
			happyHourAlertsActive = happyHourSharedPreferences
					.getBoolean(HAPPY_HOUR_ALERTS_PREFS_KEY, false);
			happyHourSubscriptionID = happyHourSharedPreferences
					.getString(HAPPY_HOUR_ALERTS_ID, null);
		}

		Resources res = getResources();
		openAddAlertAnim = AnimationUtils.loadAnimation(activity, R.anim.add_alert_open);
		// Both animations report to this fragment, and onAnimationEnd tells them apart by
		// identity: the open one enables the panel's buttons and the close one hides and detaches
		// the panel.
		openAddAlertAnim.setAnimationListener(this);

		closeAddAlertAnim = AnimationUtils.loadAnimation(activity, R.anim.add_alert_close);
		closeAddAlertAnim.setAnimationListener(this);

		mainTextColor = res.getColor(R.color.text_list_item_main);
		secondaryTextColor = res.getColor(R.color.text_list_item_secondary);
		priceTextColor = res.getColor(R.color.text_price);
		editingBackgroundColor = res.getColor(R.color.alert_editing_background);
		// Rows in editing state use white text on editingBackgroundColor; applyEditingTheme
		// switches between these colours and the normal ones.
		editingTextColor = Color.WHITE;

		items = new ArrayList<Alert>();
		List<Subscription> subscriptions = manager.getSubscriptions(false);

		for (Subscription subscription : subscriptions) {
			items.add(new Alert(subscriptionManager, subscription));
		}
	}

	/**
	 * Returns true when the panel is visible, which tells the caller the press was used. The
	 * panel's own onBackPressed gets the first chance, and the panel closes only if it declines
	 * and no animation is still running, so a press during the slide is used but ignored.
	 */
	@Override
	public boolean onBackPressed() {
		boolean isAddAlertViewOpen = false;
		if (addAlertView != null && addAlertView.getVisibility() == View.VISIBLE) {
			isAddAlertViewOpen = true;
			if (!addAlertView.onBackPressed()) {
				if (addAlertView.getAnimation() == null
						|| addAlertView.getAnimation().hasEnded()) {
					onCancel();
				}
			}
		}
		return isAddAlertViewOpen;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		subscriptionManager = null;
	}

	public void notifyLoadFinished() {
		// Puts the panel at index 0, behind the list content; openAddAlertView later brings it to
		// the front because it already has a parent.
		super.loadFinished();

		getHoldingContainer().addView(addAlertView, 0, FILL_PARAMS);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated layout is wrapped in a FrameLayout so the panel can be stacked over it in
		// the same container, which getHoldingContainer returns.
		addAlertViewAdded = false;
		FrameLayout holdingContainer = new FrameLayout(inflater.getContext());

		View content = inflater.inflate(R.layout.alert_view, container, false);

		add = content.findViewById(R.id.add);
		delete = content.findViewById(R.id.delete);
		cancel = content.findViewById(R.id.cancel);

		happyHourToggleSwitch = (CustomSwitch) content.findViewById(R.id.happy_hour_toggle_switch);
		// The layout may lack the switch, so all happy hour wiring is skipped when it is absent.
		if (happyHourToggleSwitch != null) {
			happyHourToggleSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// When offline, isConnected shows a toast and nothing else happens; the switch
					// keeps the position the user gave it.
					if (isConnected()) {

						if (isChecked) {
							if (getNotificationPermissionConcent(activity)) {
								// The ID is read again from preferences, and a POST is sent only
								// when none is stored. An empty string counts as none because that
								// is what a successful DELETE stores.
								happyHourSubscriptionID = getHappyHourSubscriptionID();
								if (happyHourSubscriptionID == null
										|| (happyHourSubscriptionID != null && happyHourSubscriptionID
										.isEmpty())) {
									new SubscribeHappyHour().execute();
								}
							} else {
								// Off until consent: the dialog's OK checks it, which runs this again.
								buttonView.setOnCheckedChangeListener(null);
								buttonView.setChecked(false);
								buttonView.setOnCheckedChangeListener(this);
								askNotificationConsentForHappyHour(happyHourToggleSwitch,
										getActivity());
							}

						} else {
							// Every uncheck while online sends a DELETE, whether or not an ID is
							// stored.
							new UnSubscribeHappyHour().execute();
						}
					}
				}
			});

			// Restoring the saved state goes through the listener above, so it also runs the
			// connectivity and consent checks and can show the offline toast.
			if (happyHourAlertsActive) {
				happyHourToggleSwitch.setChecked(true);
			}
		}

		// This must come after add, delete and cancel are looked up, because it enables all three.
		setButtonsEnabled(true);

		adapter = new AlertsAdapter();

		listView = (ListView)content.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		// A long click enters edit mode on that row, showing delete and cancel; returning true
		// keeps a plain click from following it.
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i(TAG, "Position: " + position);

				onBeginEditMode(view, position);
				return true;
			}
		});
		// A plain click opens the panel to edit the row without entering edit mode; editPosition
		// is set first because onStartEditingAlert reads it.
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editPosition = position;
				applyEditingTheme(view, true);
				onStartEditingAlert();

			}
		});

		listView.setDivider(null);
		listView.setDividerHeight(0);
		holdingContainer.addView(content,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		return holdingContainer;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The panel is created here, invisible and not attached; openAddAlertView attaches it when
		// it is first opened.
		super.onViewCreated(view, savedInstanceState);

		addAlertView = new AddAlertView(activity, this);
		addAlertView.setVisibility(View.INVISIBLE);
		add.setOnClickListener(this);
		delete.setOnClickListener(this);
		cancel.setOnClickListener(this);
		setLoadingFinished();

		// Because consent stays false after "Don't Allow", the dialog comes back each time the
		// view is created until the user accepts.
		if (!getNotificationPermissionConcent(activity)) {
			askNotificationConsentForHappyHour(happyHourToggleSwitch, activity);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.cancel: {
				onFinishEditMode();
				break;
			}
			case R.id.add: {
				onStartCreatingAlert();
				break;
			}
			case R.id.delete: {
				// A value of -1 means no row is selected, so the press only leaves edit mode.
				// Otherwise the Alert is removed from items, told to delete itself, and a sync is
				// requested for the next launch.
				if (editPosition != -1) {
					items.remove(editPosition).delete();
					subscriptionManager.setSyncOnNextLaunch(true);
				}

				onFinishEditMode();
				adapter.notifyDataSetChanged();
				break;
			}
			case R.id.edit: {
				onStartEditingAlert();
				break;
			}
		}
	}

	private ViewGroup getHoldingContainer() {
		// The root view is the FrameLayout built in onCreateView, so this is valid only while the
		// view exists.
		return ((ViewGroup)getView());
	}

	private void onBeginEditMode(View view, int position) {
		// A long click on a second row first ends the current edit, which rebinds the list and
		// clears the old row's highlight.
		if (isEditing) {
			onFinishEditMode();
		}

		isEditing = true;
		add.setVisibility(View.INVISIBLE);
		cancel.setVisibility(View.VISIBLE);
		delete.setVisibility(View.VISIBLE);
		applyEditingTheme(view, true);
		editPosition = position;
	}

	private void onFinishEditMode() {
		isEditing = false;
		add.setVisibility(View.VISIBLE);
		cancel.setVisibility(View.INVISIBLE);
		delete.setVisibility(View.INVISIBLE);

		// Rebinding the rows with isEditing false gives every row the normal theme again.
		adapter.notifyDataSetChanged();
		editPosition = -1;
	}

	private void setButtonsEnabled(boolean enabled) {
		add.setEnabled(enabled);
		cancel.setEnabled(enabled);
		delete.setEnabled(enabled);
	}

	/**
	 * Needs a view whose tag is the ViewHolder set by getView; a null view is ignored. The holder
	 * does not keep the cabin, so its colour is restored by matching the shown label against each
	 * Cabin's label. When no label matches, for example on a row whose cabin label is hidden, the
	 * colour is left as it is.
	 */
	private void applyEditingTheme(View view, boolean editing) {
		if (view != null) {
			ViewHolder holder = (ViewHolder)view.getTag();
			if (!editing) {
				view.setBackgroundResource(R.drawable.specials_header_background);
				holder.toggleSwitch.setVisibility(View.VISIBLE);
				holder.description.setTextColor(mainTextColor);
				holder.under.setTextColor(secondaryTextColor);
				holder.dollar.setTextColor(priceTextColor);
				holder.price.setTextColor(priceTextColor);
				holder.currency.setTextColor(priceTextColor);
				holder.time.setTextColor(secondaryTextColor);

				String cabinLabel = holder.cabin.getText().toString();

				for (Subscription.Cabin c : Subscription.Cabin.values()) {
					if (c.label.equals(cabinLabel)) {
						holder.cabin.setTextColor(c.color);
						break;
					}
				}
			} else {
				view.setBackgroundColor(editingBackgroundColor);
				holder.toggleSwitch.setVisibility(View.INVISIBLE);
				holder.description.setTextColor(editingTextColor);
				holder.under.setTextColor(editingTextColor);
				holder.dollar.setTextColor(editingTextColor);
				holder.price.setTextColor(editingTextColor);
				holder.currency.setTextColor(editingTextColor);
				holder.time.setTextColor(editingTextColor);
				holder.cabin.setTextColor(editingTextColor);
			}
		}
	}

	public void onCancel() {
		onFinishEditMode();
		closeAddAlertView();
	}

	public void onAlertCreated() {
		// Builds the subscription from the panel and saves it, then appends the new Alert at the
		// end of the list and asks for a sync on the next launch.
		Subscription added = addAlertView.createSubscriptionFromCurrent();
		subscriptionManager.saveSubscription(added);
		launchedFromSpecials = false;
		closeAddAlertView();
		items.add(new Alert(subscriptionManager, added).create());
		adapter.notifyDataSetChanged();

		subscriptionManager.setSyncOnNextLaunch(true);
	}

	public void onAlertEdited() {
		launchedFromSpecials = false;
		closeAddAlertView();

		// Guards against editPosition being -1 or past the end, since the list can change while
		// the panel is open.
		if (editPosition >= 0 && editPosition < items.size()) {
			Subscription edited = addAlertView.createSubscriptionFromCurrent();
			Subscription original = items.get(editPosition).getSubscription();

			// When nothing changed, nothing is saved. Otherwise the edited copy keeps the
			// original's enabled, deleted and created values, the old Alert is deleted, and the
			// new one goes in at the same index so the row keeps its place.
			if (!edited.equals(original)) {
				edited.enabled = original.enabled;
				edited.deleted = original.deleted;
				edited.created = original.created;

				items.remove(editPosition).delete();
				subscriptionManager.saveSubscription(edited);
				items.add(editPosition, new Alert(subscriptionManager, edited).create());
				adapter.notifyDataSetChanged();

				subscriptionManager.setSyncOnNextLaunch(true);
			}
		}

		// Runs whether or not anything was saved, so edit mode always ends and editPosition
		// returns to -1.
		onFinishEditMode();
	}

	private void onStartEditingAlert() {
		// The panel's buttons stay disabled until the open animation ends and onAnimationEnd
		// enables them. This path requires editPosition to be a valid index into items.
		addAlertView.setButtonsEnabled(false);
		addAlertView.prepareForEdit(items.get(editPosition));
		openAddAlertView();
	}

	private void onStartCreatingAlert() {
		addAlertView.setButtonsEnabled(false);
		addAlertView.prepareToAddNew();
		openAddAlertView();
	}

	public void onStartCreatingAlert(ServiceableLocation origin, ServiceableLocation destination) {
		addAlertView.setButtonsEnabled(false);
		// Same as creating a new alert, except the panel starts with the given origin and
		// destination filled in.
		addAlertView.prepareToAddNew(origin, destination);
		openAddAlertView();
	}

	public void launchedFromSpecials(boolean from) {
		launchedFromSpecials = from;
	}

	private void openAddAlertView() {
		// Paging and the tab's own buttons are disabled while the panel is open; closeAddAlertView
		// turns them back on.
		activity.disablePaging();
		setButtonsEnabled(false);

		if (addAlertView.getParent() != null) {
			addAlertView.bringToFront();
		} else {
			getHoldingContainer().addView(addAlertView, FILL_PARAMS);
		}

		addAlertView.setVisibility(View.VISIBLE);
		// Clearing the animation first cancels a close animation that may still be running before
		// the open one starts.
		addAlertView.clearAnimation();
		addAlertView.startAnimation(openAddAlertAnim);
	}

	private void closeAddAlertView() {
		// Hiding and detaching the panel wait until the close animation ends, so it stays visible
		// while it slides out.
		activity.enablePaging();
		setButtonsEnabled(true);
		addAlertView.clearAnimation();
		addAlertView.startAnimation(closeAddAlertAnim);
	}

	/**
	 * Returns the first Alert whose subscription equals the given one, found by a linear scan over
	 * items, or null when there is none.
	 */
	public Alert isDuplicate(Subscription subscription) {
		Alert duplicate = null;
		for (Alert alert : items) {
			if (alert.getSubscription().equals(subscription)) {
				duplicate = alert;
				break;
			}
		}
		return duplicate;
	}

	@Override
	public void onAnimationEnd(Animation animation) {

		// A finished close animation hides and detaches the panel, and goes back if the panel was
		// opened from specials. A finished open animation makes the panel's buttons usable.
		if (animation.equals(closeAddAlertAnim)) {
			addAlertView.setVisibility(View.INVISIBLE);
			getHoldingContainer().removeView(addAlertView);

			if (launchedFromSpecials) {
				activity.onBackPressed();
				launchedFromSpecials = false;
			}
		} else if (animation.equals(openAddAlertAnim)) {
			addAlertView.setButtonsEnabled(true);
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onPageIdled(int position) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	private class AlertsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// IDs are simply positions, so a row's ID changes when an earlier row is deleted.
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				// A new row is inflated with no parent, and its views are looked up once and
				// stored in the tag for reuse.
				view = LayoutInflater.from(activity).inflate(R.layout.alert_list_item, null);
				holder = new ViewHolder();
				holder.toggleSwitch = (CustomSwitch)view.findViewById(R.id.toggle_switch);
				holder.toggleSwitch.setOnTouchListener(switchOnTouchListener);
				holder.description = (TextView)view.findViewById(R.id.description);
				holder.price = (TextView)view.findViewById(R.id.price);
				holder.time = (TextView)view.findViewById(R.id.time);
				holder.under = (TextView)view.findViewById(R.id.under);
				holder.dollar = (TextView)view.findViewById(R.id.dollar);
				holder.currency = (TextView)view.findViewById(R.id.currency);
				holder.cabin = (TextView)view.findViewById(R.id.travel_class);
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();

				Alert alert;
				// A recycled row still points to its previous Alert, so that Alert is unlinked
				// from the switch and the listener is cleared before the row is bound to a new
				// one.
				if (holder.toggleSwitch.getTag() != null) {
					alert = (Alert)holder.toggleSwitch.getTag();
					alert.removeButtonRelation(holder.toggleSwitch);
					holder.toggleSwitch.setTag(null);
				}

				holder.toggleSwitch.setOnCheckedChangeListener(null);
			}

			// Every bind sets the theme, because a recycled row may still carry the editing
			// colours of the row it last showed.
			applyEditingTheme(view, isEditing && position == editPosition);

			Alert alert = items.get(position);

			Subscription.Cabin cabin = Subscription.Cabin.getCabin(alert.getSubscription().cabinOfService);

			alert.setButtonRelation(holder.toggleSwitch);
			holder.toggleSwitch.setTag(alert);
			// The checked state is set while no listener is attached, and the Alert becomes the
			// listener only afterwards, so binding a row never counts as a user toggle.
			holder.toggleSwitch.setChecked(alert.isActive());
			// The switch is disabled while its Alert is processing, so it cannot be toggled again
			// before that finishes.
			holder.toggleSwitch.setEnabled(!alert.isProcessing());
			holder.toggleSwitch.setOnCheckedChangeListener(alert);
			holder.description.setText(alert.getDescription());
			holder.price.setText(alert.getPrice());
			holder.time.setText(alert.getDate());

			// The ALL cabin shows no label; every other cabin shows its own label and colour.
			if (cabin == Subscription.Cabin.ALL) {
				holder.cabin.setVisibility(View.GONE);
			} else {
				holder.cabin.setVisibility(View.VISIBLE);
				holder.cabin.setText(cabin.label);
				holder.cabin.setTextColor(cabin.color);
			}

			String countryOfOrigin = manager.getCountryOfOrigin(alert.getSubscription().originIata);

			// When the origin's country is unknown, the row falls back to the dollar sign and the
			// AUD code.
			if (countryOfOrigin == null) {
				holder.dollar.setText("$");
				holder.currency.setText("AUD");
			} else {
				holder.dollar.setText(Currency.getCurrencySymbol(countryOfOrigin));
				holder.currency.setText(Currency.getCurrencyShortCode(countryOfOrigin));
			}

			return view;
		}
	}

	private static class ViewHolder {
		public CustomSwitch toggleSwitch;
		public TextView description;
		public TextView price;
		public TextView time;
		public TextView under;
		public TextView dollar;
		public TextView currency;
		public TextView cabin;
	}

	/**
	 * The result is null on success and a message otherwise. Success is judged only by
	 * createHappyHourSubscription having stored an ID, because that method catches its own
	 * exceptions.
	 */
	private class SubscribeHappyHour extends AsyncTask<String, Void, String> {
		public SubscribeHappyHour() {

		}

		@Override
		protected String doInBackground(String... params) {
			// This message is also returned when an exception escapes, which counts as a failure.
			String result = "Unable to retrieve web page. URL may be invalid.";
			try {
				String urlStr = SubscriptionSpecs.getHappyHourBaseUrl(getDeviceRegID());
				Log.i(TAG, "URL : " + urlStr);

				createHappyHourSubscription(urlStr, SubscriptionSpecs.USERNAME,
						SubscriptionSpecs.PASSWORD);
				if (happyHourSubscriptionID == null || happyHourSubscriptionID.isEmpty()) {
					Log.i(TAG, "Error in creating Happy hour subcription");
					result = "error";
				} else {
					result = null;
				}

			} catch (Exception e) {

			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread. Unchecking after a failure goes through the switch listener,
			// which starts an UnSubscribeHappyHour when online.
			if (result == null) {
				saveHappyHourAlertStatus(true);
			} else {
				happyHourToggleSwitch.setChecked(false);
			}
		}
	}

	private class UnSubscribeHappyHour extends AsyncTask<String, Void, String> {
		public UnSubscribeHappyHour() {

		}

		@Override
		protected String doInBackground(String... params) {
			String result = "Unable to retrieve web page. URL may be invalid.";
			try {
				// The URL is the base URL followed by "/" and the subscription ID, taken from the
				// cached field first and otherwise from preferences.
				String urlStr =
						SubscriptionSpecs.getHappyHourBaseUrl(getDeviceRegID()) + "/"
								+ ((happyHourSubscriptionID != null)
								? happyHourSubscriptionID
								: getHappyHourSubscriptionID());
				Log.i(TAG, "URL : " + urlStr);

				deleteHappyHourSubscription(urlStr, SubscriptionSpecs.USERNAME,
						SubscriptionSpecs.PASSWORD);
				// deleteHappyHourSubscription catches its own exceptions; success is judged only
				// by whether it cleared the stored ID.
				if (happyHourSubscriptionID == null || happyHourSubscriptionID.isEmpty()) {
					result = null;
				}
			} catch (Exception e) {

			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// After a failure nothing changes: the switch stays off and the saved status keeps its
			// old value.
			if (result == null) {
				saveHappyHourAlertStatus(false);
			}
		}
	}

	/**
	 * Shows the offline toast itself, so callers only need to check the result.
	 */
	public boolean isConnected() {
		boolean isConnected = false;
		ConnectivityManager connMgr =
				(ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			isConnected = true;
		} else {
			Toast.makeText(activity, "No Network Connection avilable", Toast.LENGTH_SHORT).show();
		}
		return isConnected;
	}

	public void createHappyHourSubscription(String HttpUrl, String username, String password) {
		// Runs on a background thread, since it is called from doInBackground. Only a 200 response
		// is read, and its JSON body's "id" is stored; other status codes, and any exception, are
		// only logged and leave the stored ID unchanged.
		try {
			HttpsURLConnection connection = null;
			URL page = new URL(HttpUrl);
			connection = (HttpsURLConnection)page.openConnection();
			SSLContext sc = SSLContext.getInstance("TLS");
			// Passing null key and trust managers makes SSLContext use the platform defaults.
			sc.init(null, null, new java.security.SecureRandom());
			connection.setSSLSocketFactory(sc.getSocketFactory());

			String userpass = username + ":" + password;
			// The credentials are encoded as "username:password" in Base64 with NO_WRAP, so no
			// line break ends up in the header value.
			String basicAuth =
					"Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
			connection.setRequestProperty("Authorization", basicAuth);

			// The POST sends no body and carries only the auth header.
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.connect();

			Log.i(TAG, "Response Code : " + connection.getResponseCode());
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String responseString;
				responseString = convertStreamToString(connection.getInputStream());
				Log.i(TAG, "Response : " + responseString);
				if (responseString != null) {
					JSONObject obj = new JSONObject(responseString);
					if (obj.has("id")) {
						// Save ID in local shared preferences so the happy hour
						// subscription can be deleted later
						saveHappyHourIDPreference(obj.getString("id"));
					}
				}

			}

		} catch (Exception e) {
			Log.d("InputStream", e.getLocalizedMessage());
		}

	}

	public void deleteHappyHourSubscription(String HttpUrl, String username, String password) {
		// Also runs on a background thread. The response code is logged but not checked: for an
		// error status getInputStream throws, so the ID-clearing step is skipped and the exception
		// is only logged.
		try {
			HttpsURLConnection connection = null;
			URL page = new URL(HttpUrl);
			connection = (HttpsURLConnection)page.openConnection();
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new java.security.SecureRandom());
			connection.setSSLSocketFactory(sc.getSocketFactory());

			String userpass = username + ":" + password;
			String basicAuth =
					"Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
			connection.setRequestProperty("Authorization", basicAuth);

			connection.setRequestMethod("DELETE");
			connection.setDoInput(true);
			connection.connect();

			Log.i(TAG, "Response Code : " + connection.getResponseCode());

			String responseString;
			responseString = convertStreamToString(connection.getInputStream());
			Log.i(TAG, "Response : " + responseString);
			// The stored ID is cleared only once the DELETE has succeeded, so a failed one can be
			// sent again. An empty ID counts as "no subscription" when the switch is turned on.
			saveHappyHourIDPreference("");

		} catch (Exception e) {
			Log.d("InputStream", e.getLocalizedMessage());
		}

	}

	/**
	 * Lines are joined with no separator, so line breaks are dropped, and an empty body gives "".
	 * The reader uses the default charset, and the stream is closed before the result is returned.
	 */
	private static String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line = null;
		String stringResult = "";
		while ((line = reader.readLine()) != null) {
			stringResult += line;
		}
		is.close();
		return stringResult;
	}

	/**
	 * commit writes the value straight away. The cached field changes only when preferences are
	 * available, which keeps the field and the stored value in step.
	 */
	private void saveHappyHourAlertStatus(boolean isHappyHourActive) {
		if (happyHourSharedPreferences != null) {
			SharedPreferences.Editor editor = happyHourSharedPreferences.edit();
			editor.putBoolean(HAPPY_HOUR_ALERTS_PREFS_KEY, isHappyHourActive);
			editor.commit();
			happyHourAlertsActive = isHappyHourActive;
		}
	}

	/**
	 * Reads preferences directly rather than the cached field.
	 */
	public boolean getHappyHourAlertStatus() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		return prefs.getBoolean(HAPPY_HOUR_ALERTS_PREFS_KEY, false);
	}

	private void saveHappyHourIDPreference(String subscriptionId) {
		// A null ID is ignored, but an empty string is stored; that is how a successful DELETE
		// marks that there is no subscription. The field is updated after the commit, and the
		// tasks read it to judge success.
		if (happyHourSharedPreferences != null && subscriptionId != null) {
			try {
				SharedPreferences.Editor editor = happyHourSharedPreferences.edit();
				editor.putString(HAPPY_HOUR_ALERTS_ID, subscriptionId);
				editor.commit();
				happyHourSubscriptionID = subscriptionId;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public String getHappyHourSubscriptionID() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Returns null when no ID has ever been saved.
		return prefs.getString(HAPPY_HOUR_ALERTS_ID, null);
	}

	private String getDeviceRegID() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Returns null when the key is absent; the value is used to build the happy hour URL.
		return prefs.getString("DEVICE_REG_ID_KEY", null);

	}

	public static Boolean getNotificationPermissionConcent(Context cxt) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(cxt);
		// Returns false both when the user has never been asked and when they refused.
		return sharedPref.getBoolean(USER_PERMISSION_NOTIFICATION_CONCENT, false);
	}

	public static void setNotificationPermissionConcent(Context cxt, Boolean answer) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(cxt);

		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean(USER_PERMISSION_NOTIFICATION_CONCENT, answer);
			editor.commit();
		}
	}

	private void askNotificationConsentForHappyHour(final CustomSwitch happyHouSwitch,
			final Activity activity) {
		// The worker thread only posts the dialog back to the UI thread, so the dialog shows after
		// the current UI callback returns instead of inside it.
		Thread jobThread = new Thread(new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showNotificationConsentDialog(happyHouSwitch, activity);
					}
				});

			}
		});
		jobThread.start(); // start this thread

	}

	private void askNotificationConsentBeforeAddAlert(final Activity activity) {
		Thread jobThread = new Thread(new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(activity)
								.setTitle("Southern Wings Airlines would like to send you push notifications")
								.setMessage(
										"Notifications may include alerts, sounds and icon badges. You can update your notification preferences in Settings")
								.setCancelable(false)
								.setPositiveButton("Don't Allow", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										setNotificationPermissionConcent(activity, false);
									}
								})
								.setNegativeButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										setNotificationPermissionConcent(activity, true);
										onStartCreatingAlert();
									}
								})
								.setIcon(android.R.drawable.ic_dialog_alert).show();
					}
				});

			}
		});
		jobThread.start(); // start this thread

	}

	/********* Asks for push notification consent and updates the happy hour switch *********/
	public static void showNotificationConsentDialog(final CustomSwitch happyHouSwitch,
			final Activity activity) {
		// custom dialog
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater =
				(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.flight_specials_alert_dialog, null);
		// Touching outside does not close the dialog, but the back key can still cancel it, which
		// stores no answer and leaves the switch as it is.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(dialogView);
		((TextView)dialogView.findViewById(R.id.alert_title_textview))
				.setText("Southern Wings Airlines would like to send you push notifications");
		((TextView)dialogView.findViewById(R.id.dialog_message_textview))
				.setText("Notifications may include alerts, sounds and icon badges. You can update your notification preferences in the My Alert section of the App.");

		Button positiveBtn = (Button)dialogView.findViewById(R.id.positive_button);
		positiveBtn.setText("OK");
		positiveBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Consent is stored before the switch is checked, so the switch listener finds it
				// and can go on to subscribe.
				setNotificationPermissionConcent(activity, true);
				happyHouSwitch.setChecked(true);
				dialog.dismiss();
			}
		});

		Button negativeBtn = (Button)dialogView.findViewById(R.id.negative_button);
		negativeBtn.setText("Don't Allow");
		negativeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unchecking a switch that is already off does nothing, so refusing while it is
				// off only stores the refusal.
				setNotificationPermissionConcent(activity, false);
				dialog.dismiss();
				happyHouSwitch.setChecked(false);
			}
		});
		dialog.show();
	}

}
