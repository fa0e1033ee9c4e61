/*
 * Adds drag-and-drop editing of the tab bar to a tab activity. Any content view is wrapped in a
 * container that holds an edit layer and an Edit/Finish button that toggles edit mode. In edit
 * mode, touches go to the edit layer, which calls this activity back as its listener. Pickup hides
 * the touched tab icon, dragging moves an empty placeholder, insertView, through the bar, and
 * dropping or consumption decides whether the icon is placed at the placeholder's slot. Hit tests
 * share one static Rect and one int array, which every call overwrites.
 */
package com.lannetia.android.ui.tabs;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telmebex.flightspecials.R;

public abstract class EditableFragmentTabActivity extends FragmentTabActivity implements EditableTabsEditLayer.TabsEditDragAndDropListener {
	
	private static final String TAG = EditableFragmentTabActivity.class.getSimpleName();
	
	
	private static final int DEFAULT_INSERT_VIEW_LAYOUT_RES_ID = R.layout.tab;
	protected static final int DEFAULT_MIN_TABS_IN_BAR = 4;
	protected EditableTabsEditLayer editLayer;
	protected ViewGroup insertView;
	protected boolean inEditMode = false;
	protected Button editButton;
	protected LinearLayout tabsLayout;

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		// The placeholder is a tab view emptied of children and given android.R.id.edit. Its
		// presence in the bar is then tested with findViewById(android.R.id.edit).
		insertView = (ViewGroup) getLayoutInflater().inflate(R.layout.tab, null);
		insertView.setId(android.R.id.edit);
		insertView.removeAllViews();
		tabsLayout = getTabsLayout();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflated and routed through the View overload, so both overloads end in the wrapping
		// container.
		View activityView = this.getLayoutInflater().inflate(layoutResID, null);
		setContentView(activityView);
	}

	@Override
	public void setContentView(View view) {
		ViewGroup newActivityContainer = (ViewGroup) this.getLayoutInflater().inflate(R.layout.editable_tab_activity_container, null);
		// Added at index 0, ahead of the container's own children.
		newActivityContainer.addView(view, 0);
		editLayer = (EditableTabsEditLayer) newActivityContainer.findViewById(R.id.edit_surface);
		setContentIsEditable(false);
		editButton = (Button) editLayer.findViewById(R.id.edit);
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isInEditMode()) {
					endEdit();
				} else {
					startEdit();
				}
				
				// The label is read after toggling, so it names the action the next click will
				// take.
				editButton.setText(isInEditMode()?"Finish":"Edit");
			}
		});
		
		super.setContentView(newActivityContainer);
	}

	@Override
	public void onEditStart() {
	}

	@Override
	public void onEditEnd() {
	}

	@Override
	public EditableTab onPickup(MotionEvent event) {
		// Returns the EditableTab whose icon is under the raw touch point and hides that icon. It
		// returns null if the bar isn't touched, no child is under the point, or the child's tag
		// maps to no editable tab.
		if (isViewTouched(tabsLayout, event)) {
			for (int i = 0; i < tabsLayout.getChildCount(); i++) {
				View eachChild = tabsLayout.getChildAt(i);
				if (isViewTouched(eachChild, event)) {

					Tab tab = tabs.get(eachChild.getTag());

					if (tab != null && EditableTab.class.isInstance(tab)) {
						eachChild.setVisibility(View.GONE);
						tabsLayout.postInvalidate();

						return (EditableTab) tab;
					}
				}
			}
		}
		
		return null;
	}

	@Override
	public void onDragged(MotionEvent event, EditableTab tab) {
		// The placeholder is shown only if the bar has room, or if the dragged icon is still one
		// of its children; a hidden icon still counts.
		if (tabsLayout.getChildCount() < getMaxTabs() || tabsLayout.indexOfChild(tab.getTabIcon()) != -1) {
				if (isViewTouched(tabsLayout, event)) {
	
					int insertPosition = getInsertPosition(event);
		
					if (insertPosition != -1) {
						if (tabsLayout.findViewById(android.R.id.edit) != null) {
							int currentInsertViewPosition = tabsLayout.indexOfChild(insertView);
							// Example: with the placeholder at index 1, insertPosition 3 moves it
							// to index 2, because removing it first shifts later children left.
							// insertPosition 0 moves it to 0, and 1 or 2 leave it where it is.
							if (insertPosition > (currentInsertViewPosition + 1)) {
								tabsLayout.removeView(insertView);
								tabsLayout.addView(insertView, insertPosition - 1);
							} else if (insertPosition < currentInsertViewPosition) {
								tabsLayout.removeView(insertView);
								tabsLayout.addView(insertView, insertPosition);
							}
						} else {
							tabsLayout.addView(insertView, insertPosition);
						}
		
						if (tabsLayout.findViewById(android.R.id.edit) != null) {
							LinearLayout.LayoutParams insertParams = (LinearLayout.LayoutParams) insertView.getLayoutParams();
							// A weight of 1 gives the placeholder a share of the bar's leftover
							// width.
							insertParams.weight = 1f;
							insertView.setLayoutParams(insertParams);
						}
					}
				}
				else 
				{
					// Dragging off the bar takes the placeholder away.
					if (tabsLayout.findViewById(android.R.id.edit) != null) {
						tabsLayout.removeView(insertView);
					}
				}
			}
		}

	@Override
	public boolean onDropped(MotionEvent event, EditableTab tab) {
		// A drop counts only when it lands over the bar while the placeholder is in it.
		return isViewTouched(tabsLayout, event) && tabsLayout.findViewById(android.R.id.edit) != null;
	}

	@Override
	public void onAllowConsume(boolean consume, EditableTab tab) {
		// Read before removal, so the icon takes the placeholder's slot. The value is -1 if the
		// placeholder isn't in the bar.
		int insertViewPosition = tabsLayout.indexOfChild(insertView);
		tabsLayout.removeView(insertView);
		if (consume) {
			View tabIcon = tab.getTabIcon();
			tabIcon.setVisibility(View.VISIBLE);
			addTabIconToBar(tabIcon, insertViewPosition);
		}
	}

	/**
	 * @return true if consume
	 */
	@Override
	public boolean onRequestConsumption(EditableTabsEditLayer.TabsEditDragAndDropListener tabsEditDragAndDropListener, EditableTab editableTab) {
		boolean consumed = false;
		// Accepted when the request comes from this same listener, or when the bar has more than 4
		// children. For example, with exactly 4 children a request from another listener is
		// rejected and the icon is made visible again.
		if (tabsEditDragAndDropListener == this || tabsLayout.getChildCount() > DEFAULT_MIN_TABS_IN_BAR) {
			removeTabIconFromBar(editableTab.getTabIcon());
			editableTab.getTabIcon().setVisibility(View.VISIBLE);
			consumed = true;
		}
		if(!consumed) onItemRejected(editableTab);
		return consumed;
	}
	
	@Override
	public void onItemRejected(EditableTab tab) {
		tab.getTabIcon().setVisibility(View.VISIBLE);		
	}

	public boolean onTouchEvent(MotionEvent event) {
		Log.i(TAG, "onTouchEvent");
		boolean consumeEvents = false;
		if (inEditMode) {
			// In edit mode every event is consumed and forwarded to the edit layer.
			editLayer.onTouchEvent(event);
			consumeEvents = true;
		} else {
			consumeEvents = super.onTouchEvent(event);
		}
		return consumeEvents;
	}
	
	
	protected void addTabIconToBar(View tabIcon, int position) {
		super.addTabIconToBar(tabIcon, position);
		tabsLayout.requestLayout();
		tabsLayout.invalidate();
	}
	
	protected void removeTabIconFromBar(View tabIcon) {
		super.removeTabIconFromBar(tabIcon);
	}
	
	public void setContentIsEditable(boolean editable) {
		if (editable) {
			editLayer.setVisibility(View.VISIBLE);
		} else {
			editLayer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns the index of the first visible child whose horizontal middle lies right of the
	 * touch. Otherwise it returns the slot after the last child, unless that child is a static
	 * tab, and -1 for an empty bar. Example: children at x 0, 100 and 200, each 100 wide; a touch
	 * at x=130 fails the middle at 50, passes the middle at 150, and gives 1.
	 */
	protected int getInsertPosition(MotionEvent event)
	{
		for (int i = 0; i < tabsLayout.getChildCount(); i++) {
			View eachChild = tabsLayout.getChildAt(i);
			
			if (visible(eachChild) && isBelowMidway(eachChild, event)) {
				return i;
			}
			
			if (i == tabsLayout.getChildCount() - 1) {
				// The placeholder has no tab; it is never static.
				Tab tab = tabs.get(eachChild.getTag());
				if (tab == null || !tab.isStaticTab()) {
					return i + 1;
				}
			}
		}
		
		return -1;
	}

		public static boolean visible(View v) {
			return v.getVisibility() == View.VISIBLE;
		}
	
	private static final Rect sViewRect = new Rect();
	private static final int[] sViewLoc = new int[2];
	
	public static boolean isViewTouched(View view, MotionEvent event) {
		boolean touched = false;
		
		if(view != null && view.getVisibility() == View.VISIBLE)
		{
			view.getLocationOnScreen(sViewLoc);
			
			// Built in screen coordinates so it can be compared with the event's raw coordinates.
			sViewRect.set(sViewLoc[0], sViewLoc[1], sViewLoc[0] + view.getWidth(), sViewLoc[1] + view.getHeight());
	
			touched = sViewRect.contains((int) event.getRawX(), (int) event.getRawY());
		}
		
		return touched;
	}

	public static boolean isBelowMidway(View view, MotionEvent event) {
		boolean touched = false;
		
		if(view != null && view.getVisibility() == View.VISIBLE)
		{
			view.getLocationOnScreen(sViewLoc);
			// Only the horizontal axis is tested, in screen coordinates like the location. Example:
			// a view at x=100 with width 80 gives true for x below 140.
			touched = (event.getRawX() < (sViewLoc[0] + view.getWidth()/2));
		}
		
		return touched;
	}

	protected boolean isInEditMode() {
		return inEditMode;
	}

	protected void startEdit() {
		// Runs first, so this activity is the edit layer's only listener before editing turns on.
		onPrepareForEdit();
		this.inEditMode = true;
		editLayer.setEditOn(inEditMode);
		editLayer.bringToFront();
	}

	protected void onPrepareForEdit() {
		editLayer.removeAllListeners();
		editLayer.addListener(this);
	}

	protected void endEdit() {
		this.inEditMode = false;
		editLayer.setEditOn(inEditMode);
	}
	
	protected boolean canAddTab() {
		return getTabCount(true) < getMaxTabs();
	}

	protected boolean canRemoveTab() {
		return getTabCount(true) > getMinTabs();
	}

	protected int getMinTabs() {
		return DEFAULT_MIN_TABS_IN_BAR;
	}

}
