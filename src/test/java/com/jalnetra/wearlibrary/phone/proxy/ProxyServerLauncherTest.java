/*
 * Checks that the proxy started by ProxyServerLauncher forwards a plain HTTP request straight to
 * the origin, then sends one through the upstream named by http.proxyHost and http.proxyPort, and
 * passes a CONNECT tunnel request to the upstream named by https.proxyHost and https.proxyPort.
 * Each test starts two NanoHTTPD servers on free loopback ports, an origin and an upstream, and
 * each answers with its own name. The returned body and the request targets each server recorded
 * show which way a request went. The proxy is started once for the class, and the tests change
 * JVM-wide system properties, so each test puts the old values back in finally.
 */
package com.jalnetra.wearlibrary.phone.proxy;

import static org.junit.Assert.assertEquals;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProxyServerLauncherTest {
    /** The launcher starts one server per JVM. */
    private static int port;

    /** Answers every request with a fixed body and records the request URI as received. */
    private static class Server extends NanoHTTPD {
        /**
         * Synchronized because NanoHTTPD serves each connection on its own thread while the test
         * thread reads the list in assertEquals.
         */
        final List<String> uris = Collections.synchronizedList(new ArrayList<String>());
        private final String body;

        Server(String body) throws Exception {
            // Binds to loopback on a port that freePort just found unused; callers read the actual
            // port back with getListeningPort.
            super("127.0.0.1", freePort());
            this.body = body;
            // The 10000 is the socket read timeout in milliseconds; true runs the server threads
            // as daemons, so a server still running cannot keep the JVM alive.
            start(10000, true);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // For a direct request getUri is just the path, but when the proxy uses this server as
            // its upstream it is the whole absolute URL, or host:port for CONNECT; the assertions
            // compare against exactly that.
            uris.add(session.getUri());
            return newFixedLengthResponse(body);
        }
    }

    @BeforeClass
    public static void startProxy() throws Exception {
        // Kept in the static field so both tests connect to the same proxy instance.
        port = freePort();
        ProxyServerLauncher.start(null, port);
    }

    private static int freePort() throws Exception {
        // Port 0 makes the OS choose an unused port; the socket is closed when the try ends, so
        // the caller can bind the number again.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static String get(String url, int proxyPort) throws Exception {
        // An HTTP-type Proxy makes HttpURLConnection send the request, with its absolute URL, to
        // proxyPort instead of to the URL's host, so every call here goes through the launcher's
        // proxy.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(proxy);
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        // getInputStream throws for an error status, so a failure in the proxy fails the test
        // instead of returning an error page as the body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void forwardsDirectlyThenThroughConfiguredUpstreamProxy() throws Exception {
        String oldHost = System.getProperty("http.proxyHost");
        String oldPort = System.getProperty("http.proxyPort");
        Server origin = new Server("origin");
        Server upstream = new Server("upstream");
        try {
            // With no upstream configured, the first request must go straight to the origin.
            System.clearProperty("http.proxyHost");
            String base = "http://127.0.0.1:" + origin.getListeningPort();

            assertEquals("origin", get(base + "/direct", port));
            // The origin saw only the path, the form of a direct request rather than one relayed
            // through another proxy.
            assertEquals(Collections.singletonList("/direct"), origin.uris);

            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(upstream.getListeningPort()));
            // The upstream is looked up per server connection, and the kept-alive client connection
            // still holds the direct one to 127.0.0.1: ask for another authority.
            String chained = "http://localhost:" + origin.getListeningPort() + "/chained";
            assertEquals("upstream", get(chained, port));
            // The upstream received the full URL as its request target and answered with its own
            // body; the origin count staying at 1 shows the chained request never reached the
            // origin.
            assertEquals(Collections.singletonList(chained), upstream.uris);
            assertEquals(1, origin.uris.size());
        } finally {
            origin.stop();
            upstream.stop();
            restore("http.proxyHost", oldHost);
            restore("http.proxyPort", oldPort);
        }
    }

    @Test
    public void httpsTunnelGoesThroughConfiguredHttpsProxy() throws Exception {
        String oldHost = System.getProperty("https.proxyHost");
        String oldPort = System.getProperty("https.proxyPort");
        Server origin = new Server("origin");
        Server upstream = new Server("upstream");
        try (Socket s = new Socket("127.0.0.1", port)) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(upstream.getListeningPort()));
            // An HTTPS request reaches the proxy as a tunnel request whose target is host:port.
            String target = "127.0.0.1:" + origin.getListeningPort();
            s.setSoTimeout(10000);
            // A raw socket is used so the test can send a bare CONNECT line and check only where
            // the proxy forwards it, with no TLS handshake afterwards.
            s.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // Blocks until the proxy sends back its first reply line, or until the 10-second
            // timeout set above expires, so the upstream has handled the request before its list
            // is checked.
            new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            assertEquals(Collections.singletonList(target), upstream.uris);
        } finally {
            origin.stop();
            upstream.stop();
            restore("https.proxyHost", oldHost);
            restore("https.proxyPort", oldPort);
        }
    }

    /**
     * Restores a system property to its value from before the test, clearing it when there was
     * none, because setProperty rejects a null value.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
