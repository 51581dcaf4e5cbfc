/*
 * Checks the rules that the my-missions order screens share, reusing OrderChainTest's open and act
 * helpers. It covers a missing order id, and a details request sent to a refused port and then
 * retried. It also covers opening offline, a 400 answer that keeps the screen open, a 401 that
 * ends on the login screen, and the returned-goods ending. ApiUrls.ORDER_DETAILS is a static field
 * seen by every test in the process, so the test that redirects it restores it in a finally block.
 */
package com.obveren.szy.module.mymission;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.library.router.Router;
import com.obveren.szy.AppRunner;
import com.obveren.szy.R;
import com.obveren.szy.api.ApiUrls;
import com.obveren.szy.module.authentication.LoginActivity;
import com.obveren.szy.module.transportrecord.OrderCompleteActivity;
import com.obveren.szy.util.PrefsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import static com.obveren.szy.AppRunner.events;
import static com.obveren.szy.module.mymission.OrderChainTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the my-missions order screens share: no order id, a failed request and its retry, a
 * 400 and a 401 answer, and the order_status the complete screen reads. Orders 5001, 5004, 5008
 * and 5010 of the data file.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    /**
     * The same signed-in rule as OrderChainTest, applied around each test here.
     */
    @Rule
    public final AppRunner.SignedIn driver = new AppRunner.SignedIn();

    @Test
    public void withoutAnOrderIdEachScreenCloses() throws Exception {
        // Each route is built without an order_id. Every screen must finish and show the same
        // toast, and the route is the assertion message, so a failure names the screen.
        for (String route : Arrays.asList("activity://order_wait_confirm", "activity://order_wait_load",
                "activity://order_wait_to_start", "activity://order_on_transport", "activity://order_wait_unload",
                "activity://order_complete")) {
            Activity screen = AppRunner.open(Router.build(route));
            assertTrue(route, screen.isFinishing());
            assertEquals("数据异常，请稍后再试", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void failedRequestShowsTheErrorAndTheLoadingLayoutRetries() throws Exception {
        String detailsUrl = ApiUrls.ORDER_DETAILS;
        // Port 0 binds a free loopback port. It is closed before any request, so connections to it
        // are refused and the details call fails quickly instead of waiting.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The host is taken from the bound socket, so the URL points at exactly the address and
        // port just freed.
        ApiUrls.ORDER_DETAILS = "http://" + closed.getInetAddress().getHostAddress() + ":" + closed.getLocalPort() + "/order/details";
        closed.close();
        final View loadingLayout;
        final Activity screen;
        try {
            screen = open("activity://order_on_transport", "5008");
            loadingLayout = screen.findViewById(R.id.loading_layout);
            // The loading layout turns clickable once the load has failed, which is when idling
            // stops. The finally block then restores the URL whether this assertion passes or not.
            assertTrue(AppRunner.idleUntil(() -> loadingLayout.isClickable()));
        } finally {
            ApiUrls.ORDER_DETAILS = detailsUrl;
        }
        assertEquals("系统繁忙，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_error).getVisibility());

        // The retry goes to the restored URL, so the details load now, and the layout is no longer
        // clickable afterwards.
        loadingLayout.performClick();
        OrderChainTest.assertShows(screen, "ZD5008", "电子元器件", "线材");
        assertFalse(loadingLayout.isClickable());
    }

    /** A finger tapping the middle of the view, through the screen's window as Android hands it on. */
    private static void tap(View view) {
        // getLocationInWindow gives the view's top-left in window coordinates, and half the size
        // is added to reach its centre. For example, a view at (20, 100) sized 200 by 40 is tapped
        // at (120, 120).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Dispatching to the root view lets Android's own hit-testing pick the target, unlike
        // performClick. The up event is stamped 50 ms after the down.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the main looper's queued work, so whatever the touch posted has run before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openedOfflineTheErrorViewAndItsRetryButtonRetry() throws Exception {
        // noNetwork returns the previous network info, which AppRunner.network puts back later.
        NetworkInfo network = AppRunner.noNetwork();
        Activity screen = open("activity://order_on_transport", "5008");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_error).getVisibility());
        // Opening offline shows exactly one toast and the error view.
        assertEquals(1, ShadowToast.shownToastCount());

        // Tapping the error message while still offline retries and fails again, which raises the
        // toast count to two.
        tap(screen.findViewById(R.id.tv_error_message));
        assertEquals(2, ShadowToast.shownToastCount());
        // The network is restored before the retry button is tapped, so this retry loads the
        // details.
        AppRunner.network(network);
        tap(screen.findViewById(R.id.btn_error_retry));
        OrderChainTest.assertShows(screen, "ZD5008", "电子元器件", "线材");
    }

    @Test
    public void status400ShowsTheServersMessage() throws Exception {
        // 5999 is not in the data, so the server's own message is shown as the toast. The screen
        // keeps its error view and a clickable loading layout.
        Activity unknown = open("activity://order_wait_to_start", "5999");
        assertTrue(AppRunner.toastShows("订单不存在"));
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.ll_error).getVisibility());
        assertTrue(unknown.findViewById(R.id.loading_layout).isClickable());

        // 5001 loads normally, but its server status is 1, so the start-load action is refused.
        // The status stays 1, the screen stays open and no activity is started.
        Activity notYet = open("activity://order_wait_load", "5001");
        OrderChainTest.assertShows(notYet, "ZD5001", "办公用品");
        notYet.findViewById(R.id.btn_start_load).performClick();
        assertTrue(AppRunner.toastShows("订单当前状态不允许此操作"));
        assertEquals(1, AppRunner.server().orderStatus("5001"));
        assertFalse(notYet.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void status401ClosesMainAndOpensLogin() throws Exception {
        // Replaces the stored token with one the server refuses, so the first details request gets
        // a 401.
        PrefsHelper.getInstance().putString("login_token", "expired");
        Activity screen = open("activity://order_wait_confirm", "5004");

        Intent login = AppRunner.awaitStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("登录失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // The 401 must post close 1000 before login invalid true, and the whole list is compared
        // in that order.
        assertEquals(Arrays.asList("close 1000", "login invalid true"), events);
    }

    @Test
    public void returnedGoodsEndOnTheCompleteScreenAsReturned() throws Exception {
        Activity screen = open("activity://order_wait_unload", "5010");
        OrderChainTest.assertShows(screen, "ZD5010", "办公用品");

        // Returning goods moves 5010 to status 7 and posts the same two events as a normal
        // completion.
        Intent next = OrderChainTest.act(screen, R.id.btn_return_goods, "5010", 7, OrderCompleteActivity.class,
                "refresh 3001", "refresh 3000");
        assertEquals(7, next.getIntExtra("order_status", 0));
        TextView outcome = AppRunner.start(next).findViewById(R.id.tv_order_complete_status);
        assertEquals("退货", outcome.getText().toString());
        // The returned outcome also has its own text colour, compared as a packed ARGB int.
        assertEquals(Color.parseColor("#F78848"), outcome.getCurrentTextColor());
    }
}
