/*
 * Runs an HTTP server on the loopback address at a free port. It records each request body,
 * decoded as form fields, in requests and answers with whatever answer holds when the request
 * arrives. useIn points the app's settings at it. waitFor lets tests wait for the app's background
 * threads by polling a condition while running the main looper.
 */
package com.melretec.hometheatreclient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The PC's server for the tests: on 127.0.0.1, it records each form POST and answers with {@link #answer}. */
public class TestServer {
    /**
     * The server's handler thread adds entries while the test thread reads them, so a
     * copy-on-write list is used.
     */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /**
     * volatile so the handler thread sees the value the test thread last set. It is read per
     * request, so it must be set before the action that sends.
     */
    public volatile String answer = "";
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which port() reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                // The limit 2 keeps any later '=' as part of the value.
                String[] keyValue = pair.split("=", 2);
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
            requests.add(form);
            // A length of 0 makes the server send a chunked body, so the answer can be of any
            // length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges. Later requests cannot
        // connect, and tests use this to get the not-connected case.
        server.stop(0);
    }

    /** Sets the app's settings to this server, with the password "secret". */
    public void useIn(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("ip_key_pref", "127.0.0.1")
                .putString("port_key_pref", String.valueOf(port()))
                .putString("pass_key_pref", "secret")
                .commit();
    }

    /** Runs the main looper until the app's background threads have brought about the condition. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give about 10 s, plus the looper time, before the test fails.
        for (int i = 0; i < 500; i++) {
            // Posted work, such as runOnUiThread blocks and toasts, runs only when the main looper
            // is idled in the test thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
