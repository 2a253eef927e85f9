/*
 * Stand-in for Yandex MapKit (not served): the layer of the device's position. A location device
 * is not rebuilt: while enabled and listened to, the layer takes the fixes of the platform's GPS
 * provider (LocationManager) and hands each to its listeners on the main thread; findMe reports
 * the last known fix.
 */
package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MyLocationOverlay extends Overlay implements LocationListener {
    private final List<OnMyLocationListener> mListeners = new CopyOnWriteArrayList<OnMyLocationListener>();
    private boolean mEnabled = true;

    public MyLocationOverlay(MapController mapController) {
        super(mapController);
    }

    public void addMyLocationListener(OnMyLocationListener listener) {
        mListeners.add(listener);
        listen();
    }

    public void removeMyLocationListener(OnMyLocationListener listener) {
        mListeners.remove(listener);
        listen();
    }

    /** The layer draws no marker of its own; the app shows its own. */
    public void setVisible(boolean visible) {
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        listen();
    }

    public void findMe() {
        Location last = locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) onLocationChanged(last);
    }

    private LocationManager locationManager() {
        return (LocationManager) mMapController.getMapView().getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Takes the GPS provider's fixes while enabled and listened to, and only then; a new request
     * for this layer replaces its old one, and removing an absent one does nothing.
     */
    private void listen() {
        if (mEnabled && !mListeners.isEmpty()) {
            locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
        } else {
            locationManager().removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        MyLocationItem item = new MyLocationItem(new GeoPoint(location.getLatitude(), location.getLongitude()), null);
        for (OnMyLocationListener listener : mListeners) listener.onMyLocationChange(item);
    }
}
