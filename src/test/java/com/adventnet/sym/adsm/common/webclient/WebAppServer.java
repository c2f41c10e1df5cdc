package com.adventnet.sym.adsm.common.webclient;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** The web application (src/main/webapp) in Jetty on a free loopback port, for the HTTP tests. */
public class WebAppServer {

    /** Starts it; its base URL is "http://127.0.0.1:" + the connector's port. */
    public static Server start() throws Exception {
        // Port 0 lets the system pick a free loopback port, so runs never clash over a fixed one;
        // baseUrl reads back the port actually bound.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // Parent-first class loading makes the webapp use the test classpath's classes instead of
        // loading second copies of them.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        return server;
    }

    public static String baseUrl(Server server) {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
}
