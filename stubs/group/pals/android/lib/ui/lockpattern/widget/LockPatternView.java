/*
 * Stand-in for the lock-pattern library's LockPatternView (no registry here serves it). A 3x3 grid
 * of dots: a finger's path across the grid adds each dot it comes near, in order, and lifting the
 * finger hands the pattern to the listener.
 */
package group.pals.android.lib.ui.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds a pattern from touch events on a 3x3 grid and draws its dots and path with plain Canvas
 * calls in one fixed blue, or red for Wrong; unlike the library's view it has no dot images, no
 * styling attributes and no cell animations.
 */
public class LockPatternView extends View {

	/** One dot of the grid, id = row * 3 + column; there is one instance per dot. */
	public static final class Cell implements Parcelable {
		private static final Cell[] CELLS = new Cell[9];
		static {
			for (int i = 0; i < CELLS.length; i++)
				CELLS[i] = new Cell(i);
		}

		private final int id;

		private Cell(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public static Cell of(int id) {
			return CELLS[id];
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
		}

		public static final Parcelable.Creator<Cell> CREATOR = new Parcelable.Creator<Cell>() {
			@Override
			public Cell createFromParcel(Parcel source) {
				return of(source.readInt());
			}

			@Override
			public Cell[] newArray(int size) {
				return new Cell[size];
			}
		};
	}

	/** Correct draws the pattern plainly, Animate shows a pattern to copy, Wrong marks it red. */
	public enum DisplayMode {
		Correct, Animate, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternDetected(List<Cell> pattern);
	}

	private final ArrayList<Cell> pattern = new ArrayList<Cell>();
	private DisplayMode displayMode = DisplayMode.Correct;
	private OnPatternListener listener;
	private boolean inStealthMode, tactileFeedbackEnabled, inProgress;
	private float fingerX, fingerY;
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	public void setTactileFeedbackEnabled(boolean enabled) {
		tactileFeedbackEnabled = enabled;
	}

	public void setInStealthMode(boolean stealth) {
		inStealthMode = stealth;
		invalidate();
	}

	public DisplayMode getDisplayMode() {
		return displayMode;
	}

	public void setDisplayMode(DisplayMode mode) {
		displayMode = mode;
		invalidate();
	}

	public List<Cell> getPattern() {
		return new ArrayList<Cell>(pattern);
	}

	public void setPattern(DisplayMode mode, List<Cell> cells) {
		pattern.clear();
		pattern.addAll(cells);
		setDisplayMode(mode);
	}

	public void clearPattern() {
		pattern.clear();
		setDisplayMode(DisplayMode.Correct);
	}

	/** size distinct dots in random order, for a pattern that the user is to copy. */
	public static ArrayList<Cell> randomPattern(int size) {
		ArrayList<Cell> cells = new ArrayList<Cell>();
		for (int i = 0; i < 9; i++)
			cells.add(Cell.of(i));
		Collections.shuffle(cells);
		return new ArrayList<Cell>(cells.subList(0, Math.min(size, 9)));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		int side = Math.min(width, height);
		setMeasuredDimension(side, side);
	}

	private float centerX(int column) {
		return (column + 0.5f) * getWidth() / 3;
	}

	private float centerY(int row) {
		return (row + 0.5f) * getHeight() / 3;
	}

	/** The dot whose circle (a third of a grid square's side across, each way) holds the point. */
	private Cell hit(float x, float y) {
		int column = (int) (x * 3 / getWidth());
		int row = (int) (y * 3 / getHeight());
		if (column < 0 || column > 2 || row < 0 || row > 2)
			return null;
		float reach = getWidth() / 3f * 0.35f;
		if (Math.abs(x - centerX(column)) > reach || Math.abs(y - centerY(row)) > reach)
			return null;
		return Cell.of(row * 3 + column);
	}

	private void addCellAt(float x, float y) {
		Cell cell = hit(x, y);
		if (cell == null || pattern.contains(cell))
			return;
		if (!pattern.isEmpty()) {
			// A dot that the straight line from the last dot passes through joins first.
			Cell last = pattern.get(pattern.size() - 1);
			int rowSum = last.getId() / 3 + cell.getId() / 3;
			int columnSum = last.getId() % 3 + cell.getId() % 3;
			if (rowSum % 2 == 0 && columnSum % 2 == 0) {
				Cell middle = Cell.of(rowSum / 2 * 3 + columnSum / 2);
				if (!pattern.contains(middle))
					pattern.add(middle);
			}
		}
		pattern.add(cell);
		if (tactileFeedbackEnabled)
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			clearPattern();
			inProgress = true;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			if (listener != null)
				listener.onPatternStart();
			addCellAt(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getHistorySize(); i++)
				addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
			addCellAt(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			inProgress = false;
			if (listener != null) {
				if (pattern.isEmpty())
					listener.onPatternCleared();
				else
					listener.onPatternDetected(getPattern());
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			inProgress = false;
			clearPattern();
			if (listener != null)
				listener.onPatternCleared();
			break;
		default:
			return false;
		}
		fingerX = event.getX();
		fingerY = event.getY();
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Animate gets the same look as Correct here and the whole pattern is drawn at once,
		// unlike the library, which plays an Animate pattern back dot by dot over time.
		int marked = displayMode == DisplayMode.Wrong ? Color.rgb(0xCC, 0x22, 0x22) : Color.rgb(0x22, 0x88, 0xCC);
		float radius = getWidth() / 3f * 0.12f;
		boolean showPath = !inStealthMode || displayMode == DisplayMode.Wrong;
		pathPaint.setColor(marked);
		pathPaint.setStrokeWidth(radius / 2);
		if (showPath) {
			for (int i = 1; i < pattern.size(); i++) {
				Cell from = pattern.get(i - 1), to = pattern.get(i);
				canvas.drawLine(centerX(from.getId() % 3), centerY(from.getId() / 3),
						centerX(to.getId() % 3), centerY(to.getId() / 3), pathPaint);
			}
			if (inProgress && !pattern.isEmpty()) {
				Cell last = pattern.get(pattern.size() - 1);
				canvas.drawLine(centerX(last.getId() % 3), centerY(last.getId() / 3), fingerX, fingerY, pathPaint);
			}
		}
		for (int id = 0; id < 9; id++) {
			dotPaint.setColor(showPath && pattern.contains(Cell.of(id)) ? marked : Color.GRAY);
			canvas.drawCircle(centerX(id % 3), centerY(id / 3), radius, dotPaint);
		}
	}
}
