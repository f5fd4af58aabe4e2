/*
 * Collects the touched points into a string while the finger moves, then on release clears it and
 * reports to the listener whether the gesture passed the length and key checks. Points sit in a
 * square grid sized from the shorter side and starting at the top left corner, and the same
 * geometry serves hit testing and drawing. key, limitNum and the listener are read only at
 * release, so they can be changed between gestures.
 */
package com.bm.nfccitycard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bm.nfccitycard.R;

/**
 * 3×3 gesture pad. A drawn gesture is the string of the touched points' indexes (0-8, row by
 * row); it succeeds when it has at least the limit's number of points and, once a key is set,
 * equals the key.
 */
public class GestureLockView extends View {

	public interface OnGestureFinishListener {
		void onGestureFinish(boolean success, String key);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final StringBuilder gesture = new StringBuilder();
	/**
	 * Null or empty means every gesture long enough succeeds.
	 */
	private String key;
	/**
	 * 0 by default, so without setLimitNum a single point is enough.
	 */
	private int limitNum;
	private OnGestureFinishListener listener;

	public GestureLockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeWidth(8f);
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setLimitNum(int limitNum) {
		this.limitNum = limitNum;
	}

	public void setOnGestureFinishListener(OnGestureFinishListener listener) {
		this.listener = listener;
	}

	private float cell() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int point) {
		// Example: with a 300 px side each cell is 100, so point 5 (row 1, column 2) is centred at
		// (250, 150).
		return cell() * (point % 3 + 0.5f);
	}

	private float centerY(int point) {
		return cell() * (point / 3 + 0.5f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A new touch starts a fresh gesture even if the last one was never released.
			gesture.setLength(0);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			String drawn = gesture.toString();
			gesture.setLength(0);
			// The lines disappear on release because the gesture is cleared before the redraw.
			invalidate();
			// A touch that reached no point reports nothing.
			if (drawn.length() > 0 && listener != null) {
				boolean matches = key == null || key.length() == 0 || key.equals(drawn);
				// The listener gets the drawn string in every case, so a failed attempt can still
				// be used.
				listener.onGestureFinish(drawn.length() >= limitNum && matches, drawn);
			}
			return true;
		}
		for (int point = 0; point < 9; point++) {
			// A hit lies within a third of a cell from the centre, and each point counts once, so
			// a gesture has at most nine digits and never repeats one.
			if (Math.hypot(event.getX() - centerX(point), event.getY() - centerY(point)) < cell() / 3
					&& gesture.indexOf(String.valueOf(point)) < 0) {
				gesture.append(point);
				invalidate();
			}
		}
		// Returning true keeps the move and up events of this touch coming.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(getResources().getColor(R.color.gesture_selected));
		for (int i = 1; i < gesture.length(); i++) {
			// Indexes stop at 8, so each char is one digit and subtracting '0' gives the point
			// back.
			int from = gesture.charAt(i - 1) - '0';
			int to = gesture.charAt(i) - '0';
			canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), paint);
		}
		for (int point = 0; point < 9; point++) {
			boolean selected = gesture.indexOf(String.valueOf(point)) >= 0;
			paint.setColor(getResources().getColor(selected ? R.color.gesture_selected : R.color.gesture_point));
			// Dots have radius one sixth of a cell, half the radius that counts as a hit.
			canvas.drawCircle(centerX(point), centerY(point), cell() / 6, paint);
		}
	}
}
