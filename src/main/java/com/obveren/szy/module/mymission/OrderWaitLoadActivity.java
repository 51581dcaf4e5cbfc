/*
 * Displays one order's details in a waiting-for-loading state, lets the user phone either contact,
 * and sends a start-loading status update. On start, initData either takes a ready OrderDetails
 * from the intent or takes only an order id and fetches the details with requestOrderDetails. Both
 * paths set goodsList and then call showOrderDetails, which fills the views and stores
 * orderDetails and orderData. The contact popup and the status update later read these fields.
 * After a successful update, the screen opens the next order page with the same two extras it
 * reads itself, closes, and posts a refresh event.
 */
package com.obveren.szy.module.mymission;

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
import com.obveren.szy.api.ApiUrls;
import com.obveren.szy.base.BaseActivity;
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
 * 待装货界面
 */
public class OrderWaitLoadActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Wraps the page content. It switches between loading, error and content views, and its own
     * click listener serves as the retry tap.
     */
    LoadingLayout loadingLayout;
    /**
     * Created on the first tap of the title bar's forward button and reused on every later tap.
     */
    PopupWindow popupWindow;

    private TextView callConsignerText, callConsigneeText;
    private LinearLayout cancelLayout;

    private Button backwardButton, forwardButton, startLoadButton;
    private TextView titleText;
    
    private TextView orderNumberText, arrivalDateText, goodsNumberText, forwardingUnitText,
            consignerText, consignerPhoneText, forwardingAddressText, receivingUnitText,
            consigneeText, consigneePhoneText, receivingAddressText, signedReceiptText,
            noticeText, receiptNumberText, remarkText;
    private MyListView goodsListView;
    private CommonAdapter<OrderDetails.DataEntity.GoodsjsonEntity> goodsAdapter;

    /**
     * Set only by showOrderDetails. It is passed unchanged to the next screen after a successful
     * status update.
     */
    OrderDetails orderDetails;
    /**
     * Stays null until showOrderDetails succeeds. The forward button checks it before opening the
     * popup, because the popup labels read from it.
     */
    OrderDetails.DataEntity orderData;
    /**
     * Must be assigned before showOrderDetails runs, because the goods adapter is built from this
     * list at that point.
     */
    List<OrderDetails.DataEntity.GoodsjsonEntity> goodsList;
    /**
     * Order id sent with both the details request and the status update. It is read from the
     * intent on both start paths.
     */
    String orderId;
    /**
     * Replaced by a new dialog each time submitStartLoad finds a network, so it refers to the most
     * recent submission.
     */
    AlertDialog progressDialog;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_wait_load);
    }

    @Override
    protected void initViews() {
        loadingLayout = (LoadingLayout) findViewById(R.id.loading_layout);
        
        orderNumberText = (TextView) findViewById(R.id.tv_order_number);
        arrivalDateText = (TextView) findViewById(R.id.tv_required_date_of_arrival);
        goodsNumberText = (TextView) findViewById(R.id.tv_goods_number);
        forwardingUnitText = (TextView) findViewById(R.id.tv_forwarding_unit);
        consignerText = (TextView) findViewById(R.id.tv_consigner);
        consignerPhoneText = (TextView) findViewById(R.id.tv_consigner_phone_number);
        forwardingAddressText = (TextView) findViewById(R.id.tv_forwarding_address);
        receivingUnitText = (TextView) findViewById(R.id.tv_receiving_unit);
        consigneeText = (TextView) findViewById(R.id.tv_consignee);
        consigneePhoneText = (TextView) findViewById(R.id.tv_consignee_phone_number);
        receivingAddressText = (TextView) findViewById(R.id.tv_receiving_address);
        goodsListView = (MyListView) findViewById(R.id.lv_goods_list);
        signedReceiptText = (TextView) findViewById(R.id.tv_signed_receipt);
        noticeText = (TextView) findViewById(R.id.tv_listen_the_notice_and_take_delivery_of_goods);
        receiptNumberText = (TextView) findViewById(R.id.tv_receipt_number);
        remarkText = (TextView) findViewById(R.id.tv_remark_info);
        
        startLoadButton = (Button) findViewById(R.id.btn_start_load);
        startLoadButton.setOnClickListener(this);

        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This retry tap only works while the layout is clickable. That is true from the
                // listener being set and after a failed request, and false once content is shown.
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
        // The loading view shows first. It stays up until showOrderDetails switches to content or
        // a request path shows the error view.
        loadingLayout.showLoading();
        Intent intent = getIntent();
        if (null == intent) {
            ToastUtil.show(context, "数据异常，请稍后再试");
            finish();
        } else {
            // This local variable shadows the field of the same name. The field is only set later,
            // inside showOrderDetails.
            OrderDetails orderDetails = intent.getParcelableExtra("order_details");
            if (null == orderDetails) {
                // With no parcelable details, the order id is the only way to get data. An empty
                // or missing id closes the screen at once.
                orderId = intent.getStringExtra("order_id");
                if (TextUtils.isEmpty(orderId)) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                    finish();
                } else {
                    requestOrderDetails();
                }
            } else {
                // Even when full details arrive in the intent, the id still comes from its own
                // extra, because submitStartLoad sends orderId and not a value from the details.
                orderId = intent.getStringExtra("order_id");
                goodsList = orderDetails.getData().getGoodsjson();
                showOrderDetails(orderDetails);
            }
        }
    }

    @Override
    protected void initTitleBar() {
        titleText = (TextView) findViewById(R.id.tv_title);
        backwardButton = (Button) findViewById(R.id.btn_backward);
        forwardButton = (Button) findViewById(R.id.btn_forward);
        // The forward button is hidden by default in the shared title bar layout. On this screen
        // it opens the call popup.
        forwardButton.setVisibility(View.VISIBLE);
        titleText.setText(R.string.order_details);

        backwardButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_start_load:
                submitStartLoad();
                break;
            case R.id.btn_backward:
                finish();
                break;
            case R.id.btn_forward:
                // Before the details are shown, orderData is null, and the popup labels would have
                // nothing to read.
                if (null == orderData) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                } else {
                    showPopup(forwardButton);
                }
                break;
        }
    }

    private void showPopup(View view) {
        if (null == popupWindow) {
            // Inflated with a null parent, so the popup's root layout params are not applied from
            // a container. The popup is given explicit full-screen sizes instead.
            View popView = getLayoutInflater().inflate(R.layout.popup_call_selector, null);

            popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, true);

            // Labels and listeners are bound once, at creation. Later openings reuse the same text
            // built from orderData at that first tap.
            bindPopupViews(popView);
        }

        // These settings are applied again on every show, although the window object is reused.
        popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // On older platform versions, a PopupWindow only dismisses on outside touch or back when
        // it has a background. The empty BitmapDrawable provides one.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The anchor view supplies only the window token. The popup is centred with no offset.
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    private void bindPopupViews(View popView) {
        callConsignerText = (TextView) popView.findViewById(R.id.btn_call_consigner);
        callConsigneeText = (TextView) popView.findViewById(R.id.btn_call_consignee);
        cancelLayout = (LinearLayout) popView.findViewById(R.id.cancel);

        // Each label joins a role word, the person's name and the phone number with single spaces.
        callConsignerText.setText("发货人 " + orderData.getSendPerson() + " " + orderData.getSendTel());
        callConsigneeText.setText("收货人 " + orderData.getReceivePerson() + " " + orderData.getReceiveTel());

        callConsignerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                // The popup closes before the dialer is requested. Concatenating with an empty
                // string passes the phone value to PhoneUtil as a String.
                PhoneUtil.call(context, "" + orderData.getSendTel());
            }
        });

        callConsigneeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                PhoneUtil.call(context, "" + orderData.getReceiveTel());
            }
        });

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * 根据订单编号查询订单详情
     */
    final void requestOrderDetails() {
        // The request sends the order id plus the saved API version and login token. Missing
        // preferences fall back to empty strings.
        Map<String, String> map = new HashMap<>();
        map.put("orderid", orderId);
        map.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        map.put("token", PrefsHelper.getInstance().getString("login_token", ""));

        HttpManager.post2(ApiUrls.ORDER_DETAILS, map, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.show(context, "系统繁忙，请稍后再试");
                // After a transport failure, the error view shows and the layout becomes clickable
                // again, so a tap on it retries through the listener set in initViews.
                loadingLayout.showError();
                loadingLayout.setClickable(true);
            }

            @Override
            public void onSuccess(String responseString) {
                try {
                    Gson gson = new Gson();
                    // If Gson gets an empty body it returns null, and the status check below then
                    // throws. That failure, like malformed JSON, lands in the catch block, which
                    // closes the screen.
                    OrderDetails orderDetails = gson.fromJson(responseString, OrderDetails.class);

                    // Only statuses 200, 400 and 401 are handled. Any other status leaves the
                    // loading view showing with no message.
                    if (200 == orderDetails.getStatus()) {
                        goodsList = orderDetails.getData().getGoodsjson();
                        showOrderDetails(orderDetails);
                    } else if (400 == orderDetails.getStatus()) {
                        loadingLayout.setClickable(true);
                        loadingLayout.showError();
                        ToastUtil.show(getApplicationContext(), orderDetails.getMsg());
                    } else if (401 == orderDetails.getStatus()) {
                        ToastUtil.show(context, "登录失效，请重新登录");
                        // The steps run in this order: a close event, routing to login, finishing
                        // this screen, then posting the login-invalid event.
                        EventBus.getDefault().post(new EventClose(1000));
                        Router.build("activity://login").start();
                        finish();
                        EventBus.getDefault().post(new EventLoginInvalid(true));
                    }
                } catch (Exception e) {
                    ToastUtil.show(context, "数据异常，请稍后重试");
                    finish();
                }
            }

            @Override
            public boolean onBefore(Request request, Context context) {
                // The outer activity context is used rather than the callback's context parameter.
                boolean hasNetwork = NetworkUtil.isNetworkAvailable(OrderWaitLoadActivity.this.context);
                if (!hasNetwork) {
                    ToastUtil.show(OrderWaitLoadActivity.this.context, "网络连接失败，请检查一下网络设置");
                    // When there is no network, the error view shows and the return value is
                    // false. The layout's clickability is not changed here.
                    loadingLayout.showError();
                }
                return hasNetwork;
            }
        }, context);
    }

    private void showOrderDetails(OrderDetails orderDetails) {
        this.orderDetails = orderDetails;
        orderData = orderDetails.getData();

        // This covers both a response and an intent extra that carry no data block. Either way the
        // screen closes instead of showing empty fields.
        if (null == orderData) {
            ToastUtil.show(context, "数据异常，请稍后重试");
            finish();
        } else {
            // A new adapter is built on each call. It is bound to whatever list goodsList holds at
            // that moment.
            goodsAdapter = new CommonAdapter<OrderDetails.DataEntity.GoodsjsonEntity>(context, R.layout.layout_listitem_goods, goodsList) {
                @Override
                protected void convert(ViewHolder holder, OrderDetails.DataEntity.GoodsjsonEntity goodsjson) {
                    holder.setText(R.id.tv_goods_name, goodsjson.getName());
                    holder.setText(R.id.tv_load_type, goodsjson.getPackingName());
                    // Numeric fields get a unit suffix. For example, a weight of 12.5 shows as
                    // "12.5公斤", and a piece count of 3 shows as "3件".
                    holder.setText(R.id.tv_load_weight, goodsjson.getWeight() + "公斤");
                    holder.setText(R.id.tv_load_volume, goodsjson.getVolume() + "方");
                    holder.setText(R.id.tv_load_count, goodsjson.getPiece() + "件");
                }
            };
            goodsListView.setAdapter(goodsAdapter);

            orderNumberText.setText(orderData.getOrderCode());
            arrivalDateText.setText(orderData.getReceivedate());
            goodsNumberText.setText(orderData.getGoodsNumber());
            forwardingUnitText.setText(orderData.getSendUnit());
            consignerText.setText(orderData.getSendPerson());
            consignerPhoneText.setText(orderData.getSendTel());
            // The address parts are joined with no separator. For example, a province "A", city
            // "B", county "C" and address "D" display as "ABCD".
            forwardingAddressText.setText(orderData.getShipProvince() + orderData.getShipCity() + orderData.getShipCounty() + orderData.getSendAddress());
            receivingAddressText.setText(orderData.getPlaceProvince() + orderData.getPlaceCity() + orderData.getPlaceCounty() + orderData.getReceiveAddress());
            receivingUnitText.setText(orderData.getReceiveUnit());
            consigneeText.setText(orderData.getReceivePerson());
            consigneePhoneText.setText(orderData.getReceiveTel());
            // The receipt count gets a suffix, so a value of 2 shows as "2份".
            signedReceiptText.setText(orderData.getReportnum() + "份");
            // Notice value 1 shows "是" and 2 shows "否". Any other value leaves the text as the
            // layout set it.
            if (1 == orderData.getNotice()) {
                noticeText.setText("是");
            } else if (2 == orderData.getNotice()) {
                noticeText.setText("否");
            }
            receiptNumberText.setText(orderData.getBusinessNumber());
            remarkText.setText(orderData.getRemark());
            
            loadingLayout.showContent();
            // Clickability is turned off after the content shows, so taps on the content no longer
            // trigger the retry listener.
            loadingLayout.setClickable(false);
        }
    }

    private void submitStartLoad() {
        Map<String, String> map = new HashMap<>();
        map.put("orderid", orderId);
        // The request sends a fixed status value together with the order id and the same saved
        // credentials as the details request.
        map.put("status", "3");
        map.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        map.put("token", PrefsHelper.getInstance().getString("login_token", ""));

        HttpManager.post2(ApiUrls.UPDATE_ORDER_STATUS, map, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                // The dialog exists only if onBefore found a connection, so it may still be
                // null here.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToastUtil.show(context, "系统繁忙，请稍后再试");
            }

            @Override
            public void onSuccess(String responseString) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // Both "status" and "msg" are required. If either key is missing, JSONObject
                    // throws, the catch block shows a toast, and the screen stays open.
                    int status = jsonObject.getInt("status");
                    String msg = jsonObject.getString("msg");
                    if (200 == status) {
                        // The next page receives the cached details and the id under the same keys
                        // that initData reads, so it can open without a new fetch.
                        PageRequest request = Router.build("activity://order_wait_to_start");
                        request.putParcelable("order_details", orderDetails);
                        request.putString("order_id", orderId);
                        request.start();
                        finish();
                        // The refresh event is posted after this screen finishes.
                        EventBus.getDefault().post(new EventRefresh(3001));
                    } else if (400 == status) {
                        // A 400 status only shows the server's message. The screen stays open, so
                        // the user can tap the start-loading button again.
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
                boolean hasNetwork = NetworkUtil.isNetworkAvailable(OrderWaitLoadActivity.this.context);
                if (hasNetwork) {
                    // The dialog can be cancelled by back or an outside touch. Cancelling only
                    // hides it and does not affect the request.
                    progressDialog = new LoadingDialog(OrderWaitLoadActivity.this.context, "操作中");
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.show();
                } else {
                    ToastUtil.show(OrderWaitLoadActivity.this.context, "网络连接失败，请检查一下网络设置");
                }
                return hasNetwork;
            }
        }, context);
    }
}
