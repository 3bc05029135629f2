/*
 * Stand-in for AChartEngine's GraphicalView (no registry here serves it): a View that draws a fixed
 * line chart of the dataset with plain Canvas calls: titles, axes, y labels, x labels (numeric
 * and/or text), grid, each series' line, its fill, its points and its values. No zoom or pan.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Map;

/**
 * Draws the dataset as a fixed line chart straight onto the Canvas in onDraw, with margins taken
 * from the renderer's text sizes; unlike AChartEngine's GraphicalView it wraps no chart object,
 * draws no legend and offers neither zoom nor pan.
 */
public class GraphicalView extends View {
	private static final int Y_INTERVALS = 4;
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	/** The chart is fixed: there is no zoom. */
	public void setZoomRate(float rate) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		XYMultipleSeriesRenderer r = renderer;
		canvas.drawColor(r.getMarginsColor());
		float labelSize = r.getLabelsTextSize();
		float axisTitleSize = r.getAxisTitleTextSize();
		float left = axisTitleSize * 1.5f + labelSize * 3f;
		float top = (r.getChartTitle().length() > 0 ? r.getChartTitleTextSize() * 1.5f : 0) + labelSize;
		float right = getWidth() - labelSize * 2f;
		float bottom = getHeight() - labelSize * 1.5f - r.getXLabelsPadding() - axisTitleSize * 1.5f;
		if (right <= left || bottom <= top) {
			return;
		}

		// Ranges: every point and text label; y starts at 0 at most and ends on a whole step.
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = 0, maxY = -Double.MAX_VALUE;
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				minX = Math.min(minX, series.getX(i));
				maxX = Math.max(maxX, series.getX(i));
				minY = Math.min(minY, series.getY(i));
				maxY = Math.max(maxY, series.getY(i));
			}
		}
		for (double x : r.getXTextLabels().keySet()) {
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
		}
		if (minX > maxX) {
			minX = 0;
			maxX = 1;
		}
		double padX = maxX > minX ? (maxX - minX) * 0.05 : 0.5;
		minX -= padX;
		maxX += padX;
		if (maxY <= minY) {
			maxY = minY + 1;
		}
		// Unlike AChartEngine, which by default spans the data, the y axis here never starts above
		// 0 and steps by 1, 2 or 5 times a power of ten: y values from 0 up to 37 give raw 9.25,
		// step 10 and labels 0 to 40.
		double raw = (maxY - minY) / Y_INTERVALS;
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double step = raw / mag <= 1 ? mag : raw / mag <= 2 ? 2 * mag : raw / mag <= 5 ? 5 * mag : 10 * mag;
		minY = Math.floor(minY / step) * step;
		maxY = Math.ceil(maxY / step) * step;
		if (maxY - minY < step * Y_INTERVALS) {
			maxY = minY + step * Y_INTERVALS;
		}
		float sx = (float) ((right - left) / (maxX - minX));
		float sy = (float) ((bottom - top) / (maxY - minY));

		// Titles.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(r.getLabelsColor());
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(r.getChartTitleTextSize());
		canvas.drawText(r.getChartTitle(), getWidth() / 2f, r.getChartTitleTextSize(), paint);
		paint.setTextSize(axisTitleSize);
		canvas.drawText(r.getXTitle(), (left + right) / 2f, getHeight() - axisTitleSize * 0.5f, paint);
		canvas.save();
		canvas.rotate(-90, axisTitleSize, (top + bottom) / 2f);
		canvas.drawText(r.getYTitle(), axisTitleSize, (top + bottom) / 2f, paint);
		canvas.restore();

		// Y labels and horizontal grid.
		paint.setTextSize(labelSize);
		paint.setTextAlign(Paint.Align.RIGHT);
		for (double y = minY; y <= maxY + step / 2; y += step) {
			float py = bottom - (float) (y - minY) * sy;
			if (r.isShowGridY()) {
				paint.setColor(r.getGridColor());
				canvas.drawLine(left, py, right, py, paint);
			}
			paint.setColor(r.getYLabelsColor());
			canvas.drawText(format(y), left - labelSize / 4 - r.getYLabelsPadding(), py + labelSize / 3, paint);
		}

		// X labels (numeric, then text) and vertical grid.
		paint.setTextAlign(Paint.Align.CENTER);
		float labelY = bottom + labelSize + r.getXLabelsPadding();
		for (int i = 0; i < r.getXLabels(); i++) {
			double x = r.getXLabels() == 1 ? (minX + maxX) / 2 : minX + padX + i * (maxX - minX - 2 * padX) / (r.getXLabels() - 1);
			drawXLabel(canvas, left + (float) (x - minX) * sx, top, bottom, labelY, format(x), r.isShowGridX());
		}
		for (Map.Entry<Double, String> label : r.getXTextLabels().entrySet()) {
			drawXLabel(canvas, left + (float) (label.getKey() - minX) * sx, top, bottom, labelY, label.getValue(),
					r.isShowGridX() && r.isShowCustomTextGrid());
		}

		// Axes.
		paint.setColor(r.getAxesColor());
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);

		// Series.
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			XYSeriesRenderer sr = s < r.getSeriesRendererCount() ? r.getSeriesRendererAt(s) : new XYSeriesRenderer();
			int n = series.getItemCount();
			if (n == 0) {
				continue;
			}
			Path line = new Path();
			for (int i = 0; i < n; i++) {
				float px = left + (float) (series.getX(i) - minX) * sx;
				float py = bottom - (float) (series.getY(i) - minY) * sy;
				if (i == 0) {
					line.moveTo(px, py);
				} else {
					line.lineTo(px, py);
				}
			}
			for (XYSeriesRenderer.FillOutsideLine fill : sr.getFillOutsideLines()) {
				Path area = new Path(line);
				area.lineTo(left + (float) (series.getX(n - 1) - minX) * sx, bottom);
				area.lineTo(left + (float) (series.getX(0) - minX) * sx, bottom);
				area.close();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(fill.getColor());
				canvas.drawPath(area, paint);
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(sr.getLineWidth());
			paint.setColor(sr.getColor());
			canvas.drawPath(line, paint);
			paint.setTextSize(sr.getChartValuesTextSize());
			for (int i = 0; i < n; i++) {
				float px = left + (float) (series.getX(i) - minX) * sx;
				float py = bottom - (float) (series.getY(i) - minY) * sy;
				if (sr.getPointStyle() == PointStyle.CIRCLE) {
					paint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
					canvas.drawCircle(px, py, sr.getLineWidth() * 2 + 2, paint);
				}
				if (sr.isDisplayChartValues()) {
					paint.setStyle(Paint.Style.FILL);
					canvas.drawText(format(series.getY(i)), px, py - sr.getLineWidth() * 2 - 6, paint);
				}
			}
			paint.setStrokeWidth(0);
		}
	}

	private void drawXLabel(Canvas canvas, float px, float top, float bottom, float labelY, String text, boolean grid) {
		if (grid) {
			paint.setColor(renderer.getGridColor());
			canvas.drawLine(px, top, px, bottom, paint);
		}
		paint.setColor(renderer.getXLabelsColor());
		canvas.drawText(text, px, labelY, paint);
	}

	private static String format(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.2f", v);
	}
}
