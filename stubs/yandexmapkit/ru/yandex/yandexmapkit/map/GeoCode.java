/* Stand-in for Yandex MapKit (not served): a reverse geocoding result, the address and its locality. */
package ru.yandex.yandexmapkit.map;

public class GeoCode {
    private final String mTitle;
    private final String mSubtitle;

    public GeoCode(String title, String subtitle) {
        mTitle = title;
        mSubtitle = subtitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }
}
