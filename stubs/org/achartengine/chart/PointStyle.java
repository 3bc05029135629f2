/*
 * Stand-in for AChartEngine's PointStyle (no registry here serves it): how the stand-in
 * GraphicalView marks each data point.
 */
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE
}
