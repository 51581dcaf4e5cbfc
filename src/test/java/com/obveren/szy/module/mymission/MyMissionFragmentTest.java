/*
 * Tests the mission list on main's first page through the MainList rule, which is set for page 0,
 * list plv_my_mission and path /order/missionList. It covers the first page of 10 rows, the status
 * text and confirm button for statuses 1, 2 and 4, and loading more up to the server's total. It
 * also covers replies still on their way during scrolling or a reload, opening the screen for each
 * status, confirming from a row, a confirm the server refuses, the empty view for a driver with no
 * missions, and the offline error view with retry.
 */
package com.obveren.szy.module.mymission;

import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.obveren.szy.AppRunner;
import com.obveren.szy.R;
import com.obveren.szy.model.order.t.OrderItem;
import com.obveren.szy.module.order.t.TOrderOnTransportActivity;
import com.obveren.szy.module.order.t.TOrderWaitConfirmActivity;
import com.obveren.szy.module.order.t.TOrderWaitToStartActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static com.obveren.szy.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyMissionFragmentTest {
    @Rule
    public final AppRunner.MainList missions = new AppRunner.MainList(0, R.id.plv_my_mission, "/order/missionList");

    /**
     * Reads the item the list currently holds, so calling this again after a reload sees the fresh
     * data.
     */
    private OrderItem.DataEntity.ListEntity order(int position) {
        return missions.item(position);
    }

    /** The last row of an order in this status. */
    private int lastWithStatus(int status) {
        // Scans every loaded row and keeps the last match. It fails the test when no row has that
        // status, so the first page must hold statuses 1, 2 and 4.
        int found = -1;
        for (int i = 0; i < missions.rows(); i++) {
            if (order(i).getStatus() == status) {
                found = i;
            }
        }
        assertTrue("no row in status " + status, found >= 0);
        return found;
    }

    @Test
    public void listShowsStatusRowsAndLoadsMoreToTheEnd() throws Exception {
        missions.open(AppRunner.PHONE);
        int total = missions.serverTotal();
        // More than 10 orders are needed so that the first page is partial and loading more has
        // work to do.
        assertTrue(total > 10);
        assertEquals(10, missions.rows());

        // Indexed by status. Entries 0 and 3 are blanks because only 1, 2 and 4 are checked.
        String[] shown = {"", "等待确认", "等待出发", "", "正在运输"};
        for (int status : new int[]{1, 2, 4}) {
            View row = missions.row(lastWithStatus(status));
            assertEquals(shown[status], text(row, R.id.text_show_msg));
            // Only a status 1 row shows its confirm button.
            assertEquals(status == 1, row.findViewById(R.id.btn_confirm_order).isShown());
        }
        // Bringing the last row into view asks for the next page, and the list keeps loading until
        // it holds the server's total.
        missions.row(missions.rows() - 1);
        assertTrue(AppRunner.idleUntil(missions.rowsAre(total)));
        assertEquals("没有更多数据了", missions.footerText());
    }

    @Test
    public void scrollingAwayAndBackWhileAPageIsOnItsWayAppendsItOnce() throws Exception {
        missions.open(AppRunner.PHONE);
        int total = missions.serverTotal();
        assertEquals(10, missions.rows());

        // The reply is held: the main looper, which hands it to the list, does not run meanwhile.
        missions.scrollNow(9);
        missions.scrollNow(0);
        missions.scrollNow(9);
        Thread.sleep(500);
        assertTrue(AppRunner.idleUntil(missions.rowsAre(total)));
        // A second drain followed by the exact count would catch the page being appended twice,
        // since that would leave more than total rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(total, missions.rows());
    }

    @Test
    public void aPageOnItsWayWhenTheListReloadsIsDropped() throws Exception {
        missions.open(AppRunner.PHONE);
        int total = missions.serverTotal();
        // The list reloads while a page is still held in missionHandler. The count must settle at
        // total, so the stale page is dropped rather than appended.
        missions.reloadWhileAPageIsOnItsWay(missions.fragment(MyMissionFragment.class).missionHandler);
        assertTrue(AppRunner.idleUntil(missions.rowsAre(total)));
    }

    @Test
    public void tappingARowOpensTheScreenForItsStatus() throws Exception {
        missions.open(AppRunner.PHONE);
        // Indexed by status like shown above; the null entries are never used.
        Class<?>[] screens = {null, TOrderWaitConfirmActivity.class, TOrderWaitToStartActivity.class, null,
                TOrderOnTransportActivity.class};
        for (int status : new int[]{1, 2, 4}) {
            int position = lastWithStatus(status);
            missions.row(position).performClick();
            Intent opened = AppRunner.awaitStarted();
            assertEquals(screens[status].getName(), opened.getComponent().getClassName());
            // The opened screen receives both the order id and a parcelled copy of the order,
            // checked here by its code.
            assertEquals(order(position).getOrderId(), opened.getStringExtra("order_id"));
            OrderItem.DataEntity.ListEntity details = opened.getParcelableExtra("order_details");
            assertEquals(order(position).getOrderCode(), details.getOrderCode());
        }
    }

    @Test
    public void confirmingFromTheRowChangesTheServerAndReloads() throws Exception {
        missions.open(AppRunner.PHONE);
        final int position = lastWithStatus(1);
        String orderId = order(position).getOrderId();
        missions.row(position).findViewById(R.id.btn_confirm_order).performClick();

        // The status changes only after the server answers and the list reloads, so it is polled
        // for.
        assertTrue(AppRunner.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return order(position).getStatus() == 2;
            }
        }));
        assertEquals(2, AppRunner.server().orderStatus(orderId));
        assertEquals("等待出发", text(missions.row(position), R.id.text_show_msg));
    }

    @Test
    public void aStaleRowShowsTheServersMessageAndAPullBringsItUpToDate() throws Exception {
        missions.open(AppRunner.PHONE);
        final int position = lastWithStatus(1);
        // Moves the order to status 2 on the server behind the list's back, using the rule's
        // token, so the row is stale while it still shows status 1.
        AppRunner.post("/order/updateStatus", "orderid=" + order(position).getOrderId() + "&status=2&type=1&token=" + missions.token);

        missions.row(position).findViewById(R.id.btn_confirm_order).performClick();
        // The server refuses the confirm, and the list still shows the old row until the pull
        // below reloads it.
        assertTrue(AppRunner.toastShows("订单当前状态不允许此操作"));
        missions.pull();
        assertTrue(AppRunner.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return order(position).getStatus() == 2;
            }
        }));
        assertEquals("等待出发", text(missions.row(position), R.id.text_show_msg));
    }

    @Test
    public void aDriverWithNoMissionsSeesTheEmptyView() throws Exception {
        // A phone whose account holds no missions, so the list loads zero rows.
        missions.open("13600000000");
        assertEquals(0, missions.rows());
        assertTrue(missions.list.getEmptyView().isShown());
        assertEquals("您当前没有任何送装任务", text(missions.list.getEmptyView(), R.id.tv_empty_desc));
    }

    @Test
    public void withoutNetworkTheErrorViewShowsAndRetryLoads() throws Exception {
        // The returned network is kept so that it can be restored before the retry.
        NetworkInfo network = AppRunner.noNetwork();
        missions.open(AppRunner.PHONE);
        assertTrue(missions.loadingLayout.findViewById(R.id.ll_error).isShown());
        assertEquals("网络连接失败，请检查一下网络设置", text(missions.loadingLayout, R.id.tv_error_message));

        AppRunner.network(network);
        missions.loadingLayout.findViewById(R.id.btn_error_retry).performClick();
        assertTrue(AppRunner.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The retry counts as done once the first page of 10 is back and the list itself
                // is showing again in place of the error view.
                return missions.rows() == 10 && missions.plv.isShown();
            }
        }));
    }
}
