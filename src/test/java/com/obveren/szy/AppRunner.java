package com.obveren.szy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obveren.stub.server.StubServer;
import com.obveren.szy.event.EventClose;
import com.obveren.szy.event.EventLoginInvalid;
import com.obveren.szy.event.EventRefresh;
import com.obveren.szy.util.PrefsHelper;

import org.greenrobot.eventbus.Subscribe;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would under Robolectric: one server stand-in for the JVM, the splash's
 * address pointed at it, screens started from the intents the app fires, and the main looper run
 * while the app waits for the network.
 */
public final class AppRunner {
    public static final String PHONE = "13800000000";
    public static final String PASSWORD = "123456";
    private static StubServer server;

    private AppRunner() {
    }

    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("szy.appmanager", server.baseUrl());
        }
        return server;
    }

    /** Stores the host and a token as the splash and the login screen do. */
    public static String signIn(String phone) throws Exception {
        PrefsHelper.getInstance().putString("host", server().baseUrl());
        String body = post("/driver/login", "phone=" + phone + "&password=" + URLEncoder.encode(PASSWORD, "UTF-8"));
        String token = new org.json.JSONObject(body).getJSONObject("data").getString("token");
        PrefsHelper.getInstance().putString("login_token", token);
        return token;
    }

    /** Takes the device off the network, as far as the app's network check can tell. */
    public static void noNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    public static String post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /** Runs the main looper, with its clock, until the condition holds or ten seconds pass. */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Waits for the app to start an activity and returns that intent, or null. */
    public static Intent awaitStarted() throws Exception {
        final Intent[] started = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> target = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(target, intent).setup().get();
    }

    /** Records the events the screens post, as "refresh 3001", "close 1000" or "login invalid true". */
    public static class Events {
        public final List<String> seen = new ArrayList<>();

        @Subscribe
        public void refresh(EventRefresh e) {
            seen.add("refresh " + e.getWhich());
        }

        @Subscribe
        public void close(EventClose e) {
            seen.add("close " + e.getWhich());
        }

        @Subscribe
        public void loginInvalid(EventLoginInvalid e) {
            seen.add("login invalid " + e.isInvalid());
        }
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.lv_goods_list);
    }

    /** The goods or sub-order row at this position, as the screen's adapter binds it. */
    public static View item(Activity screen, int position) {
        return list(screen).getAdapter().getView(position, null, list(screen));
    }

    /** The number of the dial intent the app started last. */
    public static String dialled() {
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        return dial.getDataString();
    }
}
