/*
 * Shows one order that is waiting for confirmation and lets the user confirm it or phone either
 * party. initData reads the order id from the launch intent and calls requestOrderDetails. On a
 * 200 reply, that request stores the goods list and passes the parsed reply to showOrderDetails,
 * which fills the views and sets orderData. The call popup and confirmOrder depend on that state:
 * the forward button opens the popup only after orderData is set, and a confirmed order passes the
 * stored orderDetails to the next page. Both requests close this page and open login on a 401
 * reply.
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
import com.squareup.okhttp.Request;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnClickListener so one onClick serves the confirm button and both title-bar buttons,
 * choosing the action by view id.
 */
public class OrderWaitConfirmActivity extends BaseActivity implements View.OnClickListener{

    private TextView titleText;
    private Button backButton;
    private Button forwardButton;

    /**
     * Built on the first forward-button tap and reused after that, so the names and phones on its
     * buttons come from the orderData present at that first tap.
     */
    PopupWindow callPopup;
    private TextView consignerCallButton;
    private TextView consigneeCallButton;
    private LinearLayout cancelButton;

    private TextView orderNumberText;
    private TextView arrivalDateText;
    private TextView goodsNumberText;
    private TextView forwardingUnitText;
    private TextView consignerText;
    private TextView consignerPhoneText;
    private TextView forwardingAddressText;
    private TextView receivingUnitText;
    private TextView consigneeText;
    private TextView consigneePhoneText;
    private TextView receivingAddressText;
    private MyListView goodsListView;
    private TextView signedReceiptText;
    private TextView noticeText;
    private TextView receiptNumberText;
    private TextView remarkText;

    private Button confirmButton;

    /**
     * A new instance is created in confirmOrder's onBefore each time a request goes out; both
     * result callbacks dismiss whichever instance is current.
     */
    AlertDialog loadingDialog;

    /**
     * Read from the launch intent's order_id extra and sent as orderid in both requests; after a
     * confirmed order it is passed on again as order_id.
     */
    String orderId;

    LoadingLayout loadingLayout;

    /**
     * Assigned from the reply's goods JSON just before showOrderDetails builds the adapter over
     * it, so it must be set before that call.
     */
    List<OrderDetails.DataEntity.GoodsjsonEntity> goodsList;
    private CommonAdapter<OrderDetails.DataEntity.GoodsjsonEntity> goodsAdapter;

    /**
     * The whole parsed detail reply, kept so confirmOrder can hand it to the next page as a
     * parcelable; it stays null until showOrderDetails runs.
     */
    OrderDetails orderDetails;
    /**
     * The data part of the reply; a non-null value is what lets the forward button open the call
     * popup.
     */
    OrderDetails.DataEntity orderData;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_order_wait_confirm);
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

        confirmButton = (Button) findViewById(R.id.btn_confirm_order);
        confirmButton.setOnClickListener(this);

        // The loading layout doubles as a retry button. Setting the listener, the failure and 400
        // paths enable it, and the success path disables it, so tapping the shown content does
        // not reload.
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty id cannot be retried, so a tap on the retry layout closes the page
                // instead of sending a request with no id.
                if (TextUtils.isEmpty(orderId)){
                    ToastUtil.show(context,"数据异常，请稍后再试");
                    finish();
                }else{
                    requestOrderDetails();
                }
            }
        });
    }

    @Override
    protected void initData() {
        //菊花转起来
        loadingLayout.showLoading();
        Intent intent = getIntent();
        // A missing intent or an empty order_id extra closes the page with a toast, because every
        // request here needs the id.
        if(intent == null){
            ToastUtil.show(context,"数据异常，请稍后再试");
            finish();
        }else{
            orderId = intent.getStringExtra("order_id");
            if(TextUtils.isEmpty(orderId)){
                ToastUtil.show(context,"数据异常，请稍后再试");
                finish();
            }else{
                requestOrderDetails();
            }
        }
    }

    @Override
    protected void initTitleBar() {
        titleText = (TextView) findViewById(R.id.tv_title);
        backButton = (Button) findViewById(R.id.btn_backward);
        forwardButton = (Button) findViewById(R.id.btn_forward);
        // The forward button is made visible here and serves as the phone action that opens the
        // call popup.
        forwardButton.setVisibility(View.VISIBLE);
        titleText.setText(R.string.order_details);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_confirm_order:
                confirmOrder();
                break;
            case R.id.btn_backward:
                finish();
                break;
            case R.id.btn_forward:
                // orderData is null until details have loaded; the popup reads names and phones
                // from it, so a tap before then only shows a toast.
                if(orderData == null){
                    ToastUtil.show(context,"数据异常，请稍后再试");
                }else{
                    // Any exception while building or showing the popup is printed and dropped,
                    // and the screen stays as it was.
                    try{
                        showCallPopup(forwardButton);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    //打电话
    private void showCallPopup(View parentView) {
        // The popup and its buttons are built only on first use; later calls reuse them and only
        // reapply the window settings before showing.
        if (callPopup == null) {
            View contentView = getLayoutInflater().inflate(R.layout.popup_call_selector, null);
            // Full-screen size with focusable set to true, so the popup covers the page and
            // receives key and touch input.
            callPopup = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            initPopupViews(contentView);
        }
        callPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
        callPopup.setFocusable(true);
        // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
        callPopup.setOutsideTouchable(true);
        callPopup.setBackgroundDrawable(new BitmapDrawable());
        callPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The popup is centered in the window that holds parentView, with zero offsets.
        callPopup.showAtLocation(parentView, Gravity.CENTER, 0, 0);
    }

    private void initPopupViews(View contentView) {
        consignerCallButton =  (TextView) contentView.findViewById(R.id.btn_call_consigner);
        consigneeCallButton =  (TextView) contentView.findViewById(R.id.btn_call_consignee);
        cancelButton = (LinearLayout) contentView.findViewById(R.id.cancel);

        // Each label joins role, person and phone with spaces; since this is string concatenation,
        // a null person or phone appears as the text null.
        consignerCallButton.setText("发货人 "+ orderData.getSendPerson() +" "+orderData.getSendTel());
        consigneeCallButton.setText("收货人 "+ orderData.getReceivePerson() +" "+orderData.getReceiveTel());

        consignerCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is dismissed before dialing, so it is already closed when the dialer
                // opens.
                callPopup.dismiss();
                // Concatenating with an empty string turns the phone value into a String before it
                // reaches PhoneUtil.call.
                PhoneUtil.call(context,""+orderData.getSendTel());
            }
        });
        consigneeCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callPopup.dismiss();
                PhoneUtil.call(context,""+orderData.getReceiveTel());
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callPopup.dismiss();
            }
        });
    }

    /**
     * 获取订单详情
     */
    final void requestOrderDetails(){
        //设置参数
        Map<String,String> params = new HashMap<String,String>();
        // The body is orderid plus apiVersion and token read from saved preferences, each of which
        // defaults to an empty string when absent.
        params.put("orderid",orderId);
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion",""));
        params.put("token", PrefsHelper.getInstance().getString("login_token",""));
        // The callback handles three cases: a transport error, the raw reply text, and a network
        // check that runs before the request.
        HttpManager.post2(ApiUrls.ORDER_DETAILS, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                ToastUtil.show(context,"系统繁忙，请稍后再试");
                loadingLayout.showError();
                // The error view is made tappable so the user can retry through the loading
                // layout's click listener.
                loadingLayout.setClickable(true);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    // This local variable shadows the orderDetails field; the field is set only
                    // inside showOrderDetails.
                    OrderDetails orderDetails = gson.fromJson(response, OrderDetails.class);

                    // Only 200, 400 and 401 are handled. Any other status leaves the loading view
                    // showing.
                    if(200 == orderDetails.getStatus()){
                        loadingLayout.setClickable(false);
                        loadingLayout.showContent();
                        // getData is called here before showOrderDetails checks it for null, so a
                        // reply without data throws at this line and the catch closes the page.
                        goodsList = orderDetails.getData().getGoodsjson();
                        showOrderDetails(orderDetails);
                    }else if(400 == orderDetails.getStatus()){
                        //失败，显示错误原因
                        loadingLayout.setClickable(true);
                        loadingLayout.showError();
                        // For a 400 reply, the toast shows the server's own msg text.
                        ToastUtil.show(getApplicationContext(), orderDetails.getMsg());
                    }else if(401 == orderDetails.getStatus()){
                        // On 401, EventClose with code 1000 is posted, the login page is opened,
                        // this page finishes, and then EventLoginInvalid is posted.
                        ToastUtil.show(context,"登录失效，请重新登录");
                        EventBus.getDefault().post(new EventClose(1000));
                        Router.build("activity://login").start();
                        finish();
                        EventBus.getDefault().post(new EventLoginInvalid(true));
                    }
                } catch (Exception e) {
                    // Any parse or null failure is printed, a toast is shown, and the page closes.
                    e.printStackTrace();
                    ToastUtil.show(context, "数据异常，请稍后重试");
                    finish();
                }
            }

            @Override
            public boolean onBefore(Request request, Context context) {
                // The check uses the activity's context field, not the context parameter passed
                // into onBefore.
                final boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(OrderWaitConfirmActivity.this.context);
                if(!isNetworkAvailable){
                    ToastUtil.show(OrderWaitConfirmActivity.this.context,"网络连接失败，请检查一下网络设置");
                    loadingLayout.showError();
                }
                return isNetworkAvailable;
            }
        },context);
    }

    /**
     * Fills every detail view from a 200 reply and rebuilds the goods adapter each time it runs;
     * goodsList must already be assigned.
     */
    private void showOrderDetails(OrderDetails orderDetails) {
        //详情
        this.orderDetails = orderDetails;
        orderData = orderDetails.getData();
        // Null data closes the page; orderData then stays null, so the call popup cannot be
        // opened.
        if(orderData == null){
            ToastUtil.show(context,"数据异常，请稍后重试");
            finish();
            return;
        }
        //商品列表
        goodsAdapter = new CommonAdapter<OrderDetails.DataEntity.GoodsjsonEntity>(context,R.layout.layout_listitem_goods,goodsList) {
            @Override
            protected void convert(ViewHolder holder, OrderDetails.DataEntity.GoodsjsonEntity goods) {
                holder.setText(R.id.tv_goods_name,goods.getName());
                holder.setText(R.id.tv_load_type,goods.getPackingName());
                // Units are appended to the raw values, e.g. weight 12.5 shows as 12.5公斤, volume 3
                // as 3方, and piece 5 as 5件.
                holder.setText(R.id.tv_load_weight,goods.getWeight()+"公斤");
                holder.setText(R.id.tv_load_volume,goods.getVolume()+"方");
                holder.setText(R.id.tv_load_count,goods.getPiece()+"件");
            }
        };
        goodsListView.setAdapter(goodsAdapter);

        orderNumberText.setText(orderData.getOrderCode());

        arrivalDateText.setText(orderData.getReceivedate());

        goodsNumberText.setText(orderData.getGoodsNumber());

        forwardingUnitText.setText(orderData.getSendUnit());

        consignerText.setText(orderData.getSendPerson());

        consignerPhoneText.setText(orderData.getSendTel());

        // The address joins province, city, county and street with no separators, and the
        // receiving address below is built the same way.
        forwardingAddressText.setText(orderData.getShipProvince() + orderData.getShipCity()+orderData.getShipCounty() + orderData.getSendAddress());

        receivingAddressText.setText(orderData.getPlaceProvince() + orderData.getPlaceCity()+orderData.getPlaceCounty() + orderData.getReceiveAddress());

        receivingUnitText.setText(orderData.getReceiveUnit());

        consigneeText.setText(orderData.getReceivePerson());

        consigneePhoneText.setText(orderData.getReceiveTel());

        // The receipt copy count is shown with 份 appended, e.g. 2 shows as 2份.
        signedReceiptText.setText(orderData.getReportnum() + "份");

        // A notice value of 1 shows 是 and 2 shows 否; any other value leaves the text as it was.
        if(1 == orderData.getNotice()){
            noticeText.setText("是");
        }else if(2 == orderData.getNotice()){
            noticeText.setText("否");
        }

        receiptNumberText.setText(orderData.getBusinessNumber());

        remarkText.setText(orderData.getRemark());

    }

    /**
     * Posts a status update for orderId with status fixed at 2; the reply is read with JSONObject
     * because only status and msg are used.
     */
    private void confirmOrder() {
        //设置参数
        Map<String,String> params = new HashMap<String,String>();
        params.put("orderid",orderId);
        params.put("status","2");
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion",""));
        params.put("token", PrefsHelper.getInstance().getString("login_token",""));
        HttpManager.post2(ApiUrls.UPDATE_ORDER_STATUS, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                //关闭加载框
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }
                ToastUtil.show(context,"系统繁忙，请稍后再试");
            }

            @Override
            public void onSuccess(String response) {
                //关闭加载框
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");
                    // getString throws if msg is missing, so such a reply falls into the catch and
                    // only toasts, even when status is 200.
                    String msg = jsonObject.getString("msg");
                    if(200 == status){
                        //成功，刷新
                        PageRequest pageRequest = Router.build("activity://order_wait_load");
                        pageRequest.putParcelable("order_details",orderDetails);
                        pageRequest.putString("order_id",orderId);
                        pageRequest.start();
                        finish();
                        EventBus.getDefault().post(new EventRefresh(3001));
                    }else if(400 == status){
                        //失败，显示错误原因
                        ToastUtil.show(getApplicationContext(), msg);

                    }else if(401 == status){
                        ToastUtil.show(context,"登录失效，请重新登录");
                        EventBus.getDefault().post(new EventClose(1000));
                        Router.build("activity://login").start();
                        finish();
                        EventBus.getDefault().post(new EventLoginInvalid(true));
                    }
                } catch (Exception e) {
                    // A parse failure only shows a toast; unlike a parse failure in the detail
                    // request, this page stays open.
                    ToastUtil.show(context,"服务器繁忙，请稍后再试");
                }
            }

            @Override
            public boolean onBefore(Request request, Context context) {
                // The network check uses the activity's context field; when offline, no dialog is
                // created and only a toast appears.
                final boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(OrderWaitConfirmActivity.this.context);
                // The dialog is shown only when a request will actually be made. Both onError
                // and onSuccess dismiss it.
                if(isNetworkAvailable){
                    //show dialog
                    loadingDialog = new LoadingDialog(OrderWaitConfirmActivity.this.context,"操作中");
                    // The dialog can be cancelled with Back or an outside tap.
                    loadingDialog.setCancelable(true);
                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.show();
                }else{
                    ToastUtil.show(OrderWaitConfirmActivity.this.context,"网络连接失败，请检查一下网络设置");
                }
                return isNetworkAvailable;
            }
        },context);
    }

}
