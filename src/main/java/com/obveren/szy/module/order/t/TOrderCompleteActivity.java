/*
 * Shows a finished transport order. The header comes from a parcelable record passed in the
 * intent, and the list of orders it covers is fetched from ORDER_DETAIL using the intent's order
 * id. initData checks the intent, starts the fetch and sets the status label. A successful reply
 * stores the rows in orderItems, and showOrder then builds the list adapter, fills the header from
 * transportRecord and swaps the loading layout to content. Both network calls share one reply
 * handling: 200 proceeds, 400 shows the server message, and 401 closes other pages and routes to
 * login. unloadGoods posts status 5 and, on success, replaces this page with the wait-unload page.
 */
package com.obveren.szy.module.order.t;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.obveren.szy.util.NetworkUtil;
import com.obveren.szy.util.PhoneUtil;
import com.obveren.szy.util.PrefsHelper;
import com.obveren.szy.util.ToastUtil;
import com.obveren.szy.dialog.LoadingDialog;
import com.obveren.szy.event.EventClose;
import com.obveren.szy.event.EventLoginInvalid;
import com.obveren.szy.event.EventRefresh;
import com.obveren.szy.model.order.s.SOrderItem;
import com.obveren.szy.model.transportrecord.TransportRecord;
import com.obveren.szy.network.HttpManager;
import com.obveren.szy.network.JsonCallback;
import com.obveren.szy.widget.MyListView;
import com.library.router.Router;
import com.library.page.request.PageRequest;
import com.library.adapter.CommonAdapter;
import com.library.adapter.ViewHolder;
import com.library.loadinglayout.LoadingLayout;
import com.squareup.okhttp.Request;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a transport order whose status is completed (6) or returned (7). The header comes from the
 * intent and the per-order rows come from ORDER_DETAIL.
 */
public class TOrderCompleteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Switches between loading, error and content states. Its click listener retries the fetch, so
     * clickability decides whether a tap reloads.
     */
    LoadingLayout loadingLayout;
    private TextView titleView;
    private Button backButton;

    private TextView orderNumberView;//订单编号
    private TextView requiredDateView;//要求到货时间

    private MyListView goodsListView;//商品列表
    private CommonAdapter<SOrderItem.DataEntity> goodsAdapter;
    private TextView goodsNumberView;//商品总数量

    private TextView forwardingUnitView;//转运中心名称
    private TextView forwardingUnitLabel;//转运中心标签
    private TextView consignerView;//发货人姓名
    private TextView consignerPhoneView;//发货人电话号码
    private TextView forwardingAddressLabel;//转运中心所在地
    private TextView forwardingAddressView;//转运中心所在地
    private TextView remarkView;//备注信息
    private TextView statusView;

    /**
     * Holds the "order_status" extra, which defaults to 6. Only 6 and 7 change statusView; any
     * other value leaves the layout's own text.
     */
    private int orderStatus;//订单状态

    private ImageView callPhoneButton;

    //转运记录信息
    private TransportRecord.DataEntity.ListEntity transportRecord;
    //订单信息
    private SOrderItem orderItem;

    //订单Id
    String orderId;
    //装货明细列表
    List<SOrderItem.DataEntity> orderItems;

    /**
     * Must set the content view before initViews and initTitleBar look up views, since
     * findViewById returns null when no layout is set.
     */
    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_details_complete_t);
    }

    /**
     * Binds every header view and the list. It registers this activity as the click listener for
     * the header call icon and adds the retry listener on the loading layout.
     */
    @Override
    protected void initViews() {
        loadingLayout = (LoadingLayout) findViewById(R.id.loading_layout);
        orderNumberView = (TextView) findViewById(R.id.tv_order_number);
        requiredDateView = (TextView) findViewById(R.id.tv_required_date_of_arrival);
        goodsNumberView = (TextView) findViewById(R.id.tv_goods_number);
        forwardingUnitLabel = (TextView) findViewById(R.id.text_forwarding_unit);
        forwardingUnitView = (TextView) findViewById(R.id.tv_forwarding_unit);
        consignerView = (TextView) findViewById(R.id.tv_consigner);
        consignerPhoneView = (TextView) findViewById(R.id.tv_consigner_phone_number);
        forwardingAddressLabel = (TextView) findViewById(R.id.text_forwarding_address);
        forwardingAddressView = (TextView) findViewById(R.id.tv_forwarding_address);
        remarkView = (TextView) findViewById(R.id.tv_remark_info);
        statusView = (TextView) findViewById(R.id.tv_order_complete_status);
        goodsListView=(MyListView) findViewById(R.id.lv_goods_list);
        callPhoneButton = (ImageView) findViewById(R.id.iv_call_consigner_phone_number);
        callPhoneButton.setOnClickListener(this);

        // Tapping the loading layout retries the request. It is clickable from here and on error
        // states, and made non-clickable once content is shown.
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same guard as in initData. An empty order id cannot be fetched, so the page
                // closes instead of sending a request without an id.
                if (TextUtils.isEmpty(orderId)) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                    finish();
                } else {
                    //重新加载订单详情
                    loadOrderDetails();
                }
            }
        });
    }

    /**
     * The loading state is shown first so the screen is never blank. Three guards (missing intent,
     * missing record, empty order id) each show a toast and finish, and the fetch starts only when
     * all three pass.
     */
    @Override
    protected void initData() {
        loadingLayout.showLoading();

        Intent intent = getIntent();
        if (intent == null) {
            ToastUtil.show(context, "数据异常，请稍后再试");
            finish();
        } else {
            // showOrder reads every header field from this record and the header call button dials
            // its contact number, so the page cannot work without it.
            transportRecord = intent.getParcelableExtra("order_details");
            if (transportRecord == null) {
                ToastUtil.show(context, "数据异常，请稍后再试");
                finish();
            } else {
                orderId = intent.getStringExtra("order_id");
                if (TextUtils.isEmpty(orderId)) {
                    ToastUtil.show(context, "数据异常，请稍后再试");
                    finish();
                } else {
                    //加载订单详情
                    loadOrderDetails();

                    // A caller that omits the extra gets 6, so the label reads as completed. 7
                    // also switches the label to an accent color.
                    orderStatus = intent.getIntExtra("order_status", 6);
                    if (6 == orderStatus) {
                        statusView.setText("已完成");

                    } else if (7 == orderStatus) {
                        statusView.setText("退货");
                        statusView.setTextColor(Color.parseColor("#F78848"));
                    }
                }
            }
        }
    }

    /**
     * Sets a fixed title and makes the back button finish this page through onClick.
     */
    @Override
    protected void initTitleBar() {
        titleView = (TextView) findViewById(R.id.tv_title);
        backButton = (Button) findViewById(R.id.btn_backward);
        titleView.setText(R.string.order_details);
        backButton.setOnClickListener(this);
    }

    /**
     * Dispatches by view id. The back button finishes, the header icon dials the header contact,
     * and the unload id calls unloadGoods.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_backward:
                finish();
                break;
            case R.id.iv_call_consigner_phone_number:
                // Dials the contact from the intent's record, not from any row of the fetched
                // list.
                PhoneUtil.call(context, transportRecord.getContactTel());
                break;
            case R.id.btn_start_unload:
                //确认卸货
                unloadGoods();
                break;
        }
    }

    //加载订单详情
    final void loadOrderDetails() {
        Map<String, String> params = new HashMap<>();
        params.put("orderId", orderId);
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        params.put("token", PrefsHelper.getInstance().getString("login_token",""));
        HttpManager.post2(ApiUrls.ORDER_DETAIL, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.show(context, "系统繁忙，请稍后再试");
                // Making the layout clickable after the error lets a tap on the error view call
                // loadOrderDetails again.
                loadingLayout.showError();
                loadingLayout.setClickable(true);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    // This local shadows the field of the same name. showOrder copies it into the
                    // field.
                    SOrderItem orderItem = new Gson().fromJson(response, SOrderItem.class);
                    // Only 200, 400 and 401 are handled. Any other status leaves the loading view
                    // showing and not clickable.
                    if (200 == orderItem.getStatus()) {
                        orderItems = orderItem.getData();
                        showOrder(orderItem);
                    } else if (400 == orderItem.getStatus()) {
                        loadingLayout.setClickable(true);
                        loadingLayout.showError();
                        ToastUtil.show(getApplicationContext(), orderItem.getMsg());
                    } else if (401 == orderItem.getStatus()) {
                        ToastUtil.show(context, "登录失效，请重新登录");
                        //关闭除了登录页面外的所有页面
                        EventBus.getDefault().post(new EventClose(1000));
                        //跳转到登录页面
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
                // The check uses the activity's own context field rather than the context
                // parameter. When offline, the error view is shown and false is returned to
                // HttpManager.
                boolean networkConnected = NetworkUtil.isNetworkAvailable(TOrderCompleteActivity.this.context);
                if (!networkConnected) {
                    ToastUtil.show(TOrderCompleteActivity.this.context, "网络连接失败，请检查一下网络设置");
                    //loadingLayout 显示错误界面
                    loadingLayout.showError();
                }
                return networkConnected;
            }
        }, context);
    }

    //用户显示转运记录
    private void showOrder(SOrderItem orderItem) {
        this.orderItem = orderItem;
        //设置商品列表
        goodsAdapter = new CommonAdapter<SOrderItem.DataEntity>(context, R.layout.layout_listitem_goods_content, orderItems) {
            @Override
            protected void convert(ViewHolder holder, final SOrderItem.DataEntity item) {
                // Row numbers are 1-based and zero-padded to two digits: position 0 shows "01",
                // position 9 shows "10", position 10 shows "11".
                if (holder.getPosition() + 1 < 10) {
                    holder.setText(R.id.tv_list_index, "0" + (holder.getPosition() + 1));
                } else {
                    holder.setText(R.id.tv_list_index, "" + (holder.getPosition() + 1));
                }
                // Status 6 and 7 rows both get the gray background, show the status label and hide
                // the finish button. They differ only in the label text and its color.
                if (6 == item.getStatus()) {
                    holder.setBackgroundRes(R.id.root_order_content, R.drawable.gray_bg);
                    holder.setVisible(R.id.text_signed_or_cancel, true);
                    holder.setText(R.id.text_signed_or_cancel, "已完成");
                    holder.setTextColor(R.id.text_signed_or_cancel, Color.parseColor("#474747"));
                    holder.setVisible(R.id.btn_finish, false);
                    holder.setTextColor(R.id.tv_address, Color.parseColor("#474747"));
                    holder.setTextColor(R.id.tv_list_index, Color.parseColor("#474747"));
                } else if (7 == item.getStatus()) {
                    holder.setBackgroundRes(R.id.root_order_content, R.drawable.gray_bg);
                    holder.setVisible(R.id.text_signed_or_cancel, true);
                    holder.setText(R.id.text_signed_or_cancel, "退货");
                    holder.setTextColor(R.id.text_signed_or_cancel, Color.parseColor("#F78848"));
                    holder.setVisible(R.id.btn_finish, false);
                    holder.setTextColor(R.id.tv_address, Color.parseColor("#474747"));
                    holder.setTextColor(R.id.tv_list_index, Color.parseColor("#474747"));
                }
                holder.setText(R.id.tv_order_number, item.getOrderCode());
                // The address parts are joined with no separator, so province, city, county and
                // street run together as one string.
                holder.setText(R.id.tv_address, item.getPlaceProvince() + item.getPlaceCity() + item.getPlaceCounty() + item.getSendAddress());
                holder.setText(R.id.tv_consigner, item.getReceivePerson());
                holder.setText(R.id.tv_consigner_phone_number, item.getReceiveTel());
                holder.setText(R.id.tv_required_date_of_arrival, item.getReceivedate());
                // Only the first goods entry is described. The list size only decides whether
                // "等..." is appended to mark that more entries exist.
                List<SOrderItem.DataEntity.GoodsjsonEntity> goodsList = item.getGoodsjson();
                if (goodsList != null && !goodsList.isEmpty()) {
                    SOrderItem.DataEntity.GoodsjsonEntity firstGoods = goodsList.get(0);
                    String goodsName = firstGoods.getName();
                    // The packing name and piece count get their unit suffixes before any branch; an
                    // empty packing name stays empty, so the "无包装" branches below are taken.
                    String packingName = TextUtils.isEmpty(firstGoods.getPackingName()) ? "" : firstGoods.getPackingName() + "包装";
                    // The count gets its unit suffix, so a piece count of 3 becomes "3件".
                    String piece = firstGoods.getPiece() + "件";
                    // Trace: name "Tomatoes", packing "Box", piece 2, one entry gives "Toma Box包装
                    // 2件". With three entries the same fields give "Toma Box包装 2件等...".
                    if (goodsList.size() == 1) {
                        if (TextUtils.isEmpty(packingName)) {
                            if (!TextUtils.isEmpty(goodsName) && goodsName != null) {
                                // Names longer than 4 characters are cut to their first 4; names
                                // of 4 or fewer are shown whole.
                                if (goodsName.length() <= 4) {
                                    holder.setText(R.id.tv_goods, goodsName + " 无包装 " + piece);
                                } else {
                                    holder.setText(R.id.tv_goods, goodsName.substring(0, 4) + " 无包装 " + piece);
                                }
                            } else {
                                // With an empty or null name the text starts with a space, for
                                // example " 无包装 2件".
                                holder.setText(R.id.tv_goods, " 无包装 " + piece);
                            }
                        } else {
                            if (!TextUtils.isEmpty(goodsName) && goodsName != null) {
                                if (goodsName.length() <= 4) {
                                    holder.setText(R.id.tv_goods, goodsName + " " + packingName + " " + piece);
                                } else {
                                    holder.setText(R.id.tv_goods, goodsName.substring(0, 4) + " " + packingName + " " + piece);
                                }
                            } else {
                                holder.setText(R.id.tv_goods, " " + packingName + " " + piece);
                            }
                        }
                    } else {
                        if (TextUtils.isEmpty(packingName)) {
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
                            if (!TextUtils.isEmpty(goodsName) && goodsName != null) {
                                if (goodsName.length() <= 4) {
                                    holder.setText(R.id.tv_goods, goodsName + " " + packingName + " " + piece + "等...");
                                } else {
                                    holder.setText(R.id.tv_goods, goodsName.substring(0, 4) + " " + packingName + " " + piece + "等...");
                                }
                            } else {
                                holder.setText(R.id.tv_goods, " " + packingName + " " + piece + "等...");
                            }
                        }
                    }

                } else {
                    // A null or empty goods list clears the field so the row shows no goods text.
                    holder.setText(R.id.tv_goods, "");
                }
                // This icon dials the row's receiver, while the header icon dials the record's
                // contact.
                holder.setOnClickListener(R.id.iv_call_phone, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhoneUtil.call(context, item.getReceiveTel());
                    }
                });
                //查看订单详情
                holder.setOnClickListener(R.id.root_order_content, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The order id is passed as a string. A status of 6 is passed as 6, and
                        // every other status is passed as 7.
                        PageRequest request = Router.build("activity://s_order_complete");
                        request.putString("order_id", "" + item.getOrderId());
                        if (6 == item.getStatus()) {
                            request.putInt("order_status", 6);
                        } else {
                            request.putInt("order_status", 7);
                        }
                        request.start();
                    }
                });
            }
        };
        goodsListView.setAdapter(goodsAdapter);
        orderNumberView.setText(transportRecord.getOrderCode());
        // Joins date and time with one space, for example a date and a time of day become "date
        // time".
        requiredDateView.setText(transportRecord.getSendDate() + " " + transportRecord.getSendTime());
        // The total goods count is always shown as "-" and is never computed from the rows.
        goodsNumberView.setText("-");
        forwardingUnitView.setText(transportRecord.getStationName());
        consignerView.setText(transportRecord.getContactName());
        consignerPhoneView.setText(transportRecord.getContactTel());
        forwardingAddressView.setText(transportRecord.getAddress());
        remarkView.setText(transportRecord.getRemark());

        // Turning clickability off stops taps on the shown content from triggering a reload
        // through the retry listener.
        loadingLayout.setClickable(false);
        loadingLayout.showContent();
    }

    /**
     * Created only in unloadGoods' onBefore when online, and dismissed in both its onError and
     * onSuccess. It stays null until the first online request.
     */
    AlertDialog loadingDialog;

    //确认卸货
    private void unloadGoods() {
        Map<String, String> params = new HashMap<>();
        params.put("orderid", orderId);
        params.put("status", "5");//订单状态为5等待卸货
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        params.put("token", PrefsHelper.getInstance().getString("login_token",""));
        HttpManager.post2(ApiUrls.UPDATE_ORDER_STATUS, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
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
                    // getInt and getString throw when "status" or "msg" is missing, so a reply
                    // without them falls to the catch toast.
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");
                    String msg = jsonObject.getString("msg");
                    // On 200 the wait-unload page opens with the same order id. This page
                    // finishes, and a refresh event with code 3001 is posted for pages listening
                    // for it.
                    if (200 == status) {
                        //确认卸货,跳转到等待卸货
                        PageRequest request = Router.build("activity://order_wait_unload");
                        request.putString("order_id", orderId);
                        request.start();
                        finish();
                        EventBus.getDefault().post(new EventRefresh(3001));
                    } else if (400 == status) {
                        ToastUtil.show(getApplicationContext(), msg);
                    } else if (401 == status) {
                        ToastUtil.show(context, "登录失效，请重新登录");
                        //关闭除了登录页面外的所有页面
                        EventBus.getDefault().post(new EventClose(1000));
                        //跳转到登录页面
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
                // Online, a cancelable progress dialog is shown before the request. Offline, only
                // a toast appears, and false is returned to HttpManager.
                boolean networkConnected = NetworkUtil.isNetworkAvailable(TOrderCompleteActivity.this.context);
                if (networkConnected) {
                    loadingDialog = new LoadingDialog(TOrderCompleteActivity.this.context, "操作中");
                    loadingDialog.setCancelable(true);
                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.show();
                } else {
                    ToastUtil.show(TOrderCompleteActivity.this.context, "网络连接失败，请检查一下网络设置");
                }
                return networkConnected;
            }
        }, context);
    }
}
