package com.bm.corelibs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class NoScrollingGridView extends GridView{

    public NoScrollingGridView(Context context) {
        super(context);
    }
    public NoScrollingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Let the grid take the full height of its content instead of scrolling
        int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
