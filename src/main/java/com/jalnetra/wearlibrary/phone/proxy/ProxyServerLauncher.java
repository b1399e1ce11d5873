/*
 * Starts a local HTTP proxy server once per process and routes each request it receives through an
 * upstream proxy named in the JVM system properties, or straight to the target when none is set.
 * The upstream host and port are looked up again for every request, so changes to those properties
 * reach later requests without a restart.
 */
package com.jalnetra.wearlibrary.phone.proxy;

import android.content.Context;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Queue;

import org.littleshoot.proxy.ChainedProxy;
import org.littleshoot.proxy.ChainedProxyAdapter;
import org.littleshoot.proxy.ChainedProxyManager;
import org.littleshoot.proxy.HttpProxyServerBootstrap;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

public class ProxyServerLauncher {
    /**
     * Set by the first start call; later calls return without doing anything, so the port from the
     * first call is the one kept.
     */
    private static boolean launched;
    private static int port;

    public static void start(Context context, int port) {
        if (!launched) {
            launched = true;
            ProxyServerLauncher.port = port;
            // Accepts only local clients and binds to the loopback address rather than every
            // interface.
            HttpProxyServerBootstrap httpProxyServerBootstrap = DefaultHttpProxyServer.bootstrap().withPort(port)
                    .withAllowLocalOnly(true)
                    .withListenOnAllAddresses(false);
            httpProxyServerBootstrap.withChainProxyManager(new ChainedProxyManager() {
                @Override
                public void lookupChainedProxies(HttpRequest httpRequest, Queue<ChainedProxy> chainedProxies) {
                    String proxyHost;

                    // Read for each request, not cached, so the choice follows the current
                    // property values.
                    proxyHost = System.getProperty("http.proxyHost");
                    String proxyHttpsHost = System.getProperty("https.proxyHost");
                    // The HTTPS proxy applies to tunnel (CONNECT) requests, the form HTTPS traffic
                    // takes, and to URIs starting with "https:" in any case. All other requests fall
                    // back to the HTTP proxy settings.
                    if (proxyHttpsHost != null && !"".equals(proxyHttpsHost.trim()) &&
                            (HttpMethod.CONNECT.equals(httpRequest.getMethod()) ||
                            httpRequest.getUri().trim().toLowerCase(Locale.US).startsWith("https:"))) {
                        chainedProxies.add(getChainedProxy(proxyHttpsHost, System.getProperty("https.proxyPort"), 443));
                    } else if (proxyHost != null && !"".equals(proxyHost.trim())) {
                        chainedProxies.add(getChainedProxy(proxyHost, System.getProperty("http.proxyPort"), 80));
                    } else {
                        // With neither proxy host set, the request goes straight to its target.
                        chainedProxies.add(ChainedProxyAdapter.FALLBACK_TO_DIRECT_CONNECTION);
                    }
                }
            }).start();
        }
    }

    /**
     * The port string is parsed each time the address is asked for, not once at creation.
     */
    private static ChainedProxyAdapter getChainedProxy(final String proxyHost, final String proxyPort, final int defPort) {
        return new ChainedProxyAdapter() {
            @Override
            public InetSocketAddress getChainedProxyAddress() {
                // For example, "8080" gives 8080, while a null or non-numeric value such as "abc"
                // gives defPort (443 or 80).
                int port = defPort;
                String proxyStr = proxyPort;
                if (proxyStr != null) {
                    try {
                        port = Integer.parseInt(proxyStr);
                    } catch (NumberFormatException e) {
                        // invalid port value: keep the default port
                    }
                }
                return new InetSocketAddress(proxyHost, port);
            }
        };
    }
}
