/*
 * Shows the user's delivery and install task orders in a pull-to-refresh list and lets an order
 * that is waiting for confirmation be confirmed from its row. Orders load ten per page from the
 * mission list endpoint. Every reload path (the retry buttons, the empty view, pulling down, or a
 * handler message with what 1) calls resetPaging and then requestOrders, which replaces the rows.
 * Pulling up calls loadMoreOrders, which appends to the orders list. The fields page, noMoreData,
 * totalCount and reloads are the paging state these methods share. The loading layout is clickable
 * only while it shows an error.
 */
package com.obveren.szy.module.mymission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obveren.szy.R;
import com.obveren.szy.api.ApiUrls;
import com.obveren.szy.base.BaseFragment;
import com.obveren.szy.dialog.LoadingDialog;
import com.obveren.szy.event.EventClose;
import com.obveren.szy.event.EventLoginInvalid;
import com.obveren.szy.event.EventRefresh;
import com.obveren.szy.model.order.t.OrderItem;
import com.obveren.szy.module.main.MainActivity;
import com.obveren.szy.network.HttpManager;
import com.obveren.szy.network.JsonCallback;
import com.obveren.szy.util.NetworkUtil;
import com.obveren.szy.util.PrefsHelper;
import com.obveren.szy.util.ToastUtil;
import com.library.adapter.CommonAdapter;
import com.library.adapter.ViewHolder;
import com.library.loadinglayout.LoadingLayout;
import com.library.pulltorefresh.OnLoadMoreListener;
import com.library.pulltorefresh.OnRefreshListener;
import com.library.pulltorefresh.PullToRefreshBase;
import com.library.pulltorefresh.PullToRefreshListView;
import com.library.router.Router;
import com.library.swipebackhelper.SwipeBackManager;
import com.library.page.request.PageRequest;
import com.squareup.okhttp.Request;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Casts its host to MainActivity on attach, so any other host activity throws ClassCastException
 * there.
 */
public class MyMissionFragment extends BaseFragment implements View.OnClickListener {
    LoadingLayout loadingLayout;
    PullToRefreshListView listView;
    ImageView errorImage;
    TextView errorMessage;
    private Button retryButton;
    /**
     * Holds the current rows: requestOrders replaces it with the page-1 reply list, and
     * loadMoreOrders appends each later page to it before passing the whole list to the adapter.
     */
    List<OrderItem.DataEntity.ListEntity> orders;
    CommonAdapter<OrderItem.DataEntity.ListEntity> adapter;
    AlertDialog loadingDialog;
    /**
     * Set once a short page arrives; while it is true, loadMoreOrders sends nothing, and
     * resetPaging clears it.
     */
    boolean noMoreData;
    /**
     * Number of the next page to ask for, sent as the offset parameter; it starts at 1 and goes up
     * by one only after a full page of 10.
     */
    int page = 1;
    /**
     * Total taken from the page-1 reply; loadMoreOrders stops asking once (page - 1) * 10 reaches
     * it.
     */
    int totalCount;
    /**
     * Counts the reloads from page 1, so that a page asked for before one is dropped on arrival.
     */
    int reloads;
    private MainActivity mainActivity;
    private View emptyView;
    /**
     * Handed to MainActivity in onAttach; a message whose what is 1 shows the loader and reloads
     * from page 1, and any other what is ignored.
     */
    public Handler missionHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case 1:
                    loadingLayout.showLoading();
                    resetPaging();
                    requestOrders();
                    break;
                default:

                    break;
            }
        }
    };
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering the handler here gives the activity a way to ask this list for a reload.
        mainActivity = (MainActivity) activity;
        mainActivity.setMissionHandler(missionHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_mission, container, false);
        loadingLayout=(LoadingLayout)v.findViewById(R.id.loading_layout);
        listView = (PullToRefreshListView) v.findViewById(R.id.plv_my_mission);
        errorImage = (ImageView) v.findViewById(R.id.iv_error);
        errorMessage = (TextView)v.findViewById(R.id.tv_error_message);
        retryButton = (Button) v.findViewById(R.id.btn_error_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.showLoading();
                resetPaging();
                requestOrders();
            }
        });


        // The loading layout is clickable until the content shows, so tapping it on the error state
        // retries from page 1.
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.showLoading();
                resetPaging();
                requestOrders();
            }
        });
        // The adapter is set before the first request so that the reply has an adapter to fill.
        setupListAdapter();
        loadingLayout.showLoading();
        listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                resetPaging();
                requestOrders();
            }
        });
        listView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMoreOrders();
            }
        });

        // First load; page is already 1 because setupListAdapter reset the paging.
        requestOrders();
        // The list shows this view when it has no rows; tapping the view or its button reloads
        // from page 1.
        emptyView = getActivity().getLayoutInflater().inflate(R.layout.loadingview_empty, null);
        Button emptyRetryButton = (Button)emptyView.findViewById(R.id.btn_empty_retry);
        emptyRetryButton.setText("点击刷新");
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPaging();
                requestOrders();
                loadingLayout.showLoading();
            }
        });
        emptyRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPaging();
                requestOrders();
                loadingLayout.showLoading();
            }
        });
        TextView textView = (TextView)emptyView.findViewById(R.id.tv_empty_desc);
        textView.setText("您当前没有任何送装任务");
        listView.setEmptyView(emptyView);
        // Turns on swipe-back for the host activity's page.
        SwipeBackManager.getPage(getActivity()).setSwipeBackEnabled(true);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Every reload passes through here first: page goes back to 1, the no-more flag is cleared,
     * and reloads is bumped.
     */
    final void resetPaging() {
        noMoreData = false;
        page = 1;
        reloads++;
    }
    /**
     * Binds each row by order status. Status 1 shows the confirm button and opens the wait-confirm
     * page, 2 opens the wait-to-start page, and 4 opens the on-transport page. Any other status
     * sets no status text, colour or click target.
     */
    private void setupListAdapter() {
        resetPaging();
        this.listView.setupFooter();
        this.adapter = new CommonAdapter<OrderItem.DataEntity.ListEntity>(mContext, R.layout.layout_listitem_order_content2,
                orders) {

            @Override
            protected void convert(ViewHolder holder, OrderItem.DataEntity.ListEntity order) {
                holder.setText(R.id.tv_order_number,  order.getOrderCode());
                // The list reuses row views, so the confirm button is hidden on every bind and
                // shown again only for status 1.
                holder.setVisible(R.id.btn_confirm_order, false);
                if(1 == order.getStatus()){
                    holder.setText(R.id.text_show_msg, "等待确认");
                    holder.setTextColor(R.id.text_show_msg, Color.parseColor("#F78848"));
                    holder.setTextColor(R.id.tv_order_count, Color.parseColor("#F78848"));
                    holder.setBackgroundRes(R.id.root_order_content, R.drawable.org_bg);
                    holder.setVisible(R.id.btn_confirm_order, true);
                    holder.setOnClickListener(R.id.btn_confirm_order, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmOrder(""+ order.getOrderId());
                        }
                    });
                }else if(2 == order.getStatus()){
                    holder.setText(R.id.text_show_msg, "等待出发");
                    holder.setTextColor(R.id.text_show_msg, Color.parseColor("#594B9B"));
                    holder.setTextColor(R.id.tv_order_count, Color.parseColor("#594B9B"));
                    holder.setBackgroundRes(R.id.root_order_content, R.drawable.pur_bg);
                }else if(4 == order.getStatus()){
                    holder.setText(R.id.text_show_msg, "正在运输");
                    holder.setTextColor(R.id.text_show_msg, Color.parseColor("#50A539"));
                    holder.setTextColor(R.id.tv_order_count, Color.parseColor("#50A539"));
                    holder.setBackgroundRes(R.id.root_order_content, R.drawable.gre_bg);
                }
                // Set after the status colour, so the count keeps that colour; the load line gives
                // weight in kilograms and volume in cubic metres.
                holder.setText(R.id.tv_order_count, "" + order.getOrderNum());
                holder.setText(R.id.tv_load, order.getWeight() + "公斤" + " " + order.getVolume() + "方");
                holder.setText(R.id.tv_departure_time, order.getSendDate());
                holder.setOnClickListener(R.id.root_order_content, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(1 == order.getStatus()) {
                            // Each route gets the order id as a string and the whole order as a
                            // parcelable.
                            PageRequest pr = Router.build("activity://t_order_wait_confirm");
                            pr.putString("order_id", "" + order.getOrderId());
                            pr.putParcelable("order_details", order);
                            pr.start();
                        }else if(2 == order.getStatus()) {
                            PageRequest pr = Router.build("activity://t_order_wait_to_start");
                            pr.putString("order_id", "" + order.getOrderId());
                            pr.putParcelable("order_details", order);
                            pr.start();
                        }else if(4 == order.getStatus()){
                            PageRequest pr = Router.build("activity://t_order_on_transport");
                            pr.putString("order_id", "" + order.getOrderId());
                            pr.putParcelable("order_details", order);
                            pr.start();
                        }
                    }
                });
            }
        };
        this.listView.setAdapter(this.adapter);
    }

    /**
     * Loads one page of 10 rows and replaces the list with it; the offset parameter carries the
     * page number, not a row offset.
     */
    final void requestOrders() {
        this.listView.showFooterLoading();
        Map<String, String> params = new HashMap<>();
        params.put("offset", "" + page);
        params.put("limit", "10");
        // apiVersion and token come from stored preferences, as empty strings when absent.
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        params.put("token", PrefsHelper.getInstance().getString("login_token", ""));
        HttpManager.post2(ApiUrls.MISSION_LIST, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                // A failed request shows the error state and makes the loading layout clickable so
                // a tap retries.
                ToastUtil.show(mContext, "系统繁忙，请稍后再试");
                listView.onRefreshComplete();
                /**失败后处理**/
                loadingLayout.showError();
                loadingLayout.setClickable(true);
            }

            @Override
            public void onSuccess(String response) {
                // The pull spinner and the footer are both reset before the reply is parsed, so
                // they stop even when parsing fails.
                listView.onRefreshComplete();
                listView.resetFooter();

                /**加载布局消失**/
                loadingLayout.showContent();
                loadingLayout.setClickable(false);
                Gson gson = new Gson();
                try {
                    OrderItem orderItem = gson.fromJson(response, OrderItem.class);

                    // The status is read from the JSON body: 200 fills the list, 400 shows the
                    // server message, and 401 sends the user to log in. Any other value changes
                    // nothing beyond the content already shown.
                    if (200 == orderItem.getStatus()) {
                        totalCount = orderItem.getData().getTotal();
                        orders = orderItem.getData().getList();
                        adapter.clear();
                        if (page == 1 && adapter.getCount() == 0) {
                            adapter.clear();
                        }

                        // On page 1, no rows shows the empty view. Fewer than 10 rows is the last
                        // page, so noMoreData is set and page stays 1. A full 10 fills the list
                        // and moves page to 2. For example, 7 orders are shown and load-more then
                        // sends nothing.
                        if (page == 1 && orders.isEmpty()) {
                            listView.showEmpty();
                        } else if (page == 1 && orders.size() < 10) {
                            listView.resetFooter();
                            noMoreData = true;
                            adapter.clear();
                            adapter.addAll(orders);
                            loadingLayout.showContent();
                        } else if (page > 1 && (orders.isEmpty() || orders.size() < 10)) {
                            listView.showFooterNoMore();
                            noMoreData = true;
                        } else {
                            adapter.clear();
                            adapter.addAll(orders);
                            page++;
                        }
                    }else if(400 == orderItem.getStatus()){
                        ToastUtil.show(mContext, orderItem.getMsg());
                        listView.onRefreshComplete();
                        /**失败后处理**/
                        loadingLayout.showError();
                        loadingLayout.setClickable(true);
                    }else if(401 == orderItem.getStatus()){
                        ToastUtil.show(mContext, "登录失效，请重新登录");
                        EventBus.getDefault().post(new EventClose(1000));
                        Router.build("activity://login").start();
                        EventBus.getDefault().post(new EventLoginInvalid(true));
                    }
                } catch (Exception e) {
                    // A parse failure, a null data field or a missing list ends up here and shows
                    // the error state.
                    e.printStackTrace();
                    ToastUtil.show(mContext, "系统繁忙，请稍后再试");
                    listView.onRefreshComplete();
                    /**失败后处理**/
                    loadingLayout.showError();
                    loadingLayout.setClickable(true);
                }
            }

            @Override
            public boolean onBefore(Request request, Context context) {
                // Runs before the request; when offline it shows the error state with the
                // no-network image and text, and returns false.
                boolean hasNetwork = NetworkUtil.isNetworkAvailable(mContext);
                if (!hasNetwork) {
                    /**网络连接失败后处理**/
                    loadingLayout.showError();
                    loadingLayout.setClickable(true);
                    ToastUtil.show(mContext, "网络连接失败，请检查一下网络设置");
                    errorImage.setImageResource(R.drawable.ic_no_network);
                    errorMessage.setText("网络连接失败，请检查一下网络设置");
                }
                return hasNetwork;
            }
        }, mContext);
    }
    /**
     * Appends the next page to the rows unless an earlier page was short or the rows already cover
     * the server total.
     */
    final void loadMoreOrders() {

        if (!noMoreData) {
            // With a total of 25 and page 3, 20 < 25, so page 3 is asked for. With a total of 20
            // and page 3, 20 >= 20, so only the toast shows. A total of 0 with page 1 gives 0 >=
            // 0, which also toasts.
            if((page - 1) * 10 >= totalCount){
                ToastUtil.show(mContext, "暂无更多数据~");
            }else{
                listView.showFooterLoading();
                Map<String, String> params = new HashMap<>();
                params.put("offset", "" + page);
                params.put("limit", "10");
                params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
                params.put("token", PrefsHelper.getInstance().getString("login_token", ""));
                // Snapshot of the reload count, compared when the reply arrives.
                final int reloadsAsked = reloads;
                HttpManager.post2(ApiUrls.MISSION_LIST, params, new JsonCallback<String>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        ToastUtil.show(mContext, "系统繁忙，请稍后再试");
                        listView.onRefreshComplete();
                        /**失败后处理**/
                        loadingLayout.showError();
                        loadingLayout.setClickable(true);
                    }

                    @Override
                    public void onSuccess(String response) {
                        // A reload has started since this request was sent, so the reply belongs
                        // to an earlier paging run and is dropped before it touches the list.
                        if (reloadsAsked != reloads) {
                            return;
                        }
                        listView.onRefreshComplete();
                        /**加载布局消失**/
                        loadingLayout.showContent();
                        loadingLayout.setClickable(false);
                        Gson gson = new Gson();
                        try {
                            OrderItem orderItem = gson.fromJson(response, OrderItem.class);

                            if (200 == orderItem.getStatus()) {
                                List<OrderItem.DataEntity.ListEntity> moreOrders = orderItem.getData().getList();
                                // On a short page the rows are still appended, then the footer
                                // shows no more and later load-more calls send nothing. For
                                // example, 4 rows on page 3 make the list 24 long.
                                if (page > 1 && (moreOrders.isEmpty() || moreOrders.size() < 10)) {
                                    listView.showFooterNoMore();
                                    noMoreData = true;
                                    orders.addAll(moreOrders);
                                    adapter.replaceAll(orders);
                                } else {
                                    listView.resetFooter();
                                    orders.addAll(moreOrders);
                                    adapter.replaceAll(orders);
                                    // Only a full page of 10 moves page on.
                                    page++;
                                }
                            }else if(400 == orderItem.getStatus()){
                                ToastUtil.show(mContext, orderItem.getMsg());
                                listView.onRefreshComplete();
                                /**失败后处理**/
                                loadingLayout.showError();
                                loadingLayout.setClickable(true);
                            }else if(401 == orderItem.getStatus()){
                                ToastUtil.show(mContext, "登录失效，请重新登录");
                                EventBus.getDefault().post(new EventClose(1000));
                                Router.build("activity://login").start();
                                EventBus.getDefault().post(new EventLoginInvalid(true));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastUtil.show(mContext, "系统繁忙，请稍后再试");
                            listView.onRefreshComplete();
                            /**失败后处理**/
                            loadingLayout.showError();
                            loadingLayout.setClickable(true);
                        }
                    }

                    @Override
                    public boolean onBefore(Request request, Context context) {
                        boolean hasNetwork = NetworkUtil.isNetworkAvailable(mContext);
                        if (!hasNetwork) {
                            /**网络连接失败后处理**/
                            loadingLayout.showError();
                            loadingLayout.setClickable(true);
                            ToastUtil.show(mContext, "网络连接失败，请检查一下网络设置");
                            errorImage.setImageResource(R.drawable.ic_no_network);
                            errorMessage.setText("网络连接失败，请检查一下网络设置");
                        }
                        return hasNetwork;
                    }
                }, mContext);
            }
        }
    }
    //  确认订单
    private void confirmOrder(String orderId) {
        // Asks the server to set the order's status to 2 with type 1. On 200 it only posts
        // EventRefresh(3001) and does not reload the list itself.
        Map<String, String> params = new HashMap<>();
        params.put("orderid", orderId);
        params.put("status", "2");
        params.put("type", "1");
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        params.put("token", PrefsHelper.getInstance().getString("login_token", ""));
        HttpManager.post2(ApiUrls.UPDATE_ORDER_STATUS, params, new JsonCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                // The dialog is made only in onBefore when online, so it can be null here.
                if(loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                ToastUtil.show(mContext, "系统繁忙，请稍后再试");
            }
            @Override
            public void onSuccess(String response) {
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status=jsonObject.getInt("status");
                    String msg = jsonObject.getString("msg");
                    if(200 == status){
                        EventBus.getDefault().post(new EventRefresh(3001));
                    }else if(400 == status){
                        ToastUtil.show(mContext, msg);
                    }else if(401 == status){
                        ToastUtil.show(mContext, "登录失效，请重新登录");
                        EventBus.getDefault().post(new EventClose(1000));
                        Router.build("activity://login").start();
                        EventBus.getDefault().post(new EventLoginInvalid(true));
                    }
                } catch (Exception e) {
                    // A reply without an int status or a msg string lands here as a JSON
                    // exception.
                    ToastUtil.show(mContext, "服务器繁忙，请稍后再试");
                }
            }
            @Override
            public boolean onBefore(Request request, Context context) {
                boolean hasNetwork = NetworkUtil.isNetworkAvailable(mContext);
                if(hasNetwork){
                    // Shown only when the network check passes; back or a tap outside the dialog
                    // dismisses it.
                    loadingDialog = new LoadingDialog(mContext, "操作中");
                    loadingDialog.setCancelable(true);
                    loadingDialog.setCanceledOnTouchOutside(true);
                    loadingDialog.show();
                }else{
                    ToastUtil.show(mContext, "网络连接失败，请检查一下网络设置");
                }
                return hasNetwork;
            }

        }, mContext);
    }
}
