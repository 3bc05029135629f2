/*
 * Stand-in for AChartEngine's XYSeriesRenderer (no registry here serves it): how the stand-in
 * GraphicalView draws one series.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer {
	private int color = Color.BLUE;
	/**
	 * Null by default, unlike AChartEngine's PointStyle.POINT, so points go unmarked.
	 */
	private PointStyle pointStyle;
	private boolean fillPoints;
	private float lineWidth = 1f;
	private boolean displayChartValues;
	private float chartValuesTextSize = 10f;
	private final List<FillOutsideLine> fills = new ArrayList<FillOutsideLine>();

	/** A colour painted between the series' line and the bottom of the plot. */
	public static class FillOutsideLine {
		public enum Type {
			BOUNDS_ALL
		}

		private int color = Color.argb(125, 0, 0, 200);

		/** BOUNDS_ALL, the only type, fills under the whole line. */
		public FillOutsideLine(Type type) {
		}

		public void setColor(int color) {
			this.color = color;
		}

		public int getColor() {
			return color;
		}
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}

	public PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setFillPoints(boolean fillPoints) {
		this.fillPoints = fillPoints;
	}

	public boolean isFillPoints() {
		return fillPoints;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setDisplayChartValues(boolean displayChartValues) {
		this.displayChartValues = displayChartValues;
	}

	public boolean isDisplayChartValues() {
		return displayChartValues;
	}

	public void setChartValuesTextSize(float chartValuesTextSize) {
		this.chartValuesTextSize = chartValuesTextSize;
	}

	public float getChartValuesTextSize() {
		return chartValuesTextSize;
	}

	public void addFillOutsideLine(FillOutsideLine fill) {
		fills.add(fill);
	}

	public List<FillOutsideLine> getFillOutsideLines() {
		return fills;
	}
}
