/* Stand-in for Yandex MapKit (not served): told of the user's map moves and zooms. */
package ru.yandex.yandexmapkit.map;

public interface OnMapListener {
    void onMapActionEvent(MapEvent event);
}
