/*
 * Shows the transport records for the stored login token as a list fetched from the server, 20
 * rows per request. The initial load, the retry buttons, taps on the error or empty view,
 * pull-to-refresh and a message with what 1 sent to the Handler given to MainActivity all rewind
 * paging and call loadData, which replaces the list with page 1. Reaching the list end calls
 * loadMore, which appends the next page. The fields page, noMoreData, total and reloads hold the
 * paging state that both requests read and write. Both requests show a clickable error layout on
 * status 400 or a failed parse, and on 401 they open the login page.
 */
package com.obveren.szy.module.transportrecord;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obveren.szy.R;
import com.obveren.szy.api.ApiUrls;
import com.obveren.szy.base.BaseFragment;
import com.obveren.szy.event.EventClose;
import com.obveren.szy.event.EventLoginInvalid;
import com.obveren.szy.model.transportrecord.TransportRecord;
import com.obveren.szy.module.main.MainActivity;
import com.obveren.szy.network.HttpManager;
import com.obveren.szy.network.JsonCallback;
import com.obveren.szy.util.NetworkUtil;
import com.obveren.szy.util.PrefsHelper;
import com.obveren.szy.util.ToastUtil;
import com.library.adapter.CommonAdapter;
import com.library.adapter.ViewHolder;
import com.library.loadinglayout.LoadingLayout;
import com.library.router.Router;
import com.library.page.request.PageRequest;
import com.library.pulltorefresh.OnLoadMoreListener;
import com.library.pulltorefresh.OnRefreshListener;
import com.library.pulltorefresh.PullToRefreshBase;
import com.library.pulltorefresh.PullToRefreshListView;
import com.library.swipebackhelper.SwipeBackManager;
import com.squareup.okhttp.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 送装记录fragment
 */

public class TransportRecordFragment extends BaseFragment implements View.OnClickListener {


    LoadingLayout loadingLayout;
    private View emptyView;
    ImageView errorImage;
    TextView errorMessage;
    PullToRefreshListView listView;
    private Button retryButton;

    private MainActivity mainActivity;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is any other activity; registering the
        // handler lets MainActivity ask this list to reload.
        mainActivity = (MainActivity) activity;
        mainActivity.setRecordHandler(handler);

    }

    /**
     * Only what == 1 acts: it shows the loading layout and reloads from page 1. Any other message
     * is ignored.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loadingLayout.showLoading();
                    resetPaging();
                    loadData();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * dataList is still null when setupAdapter builds this adapter; loadData later points it at
     * the list from the page-1 answer.
     */
    CommonAdapter<TransportRecord.DataEntity.ListEntity> adapter;
    /**
     * loadMore appends later pages to this same list and then hands it to the adapter.
     */
    List<TransportRecord.DataEntity.ListEntity> dataList;
    /**
     * Set once a page arrives with fewer than 20 rows; while it is true, loadMore does nothing.
     * Only resetPaging clears it.
     */
    boolean noMoreData;
    /**
     * The next 1-based page to request, sent as the offset parameter. It advances only after a
     * full page of 20 arrives, so after two full pages it is 3.
     */
    int page = 1;
    /**
     * The row count the server reports for the whole list. Only loadData writes it, and loadMore
     * compares it with the pages already fetched.
     */
    int total;
    /**
     * Counts the reloads from page 1, so that a page asked for before one is dropped on arrival.
     */
    int reloads;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_transport_record, container, false);
        loadingLayout = (LoadingLayout) view.findViewById(R.id.loading_layout);
        errorImage = (ImageView) view.findViewById(R.id.iv_error);
        errorMessage = (TextView) view.findViewById(R.id.tv_error_message);
        retryButton = (Button) view.findViewById(R.id.btn_error_retry);  //errorvew中的按钮
        // Every retry path runs the same steps: show the loading screen, rewind paging and request
        // page 1.
        retryButton.setOnClickListener(new View.OnClickListener() { //按钮的监听事件
            @Override
            public void onClick(View v) {
                loadingLayout.showLoading();
                resetPaging();
                loadData();
            }
        });
        // A tap on the loading layout only reloads while it is clickable, which setting the listener
        // and the error paths enable.
        loadingLayout.setOnClickListener(new View.OnClickListener() { //加载状态图点击事件
            @Override
            public void onClick(View v) {
                loadingLayout.showLoading();
                resetPaging();
                loadData();
            }
        });

        listView = (PullToRefreshListView) view.findViewById(R.id.plv_transport_record);
        // A pull-to-refresh reloads page 1 without the full loading screen; the success and error
        // paths end the refresh animation.
        listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                resetPaging();//刷新的时候直接重头加载数据
                loadData();
            }
        });
        listView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMore();
            }
        });


        // The adapter has to exist before loadData runs, because the success path calls adapter
        // methods.
        loadingLayout.showLoading();
        setupAdapter();
        loadData();

        emptyView = inflater.inflate(R.layout.loadingview_empty, null);
        Button emptyRetryButton = (Button) emptyView.findViewById(R.id.btn_empty_retry);
        emptyRetryButton.setText("点击刷新");
        emptyRetryButton.setVisibility(View.VISIBLE);
        // Both the empty view itself and its button reload from page 1.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPaging();
                loadData();
                loadingLayout.showLoading();
            }
        });
        emptyRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPaging();
                loadData();
                loadingLayout.showLoading();
            }
        });
        TextView emptyDescText = (TextView) emptyView.findViewById(R.id.tv_empty_desc);
        emptyDescText.setText("您当前没有任何送装记录");
        // The list shows this view when the adapter has no rows, as after an empty first page.
        listView.setEmptyView(emptyView);
        AbsListView.LayoutParams headerLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // 在ListView中添加Header
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.header_transport_record, listView, false);
        // The header gets AbsListView.LayoutParams that fill the list's width and wrap its height.
        headerView.setLayoutParams(headerLayoutParams);
        listView.getRefreshableView().addHeaderView(headerView);

        // Enables swipe-back on the host activity's page.
        SwipeBackManager.getPage(getActivity()).setSwipeBackEnabled(true);
        return view;
    }

    private void setupAdapter() {
        // The footer is prepared here because loadData and loadMore switch it between loading,
        // no-more and error states.
        listView.setupFooter();
        adapter = new CommonAdapter<TransportRecord.DataEntity.ListEntity>(mContext,R.layout.layout_listitem_transport_record, dataList) {
            @Override
            protected void convert(ViewHolder holder, final TransportRecord.DataEntity.ListEntity itemListEntity) {
                holder.setText(R.id.tv_order_number, itemListEntity.getOrderCode());
                holder.setText(R.id.tv_date, itemListEntity.getCreateTime());
                holder.setText(R.id.tv_remark, itemListEntity.getOrderNum() + "单");
                // 奇偶行使用不同的背景色
                if (holder.getPosition() % 2 == 0) {
                    holder.setBackgroundColor(R.id.root_listitem_transaction_records, Color.parseColor("#FAFAFA"));
                } else {
                    holder.setBackgroundColor(R.id.root_listitem_transaction_records, Color.parseColor("#FFFFFF"));
                }

                holder.setOnClickListener(R.id.root_listitem_transaction_records, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the order-complete page and passes the entry's status, the whole
                        // entry as a Parcelable, and the order id turned into a string by
                        // appending "".
                        PageRequest pageRequest = Router.build("activity://t_order_complete");
                        pageRequest.putInt("order_status", itemListEntity.getStatus());
                        pageRequest.putParcelable("order_details", itemListEntity);
                        pageRequest.putString("order_id", itemListEntity.getOrderId() + "");
                        pageRequest.start();
                    }
                });
            }
        };

        listView.setAdapter(adapter);

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View view) {
    }



    /**
     * Only rewinds paging state; every caller follows it with loadData. Incrementing reloads makes
     * any loadMore still in flight discard its success answer.
     */
    final void resetPaging() {
        noMoreData = false;
        page = 1;
        reloads++;

    }

    /**
     * 加载列表数据
     */
    final void loadData() {
        // The offset parameter carries the page number, not a row count; for page 1 the request
        // sends offset "1" and limit "20". A missing preference sends "" for apiVersion or token.
        listView.showFooterLoading();
        Map<String, String> params = new HashMap<String, String>();
        params.put("offset", page + "");
        params.put("limit", "20");
        params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
        params.put("token", PrefsHelper.getInstance().getString("login_token", ""));
        HttpManager.post2(ApiUrls.TRANSPORT_RECORD_LIST, params, new JsonCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // The refresh animation is ended and the content is shown and made unclickable
                // before parsing, so the error branches below must switch back to a clickable
                // error layout.
                listView.onRefreshComplete();
                listView.resetFooter();
                loadingLayout.showContent();
                loadingLayout.setClickable(false);
                TransportRecord transportRecord = null;
                Gson gson = new Gson();

                try {
                    transportRecord = gson.fromJson(response, TransportRecord.class);
                    // Example: a page-1 answer with 0 rows shows the empty view, 7 rows sets
                    // noMoreData and keeps page at 1, and 20 rows fills the adapter and moves page
                    // to 2.
                    if (200 == transportRecord.getStatus()) {
                        total = transportRecord.getData().getTotal();
                        dataList = transportRecord.getData().getList();

                        if (page == 1 && adapter.getCount() == 0) {
                            adapter.clear();

                        }
                        // Clearing before showEmpty drops rows left from an earlier load, so the
                        // list really has no rows and the empty view appears.
                        if (page == 1 && dataList.isEmpty()) {
                            adapter.clear();
                            listView.showEmpty();
                            return;
                        } else if (page == 1 && dataList.size() < 20) {

                                // With a short first page, all rows are shown and noMoreData
                                // blocks any loadMore.
                                listView.resetFooter();
                                noMoreData = true;
                                adapter.clear();
                                adapter.addAll(dataList);

                                loadingLayout.showContent();

                                return;

                        } else if (page > 1 && (dataList.isEmpty() || dataList.size() < 20)) {
                            // When page is above 1 and fewer than 20 rows arrive, the no-more
                            // footer and noMoreData are set and the method returns.
                            listView.showFooterNoMore();
                            noMoreData = true;
                            loadingLayout.showContent();

                            return;
                        }

                        // For a full page, the adapter's contents are replaced with the 20 rows
                        // and page advances, so the next loadMore asks for the following page.
                        adapter.clear();
                        adapter.addAll(dataList);
                        page++;

                    } else if (400 == transportRecord.getStatus()) {
                        // For status 400, the server's message is shown and the error layout
                        // becomes clickable for a retry.
                        ToastUtil.show(mContext, transportRecord.getMsg());
                        listView.onRefreshComplete();
                        loadingLayout.showError();
                        loadingLayout.setClickable(true);

                    } else if (401 == transportRecord.getStatus()) { //登录失效
                        // For a lost login, an EventClose(1000) is posted on the default EventBus,
                        // the login page opens, and an EventLoginInvalid(true) is posted. The list
                        // state is left as it is.
                        ToastUtil.show(mContext, "登录失效，请重新登录");
                        EventBus.getDefault().post(new EventClose(1000));
                        Router.build("activity://login").start();
                        EventBus.getDefault().post(new EventLoginInvalid(true));
                    }

                } catch (Exception e) {
                    // This also catches a NullPointerException when data or its list is absent; if
                    // the body parsed, the toast shows its msg, otherwise a generic busy message.
                    e.printStackTrace();
                    ToastUtil.show(mContext, transportRecord != null ? transportRecord.getMsg() : "系统繁忙，请稍后再试");
                    listView.onRefreshComplete();
                    loadingLayout.showError();
                    loadingLayout.setClickable(true);

                }

            }

            @Override
            public void onError(Request request, Exception e) {
                // A failed request, such as no response, shows the busy toast and the clickable
                // error layout.
                ToastUtil.show(mContext, "系统繁忙，请稍后再试");
                listView.onRefreshComplete();
                loadingLayout.showError();
                loadingLayout.setClickable(true);

            }

            @Override
            public boolean onBefore(Request request, Context context) {
                // With no network, the error layout switches to the no-network image and text
                // before this method returns false to HttpManager.
                boolean networkAvailable = NetworkUtil.isNetworkAvailable(mContext);
                if (!networkAvailable) {
                    loadingLayout.showError();
                    loadingLayout.setClickable(true);
                    ToastUtil.show(mContext, "网络连接失败，请检查一下网络设置");
                    errorImage.setImageResource(R.drawable.ic_no_network);
                    errorMessage.setText("网络连接失败，请检查一下网络设置");
                }
                return networkAvailable;
            }
        }, mContext);
    }

    /**
     * 加载更多数据
     */
    final void loadMore() {
        // Once noMoreData is set, scrolling to the end sends no request.
        if (!noMoreData) {

            // Example: with a total of 45, page is 3 after two full pages, and 40 < 45, so page 3
            // is requested. With a total of 40 the check 40 >= 40 shows the toast instead. Before
            // any successful load, total is 0 and page is 1, so 0 >= 0 also shows it.
            if ((page - 1) * 20 >= total) {
                ToastUtil.show(mContext, "暂无更多数据~");
                return;
            }
            listView.showFooterLoading();

            Map<String, String> params = new HashMap<String, String>();
            params.put("offset", page + "");
            params.put("limit", "20");
            params.put("apiVersion", PrefsHelper.getInstance().getString("apiVersion", ""));
            params.put("token", PrefsHelper.getInstance().getString("login_token", ""));
            // Snapshot of the reload count; onSuccess compares it to tell whether a reload started
            // while this page was loading.
            final int reloadsAsked = reloads;
            HttpManager.post2(ApiUrls.TRANSPORT_RECORD_LIST, params, new JsonCallback<String>() {


                @Override
                public void onSuccess(String response) {
                    // A reload from page 1 began after this request was sent, so its rows would
                    // belong to an older list; the answer is ignored.
                    if (reloadsAsked != reloads) {
                        return;
                    }
                    listView.onRefreshComplete();
                    Gson gson = new Gson();
                    TransportRecord transportRecord;

                    try {
                        transportRecord = gson.fromJson(response, TransportRecord.class);
                        if (200 == transportRecord.getStatus()) {
                            List<TransportRecord.DataEntity.ListEntity> list = transportRecord.getData().getList();
                            // A short page is appended and the no-more footer shown. The return
                            // skips the closing showContent and setClickable steps.
                            if (page > 1 && (list.isEmpty() || list.size() < 20)) {
                                listView.showFooterNoMore();
                                noMoreData = true;
                                // Appending to dataList and calling replaceAll keeps the adapter's
                                // rows equal to every page loaded since the last page-1 answer.
                                dataList.addAll(list);
                                adapter.replaceAll(dataList);

                                return;
                            }
                            listView.resetFooter();
                            dataList.addAll(list);
                            adapter.replaceAll(dataList);
                            // page advances only after a full page, so the next loadMore asks for
                            // the following page.
                            page++;
                        }else if (400 == transportRecord.getStatus()) {
                            // As in loadData, a 400 shows the server's message and leaves a
                            // clickable error layout.
                            ToastUtil.show(mContext, transportRecord.getMsg());
                            listView.onRefreshComplete();
                            loadingLayout.showError();
                            loadingLayout.setClickable(true);
                            return;
                        } else if (401 == transportRecord.getStatus()) { //登录失效
                            ToastUtil.show(mContext, "登录失效，请重新登录");
                            EventBus.getDefault().post(new EventClose(1000));
                            Router.build("activity://login").start();
                            EventBus.getDefault().post(new EventLoginInvalid(true));

                        }

                    } catch (Exception e) {
                        // A parse failure or missing data shows the generic busy message and a
                        // clickable error layout.
                        e.printStackTrace();
                        ToastUtil.show(mContext, "系统繁忙，请稍后再试");
                        loadingLayout.showError();
                        loadingLayout.setClickable(true);
                        return;
                    }

                    // The 400 branch and the catch leave the error layout up for a retry; the
                    // others end on content that is not clickable.
                    loadingLayout.setClickable(false);
                    loadingLayout.showContent();
                }

                @Override
                public void onError(Request request, Exception e) {
                    // Unlike onSuccess, this path does not check reloads, so a failed stale
                    // request still shows the footer error and the error layout.
                    ToastUtil.show(mContext, "系统繁忙，请稍后再试");
                    listView.onRefreshComplete();
                    listView.showFooterError();
                    loadingLayout.showError();
                    loadingLayout.setClickable(true);

                }

                @Override
                public boolean onBefore(Request request, Context context) {
                    // Same offline handling as in loadData: the no-network error layout, then
                    // false is returned to HttpManager.
                    boolean networkAvailable = NetworkUtil.isNetworkAvailable(mContext);
                    if (!networkAvailable) {
                        loadingLayout.showError();
                        loadingLayout.setClickable(true);
                        ToastUtil.show(mContext, "网络连接失败，请检查一下网络设置");
                        errorImage.setImageResource(R.drawable.ic_no_network);
                        errorMessage.setText("网络连接失败，请检查一下网络设置");
                    }
                    return networkAvailable;
                }
            }, mContext);
        }
    }
}
