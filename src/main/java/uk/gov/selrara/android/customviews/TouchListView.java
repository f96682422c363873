/*
 * Drag-to-reorder is a small state machine keyed on mSrcPos. onInterceptTouchEvent starts a drag
 * on a grabber touch, onTouchEvent moves or ends it, and dispatchDraw shows it. The adapter is
 * never changed during a drag: applyDragState only hides and translates visible children, and the
 * row snapshot is drawn over them. Reordering the data is left to the DropListener, which is
 * called once on release.
 */
package uk.gov.selrara.android.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import uk.gov.selrara.android.R;

/**
 * ListView whose rows can be reordered by dragging them by their grabber view (attribute
 * grabber, an id inside the row layout). A copy of the row, on the dragndrop_background colour,
 * follows the finger while the rows it passes move aside to show where it will land; they move by
 * expanded_height - normal_height, or by the dragged row's height when those are not set. On
 * release the DropListener gets the adapter positions the row came from and goes to.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private int mNormalHeight;
	private int mExpandedHeight;
	private int mGrabberId;
	private int mDragBackground;

	private Bitmap mDragBitmap;
	/**
	 * INVALID_POSITION while idle; any other value means a drag is running and onTouchEvent takes
	 * every event.
	 */
	private int mSrcPos = INVALID_POSITION;
	private int mDragPos;
	private int mDragY;
	/**
	 * Distance from the row's top to the touch point, kept so the snapshot stays under the finger
	 * at the same spot.
	 */
	private int mGrabOffset;
	private int mGap;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TouchListView);
		mNormalHeight = a.getDimensionPixelSize(R.styleable.TouchListView_normal_height, 0);
		// Defaults to the normal height, which makes the gap fall back to the dragged row's
		// height.
		mExpandedHeight = a.getDimensionPixelSize(R.styleable.TouchListView_expanded_height, mNormalHeight);
		mGrabberId = a.getResourceId(R.styleable.TouchListView_grabber, -1);
		mDragBackground = a.getColor(R.styleable.TouchListView_dragndrop_background, 0x00000000);
		a.recycle();
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only a down event can start a drag, and only while a listener is set; returning true
		// takes the rest of the gesture away from the list.
		if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN
				&& startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mSrcPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			dragTo((int) ev.getY());
			break;
		case MotionEvent.ACTION_UP:
			// The final position is applied before dropping, so a release with no earlier move
			// still uses the finger's last slot.
			dragTo((int) ev.getY());
			stopDrag(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag(false);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Starts a drag when (x, y) is on the grabber of a row.
	 */
	private boolean startDrag(int x, int y) {
		int pos = pointToPosition(x, y);
		if (pos == INVALID_POSITION || mGrabberId == -1) {
			return false;
		}
		View row = getChildAt(pos - getFirstVisiblePosition());
		View grabber = row.findViewById(mGrabberId);
		if (grabber == null || grabber.getVisibility() != VISIBLE) {
			return false;
		}
		Rect hit = new Rect();
		grabber.getDrawingRect(hit);
		// Maps the grabber's rect into the list's coordinates so it can be compared with the touch
		// point.
		offsetDescendantRectToMyCoords(grabber, hit);
		if (!hit.contains(x, y) || row.getWidth() == 0 || row.getHeight() == 0) {
			return false;
		}
		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mDragBitmap);
		canvas.drawColor(mDragBackground);
		row.draw(canvas);
		mSrcPos = pos;
		mDragPos = pos;
		mDragY = y;
		mGrabOffset = y - row.getTop();
		mGap = mExpandedHeight > mNormalHeight ? mExpandedHeight - mNormalHeight : row.getHeight();
		invalidate();
		return true;
	}

	private void dragTo(int y) {
		mDragY = y;
		// the slot under the finger, from the rows' laid-out places (not their shifted ones)
		int pos = getLastVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			if (y < getChildAt(i).getBottom()) {
				pos = getFirstVisiblePosition() + i;
				break;
			}
		}
		// Clamped to the adapter range; a finger below every row falls back to the last visible
		// position.
		mDragPos = Math.max(0, Math.min(pos, getCount() - 1));

		// The top and bottom sixths scroll the list: height 600 gives edge 100, and y = 40 scrolls
		// by −60.
		int edge = getHeight() / 6;
		if (y < edge) {
			smoothScrollBy(y - edge, 30);
		} else if (y > getHeight() - edge) {
			smoothScrollBy(y - (getHeight() - edge), 30);
		}
		invalidate();
	}

	private void stopDrag(boolean drop) {
		int from = mSrcPos;
		int to = mDragPos;
		// State is reset before the callback, so the listener sees an idle list and any redraw it
		// triggers puts the rows back.
		mSrcPos = INVALID_POSITION;
		mDragBitmap = null;
		invalidate();
		if (drop && from != to && mDropListener != null) {
			mDropListener.drop(from, to);
		}
	}

	/**
	 * Hides the dragged row and moves the rows between it and the drop slot aside; with no drag,
	 * puts back any row still moved or hidden (rows are recycled, so this runs on every draw).
	 */
	private void applyDragState() {
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int pos = first + i;
			if (mSrcPos == INVALID_POSITION) {
				if (child.getTranslationY() != 0 || child.getAlpha() == 0) {
					child.setTranslationY(0);
					child.setAlpha(1);
				}
				continue;
			}
			int shift = 0;
			// Dragging from 2 to 5 moves rows 3, 4 and 5 up by the gap; dragging from 5 to 2 moves
			// rows 2, 3 and 4 down.
			if (pos > mSrcPos && pos <= mDragPos) {
				shift = -mGap;
			} else if (pos < mSrcPos && pos >= mDragPos) {
				shift = mGap;
			}
			child.setTranslationY(shift);
			child.setAlpha(pos == mSrcPos ? 0 : 1);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		applyDragState();
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			// Drawn after the children so it sits on top, at x 0, with its top at the finger's y
			// minus the grab offset.
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mGrabOffset, null);
		}
	}
}
