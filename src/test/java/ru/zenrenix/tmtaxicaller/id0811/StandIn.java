package ru.zenrenix.tmtaxicaller.id0811;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import apphost.AppHost;
import taxiserver.TaxiServer;

/** The server stand-in for the tests, and the ways into the app they start from. */
class StandIn {
    static final String DATA = "stubs/server/data.json";
    private static TaxiServer sServer;

    /** The stand-in with the shipped data, one for the whole run. */
    static synchronized TaxiServer server() throws Exception {
        if (sServer == null) sServer = start(new File(DATA));
        return sServer;
    }

    /**
     * Another stand-in, with the shipped data changed by the edits, pairs of a key ("news" or
     * "options.use_stops") and its new value (null removes it); its geocoder is then the one used.
     */
    static TaxiServer start(Object... edits) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(DATA).toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < edits.length; i += 2) {
            String[] path = ((String) edits[i]).split("\\.");
            JSONObject target = path.length == 1 ? data : data.getJSONObject(path[0]);
            if (edits[i + 1] == null) target.remove(path[path.length - 1]);
            else target.put(path[path.length - 1], edits[i + 1]);
        }
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return start(file);
    }

    private static TaxiServer start(File dataFile) throws Exception {
        TaxiServer server = new TaxiServer(dataFile);
        server.start(0, 0, new File(System.getProperty("stub.cert.dir")));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getGeocoderPort()));
        return server;
    }

    /** The app started from its launcher against the server, with the settings already typed in. */
    static AppHost launch(TaxiServer server) {
        AppHost.setServer("127.0.0.1", server.getApiPort());
        return AppHost.launch();
    }

    /**
     * The app started against the server by a user who signed in before: name, phone and the
     * token that start_auth and finish_auth gave.
     */
    static AppHost launchSignedIn(TaxiServer server, String name, String phone) throws Exception {
        SettingsProvider settings = new SettingsProvider(RuntimeEnvironment.getApplication());
        settings.setUserName(name);
        settings.setPhoneNumber(phone);
        settings.setAuthToken(token(server, phone));
        return launch(server);
    }

    /** A token for the phone, from start_auth and finish_auth. */
    static String token(TaxiServer server, String phone) throws Exception {
        String api = "https://127.0.0.1:" + server.getApiPort() + "/taxi_caller_api/1.0/";
        String key = RuntimeEnvironment.getApplication().getString(R.string.program_key);
        String number = StringUtils.cleanPhoneNumber(phone);
        HttpUtils.callGet(api + "start_auth?phone=" + number, null, key);
        String code = server.getCode("+" + number.substring(3));
        JSONObject reply = HttpUtils.callGet(api + "finish_auth?phone=" + number + "&code=" + code, null, key);
        return reply.getJSONObject("data").getString("auth_token");
    }
}
