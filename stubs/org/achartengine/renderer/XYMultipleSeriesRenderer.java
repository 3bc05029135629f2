/*
 * Stand-in for AChartEngine's XYMultipleSeriesRenderer (no registry here serves it): the titles,
 * colours, labels and grid that the stand-in GraphicalView draws. That view draws a fixed chart, so
 * the zoom, pan and scale settings are accepted and have no effect.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
	private final Map<Double, String> xTextLabels = new LinkedHashMap<Double, String>();
	private int marginsColor = Color.TRANSPARENT;
	private int xLabels = 5;
	private String chartTitle = "";
	private String xTitle = "";
	private String yTitle = "";
	private int gridColor = Color.LTGRAY;
	private boolean showGridX;
	private boolean showGridY;
	private boolean showCustomTextGrid;
	private float axisTitleTextSize = 12f;
	private float chartTitleTextSize = 15f;
	private float labelsTextSize = 10f;
	private int axesColor = Color.LTGRAY;
	private int labelsColor = Color.LTGRAY;
	private int xLabelsColor = Color.LTGRAY;
	private int yLabelsColor = Color.LTGRAY;
	private float xLabelsPadding;
	private float yLabelsPadding;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return seriesRenderers.get(index);
	}

	public int getSeriesRendererCount() {
		return seriesRenderers.size();
	}

	/** A text label drawn under the x axis at x. */
	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	public Map<Double, String> getXTextLabels() {
		return xTextLabels;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	public int getMarginsColor() {
		return marginsColor;
	}

	/** How many numeric x labels to draw; 0 leaves only the text labels. */
	public void setXLabels(int count) {
		xLabels = count;
	}

	public int getXLabels() {
		return xLabels;
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public String getXTitle() {
		return xTitle;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}

	public String getYTitle() {
		return yTitle;
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	public int getGridColor() {
		return gridColor;
	}

	public void setShowGrid(boolean show) {
		showGridX = show;
		showGridY = show;
	}

	/** Vertical grid lines at the x labels. */
	public void setShowGridX(boolean show) {
		showGridX = show;
	}

	public boolean isShowGridX() {
		return showGridX;
	}

	/** Horizontal grid lines at the y labels. */
	public void setShowGridY(boolean show) {
		showGridY = show;
	}

	public boolean isShowGridY() {
		return showGridY;
	}

	/** Vertical grid lines at the x text labels too. */
	public void setShowCustomTextGrid(boolean show) {
		showCustomTextGrid = show;
	}

	public boolean isShowCustomTextGrid() {
		return showCustomTextGrid;
	}

	public void setAxisTitleTextSize(float size) {
		axisTitleTextSize = size;
	}

	public float getAxisTitleTextSize() {
		return axisTitleTextSize;
	}

	public void setChartTitleTextSize(float size) {
		chartTitleTextSize = size;
	}

	public float getChartTitleTextSize() {
		return chartTitleTextSize;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public int getAxesColor() {
		return axesColor;
	}

	/** Colour of the chart and axis titles. */
	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public void setXLabelsColor(int color) {
		xLabelsColor = color;
	}

	public int getXLabelsColor() {
		return xLabelsColor;
	}

	/** There is one y scale, 0. */
	public void setYLabelsColor(int scale, int color) {
		yLabelsColor = color;
	}

	public int getYLabelsColor() {
		return yLabelsColor;
	}

	/** Gap between the x axis and its labels. */
	public void setXLabelsPadding(float padding) {
		xLabelsPadding = padding;
	}

	public float getXLabelsPadding() {
		return xLabelsPadding;
	}

	/** Gap between the y labels' right edge and the y axis; a negative value moves them right. */
	public void setYLabelsPadding(float padding) {
		yLabelsPadding = padding;
	}

	public float getYLabelsPadding() {
		return yLabelsPadding;
	}

	public void setZoomEnabled(boolean x, boolean y) {
	}

	public void setZoomRate(float rate) {
	}

	public void setZoomLimits(double[] limits) {
	}

	public void setExternalZoomEnabled(boolean enabled) {
	}

	public void setScale(float scale) {
	}

	public void setPanEnabled(boolean x, boolean y) {
	}
}
