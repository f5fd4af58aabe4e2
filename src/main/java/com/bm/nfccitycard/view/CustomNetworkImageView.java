/*
 * Adds only a constructor taking a context to Volley's NetworkImageView; without one taking
 * attributes it cannot be inflated from XML.
 */
package com.bm.nfccitycard.view;

import android.content.Context;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A picture loaded from its URL through Volley's ImageLoader (the ad banner).
 */
public class CustomNetworkImageView extends NetworkImageView {

	public CustomNetworkImageView(Context context) {
		super(context);
	}
}
