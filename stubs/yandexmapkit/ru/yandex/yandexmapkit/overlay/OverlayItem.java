/* Stand-in for Yandex MapKit (not served): a picture on the map at a point. */
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OverlayItem {
    private GeoPoint mGeoPoint;
    private final Drawable mDrawable;
    private int mOffsetY;

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        mGeoPoint = geoPoint;
        mDrawable = drawable;
    }

    public GeoPoint getGeoPoint() {
        return mGeoPoint;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        mGeoPoint = geoPoint;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    /** Pixels the picture is raised above its point. */
    public int getOffsetY() {
        return mOffsetY;
    }

    public void setOffsetY(int offsetY) {
        mOffsetY = offsetY;
    }
}
