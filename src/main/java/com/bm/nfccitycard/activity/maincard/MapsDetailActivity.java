/*
 * Shows a merchant's position on a Baidu map. The latitude and longitude strings from the
 * launching intent become one marker, and the map is centred on it at zoom level 18. The map is
 * obtained in findViews, which must run before initData, and the map view follows the activity's
 * resume, pause and destroy calls.
 */
package com.bm.nfccitycard.activity.maincard;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.view.NavigationBar;

public class MapsDetailActivity extends BaseActivity implements OnClickListener {
	private NavigationBar navigationBar;
	public String longitude, latitude;
	private MapView mapView = null;
	private BaiduMap baiduMap;

	/**
	 * Builds a status with the given centre and zoom 18 and applies it at once, without animation.
	 */
	public void moveMapCenter(LatLng latlng) {
		MapStatus mMapStatus = new MapStatus.Builder()
				.target(latlng)
				.zoom(18)
				.build();
		MapStatusUpdate mMapStatusUpdate;
		mMapStatusUpdate= MapStatusUpdateFactory.newMapStatus(mMapStatus);
		baiduMap.setMapStatus(mMapStatusUpdate);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The map view must receive the activity's resume, pause and destroy calls to manage its
		// rendering.
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapsdetail);
		findViews();
		initData();
		initListeners();
	}

	@Override
	public void findViews() {
		navigationBar = (NavigationBar) findViewById(R.id.navbar);
		navigationBar.setTitle("商户定位");
		mapView = (MapView) findViewById(R.id.bmapView);
		baiduMap = mapView.getMap();
	}

	@Override
	public void initData() {
		latitude = getIntent().getStringExtra("latitude");
		longitude = getIntent().getStringExtra("longitude");

		// Both strings must be non-empty; a non-numeric value makes Double.parseDouble throw
		// NumberFormatException.
		if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
			// LatLng takes latitude first, then longitude.
			LatLng point = new LatLng(Double.parseDouble(latitude),
					Double.parseDouble(longitude));

			moveMapCenter(point);
			BitmapDescriptor bitmap = BitmapDescriptorFactory
					.fromResource(R.drawable.map_location);

			MarkerOptions option = new MarkerOptions().position(point).icon(
					bitmap);
			baiduMap.addOverlay(option);
		} else {
			showToast("返回经纬度为空");
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void initListeners() {

	}

}
