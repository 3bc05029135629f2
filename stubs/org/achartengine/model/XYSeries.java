/*
 * Stand-in for AChartEngine's XYSeries (no registry here serves it): a list of points.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private final List<double[]> points = new ArrayList<double[]>();

	/** The stand-in chart draws no legend, so the title is not kept. */
	public XYSeries(String title) {
	}

	public synchronized void add(double x, double y) {
		points.add(new double[] { x, y });
	}

	public synchronized int getItemCount() {
		return points.size();
	}

	public synchronized double getX(int index) {
		return points.get(index)[0];
	}

	public synchronized double getY(int index) {
		return points.get(index)[1];
	}
}
