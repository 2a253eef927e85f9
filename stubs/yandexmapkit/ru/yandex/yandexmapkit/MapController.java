/*
 * Stand-in for Yandex MapKit (not served): keeps the map's centre and zoom, its layers and
 * listeners, and converts between screen and map points (a plain projection: 256 << zoom pixels
 * span 360 degrees in both directions). Moves made by code send no events; the user's do.
 */
package ru.yandex.yandexmapkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.net.Downloader;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapController {
    private static final float MIN_ZOOM = 1, MAX_ZOOM = 19;
    private final MapView mMapView;
    private final OverlayManager mOverlayManager = new OverlayManager(this);
    private final Downloader mDownloader = new Downloader();
    private final List<OnMapListener> mListeners = new CopyOnWriteArrayList<OnMapListener>();
    private volatile GeoPoint mCenter = new GeoPoint(0, 0);
    private volatile float mZoom = 10;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public MapView getMapView() {
        return mMapView;
    }

    public OverlayManager getOverlayManager() {
        return mOverlayManager;
    }

    public Downloader getDownloader() {
        return mDownloader;
    }

    public void addMapListener(OnMapListener listener) {
        mListeners.add(listener);
    }

    void notifyMapEvent(int msg) {
        for (OnMapListener listener : mListeners)
            listener.onMapActionEvent(new MapEvent(msg));
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public void setPositionNoAnimationTo(GeoPoint center) {
        mCenter = center;
        notifyRepaint();
    }

    /**
     * Moves at once with no animation in this stub, unlike MapKit, which animates the move to the
     * new centre.
     */
    public void setPositionAnimationTo(GeoPoint center) {
        setPositionNoAnimationTo(center);
    }

    public float getZoomCurrent() {
        return mZoom;
    }

    public void setZoomCurrent(float zoom) {
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        notifyRepaint();
    }

    /** The largest zoom at which the given spans of degrees fit the view. */
    public void setZoomToSpan(double latitudeSpan, double longitudeSpan) {
        double span = Math.max(latitudeSpan / height(), longitudeSpan / width());
        if (span > 0) setZoomCurrent((float) Math.floor(Math.log(360 / (256 * span)) / Math.log(2)));
    }

    public void notifyRepaint() {
        mMapView.postInvalidate();
    }

    /**
     * A linear projection in this stub, with latitude spaced as evenly as longitude, unlike
     * MapKit's Mercator map; at zoom 10 one pixel spans 360 / (256 * 1024), about 0.00137 degrees.
     */
    private double degreesPerPixel() {
        return 360 / (256 * Math.pow(2, mZoom));
    }

    private int width() {
        return mMapView.getWidth() > 0 ? mMapView.getWidth() : 480;
    }

    private int height() {
        return mMapView.getHeight() > 0 ? mMapView.getHeight() : 800;
    }

    public GeoPoint getGeoPoint(ScreenPoint point) {
        double dpp = degreesPerPixel();
        return new GeoPoint(mCenter.getLat() - (point.getY() - height() / 2.0) * dpp,
                mCenter.getLon() + (point.getX() - width() / 2.0) * dpp);
    }

    public ScreenPoint getScreenPoint(GeoPoint point) {
        double dpp = degreesPerPixel();
        return new ScreenPoint((float) (width() / 2.0 + (point.getLon() - mCenter.getLon()) / dpp),
                (float) (height() / 2.0 - (point.getLat() - mCenter.getLat()) / dpp));
    }
}
