/*
 * Robolectric tests of HttpManager.post2 against a JDK HttpServer on a free local port that
 * records each request's method and body and answers with reply. Every test posts through a
 * Recorder, which appends the hooks it gets to events and tags results with the thread they ran
 * on. awaitAfter runs the main looper until an after entry appears, and the test then compares
 * received and the exact order of events. One test posts to ApiUrls.PERSONAL_INFO after signing
 * in, to check parsing of a full profile reply.
 */
package com.obveren.szy.network;

import android.content.Context;
import android.os.Looper;

import com.obveren.szy.AppRunner;
import com.obveren.szy.api.ApiUrls;
import com.obveren.szy.model.personal.Personal;
import com.squareup.okhttp.Request;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

    private HttpServer capture;
    /**
     * Filled on the server's handler threads, hence the synchronized add; the tests read it only
     * after awaitAfter.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * volatile so the handler thread sees the value the test sets before posting.
     */
    private volatile String reply = "";
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        capture.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The \A delimiter makes the whole body one token; an empty body has none and is
                // recorded as the method and a space.
                try (InputStream in = exchange.getRequestBody(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                    synchronized (received) {
                        received.add(exchange.getRequestMethod() + " " + (s.hasNext() ? s.next() : ""));
                    }
                }
                // The request is recorded before the reply goes out, so received already holds it
                // by the time the callback writes after.
                byte[] body = reply.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        capture.start();
    }

    @After
    public void tearDown() {
        capture.stop(0);
    }

    private String captureUrl() {
        return "http://127.0.0.1:" + capture.getAddress().getPort() + "/echo";
    }

    /**
     * It looks for any after entry, not a count, so it waits for the end of one request only.
     */
    private boolean awaitAfter() throws Exception {
        return AppRunner.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains("after");
            }
        });
    }

    /** Records each hook it gets, in order, with the thread check for results. */
    private abstract class Recorder<T> extends JsonCallback<T> {
        @Override
        public void onError(Request request, Exception e) {
            // Only the simple class name is kept, so tests match the kind of failure, not its
            // message.
            events.add("error:" + e.getClass().getSimpleName());
        }

        @Override
        public void onAfter() {
            events.add("after");
        }

        void result(String what) {
            // Looper.myLooper() is null on a thread without a looper, so any result delivered off
            // the main thread is tagged other.
            events.add((Looper.myLooper() == Looper.getMainLooper() ? "main " : "other ") + what);
        }
    }

    @Test
    public void formPostStartsWithOsAndStringCallbackGetsRawBodyOnMainThread() throws Exception {
        reply = "{\"status\":200,\"msg\":\"ok\"}";
        Map<String, String> params = new LinkedHashMap<>();
        params.put("phone", "13800000000");
        params.put("note", "a b&c");

        HttpManager.post2(captureUrl(), params, new Recorder<String>() {
            @Override
            public void onSuccess(String response) {
                result(response);
            }
        }, null);

        assertTrue(awaitAfter());
        // This pins the body post2 sends: os=2 first, then the caller's parameters in insertion
        // order, with a space as %20 and & as %26.
        assertEquals(Arrays.asList("POST os=2&phone=13800000000&note=a%20b%26c"), received);
        // A String callback gets the reply text unchanged on the main thread, and onAfter follows
        // onSuccess.
        assertEquals(Arrays.asList("main " + reply, "after"), events);
    }

    @Test
    public void modelCallbackGetsTheParsedReplyOfTheServer() throws Exception {
        String token = AppRunner.signIn(AppRunner.PHONE);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("token", token);

        HttpManager.post2(ApiUrls.PERSONAL_INFO, params, new Recorder<Personal>() {
            @Override
            public void onSuccess(Personal response) {
                result(response.getStatus() + " " + response.getData().getName());
            }
        }, null);

        assertTrue(awaitAfter());
        // The status and the nested name both came through, so the reply was parsed into a
        // Personal together with its data.
        assertEquals(Arrays.asList("main 200 张建国", "after"), events);
    }

    @Test
    public void bodyThatDoesNotParseReachesOnError() throws Exception {
        reply = "<html>busy</html>";

        HttpManager.post2(captureUrl(), new LinkedHashMap<String, String>(), new Recorder<Personal>() {
            @Override
            public void onSuccess(Personal response) {
                result("success");
            }
        }, null);

        assertTrue(awaitAfter());
        // The Gson error reaches onError, onSuccess never runs, and onAfter still follows.
        assertEquals(Arrays.asList("error:JsonSyntaxException", "after"), events);
    }

    @Test
    public void unreachableServerReachesOnError() throws Exception {
        String url = captureUrl();
        // Stopped before posting, so nothing listens on the port any more.
        capture.stop(0);

        HttpManager.post2(url, new LinkedHashMap<String, String>(), new Recorder<String>() {
            @Override
            public void onSuccess(String response) {
                result("success");
            }
        }, null);

        assertTrue(awaitAfter());
        assertEquals(Arrays.asList("error:ConnectException", "after"), events);
    }

    @Test
    public void onBeforeGetsTheCallersContextAndReturningFalseSendsNothing() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        HttpManager.post2(captureUrl(), new LinkedHashMap<String, String>(), new Recorder<String>() {
            @Override
            public boolean onBefore(Request request, Context context) {
                events.add("before " + (context == app));
                // false stops this request before it is sent.
                return false;
            }

            @Override
            public void onSuccess(String response) {
                result("success");
            }
        }, app);

        // A second request gives awaitAfter something to wait for, since the stopped one never
        // writes after.
        Map<String, String> next = new LinkedHashMap<>();
        next.put("n", "2");
        HttpManager.post2(captureUrl(), next, new Recorder<String>() {
            @Override
            public void onSuccess(String response) {
                result("success");
            }
        }, null);

        assertTrue(awaitAfter());
        assertEquals(Arrays.asList("POST os=2&n=2"), received);
        // The stopped request's callback got only onBefore: no error entry and no after entry.
        assertEquals(Arrays.asList("before true", "main success", "after"), events);
    }
}
