/*
 * A ViewPager whose swipe paging can be switched off: while isEnabled is false, both touch hooks
 * return false, so the pager neither intercepts nor handles gestures.
 */
package com.branovik.android.splashid.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
	/**
	 * Static, so one flag covers every instance; setting it false freezes all these pagers until
	 * it is reset.
	 */
	public static boolean isEnabled = true;
	
	public CustomViewPager(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (isEnabled) return super.onInterceptTouchEvent(event);
		return false;
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled) return super.onTouchEvent(event);
		return false;
	}

}
