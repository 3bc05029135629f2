/*
 * Draws one circle per adapter page and fills the one at currentPage. setViewPager registers the
 * view as the pager's listener and sets currentPage from the pager. After that only onPageSelected
 * moves currentPage, and it calls invalidate so onDraw repaints. Nothing is drawn until a pager
 * with an adapter is set, and the page count is read again on every draw.
 */
package com.branovik.android.splashid.circleindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of circles under a ViewPager, one per page: the current page's circle is filled, the
 * others are outlined.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	private int currentPage;
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Four dp in pixels: at density 2 the radius is 8 px and the outline about 2.7 px.
		radius = 4 * getResources().getDisplayMetrics().density;
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(radius / 3);
		strokePaint.setColor(Color.LTGRAY);
	}

	public void setViewPager(ViewPager view) {
		// Detaches from the previous pager so its page changes stop moving currentPage.
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = view;
		viewPager.addOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (radius * 2 + getPaddingTop() + getPaddingBottom() + 1);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null || viewPager.getAdapter() == null) {
			return;
		}
		int count = viewPager.getAdapter().getCount();
		float gap = radius * 3;
		// First centre, so the row sits mid-width (horizontal padding is ignored): width 300,
		// radius 8 and five pages give gap 24, left (300 - 96) / 2 = 102 and centres 102 to 198.
		float left = (getWidth() - gap * (count - 1)) / 2;
		float y = getPaddingTop() + radius;
		for (int i = 0; i < count; i++) {
			float x = left + i * gap;
			if (i == currentPage) {
				canvas.drawCircle(x, y, radius, fillPaint);
			}
			canvas.drawCircle(x, y, radius, strokePaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
