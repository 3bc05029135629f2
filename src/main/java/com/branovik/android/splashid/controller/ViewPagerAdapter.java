/*
 * Supplies the five pages of an introductory pager, each inflated from the same layout and filled
 * with its own icon, title and description. A light typeface is loaded from assets once and
 * applied to both texts on every page. Each page view is itself the key object returned by
 * instantiateItem, which isViewFromObject compares by identity and destroyItem removes from the
 * pager.
 */
package com.branovik.android.splashid.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.splashidandroid.R;

public class ViewPagerAdapter extends PagerAdapter {
	
	Context context;
	/**
	 * Holds the most recently inflated page; each instantiateItem call overwrites it.
	 */
	View currentView = null;
	Typeface typeface = null;
	
	public ViewPagerAdapter(Context ctx){
		context = ctx;
		// Loaded once here so every page shares one Typeface instead of reading the asset per
		// page.
		typeface = Typeface.createFromAsset(context.getAssets(),"OpenSans-Light.ttf");
	}

	/**
	 * The key object is the page view itself, so it can be removed from the pager directly.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View)object);
	}

	@Override
	public int getCount() {
		// Must match the cases in instantiateItem; positions 0 to 4 each have a page.
		return 5;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		// The inflater comes from the container's context, while strings and the font come from
		// the stored context.
		LayoutInflater inflator = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		switch (position) {
		// Every case follows the same steps and differs only in icon and string resources, so
		// adding a page means a new case and a larger count.
		case 0:
			// Inflated without a parent and attached to the pager at the end of the case, so the
			// view returned is already in the container.
			currentView = inflator.inflate(R.layout.view_pager_screen_one, null);
			((ImageView)currentView.findViewById(R.id.get_started_icon)).setImageResource(R.drawable.ic_transparent_logo);
			((TextView)currentView.findViewById(R.id.tv_text_one)).setTypeface(typeface);
			((TextView)currentView.findViewById(R.id.tv_text_one)).setText(context.getString(R.string.get_started_title1));
			((TextView)currentView.findViewById(R.id.tv_text_two)).setTypeface(typeface);
			((TextView)currentView.findViewById(R.id.tv_text_two)).setText(context.getString(R.string.get_started_desc1));
			((ViewPager) container).addView(currentView, 0);
			break;
			
		case 1:
			currentView = inflator.inflate(R.layout.view_pager_screen_one, null);
			((ImageView)currentView.findViewById(R.id.get_started_icon)).setImageResource(R.drawable.ic_protect_identity);
			((TextView)currentView.findViewById(R.id.tv_text_one)).setTypeface(typeface);
			((TextView)currentView.findViewById(R.id.tv_text_one)).setText(context.getString(R.string.get_started_title2));
			((TextView)currentView.findViewById(R.id.tv_text_two)).setTypeface(typeface);
			((TextView)currentView.findViewById(R.id.tv_text_two)).setText(context.getString(R.string.get_started_desc2));
			((ViewPager) container).addView(currentView, 0);
			break;
			
		case 2:
			currentView = inflator.inflate(R.layout.view_pager_screen_one, null);
			((ImageView)currentView.findViewById(R.id.get_started_icon)).setImageResource(R.drawable.ic_access_anywhere);
			((TextView)currentView.findViewById(R.id.tv_text_one)).setTypeface(typeface);
			((TextView)currentView.findViewById(R.id.tv_text_one)).setText(context.getString(R.string.get_started_title3));
			((TextView)currentView.findViewById(R.id.tv_text_two)).setTypeface(typeface);
			((TextView)currentView.findViewById(R.id.tv_text_two)).setText(context.getString(R.string.get_started_desc3));
			((ViewPager) container).addView(currentView, 0);
			break;
			
		case 3:
			currentView = inflator.inflate(R.layout.view_pager_screen_one, null);
			((ImageView)currentView.findViewById(R.id.get_started_icon)).setImageResource(R.drawable.ic_sync_options);
			((TextView)currentView.findViewById(R.id.tv_text_one)).setTypeface(typeface);
			((TextView)currentView.findViewById(R.id.tv_text_one)).setText(context.getString(R.string.get_started_title4));
			((TextView)currentView.findViewById(R.id.tv_text_two)).setTypeface(typeface);
			((TextView)currentView.findViewById(R.id.tv_text_two)).setText(context.getString(R.string.get_started_desc4));
			((ViewPager) container).addView(currentView, 0);
			break;
			
		case 4:
			currentView = inflator.inflate(R.layout.view_pager_screen_one, null);
			((ImageView)currentView.findViewById(R.id.get_started_icon)).setImageResource(R.drawable.ic_automatic_backup);
			((TextView)currentView.findViewById(R.id.tv_text_one)).setTypeface(typeface);
			((TextView)currentView.findViewById(R.id.tv_text_one)).setText(context.getString(R.string.get_started_title5));
			((TextView)currentView.findViewById(R.id.tv_text_two)).setTypeface(typeface);
			((TextView)currentView.findViewById(R.id.tv_text_two)).setText(context.getString(R.string.get_started_desc5));
			((ViewPager) container).addView(currentView, 0);
			break;

		default:
			break;
		}
		return currentView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity match works because instantiateItem returns the page view itself as the key.
		return view == (View)object;
	}

	@Override
	public Parcelable saveState() {
		// No adapter state is saved, so pages are rebuilt from their positions after a restore.
		return null;
	}
}
