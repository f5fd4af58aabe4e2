/*
 * Shows three welcome pages in a ViewPager before the app proper. initData inflates all three
 * layouts up front, keeps them in a list and serves them by index through an inline PagerAdapter.
 * Only the third page has the enter image, which opens HomePagerActivity and closes this screen.
 */
package com.bm.nfccitycard.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity1.HomePagerActivity;

import java.util.ArrayList;

/**
 * @类描述 引导页
 */
public class GuidancePagerActivity extends BaseActivity {
	private ViewPager viewPager; // 引导页面内容

	private ImageView enterButton; // 进入应用按钮

	@Override
	public void findViews() {
		viewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
	}

	@SuppressLint("InflateParams")
	@Override
	public void initData() {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		// Inflated with no parent because the adapter attaches each page to the pager later; the
		// lint warning for this is suppressed above.
		View viewOne = layoutInflater.inflate(R.layout.welcome_pager_one, null);
		View viewTwo = layoutInflater.inflate(R.layout.welcome_pager_two, null);
		View viewThree = layoutInflater.inflate(R.layout.welcome_pager_three,
				null);

		// The enter image is looked up in the third page's own view, since it is not part of this
		// activity's layout.
		enterButton = (ImageView) viewThree.findViewById(R.id.enter);
		enterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(GuidancePagerActivity.this,
						HomePagerActivity.class);
				GuidancePagerActivity.this.startActivity(mainIntent);
				// Finishing here means Back from the home screen does not return to the welcome
				// pages.
				GuidancePagerActivity.this.finish();
			}
		});

		// 存放视图
		final ArrayList<View> pages = new ArrayList<>();
		pages.add(viewOne);
		pages.add(viewTwo);
		pages.add(viewThree);

		// 初始化Adapter
		PagerAdapter pagerAdapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			// Removes the same view instance that was added; pages live in the list and are never
			// re-inflated.
			@Override
			public void destroyItem(View v, int position, Object object) {
				((ViewPager) v).removeView(pages.get(position));
			}

			@Override
			public Object instantiateItem(View v, int position) {

				((ViewPager) v).addView(pages.get(position));// 滑到某个界面时，传递到adapter中的position就为pages对应的下标值

				return pages.get(position);
			}

			// instantiateItem returns the page view itself as the key, so an identity check is
			// enough to match a key to its view.
			@Override
			public boolean isViewFromObject(View v, Object object) {
				return v == object;
			}
		};
		// 设置Adapter
		viewPager.setAdapter(pagerAdapter);
	}

	@Override
	public void initListeners() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guidance_pager);

		findViews();
		initData();
		initListeners();
	}
}
