/*
 * Shows one order waiting for confirmation and lets the user confirm it. initData reads a
 * parcelable order summary and an order id from the launching intent, and closes the screen if
 * either is missing. Otherwise requestOrderDetails posts the id with the stored apiVersion and
 * login token. A 200 reply fills a list of sub-orders through showOrderDetails, while the header
 * fields come from the intent's summary. confirmOrder posts a status change and, on 200, opens the
 * next screen with the same summary and id. Both requests handle 401 the same way: toast, close
 * event, route to login, finish, then a login-invalid event.
 */
package com.obveren.szy.module.order.t;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obveren.szy.R;
import com.obveren.szy.api.ApiUrls;
import com.obveren.szy.base.BaseActivity;
import com.obveren.szy.dialog.LoadingDialog;
import com.obveren.szy.event.EventClose;
import com.obveren.szy.event.EventLoginInvalid;
import com.obveren.szy.event.EventRefresh;
import com.obveren.szy.model.order.s.SOrderItem;
import com.obveren.szy.model.order.t.OrderItem;
import com.obveren.szy.network.HttpManager;
import com.obveren.szy.network.JsonCallback;
import com.obveren.szy.util.NetworkUtil;
import com.obveren.szy.util.PhoneUtil;
import com.obveren.szy.util.PrefsHelper;
import com.obveren.szy.util.ToastUtil;
import com.obveren.szy.widget.MyListView;
import com.library.adapter.CommonAdapter;
import com.library.adapter.ViewHolder;
import com.library.loadinglayout.LoadingLayout;
import com.library.router.Router;
import com.library.page.request.PageRequest;
import com.squareup.okhttp.Request;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Views are looked up in initViews and initTitleBar; the remaining fields hold the intent data,
 * the last detail reply and the confirm dialog, all used from the network callbacks.
 */
public class TOrderWaitConfirmActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Switches between loading, error and content states, and its clickability decides whether a
     * tap retries the detail request.
     */
    LoadingLayout loadingLayout;

    private Button backButton;
    private TextView titleView;

    private TextView orderNumberView;
    private TextView arrivalDateView;
    private TextView goodsNumberView;
    private TextView forwardingUnitLabel;
    private TextView forwardingUnitView;
    private TextView consignerView;
    private TextView consignerPhoneView;
    private TextView forwardingAddressLabel;
    private TextView forwardingAddressView;
    private TextView remarkView;
    private MyListView goodsListView;
    private Button confirmButton;
    private ImageView callPhoneIcon;

    /**
     * Holds the last successfully parsed detail reply, stored by showOrderDetails.
     */
    private SOrderItem orderItem;
    private CommonAdapter<SOrderItem.DataEntity> goodsAdapter;
    /**
     * The data list of the last 200 reply; the goods adapter is built directly over this list.
     */
    List<SOrderItem.DataEntity> orderGoodsList;
    /**
     * From the "order_id" extra; sent as "orderId" in the detail request and as "orderid" in the
     * confirm request.
     */
    String orderId;
    /**
     * From the "order_details" extra; it supplies every header field and the header call number,
     * and is passed on to the next screen after confirming.
     */
    OrderItem.DataEntity.ListEntity orderDetails;
    /**
     * Replaced by a new dialog on each connected confirm attempt, so only the latest one is
     * dismissed by the callbacks.
     */
    AlertDialog loadingDialog;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_details_wait_confirm_t);
    }

    @Override
    protected void initViews() {
        loadingLayout = (LoadingLayout) findViewById(R.id.loading_layout);

        orderNumberView = (TextView) findViewById(R.id.tv_order_number);
        arrivalDateView = (TextView) findViewById(R.id.tv_required_date_of_arrival);
        goodsNumberView = (TextView) findViewById(R.id.tv_goods_number);
        forwardingUnitLabel = (TextView) findViewById(R.id.text_forwarding_unit);
        forwardingUnitView = (TextView) findViewById(R.id.tv_forwarding_unit);
        consignerView = (TextView) findViewById(R.id.tv_consigner);
        consignerPhoneView = (TextView) findViewById(R.id.tv_consigner_phone_number);
        forwardingAddressLabel = (TextView) findViewById(R.id.text_forwarding_address);
        forwardingAddressView = (TextView) findViewById(R.id.tv_forwarding_address);
        remarkView = (TextView) findViewById(R.id.tv_remark_info);
        goodsListView = (MyListView) findViewById(R.id.lv_goods_list);
        confirmButton = (Button) findViewById(R.id.btn_confirm_order);
        callPhoneIcon = (ImageView) findViewById(R.id.iv_call_consigner_phone_number);

        confirmButton.setOnClickListener(this);
        callPhoneIcon.setOnClickListener(this);

        // Retry on tap works only while the layout is clickable; setting the listener, failure and
        // 400 turn that on, a 200 turns it off.
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty id cannot be requested, so a tap closes the screen instead of retrying.
                if (TextUtils.isEmpty(orderId)) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                    finish();
                } else {
                    requestOrderDetails();
                }
            }
        });
    }

    @Override
    protected void initData() {
        // initData uses loadingLayout, so it depends on initViews having run first; the loading
        // state stays until a callback switches it to error or content.
        loadingLayout.showLoading();
        Intent intent = getIntent();
        if (intent == null) {
            ToastUtil.show(context, "数据异常，请稍后再试");
            finish();
        } else {
            // The intent, then the summary, then the id are checked; any failure shows the same
            // toast and finishes without sending a request.
            orderDetails = intent.getParcelableExtra("order_details");
            if (orderDetails == null) {
                ToastUtil.show(context, "数据异常，请稍后再试");
                finish();
            } else {
                orderId = intent.getStringExtra("order_id");
                if (TextUtils.isEmpty(orderId)) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                    finish();
                } else {
                    requestOrderDetails();
                }
            }
        }
    }

    @Override
    protected void initTitleBar() {
        titleView = (TextView) findViewById(R.id.tv_title);
        backButton = (Button) findViewById(R.id.btn_backward);
        titleView.setText(R.string.order_details);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The confirm button and call icon are registered in initViews, and the back button in
        // initTitleBar.
        switch (v.getId()) {
            case R.id.iv_call_consigner_phone_number:
                // Calls the contact number from the intent's summary, not a number from the detail
                // reply.
                PhoneUtil.call(context, orderDetails.getContactTel());
                break;
            case R.id.btn_confirm_order:
                confirmOrder();
                break;
            case R.id.btn_backward:
                finish();
                break;
        }
    }

    /**
     * Each call rebuilds the parameters, so a token saved since the last attempt is used on retry;
     * missing preferences are sent as empty strings.
     */
    final void requestOrderDetails(){
        Map<String, String> params = new HashMap<>();
        params.put("orderId", orderId);
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        params.put("token", PrefsHelper.getInstance().getString("login_token", ""));
        HttpManager.post2(ApiUrls.ORDER_DETAIL, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.show(context, "系统繁忙，请稍后再试");
                // Making the layout clickable here lets a tap on the error view call this method
                // again.
                loadingLayout.showError();
                loadingLayout.setClickable(true);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    // Gson returns null for an empty body, so getStatus would then throw and the
                    // catch below closes the screen; any status other than 200, 400 or 401 changes
                    // nothing and leaves the loading view shown.
                    SOrderItem orderItem = new Gson().fromJson(response, SOrderItem.class);
                    if(200 == orderItem.getStatus()){
                        // Clickability is turned off before the content shows, so taps on the
                        // content do not send the request again.
                        loadingLayout.setClickable(false);
                        loadingLayout.showContent();
                        orderGoodsList = orderItem.getData();
                        showOrderDetails(orderItem);
                    }else if(400 == orderItem.getStatus()){
                        loadingLayout.setClickable(true);
                        loadingLayout.showError();
                        ToastUtil.show(getApplicationContext(), orderItem.getMsg());
                    }else if(401 == orderItem.getStatus()){
                        ToastUtil.show(context, "登录失效，请重新登录");
                        // The close event goes out before login is opened, and the login-invalid
                        // event only after this screen finishes.
                        EventBus.getDefault().post(new EventClose(1000));
                        Router.build("activity://login").start();
                        finish();
                        EventBus.getDefault().post(new EventLoginInvalid(true));
                    }
                } catch (Exception e){
                    // Any exception thrown while parsing or while filling the views in
                    // showOrderDetails ends up here and closes the screen.
                    e.printStackTrace();
                    ToastUtil.show(context, "数据异常，请稍后重试");
                    finish();
                }
            }

            @Override
            public boolean onBefore(Request request, Context context) {
                // The outer activity's context is used rather than the callback's parameter;
                // offline, the error view shows but clickability is left as it was, and false is
                // returned to HttpManager.
                boolean isConnected = NetworkUtil.isNetworkAvailable(TOrderWaitConfirmActivity.this.context);
                if(!isConnected){
                    ToastUtil.show(TOrderWaitConfirmActivity.this.context, "网络连接失败，请检查一下网络设置");
                    loadingLayout.showError();
                }
                return isConnected;
            }
        }, context);
    }

    /**
     * Builds a new adapter on every 200 reply and fills the header from orderDetails, so the
     * header does not change between retries.
     */
    private void showOrderDetails(SOrderItem responseItem){
        this.orderItem = responseItem;
        goodsAdapter = new CommonAdapter<SOrderItem.DataEntity>(context,
                R.layout.layout_listitem_goods_content, orderGoodsList) {

            @Override
            protected void convert(ViewHolder holder, final SOrderItem.DataEntity entity) {
                // 序号补足两位
                if (holder.getPosition() + 1 < 10) {
                    // Positions are zero-based, so position 0 shows "01" and position 9 falls to
                    // the else branch and shows "10".
                    holder.setText(R.id.tv_list_index, "0" + (holder.getPosition() + 1));
                } else {
                    holder.setText(R.id.tv_list_index, "" + (holder.getPosition() + 1));
                }
                holder.setText(R.id.tv_order_number, entity.getOrderCode());// 订单编号
                // The four parts are joined with no separator, and a null part appears as the text
                // "null" through string concatenation.
                holder.setText(R.id.tv_address, entity.getPlaceProvince() +// 寄货地址
                        entity.getPlaceCity() +
                        entity.getPlaceCounty() +
                        entity.getSendAddress());
                holder.setText(R.id.tv_consigner, entity.getReceivePerson());
                holder.setText(R.id.tv_consigner_phone_number, entity.getReceiveTel());
                holder.setText(R.id.tv_required_date_of_arrival, entity.getReceivedate());
                // Only the first goods entry is described; when there are several, the text ends
                // with "等...".
                List<SOrderItem.DataEntity.GoodsjsonEntity> goodsList = entity.getGoodsjson();
                if(goodsList != null && !goodsList.isEmpty()) {
                    SOrderItem.DataEntity.GoodsjsonEntity firstGoods = goodsList.get(0);

                    String goodsName = firstGoods.getName();// 货物
                    // "包装" is appended to a packing name, e.g. "木箱" gives "木箱包装"; an empty one
                    // stays empty, so the "无包装" branches below are taken.
                    String goodsPackingType = TextUtils.isEmpty(firstGoods.getPackingName()) ? "" : firstGoods.getPackingName() + "包装";// 包装类型
                    // For example, a piece count of 3 gives "3件".
                    String goodsSum = firstGoods.getPiece() + "件";// 数量
                    // Names longer than four characters are cut to their first four; e.g. one
                    // goods named "电子产品配件" with packing "木箱" and 3 pieces shows "电子产品 木箱包装 3件".
                    if (goodsList.size() == 1) {
                        if (TextUtils.isEmpty(goodsPackingType)) {
                            // TextUtils.isEmpty already returns true for null, so the second check
                            // never changes the result.
                            if (TextUtils.isEmpty(goodsName) || goodsName == null) {
                                holder.setText(R.id.tv_goods, " 无包装 " + goodsSum);
                            } else {
                                if (goodsName.length() <= 4) {
                                    holder.setText(R.id.tv_goods, goodsName + " 无包装 " + goodsSum);
                                } else {
                                    holder.setText(R.id.tv_goods, goodsName.substring(0, 4) + " 无包装 " + goodsSum);
                                }
                            }
                        } else {
                            if (TextUtils.isEmpty(goodsName) || goodsName == null) {
                                holder.setText(R.id.tv_goods, " " + goodsPackingType + " " + goodsSum);
                            } else {
                                if (goodsName.length() <= 4) {
                                    holder.setText(R.id.tv_goods, goodsName + " " + goodsPackingType + " " + goodsSum);
                                } else {
                                    holder.setText(R.id.tv_goods, goodsName.substring(0, 4) + " " + goodsPackingType + " " + goodsSum);
                                }
                            }
                        }
                    } else {
                        // Same four cases as the single-goods branch, each followed by "等...".
                        if (TextUtils.isEmpty(goodsPackingType)) {
                            if (TextUtils.isEmpty(goodsName) || goodsName == null) {
                                holder.setText(R.id.tv_goods, " 无包装 " + goodsSum + "等...");
                            } else {
                                if (goodsName.length() <= 4) {
                                    holder.setText(R.id.tv_goods, goodsName + " 无包装 " + goodsSum + "等...");
                                } else {
                                    holder.setText(R.id.tv_goods, goodsName.substring(0, 4) + " 无包装 " + goodsSum + "等...");
                                }
                            }
                        } else {
                            if (TextUtils.isEmpty(goodsName) || goodsName == null) {
                                holder.setText(R.id.tv_goods, " " + goodsPackingType + " " + goodsSum + "等...");
                            } else {
                                if (goodsName.length() <= 4) {
                                    holder.setText(R.id.tv_goods, goodsName + " " + goodsPackingType + " " + goodsSum + "等...");
                                } else {
                                    holder.setText(R.id.tv_goods, goodsName.substring(0, 4) + " " + goodsPackingType + " " + goodsSum + "等...");
                                }
                            }
                        }
                    }
                } else {
                    // A null or empty goods list leaves the goods text blank.
                    holder.setText(R.id.tv_goods, "");
                }

                // Each row calls its own receiver number, unlike the header icon, which uses the
                // summary's contact number.
                holder.setOnClickListener(R.id.iv_call_phone, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhoneUtil.call(TOrderWaitConfirmActivity.this.context, entity.getReceiveTel());
                    }
                });

                holder.setOnClickListener(R.id.root_order_content, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's order id is turned into a string by concatenation before being
                        // passed to the other order screen.
                        PageRequest request = Router.build("activity://s_order_wait_confirm");
                        request.putString("order_id", "" + entity.getOrderId());
                        request.start();
                    }
                });
            }
        };
        // Setting a new adapter replaces any list built by an earlier reply.
        goodsListView.setAdapter(goodsAdapter);

        orderNumberView.setText(orderDetails.getOrderCode());// 订单编号
        // Joins the summary's send date and send time with a single space, e.g. a date and "10:00"
        // separated by one space.
        arrivalDateView.setText(orderDetails.getSendDate() + " " + orderDetails.getSendTime());// 要求到货日期
        // Always shows "-"; no goods count is read from the summary or the reply.
        goodsNumberView.setText("-");// 货物
        forwardingUnitView.setText(orderDetails.getStationName());
        consignerView.setText(orderDetails.getContactName());
        consignerPhoneView.setText(orderDetails.getContactTel());
        forwardingAddressView.setText(orderDetails.getAddress());
        remarkView.setText(orderDetails.getRemark());// 备注
    }

    /**
     * Sends fixed status and type values together with the id; the reply then decides whether this
     * screen is replaced, stays, or goes to login.
     */
    private void confirmOrder(){
        Map<String, String> params = new HashMap<>();
        params.put("orderid", orderId);
        params.put("status", "2");
        params.put("type", "1");
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        params.put("token", PrefsHelper.getInstance().getString("login_token", ""));
        HttpManager.post2(ApiUrls.UPDATE_ORDER_STATUS, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                // The dialog is created only in onBefore when connected, so it is null
                // if no connected attempt has been made yet.
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }
                ToastUtil.show(context, "系统繁忙，请稍后再试");
            }

            @Override
            public void onSuccess(String response) {
                // The dialog is dismissed before parsing, so it closes whatever the outcome.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                try{
                    JSONObject object = new JSONObject(response);
                    // getInt and getString throw when a key is missing, so a reply of status 200
                    // without "msg" lands in the catch and shows the busy toast instead of moving
                    // on.
                    int status = object.getInt("status");
                    String msg = object.getString("msg");
                    if(200 == status){
                        // The next screen gets the same summary and id; this screen finishes
                        // first, and then the refresh event is posted.
                        PageRequest request = Router.build("activity://t_order_wait_to_start");
                        request.putParcelable("order_details", orderDetails);
                        request.putString("order_id", orderId);
                        request.start();
                        finish();
                        EventBus.getDefault().post(new EventRefresh(3001));
                    }else if(400 == status) {
                        // Shows the server's message and stays on this screen, so the user can
                        // press confirm again.
                        ToastUtil.show(getApplicationContext(), msg);
                    }else if(401 == status){
                        ToastUtil.show(context, "登录失效，请重新登录");
                        EventBus.getDefault().post(new EventClose(1000));
                        Router.build("activity://login").start();
                        finish();
                        EventBus.getDefault().post(new EventLoginInvalid(true));
                    }
                } catch (Exception e){
                    ToastUtil.show(context, "服务器繁忙，请稍后再试");
                }
            }

            @Override
            public boolean onBefore(Request request, Context context) {
                boolean isConnected = NetworkUtil.isNetworkAvailable(TOrderWaitConfirmActivity.this.context);
                if(isConnected){
                    // The dialog can be cancelled by back or by an outside touch, which only hides
                    // it; the request's result is still handled when it arrives.
                    loadingDialog = new LoadingDialog(TOrderWaitConfirmActivity.this.context, "操作中");
                    loadingDialog.setCancelable(true);
                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.show();
                }else{
                    // Offline, no dialog is created and false is returned, so loadingDialog keeps
                    // whatever it held before.
                    ToastUtil.show(TOrderWaitConfirmActivity.this.context, "网络连接失败，请检查一下网络设置");
                }
                return isConnected;
            }
        }, context);
    }
}
