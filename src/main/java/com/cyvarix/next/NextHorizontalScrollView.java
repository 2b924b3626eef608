/*
 * Horizontal pager that holds its pages in one internal horizontal LinearLayout and snaps
 * scrolling to whole pages, each page as wide as the view's measured width. Flings,
 * release-snapping in the touch listener and trackball moves each update mActiveViewIndex and
 * smooth-scroll to index times width. Each then sends message 1, with arg1 set to the index and
 * arg2 to the view id, to the handler given by setHandler. mChildViewCount is counted by the add
 * and remove methods and decides whether swiping is possible. Only the attribute-set constructor
 * builds the wrapper, gesture detector and touch listener.
 */
package com.cyvarix.next;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class NextHorizontalScrollView extends HorizontalScrollView {
	
	private static final String TAG = NextHorizontalScrollView.class.getSimpleName();
	/**
	 * Toggles on each trackball move, so only every second move event is acted on.
	 */
	private static enum TrackballMoveEvent { TRACKBALL_MOVE_BEGAN, TRACKBALL_MOVE_ENDED };

	private int mId;
	private LinearLayout mInternalWrapper;
	private int mActiveViewIndex = 0;
	private GestureDetector mGestureDetector;
	/**
	 * A fling must cover more than 40 px horizontally and exceed 10 px per second of x-velocity.
	 */
	private int SWIPE_MIN_DISTANCE = 40;
	private int SWIPE_THRESHOLD_VELOCITY = 10;
	private int mChildViewCount=0;
	public Handler mMainHandler = null;
	private long mLastTrackballEventTime = 0;
	/**
	 * Minimum gap, in milliseconds of event time, between acted-on trackball moves.
	 */
	private int TRACKBALL_IGNORE_EVENT_TIME_INTERVAL = 200;
	private TrackballMoveEvent trackballMoveEvent = TrackballMoveEvent.TRACKBALL_MOVE_ENDED;
	
	private class MyGestureDetectorListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			int viewCount = mChildViewCount;

			boolean flingStatus = false;

			try {

				// With only one page there is nothing to fling to, so the fling is reported as not
				// handled.
				if ( viewCount > 1 ) {

					// e1 is the down event and e2 the current one. A finger moving left advances
					// one page, clamped at the last page, so on 3 pages index 2 stays 2.
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						// left swipe

						mActiveViewIndex = (mActiveViewIndex < mChildViewCount - 1 ? mActiveViewIndex + 1 : mChildViewCount - 1);
						// The scroll target is index times page width. For example, index 2 on a
						// 480 px wide view scrolls to x = 960.
						smoothScrollTo(mActiveViewIndex * getMeasuredWidth(), 0);
	
						// The message what is 1, arg1 is the new index and arg2 is this view's id.
						Message m = mMainHandler.obtainMessage(1, mActiveViewIndex, mId);
						mMainHandler.sendMessage(m);
						
						flingStatus = true;

					} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						// right swipe

						mActiveViewIndex = (mActiveViewIndex > 0 ? mActiveViewIndex - 1 : 0);
						smoothScrollTo(mActiveViewIndex * getMeasuredWidth(), 0);
	
						Message m = mMainHandler.obtainMessage(1, mActiveViewIndex, mId);
						mMainHandler.sendMessage(m);
						
						flingStatus = true;

					}

				}

			} catch (Exception e) {
			}
			
			return flingStatus;

		}

	}

	public NextHorizontalScrollView(Context context) {
		super(context);
	}

	public NextHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if(globals.ENABLE_LOGS)Log.e(TAG, "NextHorizontalScrollView ID: " + getId());

		// Fills the parent's width, because page positions are computed from this view's measured
		// width.
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		setFadingEdgeLength(0);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		// HorizontalScrollView takes a single direct child, so all pages go into this wrapper.
		mInternalWrapper = new LinearLayout(context);
		mInternalWrapper.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		mInternalWrapper.setOrientation(LinearLayout.HORIZONTAL);

		addView(mInternalWrapper);
		
		mChildViewCount = 0;

		mGestureDetector = new GestureDetector(new MyGestureDetectorListener());

		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(globals.ENABLE_LOGS)Log.e(TAG, "Entered onTouch");
				
				// With one page or none, every touch event reports the current index again and
				// returns false so normal handling continues. This path sends to mMainHandler
				// without a null check, so setHandler must run before the first touch.
				if (mChildViewCount > 1) {

					// A recognised fling takes priority. Otherwise, release or cancel snaps to the
					// nearest page.
					if (mGestureDetector.onTouchEvent(event)) {
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

						// snap to the nearest child view
						int scrollX = getScrollX();
						int featureWidth = getMeasuredWidth();
						// Adds half a width before integer division to round to the nearest page.
						// With a width of 480, scrollX 700 gives (700+240)/480 = 1, and scrollX
						// 730 gives 2.
						mActiveViewIndex = ((scrollX + (featureWidth / 2)) / featureWidth);
	
						int scrollTo = mActiveViewIndex * featureWidth;
						smoothScrollTo(scrollTo, 0);
	
						Message m = mMainHandler.obtainMessage(1, mActiveViewIndex, mId);
						mMainHandler.sendMessage(m);

						return true;
					} else {
						// Returning false lets the HorizontalScrollView's own drag scrolling
						// handle down and move events.
						return false;
					}
					
				} else {
					// Fire a message that the same view was selected
					Message m = mMainHandler.obtainMessage(1, mActiveViewIndex, mId);
					mMainHandler.sendMessage(m);
					
					return false;
				}

			}

		});

	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {

		boolean retVal = false;

		if (globals.ENABLE_LOGS) {
			Log.e("TRACKBALL", "event.getX() = " + event.getX());
		}

		// Only move events count. The first move arms the toggle, and the second one is evaluated.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			switch (trackballMoveEvent) {
				case TRACKBALL_MOVE_BEGAN:
					trackballMoveEvent = TrackballMoveEvent.TRACKBALL_MOVE_ENDED;
					
					long time = event.getEventTime();
					
					// Skips the move if fewer than 200 ms have passed since the last evaluated
					// move.
					if (time - mLastTrackballEventTime > TRACKBALL_IGNORE_EVENT_TIME_INTERVAL) {
	
						// Positive x moves forward and negative x moves back, each clamped to the
						// page range. A zero x changes nothing.
						if (event.getX() > 0) {
	
							mActiveViewIndex = (mActiveViewIndex < mChildViewCount - 1 ? mActiveViewIndex + 1 : mChildViewCount - 1);
							smoothScrollTo(mActiveViewIndex * getMeasuredWidth(), 0);
							if(globals.ENABLE_LOGS) Log.e(TAG, "trackball - send scroll +1");
		
							Message m = mMainHandler.obtainMessage(1, mActiveViewIndex, mId);
							mMainHandler.sendMessage(m);
						}
						if (event.getX() < 0) {
	
							mActiveViewIndex = (mActiveViewIndex > 0 ? mActiveViewIndex - 1 : 0);
							smoothScrollTo(mActiveViewIndex * getMeasuredWidth(), 0);
							if(globals.ENABLE_LOGS) Log.e(TAG, "trackball - send scroll -1");
		
							Message m = mMainHandler.obtainMessage(1, mActiveViewIndex, mId);
							mMainHandler.sendMessage(m);
						}
		
						
					}
					
					// Updated even when the interval check fails, so evaluated moves that keep
					// arriving under 200 ms apart never change the page.
					mLastTrackballEventTime = time;
					
					retVal = true;

					break;

				case TRACKBALL_MOVE_ENDED:
					trackballMoveEvent = TrackballMoveEvent.TRACKBALL_MOVE_BEGAN;
					
					retVal = true;
					
					break; 
			}
		}

		return retVal; 
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		// Keeps a copy of the id to send as arg2 in page messages.
		mId = id;
	}

	@Override
	public int getId() {
		return super.getId();
	}

	public void setHandler(Handler handler) {
		mMainHandler = handler;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Views added straight to the wrapper bypass this counter, and then swiping would not account
	 * for them.
	 */
	public void addNewView(View v) {
        mInternalWrapper.addView(v);
        mChildViewCount++;
	}
	
	public void removeAllTheViews() {
		mInternalWrapper.removeAllViews();
		mChildViewCount = 0;
	}

	public void addNewViewWithLayoutParams(View v, RelativeLayout.LayoutParams p) {
        mInternalWrapper.addView(v, p);
        mChildViewCount++;
	}

	public int getChildViewCount() {
		return mChildViewCount;
	}

	/**
	 * Clears only the counter. The views stay in the wrapper.
	 */
	public void resetChildViewCount() {
		mChildViewCount = 0;
	}

	public int getActiveViewIndex() {
		return mActiveViewIndex;
	}
	
	/**
	 * Sets the index without scrolling or messaging. The next fling or trackball step starts from
	 * it.
	 */
	public void setActiveViewIndex(int idx) {
		mActiveViewIndex = idx;
	}
	
}
