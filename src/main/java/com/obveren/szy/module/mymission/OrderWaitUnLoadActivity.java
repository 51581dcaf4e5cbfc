/*
 * Shows the details of an order waiting to be unloaded, and lets the user call either party,
 * finish the delivery or return the goods. The details either come as a parcelable in the starting
 * intent or are fetched from the server by order id. showOrderDetails fills the views and stores
 * orderData and orderDetails, which the call popup and the status update read later. Confirming an
 * action posts the new status; on success the completion screen opens with the same OrderDetails,
 * this screen closes and refresh events are posted. In both requests, a status of 401 sends the
 * user to login.
 */
package com.obveren.szy.module.mymission;

import android.app.AlertDialog;
import android.app.Dialog;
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
 * 待卸货 订单详情
 */
public class OrderWaitUnLoadActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Switches between the loading, error and content states. setOnClickListener in initViews
     * makes it clickable, showOrderDetails turns that off once content is shown, and failed loads
     * turn it back on so a tap on the error view retries.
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
    /**
     * Rebuilt over goodsList each time showOrderDetails runs.
     */
    private CommonAdapter<OrderDetails.DataEntity.GoodsjsonEntity> goodsAdapter;

    private Button btnReturnGoods;

    private Button btnCompleteNormal;
    /**
     * Must be assigned before showOrderDetails runs, because the adapter is built from it there.
     */
    List<OrderDetails.DataEntity.GoodsjsonEntity> goodsList;

    private TextView tvTitle;
    private Button btnBackward;
    private Button btnForward;

    /**
     * Created on the first tap of the forward button and reused after that; its labels are bound
     * only once, from the orderData present at that first show.
     */
    PopupWindow popupWindow;

    private TextView btnCallConsigner;
    private TextView btnCallConsignee;
    private LinearLayout layoutCancel;
    /**
     * Sent with both requests. In the parcelable path it is read from the extra without an
     * emptiness check.
     */
    String orderId;
    /**
     * Created in the status-update onBefore only when the network is available, and dismissed in
     * both result callbacks.
     */
    AlertDialog loadingDialog;
    /**
     * Null until details are shown; the forward button checks it before opening the call popup.
     */
    OrderDetails.DataEntity orderData;

    /**
     * The whole response is kept so it can be forwarded as a parcelable to the completion screen.
     */
    OrderDetails orderDetails;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_wait_unload);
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
        btnReturnGoods = (Button) findViewById(R.id.btn_return_goods);
        btnCompleteNormal = (Button) findViewById(R.id.btn_complete_normal);

        // Both action buttons go through this activity's onClick switch.
        btnCompleteNormal.setOnClickListener(this);

        btnReturnGoods.setOnClickListener(this);

        // Retry handler for the error view; with no order id it closes the screen instead of
        // retrying.
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(orderId)) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                    finish();
                } else {
                    loadOrderDetails();
                }
            }
        });
    }

    @Override
    protected void initData() {
        // The parcelable path replaces this with content at once, while the fetch path keeps it
        // until the response arrives.
        loadingLayout.showLoading();
        Intent intent = getIntent();
        if (null == intent) {
            ToastUtil.show(context, "数据异常，请稍后再试");
            finish();
        } else {
            // A passed OrderDetails skips the network request entirely.
            OrderDetails orderDetails = intent.getParcelableExtra("order_details");
            if (null == orderDetails) {
                orderId = intent.getStringExtra("order_id");
                if (TextUtils.isEmpty(orderId)) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                    finish();
                } else {
                    loadOrderDetails();
                }
            } else {
                // The id is still needed here because updateOrderStatus sends it.
                orderId = intent.getStringExtra("order_id");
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
        // Made visible here because it opens the call selector popup.
        btnForward.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.order_details);
        btnBackward.setOnClickListener(this);
        btnForward.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A confirmed return sends status 7.
            case R.id.btn_return_goods: {
                new DialogBuilder(context)
                        .setTitle("提示")
                        .setMessage("请您确认退货")
                        .setType(3)
                        .setNegativeButton("取消", new OnDialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("确定", new OnDialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog, int id) {
                                dialog.dismiss();
                                // The confirm dialog is dismissed before the request starts, so
                                // only the loading dialog from onBefore stays on screen.
                                updateOrderStatus(7);
                            }
                        })
                        .show();
                break;
            }
            // A confirmed normal completion sends status 6.
            case R.id.btn_complete_normal: {
                new DialogBuilder(context)
                        .setTitle("提示")
                        .setMessage("请您确认已经完成运输任务")
                        .setType(3)
                        .setNegativeButton("取消", new OnDialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("确定", new OnDialogClickListener() {
                            @Override
                            public void onClick(Dialog dialog, int whichButton) {
                                dialog.dismiss();
                                updateOrderStatus(6);
                            }
                        })
                        .show();
                break;
            }
            case R.id.btn_backward: {
                finish();
                break;
            }
            case R.id.btn_forward: {
                // The popup labels read orderData, so the popup is blocked until the details have
                // loaded.
                if (null == orderData) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                } else {
                    showPopupWindow(btnForward);
                }
                break;
            }
        }
    }

    private void showPopupWindow(View parentView) {
        // The view is inflated and bound only on the first call; the settings below are reapplied
        // on every show.
        if (null == popupWindow) {
            View view = getLayoutInflater().inflate(R.layout.popup_call_selector, null);
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            bindPopupViews(view);
        }
        popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable together with outside touchable lets a touch outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The popup fills the parent in both dimensions, so centring places it over the whole
        // window.
        popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
    }

    private void bindPopupViews(View view) {
        btnCallConsigner = (TextView) view.findViewById(R.id.btn_call_consigner);
        btnCallConsignee = (TextView) view.findViewById(R.id.btn_call_consignee);
        layoutCancel = (LinearLayout) view.findViewById(R.id.cancel);
        // Labels are built from orderData at bind time, and binding happens only once, so a later
        // reload does not change them.
        btnCallConsigner.setText("发货人 " + orderData.getSendPerson() + " " + orderData.getSendTel());
        btnCallConsignee.setText("收货人 " + orderData.getReceivePerson() + " " + orderData.getReceiveTel());
        btnCallConsigner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                // Concatenating with an empty string hands the phone value to PhoneUtil as a
                // String, whatever its declared type.
                PhoneUtil.call(context, "" + orderData.getSendTel());
            }
        });
        btnCallConsignee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                PhoneUtil.call(context, "" + orderData.getReceiveTel());
            }
        });
        layoutCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the popup; no call is made.
                popupWindow.dismiss();
            }
        });
    }

    final void loadOrderDetails() {
        // Posts the order id, the stored API version and the login token; a missing preference is
        // sent as an empty string.
        Map<String, String> params = new HashMap<>();
        params.put("orderid", orderId);
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        params.put("token", PrefsHelper.getInstance().getString("login_token", ""));
        HttpManager.post2(ApiUrls.ORDER_DETAILS, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                // The error view is shown and made clickable, so a tap calls loadOrderDetails
                // again.
                ToastUtil.show(context, "系统繁忙，请稍后再试");
                loadingLayout.showError();
                loadingLayout.setClickable(true);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    OrderDetails orderDetails = new Gson().fromJson(result, OrderDetails.class);
                    int status = orderDetails.getStatus();
                    // 200 shows the data, 400 shows the server message over the error view, and
                    // 401 ends the session; any other status leaves the loading view as it is.
                    if (200 == status) {
                        goodsList = orderDetails.getData().getGoodsjson();
                        showOrderDetails(orderDetails);
                    } else if (400 == status) {
                        loadingLayout.setClickable(true);
                        loadingLayout.showError();
                        ToastUtil.show(getApplicationContext(), orderDetails.getMsg());
                    } else if (401 == status) {
                        ToastUtil.show(context, "登录失效，请重新登录");
                        // EventClose is posted before the login screen starts and this screen
                        // finishes, and EventLoginInvalid is posted after both.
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
                // The return value tells HttpManager whether to send the request. Without a
                // network the request is skipped and the error view shown, but clickable is not
                // changed here.
                boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(OrderWaitUnLoadActivity.this.context);
                if (!isNetworkAvailable) {
                    ToastUtil.show(OrderWaitUnLoadActivity.this.context, "网络连接失败，请检查一下网络设置");
                    loadingLayout.showError();
                }
                return isNetworkAvailable;
            }
        }, context);
    }

    private void showOrderDetails(OrderDetails orderDetails) {
        // Both the response and its data are stored here, so the popup and the completion screen
        // can read them later.
        this.orderDetails = orderDetails;
        this.orderData = orderDetails.getData();
        if (null == orderData) {
            ToastUtil.show(context, "数据异常，请稍后重试");
            finish();
        } else {
            // A new adapter is created on every call, over whatever goodsList holds at that
            // moment.
            goodsAdapter = new CommonAdapter<OrderDetails.DataEntity.GoodsjsonEntity>(context, R.layout.layout_listitem_goods, goodsList) {
                @Override
                protected void convert(ViewHolder viewHolder, OrderDetails.DataEntity.GoodsjsonEntity goodInfo) {
                    viewHolder.setText(R.id.tv_goods_name, goodInfo.getName());
                    viewHolder.setText(R.id.tv_load_type, goodInfo.getPackingName());
                    // Each amount gets its unit suffix; for example a weight of 12 shows as
                    // "12公斤".
                    viewHolder.setText(R.id.tv_load_weight, goodInfo.getWeight() + "公斤");
                    viewHolder.setText(R.id.tv_load_volume, goodInfo.getVolume() + "方");
                    viewHolder.setText(R.id.tv_load_count, goodInfo.getPiece() + "件");
                }
            };
            lvGoodsList.setAdapter(goodsAdapter);
            tvOrderNumber.setText(orderData.getOrderCode());
            tvRequiredDateOfArrival.setText(orderData.getReceivedate());
            tvGoodsNumber.setText(orderData.getGoodsNumber());
            tvForwardingUnit.setText(orderData.getSendUnit());
            tvConsigner.setText(orderData.getSendPerson());
            tvConsignerPhoneNumber.setText(orderData.getSendTel());
            // Province, city, county and street are joined with no separator, for example "AB" +
            // "CD" + "EF" + "12 Road" gives "ABCDEF12 Road".
            tvForwardingAddress.setText(orderData.getShipProvince() + orderData.getShipCity() + orderData.getShipCounty() + orderData.getSendAddress());
            tvReceivingAddress.setText(orderData.getPlaceProvince() + orderData.getPlaceCity() + orderData.getPlaceCounty() + orderData.getReceiveAddress());
            tvReceivingUnit.setText(orderData.getReceiveUnit());
            tvConsignee.setText(orderData.getReceivePerson());
            tvConsigneePhoneNumber.setText(orderData.getReceiveTel());
            tvSignedReceipt.setText(orderData.getReportnum()+"份");
            // Notice 1 shows "是" and 2 shows "否"; any other value leaves the view's existing text.
            if (1 == orderData.getNotice()) {
                tvNoticeChoice.setText("是");
            } else if (2 == orderData.getNotice()) {
                tvNoticeChoice.setText("否");
            }
            tvReceiptNumber.setText(orderData.getBusinessNumber());
            tvRemarkInfo.setText(orderData.getRemark());
            // Clickable is turned off so that taps on the shown content no longer trigger the
            // reload handler.
            loadingLayout.setClickable(false);
            loadingLayout.showContent();
        }
    }

    private void updateOrderStatus(final int toStatus) {
        Map<String, String> params = new HashMap<>();
        params.put("orderid", orderId);
        // The status goes as a string, for example 6 becomes "6".
        params.put("status", "" + toStatus);
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        params.put("token", PrefsHelper.getInstance().getString("login_token", ""));
        HttpManager.post2(ApiUrls.UPDATE_ORDER_STATUS, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
                ToastUtil.show(context, "系统繁忙，请稍后再试");
            }

            @Override
            public void onSuccess(String result) {
                // The loading dialog is dismissed before parsing, so it closes on success, on
                // failure and on a parse error alike.
                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
                try {
                    // getInt and getString throw if "status" or "msg" is missing; the catch below
                    // then shows a toast and the screen stays open.
                    JSONObject resultObj = new JSONObject(result);
                    int status = resultObj.getInt("status");
                    String msg = resultObj.getString("msg");
                    if (200 == status) {
                        // The completion screen receives the held OrderDetails, the chosen status
                        // and the order id.
                        PageRequest pageRequest = Router.build("activity://order_complete");
                        pageRequest.putParcelable("order_details", orderDetails);
                        // Only 6 and 7 are passed in from onClick; any other value would be
                        // forwarded as 7.
                        if (6 == toStatus) {
                            pageRequest.putInt("order_status", 6);
                        } else {
                            pageRequest.putInt("order_status", 7);
                        }
                        pageRequest.putString("order_id", orderId);
                        pageRequest.start();
                        // This screen finishes first, then EventRefresh is posted with 3001 and
                        // then 3000.
                        finish();
                        EventBus.getDefault().post(new EventRefresh(3001));
                        EventBus.getDefault().post(new EventRefresh(3000));
                    } else if (400 == status) {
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
                boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(OrderWaitUnLoadActivity.this.context);
                if (isNetworkAvailable) {
                    // The loading text follows toStatus: status 6 shows the unloading-complete
                    // text and any other value shows the returning text.
                    if (6 == toStatus) {
                        loadingDialog = new LoadingDialog(OrderWaitUnLoadActivity.this.context, "卸货完成中");
                    } else {
                        loadingDialog = new LoadingDialog(OrderWaitUnLoadActivity.this.context, "退货中");
                    }
                    // Cancelling the dialog only closes it; nothing in this callback stops the
                    // request.
                    loadingDialog.setCancelable(true);
                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.show();
                } else {
                    // Without a network, no dialog is created and false is returned, so the
                    // request is not sent.
                    ToastUtil.show(OrderWaitUnLoadActivity.this.context, "网络连接失败，请检查一下网络设置");
                }
                return isNetworkAvailable;
            }
        }, context);
    }
}
