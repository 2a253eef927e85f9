/* Stand-in for Yandex MapKit (not served): told when the device's position changes. */
package ru.yandex.yandexmapkit.overlay.location;

public interface OnMyLocationListener {
    void onMyLocationChange(MyLocationItem myLocationItem);
}
