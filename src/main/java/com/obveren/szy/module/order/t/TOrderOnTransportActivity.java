/*
 * Shows an order in transit: the order passed in the launching intent fills the header, and a list
 * of row orders fetched from the server fills the goods list. initData checks the intent extras,
 * then loadOrderDetail posts the order id with the stored api version and login token. A 200 reply
 * stores the data list, and bindOrderItem builds the adapter, the header and the status banner
 * from it. The unload action and each row's finish button post status changes to the same update
 * url, sharing one loading dialog field. onResume and an EventRefresh of 3002 repeat the load, and
 * a 401 reply from any request sends the user to the login route.
 */
package com.obveren.szy.module.order.t;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.library.dialog.DialogBuilder;
import com.library.dialog.OnDialogClickListener;
import com.library.loadinglayout.LoadingLayout;
import com.library.router.Router;
import com.library.page.request.PageRequest;
import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Description : 订单在途界面
 * PackageName : com.obveren.szy.module.order.t
 */
public class TOrderOnTransportActivity extends BaseActivity implements View.OnClickListener {

    // 订单号
    private TextView tvOrderNumber;
    // 要求到货日期
    private TextView tvArrivalDate;
    // 货物数量
    private TextView tvGoodsNumber;
    // 货运单位
    private TextView textForwardingUnit;
    /**
     * Shows the station name of the order read from the intent, not of the fetched rows.
     */
    private TextView tvForwardingUnit;
    // 发货人
    private TextView tvConsigner;
    // 发货人电话
    private TextView tvConsignerPhone;
    // 货运地址
    private TextView textForwardingAddress;
    /**
     * Shows the address of the order read from the intent.
     */
    private TextView tvForwardingAddress;
    // 备注
    private TextView tvRemark;
    // 货品列表
    private MyListView goodsListView;
    // 呼叫发货人电话
    private ImageView callConsignerButton;
    // 当前状态
    private LinearLayout statusBackground;
    /**
     * Set in bindOrderItem to the finished or in-transit label, chosen by the finished flag.
     */
    private TextView statusText;
    private TextView titleText;
    private Button backButton;

    /**
     * Shows loading before each request and error after each failure. It is made clickable on
     * every error path, so a tap retries the load, and unclickable once content shows.
     */
    LoadingLayout loadingLayout;

    /**
     * One field shared by startUnloading and confirmDelivery: each onBefore replaces it with a new
     * dialog, and both callbacks dismiss whichever one it holds.
     */
    AlertDialog loadingDialog;

    /**
     * Parcelable read from the intent under "order_details". It fills the header, gives the
     * consigner phone number, and is passed on to the wait-unload page.
     */
    OrderItem.DataEntity.ListEntity orderDetail;
    /**
     * The whole parsed detail response, kept so a row tap or a confirmed delivery can pass it to
     * the complete page.
     */
    SOrderItem orderItem;

    /**
     * Rebuilt on every successful load, so each reload binds a fresh adapter to the list.
     */
    private CommonAdapter<SOrderItem.DataEntity> listAdapter;
    /**
     * The response's data list: it backs the adapter and decides the header banner.
     */
    List<SOrderItem.DataEntity> goodsData;
    /**
     * Id from the intent under "order_id"; it is sent by the detail request and by startUnloading,
     * and an empty value closes the screen.
     */
    String orderId;

    /**
     * bindOrderItem sets this from all rows, true when each is 6 or 7, and the header reads it to
     * choose between the finished and in-transit banners. Each row written in convert then
     * overwrites it: true for status 6 or 7, false for status 1, unchanged for any other status.
     */
    boolean finished = false;

    /**
     * Registers for EventBus here, paired with the unregister in onDestroy, so refresh events
     * reach this screen only while it exists.
     */
    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_details_on_transport_t);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Looks up the header and list views and wires the call button and the retry tap on the
     * loading layout.
     */
    @Override
    protected void initViews() {
        loadingLayout = (LoadingLayout) findViewById(R.id.loading_layout);
        tvOrderNumber = (TextView) findViewById(R.id.tv_order_number);
        tvArrivalDate = (TextView) findViewById(R.id.tv_required_date_of_arrival);
        tvGoodsNumber = (TextView) findViewById(R.id.tv_goods_number);
        textForwardingUnit = (TextView) findViewById(R.id.text_forwarding_unit);
        tvForwardingUnit = (TextView) findViewById(R.id.tv_forwarding_unit);

        tvConsigner = (TextView) findViewById(R.id.tv_consigner);
        tvConsignerPhone = (TextView) findViewById(R.id.tv_consigner_phone_number);
        textForwardingAddress = (TextView) findViewById(R.id.text_forwarding_address);
        tvForwardingAddress = (TextView) findViewById(R.id.tv_forwarding_address);
        tvRemark = (TextView) findViewById(R.id.tv_remark_info);

        goodsListView = (MyListView) findViewById(R.id.lv_goods_list);
        callConsignerButton = (ImageView) findViewById(R.id.iv_call_consigner_phone_number);

        callConsignerButton.setOnClickListener(this);

        statusBackground = (LinearLayout) findViewById(R.id.bg_order_status);
        statusText = (TextView) findViewById(R.id.text_order_status);

        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry tap rechecks the id, so a screen that lost its id closes rather than
                // sending a request with no order.
                if (TextUtils.isEmpty(orderId)) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                    finish();
                } else {
                    loadOrderDetail();
                }
            }
        });

    }

    /**
     * Checks the intent, then the order parcelable, then the id, in that order; the first one
     * missing shows a toast and closes the screen, and only when all three pass is the first load
     * sent.
     */
    @Override
    protected void initData() {
        loadingLayout.showLoading();
        // 接受传过来的参数
        Intent intent = this.getIntent();
        if (intent == null) {
            ToastUtil.show(context, "数据异常，请稍后再试");
            this.finish();
        } else {
            orderDetail = intent.getParcelableExtra("order_details");
            if (orderDetail == null) {
                ToastUtil.show(context, "数据异常，请稍后再试");
                this.finish();
            } else {
                // Read only after the parcelable is known to be present, so a screen with an id
                // but no order still closes.
                orderId = intent.getStringExtra("order_id");
                if (TextUtils.isEmpty(orderId)) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                    this.finish();
                } else {
                    loadOrderDetail();
                }
            }
        }

    }

    @Override
    protected void initTitleBar() {
        titleText = (TextView) findViewById(R.id.tv_title);
        backButton = (Button) findViewById(R.id.btn_backward);

        titleText.setText(R.string.order_details);

        backButton.setOnClickListener(this);
    }

    /**
     * Handles the back button, the unload button and the header call button; any other id does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_backward:
                finish();
                break;
            case R.id.btn_start_unload:
                startUnloading();
                break;
            case R.id.iv_call_consigner_phone_number:
                // Calls the contact number of the intent's order, not the number of a row.
                PhoneUtil.call(context, orderDetail.getContactTel());
                break;
            default:
                break;
        }
    }

    /**
     * Posts the order id to the detail url and routes the reply by its status field. Only a 200
     * reply reaches bindOrderItem; 400, 401, a network failure and an exception each take their
     * own path below.
     */
    final void loadOrderDetail() {
        Map<String, String> params = new HashMap<>();
        params.put("orderId", orderId);

        // Missing preferences send empty strings rather than leaving the keys out.
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        params.put("token", PrefsHelper.getInstance().getString("login_token", ""));

        // onBefore runs the network check first; when there is no network the error state and
        // retry tap are already set up there.
        HttpManager.post2(ApiUrls.ORDER_DETAIL, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.show(TOrderOnTransportActivity.this.context, "系统繁忙，请稍后再试");
                loadingLayout.showError();
                loadingLayout.setClickable(true);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    // A body that Gson cannot parse throws here and lands in the catch, which
                    // closes the screen.
                    SOrderItem responseData = new Gson().fromJson(response, SOrderItem.class);
                    if (200 == responseData.getStatus()) {
                        // 渲染数据
                        goodsData = responseData.getData();
                        // goodsData is stored before this call because bindOrderItem reads the
                        // field, not its argument, for the rows and the banner. A null data list
                        // throws inside bindOrderItem, and the same catch closes the screen.
                        bindOrderItem(responseData);
                    } else if (400 == responseData.getStatus()) {
                        // 返回错误消息
                        loadingLayout.setClickable(true);
                        // On 400 the server's own message is shown and the retry tap stays on; any
                        // status other than 200, 400 or 401 changes nothing, so the loading state
                        // stays as it was.
                        loadingLayout.showError();
                        ToastUtil.show(getApplicationContext(), responseData.getMsg());
                    } else if (401 == responseData.getStatus()) {
                        // 登录失效
                        ToastUtil.show(TOrderOnTransportActivity.this.context, "登录失效，请重新登录");
                        // Login expiry posts EventClose with 1000, opens the login route, closes
                        // this screen, then posts EventLoginInvalid.
                        EventBus.getDefault().post(new EventClose(1000));
                        Router.build("activity://login").start();
                        finish();
                        EventBus.getDefault().post(new EventLoginInvalid(true));
                    }
                } catch (Exception e) {
                    // Any exception in parsing or binding shows a toast and closes the screen
                    // instead of leaving it half drawn.
                    ToastUtil.show(TOrderOnTransportActivity.this.context, "数据异常，请稍后重试");
                    finish();
                }
            }

            @Override
            public boolean onBefore(Request request, Context context) {
                // The return value is the network check; when it is false the error state and the
                // retry tap are set before returning.
                boolean isNetAvailable = NetworkUtil.isNetworkAvailable(TOrderOnTransportActivity.this.context);
                if (!isNetAvailable) {
                    ToastUtil.show(TOrderOnTransportActivity.this.context, "网络连接失败，请检查一下网络设置");
                    loadingLayout.showError();
                    loadingLayout.setClickable(true);
                }
                return isNetAvailable;
            }
        }, context);
    }

    /**
     * Stores the response, builds the row adapter, fills the header from the intent's order and
     * picks the banner, then shows the content.
     */
    private void bindOrderItem(SOrderItem orderItem) {
        this.orderItem = orderItem;
        // Each row is drawn by convert from one data entry, using the layout for a goods row.
        listAdapter = new CommonAdapter<SOrderItem.DataEntity>(context, R.layout.layout_listitem_goods_content, goodsData) {
            @Override
            protected void convert(ViewHolder holder, final SOrderItem.DataEntity data) {

                // Pads the 1-based index to two digits: position 0 shows "01", position 8 shows
                // "09", and position 9 shows "10" with no padding.
                if (holder.getPosition() + 1 < 10) {
                    holder.setText(R.id.tv_list_index, "0" + (holder.getPosition() + 1));
                } else {
                    holder.setText(R.id.tv_list_index, (holder.getPosition() + 1) + "");
                }

                // Only status 1 shows the finish button; statuses 6 and 7 hide it and show a
                // label, and any other status runs none of these styling branches.
                if (1 == data.getStatus()) {
                    // 在途
                    holder.setBackgroundRes(R.id.root_order_content, R.drawable.org_bg);
                    holder.setVisible(R.id.text_signed_or_cancel, false);
                    holder.setVisible(R.id.btn_finish, true);
                    holder.setOnClickListener(R.id.btn_finish, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Asks for confirmation first; only the positive button dismisses the
                            // dialog and calls confirmDelivery for this row.
                            new DialogBuilder(TOrderOnTransportActivity.this.context)
                                    .setTitle("提示").setMessage("请您确认已经完成运输任务")
                                    .setType(3)
                                    .setNegativeButton("取消", new OnDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setPositiveButton("确定", new OnDialogClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog, int which) {
                                            dialog.dismiss();
                                            // Sends the row's own order id as a string, not the
                                            // screen's orderId field.
                                            confirmDelivery(data.getOrderId() + "");
                                        }
                                    })
                                    .show();
                        }
                    });


                    finished = false;

                    holder.setTextColor(R.id.tv_address, Color.parseColor("#F78848"));
                    holder.setTextColor(R.id.tv_list_index, Color.parseColor("#F78848"));
                } else if (6 == data.getStatus()) {
                    // 签收
                    holder.setBackgroundRes(R.id.root_order_content, R.drawable.gray_bg);
                    holder.setVisible(R.id.text_signed_or_cancel, true);
                    holder.setText(R.id.text_signed_or_cancel, "已完成");
                    holder.setTextColor(R.id.text_signed_or_cancel, Color.parseColor("#474747"));

                    holder.setTextColor(R.id.tv_address, Color.parseColor("#474747"));
                    holder.setTextColor(R.id.tv_list_index, Color.parseColor("#474747"));

                    holder.setVisible(R.id.btn_finish, false);

                    finished = true;
                } else if (7 == data.getStatus()) {
                    // 退货
                    holder.setBackgroundRes(R.id.root_order_content, R.drawable.gray_bg);
                    holder.setVisible(R.id.text_signed_or_cancel, true);
                    holder.setText(R.id.text_signed_or_cancel, "退货");
                    holder.setTextColor(R.id.text_signed_or_cancel, Color.parseColor("#F78848"));

                    holder.setTextColor(R.id.tv_address, Color.parseColor("#474747"));
                    holder.setTextColor(R.id.tv_list_index, Color.parseColor("#474747"));

                    holder.setVisible(R.id.btn_finish, false);

                    finished = true;
                }

                holder.setText(R.id.tv_order_number, data.getOrderCode());
                holder.setText(R.id.tv_address, data.getPlaceProvince() + data.getPlaceCity() + data.getPlaceCounty() + data.getSendAddress());
                holder.setText(R.id.tv_consigner, data.getReceivePerson());
                holder.setText(R.id.tv_consigner_phone_number, data.getReceiveTel());
                holder.setText(R.id.tv_required_date_of_arrival, data.getReceivedate());
                // Only the first goods entry is shown, and a list with more than one entry gets
                // "等..." appended.
                List<SOrderItem.DataEntity.GoodsjsonEntity> goods = data.getGoodsjson();
                if (goods != null && !goods.isEmpty()) {
                    SOrderItem.DataEntity.GoodsjsonEntity entity = goods.get(0);
                    String goodsName = entity.getName();
                    // A non-empty packing name gets "包装" appended; an empty one leaves packageName
                    // empty, which picks the "无包装" branches below.
                    String packageName = TextUtils.isEmpty(entity.getPackingName()) ? "" : entity.getPackingName() + "包装";
                    // The piece count is joined with "件", so 3 shows "3件".
                    String piece = entity.getPiece() + "件";

                    // Worked example: two entries with a first name "abcdef", packing "wood" and 3
                    // pieces give "abcd wood包装 3件等..."; a single entry with the same values gives
                    // "abcd wood包装 3件".
                    if (goods.size() == 1) {
                        // 只有一个货品
                        if (TextUtils.isEmpty(packageName)) {
                            // 没有包装
                            if (!TextUtils.isEmpty(goodsName) && goodsName != null) {
                                // Names longer than four characters are cut to their first four; a
                                // name of exactly four is shown whole.
                                if (goodsName.length() <= 4) {
                                    holder.setText(R.id.tv_goods, goodsName + " 无包装 " + piece);
                                } else {
                                    holder.setText(R.id.tv_goods, goodsName.substring(0, 4) + " 无包装 " + piece);
                                }
                            } else {
                                // An empty name still shows the packing text and pieces, with a
                                // leading space.
                                holder.setText(R.id.tv_goods, " 无包装 " + piece);
                            }

                        } else {
                            // 带包装
                            if (!TextUtils.isEmpty(goodsName) && goodsName != null) {
                                if (goodsName.length() <= 4) {
                                    holder.setText(R.id.tv_goods, goodsName + " " + packageName + " " + piece);
                                } else {
                                    holder.setText(R.id.tv_goods, goodsName.substring(0, 4) + " " + packageName + " " + piece);
                                }
                            } else {
                                holder.setText(R.id.tv_goods, " " + packageName + " " + piece);
                            }

                        }
                    } else {
                        // 多个货品
                        if (TextUtils.isEmpty(packageName)) {
                            // 没有包装
                            if (!TextUtils.isEmpty(goodsName) && goodsName != null) {
                                if (goodsName.length() <= 4) {
                                    holder.setText(R.id.tv_goods, goodsName + " 无包装 " + piece + "等...");
                                } else {
                                    holder.setText(R.id.tv_goods, goodsName.substring(0, 4) + " 无包装 " + piece + "等...");
                                }
                            } else {
                                holder.setText(R.id.tv_goods, " 无包装 " + piece + "等...");
                            }
                        } else {
                            // 带包装
                            if (!TextUtils.isEmpty(goodsName) && goodsName != null) {
                                if (goodsName.length() <= 4) {
                                    holder.setText(R.id.tv_goods, goodsName + " " + packageName + " " + piece + "等...");
                                } else {
                                    holder.setText(R.id.tv_goods, goodsName.substring(0, 4) + " " + packageName + " " + piece + "等...");
                                }
                            } else {
                                holder.setText(R.id.tv_goods, " " + packageName + " " + piece + "等...");
                            }

                        }
                    }
                } else {
                    // An empty or null goods list clears the goods text.
                    holder.setText(R.id.tv_goods, "");
                }
                // Calls the receiver number of this row.
                holder.setOnClickListener(R.id.iv_call_phone, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhoneUtil.call(TOrderOnTransportActivity.this.context, data.getReceiveTel());

                    }
                });

                holder.setOnClickListener(R.id.root_order_content, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Status 1 opens the row's in-transit page with only its id; 6 and 7 open
                        // the complete page with the whole response and the status; any other
                        // status leaves pageRequest null and the tap does nothing.
                        PageRequest pageRequest = null;
                        if (1 == data.getStatus()) {
                            // 在途
                            pageRequest = Router.build("activity://s_order_on_transport");
                            pageRequest.putString("order_id", data.getOrderId() + "");
                        } else if (6 == data.getStatus()) {
                            // 完成
                            pageRequest = Router.build("activity://s_order_complete");
                            // Passes the whole response, not this row, as the order details.
                            pageRequest.putParcelable("order_details", TOrderOnTransportActivity.this.orderItem);
                            pageRequest.putInt("order_status", 6);
                            pageRequest.putString("order_id", data.getOrderId() + "");
                        } else if (7 == data.getStatus()) {
                            // 退货
                            pageRequest = Router.build("activity://s_order_complete");
                            pageRequest.putParcelable("order_details", TOrderOnTransportActivity.this.orderItem);
                            pageRequest.putInt("order_status", 7);
                            pageRequest.putString("order_id", data.getOrderId() + "");
                        }
                        if (pageRequest != null) {
                            pageRequest.start();
                        }
                    }
                });

            }
        };

        // Setting the adapter draws rows through convert, and each row drawn overwrites the
        // finished flag, so the banner below recomputes it from goodsData.
        goodsListView.setAdapter(listAdapter);


        // 头部的信息
        tvOrderNumber.setText(orderDetail.getOrderCode());
        // The arrival date field shows the send date and send time joined by a space.
        tvArrivalDate.setText(orderDetail.getSendDate() + " " + orderDetail.getSendTime());
        // Always shows "-" for the goods count.
        tvGoodsNumber.setText("-");
        tvForwardingUnit.setText(orderDetail.getStationName());
        tvConsigner.setText(orderDetail.getContactName());
        tvConsignerPhone.setText(orderDetail.getContactTel());
        tvForwardingAddress.setText(orderDetail.getAddress());
        tvRemark.setText(orderDetail.getRemark());

        // No row is bound yet, so the header reads the rows' statuses: done once each is 6 or 7.
        finished = !goodsData.isEmpty();
        // Worked example: statuses [6, 7] give true, [6, 1] give false, and an empty list starts
        // at false and stays there, which shows the in-transit banner.
        for (SOrderItem.DataEntity data : goodsData) {
            finished &= 6 == data.getStatus() || 7 == data.getStatus();
        }
        if (finished) {
            // 完成
            statusBackground.setBackgroundResource(R.drawable.bg_gray_top);
            statusText.setText("已完成");
            statusText.setTextColor(Color.parseColor("#474747"));
            // Both branches set the same 24-pixel side padding after changing the background.
            statusBackground.setPadding(24, 0, 24, 0);
        } else {
            // 在途
            statusBackground.setBackgroundResource(R.drawable.bg_green_top);
            statusText.setText("正在运输");
            statusText.setTextColor(Color.parseColor("#50A539"));
            statusBackground.setPadding(24, 0, 24, 0);
        }

        // The loading layout takes taps until the content shows. Disabling them here stops taps
        // on the content from reloading.
        loadingLayout.setClickable(false);
        loadingLayout.showContent();
    }


    /**
     * Posts status "5" for the screen's order. On 200 it opens the wait-unload page with the
     * intent's order and id, closes this screen, and posts EventRefresh with 3001.
     */
    private void startUnloading() {
        Map<String, String> params = new HashMap<>();
        // This request sends the id under "orderid", while the detail request uses "orderId".
        params.put("orderid", orderId);
        params.put("status", "5");

        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        params.put("token", PrefsHelper.getInstance().getString("login_token", ""));

        HttpManager.post2(ApiUrls.UPDATE_ORDER_STATUS, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastUtil.show(TOrderOnTransportActivity.this.context, "系统繁忙，请稍后再试");
            }

            @Override
            public void onSuccess(String response) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    String msg = object.getString("msg");
                    if (200 == status) {
                        // The next page is started before finish so it opens on top as this screen
                        // closes.
                        PageRequest nextPage = Router.build("activity://order_wait_unload");
                        nextPage.putParcelable("order_details", TOrderOnTransportActivity.this.orderDetail);
                        nextPage.putString("order_id", TOrderOnTransportActivity.this.orderId);
                        nextPage.start();
                        finish();
                        EventBus.getDefault().post(new EventRefresh(3001));
                    } else if (400 == status) {
                        // On 400 only the server message is shown and the screen stays open.
                        ToastUtil.show(getApplicationContext(), msg);
                    } else if (401 == status) {
                        ToastUtil.show(TOrderOnTransportActivity.this.context, "登录失效，请重新登录");
                        EventBus.getDefault().post(new EventClose(1000));
                        Router.build("activity://login").start();
                        finish();
                        EventBus.getDefault().post(new EventLoginInvalid(true));
                    }
                } catch (Exception e) {
                    // A body without an int "status" or a string "msg" throws JSONException, and
                    // the user sees a generic busy message.
                    ToastUtil.show(TOrderOnTransportActivity.this.context, "服务器繁忙，请稍后再试");
                }
            }

            @Override
            public boolean onBefore(Request request, Context context) {
                boolean isNetAvailable = NetworkUtil.isNetworkAvailable(TOrderOnTransportActivity.this.context);
                if (isNetAvailable) {
                    // The loading dialog is created only once the network check passes, so it
                    // exists only when a request is really sent. Both onError and onSuccess
                    // dismiss it before anything else.
                    loadingDialog = new LoadingDialog(TOrderOnTransportActivity.this.context, "操作中");
                    loadingDialog.setCancelable(true);
                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.show();
                } else {
                    ToastUtil.show(TOrderOnTransportActivity.this.context, "网络连接失败，请检查一下网络设置");
                }
                return isNetAvailable;
            }
        }, context);
    }


    /**
     * Marks one row order as delivered by posting type "2" and status "6" for the id given. The
     * parameter shadows the orderId field, so the row's id is what gets sent and forwarded.
     */
    private void confirmDelivery(final String orderId) {


        Map<String, String> params = new HashMap<>();
        params.put("orderid", orderId);
        params.put("type", "2");
        params.put("status", "6");

        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        params.put("token", PrefsHelper.getInstance().getString("login_token", ""));



        HttpManager.post2(ApiUrls.UPDATE_ORDER_STATUS, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastUtil.show(TOrderOnTransportActivity.this.context, "系统繁忙，请稍后再试");
            }

            @Override
            public void onSuccess(String response) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    String msg = object.getString("msg");
                    // On 200 the complete page opens for the row while this screen stays open;
                    // onResume then reloads the details when the user comes back.
                    if (200 == status) {
                        PageRequest pageRequest = Router.build("activity://s_order_complete");
                        pageRequest.putParcelable("order_details", TOrderOnTransportActivity.this.orderItem);
                        pageRequest.putInt("order_status", 6);
                        pageRequest.putString("order_id", orderId);
                        pageRequest.start();
                        // Posts EventRefresh with 3001 and then with 3000, in that order, after
                        // the new page is started.
                        EventBus.getDefault().post(new EventRefresh(3001));
                        EventBus.getDefault().post(new EventRefresh(3000));
                    } else if (400 == status) {
                        ToastUtil.show(getApplicationContext(), msg);
                    } else if (401 == status) {
                        ToastUtil.show(TOrderOnTransportActivity.this.context, "登录失效，请重新登录");
                        EventBus.getDefault().post(new EventClose(1000));
                        Router.build("activity://login").start();
                        finish();
                        EventBus.getDefault().post(new EventLoginInvalid(true));
                    }
                } catch (Exception e) {
                    ToastUtil.show(TOrderOnTransportActivity.this.context, "服务器繁忙，请稍后再试");
                }
            }

            @Override
            public boolean onBefore(Request request, Context context) {
                boolean isNetAvailable = NetworkUtil.isNetworkAvailable(TOrderOnTransportActivity.this.context);
                if (isNetAvailable) {
                    // Follows the same pattern as startUnloading, labelled "送货完成中"; it replaces
                    // any dialog held in the shared field.
                    loadingDialog = new LoadingDialog(TOrderOnTransportActivity.this.context, "送货完成中");
                    loadingDialog.setCancelable(true);
                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.show();
                } else {
                    ToastUtil.show(TOrderOnTransportActivity.this.context, "网络连接失败，请检查一下网络设置");
                }
                return isNetAvailable;
            }
        }, context);


    }

    /**
     * Every resume shows the loading state and reloads, so changes made on pages opened from here
     * appear on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadingLayout.showLoading();
        loadOrderDetail();
    }

    @Subscribe
    public void onEventMainThread(EventRefresh eventRefresh) {
        // Only an EventRefresh with 3002 reloads; null and any other value are ignored.
        if (eventRefresh != null && eventRefresh.getWhich() == 3002) {
            loadingLayout.showLoading();
            loadOrderDetail();
        }
    }
}
