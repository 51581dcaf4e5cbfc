/*
 * Covers the S order screens under Robolectric, each opened by route with the order id as its key.
 * Every test first waits through loaded, which idles until the goods list has an adapter and the
 * error view is gone. The action tests tap through any confirm dialog and check that a
 * LoadingDialog was shown. They then read the server's new status, the ordered events list and the
 * next intent's extras. The error tests repeat the shared rules: a missing id closes the screen, a
 * refused connection shows the error and retries from the loading layout, a 400 shows the server's
 * text and a 401 opens login.
 */
package com.obveren.szy.module.order.s;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.library.router.Router;
import com.obveren.szy.AppRunner;
import com.obveren.szy.R;
import com.obveren.szy.api.ApiUrls;
import com.obveren.szy.dialog.LoadingDialog;
import com.obveren.szy.model.order.OrderDetails;
import com.obveren.szy.module.authentication.LoginActivity;
import com.obveren.szy.module.mymission.OrderWaitLoadActivity;
import com.obveren.szy.util.PrefsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.obveren.szy.AppRunner.dialled;
import static com.obveren.szy.AppRunner.events;
import static com.obveren.szy.AppRunner.item;
import static com.obveren.szy.AppRunner.list;
import static com.obveren.szy.AppRunner.open;
import static com.obveren.szy.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The S order screens, opened with the extras the T screens' rows put, and the error rules all
 * order screens share.
 */
@RunWith(RobolectricTestRunner.class)
public class SOrderScreensTest {
    /**
     * The signed-in rule wraps each test, as in the other order screen tests.
     */
    @Rule
    public final AppRunner.SignedIn driver = new AppRunner.SignedIn();

    @Test
    public void waitConfirmLoadsByIdCallsAndConfirms() throws Exception {
        Activity screen = open(Router.build("activity://s_order_wait_confirm").putString("order_id", "100101"));
        // Nothing is read from the views until the details are bound and no error is showing.
        assertTrue(loaded(screen));

        assertEquals("ZD100101", text(screen, R.id.tv_order_number));
        // The goods count is shown as text, so it is compared as the string 10.
        assertEquals("10", text(screen, R.id.tv_goods_number));
        assertEquals("办公用品", text(item(screen, 0), R.id.tv_goods_name));
        // callFromPopup taps the number and returns its label, so the dialled() check right after
        // it sees that tap.
        assertEquals("收货人 孙小姐 13700000003", callFromPopup(screen, R.id.btn_call_consignee));
        assertEquals("tel:13700000003", dialled());

        screen.findViewById(R.id.btn_confirm_order).performClick();
        // Confirming has no confirm dialog, so the latest dialog right after the tap is already
        // the LoadingDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        Intent next = AppRunner.awaitStarted();
        assertEquals(OrderWaitLoadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("100101", next.getStringExtra("order_id"));
        // The details extra is cast back to OrderDetails and its order code is compared, so it
        // must be the loaded order and not an empty object.
        assertEquals("ZD100101", ((OrderDetails) next.getParcelableExtra("order_details")).getData().getOrderCode());
        // The server's status for 100101 must now be 2, and the only event must be refresh 3001.
        assertEquals(2, AppRunner.server().orderStatus("100101"));
        assertEquals(Arrays.asList("refresh 3001"), events);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void onTransportLoadsByIdAndReturnsGoods() throws Exception {
        Activity screen = open(Router.build("activity://s_order_on_transport").putString("order_id", "101101"));
        assertTrue(loaded(screen));

        // Counts adapter items, not laid-out children, so rows that are not on screen still count.
        assertEquals(2, list(screen).getAdapter().getCount());
        assertEquals("发货人 王调度 02150001234", callFromPopup(screen, R.id.btn_call_consigner));
        assertEquals("tel:02150001234", dialled());

        screen.findViewById(R.id.btn_return_goods).performClick();
        // Returning goods asks for confirmation first. The latest dialog is cast to AlertDialog
        // and its message is read through the shadow.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("请您确认退货", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the positive button's work, so the LoadingDialog exists
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        Intent next = AppRunner.awaitStarted();
        assertEquals(SOrderCompleteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("101101", next.getStringExtra("order_id"));
        // The order_status extra and the server must both read 7, and the events must be refresh
        // 3001 then refresh 3000.
        assertEquals(7, next.getIntExtra("order_status", 0));
        assertEquals(7, AppRunner.server().orderStatus("101101"));
        assertEquals(Arrays.asList("refresh 3001", "refresh 3000"), events);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void completeReadsTheStatusExtraLoadsByIdAndRefreshesOnBack() throws Exception {
        // The complete screen takes the status as an int extra besides the id. With 6, the status
        // text must read as completed.
        Activity screen = open(Router.build("activity://s_order_complete").putString("order_id", "101301")
                .putInt("order_status", 6));
        assertTrue(loaded(screen));

        assertEquals("已完成", text(screen, R.id.tv_order_complete_status));
        assertEquals("ZD101301", text(screen, R.id.tv_order_number));
        assertEquals(1, list(screen).getAdapter().getCount());
        assertEquals("收货人 孙小姐 13700000003", callFromPopup(screen, R.id.btn_call_consignee));
        assertEquals("tel:13700000003", dialled());
        screen.findViewById(R.id.btn_backward).performClick();
        // Going back from the complete screen posts only refresh 3002, and then the screen
        // finishes.
        assertEquals(Arrays.asList("refresh 3002"), events);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutOrderIdTheScreenCloses() throws Exception {
        Activity screen = open(Router.build("activity://s_order_wait_confirm"));
        assertEquals("数据异常，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedLoadShowsErrorAndRetriesOnTap() throws Exception {
        String details = ApiUrls.ORDER_DETAILS;
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        ApiUrls.ORDER_DETAILS = "http://127.0.0.1:" + closed.getLocalPort() + "/order/details";
        final Activity screen;
        try {
            screen = open(Router.build("activity://s_order_on_transport").putString("order_id", "100102"));
            // Stops idling once the error view is visible, which is a different signal from the
            // clickable loading layout used in OrderRulesTest.
            assertTrue(AppRunner.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return screen.findViewById(R.id.ll_error).getVisibility() == View.VISIBLE;
                }
            }));
        } finally {
            // Restored in finally, because ApiUrls.ORDER_DETAILS is static and a failed assertion
            // would otherwise leave it pointing at the refused port.
            ApiUrls.ORDER_DETAILS = details;
        }
        assertEquals("系统繁忙，请稍后再试", ShadowToast.getTextOfLatestToast());
        View loadingLayout = screen.findViewById(R.id.loading_layout);
        assertTrue(loadingLayout.isClickable());
        // The retry goes to the restored URL, so loaded must see the adapter set and the error
        // view gone.
        loadingLayout.performClick();
        assertTrue(loaded(screen));
        assertEquals("ZD100102", text(screen, R.id.tv_order_number));
    }

    @Test
    public void answer400ShowsTheServersMessage() throws Exception {
        Activity screen = open(Router.build("activity://s_order_wait_confirm").putString("order_id", "999999"));
        assertTrue(AppRunner.toastShows("订单不存在"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_error).getVisibility());
        // Unlike a missing id, a 400 leaves the screen open with its error view.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void answer401ClosesMainAndOpensLogin() throws Exception {
        // An expired token makes the complete screen's first request get a 401.
        PrefsHelper.getInstance().putString("login_token", "expired");
        Activity screen = open(Router.build("activity://s_order_complete").putString("order_id", "101302"));

        Intent next = AppRunner.awaitStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("登录失效，请重新登录", ShadowToast.getTextOfLatestToast());
        // The events must be close 1000 and then login invalid true, before the screen is seen
        // finishing.
        assertEquals(Arrays.asList("close 1000", "login invalid true"), events);
        assertTrue(screen.isFinishing());
    }

    /** Opens the call popup from the title bar, taps one number and returns its label. */
    private static String callFromPopup(Activity screen, int id) {
        // The popup must be showing after btn_forward, and tapping a number must dismiss it. The
        // label is read after the tap.
        screen.findViewById(R.id.btn_forward).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        TextView number = (TextView) popup.getContentView().findViewById(id);
        number.performClick();
        assertFalse(popup.isShowing());
        return number.getText().toString();
    }

    /**
     * Returns true once the list has an adapter and ll_error is GONE. A failed load keeps the
     * error visible, so this stays false until idleUntil gives up and returns false.
     */
    private static boolean loaded(final Activity screen) throws Exception {
        return AppRunner.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(screen).getAdapter() != null
                        && screen.findViewById(R.id.ll_error).getVisibility() == View.GONE;
            }
        });
    }
}
