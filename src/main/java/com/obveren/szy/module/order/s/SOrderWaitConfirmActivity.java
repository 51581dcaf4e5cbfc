/*
 * Shows one order's details, fetched from the server with the order id passed in the launching
 * intent, and lets the user confirm that order. A successful detail load stores the parsed
 * response in orderDetails and orderData, fills the views and goods list, and makes the loading
 * layout stop reloading on tap. The title bar's forward button opens a popup for calling the
 * sender or the receiver, and both read orderData, which stays null until a load succeeds. Both
 * the detail request and the confirm request send the saved order id with the stored apiVersion
 * and token. Each handles server status 200, 400 and 401 in its own way, and on 401 it goes to the
 * login route and finishes.
 */
package com.obveren.szy.module.order.s;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obveren.szy.R;
import com.obveren.szy.base.BaseActivity;
import com.obveren.szy.api.ApiUrls;
import com.obveren.szy.dialog.LoadingDialog;
import com.obveren.szy.event.EventClose;
import com.obveren.szy.event.EventLoginInvalid;
import com.obveren.szy.event.EventRefresh;
import com.obveren.szy.model.order.OrderDetails;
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
 * 类描述：订单详情界面
 */
public class SOrderWaitConfirmActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;
    private Button backButton;
    private Button forwardButton;
    /**
     * Switches between loading, error and content states; whether it is clickable decides whether
     * a tap on it re-runs requestOrderDetails.
     */
    LoadingLayout loadingLayout;

    private TextView orderNumberView;//订单编号view
    private TextView arrivalDateView;//要求到货日期view
    private TextView goodsNumberView;//总件数view
    private TextView receivingUnitView;//收货单位view
    private TextView consigneeView;//收货人view
    private TextView consigneePhoneView;//收货人联系电话view
    private TextView receivingAddressView;//收货地址view
    private MyListView goodsListView;//货物信息listview
    private TextView signedReceiptView;//签回单view
    private TextView noticeView;//下货前是否通知收货人view
    private TextView receiptNumberView;//运单号view
    private TextView remarkView;//备注view
    private Button confirmButton;//确认订单button

    /**
     * Read from the "order_id" intent extra in initData, sent as "orderid" by both requests, and
     * forwarded as "order_id" to the next screen after a successful confirm.
     */
    String orderId;
    /**
     * Replaced by a new LoadingDialog on each confirm attempt that finds a network; it stays null
     * until the first such attempt, which is why the confirm callbacks check it for null.
     */
    AlertDialog loadingDialog;

    /**
     * The whole parsed detail response, kept so a successful confirm can pass it on as the
     * "order_details" parcelable; null before the first successful load.
     */
    OrderDetails orderDetails;

    /**
     * The data part of the last successful response; the forward-button guard and the call popup
     * depend on it being non-null.
     */
    OrderDetails.DataEntity orderData;
    /**
     * Assigned in the detail onSuccess before showOrderDetails runs, because the goods adapter is
     * built from this field rather than from the method argument.
     */
    List<OrderDetails.DataEntity.GoodsjsonEntity> goodsList;
    private CommonAdapter<OrderDetails.DataEntity.GoodsjsonEntity> goodsAdapter;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_details_wait_confirm_s);
    }

    @Override
    protected void initViews() {
        loadingLayout = (LoadingLayout) findViewById(R.id.loading_layout);

        orderNumberView = (TextView) findViewById(R.id.tv_order_number);
        arrivalDateView = (TextView) findViewById(R.id.tv_required_date_of_arrival);
        goodsNumberView = (TextView) findViewById(R.id.tv_goods_number);
        receivingUnitView = (TextView) findViewById(R.id.tv_receiving_unit);
        consigneeView = (TextView) findViewById(R.id.tv_consignee);
        consigneePhoneView = (TextView) findViewById(R.id.tv_consignee_phone_number);
        receivingAddressView = (TextView) findViewById(R.id.tv_receiving_address);
        goodsListView = (MyListView) findViewById(R.id.lv_goods_list);
        signedReceiptView = (TextView) findViewById(R.id.tv_signed_receipt);
        noticeView = (TextView) findViewById(R.id.tv_listen_the_notice_and_take_delivery_of_goods);
        receiptNumberView = (TextView) findViewById(R.id.tv_receipt_number);
        remarkView = (TextView) findViewById(R.id.tv_remark_info);

        confirmButton = (Button) findViewById(R.id.btn_confirm_order);
        // confirmOrder reads only orderId and orderDetails, so its request goes out whatever state
        // the loaded details are in.
        confirmButton.setOnClickListener(this);

        // Tapping the loading layout retries the load. It is clickable from here and on errors,
        // and made unclickable once content is shown.
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the initData check so that a tap arriving after a missing id has already
                // triggered finish does not send a request with an empty id.
                if (TextUtils.isEmpty(orderId)) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                    finish();
                    return;
                }

                requestOrderDetails();
            }
        });


    }

    @Override
    protected void initData() {
        // The loading state is set before any branch, so even the paths that finish on a missing
        // intent or id briefly show it.
        loadingLayout.showLoading();
        Intent intent = getIntent();
        if (intent == null) {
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


    @Override
    protected void initTitleBar() {
        titleView = (TextView) findViewById(R.id.tv_title);
        backButton = (Button) findViewById(R.id.btn_backward);
        forwardButton = (Button) findViewById(R.id.btn_forward);
        // The forward button is the entry point to the call popup handled in onClick.
        forwardButton.setVisibility(View.VISIBLE);

        titleView.setText(R.string.order_details);

        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm_order:
                confirmOrder();
                break;
            case R.id.btn_backward:
                finish();
                break;
            case R.id.btn_forward:
                // The popup labels are built from orderData, so without a loaded order they would
                // throw; this shows a toast instead.
                if (orderData == null) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                    return;
                } else {

                    // Any exception while building or showing the popup is printed and the popup
                    // is simply not shown.
                    try {
                        showCallPopup(forwardButton);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    PopupWindow callPopup;
    private TextView consignerCallView;
    private TextView consigneeCallView;
    private LinearLayout cancelLayout;

    private void showCallPopup(View anchor) {

        // The popup and its labels and listeners are created only on the first show; later shows
        // reuse that same instance and its bound text.
        if (callPopup == null) {
            View contentView = getLayoutInflater().inflate(
                    R.layout.popup_call_selector, null);
            // Full-screen size with focusable set to true, so the popup covers the window and
            // takes key and touch focus while open.
            callPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, true);
            bindPopupViews(contentView);
        }

        callPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
        callPopup.setFocusable(true);
        callPopup.setOutsideTouchable(true);
        // A background drawable is set alongside outside-touchable so that touches outside the
        // content can dismiss the popup.
        callPopup.setBackgroundDrawable(new BitmapDrawable());
        callPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The anchor only provides the window to attach to; Gravity.CENTER with zero offsets
        // centres the popup in that window.
        callPopup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    private void bindPopupViews(View contentView) {
        consignerCallView = (TextView) contentView.findViewById(R.id.btn_call_consigner);
        consigneeCallView = (TextView) contentView.findViewById(R.id.btn_call_consignee);
        cancelLayout = (LinearLayout) contentView.findViewById(R.id.cancel);

        // Each label is prefix, name, space, phone, e.g. name "A" and phone "123" give "发货人 A
        // 123"; a null getter result is concatenated as "null".
        consignerCallView.setText("发货人 " + orderData.getSendPerson() + " " + orderData.getSendTel());
        consigneeCallView.setText("收货人 " + orderData.getReceivePerson() + " " + orderData.getReceiveTel());

        consignerCallView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before dialling so the popup is gone when control returns to this
                // screen.
                callPopup.dismiss();
                // Prefixing "" turns the phone value into a String whatever its type, so a null
                // value becomes the text "null".
                PhoneUtil.call(context, "" + orderData.getSendTel());
            }
        });

        consigneeCallView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPopup.dismiss();
                PhoneUtil.call(context, "" + orderData.getReceiveTel());
            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPopup.dismiss();
            }
        });
    }

    /**
     * 请求订单详情数据
     */
    final void requestOrderDetails() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("orderid", orderId);
        // Both values come from shared preferences and fall back to an empty string when absent.
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        params.put("token", PrefsHelper.getInstance().getString("login_token", ""));

        // onBefore reports network availability and shows the error state when offline; onSuccess
        // and onError drive the loading layout.
        HttpManager.post2(ApiUrls.ORDER_DETAILS, params,
                new JsonCallback<String>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        ToastUtil.show(context, "系统繁忙，请稍后再试");
                        // A transport failure shows the error state and re-enables tapping the
                        // layout to retry.
                        loadingLayout.showError();
                        loadingLayout.setClickable(true);
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            // A malformed body or a null data section throws inside this try, and
                            // the catch below shows a toast and finishes the activity.
                            OrderDetails orderDetails = new Gson().fromJson(response, OrderDetails.class);
                            // Only statuses 200, 400 and 401 are handled; any other status leaves
                            // the layout in its current state with no message.
                            if (200 == orderDetails.getStatus()) {
                                // Made unclickable so that taps on the shown content no longer
                                // trigger a reload.
                                loadingLayout.setClickable(false);
                                loadingLayout.showContent();
                                goodsList=orderDetails.getData().getGoodsjson();
                                showOrderDetails(orderDetails);
                            } else if (400 == orderDetails.getStatus()) {
                                loadingLayout.setClickable(true);
                                loadingLayout.showError();
                                ToastUtil.show(getApplicationContext(), orderDetails.getMsg());
                            } else if (401 == orderDetails.getStatus()) {
                                ToastUtil.show(context, "登录失效，请重新登录");
                                // Order on 401: post a close event with code 1000, open the login
                                // route, finish this screen, then post a login-invalid event.
                                EventBus.getDefault().post(new EventClose(1000));
                                Router.build("activity://login").start();
                                finish();
                                EventBus.getDefault().post(new EventLoginInvalid(true));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.show(context, "数据异常，请稍后重试");
                            finish();
                        }
                    }

                    @Override
                    public boolean onBefore(Request request, Context context) {
                        // Uses the activity's own context field rather than the callback parameter
                        // for both the check and the toast.
                        boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(SOrderWaitConfirmActivity.this.context);
                        if (!isNetworkAvailable) {
                            ToastUtil.show(SOrderWaitConfirmActivity.this.context, "网络连接失败，请检查一下网络设置");
                            loadingLayout.showError();
                        }
                        return isNetworkAvailable;
                    }

                }, context);
    }

    /**
     * 订单详情
     *
     * @param orderDetails 需要向界面填充数据的对象
     */
    private void showOrderDetails(OrderDetails orderDetails) {
        // Both fields are set before the null check, so orderData is null again after a response
        // whose data is missing.
        this.orderDetails=orderDetails;
        orderData= orderDetails.getData();
        if (orderData == null) {
            ToastUtil.show(context, "数据异常，请稍后重试");
            finish();
            return;
        }

        // Each goods row appends units to raw values, e.g. weight 12.5, volume 3 and piece 4 give
        // "12.5公斤", "3方" and "4件".
        goodsAdapter = new CommonAdapter<OrderDetails.DataEntity.GoodsjsonEntity>(context, R.layout.layout_listitem_goods, goodsList) {
            @Override
            protected void convert(ViewHolder viewHolder, OrderDetails.DataEntity.GoodsjsonEntity item) {
                viewHolder.setText(R.id.tv_goods_name, item.getName());
                viewHolder.setText(R.id.tv_load_type, item.getPackingName());
                viewHolder.setText(R.id.tv_load_weight, item.getWeight() + "公斤");
                viewHolder.setText(R.id.tv_load_volume, item.getVolume() + "方");
                viewHolder.setText(R.id.tv_load_count, item.getPiece() + "件");
            }
        };
        goodsListView.setAdapter(goodsAdapter);

        orderNumberView.setText(orderData.getOrderCode());
        arrivalDateView.setText(orderData.getReceivedate());
        goodsNumberView.setText(orderData.getGoodsNumber());
        // Province, city, county and street are concatenated with no separator between them.
        receivingAddressView.setText(orderData.getPlaceProvince() + orderData.getPlaceCity() + orderData.getPlaceCounty() + orderData.getReceiveAddress());
        receivingUnitView.setText(orderData.getReceiveUnit());
        consigneeView.setText(orderData.getReceivePerson());
        consigneePhoneView.setText(orderData.getReceiveTel());
        // The receipt count is shown with a unit suffix, e.g. 2 becomes "2份".
        signedReceiptView.setText(orderData.getReportnum() + "份");

        // Only 1 and 2 change the text; any other value leaves the view as it was.
        if (1 == orderData.getNotice()) {
            noticeView.setText("是");
        } else if (2 == orderData.getNotice()) {
            noticeView.setText("否");
        }
        receiptNumberView.setText(orderData.getBusinessNumber());
        remarkView.setText(orderData.getRemark());
    }

    /**
     * 向服务器提交确认订单
     */
    private void confirmOrder() {
        Map<String, String> params = new HashMap<String, String>();
        // This endpoint takes the key "orderid", the same key the detail request sends for
        // the order id.
        params.put("orderid", orderId);
        // A fixed status value of "2" is sent to the update-status endpoint together with the
        // order id.
        params.put("status", "2");
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        params.put("token", PrefsHelper.getInstance().getString("login_token", ""));

        HttpManager.post2(ApiUrls.UPDATE_ORDER_STATUS, params,
                new JsonCallback<String>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // The dialog opened in onBefore is closed before the toast so that it does
                        // not stay on screen after a failure.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        ToastUtil.show(context, "系统繁忙，请稍后再试");
                    }

                    @Override
                    public void onSuccess(String response) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        try {
                            // getInt and getString throw if "status" or "msg" is missing, and the
                            // catch then shows only a toast while the activity stays open.
                            JSONObject jsonObject = new JSONObject(response);
                            int status = jsonObject.getInt("status");
                            String msg = jsonObject.getString("msg");
                            if (200 == status) {
                                // On success this opens the wait-load route with the stored
                                // orderDetails and id, finishes this screen, and then posts a
                                // refresh event with code 3001.
                                PageRequest pageRequest = Router.build("activity://order_wait_load");
                                pageRequest.putParcelable("order_details", orderDetails);
                                pageRequest.putString("order_id", orderId);
                                pageRequest.start();
                                finish();

                                EventBus.getDefault().post(new EventRefresh(3001));
                            } else if (400 == status) {
                                // A 400 response shows the server's message and leaves this screen
                                // open so the user can try confirming again.
                                ToastUtil.show(getApplicationContext(), msg);
                            } else if (401 == status) {
                                ToastUtil.show(context, "登录失效，请重新登录");
                                EventBus.getDefault().post(new EventClose(1000));
                                Router.build("activity://login").start();
                                finish();
                                EventBus.getDefault().post(new EventLoginInvalid(true));
                            }
                        } catch (Exception e) {
                            ToastUtil.show(context, "服务器繁忙，请稍后再试");
                        }
                    }

                    @Override
                    public boolean onBefore(Request request, Context context) {
                        boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(SOrderWaitConfirmActivity.this.context);
                        if (isNetworkAvailable) {
                            // A new dialog is made on every attempt and can be cancelled by back
                            // or an outside touch, which hides it while the request keeps running.
                            loadingDialog = new LoadingDialog(SOrderWaitConfirmActivity.this.context, "操作中");
                            loadingDialog.setCancelable(true);
                            loadingDialog.setCanceledOnTouchOutside(true);
                            loadingDialog.show();
                        } else {
                            // With no network no dialog is shown, so the null checks in onError
                            // and onSuccess only matter if the callbacks still run.
                            ToastUtil.show(SOrderWaitConfirmActivity.this.context, "网络连接失败，请检查一下网络设置");
                        }
                        return isNetworkAvailable;
                    }
                }, context);
    }
}
