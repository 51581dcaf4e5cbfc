/*
 * Shows the details of a finished order. initData sets the outcome label from the order_status
 * extra, then takes one of three paths. A parcelled OrderDetails from the order_details extra is
 * shown at once; a missing order_id closes the screen; otherwise loadOrderDetails asks the server.
 * All paths share loadingLayout: it starts in the loading state and becomes a tappable error view
 * on failures. showOrderDetails switches it to content and stops it from taking taps. A 401 reply
 * ends the whole chain and sends the user back to login.
 */
package com.obveren.szy.module.transportrecord;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obveren.szy.R;
import com.obveren.szy.api.ApiUrls;
import com.obveren.szy.base.BaseActivity;
import com.obveren.szy.event.EventClose;
import com.obveren.szy.event.EventLoginInvalid;
import com.obveren.szy.model.order.OrderDetails;
import com.obveren.szy.network.HttpManager;
import com.obveren.szy.network.JsonCallback;
import com.obveren.szy.util.NetworkUtil;
import com.obveren.szy.util.PrefsHelper;
import com.obveren.szy.util.ToastUtil;
import com.obveren.szy.widget.MyListView;
import com.library.adapter.CommonAdapter;
import com.library.adapter.ViewHolder;
import com.library.loadinglayout.LoadingLayout;
import com.library.router.Router;
import com.squareup.okhttp.Request;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

/**
 * 已完成 订单详情: the end of the my-missions chain. It shows the order handed over by the
 * unload screen, or loads it by id, with the outcome: 6 completed, 7 goods returned.
 */
public class OrderCompleteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Its tap listener reloads, but it only gets taps while clickable; the error paths turn that
     * on and showOrderDetails turns it off.
     */
    LoadingLayout loadingLayout;
    private TextView tvOrderNumber;
    private TextView tvRequiredDateOfArrival;
    private TextView tvGoodsNumber;
    private TextView tvForwardingUnit;
    private TextView tvConsigner;
    private TextView tvConsignerPhoneNumber;
    private TextView tvForwardingAddress;
    private TextView tvReceivingUnit;
    private TextView tvConsignee;
    private TextView tvConsigneePhoneNumber;
    private TextView tvReceivingAddress;
    private MyListView lvGoodsList;
    private TextView tvSignedReceipt;
    private TextView tvNoticeChoice;
    private TextView tvReceiptNumber;
    private TextView tvRemarkInfo;
    private TextView tvOrderCompleteStatus;

    private TextView tvTitle;
    private Button btnBackward;

    /**
     * Taken from the order_id extra and sent as orderid on every load and retry.
     */
    String orderId;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_complete);
    }

    @Override
    protected void initViews() {
        loadingLayout = (LoadingLayout) findViewById(R.id.loading_layout);
        tvOrderNumber = (TextView) findViewById(R.id.tv_order_number);
        tvRequiredDateOfArrival = (TextView) findViewById(R.id.tv_required_date_of_arrival);
        tvGoodsNumber = (TextView) findViewById(R.id.tv_goods_number);
        tvForwardingUnit = (TextView) findViewById(R.id.tv_forwarding_unit);
        tvConsigner = (TextView) findViewById(R.id.tv_consigner);
        tvConsignerPhoneNumber = (TextView) findViewById(R.id.tv_consigner_phone_number);
        tvForwardingAddress = (TextView) findViewById(R.id.tv_forwarding_address);
        tvReceivingUnit = (TextView) findViewById(R.id.tv_receiving_unit);
        tvConsignee = (TextView) findViewById(R.id.tv_consignee);
        tvConsigneePhoneNumber = (TextView) findViewById(R.id.tv_consignee_phone_number);
        tvReceivingAddress = (TextView) findViewById(R.id.tv_receiving_address);
        lvGoodsList = (MyListView) findViewById(R.id.lv_goods_list);
        tvSignedReceipt = (TextView) findViewById(R.id.tv_signed_receipt);
        tvNoticeChoice = (TextView) findViewById(R.id.tv_listen_the_notice_and_take_delivery_of_goods);
        tvReceiptNumber = (TextView) findViewById(R.id.tv_receipt_number);
        tvRemarkInfo = (TextView) findViewById(R.id.tv_remark_info);
        tvOrderCompleteStatus = (TextView) findViewById(R.id.tv_order_complete_status);

        // Retry after an error: switch back to loading, then send a new request with the same
        // orderId.
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.showLoading();
                loadOrderDetails();
            }
        });
    }

    @Override
    protected void initData() {
        // Loading is shown first, so the empty layout is never seen before the data or an error
        // appears.
        loadingLayout.showLoading();
        Intent intent = getIntent();
        orderId = intent.getStringExtra("order_id");
        // The default is 6, so a missing extra or any value but 7 shows 已完成; only 7 shows the
        // orange 退货 label.
        if (7 == intent.getIntExtra("order_status", 6)) {
            tvOrderCompleteStatus.setText("退货");
            tvOrderCompleteStatus.setTextColor(Color.parseColor("#F78848"));
        } else {
            tvOrderCompleteStatus.setText("已完成");
        }
        // The parcelled details take priority over orderId, so no request is made when they are
        // present.
        OrderDetails orderDetails = intent.getParcelableExtra("order_details");
        if (null != orderDetails) {
            showOrderDetails(orderDetails);
        } else if (TextUtils.isEmpty(orderId)) {
            ToastUtil.show(context, "数据异常，请稍后再试");
            finish();
        } else {
            loadOrderDetails();
        }
    }

    @Override
    protected void initTitleBar() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        btnBackward = (Button) findViewById(R.id.btn_backward);
        tvTitle.setText(R.string.order_details);
        btnBackward.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_backward) {
            finish();
        }
    }

    final void loadOrderDetails() {
        Map<String, String> params = new HashMap<>();
        params.put("orderid", orderId);
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        // The token saved by LoginActivity after login; an empty string is sent when none was
        // stored.
        params.put("token", PrefsHelper.getInstance().getString("login_token", ""));
        HttpManager.post2(ApiUrls.ORDER_DETAILS, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.show(context, "系统繁忙，请稍后再试");
                // The error view plus clickable lets the user tap to retry.
                loadingLayout.showError();
                loadingLayout.setClickable(true);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    // Gson fills OrderDetails from the JSON; malformed JSON throws and is caught
                    // below.
                    OrderDetails orderDetails = new Gson().fromJson(result, OrderDetails.class);
                    int status = orderDetails.getStatus();
                    if (200 == status) {
                        showOrderDetails(orderDetails);
                    } else if (400 == status) {
                        // On 400 the server's message is shown and the error view can be tapped to
                        // retry.
                        loadingLayout.setClickable(true);
                        loadingLayout.showError();
                        ToastUtil.show(getApplicationContext(), orderDetails.getMsg());
                    } else if (401 == status) {
                        ToastUtil.show(context, "登录失效，请重新登录");
                        // EventClose(1000) and EventLoginInvalid(true) go to subscribers on the
                        // default bus; login is started before this screen finishes.
                        EventBus.getDefault().post(new EventClose(1000));
                        Router.build("activity://login").start();
                        finish();
                        EventBus.getDefault().post(new EventLoginInvalid(true));
                    }
                } catch (Exception e) {
                    // Also catches anything thrown inside showOrderDetails, since it runs in this
                    // try; the screen closes instead of showing half-filled details.
                    ToastUtil.show(context, "数据异常，请稍后重试");
                    finish();
                }
            }

            @Override
            public boolean onBefore(Request request, Context context) {
                boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(OrderCompleteActivity.this.context);
                // Offline gets the same error view and retry tap as onError.
                if (!isNetworkAvailable) {
                    ToastUtil.show(OrderCompleteActivity.this.context, "网络连接失败，请检查一下网络设置");
                    loadingLayout.showError();
                    loadingLayout.setClickable(true);
                }
                return isNetworkAvailable;
            }
        }, context);
    }

    private void showOrderDetails(OrderDetails orderDetails) {
        OrderDetails.DataEntity orderData = orderDetails.getData();
        // If the reply has no data, the screen closes instead of showing empty fields.
        if (null == orderData) {
            ToastUtil.show(context, "数据异常，请稍后重试");
            finish();
            return;
        }
        // A new adapter is set on each call, so a retry replaces the goods list instead of adding
        // to it.
        lvGoodsList.setAdapter(new CommonAdapter<OrderDetails.DataEntity.GoodsjsonEntity>(context, R.layout.layout_listitem_goods, orderData.getGoodsjson()) {
            @Override
            protected void convert(ViewHolder viewHolder, OrderDetails.DataEntity.GoodsjsonEntity goodInfo) {
                viewHolder.setText(R.id.tv_goods_name, goodInfo.getName());
                viewHolder.setText(R.id.tv_load_type, goodInfo.getPackingName());
                // Units are appended to the raw values: weight 500 shows as 500公斤 and volume 2 as
                // 2方.
                viewHolder.setText(R.id.tv_load_weight, goodInfo.getWeight() + "公斤");
                viewHolder.setText(R.id.tv_load_volume, goodInfo.getVolume() + "方");
                viewHolder.setText(R.id.tv_load_count, goodInfo.getPiece() + "件");
            }
        });
        tvOrderNumber.setText(orderData.getOrderCode());
        tvRequiredDateOfArrival.setText(orderData.getReceivedate());
        tvGoodsNumber.setText(orderData.getGoodsNumber());
        tvForwardingUnit.setText(orderData.getSendUnit());
        tvConsigner.setText(orderData.getSendPerson());
        tvConsignerPhoneNumber.setText(orderData.getSendTel());
        // The parts are joined with no separator: 广东省 + 深圳市 + 南山区 + a street name gives one
        // address line.
        tvForwardingAddress.setText(orderData.getShipProvince() + orderData.getShipCity() + orderData.getShipCounty() + orderData.getSendAddress());
        tvReceivingAddress.setText(orderData.getPlaceProvince() + orderData.getPlaceCity() + orderData.getPlaceCounty() + orderData.getReceiveAddress());
        tvReceivingUnit.setText(orderData.getReceiveUnit());
        tvConsignee.setText(orderData.getReceivePerson());
        tvConsigneePhoneNumber.setText(orderData.getReceiveTel());
        // A count of 2 shows as 2份.
        tvSignedReceipt.setText(orderData.getReportnum() + "份");
        // Notice is 1 for yes and 2 for no; other values keep the layout's text.
        if (1 == orderData.getNotice()) {
            tvNoticeChoice.setText("是");
        } else if (2 == orderData.getNotice()) {
            tvNoticeChoice.setText("否");
        }
        tvReceiptNumber.setText(orderData.getBusinessNumber());
        tvRemarkInfo.setText(orderData.getRemark());
        // Content is showing, so a tap on it must no longer reload.
        loadingLayout.setClickable(false);
        loadingLayout.showContent();
    }
}
