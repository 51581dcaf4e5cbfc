/*
 * Shows the details of one order that is in transport, and lets the user call the sender or
 * receiver, confirm delivery or confirm a return. The order comes either as a Parcelable in the
 * launching Intent or from the order-details endpoint, fetched by the "order_id" extra.
 * showOrderDetails fills the views and sets orderData, which the call popup needs before it can
 * open. The complete and return buttons each confirm in a dialog, then send status 6 or 7 through
 * updateOrderStatus. On success the user is routed to the completion page with the order, that
 * status and the id. A 401 from either request sends the user to login and closes this screen.
 */
package com.obveren.szy.module.order.s;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obveren.szy.R;
import com.obveren.szy.api.ApiUrls;
import com.obveren.szy.base.BaseActivity;
import com.obveren.szy.util.PhoneUtil;
import com.obveren.szy.util.PrefsHelper;
import com.obveren.szy.util.ToastUtil;
import com.obveren.szy.util.NetworkUtil;
import com.obveren.szy.dialog.LoadingDialog;
import com.obveren.szy.event.EventClose;
import com.obveren.szy.event.EventLoginInvalid;
import com.obveren.szy.event.EventRefresh;
import com.obveren.szy.model.order.OrderDetails;
import com.obveren.szy.network.HttpManager;
import com.obveren.szy.network.JsonCallback;
import com.obveren.szy.widget.MyListView;
import com.library.router.Router;
import com.library.dialog.DialogBuilder;
import com.library.dialog.OnDialogClickListener;
import com.library.adapter.CommonAdapter;
import com.library.adapter.ViewHolder;
import com.library.loadinglayout.LoadingLayout;
import com.library.page.request.PageRequest;
import com.squareup.okhttp.Request;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses orderId, orderData, orderDetails and goodsList as shared state between the load path, the
 * popup and the status update. The status update takes orderId from the Intent, even when the
 * order itself came as a Parcelable.
 */
public class SOrderOnTransportActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 标题
     **/
    private TextView titleView;

    /**
     * 后退
     **/
    private Button backButton;

    /**
     * 拨打电话
     **/
    private Button forwardButton;

    /**
     * 订单详情布局
     **/
    LoadingLayout loadingLayout;

    /**
     * 运单号
     **/
    private TextView orderNumberView;

    /**
     * 要求到货日期
     **/
    private TextView arrivalDateView;

    /**
     * 货物件数
     **/
    private TextView goodsNumberView;

    /**
     * 收货单位
     **/
    private TextView receivingUnitView;

    /**
     * 收货人
     **/
    private TextView consigneeView;

    /**
     * 收货人电话
     **/
    private TextView consigneePhoneView;

    /**
     * 收货地址
     **/
    private TextView receivingAddressView;

    /**
     * 货物列表
     **/
    private MyListView goodsListView;

    /**
     * 签回单
     **/
    private TextView signedReceiptView;

    /**
     * 听候通知货到门卸货
     **/
    private TextView noticeView;

    /**
     * 回执单号
     **/
    private TextView receiptNumberView;

    /**
     * 备注信息
     **/
    private TextView remarkView;

    /**
     * 完成运输任务
     **/
    private Button completeButton;

    /**
     * 退货
     **/
    private Button returnGoodsButton;

    /**
     * 取消
     **/
    private LinearLayout cancelLayout;

    /**
     * 拨打电话弹窗
     **/
    PopupWindow callPopup;

    /**
     * 拨打发货人电话
     **/
    private TextView callConsignerView;

    /**
     * 拨打收货人电话
     **/
    private TextView callConsigneeView;


    /**
     * 货物适配器
     **/
    private CommonAdapter<OrderDetails.DataEntity.GoodsjsonEntity> goodsAdapter;

    /**
     * 货物列表
     **/
    List<OrderDetails.DataEntity.GoodsjsonEntity> goodsList;

    /**
     * 订单ID
     **/
    String orderId;

    /**
     * 订单实体
     **/
    OrderDetails.DataEntity orderData;

    /**
     * 订单原始实体
     **/
    OrderDetails orderDetails;


    /**
     * 加载动画对话框
     **/
    AlertDialog loadingDialog;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_details_on_transport_s);
    }

    /**
     * 获取View
     **/
    @Override
    protected void initViews() {
        // Every id must exist in the inflated layout with the cast type, or these lookups fail
        // with a null or a ClassCastException. initData later uses loadingLayout, so this lookup
        // must already have run.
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
        completeButton = (Button) findViewById(R.id.btn_complete_normal);
        returnGoodsButton = (Button) findViewById(R.id.btn_return_goods);
        /** 绑定监听事件 **/
        completeButton.setOnClickListener(this);
        returnGoodsButton.setOnClickListener(this);
        /** 重新加载数据 **/
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // orderId is empty only when the Intent carried no "order_id". In that case there
                // is nothing to refetch, so the screen closes instead.
                if (TextUtils.isEmpty(orderId)) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                    finish();
                } else {
                    requestOrderDetails();
                }
            }
        });
    }

    /**
     * 初始化数据
     **/
    @Override
    protected void initData() {
        // The loading state is shown first, whichever source the order comes from.
        // showOrderDetails or an error path replaces it later.
        loadingLayout.showLoading();
        Intent intent = getIntent();
        if (intent == null) {
            ToastUtil.show(context, "数据异常，请稍后再试");
            finish();
        } else {
            // A passed-in order skips the network entirely. The id is still read from the extras,
            // because updateOrderStatus and the retry handler both send it.
            OrderDetails orderDetails = intent.getParcelableExtra("order_details");
            if (orderDetails == null) {
                orderId = intent.getStringExtra("order_id");
                if (TextUtils.isEmpty(orderId)) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                    finish();
                } else {
                    requestOrderDetails();
                }
            } else {
                orderId = intent.getStringExtra("order_id");
                // goodsList has to be set before showOrderDetails, because the goods adapter is
                // built from this field and not from the argument.
                goodsList = orderDetails.getData().getGoodsjson();
                showOrderDetails(orderDetails);
            }
        }
    }

    /**
     * 设置标题栏
     **/
    @Override
    protected void initTitleBar() {
        titleView = (TextView) findViewById(R.id.tv_title);
        backButton = (Button) findViewById(R.id.btn_backward);
        forwardButton = (Button) findViewById(R.id.btn_forward);
        // The forward button is repurposed as the call action and made visible here.
        forwardButton.setVisibility(View.VISIBLE);
        titleView.setText(R.string.order_details);
        backButton.setOnClickListener(this);
        /** 拨打电话 **/
        forwardButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_backward:
                finish();
                break;

            case R.id.btn_forward:
                // orderData stays null until showOrderDetails has run with non-null data. So the
                // call popup cannot open before the details are shown, and bindPopupViews never
                // reads a null order.
                if (orderData == null) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                } else {
                    showCallPopup(forwardButton);
                }
                break;

            case R.id.btn_complete_normal:
                // Cancelling only dismisses the dialog. Confirming dismisses it and sends status
                // 6, which updateOrderStatus treats as completing delivery.
                new DialogBuilder(context).setTitle("提示").setMessage("请您确认已经完成运输任务").setType(3)
                        .setNegativeButton("取消", new OnDialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("确定", new OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog, int which) {
                        dialog.dismiss();
                        updateOrderStatus(6);
                    }
                }).show();
                break;

            case R.id.btn_return_goods:
                // Works the same as the completion confirmation, but it sends status 7, which
                // updateOrderStatus treats as a return.
                new DialogBuilder(context).setTitle("提示").setMessage("请您确认退货").setType(3)
                        .setNegativeButton("取消", new OnDialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("确定", new OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog, int which) {
                        dialog.dismiss();
                        updateOrderStatus(7);
                    }
                }).show();
                break;

        }
    }

    /**
     * 显示拨打电话的窗口
     */
    private void showCallPopup(View view) {
        // The popup and its labels are built once and then reused. Its text comes from orderData
        // as it was on the first open, so later changes to orderData do not show up in it.
        if (callPopup == null) {
            /** 获取自定义布局文件 **/
            View customView = getLayoutInflater().inflate(R.layout.popup_call_selector, null);
            // The popup fills the screen and is focusable, so it takes input until one of its
            // three actions or an outside touch dismisses it.
            callPopup = new PopupWindow(customView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
            bindPopupViews(customView);
        }
        callPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
        callPopup.setFocusable(true);
        callPopup.setOutsideTouchable(true);
        // A background drawable, together with setOutsideTouchable, lets outside touches dismiss
        // the window. These settings are applied again on every show, including when the popup is
        // reused.
        callPopup.setBackgroundDrawable(new BitmapDrawable());
        callPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        callPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * 绑定视图
     **/
    private void bindPopupViews(View customView) {
        callConsignerView = (TextView) customView.findViewById(R.id.btn_call_consigner);
        callConsigneeView = (TextView) customView.findViewById(R.id.btn_call_consignee);
        cancelLayout = (LinearLayout) customView.findViewById(R.id.cancel);
        // Name and phone are joined with spaces, and a null field prints as "null". For example,
        // sender Li with phone 138 gives "发货人 Li 138".
        callConsignerView.setText("发货人 " + orderData.getSendPerson() + " " + orderData.getSendTel());
        callConsigneeView.setText("收货人 " + orderData.getReceivePerson() + " " + orderData.getReceiveTel());
        callConsignerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPopup.dismiss();
                // Dismisses before dialling so the popup is not left over the screen. The + ""
                // turns the phone value into a String whatever its type.
                PhoneUtil.call(context, orderData.getSendTel() + "");
            }
        });
        callConsigneeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPopup.dismiss();
                PhoneUtil.call(context, orderData.getReceiveTel() + "");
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
     * 请求订单和详情信息
     **/
    final void requestOrderDetails() {
        // apiVersion and token come from preferences and default to empty. Without a stored login
        // the request is still sent, with an empty token.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("orderid", orderId);
        paramsMap.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        paramsMap.put("token", PrefsHelper.getInstance().getString("login_token", ""));
        HttpManager.post2(ApiUrls.ORDER_DETAILS, paramsMap, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                // Shows the error view and makes the layout clickable, so a tap calls
                // requestOrderDetails again.
                ToastUtil.show(context, "系统繁忙，请稍后再试");
                loadingLayout.showError();
                loadingLayout.setClickable(true);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    OrderDetails orderDetails = gson.fromJson(response, OrderDetails.class);
                    // Only 200, 400 and 401 are handled. Any other status leaves the loading view
                    // on screen with no message.
                    if (200 == orderDetails.getStatus()) {
                        /** 设置货物列表 **/
                        goodsList = orderDetails.getData().getGoodsjson();
                        showOrderDetails(orderDetails);
                    } else if (400 == orderDetails.getStatus()) {
                        loadingLayout.setClickable(true);
                        loadingLayout.showError();
                        ToastUtil.show(getApplicationContext(), orderDetails.getMsg());
                    } else if (401 == orderDetails.getStatus()) {
                        // Posts EventClose(1000) and opens login, then finishes this screen and
                        // announces the invalid login through EventLoginInvalid.
                        ToastUtil.show(context, "登录失效，请重新登录");
                        EventBus.getDefault().post(new EventClose(1000));
                        Router.build("activity://login").start();
                        finish();
                        EventBus.getDefault().post(new EventLoginInvalid(true));
                    }
                } catch (Exception e) {
                    // Any failure while parsing or showing, such as malformed JSON or a null data
                    // block, closes the screen after the toast.
                    ToastUtil.show(context, "数据异常，请稍后重试");
                    finish();
                }
            }

            @Override
            public boolean onBefore(Request request, Context context) {
                // The check uses the activity's own context rather than the callback's parameter.
                // When offline, it shows the error view and returns false.
                boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(SOrderOnTransportActivity.this.context);
                if (!isNetworkAvailable) {
                    ToastUtil.show(SOrderOnTransportActivity.this.context, "网络连接失败，请检查一下网络设置");
                    loadingLayout.showError();
                }
                return isNetworkAvailable;
            }
        }, context);
    }

    /**
     * UI显示数据
     **/
    private void showOrderDetails(OrderDetails orderDetails) {
        // The raw response object is kept because updateOrderStatus later passes it to the
        // completion page as "order_details".
        this.orderDetails = orderDetails;
        orderData = orderDetails.getData();
        if (orderData == null) {
            ToastUtil.show(context, "数据异常，请稍后重试");
            finish();
        } else {
            /** 货物适配器 **/
            goodsAdapter = new CommonAdapter<OrderDetails.DataEntity.GoodsjsonEntity>(context, R.layout.layout_listitem_goods, goodsList) {
                @Override
                protected void convert(ViewHolder holder, OrderDetails.DataEntity.GoodsjsonEntity item) {
                    holder.setText(R.id.tv_goods_name, item.getName());
                    holder.setText(R.id.tv_load_type, item.getPackingName());
                    // Units are added to each raw value. A weight of 12.5, volume 3 and piece 4
                    // show as "12.5公斤", "3方" and "4件".
                    holder.setText(R.id.tv_load_weight, item.getWeight() + "公斤");
                    holder.setText(R.id.tv_load_volume, item.getVolume() + "方");
                    holder.setText(R.id.tv_load_count, item.getPiece() + "件");
                }
            };

            /** 设置货物适配器数据 **/
            goodsListView.setAdapter(goodsAdapter);

            /** 注入订单信息 **/
            orderNumberView.setText(orderData.getOrderCode());

            arrivalDateView.setText(orderData.getReceivedate());

            goodsNumberView.setText(orderData.getGoodsNumber());

            // The four address parts are joined with no separators, province first and street
            // address last.
            receivingAddressView.setText(orderData.getPlaceProvince() + orderData.getPlaceCity() + orderData.getPlaceCounty() + orderData.getReceiveAddress());

            receivingUnitView.setText(orderData.getReceiveUnit());

            consigneeView.setText(orderData.getReceivePerson());

            consigneePhoneView.setText(orderData.getReceiveTel());

            // The receipt count gets a unit suffix, so 2 shows as "2份".
            signedReceiptView.setText(orderData.getReportnum() + "份");

            // Notice code 1 shows "是" and 2 shows "否". Any other value leaves the view's text as
            // it was.
            if (1 == orderData.getNotice()) {
                noticeView.setText("是");
            } else if (2 == orderData.getNotice()) {
                noticeView.setText("否");
            }

            receiptNumberView.setText(orderData.getBusinessNumber());

            remarkView.setText(orderData.getRemark());

            /** 显示View **/
            loadingLayout.setClickable(false);
            loadingLayout.showContent();
        }
    }

    /**
     * 订单状态发生改变
     **/
    private void updateOrderStatus(final int status) {
        // status is sent as a string, so 6 becomes "6". type is always "2" for this screen.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("orderid", orderId);
        paramsMap.put("type", "2");
        paramsMap.put("status", "" + status);
        paramsMap.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        paramsMap.put("token", PrefsHelper.getInstance().getString("login_token", ""));
        HttpManager.post2(ApiUrls.UPDATE_ORDER_STATUS, paramsMap, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                // The dialog exists only if onBefore found a network, hence the null check.
                if (loadingDialog != null) loadingDialog.dismiss();
                ToastUtil.show(SOrderOnTransportActivity.this.context, "系统繁忙，请稍后再试");
            }

            @Override
            public void onSuccess(String response) {
                // The progress dialog is closed before parsing, so it never stays up after any
                // reply arrives.
                if (loadingDialog != null) loadingDialog.dismiss();
                try {
                    // getInt and getString throw if "status" or "msg" is missing. Even a 200 reply
                    // without "msg" therefore ends in the catch toast rather than in navigation.
                    JSONObject object = new JSONObject(response);
                    int code = object.getInt("status");
                    String msg = object.getString("msg");
                    if (200 == code) {
                        // The completion page receives the stored order, the id and the chosen
                        // status.
                        PageRequest pageRequest = Router.build("activity://s_order_complete");
                        /** 携带数据 **/
                        pageRequest.putParcelable("order_details", orderDetails);
                        // Any status other than 6 is sent as 7, which matches the only two values
                        // the buttons pass.
                        if (6== status) {
                            pageRequest.putInt("order_status", 6);
                        }else {
                            pageRequest.putInt("order_status", 7);
                        }
                        pageRequest.putString("order_id", orderId);
                        pageRequest.start();
                        // This screen closes before the refresh events are posted. Subscribers
                        // reload with codes 3001 and 3000 while the completion page opens.
                        finish();
                        EventBus.getDefault().post(new EventRefresh(3001));
                        EventBus.getDefault().post(new EventRefresh(3000));
                    } else if (400 == code) {
                        ToastUtil.show(getApplicationContext(), msg);
                    } else if (401 == code) {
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
                boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(SOrderOnTransportActivity.this.context);
                if (isNetworkAvailable) {
                    // The dialog text follows the requested status. Status 6 shows "送货完成中" and any
                    // other status shows "退货中".
                    if (6 == status) {
                        loadingDialog = new LoadingDialog(SOrderOnTransportActivity.this.context, "送货完成中");
                    } else {
                        loadingDialog = new LoadingDialog(SOrderOnTransportActivity.this.context, "退货中");
                    }
                    // Cancelling the dialog only hides it. Nothing here cancels the request, so
                    // onSuccess or onError still runs and may navigate away afterwards.
                    loadingDialog.setCancelable(true);
                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.show();
                } else {
                    ToastUtil.show(SOrderOnTransportActivity.this.context, "网络连接失败，请检查一下网络设置");
                }
                return isNetworkAvailable;
            }
        }, context);
    }
}
