/*
 * Shows a fixed set of three ad images in a ViewPager that moves forward by itself every 4
 * seconds, with a row of dots marking the current ad. onViewCreated binds the pager and dot
 * container, then setupAds creates the Handler and fills the ad list from adImages. It then builds
 * one image view and one dot per ad and attaches the adapter. The adapter reports
 * Integer.MAX_VALUE pages and maps each position to position modulo the ad count, reusing the same
 * image views, so forward scrolling can keep going. The auto-scroll task is posted again after
 * each page change and on resume, and removed on pause.
 */
package com.bm.nfccitycard.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bm.corelibs.utils.DensityUtils;
import com.bm.nfccitycard.HRBCSTApplication;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.bean.RecommendAd;
import com.bm.nfccitycard.view.CustomNetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class RecommendAdFragment extends Fragment implements View.OnClickListener {  
    /** Setting: the three ads' pictures (StartApp and tests point them at this machine). */
    public static String[] adImages = { "http://cdnq.duitang.com/uploads/item/201402/08/20140208170253_hBryz.jpeg",
            "http://img4q.duitang.com/uploads/item/201410/05/20141005073308_CEAzX.jpeg",
            "http://img5q.duitang.com/uploads/item/201505/07/20150507085252_SyH5s.jpeg" };
    /**
     * Taken in onCreateView, which runs before onViewCreated builds any views, because the dots
     * and image views are created with this context.
     */
    private Activity activity;
    private ViewPager adPager;    
    private LinearLayout dotsContainer;
    /**
     * Index i in adViews, dotViews and ads always refers to the same ad.
     */
    private List<CustomNetworkImageView> adViews;
    private List<View> dotViews;
    /**
     * Ad index of the page the adapter placed most recently; destroyItem compares it with the
     * index being destroyed.
     */
    private int currentPosition;
    /*** 广告个数 */
    private int adCount = 0;
    private List<RecommendAd> ads;   
    private Handler handler;    
    /**
     * Moves the pager forward one page; the page change then posts this task again through
     * onPageSelected, which keeps the 4-second cycle going.
     */
    private Runnable autoScrollTask = new Runnable() {

        @Override
        public void run() {
            int curPosition = adPager.getCurrentItem();
            adPager.setCurrentItem(curPosition + 1);
        }
    };
    
    /** 上一张图片的位置 */
    private int lastPosition = 0;
    /**
     * 初始化广告
     */
    private void setupAds() {
        handler = new Handler();
        
        // Order matters: views can only be built once ads is filled, and the pager needs both the
        // views and the dots.
        loadAdData();
        
        buildAdViews();
        
        initPager();
    }
    /**
     * 绑定
     * @param view
     */    
    private void bindViews(View view){   
    	adPager = (ViewPager)view.findViewById(R.id.vp_ads);
        dotsContainer = (LinearLayout)view.findViewById(R.id.ll_dots);

    }
      
    private void loadAdData() {  	
        RecommendAd r1 =new RecommendAd();
        r1.image = adImages[0];
        r1.id=1;
        
        RecommendAd r2 =new RecommendAd();
        r2.image = adImages[1];
        r2.id=2;
        
        RecommendAd r3 =new RecommendAd();
        r3.image = adImages[2];
        r3.id=3;
        
        // Ids 1 to 3 match adImages indices 0 to 2, so adImages must hold at least three entries.
        ads =new ArrayList<RecommendAd>();
        ads.add(r1); ads.add(r2); ads.add(r3);
    }

    private void onAdsReady() {
        
    }
    
    /**
     * 给ads设置ImageView和底部小点的View
     */
    private void buildAdViews() {
        // With no ads nothing is built and adCount stays 0; initPager and the adapter both assume
        // at least one ad.
        if (ads == null || ads.size() <= 0) {
            return;
        }

        adCount = ads.size();

        // 创建小点。
        adViews = new ArrayList<CustomNetworkImageView>();
        dotViews = new ArrayList<View>();
        View dot = null;
        for (int i = 0; i < adCount; i++) {
            dot = createDotView();
            // Dots are added in ad order, so dot i in the container belongs to ad i.
            dotsContainer.addView(dot);
            dotViews.add(dot);
        }

        // 创建广告图
        CustomNetworkImageView imageView = null;

        for (int i = 0; i < adCount; i++) {
            imageView = new CustomNetworkImageView(activity);
            // The view carries its RecommendAd as its tag, so a click handler can get the ad from
            // the view alone.
            imageView.setTag(ads.get(i));
            imageView.setOnClickListener(this);
            imageView.setImageUrl(ads.get(i).image, HRBCSTApplication.getInstance().imageLoader);
		    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            adViews.add(imageView);
        }
    }

    private void initPager() {
    	adPager.setAdapter(new AdPagerAdapter());
    	adPager.setOnPageChangeListener(new PageChangeListener());
    	adPager.setCurrentItem(0);
    	dotViews.get(0).setBackgroundResource(R.drawable.dot_focused);
    	
    	// The first automatic move comes 4 s after setup; onResume also posts the same task.
    	handler.postDelayed(autoScrollTask, 4000);
    }

    /**
     * 新建一个小点
     */
    private View createDotView() {
        View view = new View(activity);
        // An 8 dp square dot with 3 dp on each side, converted to pixels for the screen density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtils.dip2px(activity, 8), 
                DensityUtils.dip2px(activity, 8));
        view.setBackgroundResource(R.drawable.dot_normal);
        params.setMargins(DensityUtils.dip2px(activity, 3), 0, DensityUtils.dip2px(activity, 3), 0);
        view.setLayoutParams(params);
        return view;
    }
    
    @Override
    public void onClick(View view) {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        return inflater.inflate(R.layout.fragment_recommend_ad, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bindViews(view);
        
        setupAds();
        
        onAdsReady();
        
        super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onPause() {
        // Stops auto-scroll while the fragment is paused; removeCallbacks drops every pending post
        // of the task.
        handler.removeCallbacks(autoScrollTask);
        super.onPause();
    }

    @Override
    public void onResume() {
        handler.postDelayed(autoScrollTask, 4000);
        super.onResume();
    }
    
    class AdPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(View container, int position) {
            // Positions wrap around: with three ads, positions 0, 3 and 6 all show the first view.
            int adIndex = position % adCount;
            currentPosition=adIndex;
            // A view can have only one parent, and addView throws if the child still has one, so
            // the reused view is detached before it is added here.
            if (adViews.get(adIndex).getParent() != null) {
                ((ViewPager)adViews.get(adIndex).getParent()).removeView(adViews.get(adIndex));
            }
            ((ViewPager)container).addView(adViews.get(adIndex));
           
            return adViews.get(adIndex);
        }

        @Override
        public void destroyItem( View container, int position, Object object) {
            int adIndex = position % adCount;
          lastPosition = adIndex;

            // 只有3个广告时，不移除当前显示的页面
            if (adCount == 3) {
                if (Math.abs(currentPosition - lastPosition) == 0) {
                    // 不做别的操作
                } else {
                    ((ViewPager) container).removeView(adViews.get(adIndex));
                }
            } else {
                ((ViewPager) container).removeView(adViews.get(adIndex));
            }
        }

        @Override
        public int getCount() {
            // Paging is effectively endless; the real content comes from the modulo in
            // instantiateItem.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity check is
            // enough.
            return view == object;
        }
    }
    
    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // Removing and posting again restarts the 4 s wait after every page change, swiped or
            // automatic, so a manual swipe is not followed by an early jump.
            handler.removeCallbacks(autoScrollTask);
            // For example, position 7 with three ads focuses dot 1 and resets every other dot to
            // the normal drawable.
            int newPosition = position % adCount;
            for (int i = 0; i < adCount; i++) {
                if (i == newPosition) {
                    dotViews.get(i).setBackgroundResource(R.drawable.dot_focused);
                } else {
                    dotViews.get(i).setBackgroundResource(R.drawable.dot_normal);
                }
            }
            handler.postDelayed(autoScrollTask, 4000);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
        
    };
}
