/* Stand-in for Yandex MapKit (not served): a layer of items; the map hands it the user's taps. */
package ru.yandex.yandexmapkit.overlay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.yandex.yandexmapkit.MapController;

public class Overlay {
    protected final MapController mMapController;
    private final List<OverlayItem> mItems = new CopyOnWriteArrayList<OverlayItem>();

    public Overlay(MapController mapController) {
        mMapController = mapController;
    }

    public void addOverlayItem(OverlayItem item) {
        mItems.add(item);
    }

    public void removeOverlayItem(OverlayItem item) {
        mItems.remove(item);
    }

    public List<OverlayItem> getOverlayItems() {
        return mItems;
    }

    public boolean onLongPress(float screenX, float screenY) {
        return false;
    }

    public boolean onSingleTapUp(float screenX, float screenY) {
        return false;
    }
}
