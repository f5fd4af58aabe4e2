/*
 * Walks the merchant screens from list to detail to map against a Backend holding three merchants
 * north of the device's location, at 300 m, 800 m and 2000 m. The list tests check order, distance
 * text and the extra handed to the detail screen. The detail tests check the downloaded picture,
 * the call and map intents, and what the map shows. Requests are waited for with
 * Servers.awaitReplies; the picture, which loads on another thread, is waited for by polling the
 * main looper.
 */
package com.bm.nfccitycard;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapView;
import com.bm.nfccitycard.activity.maincard.MapsDetailActivity;
import com.bm.nfccitycard.activity.maincard.NearShopsActivity;
import com.bm.nfccitycard.activity.maincard.NearShopsDetailActivity;
import com.bm.nfccitycard.activity1.ShopDetailActivity;
import com.bm.nfccitycard.activity1.ShopListActivity;
import com.bm.nfccitycard.bean.MchntListBean;
import com.bm.nfccitycard.entity.Shop;
import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.standin.MerchantTxns.Merchant;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The merchants through their screens: the nearby list (both generations), the merchant's
 * details with its picture, phone and businesses, and its place on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantsTest {
	/** Metres north of the device as degrees of latitude. */
	static double north(int metres) {
		// 111194.9 m is one degree of latitude on a sphere of radius 6371 km, so north(300) adds
		// about 0.0026980 degrees. Longitude stays the device's, which puts every merchant due
		// north at the given distance.
		return LocationClient.latitude + metres / 111194.9;
	}

	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = Servers.start();
		// Each merchant has its own biztype and trade. Only the hotel has an address and only the
		// kiosk a mobile number, which the tests look for in the rows and extras.
		Merchant far = new Merchant("道外售卡网点", LocationClient.longitude, north(2000), "0010", "生活服务");
		backend.merchants.add(far, null);
		Merchant hotel = new Merchant("松花江酒店", LocationClient.longitude, north(800), "0100", "酒店");
		hotel.address = "中央大街8号";
		backend.merchants.add(hotel, null);
		Merchant kiosk = new Merchant("城市通充值点", LocationClient.longitude, north(300), "1101", "小吃");
		kiosk.mobile = "045188886666";
		backend.merchants.add(kiosk, null);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void shopListShowsTheMerchantsNearTheFixNearestFirst() throws Exception {
		ShopListActivity screen = Robolectric.buildActivity(ShopListActivity.class).setup().get();
		Servers.awaitReplies();

		ListView list = (ListView) screen.findViewById(R.id.lv_shop_list);
		// All three come back, the 2000 m merchant included, nearest first.
		assertEquals(3, list.getAdapter().getCount());
		View nearest = list.getAdapter().getView(0, null, list);
		assertEquals("城市通充值点", text(nearest, R.id.tv_shop_name));
		assertEquals("300m", text(nearest, R.id.tv_shop_distance));
		assertEquals("2000m", text(list.getAdapter().getView(2, null, list), R.id.tv_shop_distance));

		// Tapping the row starts ShopDetailActivity with the merchant as a Shop extra; the mobile
		// number shows that the whole merchant was passed.
		list.performItemClick(nearest, 0, 0);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ShopDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("045188886666", ((Shop) next.getSerializableExtra("shop")).mobile);
	}

	@Test
	public void shopDetailShowsThePictureDialsAndOpensTheMap() throws Exception {
		Shop shop = new Shop();
		// The picture is the app's own drawable, added to the backend with the merchant, whose
		// mchntpicurl the Shop then carries.
		Merchant kiosk = backend.merchants.add(new Merchant("城市通充值点", 126.64, 45.76, "1011", "小吃"),
				Files.readAllBytes(Paths.get("src/main/res/drawable/coupon_isuse.png")));
		shop.mchntname = kiosk.mchntname;
		shop.mchntpicurl = kiosk.mchntpicurl;
		shop.biztype = kiosk.biztype;
		shop.longitude = kiosk.longitude;
		shop.latitude = kiosk.latitude;
		shop.mobile = "045188886666";
		ShopDetailActivity screen = Robolectric.buildActivity(ShopDetailActivity.class,
				new Intent().putExtra("shop", shop)).setup().get();

		ImageView picture = (ImageView) screen.findViewById(R.id.iv_shop_detail_pic);
		// The picture loads on another thread. Up to 500 rounds of 10 ms wait until the ImageView
		// holds a bitmap of height 16, advancing the main looper's clock each round.
		for (int i = 0; i < 500 && !(picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight() == 16); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertEquals(48, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		assertEquals(16, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());
		// biztype "1011" shows buttons 1 and 4 and hides button 2.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_shop_detail_status1).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.btn_shop_detail_status2).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_shop_detail_status4).getVisibility());

		// The phone row asks first; confirming starts ACTION_CALL with a tel: URI of the shop's
		// mobile.
		screen.findViewById(R.id.ll_shop_detail_phone).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_ok).performClick();
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:045188886666", call.getDataString());

		// The address row opens MapsDetailActivity with the shop's latitude and longitude as
		// strings.
		screen.findViewById(R.id.ll_shop_detail_address).performClick();
		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals(MapsDetailActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("45.76", map.getStringExtra("latitude"));
		assertEquals("126.64", map.getStringExtra("longitude"));
	}

	@Test
	public void nearShopsListsTheMerchantsWithinTheRadiusOfTheAppsFix() throws Exception {
		shadowOf(Looper.getMainLooper()).idle(); // the app's location fix
		NearShopsActivity screen = Robolectric.buildActivity(NearShopsActivity.class).setup().get();
		Servers.awaitReplies();

		PullToRefreshListView pull = (PullToRefreshListView) screen.findViewById(R.id.lv_nearshops_record);
		ListView list = (ListView) pull.getChildAt(1);
		// Only the two merchants within the screen's radius come back; the 2000 m merchant is left
		// out.
		assertEquals(2, list.getAdapter().getCount());
		View nearest = list.getAdapter().getView(0, null, list);
		assertEquals("城市通充值点", text(nearest, R.id.tv_nearshops_title));
		// This screen shows the distance without a unit, unlike the shop list's "300m".
		assertEquals("300", text(nearest, R.id.tv_nearshops_loc));
		assertEquals("中央大街8号", text(list.getAdapter().getView(1, null, list), R.id.tv_nearshops_address));

		list.performItemClick(nearest, 0, 0);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(NearShopsDetailActivity.class.getName(), next.getComponent().getClassName());
		// Here the extra is the MchntListBean itself, under the key "data".
		assertEquals("045188886666", ((MchntListBean) next.getSerializableExtra("data")).mobile);
	}

	@Test
	public void nearShopsDetailShowsTheMerchantOnTheMap() {
		MchntListBean shop = new MchntListBean();
		shop.mchntname = "松花江酒店";
		shop.mobile = "045188886666";
		shop.latitude = "45.7602";
		shop.longitude = "126.6431";
		NearShopsDetailActivity detail = Robolectric.buildActivity(NearShopsDetailActivity.class,
				new Intent().putExtra("data", shop)).setup().get();
		assertEquals("松花江酒店", ((TextView) detail.findViewById(R.id.tv_nsd_title)).getText().toString());

		detail.findViewById(R.id.ll_shops_location).performClick();
		// The map screen is built from the intent the detail screen sent, so it receives the
		// coordinates the detail passed on.
		MapsDetailActivity map = Robolectric.buildActivity(MapsDetailActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		MapView mapView = (MapView) map.findViewById(R.id.bmapView);
		// The map view's text lists its centre and its marker, both at the merchant's coordinates;
		// the map's zoom is 18.
		assertEquals("地图中心 45.7602, 126.6431\n标记 45.7602, 126.6431", mapView.getText().toString());
		assertEquals(18f, mapView.getMap().status.zoom, 0);
	}
}
