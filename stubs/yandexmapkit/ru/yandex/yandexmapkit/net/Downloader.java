/*
 * Stand-in for Yandex MapKit (not served): reverse geocoding through the geocoder's HTTP
 * interface ("lon,lat" query, GeoObject with name, description and Point/pos). The JVM's proxy
 * settings decide which server answers. The listener is called on a background thread.
 */
package ru.yandex.yandexmapkit.net;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.yandex.yandexmapkit.map.GeoCode;
import ru.yandex.yandexmapkit.map.GeoCodeListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class Downloader {
    private static final String GEOCODER_URL = "http://geocode-maps.yandex.ru/1.x/?geocode=%f,%f";

    public void getGeoCode(final GeoCodeListener listener, final GeoPoint point) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onFinishGeoCode(reverseGeoCode(point));
            }
        }, "geocode").start();
    }

    private static GeoCode reverseGeoCode(GeoPoint point) {
        String url = String.format(Locale.US, GEOCODER_URL, point.getLon(), point.getLat());
        try (InputStream in = new URL(url).openStream()) {
            NodeList objects = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("GeoObject");
            if (objects.getLength() == 0) return null;
            Element object = (Element) objects.item(0);
            return new GeoCode(text(object, "name"), text(object, "description"));
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}
