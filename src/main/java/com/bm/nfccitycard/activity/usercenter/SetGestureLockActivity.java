/*
 * Lets the user set a gesture unlock pattern in two stages: draw it once, then draw it again to
 * confirm. GestureLockView reports each finished gesture to the listener set in bindListeners, and
 * firstPatternDrawn decides which stage the result belongs to. After the first draw, the key is
 * handed back to the lock view, which compares the second draw against it. A matching second draw
 * stores the key in confirmedPattern and reveals the redraw and save buttons. Saving writes the
 * pattern under the user's phone number through LockPatternUtils; redrawing clears the stored
 * pattern and returns to stage one.
 */
package com.bm.nfccitycard.activity.usercenter;

import android.os.Bundle;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.adapter.GestureAdapter;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.util.LockPatternUtils;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.GestureLockView;
import com.bm.nfccitycard.view.NavigationBar;

/**
 * 用户设置手势密码的界面
 *
 */
public class SetGestureLockActivity extends BaseActivity implements View.OnClickListener {

    private NavigationBar navBar;
    /**
     * GridView用于查看设置的实际效果
     */
    private GridView gridLock;
    /**
     * 提示字
     */
    private TextView hintText;
    /**
     * 状态提示字，用于提示用户是否应该再次绘制
     */
    private TextView statusText;
    /**
     * 当用户再次绘制确认成功后显示出来，
     * 有两个按钮，保存和清除
     */
    private LinearLayout confirmLayout;
    /**
     * 重绘按钮
     */
    private Button leftButton;
    /**
     * 保存按钮
     */
    private Button rightButton;
    /**
     * 绘制密码的面板
     */
    private GestureLockView lockView;
    /**
     * 确认成功后的密码，用于保存
     */
    private String confirmedPattern;
    /**
     * 是否已完成第一次绘制。目前分为两个阶段，第一个是绘制，第二个是确认
     */
    private boolean firstPatternDrawn;
    /**
     * 动画-晃动
     */
    private TranslateAnimation shakeAnimation;
    /**
     * 最小密码点
     */
    private int minPoints = 4;
    /**
     * 密码面板适配器
     */
    private GestureAdapter adapter;

    /**
     * 获得控件对象
     */
    public void findViews() {
        navBar = (NavigationBar) findViewById(R.id.navbar);
        gridLock = (GridView) findViewById(R.id.gv_lock);
        hintText = (TextView) findViewById(R.id.tv_ges_hint);
        lockView = (GestureLockView) findViewById(R.id.gestureLockView);
        statusText = (TextView) findViewById(R.id.tv_ges_status);
        confirmLayout = (LinearLayout) findViewById(R.id.ll_ges_confir);
        leftButton = (Button) findViewById(R.id.btn_gesleft);
        rightButton = (Button) findViewById(R.id.btn_gesright);
    }

    /**
     * 数据的处理
     */
    public void initData() {
        adapter = new GestureAdapter(this);
        gridLock.setAdapter(adapter);
        // Passes minPoints to the lock view as its limit; the failure branch later uses the same
        // value to choose its message.
        lockView.setLimitNum(minPoints);
        navBar.setTitle("\u8bbe\u7f6e\u624b\u52bf\u5bc6\u7801");
    }

    /**
     * 监听事件
     */
    public void bindListeners() {
        // 初始化晃动的动画效果
        shakeAnimation = new TranslateAnimation(-20, 20, 0, 0);
        // Moves the text from -20 to +20 px horizontally in 50 ms. A repeat count of 2 with
        // REVERSE plays it three times in all (right, left, right), for about 150 ms of shaking.
        shakeAnimation.setDuration(50);
        shakeAnimation.setRepeatCount(2);
        shakeAnimation.setRepeatMode(TranslateAnimation.REVERSE);
        // 锁屏面板监听
        lockView.setOnGestureFinishListener(new GestureLockView.OnGestureFinishListener() {

            @Override
            public void onGestureFinish(boolean success, String key) {
                if (success) {
                    // The preview grid is refreshed with every successful key, in both stages.
                    adapter.setPattern(key);
                    if (!firstPatternDrawn) {
                        statusText.setText("\u518d\u6b21\u7ed8\u5236\u89e3\u9501\u56fe\u6848");
                        hintText.setText("");
                        // Storing the first key in the lock view lets it compare the next draw
                        // against it, so a success in stage two means the two drawings matched.
                        lockView.setKey(key);
                        firstPatternDrawn = true;
                    } else {
                        hintText.setTextColor(getResources().getColor(R.color.main_text));
                        hintText.setText("\u7ed8\u5236\u6210\u529f");
                        confirmedPattern = key;
                        confirmLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Chooses the message from the key length. With minPoints at 4, a 3-character
                    // key gets the too-few-points message, while a key of 4 or more means it
                    // failed because it did not match the first drawing.
                    if (key.length() >= minPoints) {
                        hintText.setText("\u4e24\u6b21\u56fe\u6848\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u8bd5");
                    } else {
                        hintText.setText("\u81f3\u5c11\u8fde\u63a5" + minPoints + "\u4e2a\u70b9\uff0c\u8bf7\u91cd\u8bd5");
                    }
                    hintText.startAnimation(shakeAnimation);
                    hintText.setTextColor(getResources().getColor(R.color.general_red));
                }
            }
        });
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_gesleft:
                // 重绘
                LockPatternUtils.saveLockPattern(getApplicationContext(), PersonalHelper.getInstance(context).getUserPhone(), "");
                firstPatternDrawn = false;
                lockView.setKey("");
                adapter.setPattern("");
                statusText.setText("\u7ed8\u5236\u89e3\u9501\u56fe\u6848");
                hintText.setText("");
                confirmLayout.setVisibility(View.GONE);
                break;
            case R.id.btn_gesright:
                // 保存图案
                LockPatternUtils.saveLockPattern(getApplicationContext(), PersonalHelper.getInstance(context).getUserPhone(), confirmedPattern);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_gesturelock);
        findViews();
        initData();
        bindListeners();
    }
}
