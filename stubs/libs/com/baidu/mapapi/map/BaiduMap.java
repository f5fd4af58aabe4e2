/*
 * Stand-in for the Baidu map SDK's map: keeps the centre and the markers and shows them on its view.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private final MapView view;
    public MapStatus status;
    public final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = update.status;
        show();
    }

    /**
     * Returns nothing here, while Baidu's addOverlay returns the Overlay it drew; only markers
     * appear in the text.
     */
    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
        show();
    }

    private void show() {
        StringBuilder text = new StringBuilder();
        if (status != null) {
            text.append("地图中心 ").append(status.target.latitude).append(", ").append(status.target.longitude);
        }
        for (OverlayOptions overlay : overlays) {
            if (overlay instanceof MarkerOptions) {
                LatLng point = ((MarkerOptions) overlay).position;
                text.append("\n标记 ").append(point.latitude).append(", ").append(point.longitude);
            }
        }
        view.setText(text);
    }
}
