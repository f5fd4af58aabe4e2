/*
 * Inflates its layout into itself and finds the title and search views once; every other control
 * is looked up by id when its setter runs. The activity the default back action finishes comes
 * from the context, bindActivity or setUserCenterListener, whichever ran last, so a bar built with
 * a context that is not an activity does nothing on back until one of those calls. Controls start
 * as the layout defines them; show only ever makes them visible, and only hideBackButton hides
 * one.
 */
package com.bm.nfccitycard.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.nfccitycard.R;

/**
 * Title bar of the screens: back button, title, and the optional search box, location,
 * user-centre and right text buttons. A button shows once its listener is set; the listener gets
 * the button itself, whose id (iv_nav_search, ll_shops_location, ll_main_usercenter) tells them
 * apart. Back finishes the screen unless another listener is set.
 */
public class NavigationBar extends LinearLayout {

	private final TextView titleText;
	private final EditText searchEdit;
	/**
	 * Read when back is tapped, not when the listener is set, so a later bindActivity still takes
	 * effect.
	 */
	private Activity activity;

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.color.nav_bar_bg);
		LayoutInflater.from(context).inflate(R.layout.view_navigation_bar, this);
		titleText = (TextView) findViewById(R.id.tv_nav_title);
		searchEdit = (EditText) findViewById(R.id.et_nav_search);
		if (context instanceof Activity) {
			activity = (Activity) context;
		}
		// Puts the default finish action on back at once, so back works without any setup.
		setBackListener(null);
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	public void bindActivity(Activity activity) {
		this.activity = activity;
	}

	/** A null listener brings back the default: finish the screen. */
	public void setBackListener(OnClickListener listener) {
		if (listener == null) {
			listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (activity != null) {
						activity.finish();
					}
				}
			};
		}
		findViewById(R.id.tv_nav_back).setOnClickListener(listener);
	}

	public void hideBackButton() {
		// INVISIBLE keeps the button's space in the layout, unlike GONE.
		findViewById(R.id.tv_nav_back).setVisibility(View.INVISIBLE);
	}

	public void showUserCenterButton() {
		findViewById(R.id.ll_main_usercenter).setVisibility(View.VISIBLE);
	}

	public void setUserCenterListener(Activity activity, OnClickListener listener) {
		// Also replaces the activity that the default back action finishes.
		this.activity = activity;
		// Does not make the button visible; showUserCenterButton does that.
		findViewById(R.id.ll_main_usercenter).setOnClickListener(listener);
	}

	public void setSearchListener(OnClickListener listener) {
		// The search field appears together with its button.
		searchEdit.setVisibility(View.VISIBLE);
		show(R.id.iv_nav_search, listener);
	}

	public String getSearchText() {
		// Trimmed, so an entry of only spaces reads as empty.
		return searchEdit.getText().toString().trim();
	}

	public void setLocationListener(OnClickListener listener) {
		show(R.id.ll_shops_location, listener);
	}

	public void setRightTextButtonListener(String text, OnClickListener listener) {
		((TextView) findViewById(R.id.tv_nav_right)).setText(text);
		// The text is set before the button becomes visible, so it never shows the layout's own
		// text.
		show(R.id.tv_nav_right, listener);
	}

	private void show(int id, OnClickListener listener) {
		View button = findViewById(id);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(listener);
	}
}
