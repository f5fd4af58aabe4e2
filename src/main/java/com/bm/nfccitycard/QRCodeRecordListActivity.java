/*
 * Shows QR code records in two tabs, normal and exception, each a fragment hosted in
 * frame_container. Only the normal fragment is added at start. The exception fragment is added the
 * first time it is chosen, and after that the two are hidden and shown, so neither is rebuilt.
 * Each click sets selectedTabIdx, then refreshTab restyles the labels and switchTab swaps the
 * visible fragment. When the screen was opened from a push ("fromPush") and is really finishing,
 * it starts MainActivity.
 */
package com.bm.nfccitycard;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bm.nfccitycard.activity.MainActivity;

public class QRCodeRecordListActivity extends AppCompatActivity implements View.OnClickListener {

    LinearLayout backLay;
    TextView normalTextView;
    TextView exceptionTextView;
    private FrameLayout mFrame;
    QRCodeNormalFragment normalFragment;
    QRCodeExceptionFragment exceptionFragment;
    /**
     * 0 selects the normal tab and 1 the exception tab. Both refreshTab and switchTab read it.
     */
    int selectedTabIdx = 0;
    private Fragment mCurrentFragment;
    private FragmentManager mManager;
    private FragmentTransaction mTransaction;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_record);

        initUI();
        initFragment();
    }

    private void initFragment() {
        normalFragment = new QRCodeNormalFragment();
        exceptionFragment = new QRCodeExceptionFragment();
        setDefaultFragment(normalFragment);
    }

    private void setDefaultFragment(Fragment fragment) {
        mCurrentFragment = fragment;
        mManager = getSupportFragmentManager();
        mTransaction = mManager.beginTransaction();
        mTransaction.add(R.id.frame_container, fragment).commit();
    }

    /**
     * Returns false and makes no transaction when the selected fragment is already the current
     * one.
     */
    private boolean switchTab() {
        Fragment curFragment;
        if (selectedTabIdx == 0) {
            curFragment = normalFragment;
        } else {
            curFragment = exceptionFragment;
        }
        if (mCurrentFragment != curFragment) {
            mManager = getSupportFragmentManager();
            mTransaction = mManager.beginTransaction();
            // Adding on first use and then hiding and showing keeps each fragment's views and
            // state across tab switches.
            if (!curFragment.isAdded()) {
                mTransaction.hide(mCurrentFragment).add(R.id.frame_container, curFragment).commit();
            } else {
                mTransaction.hide(mCurrentFragment).show(curFragment).commit();
            }
            mCurrentFragment = curFragment;
            return true;
        }
        return false;
    }

    private void refreshTab() {
        if (selectedTabIdx == 0) {
            normalTextView.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            normalTextView.setBackgroundResource(R.drawable.tab_shape);

            exceptionTextView.setTextColor(getResources().getColor(R.color.tab_normal_textColor));
            exceptionTextView.setBackgroundColor(Color.WHITE);
        } else {
            normalTextView.setTextColor(getResources().getColor(R.color.tab_normal_textColor));
            normalTextView.setBackgroundColor(Color.WHITE);

            exceptionTextView.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            exceptionTextView.setBackgroundResource(R.drawable.tab_shape);
        }
    }

    private void initUI() {
        mFrame = (FrameLayout) findViewById(R.id.frame_container);
        backLay = (LinearLayout) findViewById(R.id.back_lay);
        normalTextView = (TextView) findViewById(R.id.normalTv);
        exceptionTextView = (TextView) findViewById(R.id.exceptionTv);
        backLay.setOnClickListener(this);
        normalTextView.setOnClickListener(this);
        exceptionTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_lay:
                finish();
                break;
            case R.id.normalTv:
                selectedTabIdx = 0;
                break;
            case R.id.exceptionTv:
                selectedTabIdx = 1;
                break;
        }
        // Also runs after back_lay calls finish(). The index is unchanged then, so switchTab finds
        // the current fragment and does nothing.
        refreshTab();
        switchTab();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        boolean isPush = getIntent().getBooleanExtra("fromPush", false);
        // isFinishing separates a real exit from a destroy caused by a configuration change, so
        // MainActivity is started only when leaving a screen opened from a push.
        if (isPush && isFinishing()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }
}
