package ru.zenrenix.tmtaxicaller.id0811;

import java.io.File;

import taxiserver.TaxiServer;

/** The server stand-in for the tests: one per JVM, its geocoder reached through the http proxy setting. */
class StandIn {
    private static TaxiServer sServer;

    static synchronized TaxiServer server() throws Exception {
        if (sServer == null) sServer = start(new File("stubs/server/data.json"));
        return sServer;
    }

    static TaxiServer start(File dataFile) throws Exception {
        TaxiServer server = new TaxiServer(dataFile);
        server.start(0, 0, new File(System.getProperty("stub.cert.dir")));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getGeocoderPort()));
        return server;
    }
}
