/*
 * Tests the T order screens. Each is opened with the order id and a row parsed from the test
 * server's mission or record list, as those list rows pass them. row fetches the list through
 * AppRunner.post with the signed-in driver's token and parses the matching element with Gson into
 * the list's own model type. After loading, tests check the sub-order rows and the call icons, and
 * check that tapping a row opens the matching S screen. The main action must move the order on,
 * which assertMovedOn checks. One test drives a reload through EventBus and then repeats it
 * offline.
 */
package com.obveren.szy.module.order.t;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.library.router.Router;
import com.obveren.szy.AppRunner;
import com.obveren.szy.R;
import com.obveren.szy.dialog.LoadingDialog;
import com.obveren.szy.event.EventRefresh;
import com.obveren.szy.model.order.t.OrderItem;
import com.obveren.szy.model.transportrecord.TransportRecord;
import com.obveren.szy.module.order.s.SOrderCompleteActivity;
import com.obveren.szy.module.order.s.SOrderOnTransportActivity;
import com.obveren.szy.module.order.s.SOrderWaitConfirmActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.obveren.szy.AppRunner.dialled;
import static com.obveren.szy.AppRunner.events;
import static com.obveren.szy.AppRunner.item;
import static com.obveren.szy.AppRunner.list;
import static com.obveren.szy.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The T order screens, opened with the extras the mission and record list rows put. */
@RunWith(RobolectricTestRunner.class)
public class TOrderScreensTest {
    /**
     * The rule's token is also used by row to fetch list rows from the server.
     */
    @Rule
    public final AppRunner.SignedIn driver = new AppRunner.SignedIn();

    @Test
    public void waitConfirmListsSubOrdersCallsAndConfirms() throws Exception {
        // The row is the same Parcelable the mission list hands over. Its numeric id is turned
        // into the order_id string with a leading empty string.
        OrderItem.DataEntity.ListEntity row = row("/order/missionList", "1002", OrderItem.DataEntity.ListEntity.class);
        Activity screen = loaded(AppRunner.open(Router.build("activity://t_order_wait_confirm")
                .putString("order_id", "" + row.getOrderId()).putParcelable("order_details", row)));

        assertEquals("YS1002", text(screen, R.id.tv_order_number));
        // Each sub-order row sums up its goods in one text line. Row 0 ends with a trailing marker
        // where more goods follow.
        assertEquals("电子元器 木箱包装 4件等...", text(item(screen, 0), R.id.tv_goods));
        assertEquals("大米面粉 无包装 25件", text(item(screen, 1), R.id.tv_goods));
        screen.findViewById(R.id.iv_call_consigner_phone_number).performClick();
        assertEquals("tel:02150001234", dialled());
        // Each sub-order row has its own call icon, separate from the consigner icon in the
        // header. Row 1's number is the one dialled.
        item(screen, 1).findViewById(R.id.iv_call_phone).performClick();
        assertEquals("tel:13700000001", dialled());
        // Tapping row 0's content opens the S wait-confirm screen for that row's sub-order,
        // 100201.
        item(screen, 0).findViewById(R.id.root_order_content).performClick();
        Intent sub = AppRunner.awaitStarted();
        assertEquals(SOrderWaitConfirmActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals("100201", sub.getStringExtra("order_id"));

        // Confirming has no confirm dialog, so assertMovedOn can check the LoadingDialog straight
        // away.
        screen.findViewById(R.id.btn_confirm_order).performClick();
        // The next screen must get back the same row as order_details, compared with equals, with
        // status 2 on the server.
        assertMovedOn(screen, "1002", 2, TOrderWaitToStartActivity.class, row);
    }

    @Test
    public void waitToStartListsSubOrdersAndStarts() throws Exception {
        OrderItem.DataEntity.ListEntity row = row("/order/missionList", "1005", OrderItem.DataEntity.ListEntity.class);
        Activity screen = loaded(AppRunner.open(Router.build("activity://t_order_wait_to_start")
                .putString("order_id", "" + row.getOrderId()).putParcelable("order_details", row)));

        assertEquals(3, list(screen).getAdapter().getCount());
        assertEquals("办公用品 纸箱包装 10件", text(item(screen, 2), R.id.tv_goods));
        screen.findViewById(R.id.btn_load_complete_start).performClick();
        assertMovedOn(screen, "1005", 4, TOrderOnTransportActivity.class, row);
    }

    @Test
    public void onTransportListsTenSubOrdersAndCompletesOne() throws Exception {
        OrderItem.DataEntity.ListEntity row = row("/order/missionList", "1009", OrderItem.DataEntity.ListEntity.class);
        final Activity screen = loaded(AppRunner.open(Router.build("activity://t_order_on_transport")
                .putString("order_id", "" + row.getOrderId()).putParcelable("order_details", row)));

        // The list has ten rows. Row index 9 shows the one-based index 10 and the returned label.
        assertEquals(10, list(screen).getAdapter().getCount());
        assertEquals("10", text(item(screen, 9), R.id.tv_list_index));
        assertEquals("退货", text(item(screen, 9), R.id.text_signed_or_cancel));
        // Row 7 has an empty goods line, while row 0 is filled.
        assertEquals("", text(item(screen, 7), R.id.tv_goods));
        assertEquals("大米面粉 无包装 25件", text(item(screen, 0), R.id.tv_goods));
        item(screen, 1).findViewById(R.id.root_order_content).performClick();
        Intent sub = AppRunner.awaitStarted();
        assertEquals(SOrderOnTransportActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals("100902", sub.getStringExtra("order_id"));

        // btn_finish on one row completes only that sub-order. Status 6, the next screen and the
        // order_id all refer to 100902, not 1009.
        item(screen, 1).findViewById(R.id.btn_finish).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the positive button's work, so the LoadingDialog is the latest dialog when
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        Intent next = AppRunner.awaitStarted();
        assertEquals(SOrderCompleteActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("100902", next.getStringExtra("order_id"));
        assertEquals(6, next.getIntExtra("order_status", 0));
        assertEquals(6, AppRunner.server().orderStatus("100902"));
        assertEquals(Arrays.asList("refresh 3001", "refresh 3000"), events);
        // By the time the next screen starts, the loading dialog is already closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void onTransportReloadHeadsByAllRowsAndOfflineLeavesARetry() throws Exception {
        OrderItem.DataEntity.ListEntity row = row("/order/missionList", "1010", OrderItem.DataEntity.ListEntity.class);
        final Activity screen = loaded(AppRunner.open(Router.build("activity://t_order_on_transport")
                .putString("order_id", "" + row.getOrderId()).putParcelable("order_details", row)));
        assertEquals("已完成", text(item(screen, 1), R.id.text_signed_or_cancel));

        // A sub-order screen asks for the reload; row 0 is still on the road.
        EventBus.getDefault().post(new EventRefresh(3002));
        // The reload shows pb_loading while it runs. Waiting until it is no longer shown means the
        // new data has been bound.
        assertTrue(AppRunner.idleUntil(() -> !screen.findViewById(R.id.pb_loading).isShown()));
        // The header status is taken from all rows after the reload, not from the row extra the
        // screen was opened with.
        assertEquals("正在运输", text(screen, R.id.text_order_status));

        NetworkInfo network = AppRunner.noNetwork();
        // The second reload is posted offline, and the network is restored before the checks. The
        // error view and clickable loading layout must still be there, so restoring the network
        // alone does not reload.
        EventBus.getDefault().post(new EventRefresh(3002));
        AppRunner.network(network);
        assertTrue(screen.findViewById(R.id.ll_error).isShown());
        assertTrue(screen.findViewById(R.id.loading_layout).isClickable());
    }

    @Test
    public void completeShowsReturnedOrderFromTheRecordRow() throws Exception {
        TransportRecord.DataEntity.ListEntity row = row("/order/transportRecords", "1027", TransportRecord.DataEntity.ListEntity.class);
        // The record row carries the status, which is passed as the order_status int extra next to
        // the row itself.
        Activity screen = loaded(AppRunner.open(Router.build("activity://t_order_complete")
                .putInt("order_status", row.getStatus()).putParcelable("order_details", row)
                .putString("order_id", row.getOrderId() + "")));

        assertEquals("退货", text(screen, R.id.tv_order_complete_status));
        assertEquals(2, list(screen).getAdapter().getCount());
        screen.findViewById(R.id.iv_call_consigner_phone_number).performClick();
        assertEquals("tel:02150001234", dialled());
        item(screen, 1).findViewById(R.id.root_order_content).performClick();
        Intent sub = AppRunner.awaitStarted();
        assertEquals(SOrderCompleteActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals("102702", sub.getStringExtra("order_id"));
        // The sub-order screen is opened with status 7 as well, taken from the returned order.
        assertEquals(7, sub.getIntExtra("order_status", 0));
    }

    /** After the status change: the next screen with the same extras, the 3001 refresh, this one closed. */
    private void assertMovedOn(Activity screen, String orderId, int status, Class<?> next, Object details) throws Exception {
        // Must be called right after the action's tap, while the LoadingDialog is still the latest
        // dialog and before the next start is awaited.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        Intent started = AppRunner.awaitStarted();
        assertEquals(next.getName(), started.getComponent().getClassName());
        assertEquals(orderId, started.getStringExtra("order_id"));
        // The Parcelable extra must equal the row that was passed in, which is the same extras as
        // the list row gave.
        assertEquals(details, started.getParcelableExtra("order_details"));
        assertEquals(status, AppRunner.server().orderStatus(orderId));
        assertEquals(Arrays.asList("refresh 3001"), events);
        assertTrue(screen.isFinishing());
        // The loading dialog is closed once the next screen has been started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A row of the driver's mission or record list, read into the app's model as the list does. */
    private <T> T row(String path, String orderId, Class<T> type) throws Exception {
        // The list request is sent with the driver's token and limit=50. The reply's data.list
        // array is scanned for the element whose orderId string matches.
        JsonObject reply = new Gson().fromJson(AppRunner.post(path, "token=" + driver.token + "&limit=50"), JsonObject.class);
        for (JsonElement row : reply.getAsJsonObject("data").getAsJsonArray("list")) {
            if (orderId.equals(row.getAsJsonObject().get("orderId").getAsString())) {
                // A fresh Gson parses only the matching element into the requested model type.
                return new Gson().fromJson(row, type);
            }
        }
        // The test fails here when the id is not in the list, and never gets null back.
        throw new AssertionError("no row " + orderId);
    }

    /**
     * Waits only for the list adapter and does not check the error view, unlike the S screens'
     * helper. The screen is returned so that opening and waiting fit in one expression.
     */
    private static Activity loaded(final Activity screen) throws Exception {
        assertTrue(AppRunner.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(screen).getAdapter() != null;
            }
        }));
        return screen;
    }
}
