package de.mirorix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the row of the current section at its top while scrolling. Rows whose view
 * type the adapter reports as pinned start a section; the last such row above the first visible
 * row is drawn over the list's top edge, and the next section row pushes it out upwards.
 */
public class PinnedSectionListView extends ListView {

	/** Adapter that tells which view types are section rows. */
	public interface PinnedSectionListAdapter extends ListAdapter {
		boolean isItemViewTypePinned(int viewType);
	}

	/** copy of the current section row, or null when nothing is pinned */
	private View mPinnedView;
	private int mPinnedViewType = -1;
	/** vertical shift of the pinned row, 0 or negative while the next section pushes it out */
	private int mPinnedOffset;

	/** a touch that starts on the pinned row must not click the row below it */
	private boolean mTouchOnPinnedView;
	private float mTouchDownY;
	private final int mTouchSlop;

	public PinnedSectionListView(Context context) {
		this(context, null);
	}

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		updatePinnedView();
		if (mPinnedView != null) {
			int saveCount = canvas.save();
			canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
			canvas.translate(getPaddingLeft(), getPaddingTop() + mPinnedOffset);
			mPinnedView.draw(canvas);
			canvas.restoreToCount(saveCount);
		}
	}

	/**
	 * Finds the section of the first visible row and binds, measures and places its copy. Nothing
	 * is pinned while the section row itself still shows in full at the top.
	 */
	private void updatePinnedView() {
		ListAdapter adapter = getAdapter();
		int first = getFirstVisiblePosition();
		if (!(adapter instanceof PinnedSectionListAdapter) || getChildCount() == 0 || first >= adapter.getCount()) {
			mPinnedView = null;
			return;
		}
		PinnedSectionListAdapter pinnedAdapter = (PinnedSectionListAdapter) adapter;

		int sectionPosition = -1;
		for (int position = first; position >= 0; position--) {
			if (pinnedAdapter.isItemViewTypePinned(adapter.getItemViewType(position))) {
				sectionPosition = position;
				break;
			}
		}
		if (sectionPosition == -1 || (sectionPosition == first && getChildAt(0).getTop() >= getPaddingTop())) {
			mPinnedView = null;
			return;
		}

		int viewType = adapter.getItemViewType(sectionPosition);
		View view = adapter.getView(sectionPosition, viewType == mPinnedViewType ? mPinnedView : null, this);
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams == null) {
			// as for its own rows: a view without parameters would break when rebound
			layoutParams = generateDefaultLayoutParams();
			view.setLayoutParams(layoutParams);
		}
		int heightSpec = (layoutParams != null && layoutParams.height > 0) ? MeasureSpec.makeMeasureSpec(layoutParams.height,
				MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY), heightSpec);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		mPinnedView = view;
		mPinnedViewType = viewType;

		// the next visible section row pushes the pinned one out of the top
		mPinnedOffset = 0;
		int pinnedBottom = getPaddingTop() + view.getMeasuredHeight();
		for (int i = 1; i < getChildCount() && first + i < adapter.getCount(); i++) {
			if (pinnedAdapter.isItemViewTypePinned(adapter.getItemViewType(first + i))) {
				int top = getChildAt(i).getTop();
				if (top < pinnedBottom) {
					mPinnedOffset = top - pinnedBottom;
				}
				break;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchDownY = event.getY();
			mTouchOnPinnedView = mPinnedView != null && event.getY() < getPaddingTop() + mPinnedOffset + mPinnedView.getHeight();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getY() - mTouchDownY) > mTouchSlop) {
				mTouchOnPinnedView = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTouchOnPinnedView) {
				// a tap on the pinned section ends as a cancel, so no row is clicked
				mTouchOnPinnedView = false;
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				boolean handled = super.dispatchTouchEvent(cancel);
				cancel.recycle();
				return handled;
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(event);
	}
}
