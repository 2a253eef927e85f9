/* Stand-in for Yandex MapKit (not served): receives a reverse geocoding result, or null. */
package ru.yandex.yandexmapkit.map;

public interface GeoCodeListener {
    boolean onFinishGeoCode(GeoCode geoCode);
}
