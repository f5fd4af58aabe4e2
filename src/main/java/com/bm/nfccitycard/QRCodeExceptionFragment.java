/*
 * The tab's content is a centred TextView built in code with a fixed no-records message. No layout
 * is inflated and no data is loaded, so this tab always shows the empty message.
 */
package com.bm.nfccitycard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The 异常 QR ride records tab of QRCodeRecordListActivity.
 */
public class QRCodeExceptionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView empty = new TextView(getContext());
        empty.setGravity(Gravity.CENTER);
        empty.setText("暂无异常乘车记录");
        return empty;
    }
}
