/*
 * Feeds a spinner with two joined sections: a category list and, when showSmartViews is set, a
 * smart-view list after it. The constructor or setValues puts a header row at the front of each
 * list unless one is already there. A position below categories.size() indexes the category list,
 * and anything above it is shifted down by that size into the smart-view list. getView draws the
 * closed spinner as a bare TextView, getDropDownView inflates a row layout for the open list, and
 * isEnabled keeps header rows unselectable.
 */
package com.branovik.android.splashid.controller;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovik.android.splashid.entities.SplashIDCategory;
import com.branovik.android.splashid.entities.SplashIDSmartView;
import com.splashidandroid.R;

import java.util.ArrayList;

public class NewCategoriesAdapter extends BaseAdapter
{
	/**
	 * Category entries with a "YOUR CATEGORIES" header at index 0; this is the caller's own list,
	 * so the inserted header appears in it too.
	 */
	ArrayList categories = null;
	/**
	 * Smart-view entries with a "SMART VIEWS" header at index 0, counted and drawn only when
	 * showSmartViews is true.
	 */
	ArrayList smartViews = null;
	LayoutInflater inflater = null;
	Context context =null;
	
	boolean showSmartViews = false;
	
	/**
	 * Both lists must hold at least one entry, since get(0) is read before any header is added.
	 * The header test makes a second pass over the same list add nothing, rather than a duplicate
	 * header.
	 */
	public  NewCategoriesAdapter(ArrayList<SplashIDCategory> g, ArrayList<SplashIDSmartView> v , Context context, boolean showSmartViews)
	{
		categories= g;
		if(!((g.get(0).getName().contains("YOUR CATEGORIES")) && (g.get(0).getUid().equals(""))))
		{
			SplashIDCategory g1 = new SplashIDCategory();
			g1.setDisplayTxt("YOUR CATEGORIES");
			g1.setName("YOUR CATEGORIES");
			g1.setUid("");
			g1.isHeader = true;
			categories.add(0,g1);
		}
		smartViews = v;
		if(!v.get(0).getName().equals("SMART VIEWS"))
		{
			SplashIDSmartView s1 = new SplashIDSmartView();
			s1.setName("SMART VIEWS");
			s1.isHeader = true;
			smartViews.add(0,s1);
		}
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.showSmartViews = showSmartViews;
	}
	
	/**
	 * Returning false makes the list ask isEnabled for each row, which is how header rows become
	 * unselectable.
	 */
	@Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }
    
	/**
	 * Example: with 4 category rows, position 5 maps to smart-view index 1, the first smart view
	 * after its header.
	 */
	@Override
    public boolean isEnabled(int position)
    {
		if(position < categories.size())	
			return !((SplashIDCategory)categories.get(position)).isHeader;
		else
		{
			position = position - categories.size();
	        return !((SplashIDSmartView)smartViews.get(position)).isHeader;
		}
    }

	
	/**
	 * With 4 categories and 3 smart views this gives 7 rows, or 4 when smart views are hidden.
	 */
	public int getCount() 
	{
		return categories.size()+(showSmartViews?smartViews.size():0);
	}

	/**
	 * Returns the position boxed as an Integer, not the list entry.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * With smart views hidden, getCount stops at the last category, so only category text is set
	 * here. With them shown, the same offset mapping as isEnabled picks the list.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) 
		{
			convertView = new TextView(context);
		}
		
		if(!showSmartViews)
		{
			if(position < categories.size())
			{
				String categoryName =((SplashIDCategory)categories.get(position)).getDisplayTxt();
				if(categoryName != null)
				{
					// Drop the trailing "(...)" part of the display text
					int index = ((SplashIDCategory)categories.get(position)).getDisplayTxt().indexOf("(");
					
					// Example: the display text "Work (12)" gives index 5, so "Work " is shown
					// with its trailing space.
					if(index != -1)
					{
						categoryName = categoryName.substring(0,index);
					}
					
					((TextView) convertView).setText(categoryName);
					((TextView) convertView).setGravity(Gravity.CENTER_VERTICAL);
				}
			}
		}
		else
		{
			if(position < categories.size())
			{
				((TextView) convertView).setText(((SplashIDCategory)categories.get(position)).getDisplayTxt());
				((TextView) convertView).setGravity(Gravity.CENTER_HORIZONTAL);
			}
			else
			{
				position = position - categories.size();
				((TextView) convertView).setText(((SplashIDSmartView)smartViews.get(position)).getName());
				((TextView) convertView).setGravity(Gravity.CENTER_HORIZONTAL);
			}
			
		}
	
		// Styling is reapplied on every call because a recycled view may carry state from another
		// position.
		convertView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_SP,  16);
		((TextView) convertView).setSingleLine(true);
		((TextView) convertView).setEllipsize(TruncateAt.END);
		convertView.setPadding(10, 0, 10, 0);
		return convertView;
	}

	/**
	 * Replaces only the category list, skipping the header check done by setValues, so the list
	 * passed here is shown as given.
	 */
	public void setCategories(ArrayList<SplashIDCategory> g)
	{
		categories= g;
	}
	
	/**
	 * Same header insertion as the constructor; showSmartViews keeps its current value.
	 */
	public void setValues(ArrayList<SplashIDCategory> g, ArrayList<SplashIDSmartView> v)
	{
		categories= g;
		if(!((g.get(0).getName().contains("YOUR CATEGORIES")) && (g.get(0).getUid().equals(""))))
		{
			SplashIDCategory g1 = new SplashIDCategory();
			g1.setDisplayTxt("YOUR CATEGORIES");
			g1.setName("YOUR CATEGORIES");
			g1.setUid("");
			g1.isHeader = true;
			categories.add(0,g1);
		}
		smartViews = v;
		if(!v.get(0).getName().equals("SMART VIEWS"))
		{
			SplashIDSmartView s1 = new SplashIDSmartView();
			s1.setName("SMART VIEWS");
			s1.isHeader = true;
			smartViews.add(0,s1);
		}
	}

	/**
	 * Every branch sets the visibility of both icon and divider, because a recycled row may have
	 * been a header or a smart view before.
	 */
	@Override
	public View getDropDownView(int position, View convertView,	ViewGroup parent) 
	{
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.category_list_item, null);
		}
		
		TextView textView = (TextView)convertView.findViewById(R.id.tv_category_name);;
		ImageView iv = (ImageView)convertView.findViewById(R.id.iv_category_image);
		View dw = (View)convertView.findViewById(R.id.view_divider);
		View other = (View)convertView.findViewById(R.id.ll_inner_layout);
		
		if(!showSmartViews)
		{
		
			if(position < categories.size())
			{
				// Headers get the header colour at 14sp and no icon; other categories get the
				// fixed personal icon at 16sp.
				if(((SplashIDCategory)categories.get(position)).isHeader)
				{
					dw.setVisibility(View.GONE);
					iv.setVisibility(View.GONE);
					textView.setTextColor(context.getResources().getColor(R.color.header_color));
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					textView.setText(((SplashIDCategory)categories.get(position)).getDisplayTxt());
				}
				else
				{
			
					String categoryName =((SplashIDCategory)categories.get(position)).getDisplayTxt();
					
					int idx = ((SplashIDCategory)categories.get(position)).getDisplayTxt().indexOf("(");
					if(idx != -1)
						categoryName = categoryName.substring(0,idx);
				
					textView.setText(categoryName);
					
					dw.setVisibility(View.GONE);
					iv.setVisibility(View.VISIBLE);
					iv.setImageResource(R.drawable.ic_personal);
					textView.setTextColor(context.getResources().getColor(R.color.dashboard_pwd_text));
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				}
			}
		}
		else
		{
			if(position < categories.size())
			{
				if(((SplashIDCategory)categories.get(position)).isHeader)
				{
					dw.setVisibility(View.GONE);
					iv.setVisibility(View.GONE);
					textView.setTextColor(context.getResources().getColor(R.color.header_color));
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				}
				else
				{
					dw.setVisibility(View.GONE);
					iv.setVisibility(View.VISIBLE);
					iv.setImageResource(R.drawable.ic_personal);
					textView.setTextColor(context.getResources().getColor(R.color.dashboard_pwd_text));
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				}
				textView.setText(((SplashIDCategory)categories.get(position)).getDisplayTxt());
			}
			else
			{
				// This uses the same offset as isEnabled. The smart-view header is the only row
				// that shows the divider, and each other smart view supplies its own icon.
				position = position - categories.size();
				if(((SplashIDSmartView)smartViews.get(position)).isHeader)
				{
					iv.setVisibility(View.GONE);
					dw.setVisibility(View.VISIBLE);
					textView.setTextColor(context.getResources().getColor(R.color.header_color));
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				}
				else
				{
					dw.setVisibility(View.GONE);
					iv.setVisibility(View.VISIBLE);
					iv.setImageResource(((SplashIDSmartView)smartViews.get(position)).getIconId());
					textView.setTextColor(context.getResources().getColor(R.color.dashboard_pwd_text));
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				}
				textView.setText(((SplashIDSmartView)smartViews.get(position)).getName());
			}
		}
		convertView.setBackgroundColor(context.getResources().getColor(R.color.spinner_bg_color));
		textView.setGravity(Gravity.LEFT);
		textView.setSingleLine(true);
		textView.setEllipsize(TruncateAt.END);
		other.setPadding(10, 10, 10, 10);
		return convertView;
	}
	
	@Override
	public boolean hasStableIds() 
	{
		return false;
	}

	@Override
	public boolean isEmpty() 
	{
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) 
	{
		
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) 
	{
		
	}

	@Override
	public int getViewTypeCount() 
	{
		return 1;
	}

	@Override
	public int getItemViewType(int position) 
	{
		return 0;
	}
}
