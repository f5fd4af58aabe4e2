/*
 * Measures the list at the full height of all its rows, so it does not scroll by itself and can
 * sit inside another scrolling container.
 */
package com.bm.corelibs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NoScrollingListView extends ListView {

    public NoScrollingListView(Context context) {
        super(context);
    }

    public NoScrollingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let the list take the full height of its content instead of scrolling
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
