package com.dorrodor.highfi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Lets touches inside it stop the main screen's pager from swiping. It only toggles the pager and
 * leaves interception to FrameLayout; outside MainActivity it does nothing.
 */
public class SwipeableFrameLayout extends FrameLayout {
	public SwipeableFrameLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent motionEvent) {
		// A touch that nothing in here takes brings no release, so swiping is allowed again at once.
		boolean handled = super.dispatchTouchEvent(motionEvent);
		if (!handled && motionEvent.getAction() == MotionEvent.ACTION_DOWN && getContext() instanceof MainActivity) {
			((MainActivity) getContext()).getViewPager().setSwipe(true);
		}
		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
		try {
			// Block pager swiping while a touch is down or moving, allow it again on release or cancel
			int action = motionEvent.getAction();
			if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
				if (getContext() instanceof MainActivity) {
					((MainActivity) getContext()).getViewPager().setSwipe(false);
				}
			} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && (getContext() instanceof MainActivity)) {
				((MainActivity) getContext()).getViewPager().setSwipe(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onInterceptTouchEvent(motionEvent);
	}
}
