/*
 * Shows eight fixed drawables as swipeable pages: onCreate inflates the layout, findViews binds
 * the ViewPager, and loadImages hands the image list to an ImagePagerAdapter. findViews must run
 * first, because the adapter is set on viewPager straight away.
 */
package com.bm.nfccitycard.activity1;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.adapter.ImagePagerAdapter;
import com.bm.nfccitycard.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class NormalViewPageActivity extends BaseActivity
{
	private ViewPager		viewPager;
	private List<Integer>	imageList;
	
	public void findViews()
	{
		viewPager = (ViewPager) findViewById(R.id.viewpager);
	}
	
	public void loadImages()
	{
		// The pages follow the order of the add calls, so pic1 is the first page.
		imageList = new ArrayList<Integer>();
		imageList.add(R.drawable.pic1);
		imageList.add(R.drawable.pic2);
		imageList.add(R.drawable.pic3);
		imageList.add(R.drawable.pic4);
		imageList.add(R.drawable.pic5);
		imageList.add(R.drawable.pic6);
		imageList.add(R.drawable.pic7);
		imageList.add(R.drawable.pic8);
		ImagePagerAdapter adapter = new ImagePagerAdapter(imageList, this);
		viewPager.setAdapter(adapter);
	}
	
	public void setListeners()
	{
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_normal_view_page);
		
		findViews();
		loadImages();
		setListeners();
	}
	
}
