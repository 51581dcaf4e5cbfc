/*
 * Shows one order's details and lets the user phone the sender or receiver and send a status
 * change that opens a follow-up screen. The order comes either as a parcelable "order_details"
 * extra or is fetched by its "order_id" extra through requestOrderDetails. Both routes end in
 * showOrderDetails, which fills the views and stores orderDetails and orderData. The call popup
 * and startUnload later read those fields. Until showOrderDetails has run, orderData is null and
 * the forward button only shows a toast.
 */
package com.obveren.szy.module.mymission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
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
 * 已承运订单详情
 */
public class OrderOnTransportActivity extends BaseActivity implements View.OnClickListener {
    //订单编号
    private TextView tvOrderNumber;
    //要求到达日期
    private TextView tvRequiredDateOfArrival;
    //货物件数
    private TextView tvGoodsNumber;
    //托运单位
    private TextView tvForwardingUnit;
    //发货人
    private TextView tvConsigner;
    //发货人手机号码
    private TextView tvConsignerPhone;
    //发货地址
    private TextView tvForwardingAddress;
    //收货单位
    private TextView tvReceivingUnit;
    //收货人
    private TextView tvConsignee;
    //收货人手机号码
    private TextView tvConsigneePhone;
    //收货地址
    private TextView tvReceivingAddress;
    //货物列表
    private MyListView lvGoodsList;
    //随货同行单据
    private TextView tvSignedReceipt;
    //是否听从公司安排，统一接货 1:是， 2:否
    private TextView tvTakeDeliveryNotice;
    //回执单号码
    private TextView tvReceiptNumber;
    //备注信息
    private TextView tvRemarkInfo;
    //加载器
    LoadingLayout loadingLayout;
    //开始卸货
    private Button btnStartUnload;
    private TextView tvTitle;
    //返回
    private Button btnBackward;
    //查看联系人
    private Button btnForward;
    //加载框
    AlertDialog loadingDialog;
    //订单详情实体类
    OrderDetails.DataEntity orderData;
    //订单详情实体类
    OrderDetails orderDetails;
    //货物列表适配器
    private CommonAdapter<OrderDetails.DataEntity.GoodsjsonEntity> goodsAdapter;
    //货物列表
    List<OrderDetails.DataEntity.GoodsjsonEntity> goodsList;
    //订单id
    String orderId;
    //拨打电话弹窗
    PopupWindow callPopup;
    //发货人电话
    private TextView tvCallConsigner;
    //收货人电话
    private TextView tvCallConsignee;
    //取消
    private LinearLayout llCancel;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_on_transport);
    }

    @Override
    protected void initViews() {
        loadingLayout = (LoadingLayout) findViewById(R.id.loading_layout);
        tvOrderNumber = (TextView) findViewById(R.id.tv_order_number);
        tvRequiredDateOfArrival = (TextView) findViewById(R.id.tv_required_date_of_arrival);
        tvGoodsNumber = (TextView) findViewById(R.id.tv_goods_number);
        tvForwardingUnit = (TextView) findViewById(R.id.tv_forwarding_unit);
        tvConsigner = (TextView) findViewById(R.id.tv_consigner);
        tvConsignerPhone = (TextView) findViewById(R.id.tv_consigner_phone_number);
        tvForwardingAddress = (TextView) findViewById(R.id.tv_forwarding_address);
        tvReceivingUnit = (TextView) findViewById(R.id.tv_receiving_unit);
        tvConsignee = (TextView) findViewById(R.id.tv_consignee);
        tvConsigneePhone = (TextView) findViewById(R.id.tv_consignee_phone_number);
        tvReceivingAddress = (TextView) findViewById(R.id.tv_receiving_address);
        lvGoodsList = (MyListView) findViewById(R.id.lv_goods_list);
        tvSignedReceipt = (TextView) findViewById(R.id.tv_signed_receipt);
        tvTakeDeliveryNotice = (TextView) findViewById(R.id.tv_listen_the_notice_and_take_delivery_of_goods);
        tvReceiptNumber = (TextView) findViewById(R.id.tv_receipt_number);
        tvRemarkInfo = (TextView) findViewById(R.id.tv_remark_info);

        // The start button goes through the activity's onClick to startUnload, which sends the
        // status change for orderId.
        btnStartUnload = (Button) findViewById(R.id.btn_start_unload);
        btnStartUnload.setOnClickListener(this);

        // Tapping the loading layout retries the fetch. It only responds while clickable:
        // showOrderDetails turns that off, and the onError and status-400 paths of
        // requestOrderDetails turn it back on. Without an order id there is nothing to fetch, so
        // the screen closes instead.
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // Loading shows first so the fetch path starts in that state. When a parcelable is
        // supplied, showOrderDetails switches to content straight away.
        loadingLayout.showLoading();
        //从上一界面接收数据
        Intent intent = getIntent();
        if (null == intent) {
            //如果数据有问题，关闭这个界面，关闭提示用户
            ToastUtil.show(context, "数据异常，请稍后再试");
            finish();
        } else {
            //订单实体类
            OrderDetails orderDetails = intent.getParcelableExtra("order_details");
            if (null == orderDetails) {
                //订单id
                orderId = intent.getStringExtra("order_id");
                // With neither a parcelable nor an id there is nothing to show or fetch, so the
                // user gets a toast and the screen closes.
                if (TextUtils.isEmpty(orderId)) {
                    //如果数据有问题，关闭这个界面，关闭提示用户
                    ToastUtil.show(context, "数据异常，请稍后再试");
                    finish();
                } else {
                    requestOrderDetails();
                }
            } else {
                //订单id
                orderId = intent.getStringExtra("order_id");
                //货物列表
                goodsList = orderDetails.getData().getGoodsjson();
                showOrderDetails(orderDetails);
            }
        }
    }

    @Override
    protected void initTitleBar() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        btnBackward = (Button) findViewById(R.id.btn_backward);
        btnForward = (Button) findViewById(R.id.btn_forward);
        // The forward button is shown here and opens the contact popup once order data exists.
        btnForward.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.order_details);
        btnBackward.setOnClickListener(this);
        btnForward.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_start_unload:
                startUnload();
                break;
            case R.id.btn_backward:
                finish();
                break;
            case R.id.btn_forward:
                // orderData stays null until showOrderDetails has stored a non-null data object,
                // so tapping before the order loads only shows a toast.
                if (null == orderData) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                } else {
                    showCallPopup(btnForward);
                }
                break;
        }
    }

    /**
     * 弹出联系人选择框
     */
    private void showCallPopup(View v) {
        if (null == orderData) {
            ToastUtil.show(context, "数据异常，请稍后重试");
            finish();
        } else {
            // The popup is inflated once and reused. Its labels are set from orderData when it is
            // first created, while the click handlers read orderData when they are tapped.
            if (null == callPopup) {
                View popView = LayoutInflater.from(this).inflate(R.layout.popup_call_selector, null);
                // The popup fills the whole screen, and its last argument makes it focusable.
                callPopup = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                initCallPopup(popView);
            }
            //设置popupwindow显示动画
            callPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
            //设置popupwindow可获取焦点
            callPopup.setFocusable(true);
            //设置popupwindow以外区域可点击
            callPopup.setOutsideTouchable(true);
            //设置popupwindow背景图片，（如果不设置点击其他区域popupwindow不消失）
            callPopup.setBackgroundDrawable(new BitmapDrawable());
            //设置popupwindow动态改变位置
            callPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Gravity.CENTER with zero offsets centres the popup in the window that holds the
            // anchor view.
            callPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * 设置内容
     *
     * @param view 弹窗的根布局
     */
    private void initCallPopup(View view) {
        tvCallConsigner = (TextView) view.findViewById(R.id.btn_call_consigner);
        tvCallConsignee = (TextView) view.findViewById(R.id.btn_call_consignee);
        llCancel = (LinearLayout) view.findViewById(R.id.cancel);
        //设置发货人和收货人
        tvCallConsigner.setText("发货人 " + orderData.getSendPerson() + " " + orderData.getSendTel());
        tvCallConsignee.setText("收货人 " + orderData.getReceivePerson() + " " + orderData.getReceiveTel());
        //选择发货人
        tvCallConsigner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before PhoneUtil.call is invoked, so it is closed when
                // the user comes back.
                callPopup.dismiss();
                // Prepending "" turns the phone value into a String whatever its declared type.
                PhoneUtil.call(context, "" + orderData.getSendTel());
            }
        });
        //选择收货人
        tvCallConsignee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPopup.dismiss();
                PhoneUtil.call(context, "" + orderData.getReceiveTel());
            }
        });
        //取消选择联系人
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPopup.dismiss();
            }
        });
    }

    /**
     * 获取订单详情
     */
    final void requestOrderDetails() {
        // The request carries the order id plus the apiVersion and login_token stored in
        // PrefsHelper. Each stored value defaults to an empty string when absent.
        Map<String, String> params = new HashMap<String, String>();
        params.put("orderid", orderId);
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        params.put("token", PrefsHelper.getInstance().getString("login_token", ""));
        // HttpManager.post2 takes the callback and the activity context. onBefore's return value
        // reports whether a network connection was found.
        HttpManager.post2(ApiUrls.ORDER_DETAILS, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                // On a transport error the error view shows and retry taps are re-enabled.
                ToastUtil.show(context, "系统繁忙，请稍后再试");
                loadingLayout.showError();
                loadingLayout.setClickable(true);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    // Any exception here, from unparsable JSON or a null data object, shows a
                    // toast and closes the screen.
                    OrderDetails orderDetails = new Gson().fromJson(response, OrderDetails.class);
                    // Only 200, 400 and 401 are handled. Any other status leaves the loading view
                    // showing.
                    if (200 == orderDetails.getStatus()) {
                        // Same order as in initData: the goods list field is refreshed before the
                        // adapter is rebuilt.
                        goodsList = orderDetails.getData().getGoodsjson();
                        showOrderDetails(orderDetails);
                    } else if (400 == orderDetails.getStatus()) {
                        // A 400 status shows the server's own msg text and re-enables retry by
                        // tapping.
                        loadingLayout.setClickable(true);
                        loadingLayout.showError();
                        ToastUtil.show(getApplicationContext(), orderDetails.getMsg());
                    } else if (401 == orderDetails.getStatus()) {
                        // A 401 status tells the user the login is invalid and posts
                        // EventClose(1000). It then opens the login route, finishes this screen
                        // and posts EventLoginInvalid(true) for other subscribers.
                        ToastUtil.show(context, "登录失效，请重新登录");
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
                // The check uses the activity's own context field, which the callback's context
                // parameter shadows, hence the qualified name.
                boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(OrderOnTransportActivity.this.context);
                if (!isNetworkAvailable) {
                    ToastUtil.show(OrderOnTransportActivity.this.context, "网络连接失败，请检查一下网络设置");
                    loadingLayout.showError();
                }
                return isNetworkAvailable;
            }
        }, context);
    }

    /**
     * 更新界面数据
     *
     * @param orderDetails 订单实体类
     */
    private void showOrderDetails(OrderDetails orderDetails) {
        //刷新界面使用的数据
        this.orderDetails = orderDetails;
        //订单实体类
        this.orderData = orderDetails.getData();
        // A response with no data object cannot fill the views, so the screen closes.
        if (null == orderData) {
            ToastUtil.show(context, "数据异常，请稍后重试");
            finish();
        } else {
            //货物列表adapter
            goodsAdapter = new CommonAdapter<OrderDetails.DataEntity.GoodsjsonEntity>(context, R.layout.layout_listitem_goods, goodsList) {
                @Override
                protected void convert(ViewHolder viewHolder, OrderDetails.DataEntity.GoodsjsonEntity goods) {
                    // Each goods row appends a unit to the raw value. For example, a weight of 12,
                    // volume of 3 and piece count of 5 display as "12公斤", "3方" and "5件".
                    viewHolder.setText(R.id.tv_goods_name, goods.getName());
                    viewHolder.setText(R.id.tv_load_type, goods.getPackingName());
                    viewHolder.setText(R.id.tv_load_weight, goods.getWeight() + "公斤");
                    viewHolder.setText(R.id.tv_load_volume, goods.getVolume() + "方");
                    viewHolder.setText(R.id.tv_load_count, goods.getPiece() + "件");
                }
            };
            lvGoodsList.setAdapter(goodsAdapter);
            //设置订单数据
            tvOrderNumber.setText(orderData.getOrderCode());
            tvRequiredDateOfArrival.setText(orderData.getReceivedate());
            tvGoodsNumber.setText(orderData.getGoodsNumber());
            tvForwardingUnit.setText(orderData.getSendUnit());
            tvConsigner.setText(orderData.getSendPerson());
            tvConsignerPhone.setText(orderData.getSendTel());
            // Province, city, county and street address are joined with no separators. For
            // example, "A省" + "B市" + "C区" + "D路1号" gives "A省B市C区D路1号". The receiving address on
            // the next line is built the same way.
            tvForwardingAddress.setText(orderData.getShipProvince() + orderData.getShipCity() + orderData.getShipCounty() + orderData.getSendAddress());
            tvReceivingAddress.setText(orderData.getPlaceProvince() + orderData.getPlaceCity() + orderData.getPlaceCounty() + orderData.getReceiveAddress());
            tvReceivingUnit.setText(orderData.getReceiveUnit());
            tvConsignee.setText(orderData.getReceivePerson());
            tvConsigneePhone.setText(orderData.getReceiveTel());
            //随货同行单据份数
            tvSignedReceipt.setText(orderData.getReportnum() + "份");
            //是否听从公司安排，统一接货 1:是， 2:否
            if (1 == orderData.getNotice()) {
                tvTakeDeliveryNotice.setText("是");
            } else if (2 == orderData.getNotice()) {
                tvTakeDeliveryNotice.setText("否");
            }
            tvReceiptNumber.setText(orderData.getBusinessNumber());
            tvRemarkInfo.setText(orderData.getRemark());
            // Retry by tapping is allowed until content is displayed. It is turned off then and
            // turned back on by each failure path.
            loadingLayout.setClickable(false);
            loadingLayout.showContent();
        }
    }

    /**
     * 开始卸货，更改订单状态 {@link ApiUrls#UPDATE_ORDER_STATUS}
     */
    private void startUnload() {
        // The body holds the order id, the fixed status string "5" and the same apiVersion and
        // token as the fetch request.
        Map<String, String> params = new HashMap<String, String>();
        params.put("orderid", orderId);
        params.put("status", "5");
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        params.put("token", PrefsHelper.getInstance().getString("login_token", ""));
        HttpManager.post2(ApiUrls.UPDATE_ORDER_STATUS, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                // The dialog reference is only set once onBefore has found a network, so it is
                // null-checked on every exit path.
                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
                ToastUtil.show(context, "系统繁忙，请稍后再试");
            }

            @Override
            public void onSuccess(String response) {
                // The dialog is dismissed before parsing, so it also closes when the response is
                // malformed.
                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
                try {
                    // getInt and getString throw when "status" or "msg" is missing. Because msg is
                    // read before the status branch, a missing msg takes the catch path even on a
                    // 200 status.
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");
                    String msg = jsonObject.getString("msg");
                    if (200 == status) {
                        // On 200 the order object and id are handed to the next screen by route.
                        // This screen then finishes and EventRefresh(3001) is posted for
                        // subscribers.
                        PageRequest pageRequest = Router.build("activity://order_wait_unload");
                        //订单信息
                        pageRequest.putParcelable("order_details", orderDetails);
                        //订单id
                        pageRequest.putString("order_id", orderId);
                        pageRequest.start();
                        finish();
                        EventBus.getDefault().post(new EventRefresh(3001));
                    } else if (400 == status) {
                        // A 400 status shows the server's msg; the screen stays open so the user
                        // can try again.
                        ToastUtil.show(getApplicationContext(), msg);
                    } else if (401 == status) {
                        // A 401 status follows the same sequence as in requestOrderDetails: close
                        // event, login route, finish, then the login-invalid event.
                        ToastUtil.show(context, "登录失效，请重新登录");
                        EventBus.getDefault().post(new EventClose(1000));
                        Router.build("activity://login").start();
                        finish();
                        EventBus.getDefault().post(new EventLoginInvalid(true));
                    }
                } catch (Exception e) {
                    // Any parsing failure shows a generic busy message and leaves the screen as it
                    // was.
                    ToastUtil.show(context, "服务器繁忙，请稍后再试");
                }
            }

            @Override
            public boolean onBefore(Request request, Context context) {
                // Unlike the fetch's onBefore, this one shows a modal dialog instead of switching
                // the loading layout.
                boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(OrderOnTransportActivity.this.context);
                if (isNetworkAvailable) {
                    // The loading dialog exists only when onBefore found a connection. This is why
                    // onError and onSuccess check it for null before dismissing.
                    loadingDialog = new LoadingDialog(OrderOnTransportActivity.this.context, "操作中");
                    // The dialog can be dismissed by back or by touching outside it. The callbacks
                    // still dismiss it later, which has no further visible effect.
                    loadingDialog.setCancelable(true);
                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.show();
                } else {
                    ToastUtil.show(OrderOnTransportActivity.this.context, "网络连接失败，请检查一下网络设置");
                }
                return isNetworkAvailable;
            }
        }, context);
    }
}
