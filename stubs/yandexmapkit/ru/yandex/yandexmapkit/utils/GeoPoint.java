/* Stand-in for Yandex MapKit (not served): a point as latitude and longitude in degrees. */
package ru.yandex.yandexmapkit.utils;

public class GeoPoint {
    private final double mLat;
    private final double mLon;

    public GeoPoint(double lat, double lon) {
        mLat = lat;
        mLon = lon;
    }

    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }
}
