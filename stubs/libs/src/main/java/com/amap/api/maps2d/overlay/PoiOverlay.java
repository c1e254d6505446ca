// Stand-in for the AMap 2D-map PoiOverlay helper (com.amap.api.maps2d.overlay), which neither
// com.amap.api:map2d 6.0.0 nor com.amap.api:search 6.9.2 contains. Written from the caller
// com.zalnolia.emp.gui.atom.DivMap.
package com.amap.api.maps2d.overlay;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.List;

/**
 * Shows a list of points of interest on an {@link AMap}, one marker per item.
 */
public class PoiOverlay {

    private final AMap aMap;
    private final List<PoiItem> pois;

    public PoiOverlay(AMap aMap, List<PoiItem> pois) {
        this.aMap = aMap;
        this.pois = pois;
    }

    /**
     * Adds a marker for every item: at its point, with its title and snippet. Items without a
     * point are left out.
     */
    public void addToMap() {
        if (aMap == null || pois == null) {
            return;
        }
        for (PoiItem poi : pois) {
            LatLonPoint point = poi == null ? null : poi.getLatLonPoint();
            if (point == null) {
                continue;
            }
            // Markers are not kept here, unlike AMap's PoiOverlay, which holds on to the markers
            // it adds so that removeFromMap can take them off again.
            aMap.addMarker(new MarkerOptions()
                    .position(new LatLng(point.getLatitude(), point.getLongitude()))
                    .title(poi.getTitle())
                    .snippet(poi.getSnippet()));
        }
    }
}
