/*
 * Shared harness for the app's Robolectric tests. A single StubServer starts lazily once per JVM,
 * and its address goes into a system property before screens need it. signIn posts to that server
 * directly and stores the host and token in the app's preferences, so screens start signed in.
 * Replies reach the app through the main looper, so tests wait by running that looper in short
 * slices through idleUntil. awaitStarted, open and start use it to follow the app from one
 * activity to the next. SignedIn and MainList are JUnit rules that set this up per test and drop
 * EventBus subscriptions afterwards.
 */
package com.obveren.szy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.library.page.request.PageRequest;
import com.library.pulltorefresh.PullToRefreshListView;
import com.library.router.Router;
import com.obveren.stub.server.StubServer;
import com.obveren.szy.event.EventClose;
import com.obveren.szy.event.EventLoginInvalid;
import com.obveren.szy.event.EventRefresh;
import com.obveren.szy.util.PrefsHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would under Robolectric: one server stand-in for the JVM, the splash's
 * address pointed at it, screens started from the intents the app fires, and the main looper run
 * while the app waits for the network.
 */
public final class AppRunner {
    public static final String PHONE = "13800000000";
    public static final String PASSWORD = "123456";
    /** The events the screens post while a SignedIn test runs, as "refresh 3001" or "login invalid true". */
    public static final List<String> events = new ArrayList<>();
    /**
     * Created once by server() and kept for the rest of the JVM; nothing here stops it.
     */
    private static StubServer server;

    private AppRunner() {
    }

    /**
     * synchronized so that two callers cannot start two servers.
     */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                // Started with port 0, and the address actually in use is read back from baseUrl.
                server = StubServer.start(0);
            } catch (IOException e) {
                // A failed start becomes unchecked so callers need no throws clause. server stays
                // null, so the next call tries again.
                throw new IllegalStateException(e);
            }
            // Set only on the first start, before the address is returned to anyone.
            System.setProperty("szy.appmanager", server.baseUrl());
        }
        return server;
    }

    /** A second stand-in, its data file written with one text replaced; the caller stops it. */
    public static StubServer serverWith(String text, String replacement) throws IOException {
        // A fresh temp file on each call, so tests with different replacements share no data.
        File data = File.createTempFile("data", ".json");
        // The path is relative to the working directory, so tests must run from the folder that
        // holds stubs/server.
        String json = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8);
        // String.replace swaps every occurrence of text, not just the first. If text is absent,
        // the copy equals the original.
        Files.write(data.toPath(), json.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        return StubServer.start(0, data.getPath());
    }

    /** Stores the host and a token as the splash and the login screen do. */
    public static String signIn(String phone) throws Exception {
        // Calls server(), so signing in also starts the stub server when it is not yet running.
        PrefsHelper.getInstance().putString("host", server().baseUrl());
        // Posted straight to the server, without going through the app's login screen.
        String body = post("/driver/login", "phone=" + phone + "&password=" + URLEncoder.encode(PASSWORD, "UTF-8"));
        // Expects a reply shaped as data.token; any other shape throws JSONException and fails the
        // test's setup.
        String token = new JSONObject(body).getJSONObject("data").getString("token");
        PrefsHelper.getInstance().putString("login_token", token);
        return token;
    }

    /** Takes the device off the network, as far as the app's network check can tell; returns that network. */
    public static NetworkInfo noNetwork() {
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        // Only the shadow's active network is cleared, which is what
        // NetworkUtil.isNetworkAvailable reads.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // Returned so that network() can restore exactly this object.
        return network;
    }

    /** Puts the device back on the network that noNetwork took away. */
    public static void network(NetworkInfo network) {
        shadowOf(connectivity()).setActiveNetworkInfo(network);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static String post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
        // setDoOutput turns the request into a POST with the form as its body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // Statuses 400 and up are read from the error stream, so error bodies come back as text
        // instead of throwing.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /** Runs the main looper, with its clock, until the condition holds or ten seconds pass. */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        // The 10-second deadline is wall-clock time, separate from the looper clock that idleFor
        // moves.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper clock 20 ms ahead and runs whatever falls due, so delayed
            // posts fire too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return true;
            }
            // The real sleep lets other threads, such as network calls, progress between passes.
            Thread.sleep(10);
        }
        // Returns false rather than throwing, so each caller decides whether a timeout fails the
        // test.
        return false;
    }

    /** Runs the main looper until the toast with this text shows; false if it does not. */
    public static boolean toastShows(final String text) throws Exception {
        return idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast is compared, so a toast that a later one replaced does not
                // count.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Waits for the app to start an activity and returns that intent, or null. */
    public static Intent awaitStarted() throws Exception {
        // A one-element array lets the anonymous Callable hand the intent out.
        final Intent[] started = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each start is seen only
                // once.
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        // null when nothing started within the wait.
        return started[0];
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        // Only the component class picks the activity; the intent itself becomes that activity's
        // starting intent.
        Class<T> target = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible, so the screen is on display
        // when returned.
        return Robolectric.buildActivity(target, intent).setup().get();
    }

    /** Opens a page as the app does and returns the screen it started. */
    public static <T extends Activity> T open(PageRequest request) throws Exception {
        // With no caller given, the request starts from the application context, which is where
        // awaitStarted looks.
        request.start();
        return start(awaitStarted());
    }

    /** Signs in as the sample driver before each test and records the screens' events in events. */
    public static class SignedIn extends ExternalResource {
        public String token;

        @Override
        protected void before() throws Exception {
            // Sign-in comes before the list is cleared, so events from earlier tests are dropped
            // before this one's are recorded.
            token = signIn(PHONE);
            events.clear();
            // Registering the rule itself routes the screens' events to its Subscribe methods.
            // after must unregister it, or an old rule would keep recording into events during
            // later tests.
            EventBus.getDefault().register(this);
        }

        @Override
        protected void after() {
            EventBus.getDefault().unregister(this);
        }

        @Subscribe
        public void refresh(EventRefresh e) {
            events.add("refresh " + e.getWhich());
        }

        @Subscribe
        public void close(EventClose e) {
            events.add("close " + e.getWhich());
        }

        @Subscribe
        public void loginInvalid(EventLoginInvalid e) {
            events.add("login invalid " + e.isInvalid());
        }
    }

    /**
     * Main's missions or records list as a driver sees it; rows count from 0 under the list's
     * header, if any. After each test main is unsubscribed: it is never destroyed here, so it would
     * stay subscribed for later tests in this JVM.
     */
    public static class MainList extends ExternalResource {
        private final int tab;
        private final int listId;
        /**
         * The server address used only by serverTotal.
         */
        private final String path;
        public Activity main;
        public String token;
        public ViewGroup loadingLayout;
        public PullToRefreshListView plv;
        public ListView list;

        /** tab: the tab to tap, or 0 for the first, shown at the start; path: the list's server address. */
        public MainList(int tab, int listId, String path) {
            this.tab = tab;
            this.listId = listId;
            this.path = path;
        }

        /** Signs in, opens main through the router, picks the tab and waits for the list's first answer. */
        public void open(String phone) throws Exception {
            token = signIn(phone);
            // Goes through the router as the app does, so main is built from the intent the
            // application started.
            main = AppRunner.open(Router.build("activity://main"));
            if (tab != 0) {
                // The tab is clicked before the list is looked up, as the list may only exist once
                // its tab shows.
                main.findViewById(tab).performClick();
            }
            plv = (PullToRefreshListView) main.findViewById(listId);
            list = plv.getRefreshableView();
            // The loading views sit in the list's parent, which is where loaded() looks for
            // pb_loading.
            loadingLayout = (ViewGroup) plv.getParent();
            // Fails the test if the first answer does not arrive within idleUntil's wait.
            assertTrue(loaded());
        }

        /** Runs the main looper until the list's loading view has gone; false if it stays. */
        public boolean loaded() throws Exception {
            return idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // isShown also turns false when a parent is hidden; either way the list counts
                    // as loaded.
                    return !loadingLayout.findViewById(R.id.pb_loading).isShown();
                }
            });
        }

        /** The list's fragment in main. */
        public <T> T fragment(Class<T> type) {
            for (Fragment fragment : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment)) {
                    return type.cast(fragment);
                }
            }
            // An AssertionError, so a missing fragment reports as a test failure.
            throw new AssertionError("no " + type.getSimpleName());
        }

        @Override
        protected void after() {
            // Checked so main is only unregistered when it exists and subscribed, for instance not
            // when open failed early.
            if (main != null && EventBus.getDefault().isRegistered(main)) {
                EventBus.getDefault().unregister(main);
            }
        }

        public int rows() {
            // The adapter counts header and footer views too. For example, 12 entries with one
            // header and one footer are 10 rows.
            return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
        }

        public Callable<Boolean> rowsAre(final int count) {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return rows() == count;
                }
            };
        }

        /** The row's view, scrolled into view as a user would. */
        public View row(int row) {
            // Rows count from 0 under the header, so with one header row 0 is position 1.
            int position = row + list.getHeaderViewsCount();
            list.setSelection(position);
            // Running the looper lets the selection be laid out before the children are read.
            shadowOf(Looper.getMainLooper()).idle();
            // getChildAt counts from the first visible position: position 5 with first visible 3
            // is child 2.
            return list.getChildAt(position - list.getFirstVisiblePosition());
        }

        /** Scrolls the list to the row and lays it out at once, without running the main looper. */
        public void scrollNow(int row) {
            list.setSelection(row + list.getHeaderViewsCount());
            // Measuring and laying out at the current size makes the list bind the rows up to the
            // selection without running the main looper, so replies queued there stay waiting.
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }

        /**
         * Scrolls to the last row, so that the next page is asked for, and has the handler reload
         * the list, as main asks it to on a refresh, while that page's reply waits on the main
         * looper; then scrolls to the end again.
         */
        public void reloadWhileAPageIsOnItsWay(Handler handler) throws Exception {
            // The row count from before the reload, so the same last row is visited afterwards.
            int last = rows() - 1;
            scrollNow(last);
            // Real time for the request made by the scroll to come back while the looper stays
            // still.
            Thread.sleep(500);
            // Called directly rather than sent, so the reload runs now, ahead of the waiting
            // reply.
            handler.handleMessage(Message.obtain(null, 1));
            assertTrue(loaded());
            // Visiting row 0 and then the last row runs the looper, delivering the waiting reply
            // and reaching the end again.
            row(0);
            row(last);
        }

        /** The row's item, as the list's adapter holds it. */
        @SuppressWarnings("unchecked")
        public <T> T item(int row) {
            // Header offset as in row(), so row 0 is the first item under the header.
            return (T) list.getItemAtPosition(row + list.getHeaderViewsCount());
        }

        /** The text of the list's footer row (row, then its content: progress and text). */
        public String footerText() {
            // The last adapter position is the footer. A new view from the adapter works even when
            // the footer is off screen.
            ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
            View content = footer.getChildAt(0);
            // A hidden content view means no footer text, which is returned as "".
            return content.getVisibility() == View.VISIBLE ? ((TextView) ((ViewGroup) content).getChildAt(1)).getText().toString() : "";
        }

        /** A finger dragging the list down from its top and letting go. */
        public void pull() {
            // Scrolled to the top first, where a downward drag reads as a pull.
            list.setSelection(0);
            shadowOf(Looper.getMainLooper()).idle();
            long t = SystemClock.uptimeMillis();
            // Down at y 20, then moves every 60 px from 60 to 420 at times t+60 to t+420, then up
            // at 420 after 500 ms: a 400 px drag.
            plv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
            for (int y = 60; y <= 420; y += 60) {
                plv.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
            }
            plv.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 420, 0));
        }

        /** The number of rows the server has for the list. */
        public int serverTotal() throws Exception {
            // limit=1 keeps the reply to one row; only data.total is read from it.
            String reply = post(path, "offset=1&limit=1&token=" + token);
            return new JSONObject(reply).getJSONObject("data").getInt("total");
        }
    }

    public static String text(Activity screen, int id) {
        // Casts to TextView, so the id must name a TextView on this screen or the call throws.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static ListView list(Activity screen) {
        // Every screen passed here must hold lv_goods_list.
        return (ListView) screen.findViewById(R.id.lv_goods_list);
    }

    /** The goods or sub-order row at this position, as the screen's adapter binds it. */
    public static View item(Activity screen, int position) {
        // A fresh view from the adapter with no convertView, so it exists even for positions off
        // screen, but it is not attached to the list.
        return list(screen).getAdapter().getView(position, null, list(screen));
    }

    /** The number of the dial intent the app started last. */
    public static String dialled() {
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails the test unless the next activity started from the application is a dial.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The data string keeps the tel: scheme that PhoneUtil puts in front of the number.
        return dial.getDataString();
    }
}
