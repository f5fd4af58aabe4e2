/*
 * Small replacement for the AndBase pull-to-refresh view: a vertical layout around a list; pulling
 * down at the list's top calls the header listener, pulling up at its end calls the footer
 * listener; onHeaderRefreshFinish() and onFooterLoadFinish() end the header and footer refresh.
 */
package com.ldd.pullview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class AbPullToRefreshView extends LinearLayout {

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(AbPullToRefreshView view);
    }

    public interface OnFooterLoadListener {
        void onFooterLoad(AbPullToRefreshView view);
    }

    /**
     * This header is a bare image, shown only while refreshing, unlike the library's header, which
     * also carries a tip text and a progress bar.
     */
    public static class HeaderView extends ImageView {
        HeaderView(Context context) {
            super(context);
            setVisibility(GONE);
        }

        public void setHeaderProgressBarDrawable(Drawable drawable) {
            setImageDrawable(drawable);
        }
    }

    public static class FooterView extends ImageView {
        FooterView(Context context) {
            super(context);
            setVisibility(GONE);
        }

        public void setFooterProgressBarDrawable(Drawable drawable) {
            setImageDrawable(drawable);
        }
    }

    private final HeaderView headerView;
    private final FooterView footerView;
    private final int touchSlop;
    private boolean pullRefreshEnable = true;
    private boolean loadMoreEnable = true;
    private OnHeaderRefreshListener headerListener;
    private OnFooterLoadListener footerListener;
    private float downY;

    public AbPullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        headerView = new HeaderView(context);
        footerView = new FooterView(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(headerView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setLoadMoreEnable(boolean enable) {
        loadMoreEnable = enable;
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        headerListener = listener;
    }

    public void setOnFooterLoadListener(OnFooterLoadListener listener) {
        footerListener = listener;
    }

    public HeaderView getHeaderView() {
        return headerView;
    }

    public FooterView getFooterView() {
        return footerView;
    }

    public void onHeaderRefreshFinish() {
        headerView.setVisibility(GONE);
    }

    public void onFooterLoadFinish() {
        footerView.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE
                && headerView.getVisibility() == GONE && footerView.getVisibility() == GONE) {
            View list = getChildAt(1);
            float dy = event.getY() - downY;
            // Refresh starts as soon as the finger moves past the touch slop, unlike the library,
            // which waits until the header is pulled out in full and released.
            if (dy > touchSlop && pullRefreshEnable && headerListener != null && !list.canScrollVertically(-1)) {
                headerView.setVisibility(VISIBLE);
                headerListener.onHeaderRefresh(this);
            } else if (dy < -touchSlop && loadMoreEnable && footerListener != null && !list.canScrollVertically(1)) {
                footerView.setVisibility(VISIBLE);
                footerListener.onFooterLoad(this);
            }
        }
        // The gesture is never taken, so the list keeps scrolling under the finger, unlike the
        // library, which intercepts it to drag the header out.
        return false;
    }
}
