package com.obveren.szy.module.transportrecord;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.library.pulltorefresh.PullToRefreshListView;
import com.library.router.Router;
import com.obveren.szy.AppRunner;
import com.obveren.szy.R;
import com.obveren.szy.api.ApiUrls;
import com.obveren.szy.model.transportrecord.TransportRecord;
import com.obveren.szy.module.order.t.TOrderCompleteActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import static com.obveren.szy.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransportRecordFragmentTest {
    private Activity main;
    private String token;
    private ViewGroup loadingLayout;
    private PullToRefreshListView plv;
    private ListView list;

    @After
    public void tearDown() {
        if (main != null && EventBus.getDefault().isRegistered(main)) {
            EventBus.getDefault().unregister(main);
        }
    }

    /** Signs in, opens main through the router, picks the records tab and waits for its first answer. */
    private void openRecords(String phone) throws Exception {
        token = AppRunner.signIn(phone);
        Router.build("activity://main").start();
        main = AppRunner.start(AppRunner.awaitStarted());
        main.findViewById(R.id.rlyt_tab_transport_record).performClick();
        plv = (PullToRefreshListView) main.findViewById(R.id.plv_transport_record);
        list = plv.getRefreshableView();
        loadingLayout = (ViewGroup) plv.getParent();
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !loadingLayout.findViewById(R.id.pb_loading).isShown();
            }
        }));
    }

    private static boolean await(Callable<Boolean> condition) throws Exception {
        return AppRunner.idleUntil(condition);
    }

    private Callable<Boolean> rowsAre(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows() == count;
            }
        };
    }

    private int rows() {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The row view of a record (0 is the first record, under the header), scrolled into view. */
    private View row(int record) {
        int position = record + list.getHeaderViewsCount();
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private TransportRecord.DataEntity.ListEntity record(int record) {
        return (TransportRecord.DataEntity.ListEntity) list.getItemAtPosition(record + list.getHeaderViewsCount());
    }

    /** The text of the list's footer row (row, then its content: progress and text). */
    private String footerText() {
        ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        View content = footer.getChildAt(0);
        return content.getVisibility() == View.VISIBLE ? ((TextView) ((ViewGroup) content).getChildAt(1)).getText().toString() : "";
    }

    /** A finger dragging the list down from its top (the header) and letting go. */
    private void pull() {
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        plv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 60; y <= 420; y += 60) {
            plv.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        plv.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 420, 0));
    }

    private int serverTotal() throws Exception {
        String reply = AppRunner.post("/order/transportRecords", "offset=1&limit=1&token=" + token);
        return new JSONObject(reply).getJSONObject("data").getInt("total");
    }

    @Test
    public void recordsLoadMoreToTheEndAndAPullStartsOver() throws Exception {
        openRecords(AppRunner.PHONE);
        int total = serverTotal();
        assertTrue(total > 20);
        assertEquals(20, rows());
        View first = row(0);
        assertEquals(record(0).getOrderCode(), text(first, R.id.tv_order_number));
        assertEquals(record(0).getCreateTime(), text(first, R.id.tv_date));
        assertEquals(record(0).getOrderNum() + "单", text(first, R.id.tv_remark));

        row(rows() - 1);
        assertTrue(await(rowsAre(total)));
        assertEquals("没有更多数据了", footerText());

        pull();
        assertTrue(await(rowsAre(20)));
        assertEquals("", footerText());
        row(rows() - 1);
        assertTrue(await(rowsAre(total)));
    }

    @Test
    public void tappingARecordOpensItsCompletedOrderScreen() throws Exception {
        openRecords(AppRunner.PHONE);
        row(1).performClick();

        Intent opened = AppRunner.awaitStarted();
        assertEquals(TOrderCompleteActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(record(1).getOrderId(), opened.getStringExtra("order_id"));
        assertEquals(record(1).getStatus(), opened.getIntExtra("order_status", -1));
        TransportRecord.DataEntity.ListEntity details = opened.getParcelableExtra("order_details");
        assertEquals(record(1).getOrderCode(), details.getOrderCode());
    }

    @Test
    public void aDriverWithNoRecordsSeesTheEmptyView() throws Exception {
        openRecords("13600000000");
        assertEquals(0, rows());
        assertTrue(list.getEmptyView().isShown());
        assertEquals("您当前没有任何送装记录", text(list.getEmptyView(), R.id.tv_empty_desc));
    }

    @Test
    public void anUnreachableServerShowsTheErrorViewAndRetryLoads() throws Exception {
        AppRunner.signIn(AppRunner.PHONE);
        String address = ApiUrls.TRANSPORT_RECORD_LIST;
        ServerSocket socket = new ServerSocket(0);
        ApiUrls.TRANSPORT_RECORD_LIST = "http://127.0.0.1:" + socket.getLocalPort() + "/order/transportRecords";
        socket.close();
        try {
            openRecords(AppRunner.PHONE);
        } finally {
            ApiUrls.TRANSPORT_RECORD_LIST = address;
        }
        assertTrue(loadingLayout.findViewById(R.id.ll_error).isShown());
        assertEquals("系统繁忙，请稍后再试", ShadowToast.getTextOfLatestToast());

        loadingLayout.findViewById(R.id.btn_error_retry).performClick();
        assertTrue(await(rowsAre(20)));
        assertTrue(plv.isShown());
    }
}
