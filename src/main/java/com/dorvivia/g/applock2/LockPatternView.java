/*
 * Touch events drive the pattern. ACTION_DOWN clears the grid and may add a first cell,
 * ACTION_MOVE tests every batched and current point so fast swipes don't skip dots, and ACTION_UP
 * reports a non-empty pattern. mPattern keeps the order and mPatternDrawLookup blocks repeats, and
 * only clearPattern resets both. Hit testing and drawing share the same cell centres, so a dot is
 * hit where it is drawn. The owner switches input with enableInput/disableInput and colour with
 * setDisplayMode.
 */
package com.dorvivia.g.applock2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3x3 grid of dots on which a gesture is drawn. Dragging across the dots adds each dot once,
 * in the order crossed; lifting the finger hands the pattern to the OnPatternListener. The path
 * is drawn green, red in Wrong mode.
 */
public class LockPatternView extends View {

	private static final int COLOR_DOT = Color.rgb(0x99, 0x99, 0x99);
	private static final int COLOR_CORRECT = Color.rgb(0x22, 0xAA, 0x22);
	private static final int COLOR_WRONG = Color.rgb(0xDD, 0x22, 0x22);

	/**
	 * One dot of the grid, row and column from 0 to 2.
	 */
	public static class Cell {
		private final int row;
		private final int column;

		/**
		 * All nine cells are built once, so Cell.of returns the same instance each time and cells
		 * compare by identity. A row or column outside 0..2 throws ArrayIndexOutOfBoundsException.
		 */
		private static final Cell[][] sCells = new Cell[3][3];
		static {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					sCells[i][j] = new Cell(i, j);
				}
			}
		}

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public static Cell of(int row, int column) {
			return sCells[row][column];
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		@Override
		public String toString() {
			return "(row=" + row + ",clmn=" + column + ")";
		}
	}

	/**
	 * How the current pattern is shown.
	 */
	public enum DisplayMode {
		/** The pattern drawn so far, in green. */
		Correct,
		/** The pattern in red: it was wrong. */
		Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private OnPatternListener mOnPatternListener;
	/**
	 * Capacity 9, because each dot can appear at most once.
	 */
	private ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
	/**
	 * Marks the dots already in mPattern; detectCell reads it to refuse repeats.
	 */
	private boolean[][] mPatternDrawLookup = new boolean[3][3];
	private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
	private boolean mInputEnabled = true;
	private boolean mPatternInProgress = false;
	/**
	 * Last finger position, used to draw the line from the last dot to the finger while drawing.
	 */
	private float mInProgressX = -1;
	private float mInProgressY = -1;
	private String mAspect;

	private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LockPatternView);
		mAspect = a.getString(R.styleable.LockPatternView_aspect);
		a.recycle();
		// Only "square" forces equal sides in onMeasure, and it is the default when the attribute
		// is absent.
		if (mAspect == null) {
			mAspect = "square";
		}
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
		mPathPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		mOnPatternListener = onPatternListener;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		mPatternDisplayMode = displayMode;
		invalidate();
	}

	public void clearPattern() {
		mPattern.clear();
		mPatternDrawLookup = new boolean[3][3];
		mPatternDisplayMode = DisplayMode.Correct;
		mPatternInProgress = false;
		invalidate();
	}

	public void enableInput() {
		mInputEnabled = true;
	}

	public void disableInput() {
		mInputEnabled = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// When the parent sets no limit on one side, that side copies the other; a width of 300
		// with an unspecified height gives 300x300.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = height;
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			height = width;
		}
		if ("square".equals(mAspect)) {
			// For example, 480 by 600 becomes 480 by 480.
			width = height = Math.min(width, height);
		}
		setMeasuredDimension(width, height);
	}

	private float cellWidth() {
		// Width 330 with 15 padding on each side gives (330 - 30) / 3 = 100 per cell.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
	}

	private float cellHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float centerXForColumn(int column) {
		// In that example, column 1 centres at 15 + 100 + 50 = 165.
		return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
	}

	private float centerYForRow(int row) {
		return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
	}

	/**
	 * The not yet added cell whose dot area holds (x, y), or null.
	 */
	private Cell detectCell(float x, float y) {
		// The hit radius is a third of the smaller cell side, 33.3 for 100-pixel cells. Dots are
		// drawn at an eighth, so the touch area is larger than the dot.
		float hitRadius = Math.min(cellWidth(), cellHeight()) / 3f;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				float dx = x - centerXForColumn(column);
				float dy = y - centerYForRow(row);
				if (dx * dx + dy * dy <= hitRadius * hitRadius) {
					// A point over an already added dot returns null, so crossing an earlier dot
					// adds nothing.
					if (mPatternDrawLookup[row][column]) {
						return null;
					}
					return Cell.of(row, column);
				}
			}
		}
		return null;
	}

	private void addCell(Cell cell) {
		mPatternDrawLookup[cell.getRow()][cell.getColumn()] = true;
		mPattern.add(cell);
		if (mOnPatternListener != null) {
			// Listeners get a copy, so they can keep it while drawing continues.
			mOnPatternListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the event unconsumed, so nothing is drawn while input or the view
		// is disabled.
		if (!mInputEnabled || !isEnabled()) {
			return false;
		}
		final float x = event.getX();
		final float y = event.getY();
		Cell hitCell;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Every touch starts a new pattern. A down outside any dot still clears and reports
			// onPatternCleared, and a later move onto a dot starts the pattern.
			clearPattern();
			hitCell = detectCell(x, y);
			if (hitCell != null) {
				mPatternInProgress = true;
				if (mOnPatternListener != null) {
					mOnPatternListener.onPatternStart();
				}
				addCell(hitCell);
			} else if (mOnPatternListener != null) {
				mOnPatternListener.onPatternCleared();
			}
			mInProgressX = x;
			mInProgressY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			final int historySize = event.getHistorySize();
			// The loop runs historySize + 1 times: the batched historical points first, then the
			// current one, in time order.
			for (int i = 0; i < historySize + 1; i++) {
				final float px = i < historySize ? event.getHistoricalX(i) : x;
				final float py = i < historySize ? event.getHistoricalY(i) : y;
				hitCell = detectCell(px, py);
				if (hitCell != null) {
					if (!mPatternInProgress) {
						mPatternInProgress = true;
						if (mOnPatternListener != null) {
							mOnPatternListener.onPatternStart();
						}
					}
					addCell(hitCell);
				}
			}
			mInProgressX = x;
			mInProgressY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			// An up with no dot touched reports nothing. After a report the trailing line to the
			// finger is no longer drawn.
			if (!mPattern.isEmpty()) {
				mPatternInProgress = false;
				if (mOnPatternListener != null) {
					mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
				}
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			clearPattern();
			if (mOnPatternListener != null) {
				mOnPatternListener.onPatternCleared();
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The dot radius is an eighth of the smaller cell side. The path stroke is as wide as that
		// radius, and added dots are drawn 1.5 times larger.
		final float dotRadius = Math.min(cellWidth(), cellHeight()) / 8f;
		// A disabled view draws at alpha 96 of 255, and the path always uses half the dot alpha.
		final int alpha = isEnabled() ? 255 : 96;
		final int pathColor = mPatternDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

		int shown = mPattern.size();

		// the path
		mPathPaint.setColor(pathColor);
		mPathPaint.setAlpha(alpha / 2);
		mPathPaint.setStrokeWidth(dotRadius);
		for (int i = 1; i < shown; i++) {
			Cell from = mPattern.get(i - 1);
			Cell to = mPattern.get(i);
			canvas.drawLine(centerXForColumn(from.getColumn()), centerYForRow(from.getRow()),
					centerXForColumn(to.getColumn()), centerYForRow(to.getRow()), mPathPaint);
		}
		if (mPatternInProgress && shown > 0) {
			Cell last = mPattern.get(shown - 1);
			canvas.drawLine(centerXForColumn(last.getColumn()), centerYForRow(last.getRow()),
					mInProgressX, mInProgressY, mPathPaint);
		}

		// the dots
		boolean[][] drawn = new boolean[3][3];
		// Rebuilt from mPattern on each draw, holding the same marks as mPatternDrawLookup.
		for (int i = 0; i < shown; i++) {
			drawn[mPattern.get(i).getRow()][mPattern.get(i).getColumn()] = true;
		}
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				mDotPaint.setColor(drawn[row][column] ? pathColor : COLOR_DOT);
				mDotPaint.setAlpha(alpha);
				canvas.drawCircle(centerXForColumn(column), centerYForRow(row),
						drawn[row][column] ? dotRadius * 1.5f : dotRadius, mDotPaint);
			}
		}
	}
}
