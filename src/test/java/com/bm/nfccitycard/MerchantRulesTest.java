/*
 * Drives ShopListActivity, NearShopsActivity and ShopDetailActivity against the Backend from
 * Servers.start, seeded by seed with merchants in a line north of the device's location. Each
 * action that sends a request is followed by Servers.awaitReplies, so the list is read after the
 * reply is shown; pick does this wait itself. The tests count and name the rows, or read the
 * toast, to see which filters and pages each reply applied.
 */
package com.bm.nfccitycard;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.baidu.location.LocationClient;
import com.bm.nfccitycard.activity.maincard.NearShopsActivity;
import com.bm.nfccitycard.activity1.ShopDetailActivity;
import com.bm.nfccitycard.activity1.ShopListActivity;
import com.bm.nfccitycard.bean.MchntListBean;
import com.bm.nfccitycard.config.AppConfig;
import com.bm.nfccitycard.entity.Shop;
import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.standin.MerchantTxns.Merchant;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ldd.pullview.AbPullToRefreshView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the merchant lists rest on: the distance, business and name filters, paging, and a
 * new filter starting again at the first page; the detail's business buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantRulesTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = Servers.start();
		shadowOf(Looper.getMainLooper()).idle(); // the app's location fix
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Lists merchants every 100 m northwards from the device, from 100 m on; every third sells cards. */
	private void seed(int count) {
		for (int i = 1; i <= count; i++) {
			backend.merchants.add(new Merchant("商户" + i, LocationClient.longitude, MerchantsTest.north(100 * i),
					i % 3 == 0 ? "0110" : "0100", i % 2 == 0 ? "酒店" : "小吃"), null);
		}
	}

	/** The names of the merchants a list shows, top down. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are MchntListBean items, and the merchant's name is their mchntname.
			names.add(((MchntListBean) list.getAdapter().getItem(i)).mchntname);
		}
		return names;
	}

	/** Picks a choice of the pop-up the screen shows last. */
	private static void pick(int listId, int position) throws InterruptedException {
		// The pop-up is the one opened by the click just before each call. Clicking by position
		// runs the list's item listener as a tap would.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView options = (ListView) popup.getContentView().findViewById(listId);
		options.performItemClick(null, position, position);
		Servers.awaitReplies();
	}

	@Test
	public void shopListPagesAndStartsAgainAtTheFirstPageOnANewSort() throws Exception {
		seed(25);
		ShopListActivity screen = Robolectric.buildActivity(ShopListActivity.class).setup().get();
		Servers.awaitReplies();
		ListView list = (ListView) screen.findViewById(R.id.lv_shop_list);
		// The first page holds 20 of the 25.
		assertEquals(20, list.getAdapter().getCount());

		// Loading at the footer fetches the next page, which appends the last five, ending with
		// the farthest.
		screen.onFooterLoad((AbPullToRefreshView) screen.findViewById(R.id.pull_shop_list));
		Servers.awaitReplies();
		assertEquals(25, list.getAdapter().getCount());
		assertEquals("商户25", names(list).get(24));

		// The third sort tab sends a new request that starts at page one again, so the list drops
		// back to 20 rows, nearest first.
		screen.findViewById(R.id.ll_shop_list_sort3).performClick();
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1); // a layout pass before the reply
		Servers.awaitReplies();
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("商户1", names(list).get(0));
	}

	@Test
	public void shopListFiltersByDistanceBusinessAndName() throws Exception {
		seed(12);
		ShopListActivity screen = Robolectric.buildActivity(ShopListActivity.class).setup().get();
		Servers.awaitReplies();
		ListView list = (ListView) screen.findViewById(R.id.lv_shop_list);

		screen.findViewById(R.id.ll_shop_list_sort1).performClick();
		// The 500 m choice keeps merchants 1 to 5, at 100 to 500 m.
		pick(R.id.lv_shop_option_list, 1); // 500m
		assertEquals(5, list.getAdapter().getCount());

		screen.findViewById(R.id.ll_shop_list_sort2).performClick();
		pick(R.id.lv_shop_option_list, 3); // 售卡
		// 商户12 lies at 1200 m, so picking a business leaves the 500 m choice out of the new
		// request; only the card-selling merchants remain.
		assertEquals("[商户3, 商户6, 商户9, 商户12]", names(list).toString());

		((EditText) screen.findViewById(R.id.et_shop_list_search)).setText("商户1");
		screen.findViewById(R.id.iv_shop_list_search).performClick();
		Servers.awaitReplies();
		// The name search keeps the card-sale choice. 商户1, 商户10 and 商户11 match the text but do not
		// sell cards, so only 商户12 remains.
		assertEquals("[商户12]", names(list).toString());

		((EditText) screen.findViewById(R.id.et_shop_list_search)).setText("中央");
		screen.findViewById(R.id.iv_shop_list_search).performClick();
		Servers.awaitReplies();
		// A search with no match shows the empty notice in place of the list.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_shop_list_null).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pull_shop_list).getVisibility());
	}

	@Test
	public void shopListClosesWhenTheServerDoesNotAnswer() throws Exception {
		// Pointing the app at port 1 on the local host makes its first request fail.
		AppConfig.serverUrl = "http://127.0.0.1:1/";
		ShopListActivity screen = Robolectric.buildActivity(ShopListActivity.class).setup().get();
		Servers.awaitReplies();

		// The screen shows the timeout toast and then finishes itself.
		assertEquals("服务器连接超时，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void nearShopsPagesToTheEndAndANewFilterStartsAgain() throws Exception {
		seed(14);
		NearShopsActivity screen = Robolectric.buildActivity(NearShopsActivity.class).setup().get();
		Servers.awaitReplies();
		PullToRefreshListView pull = (PullToRefreshListView) screen.findViewById(R.id.lv_nearshops_record);
		// The pull-to-refresh view holds the ListView as its second child.
		ListView list = (ListView) pull.getChildAt(1);
		// The 14 merchants from 100 m to 1400 m all lie within the 1500 m radius, and the first
		// page shows 10 of them.
		assertEquals(10, list.getAdapter().getCount());

		AppConfig.serverUrl = "http://127.0.0.1:1/"; // a pull-up that fails ends its spinner and keeps its page
		Screens.pullUp(pull);
		assertEquals(View.GONE, pull.getFooterView().getVisibility());
		AppConfig.serverUrl = backend.url();
		screen.onPullUpToRefresh(pull);
		Servers.awaitReplies();
		// The next page brings the remaining four.
		assertEquals(14, list.getAdapter().getCount());
		// Pulls again, at most three times, until the end-of-list toast appears; the count must
		// not grow.
		for (int i = 0; i < 3 && !"已经到底了!".equals(ShadowToast.getTextOfLatestToast()); i++) {
			screen.onPullUpToRefresh(pull);
			Servers.awaitReplies();
		}
		assertEquals("已经到底了!", ShadowToast.getTextOfLatestToast());
		assertEquals(14, list.getAdapter().getCount());

		screen.findViewById(R.id.ll_all).performClick();
		// A new distance choice reloads from page one: 10 rows, nearest first.
		pick(R.id.lv_common_style1, 2); // 1000m
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("商户1", names(list).get(0));
	}

	@Test
	public void nearShopsFiltersByDistanceAndByBusinessAndTrade() throws Exception {
		seed(24);
		NearShopsActivity screen = Robolectric.buildActivity(NearShopsActivity.class).setup().get();
		Servers.awaitReplies();
		ListView list = (ListView) ((PullToRefreshListView) screen.findViewById(R.id.lv_nearshops_record)).getChildAt(1);

		screen.findViewById(R.id.ll_all).performClick();
		pick(R.id.lv_common_style1, 3); // 3000m: past the 1500 m radius
		// A pull-up loads the second page of the wider search.
		screen.onPullUpToRefresh((PullToRefreshListView) screen.findViewById(R.id.lv_nearshops_record));
		Servers.awaitReplies();
		assertEquals(20, list.getAdapter().getCount());
		// Row 20 is 商户20, 2000 m away, which only the 3000 m choice lets in.
		assertEquals("2000", ((MchntListBean) list.getAdapter().getItem(19)).distance);

		screen.findViewById(R.id.ll_location).performClick();
		// The same pop-up holds both levels. The first-level list is clicked on it directly, and
		// pick then chooses on the second level.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) popup.getContentView().findViewById(R.id.lv1)).performItemClick(null, 1, 1); // 消费
		pick(R.id.lv2, 1); // 美食: none
		assertEquals(0, list.getAdapter().getCount());
		((ListView) popup.getContentView().findViewById(R.id.lv1)).performItemClick(null, 3, 3); // 消费充值
		pick(R.id.lv2, 3); // 酒店
		assertEquals("[]", names(list).toString());
		((ListView) popup.getContentView().findViewById(R.id.lv1)).performItemClick(null, 1, 1); // 消费
		pick(R.id.lv2, 3); // 酒店, within 1500 m
		// The business choice brings the radius back to 1500 m. Only the even merchants up to 1400
		// m are shown, not those out to 2400 m that the 3000 m choice allowed.
		assertEquals("[商户2, 商户4, 商户6, 商户8, 商户10, 商户12, 商户14]", names(list).toString());
		screen.findViewById(R.id.ll_location).performClick();
		pick(R.id.lv1, 4); // 售卡: no second level, loads at once
		// Only the multiples of three within 1500 m remain.
		assertEquals("[商户3, 商户6, 商户9, 商户12, 商户15]", names(list).toString());
	}

	@Test
	public void shopDetailHidesTheButtonsThatAShortBizTypeLeavesOut() {
		Shop shop = new Shop();
		shop.biztype = "01";
		ShopDetailActivity screen = Robolectric.buildActivity(ShopDetailActivity.class,
				new Intent().putExtra("shop", shop)).setup().get();

		// With biztype "01", only the second business button is shown.
		assertEquals(View.GONE, screen.findViewById(R.id.btn_shop_detail_status1).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_shop_detail_status2).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.btn_shop_detail_status3).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.btn_shop_detail_status4).getVisibility());
	}
}
