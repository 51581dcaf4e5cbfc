/*
 * Shows the details of a completed or returned order. initData reads the order id and status from
 * the launching Intent, sets the status label and starts requestOrderDetails. That request's
 * callback moves the LoadingLayout between loading, error and content, and passes the parsed reply
 * to showOrderDetails. showOrderDetails stores orderData, which the forward button's call popup
 * and confirmOrder later read, so both depend on a successful load. confirmOrder posts a status
 * change and, on success, opens the wait-load screen with the loaded details, while leaving this
 * screen posts EventRefresh(3002).
 */
package com.obveren.szy.module.order.s;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

import com.obveren.szy.R;
import com.obveren.szy.api.ApiUrls;
import com.obveren.szy.base.BaseActivity;
import com.obveren.szy.util.NetworkUtil;
import com.obveren.szy.util.PhoneUtil;
import com.obveren.szy.util.PrefsHelper;
import com.obveren.szy.util.ToastUtil;
import com.obveren.szy.dialog.LoadingDialog;
import com.obveren.szy.event.EventClose;
import com.obveren.szy.event.EventLoginInvalid;
import com.obveren.szy.event.EventRefresh;
import com.obveren.szy.model.order.OrderDetails;
import com.obveren.szy.network.HttpManager;
import com.obveren.szy.network.JsonCallback;
import com.obveren.szy.widget.MyListView;
import com.library.router.Router;
import com.library.adapter.CommonAdapter;
import com.library.adapter.ViewHolder;
import com.library.loadinglayout.LoadingLayout;
import com.library.page.request.PageRequest;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Acts as the click listener for the title bar buttons and dispatches by view id; the popup is
 * built lazily and kept, while the progress dialog is rebuilt for each confirm request.
 */
public class SOrderCompleteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created on the first forward tap and reused afterwards, so its call labels reflect orderData
     * as it was when the popup was first built.
     */
    PopupWindow popupWindow;

    /**
     * Rows inside the popup, looked up and filled once by bindPopupViews.
     */
    private TextView callConsignerText;
    private TextView callConsigneeText;
    private LinearLayout cancelLayout;

    private TextView titleText;
    private Button backButton;
    private Button forwardButton;

    LoadingLayout loadingLayout;
    private TextView orderNumberText;
    private TextView arrivalDateText;
    private TextView goodsNumberText;
    private TextView receivingUnitText;
    private TextView consigneeText;
    private TextView consigneePhoneText;
    private TextView receivingAddressText;
    private MyListView goodsListView;
    private TextView signedReceiptText;
    private TextView noticeText;
    private TextView receiptNumberText;
    private TextView remarkText;
    private TextView statusText;

    /**
     * Taken from the Intent extra order_id; requestOrderDetails is only started from this class
     * when it is non-empty.
     */
    String orderId;
    /**
     * orderData stays null until showOrderDetails runs after a 200 reply, and the forward button
     * checks it before building the popup.
     */
    OrderDetails orderDetails;
    OrderDetails.DataEntity orderData;

    private CommonAdapter<OrderDetails.DataEntity.GoodsjsonEntity> goodsAdapter;
    /**
     * Taken from the reply just before showOrderDetails builds the goods adapter over this same
     * list.
     */
    List<OrderDetails.DataEntity.GoodsjsonEntity> goodsList;

    /**
     * Read from the Intent with a default of 6; 6 shows the completed label, 7 the return label in
     * orange, and any other value leaves the layout's own text.
     */
    private int orderStatus;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_details_complete_s);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().post(new EventRefresh(3002));
    }

    /**
     * Binds the detail views and makes the loading layout itself the retry target after an error.
     */
    @Override
    protected void initViews() {
        loadingLayout = (LoadingLayout) findViewById(R.id.loading_layout);
        orderNumberText = (TextView) findViewById(R.id.tv_order_number);
        arrivalDateText = (TextView) findViewById(R.id.tv_required_date_of_arrival);
        goodsNumberText = (TextView) findViewById(R.id.tv_goods_number);
        receivingUnitText = (TextView) findViewById(R.id.tv_receiving_unit);
        consigneeText = (TextView) findViewById(R.id.tv_consignee);
        consigneePhoneText = (TextView) findViewById(R.id.tv_consignee_phone_number);
        receivingAddressText = (TextView) findViewById(R.id.tv_receiving_address);
        goodsListView = (MyListView) findViewById(R.id.lv_goods_list);
        signedReceiptText = (TextView) findViewById(R.id.tv_signed_receipt);
        noticeText = (TextView) findViewById(R.id.tv_listen_the_notice_and_take_delivery_of_goods);
        receiptNumberText = (TextView) findViewById(R.id.tv_receipt_number);
        remarkText = (TextView) findViewById(R.id.tv_remark_info);
        statusText = (TextView) findViewById(R.id.tv_order_complete_status);

        // Tapping the loading layout retries the request
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no order id, a retry has nothing to ask for, so the screen closes instead
                // of sending a request without an id.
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

                // A missing extra yields 6, so an order opened without order_status is labelled as
                // completed.
                orderStatus = intent.getIntExtra("order_status", 6);
                if (6 == orderStatus) {
                    statusText.setText("已完成");
                } else if (7 == orderStatus) {
                    statusText.setText("退货");
                    statusText.setTextColor(Color.parseColor("#F78848"));
                }
            }
        }
    }

    @Override
    protected void initTitleBar() {
        titleText = (TextView) findViewById(R.id.tv_title);
        backButton = (Button) findViewById(R.id.btn_backward);
        forwardButton = (Button) findViewById(R.id.btn_forward);
        forwardButton.setVisibility(View.VISIBLE);
        titleText.setText(R.string.order_details);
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
                // onDestroy posts the same EventRefresh(3002) when finish takes effect.
                EventBus.getDefault().post(new EventRefresh(3002));
                finish();
                break;

            case R.id.btn_forward:
                // The popup labels read orderData fields, so the popup is withheld until a details
                // reply with status 200 has been shown.
                if (orderData == null) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                } else {
                    // Exceptions from building or showing the popup are only logged, so a failure
                    // leaves the screen as it was.
                    try {
                        showPopup(forwardButton);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
        }
    }

    /**
     * Builds the popup on first use, re-applies its window settings on every call, and shows it
     * centred in the window that holds the anchor.
     */
    private void showPopup(View anchor) {
        if (popupWindow == null) {
            View contentView = getLayoutInflater().inflate(R.layout.popup_call_selector, null);
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            bindPopupViews(contentView);
        }

        popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set together with outside-touchable so that taps outside the
        // content can dismiss the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);

    }

    /**
     * Fills both call rows from orderData and wires each to dismiss the popup before dialing; Java
     * string concatenation turns a null name or phone into the text null in the label.
     */
    private void bindPopupViews(View contentView) {
        callConsignerText = (TextView) contentView.findViewById(R.id.btn_call_consigner);
        callConsigneeText = (TextView) contentView.findViewById(R.id.btn_call_consignee);
        cancelLayout = (LinearLayout) contentView.findViewById(R.id.cancel);

        callConsignerText.setText("发货人 " + orderData.getSendPerson() + " " + orderData.getSendTel());
        callConsigneeText.setText("收货人 " + orderData.getReceivePerson() + " " + orderData.getReceiveTel());

        callConsignerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // The empty-string prefix turns the phone value into a String whatever its
                // declared type, with null becoming the text null.
                PhoneUtil.call(context, "" + orderData.getSendTel());
            }
        });

        callConsigneeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                PhoneUtil.call(context, "" + orderData.getReceiveTel());
            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Sends the order id with the stored apiVersion and login_token, each defaulting to an empty
     * string when unset, and routes the reply by its status field.
     */
    final void requestOrderDetails() {
        Map<String, String> params = new HashMap<>();
        params.put("orderid", orderId);
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        params.put("token", PrefsHelper.getInstance().getString("login_token", ""));

        HttpManager.post2(ApiUrls.ORDER_DETAILS, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                // Transport failures show the error state and make it clickable again, so a tap on
                // it sends the request once more.
                ToastUtil.show(context, "系统繁忙，请稍后再试");
                loadingLayout.showError();
                loadingLayout.setClickable(true);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    // A reply that fails to parse, or has a null data part at getData, throws into
                    // the catch below, which closes the screen.
                    OrderDetails orderDetails = new Gson().fromJson(response, OrderDetails.class);
                    // Only 200, 400 and 401 are handled; any other status leaves the layout in
                    // whatever state it was in.
                    if (200 == orderDetails.getStatus()) {
                        // Not clickable once content is shown, so a tap there does nothing.
                        loadingLayout.setClickable(false);
                        loadingLayout.showContent();
                        // goodsList is assigned before showOrderDetails because the adapter built
                        // there wraps this list.
                        goodsList = orderDetails.getData().getGoodsjson();
                        showOrderDetails(orderDetails);
                    } else if (400 == orderDetails.getStatus()) {
                        // A 400 reply keeps the screen open in the error state and shows the
                        // server's msg, and a tap on that state retries.
                        loadingLayout.setClickable(true);
                        loadingLayout.showError();
                        ToastUtil.show(getApplicationContext(), orderDetails.getMsg());
                    } else if (401 == orderDetails.getStatus()) {
                        // Login failure first posts EventClose(1000), then opens login, finishes
                        // this screen and finally posts EventLoginInvalid, in that order.
                        ToastUtil.show(context, "登录失效，请重新登录");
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
            public boolean onBefore(Request request, Context requestContext) {
                boolean connected = NetworkUtil.isNetworkAvailable(context);
                if (!connected) {
                    ToastUtil.show(context, "网络连接失败，请检查一下网络设置");
                    loadingLayout.showError();
                }

                return connected;
            }
        }, context);
    }

    /**
     * Keeps the reply and its data for the popup and confirmOrder, then fills the goods list and
     * the detail fields; a null data part closes the screen instead.
     */
    private void showOrderDetails(OrderDetails orderDetails) {
        this.orderDetails = orderDetails;
        orderData = orderDetails.getData();
        if (orderData == null) {
            ToastUtil.show(context, "数据异常，请稍后重试");
            finish();
        } else {
            // Each goods row appends units to the numbers, e.g. a weight of 12, volume of 3 and
            // piece count of 5 show as 12公斤, 3方 and 5件.
            goodsAdapter = new CommonAdapter<OrderDetails.DataEntity.GoodsjsonEntity>(context, R.layout.layout_listitem_goods, goodsList) {
                @Override
                protected void convert(ViewHolder holder, OrderDetails.DataEntity.GoodsjsonEntity goodsJson) {
                    holder.setText(R.id.tv_goods_name, goodsJson.getName());
                    holder.setText(R.id.tv_load_type, goodsJson.getPackingName());
                    holder.setText(R.id.tv_load_weight, goodsJson.getWeight() + "公斤");
                    holder.setText(R.id.tv_load_volume, goodsJson.getVolume() + "方");
                    holder.setText(R.id.tv_load_count, goodsJson.getPiece() + "件");
                }
            };
            goodsListView.setAdapter(goodsAdapter);

            orderNumberText.setText(orderData.getOrderCode());
            arrivalDateText.setText(orderData.getReceivedate());
            goodsNumberText.setText(orderData.getGoodsNumber());
            // Province, city, county and street are joined with no separator, so the address reads
            // as one continuous string.
            receivingAddressText.setText(orderData.getPlaceProvince() +
                    orderData.getPlaceCity() +
                    orderData.getPlaceCounty() +
                    orderData.getReceiveAddress());
            receivingUnitText.setText(orderData.getReceiveUnit());
            consigneeText.setText(orderData.getReceivePerson());
            consigneePhoneText.setText(orderData.getReceiveTel());
            // signedReceiptText shows the receipt count with 份 appended; the notice flag shows 是
            // for 1 and 否 for 2, and any other value leaves that field unchanged.
            signedReceiptText.setText(orderData.getReportnum() + "份");
            if (1 == orderData.getNotice()) {
                noticeText.setText("是");
            } else if (2 == orderData.getNotice()) {
                noticeText.setText("否");
            }
            receiptNumberText.setText(orderData.getBusinessNumber());
            remarkText.setText(orderData.getRemark());
        }
    }

    /**
     * Created fresh in each confirm request's onBefore and dismissed on both the error and the
     * success path.
     */
    AlertDialog progressDialog;

    /**
     * Posts status 2 for this order; on 200 it opens the wait-load screen carrying the loaded
     * orderDetails and the id, finishes this screen, then posts EventRefresh(3001).
     */
    private void confirmOrder() {
        Map<String, String> params = new HashMap<>();
        // This endpoint uses the key "orderid", the same key the details request sends for the
        // order id.
        params.put("orderid", orderId);
        params.put("status", "2");
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        params.put("token", PrefsHelper.getInstance().getString("login_token", ""));

        HttpManager.post2(ApiUrls.UPDATE_ORDER_STATUS, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                // The null check covers an onError that arrives without onBefore having created a
                // dialog.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToastUtil.show(context, "系统繁忙，请稍后再试");
            }

            @Override
            public void onSuccess(String response) {
                // The dialog is dismissed before parsing, so it closes even when the reply cannot
                // be read.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                try {
                    // getInt and getString throw when status or msg is missing, which the catch
                    // turns into a busy message without closing the screen.
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");
                    String msg = jsonObject.getString("msg");
                    if (200 == status) {
                        // The parcelable order_details is the object stored by showOrderDetails,
                        // so the next screen receives the same data this one showed.
                        PageRequest pageRequest = Router.build("activity://order_wait_load");
                        pageRequest.putParcelable("order_details", orderDetails);
                        pageRequest.putString("order_id", orderId);
                        pageRequest.start();
                        finish();

                        EventBus.getDefault().post(new EventRefresh(3001));
                    } else if (400 == status) {
                        // A 400 reply only shows the server's msg; the screen stays open so the
                        // user can try again.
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
            public boolean onBefore(Request request, Context requestContext) {
                // Network state is checked before the dialog is built, so when offline no dialog
                // is shown and only a toast explains the failure.
                boolean connected = NetworkUtil.isNetworkAvailable(context);
                if (connected) {
                    progressDialog = new LoadingDialog(context, "操作中");
                    // Back or a tap outside closes the dialog; the callbacks still call dismiss on
                    // it when the reply arrives.
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.show();
                } else {
                    ToastUtil.show(context, "网络连接失败，请检查一下网络设置");
                }
                return connected;
            }
        }, context);
    }

}
