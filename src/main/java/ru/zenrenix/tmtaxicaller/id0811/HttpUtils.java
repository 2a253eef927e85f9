/*
 * Every call builds its own Apache HttpClient and closes it, together with the response, before
 * returning, so no connection outlives a call. callGet and callPost turn the URL into a request,
 * and callPost adds a JSON body. Both hand the request to callApi, which sets the headers,
 * executes it and parses the whole reply as UTF-8 JSON. callGetXml sends no headers and parses the
 * reply as a DOM document instead. For https, HttpClient calls createSocket and then
 * connectSocket, which connects the plain socket and layers TLS over it through
 * createLayeredSocket.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpHost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Blocking HTTP calls for the API tasks. Each API request carries the program key and, when there
 * is one, the auth token as headers; replies are JSON objects. Clients take the system's proxy and
 * TLS settings. The platform holds old copies of some HttpClient classes, among them those of
 * HttpClient's own TLS socket factory, so TLS connections are made by TlsSocketFactory below.
 */
public class HttpUtils {
    private static final String AUTH_TOKEN_HEADER = "auth_token", PROGRAM_KEY_HEADER = "program_key";

    public static JSONObject callGet(String url, String authToken, String programKey)
            throws URISyntaxException, ClientProtocolException, IOException, JSONException {
        // A malformed url throws URISyntaxException here, before any client is built.
        return callApi(new HttpGet(new URI(url)), authToken, programKey);
    }

    public static JSONObject callPost(String url, String authToken, JSONObject data, String programKey)
            throws URISyntaxException, ClientProtocolException, IOException, JSONException {
        HttpPost request = new HttpPost(new URI(url));
        // The body is the object's JSON text, sent as application/json in UTF-8.
        request.setEntity(new StringEntity(data.toString(), ContentType.APPLICATION_JSON));
        return callApi(request, authToken, programKey);
    }

    public static Document callGetXml(String url)
            throws IllegalStateException, URISyntaxException, IOException, ParserConfigurationException, SAXException {
        try (CloseableHttpClient client = createClient();
             CloseableHttpResponse response = client.execute(new HttpGet(new URI(url)))) {
            // The stream is parsed while the response is still open; try-with-resources then
            // closes the response first and the client second.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(response.getEntity().getContent());
        }
    }

    private static JSONObject callApi(HttpUriRequest request, String authToken, String programKey)
            throws ClientProtocolException, IOException, JSONException {
        // A null token leaves the auth header off entirely, while the program key header is set on
        // every call.
        if (authToken != null) request.setHeader(AUTH_TOKEN_HEADER, authToken);
        request.setHeader(PROGRAM_KEY_HEADER, programKey);
        try (CloseableHttpClient client = createClient();
             CloseableHttpResponse response = client.execute(request)) {
            // The status code is not read: any reply body that is not a JSON object, such as an
            // empty body, ends in JSONException.
            return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
        }
    }

    private static CloseableHttpClient createClient() {
        // BasicHttpClientConnectionManager keeps a single connection, which is enough for the one
        // request each client makes.
        return HttpClientBuilder.create().useSystemProperties()
                .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSocketFactory()).build()))
                .build();
    }

    /**
     * TLS over the platform's default socket factory and trust, with the host name checked against
     * the server's certificate.
     */
    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket createSocket(HttpContext context) {
            // An unconnected plain socket; TLS goes on only after connectSocket has connected it.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            // Binding has to happen before connect, because a socket cannot be bound once it is
            // connected.
            if (localAddress != null) socket.bind(localAddress);
            socket.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, is passed so the TLS layer and the
            // certificate check below both work against the name the request used.
            return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose is true, so closing the TLS socket also closes the plain socket beneath
            // it.
            SSLSocket sslSocket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, target, port, true);
            // The explicit handshake makes a failed handshake throw here and gives the check below
            // an established session.
            sslSocket.startHandshake();
            if (!new DefaultHostnameVerifier().verify(target, sslSocket.getSession())) {
                // The socket is closed before throwing, so a certificate that does not match
                // leaves no open connection behind.
                sslSocket.close();
                throw new SSLPeerUnverifiedException("Certificate does not match " + target);
            }
            return sslSocket;
        }
    }
}
