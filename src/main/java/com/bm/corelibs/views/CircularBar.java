/*
 * Constructors read XML attributes into the colour and stroke fields, then build the paint and two
 * ObjectAnimators from them. The animators change startAngle and sweepAngle through the public
 * setters, found by property name. Each setter that changes a value calls invalidate, so onDraw
 * repaints the ring and arc from those fields. A listener flips clockwise on each sweep cycle, and
 * onDraw uses that flag to turn a growing arc into a shrinking one.
 */
package com.bm.corelibs.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.bm.corelibs.R;
import com.bm.corelibs.utils.DensityUtils;

/**
 * Indeterminate spinner: while it is in a window, two endless animations move the arc's start and
 * alternately grow and erase it over a grey ring.
 */
public class CircularBar extends View {
	private Paint paint;

	private float startAngle;

	private float sweepAngle;

	private final RectF arcBounds = new RectF();

	private float strokeWidth;

	private boolean clockwise = true;

	/**
	 * Defaults used when no XML attribute overrides them; the setters below can change them later.
	 */
	private int backgroundColor = 0xffdddddd;
	private int frontColor = 0xff009077;

	private ObjectAnimator startAnimator;

	private ObjectAnimator sweepAnimator;

	private Context context;

	public CircularBar(Context context) {
		super(context);
		this.context = context;
		// loadAttributes must run before init, because init copies strokeWidth and frontColor into
		// the paint.
		loadAttributes(null);
		init();
	}

	public CircularBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		loadAttributes(attrs);
		init();
	}

	public CircularBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		loadAttributes(attrs);
		init();
	}

	private void init() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(frontColor);
		paint.setStrokeWidth(strokeWidth);
		startAngle = 0;
		sweepAngle = 0;

		// With a single value, the animator reads its start from getStartAngle when started, so
		// the angle runs 0 to 360 over 2000 ms at constant speed, then restarts at 0.
		startAnimator = ObjectAnimator.ofFloat(this, "startAngle", new float[]{360f}).setDuration(2000L);
		startAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		startAnimator.setRepeatMode(ObjectAnimator.RESTART);
		startAnimator.setInterpolator(new LinearInterpolator());

		// Runs 0 to 360 every 600 ms, slowing near the end; each restart fires onAnimationRepeat
		// below.
		sweepAnimator = ObjectAnimator.ofFloat(this, "sweepAngle", new float[]{360f}).setDuration(600L);
		sweepAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		sweepAnimator.setRepeatMode(ObjectAnimator.RESTART);
		sweepAnimator.setInterpolator(new DecelerateInterpolator());
		sweepAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				// Alternate between drawing the arc and erasing it
				clockwise = !clockwise;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	// The animations run only while the view is in a window, so a closed screen's spinner stops.
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startAnimator.start();
		sweepAnimator.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		startAnimator.cancel();
		sweepAnimator.cancel();
		super.onDetachedFromWindow();
	}
	
	private void loadAttributes(AttributeSet attrs){
		if (attrs == null){
			// Without attributes only the stroke width is set, to 5 dp converted to pixels; both
			// colours keep their defaults.
			strokeWidth = DensityUtils.dpToPx(context, 5f);
		} else {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircularBar);
			frontColor = array.getColor(R.styleable.CircularBar_circularColor, frontColor);
			backgroundColor = array.getColor(R.styleable.CircularBar_circularBackgroundColor, backgroundColor);
			strokeWidth = array.getDimension(R.styleable.CircularBar_circularWidth, DensityUtils.dpToPx(context, 5f));
		
			// The TypedArray is released once all three values are read.
			array.recycle();
		}
	}

	/**
	 * The animators call these getters to find their starting values.
	 */
	public float getStartAngle() {
		return startAngle;
	}

	public float getSweepAngle() {
		return sweepAngle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final float start = startAngle;
		float sweep = sweepAngle;

		// In the erasing phase the sweep goes negative, so the arc is drawn counter-clockwise:
		// sweepAngle 270 gives -90, leaving only the last quarter, and the arc shrinks to nothing
		// as sweepAngle nears 360.
		if (!clockwise) {
			sweep = sweepAngle - 360f;
		}

		arcBounds.top = 10;
		arcBounds.bottom = getHeight() - 10;
		arcBounds.left = 10;
		arcBounds.right = getHeight() - 10;

		// The ring is drawn first so the coloured arc lies on top of it.
		paint.setColor(backgroundColor);
		canvas.drawOval(arcBounds, paint);

		paint.setStrokeWidth(strokeWidth);
		paint.setColor(frontColor);
		canvas.drawArc(arcBounds, start, sweep, false, paint);

		super.onDraw(canvas);
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		invalidate();
	}

	public void setFrontColor(int frontColor) {
		this.frontColor = frontColor;
		invalidate();
	}

	public void setStartAngle(float startAngle) {
		// Skipping equal values avoids a redraw when the animator sets the same angle again.
		if (this.startAngle != startAngle) {
			this.startAngle = startAngle;
			invalidate();
		}
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		invalidate();
	}

	public void setSweepAngle(float sweepAngle) {
		if (this.sweepAngle != sweepAngle) {
			this.sweepAngle = sweepAngle;
			invalidate();
		}
	}
}
