/*
 * Stand-in for Yandex MapKit (not served): the layer of the device's position. The stand-in has
 * no location device, so it reports no position of its own and findMe finds nothing.
 */
package ru.yandex.yandexmapkit.overlay.location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;

public class MyLocationOverlay extends Overlay {
    private final List<OnMyLocationListener> mListeners = new CopyOnWriteArrayList<OnMyLocationListener>();

    public MyLocationOverlay(MapController mapController) {
        super(mapController);
    }

    public void addMyLocationListener(OnMyLocationListener listener) {
        mListeners.add(listener);
    }

    public void removeMyLocationListener(OnMyLocationListener listener) {
        mListeners.remove(listener);
    }

    public void setVisible(boolean visible) {
    }

    public void setEnabled(boolean enabled) {
    }

    public void findMe() {
    }
}
