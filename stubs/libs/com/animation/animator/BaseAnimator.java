package com.animation.animator;

/**
 * Replacement for the animator library's base type (not served by any registry), over
 * android.animation: only the listener that the app's views use.
 */
public abstract class BaseAnimator {

	public interface AnimationListener {
		void onAnimationStart(BaseAnimator animation);

		void onAnimationRepeat(BaseAnimator animation);

		void onAnimationEnd(BaseAnimator animation);
	}
}
