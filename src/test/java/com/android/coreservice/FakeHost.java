package com.android.coreservice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The host's end of the link on a loopback socket, for tests. */
class FakeHost implements AutoCloseable {
    private final ServerSocket server;
    private Socket device;
    private PrintWriter out;
    private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    private final List<JSONObject> passed = new ArrayList<>();

    FakeHost() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("coreservice.host", "127.0.0.1");
        System.setProperty("coreservice.port", String.valueOf(server.getLocalPort()));
    }

    /** Waits for the device to link, then reads what it sends. */
    FakeHost accept() throws Exception {
        if (!tryAccept(10000)) {
            throw new AssertionError("the device did not link");
        }
        return this;
    }

    boolean tryAccept(int timeoutMs) throws Exception {
        server.setSoTimeout(timeoutMs);
        try {
            device = server.accept();
        } catch (java.net.SocketTimeoutException e) {
            return false;
        }
        out = new PrintWriter(device.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(device.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    events.add(new JSONObject(line));
                }
            } catch (Exception e) {
                // link closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    void send(String request) {
        out.println(request);
    }

    /**
     * The next event of that name within the time, running the main looper while it waits;
     * events of other names are kept for later.
     */
    private JSONObject poll(String event, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            for (JSONObject e : passed) {
                if (e.getString("event").equals(event)) {
                    passed.remove(e);
                    return e;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject e = events.poll(20, TimeUnit.MILLISECONDS);
            if (e != null) {
                passed.add(e);
            }
        }
        return null;
    }

    JSONObject next(String event) throws Exception {
        JSONObject e = poll(event, 10000);
        if (e == null) {
            throw new AssertionError("no " + event + " event");
        }
        return e;
    }

    /** Whether an event of that name arrives within a short time. */
    boolean sees(String event) throws Exception {
        return poll(event, 500) != null;
    }

    /** Sends a request and gives the code it is answered with. */
    int call(String request) throws Exception {
        send(request);
        return next("respondCode").getInt("code");
    }

    @Override
    public void close() throws Exception {
        if (device != null) {
            device.close();
        }
        server.close();
    }
}
