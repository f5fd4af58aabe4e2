/*
 * Drives the Bluetooth scan screen by feeding decoded QR codes through ScannerView.showCode and by
 * registering readers in BleBusiness.inRange, where each reader's MAC maps to a function that
 * answers card commands. PageCallback collects what the screen hands back to its page. Each test
 * opens the screen, shows a code, then pumps the main looper with await until the expected number
 * of toasts has appeared or the screen finishes. The static scanner and reader state is cleared
 * after every test, so a reader registered in one test cannot answer in the next.
 */
package com.bm.nfccitycard;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bm.nfccitycard.standin.SimulatedCard;
import com.bsit.bsitblesdk.BleBusiness;
import com.mylhyl.zxing.scanner.ScannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanForBTActivityTest {
    private static final String MAC = "123456789012";
    private List<Object> answers;

    @Before
    public void setUp() {
        // The returned list fills with each answer the screen sends back to its page; the tests
        // read those answers as JSON strings.
        answers = PageCallback.install();
        // Granting these up front lets the screen's permission checks pass before it starts
        // scanning.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.VIBRATE,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        BleBusiness.inRange.clear();
        ScannerView.showCode(null);
    }

    /** Runs the main looper until the screen has answered, finished or toasted (5 s at most). */
    private static void await(ScanForBTActivity screen, int toasts) throws InterruptedException {
        // The real sleep gives the reader's own thread time to run, and each round then advances
        // the looper by 100 ms, so 500 rounds bound the wait. The toast count is cumulative over
        // the whole test, so callers pass the running total they expect.
        for (int i = 0; i < 500 && !screen.isFinishing() && ShadowToast.shownToastCount() < toasts; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    @Test
    public void scannedReaderReadsTheCardOnIt() throws Exception {
        // The record with serial 4 is added last, and the screen is expected to list it first.
        SimulatedCard card = new SimulatedCard("15001234", 5678, "0000", "20991231", 0x14);
        card.balance = 1280;
        card.addRecord(3, 150, "06", "20261201", "081500");
        card.addRecord(4, 2000, "02", "20261203", "120000");
        BleBusiness.inRange.put(MAC, card::answer);
        ScanForBTActivity screen = Robolectric.buildActivity(ScanForBTActivity.class).setup().get();

        // The code begins with the reader's MAC, and the reader registered under that MAC still
        // answers when a suffix follows it.
        ScannerView.showCode(MAC + "-reader");
        // Waits for the second toast, and the latest toast must be "连接成功".
        await(screen, 2);

        assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
        JSONObject read = JSON.parseObject((String) answers.get(0));
        assertEquals("1500123400005678", read.getString("cardNo"));
        assertEquals("1280", read.getString("balance"));
        assertEquals(MAC, read.getString("convkey"));
        assertEquals(2, read.getJSONArray("recordList").size());
        JSONObject newest = read.getJSONArray("recordList").getJSONObject(0);
        // Serials come back zero-padded to six digits, and the record time is the date string and
        // the time string joined.
        assertEquals("000004", newest.getString("serial"));
        assertEquals("2000", newest.getString("money"));
        assertEquals("充值", newest.getString("type"));
        assertEquals("20261203120000", newest.getString("time"));
        assertEquals("消费", read.getJSONArray("recordList").getJSONObject(1).getString("type"));
        assertEquals(View.GONE, screen.findViewById(R.id.loading_view).getVisibility());
    }

    @Test
    public void refusals() throws Exception {
        ScanForBTActivity screen = Robolectric.buildActivity(ScanForBTActivity.class).setup().get();

        // A code that is not a reader's: the scan goes on.
        ScannerView.showCode("http://example.invalid/x");
        await(screen, 1);
        assertEquals("请扫描屏幕内二维码！", ShadowToast.getTextOfLatestToast());

        // A reader that is not in range.
        ScannerView.showCode(MAC);
        await(screen, 2);
        assertEquals("连接失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.loading_view).getVisibility());

        // The scan goes on: a reader in range whose card does not answer, and the screen closes.
        BleBusiness.inRange.put(MAC, command -> new byte[]{0x6A, (byte) 0x82});
        ScannerView.showCode(MAC);
        // Two more toasts than before, which makes four counted over the whole test.
        await(screen, 4);
        assertEquals("读取失败", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // None of the three refusals sends an answer to the page.
        assertTrue(answers.isEmpty());
    }
}
