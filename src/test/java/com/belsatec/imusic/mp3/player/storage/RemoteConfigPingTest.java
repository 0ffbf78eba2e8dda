/*
 * Checks the codes that KeyboardUtils.requestServer hands to its listener: offline, then against a
 * local HTTP server and a port that nobody listens on. The address comes from the
 * imusic.config.url system property, which ping sets before each request and restore puts back
 * after the test. The listener drops each code into a queue that the test reads.
 */
package com.belsatec.imusic.mp3.player.storage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigPingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
    /**
     * Every code the listener gets is queued, so each request's answer is taken in order.
     */
    private final KeyboardUtils.RemoteConfigListener listener = codes::add;
    /** The build's own setting (pom.xml), back for the tests that follow. */
    private final String setting = System.getProperty("imusic.config.url");

    @After
    public void restore() {
        System.setProperty("imusic.config.url", setting);
    }

    private int ping(String url) throws InterruptedException {
        System.setProperty("imusic.config.url", url);
        KeyboardUtils.requestServer(app, listener);
        // Waits up to 10 s; a missing answer gives null, which fails the test when unboxed.
        return codes.poll(10, TimeUnit.SECONDS);
    }

    /** Offline the answer is -1 at once; online, 0 when the server answers, 1 on a socket error, -1 on any other failure. */
    @Test
    public void answersWithTheResultCodes() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the request fails at once, so the queue is read without waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        KeyboardUtils.requestServer(app, listener);
        assertEquals(Integer.valueOf(-1), codes.poll());
        shadowOf(cm).setActiveNetworkInfo(online);

        // Port 0 lets the system pick a free port for the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /config answers 200; the 404 of any other path is the "other failure" that
            // gives -1.
            boolean found = exchange.getRequestURI().getPath().equals("/config");
            byte[] body = "ok\n".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int closedPort;
        // The socket is closed at once, so this port has nothing listening and the connection is
        // refused, the socket error that gives 1.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals(0, ping(base + "/config"));
            assertEquals(-1, ping(base + "/missing"));
            assertEquals(1, ping("http://127.0.0.1:" + closedPort + "/config"));
        } finally {
            server.stop(0);
        }
    }
}
