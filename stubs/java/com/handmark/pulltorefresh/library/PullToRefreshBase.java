/*
 * Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library), which no registry serves:
 * a vertical container around a scrollable view. Dragging down while the view is at its top shows
 * the pull header; releasing after the header is fully pulled out starts a refresh, which calls
 * OnRefreshListener and lasts until onRefreshComplete. Only the members the app calls.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    static final String TEXT_PULL = "下拉刷新";
    static final String TEXT_RELEASE = "松开刷新";
    static final String TEXT_REFRESHING = "正在刷新...";

    protected final T mRefreshableView;
    /** The pull header: its height follows the finger; its content is hidden when idle. */
    protected final LinearLayout mHeader;
    private final LinearLayout mHeaderContent;
    private final TextView mStateText;
    private final TextView mLastUpdatedText;
    private final int mHeaderHeight;
    private final int mTouchSlop;
    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mRefreshing = false;
    private boolean mDragging = false;
    private float mDownY;
    private int mPull;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                context.getResources().getDisplayMetrics());
        mHeader = new LinearLayout(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeaderContent = new LinearLayout(context);
        mHeaderContent.setOrientation(VERTICAL);
        mHeaderContent.setGravity(Gravity.CENTER_HORIZONTAL);
        mStateText = new TextView(context);
        mStateText.setText(TEXT_PULL);
        mLastUpdatedText = new TextView(context);
        mLastUpdatedText.setVisibility(GONE);
        mHeaderContent.addView(mStateText);
        mHeaderContent.addView(mLastUpdatedText);
        mHeader.addView(mHeaderContent);
        showHeader(0);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its first row from the top, so a drag down pulls. */
    protected abstract boolean isReadyForPull();

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public void setLastUpdatedLabel(CharSequence label) {
                mLastUpdatedText.setText(label);
                mLastUpdatedText.setVisibility(label == null || label.length() == 0 ? GONE : VISIBLE);
            }
        };
    }

    /** Ends a refresh: the header hides and the next pull may start another one. */
    public final void onRefreshComplete() {
        mRefreshing = false;
        mStateText.setText(TEXT_PULL);
        showHeader(0);
    }

    private void showHeader(int height) {
        // a list measures a row of height 0 by its content: hide the content instead
        mHeaderContent.setVisibility(height == 0 ? GONE : VISIBLE);
        // the list keeps the header's row type in its layout params: change their height only
        ViewGroup.LayoutParams params = mHeader.getLayoutParams();
        if (params == null) {
            params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height);
        }
        params.height = height == 0 ? LayoutParams.WRAP_CONTENT : height;
        mHeader.setLayoutParams(params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mRefreshing && isReadyForPull() && event.getY() - mDownY > mTouchSlop) {
                    mDragging = true;
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // no child took the touch (an empty area): the pull may still start here
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && !mRefreshing && isReadyForPull() && event.getY() - mDownY > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    mPull = (int) Math.max(0, (event.getY() - mDownY) / 2);
                    mStateText.setText(mPull >= mHeaderHeight ? TEXT_RELEASE : TEXT_PULL);
                    showHeader(mPull);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging && event.getActionMasked() == MotionEvent.ACTION_UP && mPull >= mHeaderHeight) {
                    mRefreshing = true;
                    mStateText.setText(TEXT_REFRESHING);
                    showHeader(mHeaderHeight);
                    if (mOnRefreshListener != null) {
                        mOnRefreshListener.onRefresh(this);
                    }
                } else if (!mRefreshing) {
                    showHeader(0);
                }
                mDragging = false;
                mPull = 0;
                return true;
            default:
                return true;
        }
    }
}
