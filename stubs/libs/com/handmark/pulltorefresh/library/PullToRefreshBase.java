/*
 * Small replacement for Chris Banes' pull-to-refresh library: the pull detection of
 * com.ldd.pullview.AbPullToRefreshView around a view it creates; pulling down at the start or up at
 * the end (as the mode allows) calls the refresh listener.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ldd.pullview.AbPullToRefreshView;

public abstract class PullToRefreshBase<T extends View> extends AbPullToRefreshView {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    protected final T refreshableView;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshableView = createRefreshableView(context);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        setMode(Mode.PULL_FROM_START);
    }

    protected abstract T createRefreshableView(Context context);

    public void setMode(Mode mode) {
        setPullRefreshEnable(mode == Mode.PULL_FROM_START || mode == Mode.BOTH);
        setLoadMoreEnable(mode == Mode.PULL_FROM_END || mode == Mode.BOTH);
    }

    public void setOnRefreshListener(final OnRefreshListener2<T> listener) {
        setOnHeaderRefreshListener(view -> listener.onPullDownToRefresh(this));
        setOnFooterLoadListener(view -> listener.onPullUpToRefresh(this));
    }

    public void onRefreshComplete() {
        onHeaderRefreshFinish();
        onFooterLoadFinish();
    }
}
