/*
 * Overlay layout that, while edit mode is on, takes every touch and turns it into a drag-and-drop
 * exchange among registered listeners. A down event asks listeners in order to pick up an item,
 * and the first to return one becomes its owner, with its edit-state drawable drawn at the finger.
 * Move events go to all listeners. Up, cancel or outside events offer the item to listeners until
 * one claims it, then ask the owner whether to give it up, or tell the owner it was rejected. Drag
 * state is cleared after each release.
 */
package com.lannetia.android.ui.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class EditableTabsEditLayer extends LinearLayout {
	
	private static final String TAG = EditableTabsEditLayer.class.getSimpleName();

	/**
	 * When false, onTouchEvent returns false and sends nothing to listeners.
	 */
	private boolean inEditMode = false;
	/**
	 * Set only when a listener returned an item on pickup; the dragged and dropped broadcasts run
	 * only while it is true.
	 */
	private boolean isDragging = false;
	private Drawable itemDrawable;
	/**
	 * Last touch position in this view's coordinates, reused across events and set to null on
	 * release.
	 */
	private Point touchPoint;
	private ArrayList<TabsEditDragAndDropListener> listeners;
	/**
	 * Listener that supplied itemHeld; it answers consumption requests and hears about rejections.
	 */
	private TabsEditDragAndDropListener itemOwner;
	private EditableTab itemHeld;
	
	/**
	 * onPickup returns null to decline a touch, onDropped returns true to claim the item, and the
	 * owner's onRequestConsumption answer is handed to the claimer's onAllowConsume.
	 */
	public interface TabsEditDragAndDropListener {
		EditableTab onPickup(MotionEvent e);
		void onDragged(MotionEvent e, EditableTab item);
		boolean onDropped(MotionEvent e, EditableTab item);
		void onAllowConsume(boolean consume, EditableTab item);
		boolean onRequestConsumption(TabsEditDragAndDropListener listener, EditableTab item);
		void onItemRejected(EditableTab item);
		void onEditStart();
		void onEditEnd();
	}
	
	public EditableTabsEditLayer(Context context) {
		super(context);
	}
	
	public EditableTabsEditLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.i(TAG, "onDraw");
		if (itemDrawable != null && touchPoint != null) {
	        // The drawable sits above and left of the touch point: a 40x30 drawable at touch (100,
	        // 80) gets bounds (60, 50, 100, 80).
	        itemDrawable.setBounds(touchPoint.x - itemDrawable.getIntrinsicWidth(), touchPoint.y - itemDrawable.getIntrinsicHeight(), touchPoint.x, touchPoint.y);
	        itemDrawable.draw(canvas);
	    }
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawing after super.dispatchDraw puts the dragged image on top of the child views.
		super.dispatchDraw(canvas);
		Log.i(TAG, "dispatchDraw");
		if (itemDrawable != null && touchPoint != null) {
	        itemDrawable.setBounds(touchPoint.x - itemDrawable.getIntrinsicWidth(), touchPoint.y - itemDrawable.getIntrinsicHeight(), touchPoint.x, touchPoint.y);
	        itemDrawable.draw(canvas);
	    }
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent e) {
		boolean consumed = false;
		
		if (inEditMode) {
			// The point is updated before dispatch so the redraw uses the current finger position.
			setTouchPoint((int)e.getX(), (int)e.getY());
			
	    	switch(e.getActionMasked()) {
	    		case MotionEvent.ACTION_UP:
	    		case MotionEvent.ACTION_CANCEL:
	    		case MotionEvent.ACTION_OUTSIDE:
	    			// This must run before the fields are cleared, since it reads itemHeld and
	    			// itemOwner.
	    			broadcastOnDropped(e);
	    			isDragging = false;
	    			itemOwner = null;
	    			itemHeld = null;
	    			itemDrawable = null;
	    			touchPoint = null;
	    			break;
	    		case MotionEvent.ACTION_DOWN:
	    			broadcastOnPickup(e);
	    			break;
	    		case MotionEvent.ACTION_MOVE:
	    			broadcastOnDragged(e);
	    			break;
	    	}
	    	// Redrawn on every event so the image follows the finger and disappears after release.
	    	invalidate();
			// Returning true in edit mode keeps the rest of the gesture coming to this view.
			consumed = true;
		}
		return consumed;
	}
	
	private void setTouchPoint(int x, int y) {
		if (touchPoint == null) {
			touchPoint = new Point();
		}
		touchPoint.set(x, y);
	}
	
	protected void broadcastOnPickup(MotionEvent e) {
		if (listeners != null) {
			for(TabsEditDragAndDropListener listener : listeners) {
				Log.i(TAG, "broadcastOnPickup to : " + listener.getClass().getSimpleName());
				// Listeners are asked in registration order, and the first non-null result wins.
				// If every listener returns null, itemHeld stays null and no drag starts.
				itemHeld = listener.onPickup(e);
				if (itemHeld != null) {
					Log.i(TAG, "itemDrawable listener is NOT Null");
					isDragging = true;
					itemOwner = listener;
					itemDrawable = itemHeld.getEditStateDrawable();
					
					invalidate();
					break;
				}
				else {
					Log.i(TAG, "itemDrawable listener is NULL");
				}
			}
		}
	}
	protected void broadcastOnDragged(MotionEvent e) {
		if (listeners != null && isDragging) {
			for(TabsEditDragAndDropListener listener : listeners) {
				// Every listener gets each move, the owner included.
				listener.onDragged(e, itemHeld);
			}
		}
	}
	protected void broadcastOnDropped(MotionEvent e) {
		if (listeners != null && isDragging) {
			for(TabsEditDragAndDropListener listener : listeners) {
				// The first listener to claim the drop gets the owner's verdict, and later
				// listeners are not asked. The claimer may be the owner itself.
				if (listener.onDropped(e, itemHeld)) {
					listener.onAllowConsume(itemOwner.onRequestConsumption(listener, itemHeld), itemHeld);
					return;
				}
			}
			itemOwner.onItemRejected(itemHeld);
		}
	}
	
	public void addListener(TabsEditDragAndDropListener listener) {
		if (listeners == null) {
			Log.i(TAG, "AddListener New ArrayList");
			listeners = new ArrayList<TabsEditDragAndDropListener>();
		}
		Log.i(TAG, "AddListener");
		// Duplicates are not checked, so a listener added twice gets each broadcast twice.
		listeners.add(listener);
	}
	
	public void removeListener(TabsEditDragAndDropListener listener){
		if (listeners != null) {
			Log.i(TAG, "removeListener");
			listeners.remove(listener);
		}
	}
	
	public void removeAllListeners(){
		if (listeners != null) {
			Log.i(TAG, "removeAllListeners");
			listeners.clear();
			// Nulling the list lets addListener build a new one on its next call.
			listeners = null;
		}
	}
	
	public boolean isDragging() {
		return isDragging;
	}
	
	public void setEditOn(boolean on) {
		// Listeners are told on every call, even when the value does not change.
		inEditMode = on;
		if (listeners != null) {
			for (TabsEditDragAndDropListener listener : listeners) {
				if (on) {
					listener.onEditStart();
				}
				else {
					listener.onEditEnd();
				}
			}
		}
	}
}
