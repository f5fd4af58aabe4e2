/*
 * Builds a new ImageView for each page when ViewPager asks, adds it to the container and returns
 * the view itself as the page key. isViewFromObject therefore compares by identity, and
 * destroyItem removes that same view.
 */
package com.bm.nfccitycard.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * One full-page picture per drawable id.
 */
public class ImagePagerAdapter extends PagerAdapter {

	private final List<Integer> imageIds;
	private final Context context;

	public ImagePagerAdapter(List<Integer> imageIds, Context context) {
		this.imageIds = imageIds;
		this.context = context;
	}

	@Override
	public int getCount() {
		return imageIds.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		// FIT_XY stretches the picture to fill the page without keeping its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageResource(imageIds.get(position));
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
