package de.mirorix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import de.mirorix.alpregio.Deuter.R;

/**
 * List whose rows are sorted by drag and drop. A drag starts when a row is touched on its visible
 * drag handle (R.id.dndItem_dragIndicator); rows without a visible handle are not dragged, and
 * other touches and long presses work as in a plain ListView. While dragging, a copy of the row
 * follows the finger. All coordinates passed to the listener are relative to this view.
 */
public class DnDListView extends ListView {

	/**
	 * Receives the drag of a row.
	 */
	public interface DragPixelListener {

		/**
		 * A drag of the row at position began at the given point.
		 */
		public void startDragging(int position, int touchX, int touchY);

		/**
		 * The finger moved to the given point.
		 */
		public void drag(int x, int y);

		/**
		 * The finger was lifted. "to" is the row under the finger, or -1 if there is none or the
		 * drag was cancelled.
		 */
		public void stopDragging(int from, int to, int pointX, int pointY);
	}

	/** Share of the height at the top and bottom edge that scrolls the list while dragging. */
	private static final float SCROLL_ZONE = 0.15f;
	private static final int SCROLL_STEP_DP = 8;

	private DragPixelListener mDragPixelListener;

	private boolean mDragging = false;
	private int mFromPosition;
	private int mLastX;
	private int mLastY;
	/** Distance from the finger to the top of the dragged row. */
	private int mDragOffsetY;
	private Bitmap mDragBitmap;
	private final Paint mDragPaint;
	private final int mScrollStep;

	public DnDListView(Context context) {
		this(context, null);
	}

	public DnDListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public DnDListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDragPaint = new Paint();
		mDragPaint.setAlpha(160);
		mScrollStep = (int) (SCROLL_STEP_DP * context.getResources().getDisplayMetrics().density);
	}

	public void setDragPixelListener(DragPixelListener dragPixelListener) {
		mDragPixelListener = dragPixelListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mDragPixelListener != null) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				View row = getChildAt(position - getFirstVisiblePosition());
				if (row != null && isOnDragHandle(row, x, y)) {
					startDragging(position, row, x, y);
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * True if the point lies on the visible drag handle of the row.
	 */
	private boolean isOnDragHandle(View row, int x, int y) {
		View handle = row.findViewById(R.id.dndItem_dragIndicator);
		if (handle == null || !handle.isShown()) {
			return false;
		}
		Rect rect = new Rect();
		handle.getDrawingRect(rect);
		offsetDescendantRectToMyCoords(handle, rect);
		return rect.contains(x, y);
	}

	private void startDragging(int position, View row, int x, int y) {
		mDragging = true;
		mFromPosition = position;
		mLastX = x;
		mLastY = y;
		mDragOffsetY = y - row.getTop();

		// copy of the row that follows the finger
		if (row.getWidth() > 0 && row.getHeight() > 0) {
			mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(),
					Bitmap.Config.ARGB_8888);
			row.draw(new Canvas(mDragBitmap));
		}

		// the list itself must not scroll or click while dragging
		getParent().requestDisallowInterceptTouchEvent(true);
		mDragPixelListener.startDragging(position, x, y);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return super.onTouchEvent(ev);
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mLastX = x;
			mLastY = y;
			scrollIfAtEdge(y);
			mDragPixelListener.drag(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			stopDragging(pointToPosition(x, y), x, y);
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDragging(INVALID_POSITION, mLastX, mLastY);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Scrolls the list a step while the finger is near its top or bottom edge, so rows outside the
	 * visible part can be reached.
	 */
	private void scrollIfAtEdge(int y) {
		int zone = (int) (getHeight() * SCROLL_ZONE);
		if (y < zone) {
			smoothScrollBy(-mScrollStep, 0);
		} else if (y > getHeight() - zone) {
			smoothScrollBy(mScrollStep, 0);
		}
	}

	private void stopDragging(int to, int x, int y) {
		mDragging = false;
		if (mDragBitmap != null) {
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		invalidate();
		mDragPixelListener.stopDragging(mFromPosition, to, x, y);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragging && mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, 0, mLastY - mDragOffsetY, mDragPaint);
		}
	}
}
