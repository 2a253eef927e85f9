/* Stand-in for Yandex MapKit (not served): the map's layers, the device's position layer first. */
package ru.yandex.yandexmapkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class OverlayManager {
    private final List<Overlay> mOverlays = new CopyOnWriteArrayList<Overlay>();
    private final MyLocationOverlay mMyLocation;

    OverlayManager(MapController mapController) {
        mMyLocation = new MyLocationOverlay(mapController);
        mOverlays.add(mMyLocation);
    }

    public void addOverlay(Overlay overlay) {
        mOverlays.add(overlay);
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public MyLocationOverlay getMyLocation() {
        return mMyLocation;
    }
}
