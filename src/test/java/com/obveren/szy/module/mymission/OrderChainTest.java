/*
 * Drives the my-missions order screens under Robolectric, with one test per step of the chain from
 * waiting for confirmation to complete. Each test opens a screen by route with only an order id
 * and waits for the details to be bound. It then checks the call popup and taps the screen's
 * action through act, which checks the server's new status, the posted events and the intent for
 * the next screen. act returns that intent after a Parcel round trip, so the next screen reads its
 * extras as parcelled data and not as the live OrderDetails object. The static helpers are
 * package-visible so OrderRulesTest can reuse them.
 */
package com.obveren.szy.module.mymission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.library.router.Router;
import com.obveren.szy.AppRunner;
import com.obveren.szy.R;
import com.obveren.szy.dialog.LoadingDialog;
import com.obveren.szy.model.order.OrderDetails;
import com.obveren.szy.module.transportrecord.OrderCompleteActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.obveren.szy.AppRunner.dialled;
import static com.obveren.szy.AppRunner.events;
import static com.obveren.szy.AppRunner.list;
import static com.obveren.szy.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The my-missions order chain, each screen opened by its route with an order id (details loaded by
 * id), then moved on; the next screen is started from the intent the app fired (details from the
 * extra). Orders 5002, 5003, 5005, 5007, 5009 and 5011 of the data file.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderChainTest {

    /**
     * A JUnit rule, so AppRunner.SignedIn wraps every test, and all screens below are opened in
     * the signed-in state it sets up.
     */
    @Rule
    public final AppRunner.SignedIn driver = new AppRunner.SignedIn();

    @Test
    public void waitConfirmConfirmsAndOpensWaitLoad() throws Exception {
        Activity screen = open("activity://order_wait_confirm", "5002");
        assertShows(screen, "ZD5002", "电子元器件", "线材");
        assertCalls(screen, "孙小姐 13700000003");

        // Order 5002 must end at server status 2, and the events list must be exactly the single
        // refresh 3001. The screen after it is started from the parcelled intent act returns.
        Intent next = act(screen, R.id.btn_confirm_order, "5002", 2, OrderWaitLoadActivity.class, "refresh 3001");
        assertShows(AppRunner.start(next), "ZD5002", "电子元器件", "线材");
    }

    @Test
    public void waitLoadStartsLoadingAndOpensWaitToStart() throws Exception {
        Activity screen = open("activity://order_wait_load", "5003");
        assertShows(screen, "ZD5003", "大米面粉粮油");
        assertCalls(screen, "周先生 13700000004");

        Intent next = act(screen, R.id.btn_start_load, "5003", 3, OrderWaitToStartActivity.class, "refresh 3001");
        assertShows(AppRunner.start(next), "ZD5003", "大米面粉粮油");
    }

    @Test
    public void waitToStartCompletesLoadingAndOpensOnTransport() throws Exception {
        Activity screen = open("activity://order_wait_to_start", "5005");
        assertShows(screen, "ZD5005", "电子元器件", "线材");
        assertCalls(screen, "钱主任 13700000002");

        Intent next = act(screen, R.id.btn_load_complete_start, "5005", 4, OrderOnTransportActivity.class, "refresh 3001");
        assertShows(AppRunner.start(next), "ZD5005", "电子元器件", "线材");
    }

    @Test
    public void onTransportStartsUnloadingAndOpensWaitUnload() throws Exception {
        Activity screen = open("activity://order_on_transport", "5007");
        assertShows(screen, "ZD5007", "办公用品");
        assertCalls(screen, "周先生 13700000004");

        Intent next = act(screen, R.id.btn_start_unload, "5007", 5, OrderWaitUnLoadActivity.class, "refresh 3001");
        assertShows(AppRunner.start(next), "ZD5007", "办公用品");
    }

    @Test
    public void waitUnloadCompletesAfterConfirmAndOpensComplete() throws Exception {
        Activity screen = open("activity://order_wait_unload", "5009");
        assertShows(screen, "ZD5009", "大米面粉粮油");
        assertCalls(screen, "钱主任 13700000002");

        // Completing posts two events, refresh 3001 then refresh 3000. act compares the whole list
        // in order, so a swapped or extra event fails.
        Intent next = act(screen, R.id.btn_complete_normal, "5009", 6, OrderCompleteActivity.class,
                "refresh 3001", "refresh 3000");
        // The complete screen gets the outcome as an int extra. It is 6 here, against 7 for
        // returned goods in OrderRulesTest.
        assertEquals(6, next.getIntExtra("order_status", 0));
        Activity complete = AppRunner.start(next);
        assertShows(complete, "ZD5009", "大米面粉粮油");
        assertEquals("已完成", text(complete, R.id.tv_order_complete_status));
    }

    @Test
    public void completeShowsTheOrderLoadedById() throws Exception {
        Activity screen = open("activity://order_complete", "5011");
        assertShows(screen, "ZD5011", "电子元器件", "线材");
        assertEquals("已完成", text(screen, R.id.tv_order_complete_status));
        // Back only finishes the complete screen. The check is isFinishing, since no next screen
        // is expected here.
        screen.findViewById(R.id.btn_backward).performClick();
        assertTrue(screen.isFinishing());
    }

    // ---- helpers shared with OrderRulesTest ----

    /** Opens a route with an order id, as a list row or the previous screen does. */
    static <T extends Activity> T open(String route, String orderId) throws Exception {
        // The builder carries only the order_id string. AppRunner.open starts the route's activity
        // and returns it as whatever T the caller assigns it to.
        return AppRunner.open(Router.build(route).putString("order_id", orderId));
    }

    /** Waits for the details and checks the order number, consignee and every goods row. */
    static void assertShows(final Activity screen, final String orderCode, String... goods) throws Exception {
        // Loading is asynchronous, so idleUntil runs queued work until the order number matches,
        // and assertTrue fails if it never does. Every check after this assumes the details are
        // already bound.
        assertTrue(AppRunner.idleUntil(() -> orderCode.equals(text(screen, R.id.tv_order_number))));
        // Every order in these tests has the same consigner phone, so it is fixed here and not
        // passed in.
        assertEquals("02150001234", text(screen, R.id.tv_consigner_phone_number));
        // The goods count must match the list's child count exactly, so a missing or extra row
        // fails even when the listed names match. For example, ZD5002 passes two names and needs
        // exactly two children.
        assertEquals(goods.length, list(screen).getChildCount());
        for (int i = 0; i < goods.length; i++) {
            assertEquals(goods[i], text(list(screen).getChildAt(i), R.id.tv_goods_name));
        }
    }

    /** The call popup names both sides and dials the one tapped. */
    static void assertCalls(Activity screen, String consignee) {
        // btn_forward opens the call popup. The application shadow's latest popup window is the
        // one just shown.
        screen.findViewById(R.id.btn_forward).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView consignerButton = popup.getContentView().findViewById(R.id.btn_call_consigner);
        TextView consigneeButton = popup.getContentView().findViewById(R.id.btn_call_consignee);
        assertEquals("发货人 王调度 02150001234", consignerButton.getText().toString());
        assertEquals("收货人 " + consignee, consigneeButton.getText().toString());
        consignerButton.performClick();
        // Tapping a number must also dismiss the popup, which is why the popup is opened a second
        // time before the consignee is tapped.
        assertFalse(popup.isShowing());
        assertEquals("tel:02150001234", dialled());

        screen.findViewById(R.id.btn_forward).performClick();
        // Reuses the consigneeButton found in the first popup instead of looking it up again after
        // reopening.
        consigneeButton.performClick();
        // The consignee is passed as name, space, number, so index 1 of the split is the number
        // that must be dialled.
        assertEquals("tel:" + consignee.split(" ")[1], dialled());
    }

    /** The loading dialog the screen showed (it may be closed by now). */
    static Dialog loadingDialog() {
        // Scans every dialog shown during the test, not only the latest, so the LoadingDialog is
        // found even when another dialog came after it. The first match is returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof LoadingDialog) {
                return dialog;
            }
        }
        // Reached only when no LoadingDialog was ever shown, which fails the calling test.
        throw new AssertionError("no loading dialog shown");
    }

    /**
     * Taps the action (and the confirm dialog's OK where there is one), checks the loading dialog,
     * the server's new status, the next screen's intent and the events; returns that intent as
     * Android hands it over (parcelled).
     */
    static Intent act(Activity screen, int button, String orderId, int status, Class<?> nextScreen,
                      String... posted) throws Exception {
        screen.findViewById(button).performClick();
        // After the tap the latest alert dialog may be null (no dialog), the LoadingDialog itself,
        // or a confirm dialog. Only a dialog that is not a LoadingDialog is treated as a confirm
        // and gets its OK tapped.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        if (confirm != null && !(confirm instanceof LoadingDialog)) {
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Waits through AppRunner for the next started intent. Every check below runs against the
        // state after the action's request.
        Intent next = AppRunner.awaitStarted();
        assertEquals(nextScreen.getName(), next.getComponent().getClassName());
        // The loading dialog must have been shown and already dismissed by the time the next
        // screen is started.
        assertFalse(loadingDialog().isShowing());
        assertTrue(screen.isFinishing());
        // The status is read back from the test server, so the request must have changed it there
        // and not only on screen.
        assertEquals(status, AppRunner.server().orderStatus(orderId));
        // The expected events are the varargs, compared in order against the whole recorded list.
        assertEquals(Arrays.asList(posted), events);
        assertEquals(orderId, next.getStringExtra("order_id"));
        // The details only need to be an OrderDetails here. Their content is checked when the next
        // screen shows them.
        assertTrue(next.getParcelableExtra("order_details") instanceof OrderDetails);

        // The intent is written to a Parcel and read back from position 0, so its extras are
        // turned into parcelled data. Without setDataPosition(0) the read would start at the end
        // of what was written.
        Parcel parcel = Parcel.obtain();
        next.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent handedOver = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The unparcelled extras need OrderDetails' class loader, or the next screen could not
        // read the order_details extra back.
        handedOver.setExtrasClassLoader(OrderDetails.class.getClassLoader());
        return handedOver;
    }
}
