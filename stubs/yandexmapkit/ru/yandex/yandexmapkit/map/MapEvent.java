/* Stand-in for Yandex MapKit (not served): what the user did to the map. */
package ru.yandex.yandexmapkit.map;

public class MapEvent {
    /** The user zoomed the map with its buttons. */
    public static final int MSG_ZOOM_END = 6;
    /** The user dragged the map to a new centre. */
    public static final int MSG_SCROLL_END = 9;

    private final int mMsg;

    public MapEvent(int msg) {
        mMsg = msg;
    }

    public int getMsg() {
        return mMsg;
    }
}
