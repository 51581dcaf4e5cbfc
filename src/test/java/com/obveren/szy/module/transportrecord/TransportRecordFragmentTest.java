/*
 * Robolectric tests of the transport record list, driven by the AppRunner.MainList rule built from
 * the tab to click, the list view and the server path of the records. Each test opens the list for
 * a phone and checks rows against records.item, paging and reload, a reload racing a page, the
 * click-through to the completed order screen, the empty view, and the error view with retry.
 * Every wait goes through AppRunner.idleUntil with a rowsAre condition.
 */
package com.obveren.szy.module.transportrecord;

import android.content.Intent;
import android.view.View;

import com.obveren.szy.AppRunner;
import com.obveren.szy.R;
import com.obveren.szy.api.ApiUrls;
import com.obveren.szy.model.transportrecord.TransportRecord;
import com.obveren.szy.module.order.t.TOrderCompleteActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static com.obveren.szy.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransportRecordFragmentTest {
    @Rule
    public final AppRunner.MainList records = new AppRunner.MainList(R.id.rlyt_tab_transport_record,
            R.id.plv_transport_record, "/order/transportRecords");

    private TransportRecord.DataEntity.ListEntity record(int record) {
        return records.item(record);
    }

    @Test
    public void recordsLoadMoreToTheEndAndAPullStartsOver() throws Exception {
        records.open(AppRunner.PHONE);
        int total = records.serverTotal();
        // Total must exceed the first page of 20, or loading more would add nothing and the paging
        // checks below would prove nothing.
        assertTrue(total > 20);
        assertEquals(20, records.rows());
        View first = records.row(0);
        assertEquals(record(0).getOrderCode(), text(first, R.id.tv_order_number));
        assertEquals(record(0).getCreateTime(), text(first, R.id.tv_date));
        // In StubServer.listEntry orderNum is the sub-order count as a string, so a record with 3
        // sub-orders shows 3单.
        assertEquals(record(0).getOrderNum() + "单", text(first, R.id.tv_remark));

        // Fetching the last row is what makes the list load more here; the wait then lasts until
        // rows equal total, over as many pages as that takes.
        records.row(records.rows() - 1);
        assertTrue(AppRunner.idleUntil(records.rowsAre(total)));
        assertEquals("没有更多数据了", records.footerText());

        // After a pull the list is back to one page with the footer cleared, and loading more must
        // reach total again, so the end-of-data state does not outlive the reload.
        records.pull();
        assertTrue(AppRunner.idleUntil(records.rowsAre(20)));
        assertEquals("", records.footerText());
        records.row(records.rows() - 1);
        assertTrue(AppRunner.idleUntil(records.rowsAre(total)));
    }

    @Test
    public void aPageOnItsWayWhenTheListReloadsIsDropped() throws Exception {
        records.open(AppRunner.PHONE);
        int total = records.serverTotal();
        // Settling at exactly total rows shows that the page arriving through the fragment's
        // handler during the reload was not added on top of the reloaded rows.
        records.reloadWhileAPageIsOnItsWay(records.fragment(TransportRecordFragment.class).handler);
        assertTrue(AppRunner.idleUntil(records.rowsAre(total)));
    }

    @Test
    public void tappingARecordOpensItsCompletedOrderScreen() throws Exception {
        records.open(AppRunner.PHONE);
        records.row(1).performClick();

        Intent opened = AppRunner.awaitStarted();
        assertEquals(TOrderCompleteActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(record(1).getOrderId(), opened.getStringExtra("order_id"));
        assertEquals(record(1).getStatus(), opened.getIntExtra("order_status", -1));
        TransportRecord.DataEntity.ListEntity details = opened.getParcelableExtra("order_details");
        assertEquals(record(1).getOrderCode(), details.getOrderCode());
    }

    @Test
    public void aDriverWithNoRecordsSeesTheEmptyView() throws Exception {
        records.open("13600000000");
        assertEquals(0, records.rows());
        assertTrue(records.list.getEmptyView().isShown());
        assertEquals("您当前没有任何送装记录", text(records.list.getEmptyView(), R.id.tv_empty_desc));
    }

    @Test
    public void anUnreachableServerShowsTheErrorViewAndRetryLoads() throws Exception {
        AppRunner.signIn(AppRunner.PHONE);
        // The address is a writable static, so the test swaps it for the first load and must put
        // it back.
        String address = ApiUrls.TRANSPORT_RECORD_LIST;
        // Port 0 takes a free port; closing the socket at once leaves nothing listening there, so
        // the connection is refused.
        ServerSocket socket = new ServerSocket(0);
        ApiUrls.TRANSPORT_RECORD_LIST = "http://127.0.0.1:" + socket.getLocalPort() + "/order/transportRecords";
        socket.close();
        try {
            records.open(AppRunner.PHONE);
        } finally {
            ApiUrls.TRANSPORT_RECORD_LIST = address;
        }
        assertTrue(records.loadingLayout.findViewById(R.id.ll_error).isShown());
        assertEquals("系统繁忙，请稍后再试", ShadowToast.getTextOfLatestToast());

        records.loadingLayout.findViewById(R.id.btn_error_retry).performClick();
        assertTrue(AppRunner.idleUntil(records.rowsAre(20)));
        assertTrue(records.plv.isShown());
    }
}
