/*
 * Stand-in for the CMB pay SDK's title bar (a payment service, not rebuilt): shows the page
 * title; a tap on it is the back action.
 */
package cmbapi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CMBTitleBar extends TextView {

    public CMBTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        setText(title);
    }

    public void setOnBackListener(OnClickListener listener) {
        setOnClickListener(listener);
    }
}
