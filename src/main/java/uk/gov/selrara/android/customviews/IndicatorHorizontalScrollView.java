/*
 * Horizontal scroll view that tells a listener when scrolling reaches the left or right end, or
 * moves between them. On each scroll event it measures how far the last child's right edge lies
 * beyond the visible right edge. It compares that distance, and the scroll offset, with the two
 * end offsets. Two flags make each end callback fire once per arrival rather than on every event.
 * The listener is called without a null check, so it must be set before initializeView or the
 * first scroll.
 */
package uk.gov.selrara.android.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class IndicatorHorizontalScrollView extends HorizontalScrollView {
    private static final int DEFAULT_SCROLL_VIEW_RIGHT_OFFSET = 0;
    private static final int DEFAULT_SCROLL_VIEW_LEFT_OFFSET = 0;
    /**
     * Distance in pixels from an end within which that end counts as reached; both start at 0, so
     * the content must be scrolled fully to an end.
     */
    private int mScrollViewRightEndOffset;
    private int mScrollViewLeftEndOffset;
    private boolean mIsRightEndReached;
    private boolean mIsLeftEndReached;
    public ScrollViewPositionListener mOnScrollViewEndsReachedListener;

    public IndicatorHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScrollViewRightEndOffset(DEFAULT_SCROLL_VIEW_RIGHT_OFFSET);
        setScrollViewLeftEndOffset(DEFAULT_SCROLL_VIEW_LEFT_OFFSET);
    }

    public IndicatorHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScrollViewRightEndOffset(DEFAULT_SCROLL_VIEW_RIGHT_OFFSET);
        setScrollViewLeftEndOffset(DEFAULT_SCROLL_VIEW_LEFT_OFFSET);
    }

    public IndicatorHorizontalScrollView(Context context) {
        super(context);
        setScrollViewRightEndOffset(DEFAULT_SCROLL_VIEW_RIGHT_OFFSET);
        setScrollViewLeftEndOffset(DEFAULT_SCROLL_VIEW_LEFT_OFFSET);
    }

    /**
     * Run once content is laid out to report a right end that is already visible: a child 800 wide
     * in a view 1000 wide gives a diff of -200. It does not set the right-end flag.
     */
    public void initializeView() {
        View view = getChildAt(getChildCount() - 1);
        int diff = view.getRight() - (getWidth() + getScrollX());
        if (diff <= mScrollViewRightEndOffset) mOnScrollViewEndsReachedListener.onRightReached();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        View view = getChildAt(getChildCount() - 1);
        // A child ending at 1500 in a view 1000 wide scrolled to 500 gives a diff of 0, which
        // counts as the right end.
        int diff = view.getRight() - (getWidth() + getScrollX());
        if (diff <= mScrollViewRightEndOffset) {
            if (!mIsRightEndReached) {
                mOnScrollViewEndsReachedListener.onRightReached();
                mIsRightEndReached = true;
            }
        } else {
            mIsRightEndReached = false;
        }
        if (getScrollX() <= mScrollViewLeftEndOffset) {
            if (!mIsLeftEndReached) {
                mOnScrollViewEndsReachedListener.onLeftReached();
                mIsLeftEndReached = true;
            }
        } else {
            // The right flag was just updated above, so middle scrolls are not reported while at
            // the right end; otherwise this fires on every scroll event away from the left end.
            if (!mIsRightEndReached) mOnScrollViewEndsReachedListener.onMiddleScroll();
            mIsLeftEndReached = false;
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setOnScrollViewEndsReachedListener(ScrollViewPositionListener onScrollViewEndsReachedListener) {
        this.mOnScrollViewEndsReachedListener = onScrollViewEndsReachedListener;
    }

    public ScrollViewPositionListener getOnScrollViewEndsReachedListener() {
        return this.mOnScrollViewEndsReachedListener;
    }

    public int getScrollViewRightEndOffset() {
        return mScrollViewRightEndOffset;
    }

    public void setScrollViewRightEndOffset(int mScrollViewRightEndOffset) {
        this.mScrollViewRightEndOffset = mScrollViewRightEndOffset;
    }

    public int getScrollViewLeftEndOffset() {
        return mScrollViewLeftEndOffset;
    }

    public void setScrollViewLeftEndOffset(int mScrollViewLeftEndOffset) {
        this.mScrollViewLeftEndOffset = mScrollViewLeftEndOffset;
    }

    public interface ScrollViewPositionListener {
        void onLeftReached();
        void onRightReached();
        void onMiddleScroll();
    }
}
