/*
 * Shows one order that is waiting to start, offers calls to its consigner or consignee, and
 * submits the load-complete status change. The order arrives either as an OrderDetails parcel in
 * the launching intent or is fetched by order id through requestOrderDetails. Both paths end in
 * showOrderDetails, which fills the orderDetails and orderData fields that the call popup and the
 * submit step read later. initData uses loadingLayout, so initViews must have run before it. When
 * submitLoadComplete gets a 200 reply, it opens the in-transport screen with the same parcel and
 * id and closes this one.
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

public class OrderWaitToStartActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Stays null until the first submit passes its network check in onBefore. The submit callbacks
     * dismiss it after that.
     */
    AlertDialog progressDialog;
    private TextView titleView;
    private Button backButton;
    private Button forwardButton;
    private TextView orderNumberView;
    private TextView arrivalDateView;
    private TextView goodsNumberView;
    private TextView forwardingUnitView;
    private TextView consignerView;
    private TextView consignerPhoneView;
    private TextView forwardingAddressView;
    private TextView receivingUnitView;
    private TextView consigneeView;
    private TextView consigneePhoneView;
    private TextView receivingAddressView;
    private MyListView goodsListView;
    private TextView signedReceiptView;
    private TextView noticeView;
    private TextView receiptNumberView;
    private TextView remarkView;
    private Button loadCompleteButton;
    /**
     * Must hold the goods list before showOrderDetails runs, because the adapter there is built
     * from this field and not from its argument.
     */
    List<OrderDetails.DataEntity.GoodsjsonEntity> goodsList;
    private CommonAdapter<OrderDetails.DataEntity.GoodsjsonEntity> goodsAdapter;
    LoadingLayout loadingLayout;
    /**
     * Kept only so a successful submit can pass the same parcel on to the next screen.
     */
    OrderDetails orderDetails;
    /**
     * Null until showOrderDetails accepts a reply with data. The forward button checks it before
     * the call popup reads names and numbers from it.
     */
    OrderDetails.DataEntity orderData;
    /**
     * Read from the intent on both load paths. It is the only key sent with the detail request and
     * with the status update.
     */
    String orderId;
    /**
     * Created on the first show and reused after that, so its labels reflect the orderData present
     * at that first show.
     */
    PopupWindow callPopup;
    private TextView consignerCallView;
    private TextView consigneeCallView;
    private LinearLayout cancelView;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_wait_to_start);
    }

    @Override
    protected void initViews() {
        // Binds every detail view once. The load-complete button shares the activity's onClick
        // with the title-bar buttons.
        loadingLayout = (LoadingLayout) findViewById(R.id.loading_layout);
        orderNumberView = (TextView) findViewById(R.id.tv_order_number);
        arrivalDateView = (TextView) findViewById(R.id.tv_required_date_of_arrival);
        goodsNumberView = (TextView) findViewById(R.id.tv_goods_number);
        forwardingUnitView = (TextView) findViewById(R.id.tv_forwarding_unit);
        consignerView = (TextView) findViewById(R.id.tv_consigner);
        consignerPhoneView = (TextView) findViewById(R.id.tv_consigner_phone_number);
        forwardingAddressView = (TextView) findViewById(R.id.tv_forwarding_address);
        receivingUnitView = (TextView) findViewById(R.id.tv_receiving_unit);
        consigneeView = (TextView) findViewById(R.id.tv_consignee);
        consigneePhoneView = (TextView) findViewById(R.id.tv_consignee_phone_number);
        receivingAddressView = (TextView) findViewById(R.id.tv_receiving_address);
        goodsListView = (MyListView) findViewById(R.id.lv_goods_list);
        signedReceiptView = (TextView) findViewById(R.id.tv_signed_receipt);
        noticeView = (TextView) findViewById(R.id.tv_listen_the_notice_and_take_delivery_of_goods);
        receiptNumberView = (TextView) findViewById(R.id.tv_receipt_number);
        remarkView = (TextView) findViewById(R.id.tv_remark_info);
        loadCompleteButton = (Button) findViewById(R.id.btn_load_complete_start);
        loadCompleteButton.setOnClickListener(this);
        // The loading layout doubles as a retry target. It is clickable from here and after an
        // error, and unclickable once content is shown, so taps on loaded details do not fetch
        // again.
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry needs an order id. Without one nothing can be fetched again, so the
                // screen closes instead of looping on errors.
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
        // The spinner shows first. On the parcel path showOrderDetails replaces it with content
        // straight away.
        loadingLayout.showLoading();
        Intent orderIntent = getIntent();
        if (null == orderIntent) {
            ToastUtil.show(context, "数据异常，请稍后再试");
            finish();
        } else {
            // When the previous screen passed a ready parcel, no network request is made at all.
            OrderDetails orderDetails = orderIntent.getParcelableExtra("order_details");
            if (null == orderDetails) {
                orderId = orderIntent.getStringExtra("order_id");
                if (TextUtils.isEmpty(orderId)) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                    finish();
                } else {
                    requestOrderDetails();
                }
            } else {
                orderId = orderIntent.getStringExtra("order_id");
                // A parcel whose getData() is null would throw here, before showOrderDetails can
                // run its own null check.
                goodsList = orderDetails.getData().getGoodsjson();
                showOrderDetails(orderDetails);
            }
        }
    }

    @Override
    protected void initTitleBar() {
        titleView = (TextView) findViewById(R.id.tv_title);
        backButton = (Button) findViewById(R.id.btn_backward);
        forwardButton = (Button) findViewById(R.id.btn_forward);
        // The forward button is turned into the call button. onClick opens the popup only after
        // the details have loaded.
        forwardButton.setVisibility(View.VISIBLE);
        titleView.setText(R.string.order_details);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_load_complete_start:
                submitLoadComplete();
                break;
            case R.id.btn_backward:
                finish();
                break;
            case R.id.btn_forward:
                if (null == orderData) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                } else {
                    showCallPopup(forwardButton);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The popup fills the screen and takes focus. The settings below are applied again on every
     * show, and the background drawable lets touches outside it dismiss it.
     */
    private void showCallPopup(View view) {
        if (callPopup == null) {
            View popView = getLayoutInflater().inflate(R.layout.popup_call_selector, null);
            callPopup = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            bindPopupViews(popView);
        }
        callPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
        callPopup.setFocusable(true);
        callPopup.setOutsideTouchable(true);
        callPopup.setBackgroundDrawable(new BitmapDrawable());
        callPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        callPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Each label joins a role word, the name and the number with spaces. For example, a consigner
     * Li with number 13800000000 reads "发货人 Li 13800000000". Every option dismisses the popup
     * before it acts.
     */
    private void bindPopupViews(View view) {
        consignerCallView = (TextView) view.findViewById(R.id.btn_call_consigner);
        consigneeCallView = (TextView) view.findViewById(R.id.btn_call_consignee);
        cancelView = (LinearLayout) view.findViewById(R.id.cancel);


        consignerCallView.setText("发货人 " + orderData.getSendPerson() + " " + orderData.getSendTel());
        consigneeCallView.setText("收货人 " + orderData.getReceivePerson() + " " + orderData.getReceiveTel());

        consignerCallView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPopup.dismiss();
                // Prefixing "" turns the phone value into a String for PhoneUtil.call.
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

        cancelView.setOnClickListener(new View.OnClickListener() {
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
        // The API version and login token come from preferences and are sent as empty strings when
        // they were never stored.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("orderid", orderId);
        parameters.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        parameters.put("token", PrefsHelper.getInstance().getString("login_token", ""));
        HttpManager.post2(ApiUrls.ORDER_DETAILS, parameters, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                // The error view is made clickable here so that the loading layout's listener can
                // fetch again.
                ToastUtil.show(context, "系统繁忙，请稍后再试");
                loadingLayout.showError();
                loadingLayout.setClickable(true);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    // A malformed body, or a 200 reply whose data is null, makes getData() or the
                    // parse throw. The catch then closes the screen rather than offering a retry.
                    OrderDetails orderDetails = gson.fromJson(response, OrderDetails.class);
                    // 200 shows the details. 400 shows the server's msg and leaves the error view
                    // tappable for retry. 401 treats the login as expired. Any other status leaves
                    // the error view tappable too.
                    if (200 == orderDetails.getStatus()) {//请求成功
                        goodsList = orderDetails.getData().getGoodsjson();
                        showOrderDetails(orderDetails);
                    } else if (400 == orderDetails.getStatus()) {
                        loadingLayout.setClickable(true);
                        loadingLayout.showError();
                        ToastUtil.show(getApplicationContext(), orderDetails.getMsg());
                    } else if (401 == orderDetails.getStatus()) {
                        ToastUtil.show(context, "登录失效，请重新登录");
                        // The order of steps is: post the close event, start login, finish this
                        // screen, then post the login-invalid event.
                        EventBus.getDefault().post(new EventClose(1000));
                        //启动登录界面
                        Router.build("activity://login").start();
                        finish();
                        EventBus.getDefault().post(new EventLoginInvalid(true));
                    } else {
                        loadingLayout.setClickable(true);
                        loadingLayout.showError();
                    }
                } catch (Exception e) {
                    ToastUtil.show(context, "数据异常，请稍后重试");
                    finish();
                }
            }

            @Override
            public boolean onBefore(Request request, Context context) {
                // Checks with the activity's own context field, not the context parameter. When no
                // network is found, the error view is shown and the request is reported
                // unavailable.
                boolean isAvailable = NetworkUtil.isNetworkAvailable(OrderWaitToStartActivity.this.context);
                if (!isAvailable) {
                    ToastUtil.show(OrderWaitToStartActivity.this.context, "网络连接失败，请检查一下网络设置");
                    loadingLayout.showError();
                }
                return isAvailable;
            }
        }, context);
    }

    /**
     * 填充订单详情数据
     */
    private void showOrderDetails(OrderDetails orderDetails) {
        // Runs for both the parcel path and the network path. A null data block closes the screen;
        // otherwise every view is refilled and the goods adapter is rebuilt from goodsList.
        this.orderDetails = orderDetails;
        orderData = orderDetails.getData();
        if (null == orderData) {
            ToastUtil.show(context, "数据异常，请稍后重试");
            finish();
        } else {
            goodsAdapter = new CommonAdapter<OrderDetails.DataEntity.GoodsjsonEntity>(context, R.layout.layout_listitem_goods, goodsList) {
                @Override
                protected void convert(ViewHolder holder, OrderDetails.DataEntity.GoodsjsonEntity goodsEntity) {
                    holder.setText(R.id.tv_goods_name, goodsEntity.getName());
                    holder.setText(R.id.tv_load_type, goodsEntity.getPackingName());
                    // Units are appended to the raw values. For example, a weight of 1200 shows as
                    // "1200公斤", a volume as "<value>方" and a piece count as "<value>件".
                    holder.setText(R.id.tv_load_weight, goodsEntity.getWeight() + "公斤");
                    holder.setText(R.id.tv_load_volume, goodsEntity.getVolume() + "方");
                    holder.setText(R.id.tv_load_count, goodsEntity.getPiece() + "件");
                }
            };
            goodsListView.setAdapter(goodsAdapter);

            orderNumberView.setText(orderData.getOrderCode());
            arrivalDateView.setText(orderData.getReceivedate());
            goodsNumberView.setText(orderData.getGoodsNumber());
            forwardingUnitView.setText(orderData.getSendUnit());
            consignerView.setText(orderData.getSendPerson());
            consignerPhoneView.setText(orderData.getSendTel());
            // Province, city, county and street are joined with no separator, so the parts run
            // together as a single string.
            forwardingAddressView.setText(orderData.getShipProvince() + orderData.getShipCity() + orderData.getShipCounty() + orderData.getSendAddress());
            receivingAddressView.setText(orderData.getPlaceProvince() + orderData.getPlaceCity() + orderData.getPlaceCounty() + orderData.getReceiveAddress());
            receivingUnitView.setText(orderData.getReceiveUnit());
            consigneeView.setText(orderData.getReceivePerson());
            consigneePhoneView.setText(orderData.getReceiveTel());
            // The receipt count gets a suffix, so 2 shows as "2份".
            signedReceiptView.setText(orderData.getReportnum() + "份");
            // Notice 1 shows "是" and 2 shows "否". Any other value leaves whatever text the view
            // already had.
            if (1 == orderData.getNotice()) {
                noticeView.setText("是");
            } else if (2 == orderData.getNotice()) {
                noticeView.setText("否");
            }
            receiptNumberView.setText(orderData.getBusinessNumber());
            remarkView.setText(orderData.getRemark());
            // Once content is visible, taps on the details no longer reach the retry listener.
            loadingLayout.setClickable(false);
            loadingLayout.showContent();
        }
    }

    /**
     * 提交装货完成确认
     */
    private void submitLoadComplete() {
        // Sends the fixed status "4" with the order id, API version and token. The result is
        // handled only in the callbacks below.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("orderid", orderId);
        parameters.put("status", "4");
        parameters.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        parameters.put("token", PrefsHelper.getInstance().getString("login_token", ""));
        HttpManager.post2(ApiUrls.UPDATE_ORDER_STATUS, parameters, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                // The dialog is closed on every outcome, before any message is shown.
                if (null != progressDialog)
                    progressDialog.dismiss();
                ToastUtil.show(context, "系统繁忙，请稍后再试");
            }

            @Override
            public void onSuccess(String response) {
                if (null != progressDialog)
                    progressDialog.dismiss();
                try {
                    // getInt and getString throw when status or msg is missing, so even a 200
                    // reply without msg ends in the catch and does not move forward.
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("status");
                    String errMessage = jsonObject.getString("msg");
                    if (200 == code) {
                        // The next screen gets the parcel stored by showOrderDetails and the same
                        // id. This screen finishes before the refresh event is posted.
                        PageRequest pr = Router.build("activity://order_on_transport");
                        pr.putParcelable("order_details", orderDetails);
                        pr.putString("order_id", orderId);
                        pr.start();
                        finish();
                        EventBus.getDefault().post(new EventRefresh(3001));
                    } else if (400 == code) {
                        ToastUtil.show(getApplicationContext(), errMessage);
                    } else if (401 == code) {
                        ToastUtil.show(context, "登录失效，请重新登录");
                        EventBus.getDefault().post(new EventClose(1000));
                        //启动登录界面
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
                // Unlike the detail request, a failed check shows only a toast, because this
                // screen is already showing content.
                boolean isAvailable = NetworkUtil.isNetworkAvailable(OrderWaitToStartActivity.this.context);
                if (isAvailable) {
                    // The dialog is only created once the network check passes, so onError and
                    // onSuccess must allow for it being null. Being cancelable lets the user
                    // dismiss it while the request is still running; the reply is still handled
                    // afterwards.
                    progressDialog = new LoadingDialog(OrderWaitToStartActivity.this.context, "操作中");
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(true);
                    progressDialog.show();
                } else {
                    ToastUtil.show(OrderWaitToStartActivity.this.context, "网络连接失败，请检查一下网络设置");
                }
                return isAvailable;
            }
        }, context);
    }
}
