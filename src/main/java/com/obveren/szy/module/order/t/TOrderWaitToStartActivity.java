/*
 * Shows a waybill that is waiting to start, where the driver confirms loading is complete.
 * initData takes the header parcelable and the order id from the Intent, and requestOrderDetail
 * posts the id to fetch the goods list. showOrder binds that list to an adapter and fills the
 * header fields from the parcelable, not from the response. The load-complete button posts a
 * status update; on success it opens the in-transport page with the same extras, finishes and
 * posts a refresh event. Both requests send the stored token and handle status 401 by closing
 * screens, opening login and posting a login-invalid event.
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
 * 运单详情（待装车）页面  待出发订单
 */
public class TOrderWaitToStartActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Switches between loading, error and content states. It is also the retry target: the click
     * listener set in initViews re-requests the detail.
     */
    LoadingLayout loadingLayout;
    private TextView orderNumber;//运单号
    private TextView requiredArrivalDate;//要求到货日期
    private TextView goodsNumber;//货物件数
    private TextView forwardingUnitLabel;
    private TextView forwardingUnit;//发货单位
    private TextView consigner;//发货联系人
    private TextView consignerPhone;//发货联系人电话
    private TextView forwardingAddressLabel;
    private TextView forwardingAddress;//发货地址
    private TextView remarkInfo;//备注
    private MyListView goodsListView;//货物信息
    private Button loadCompleteButton;//完成装车
    private ImageView callConsignerButton;//拨打发货人电话
    private TextView titleText;
    private Button backButton;

    /**
     * Created only by confirmLoadComplete's onBefore, so it stays null until a status update is
     * actually attempted.
     */
    AlertDialog loadingDialog;
    /**
     * The last detail response passed to showOrder. The local variable of the same name in
     * onSuccess shadows this field.
     */
    private SOrderItem orderItem;
    private CommonAdapter<SOrderItem.DataEntity> goodsAdapter;
    /**
     * The data list of the last 200 detail response; showOrder hands this field, not its argument,
     * to the adapter as the row source.
     */
    List<SOrderItem.DataEntity> goodsDataList;
    /**
     * Comes from the "order_id" extra. It is sent as "orderId" to the detail request, as "orderid"
     * to the status update, and forwarded to the in-transport page.
     */
    String orderId;
    /**
     * Comes from the "order_details" extra and supplies every header field and the consigner
     * phone; the detail response only fills the goods list.
     */
    OrderItem.DataEntity.ListEntity orderDetails;

    @Override
    protected void initLayout(Bundle bundle) {
        setContentView(R.layout.activity_order_details_wait_to_start_t);
    }

    @Override
    protected void initViews() {
        loadingLayout = (LoadingLayout) findViewById(R.id.loading_layout);
        orderNumber = (TextView) findViewById(R.id.tv_order_number);
        requiredArrivalDate = (TextView) findViewById(R.id.tv_required_date_of_arrival);
        goodsNumber = (TextView) findViewById(R.id.tv_goods_number);
        forwardingUnitLabel = (TextView) findViewById(R.id.text_forwarding_unit);
        forwardingUnit = (TextView) findViewById(R.id.tv_forwarding_unit);
        consigner = (TextView) findViewById(R.id.tv_consigner);
        consignerPhone = (TextView) findViewById(R.id.tv_consigner_phone_number);
        forwardingAddressLabel = (TextView) findViewById(R.id.text_forwarding_address);
        forwardingAddress = (TextView) findViewById(R.id.tv_forwarding_address);
        remarkInfo = (TextView) findViewById(R.id.tv_remark_info);
        goodsListView = (MyListView) findViewById(R.id.lv_goods_list);
        callConsignerButton = (ImageView) findViewById(R.id.iv_call_consigner_phone_number);
        loadCompleteButton = (Button) findViewById(R.id.btn_load_complete_start);

        loadCompleteButton.setOnClickListener(this);
        callConsignerButton.setOnClickListener(this);
        // Tapping the loading layout retries the detail request. Setting the listener and an error
        // make it clickable, and showOrder turns clicking off again, so a tap on loaded content
        // does not reload the page.
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TextUtils.isEmpty(orderId)){
                    ToastUtil.show(context,"数据异常，请稍后再试");
                    finish();
                }else{
                    requestOrderDetail();
                }
            }
        });
    }

    @Override
    protected void initData() {
        // The loading state is shown before the extras are checked, so a valid launch shows the
        // spinner until the detail callback changes the state.
        loadingLayout.showLoading();
        Intent intent = getIntent();
        if (intent == null) {
            ToastUtil.show(context,"数据异常，请稍后再试");
            finish();
        } else {
            // Each missing input (Intent, parcelable or empty order id) gives the same toast and
            // finishes without sending any request.
            orderDetails = intent.getParcelableExtra("order_details");
            if (orderDetails == null) {
                ToastUtil.show(context,"数据异常，请稍后再试");
                finish();
            } else {
                orderId = intent.getStringExtra("order_id");
                if (TextUtils.isEmpty(orderId)) {
                    ToastUtil.show(context,"数据异常，请稍后再试");
                    finish();
                } else {
                    requestOrderDetail();
                }
            }
        }
    }

    @Override
    protected void initTitleBar() {
        titleText = (TextView) findViewById(R.id.tv_title);
        backButton = (Button) findViewById(R.id.btn_backward);
        //初始化显示
        titleText.setText(R.string.order_details);
        //设置点击监听
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One listener serves the call icon and load button from initViews and the back button
        // from initTitleBar, told apart by view id.
        switch (v.getId()) {
            case R.id.iv_call_consigner_phone_number:
                //拨打发货人电话
                PhoneUtil.call(context,orderDetails.getContactTel());
                break;
            case R.id.btn_load_complete_start:
                //装车完成
                confirmLoadComplete();
                break;
            case R.id.btn_backward:
                finish();
                break;
        }
    }

    /**
     * 请求运单详情
     */
    final void requestOrderDetail(){
        final Map<String, String> params = new HashMap<>();
        params.put("orderId", orderId);
        // The version and token are read from preferences with an empty default, so a missing
        // login token is sent as an empty string rather than omitted.
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion",""));
        params.put("token", PrefsHelper.getInstance().getString("login_token",""));
        HttpManager.post2(ApiUrls.ORDER_DETAIL, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception exception) {
                ToastUtil.show(context,"系统繁忙，请稍后再试");
                // A transport failure shows the error state and makes the layout clickable so the
                // user can tap to retry.
                loadingLayout.showError();
                loadingLayout.setClickable(true);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    // A response that Gson cannot parse, including a null result from empty input,
                    // throws before or at getStatus and lands in the catch below.
                    SOrderItem orderItem = new Gson().fromJson(response, SOrderItem.class);
                    // Status 200 shows the page, 400 shows the server message with a retry-able
                    // error state, and 401 starts the logout flow. Any other status has no branch,
                    // so the layout keeps its current state.
                    if (200 == orderItem.getStatus()) {
                        // The field must be set before showOrder runs, because the adapter is
                        // built from goodsDataList.
                        goodsDataList = orderItem.getData();
                        showOrder(orderItem);
                    } else if (400 == orderItem.getStatus()) {
                        loadingLayout.setClickable(true);
                        loadingLayout.showError();
                        ToastUtil.show(getApplicationContext(), orderItem.getMsg());
                    } else if(401 == orderItem.getStatus()){
                        ToastUtil.show(context,"登录失效，请重新登录");
                        // The close event is posted before the login page starts and this page
                        // finishes. The login-invalid flag is posted last.
                        EventBus.getDefault().post(new EventClose(1000));
                        Router.build("activity://login").start();
                        finish();
                        EventBus.getDefault().post(new EventLoginInvalid(true));
                    }
                } catch (Exception exception) {
                    // Parse or binding failures end the page with a toast instead of offering a
                    // retry.
                    exception.printStackTrace();
                    ToastUtil.show(context,"数据异常，请稍后重试");
                    finish();
                }
            }

            @Override
            public boolean onBefore(Request request, Context context) {
                // Uses the activity's context field because the callback's parameter named context
                // shadows it.
                boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(TOrderWaitToStartActivity.this.context);
                if (!isNetworkAvailable) {
                    ToastUtil.show(TOrderWaitToStartActivity.this.context,"网络连接失败，请检查一下网络设置");
                    // Unlike onError, this path does not call setClickable(true).
                    loadingLayout.showError();
                }
                return isNetworkAvailable;
            }
        }, context);
    }

    /**
     * Each call builds a new adapter over goodsDataList, fills the header from orderDetails, then
     * switches the layout to content.
     */
    private void showOrder(SOrderItem order) {
        orderItem = order;
        goodsAdapter = new CommonAdapter<SOrderItem.DataEntity>(context, R.layout.layout_listitem_goods_content, goodsDataList) {
            @Override
            protected void convert(ViewHolder viewHolder, final SOrderItem.DataEntity item) {
                // 序号补零到两位
                if (viewHolder.getPosition() < 9) {
                    viewHolder.setText(R.id.tv_list_index, "0" + (viewHolder.getPosition() + 1));
                }else{
                    viewHolder.setText(R.id.tv_list_index,""+ (viewHolder.getPosition() + 1));
                }
                viewHolder.setText(R.id.tv_order_number, item.getOrderCode());
                // The row address is province, city, county and street joined with no separator.
                viewHolder.setText(R.id.tv_address, item.getPlaceProvince() + item.getPlaceCity() + item.getPlaceCounty() + item.getSendAddress());
                viewHolder.setText(R.id.tv_consigner, item.getReceivePerson());
                viewHolder.setText(R.id.tv_consigner_phone_number, item.getReceiveTel());
                viewHolder.setText(R.id.tv_required_date_of_arrival, item.getReceivedate());
                // The goods summary uses only the first goods entry. A list with more than one
                // entry gets the suffix "等...".
                List<SOrderItem.DataEntity.GoodsjsonEntity> goodsjsonEntityList = item.getGoodsjson();
                if(goodsjsonEntityList!=null && !goodsjsonEntityList.isEmpty()){
                    SOrderItem.DataEntity.GoodsjsonEntity  goodsItem = goodsjsonEntityList.get(0);
                    String goodsName =  goodsItem.getName();
                    // An empty packing name yields an empty packName, which the branches below
                    // replace with "无包装". Otherwise the name is followed by "包装".
                    String packName =  TextUtils.isEmpty(goodsItem.getPackingName()) ? "" : goodsItem.getPackingName()+"包装";
                    String packCount =  goodsItem.getPiece()+"件";
                    // With one entry named "Cement", packing "Box" and 3 pieces, the name is cut
                    // to four characters, giving "Ceme Box包装 3件".
                    if(goodsjsonEntityList.size() == 1){
                        if(TextUtils.isEmpty(packName)){
                            // An empty or null name leaves a leading space before the packing
                            // text.
                            if(TextUtils.isEmpty(goodsName) || goodsName==null){
                                viewHolder.setText(R.id.tv_goods, " "+"无包装"+" "+packCount );
                            }else{
                                // Names of up to four characters are shown whole; longer names are
                                // cut to their first four characters by substring.
                                if(goodsName.length()<=4){
                                    viewHolder.setText(R.id.tv_goods, goodsName+" "+"无包装"+" "+packCount );
                                }else{
                                    viewHolder.setText(R.id.tv_goods, goodsName.substring(0,4)+" "+"无包装"+" "+packCount );
                                }
                            }
                        }else{
                            if(TextUtils.isEmpty(goodsName) || goodsName==null){
                                viewHolder.setText(R.id.tv_goods, " "+packName+" "+packCount );
                            }else{
                                if(goodsName.length()<=4){
                                    viewHolder.setText(R.id.tv_goods, goodsName+" "+packName+" "+packCount );
                                }else{
                                    viewHolder.setText(R.id.tv_goods, goodsName.substring(0,4)+" "+packName+" "+packCount );
                                }
                            }
                        }
                    }else{
                        // The multi-entry branches mirror the single-entry ones and only append
                        // "等...". For example, two entries whose first has an empty name, no
                        // packing and 2 pieces show " 无包装 2件等...".
                        if(TextUtils.isEmpty(packName)){
                            if(TextUtils.isEmpty(goodsName) || goodsName==null){
                                viewHolder.setText(R.id.tv_goods, " "+"无包装"+" "+packCount+"等..." );
                            }else{
                                if(goodsName.length()<=4){
                                    viewHolder.setText(R.id.tv_goods, goodsName+" "+"无包装"+" "+packCount+"等..." );
                                }else{
                                    viewHolder.setText(R.id.tv_goods, goodsName.substring(0,4)+" "+"无包装"+" "+packCount+"等..." );
                                }
                            }
                        }else{
                            if(TextUtils.isEmpty(goodsName) || goodsName==null){
                                viewHolder.setText(R.id.tv_goods, " "+packName+" "+packCount+"等..." );
                            }else{
                                if(goodsName.length()<=4){
                                    viewHolder.setText(R.id.tv_goods, goodsName + " " + packName+ " " + packCount+"等...");
                                }else{
                                    viewHolder.setText(R.id.tv_goods, goodsName.substring(0,4) + " " + packName+ " " + packCount+"等...");
                                }
                            }
                        }
                    }
                }else{
                    // A null or empty goods list clears the summary text for that row.
                    viewHolder.setText(R.id.tv_goods, "");
                }
                // Each row dials the receiver phone of its own item, not the consigner.
                viewHolder.setOnClickListener(R.id.iv_call_phone, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //拨打收货人电话
                        PhoneUtil.call(TOrderWaitToStartActivity.this.context,item.getReceiveTel());
                    }
                });
                viewHolder.setOnClickListener(R.id.root_order_content, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a row opens the wait-confirm page for that row's order; the id
                        // is turned into a string by concatenation with "".
                        PageRequest pageRequest = Router.build("activity://s_order_wait_confirm");
                        pageRequest.putString("order_id", "" + item.getOrderId());
                        pageRequest.start();
                    }
                });
            }
        };
        goodsListView.setAdapter(goodsAdapter);

        orderNumber.setText(orderDetails.getOrderCode());
        // The required-arrival label is filled with the parcelable's send date and time joined by
        // a space.
        requiredArrivalDate.setText(orderDetails.getSendDate() + " " + orderDetails.getSendTime());
        // The goods count is always shown as "-", as neither source is used for it.
        goodsNumber.setText("-");
        forwardingUnit.setText(orderDetails.getStationName());
        consigner.setText(orderDetails.getContactName());
        consignerPhone.setText(orderDetails.getContactTel());
        forwardingAddress.setText(orderDetails.getAddress());
        remarkInfo.setText(orderDetails.getRemark());
        loadingLayout.setClickable(false);
        loadingLayout.showContent();
    }

    //完成装车
    private void confirmLoadComplete() {

        // The id key here is "orderid", unlike "orderId" in the detail request. The status "4" and
        // type "1" are fixed values sent on every confirmation.
        final Map<String, String> params = new HashMap<>();
        params.put("orderid", orderId);
        params.put("status", "4");
        params.put("type", "1");
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion",""));
        params.put("token", PrefsHelper.getInstance().getString("login_token",""));
        HttpManager.post2(ApiUrls.UPDATE_ORDER_STATUS, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception exception) {
                // On a transport failure the dialog is dismissed and the page stays, so the user
                // can press the button again.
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
                    JSONObject obj = new JSONObject(response);
                    int status = obj.getInt("status");
                    String msg = obj.getString("msg");
                    // On 200 the in-transport page gets the same parcelable and id. This page then
                    // finishes and posts EventRefresh(3001).
                    if (200 == status) {
                        PageRequest pageRequest = Router.build("activity://t_order_on_transport");
                        pageRequest.putParcelable("order_details",orderDetails);
                        pageRequest.putString("order_id", orderId);
                        pageRequest.start();
                        finish();
                        EventBus.getDefault().post(new EventRefresh(3001));
                    } else if (400 == status) {
                        // On 400 only the server message is shown, and the page remains for
                        // another attempt.
                        ToastUtil.show(getApplicationContext(), msg);
                    } else if(401 == status){
                        ToastUtil.show(context,"登录失效，请重新登录");
                        EventBus.getDefault().post(new EventClose(1000));
                        Router.build("activity://login").start();
                        finish();
                        EventBus.getDefault().post(new EventLoginInvalid(true));
                    }
                } catch (Exception exception) {
                    // A body without an int "status" or a string "msg" throws from JSONObject and
                    // is reported here. The page is kept open.
                    ToastUtil.show(context, "服务器繁忙，请稍后再试");
                }
            }

            @Override
            public boolean onBefore(Request request, Context context) {
                // The dialog is created only when the request will actually be sent. This is why
                // onError and onSuccess check it for null before dismissing it.
                boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(TOrderWaitToStartActivity.this.context);
                if (isNetworkAvailable) {
                    // Each attempt creates a new dialog in the field. The user can dismiss it by
                    // back press or an outside touch.
                    loadingDialog = new LoadingDialog(TOrderWaitToStartActivity.this.context, "操作中");
                    loadingDialog.setCancelable(true);
                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.show();
                } else {
                    ToastUtil.show(TOrderWaitToStartActivity.this.context, "网络连接失败，请检查一下网络设置");
                }
                return isNetworkAvailable;
            }
        }, context);
    }
}
