package com.mibeza.sdk.android.videoad;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A local HTTP server that records the paths of the GETs it receives. */
class TrackingServer {

    final List<String> hits = new CopyOnWriteArrayList<String>();
    private final HttpServer server;

    TrackingServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.add(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Waits up to five seconds for a GET of the path. */
    boolean await(String path) throws InterruptedException {
        for (int i = 0; i < 100 && !hits.contains("/" + path); i++) Thread.sleep(50);
        return hits.contains("/" + path);
    }

    void stop() {
        server.stop(0);
    }
}
