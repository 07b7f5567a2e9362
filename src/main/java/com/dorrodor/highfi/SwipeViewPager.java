package com.dorrodor.highfi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The main screen's pager. SwipeableFrameLayout turns its swiping off while a touch is inside it.
 */
public class SwipeViewPager extends ViewPager {
	private boolean swipe = true;

	public SwipeViewPager(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public void setSwipe(boolean swipe) {
		this.swipe = swipe;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
		return swipe && super.onInterceptTouchEvent(motionEvent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		return swipe && super.onTouchEvent(motionEvent);
	}
}
