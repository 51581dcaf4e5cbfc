package com.obveren.szy.module.mymission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.obveren.szy.model.order.t.OrderItem;
import com.obveren.szy.module.order.t.TOrderOnTransportActivity;
import com.obveren.szy.module.order.t.TOrderWaitConfirmActivity;
import com.obveren.szy.module.order.t.TOrderWaitToStartActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.obveren.szy.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyMissionFragmentTest {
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

    /** Signs in, opens main through the router and waits for the missions tab's first answer. */
    private void openMain(String phone) throws Exception {
        token = AppRunner.signIn(phone);
        Router.build("activity://main").start();
        main = AppRunner.start(AppRunner.awaitStarted());
        plv = (PullToRefreshListView) main.findViewById(R.id.plv_my_mission);
        list = plv.getRefreshableView();
        loadingLayout = (ViewGroup) plv.getParent();
        assertTrue(AppRunner.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !loadingLayout.findViewById(R.id.pb_loading).isShown();
            }
        }));
    }

    private boolean await(Callable<Boolean> condition) throws Exception {
        return AppRunner.idleUntil(condition);
    }

    private int rows() {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private OrderItem.DataEntity.ListEntity order(int position) {
        return (OrderItem.DataEntity.ListEntity) list.getItemAtPosition(position);
    }

    /** The last row of an order in this status. */
    private int lastWithStatus(int status) {
        int found = -1;
        for (int i = 0; i < rows(); i++) {
            if (order(i).getStatus() == status) {
                found = i;
            }
        }
        assertTrue("no row in status " + status, found >= 0);
        return found;
    }

    /** The row at a position, scrolled into view as a user would. */
    private View row(int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The text of the list's footer row (row, then its content: progress and text). */
    private String footerText() {
        ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        return ((TextView) ((ViewGroup) footer.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /** A finger dragging the list down from its top and letting go. */
    private void pull() {
        row(0);
        long t = SystemClock.uptimeMillis();
        plv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 60; y <= 420; y += 60) {
            plv.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        plv.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 420, 0));
    }

    private int serverTotal() throws Exception {
        String reply = AppRunner.post("/order/missionList", "offset=1&limit=1&token=" + token);
        return new JSONObject(reply).getJSONObject("data").getInt("total");
    }

    @Test
    public void listShowsStatusRowsAndLoadsMoreToTheEnd() throws Exception {
        openMain(AppRunner.PHONE);
        final int total = serverTotal();
        assertTrue(total > 10);
        assertEquals(10, rows());

        String[] shown = {"", "等待确认", "等待出发", "", "正在运输"};
        for (int status : new int[]{1, 2, 4}) {
            View row = row(lastWithStatus(status));
            assertEquals(shown[status], text(row, R.id.text_show_msg));
            assertEquals(status == 1, row.findViewById(R.id.btn_confirm_order).isShown());
        }
        row(rows() - 1);
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows() == total;
            }
        }));
        assertEquals("没有更多数据了", footerText());
    }

    @Test
    public void tappingARowOpensTheScreenForItsStatus() throws Exception {
        openMain(AppRunner.PHONE);
        Class<?>[] screens = {null, TOrderWaitConfirmActivity.class, TOrderWaitToStartActivity.class, null,
                TOrderOnTransportActivity.class};
        for (int status : new int[]{1, 2, 4}) {
            int position = lastWithStatus(status);
            row(position).performClick();
            Intent opened = AppRunner.awaitStarted();
            assertEquals(screens[status].getName(), opened.getComponent().getClassName());
            assertEquals(order(position).getOrderId(), opened.getStringExtra("order_id"));
            OrderItem.DataEntity.ListEntity details = opened.getParcelableExtra("order_details");
            assertEquals(order(position).getOrderCode(), details.getOrderCode());
        }
    }

    @Test
    public void confirmingFromTheRowChangesTheServerAndReloads() throws Exception {
        openMain(AppRunner.PHONE);
        final int position = lastWithStatus(1);
        String orderId = order(position).getOrderId();
        row(position).findViewById(R.id.btn_confirm_order).performClick();

        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return order(position).getStatus() == 2;
            }
        }));
        assertEquals(2, AppRunner.server().orderStatus(orderId));
        assertEquals("等待出发", text(row(position), R.id.text_show_msg));
    }

    @Test
    public void aStaleRowShowsTheServersMessageAndAPullBringsItUpToDate() throws Exception {
        openMain(AppRunner.PHONE);
        final int position = lastWithStatus(1);
        AppRunner.post("/order/updateStatus", "orderid=" + order(position).getOrderId() + "&status=2&type=1&token=" + token);

        row(position).findViewById(R.id.btn_confirm_order).performClick();
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "订单当前状态不允许此操作".equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        pull();
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return order(position).getStatus() == 2;
            }
        }));
        assertEquals("等待出发", text(row(position), R.id.text_show_msg));
    }

    @Test
    public void aDriverWithNoMissionsSeesTheEmptyView() throws Exception {
        openMain("13600000000");
        assertEquals(0, rows());
        assertTrue(list.getEmptyView().isShown());
        assertEquals("您当前没有任何送装任务", text(list.getEmptyView(), R.id.tv_empty_desc));
    }

    @Test
    public void withoutNetworkTheErrorViewShowsAndRetryLoads() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        AppRunner.noNetwork();
        openMain(AppRunner.PHONE);
        assertTrue(loadingLayout.findViewById(R.id.ll_error).isShown());
        assertEquals("网络连接失败，请检查一下网络设置", text(loadingLayout, R.id.tv_error_message));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        loadingLayout.findViewById(R.id.btn_error_retry).performClick();
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows() == 10 && plv.isShown();
            }
        }));
    }
}
