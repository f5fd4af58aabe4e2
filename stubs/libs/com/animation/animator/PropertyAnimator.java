package com.animation.animator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.animation.Interpolator;

/**
 * Replacement for the animator library's property animator (not served by any registry): hands
 * each call to android.animation.ObjectAnimator, which sets the named property through its setter.
 */
public class PropertyAnimator extends BaseAnimator {

	private final ObjectAnimator animator;

	private PropertyAnimator(ObjectAnimator animator) {
		this.animator = animator;
	}

	public static PropertyAnimator ofFloat(Object target, String propertyName, float[] values) {
		return new PropertyAnimator(ObjectAnimator.ofFloat(target, propertyName, values));
	}

	public PropertyAnimator setDuration(long duration) {
		animator.setDuration(duration);
		return this;
	}

	public void setRepeatCount(int count) {
		animator.setRepeatCount(count);
	}

	public void setRepeatMode(int mode) {
		animator.setRepeatMode(mode);
	}

	public void setInterpolator(Interpolator interpolator) {
		animator.setInterpolator(interpolator);
	}

	public void addListener(final AnimationListener listener) {
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				listener.onAnimationStart(PropertyAnimator.this);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				listener.onAnimationEnd(PropertyAnimator.this);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				listener.onAnimationRepeat(PropertyAnimator.this);
			}
		});
	}

	public void start() {
		animator.start();
	}

	public void cancel() {
		animator.cancel();
	}
}
