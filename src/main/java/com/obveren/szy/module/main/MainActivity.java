/*
 * Hosts a three-tab screen in which a ViewPager shows the views of three fragments, and a bottom
 * bar of tab icons and labels mirrors the selected page. Swiping and tapping end in the same
 * styling: resetTabs greys every tab, then one tab is highlighted and the title updated, while
 * currentTab tracks the choice as 1 to 3. The activity subscribes to EventBus events to close
 * itself, clear the login token, or forward refresh requests to Handlers that fragments register
 * through the setters. It also exits the app on a double back press and, when no device id is
 * stored, starts an SDK and later uploads the id it saved.
 */
package com.obveren.szy.module.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obveren.szy.R;
import com.obveren.szy.app.HApplication;
import com.obveren.szy.base.BaseFragmentActivity;
import com.obveren.szy.api.ApiUrls;
import com.obveren.szy.event.EventClose;
import com.obveren.szy.event.EventLoginInvalid;
import com.obveren.szy.event.EventRefresh;
import com.obveren.szy.module.mymission.MyMissionFragment;
import com.obveren.szy.module.personal.PersonalFragment;
import com.obveren.szy.module.transportrecord.TransportRecordFragment;
import com.obveren.szy.network.HttpManager;
import com.obveren.szy.network.JsonCallback;
import com.obveren.szy.util.AppManager;
import com.obveren.szy.util.NetworkUtil;
import com.obveren.szy.util.PrefsHelper;
import com.obveren.szy.util.ToastUtil;
import com.library.swipebackhelper.SwipeBackManager;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {
    ViewPager viewPager;
    private RelativeLayout myMissionTab;
    private RelativeLayout transportRecordTab;
    private RelativeLayout personalTab;
    ImageView[] tabIcons;
    TextView[] tabTexts;
    TextView titleView;
    private FragmentManager fragmentManager;
    private PagerAdapter pageAdapter;
    List<Fragment> fragments = new ArrayList<>();
    /**
     * Numbered 1 to 3, one more than the matching pager index 0 to 2.
     */
    int currentTab = 1;
    /**
     * backPressCount and lastBackTime together decide whether a back press is the second within
     * two seconds; lastBackTime starts at construction time.
     */
    private int backPressCount = 0;
    private long lastBackTime = System.currentTimeMillis();
    /**
     * Set by fragments through setMissionHandler and setRecordHandler and used by the EventRefresh
     * handler; both stay null until set.
     */
    private Handler missionHandler;
    private Handler recordHandler;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);

        // Registration here is paired with unregister in onDestroy, so events stop reaching a
        // destroyed activity.
        EventBus.getDefault().register(this);

        SwipeBackManager.attach(this);
        // Swipe-back is attached but switched off for this screen.
        SwipeBackManager.getPage(this).setSwipeBackEnabled(false);
        SwipeBackManager.getPage(this).setEdgeOnly(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        myMissionTab = (RelativeLayout)findViewById(R.id.rlyt_tab_my_mission);
        transportRecordTab = (RelativeLayout)findViewById(R.id.rlyt_tab_transport_record);
        personalTab = (RelativeLayout)findViewById(R.id.rlyt_tab_personal);

        titleView = (TextView)findViewById(R.id.tv_title);

        tabIcons = new ImageView[3];
        tabIcons[0] = (ImageView)findViewById(R.id.iv_tab_my_mission);
        tabIcons[1] = (ImageView)findViewById(R.id.iv_tab_transport_record);
        tabIcons[2] = (ImageView)findViewById(R.id.iv_tab_personal);
        // The first tab starts highlighted to match the pager's initial page 0, and currentTab is
        // set to 1 to match.
        tabIcons[0].setSelected(true);

        tabTexts = new TextView[3];
        tabTexts[0] = (TextView)findViewById(R.id.tv_tab_my_mission);
        tabTexts[1] = (TextView)findViewById(R.id.tv_tab_transport_record);
        tabTexts[2] = (TextView)findViewById(R.id.tv_tab_personal);
        tabTexts[0].setTextColor(getResources().getColor(R.color.white));

        currentTab = 1;

        myMissionTab.setOnClickListener(this);
        transportRecordTab.setOnClickListener(this);
        personalTab.setOnClickListener(this);

        setupPager();
    }

    @Override
    protected void checkDeviceId() {
        // Runs only when no device id is stored; the upload is tried once, after the delay, and
        // skipped if the id is still empty.
        if (TextUtils.isEmpty(PrefsHelper.getInstance().getString("device_id", ""))) {
            HApplication app = (HApplication) getApplication();
            app.initAlibabaSdk(getApplicationContext());

            // give the SDK time to store the device id before uploading it
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String deviceId = PrefsHelper.getInstance().getString("device_id", "");

                    if (!TextUtils.isEmpty(deviceId)) {
                        uploadDeviceId(deviceId);
                    }
                }
            }, 3000);
        }
    }

    @Override
    protected void afterInit() {

    }

    private void setupPager() {
        MyMissionFragment missionFragment = new MyMissionFragment();
        TransportRecordFragment recordFragment = new TransportRecordFragment();
        PersonalFragment personalFragment = new PersonalFragment();

        fragments.add(missionFragment);
        fragments.add(recordFragment);
        fragments.add(personalFragment);

        // The adapter works with fragment views rather than fragments: instantiateItem returns the
        // view itself, so isViewFromObject can compare by identity.
        pageAdapter = new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Only the view is detached; the fragment stays added, so getPageView can reattach
                // the same view later.
                container.removeView(fragments.get(position).getView());
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return getPageView(position);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        };
        viewPager.setAdapter(pageAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Reads the pager's current item rather than the position argument; this also runs
                // after onClick calls setCurrentItem, which applies the same styling.
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        currentTab = 1;
                        resetTabs();
                        tabIcons[0].setImageResource(R.drawable.ic_my_mission_selected);
                        tabTexts[0].setTextColor(getResources().getColor(R.color.white));
                        titleView.setText("我的任务");
                        break;
                    case 1:
                        currentTab = 2;
                        resetTabs();
                        tabIcons[1].setImageResource(R.drawable.ic_transport_record_selected);
                        tabTexts[1].setTextColor(getResources().getColor(R.color.white));
                        titleView.setText("运输记录");
                        break;
                    case 2:
                        currentTab = 3;
                        resetTabs();
                        tabIcons[2].setImageResource(R.drawable.ic_personal_selected);
                        tabTexts[2].setTextColor(getResources().getColor(R.color.white));
                        titleView.setText("个人中心");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * Makes sure the fragment is added and its view is a child of the pager, then returns that
     * view as the page object.
     */
    private View getPageView(int position) {
        final Fragment fragment = fragments.get(position);

        // add the fragment without a container so that its view gets created
        if (!fragment.isAdded()) {
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.add(fragment, fragment.getClass().getSimpleName());
            transaction.commit();
            // executePendingTransactions runs the add immediately, so the fragment's view exists
            // by the getView call below rather than after a later main-loop pass.
            fragmentManager.executePendingTransactions();
        }

        // A view that already has a parent cannot be added again, so it is added only when
        // detached.
        if (fragment.getView().getParent() == null) {
            viewPager.addView(fragment.getView());
        }

        return fragment.getView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlyt_tab_my_mission:
                // Tapping the first tab when it is already current does nothing; otherwise
                // setCurrentItem fires onPageSelected, which is where currentTab becomes 1 for
                // this tab.
                if (1 != currentTab) {
                    viewPager.setCurrentItem(0);

                    resetTabs();
                    tabIcons[0].setImageResource(R.drawable.ic_my_mission_selected);
                    tabTexts[0].setTextColor(getResources().getColor(R.color.white));
                    titleView.setText("我的任务");
                }
                break;
            case R.id.rlyt_tab_transport_record:
                // The other two tabs set currentTab directly and restyle even when already
                // selected.
                currentTab = 2;
                viewPager.setCurrentItem(1);

                resetTabs();
                tabIcons[1].setImageResource(R.drawable.ic_transport_record_selected);
                tabTexts[1].setTextColor(getResources().getColor(R.color.white));
                titleView.setText("运输记录");
                break;
            case R.id.rlyt_tab_personal:
                currentTab = 3;
                viewPager.setCurrentItem(2);

                resetTabs();
                tabIcons[2].setImageResource(R.drawable.ic_personal_selected);
                tabTexts[2].setTextColor(getResources().getColor(R.color.white));
                titleView.setText("个人中心");
                break;
        }
    }

    /**
     * Sets all three icons to their normal images and all labels to the grey colour; callers then
     * highlight one tab.
     */
    final void resetTabs() {
        tabIcons[0].setImageResource(R.drawable.ic_my_mission_normal);
        tabIcons[1].setImageResource(R.drawable.ic_transport_record_normal);
        tabIcons[2].setImageResource(R.drawable.ic_personal_normal);

        tabTexts[0].setTextColor(getResources().getColor(R.color.color9a9a9d));
        tabTexts[1].setTextColor(getResources().getColor(R.color.color9a9a9d));
        tabTexts[2].setTextColor(getResources().getColor(R.color.color9a9a9d));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: a first press makes the count 1 and lands in the else branch with a toast;
            // a second press 1500 ms later makes the count 2 with time 1500, so the app exits; had
            // it come 2500 ms later, the count drops back to 1 and the toast shows again.
            backPressCount++;

            long time = (System.currentTimeMillis() - lastBackTime);
            lastBackTime = System.currentTimeMillis();

            // a second back press within two seconds exits the app
            if (2 == backPressCount && time <= 2000) {
                if (ToastUtil.toast != null) ToastUtil.cancel();

                AppManager.getInstance().exit(getApplicationContext());
            } else {
                backPressCount = 1;

                ToastUtil.show(getApplicationContext(), "再按一次退出程序");
            }

            // Back is always consumed here, so the default handler never finishes this activity
            // directly.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Subscribe
    public void onEventMainThread(EventClose eventClose) {
        // Only an event whose which value is 1000 closes this activity; others are ignored.
        if (eventClose != null && 1000 == eventClose.getWhich()) {
            finish();
        }
    }

    @Subscribe
    public void onEventMainThread(EventLoginInvalid loginInvalid) {
        // An invalid-login event cancels any visible toast and clears the stored token, so later
        // checks such as the splash routing read it as empty and go to login.
        if (loginInvalid != null && loginInvalid.isInvalid()) {
            if (ToastUtil.toast != null) ToastUtil.cancel();

            PrefsHelper.getInstance().putString("login_token", "");
        }
    }

    @Subscribe
    public void onEventMainThread(EventRefresh refresh) {
        // A which of 3001 sends a message with what 1 to the mission handler, 3000 sends it to the
        // record handler, and other values are dropped.
        if (refresh != null) {
            if (3001 == refresh.getWhich()) {
                Message msg = new Message();
                msg.what = 1;
                missionHandler.sendMessage(msg);
            } else if (3000 == refresh.getWhich()) {
                Message msg = new Message();
                msg.what = 1;
                recordHandler.sendMessage(msg);
            }
        }
    }

    public void setMissionHandler(Handler handler) {
        this.missionHandler = handler;
    }

    public void setRecordHandler(Handler handler) {
        this.recordHandler = handler;
    }

    /**
     * Posts the device id together with the stored login token, which may be empty; success
     * ignores the body and failures only show a toast.
     */
    private void uploadDeviceId(String deviceId) {
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("token", PrefsHelper.getInstance().getString("login_token", ""));

        HttpManager.post2(ApiUrls.UPLOAD_DEVICE_ID, params, new JsonCallback<String>() {
            @Override
            public boolean onBefore(Request request, Context context) {
                // Uses the activity's context field from the base class rather than the callback's
                // context parameter.
                boolean available = NetworkUtil.isNetworkAvailable(MainActivity.this.context);
                if (!available) {
                    ToastUtil.show(MainActivity.this.context, "网络连接失败，请检查一下网络设置");
                }

                return available;
            }

            @Override
            public void onSuccess(String body) {

            }

            @Override
            public void onError(Request request, Exception exception) {
                ToastUtil.show(MainActivity.this.context, "系统繁忙，请稍后再试");
            }
        }, context);
    }
}
