/*
 * Exercises MainActivity after signing in: tab switching by swipe and by click, the two-press back
 * exit, the device id upload, close and login-invalid events, refresh events, and a rejected
 * token. The events go through EventBus.getDefault(), which outlives each test in this JVM, so
 * tearDown unregisters the activity. Most tests open main through the router; the device id test
 * starts the intent itself so it can clear the stored id first.
 */
package com.obveren.szy.module.main;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.router.Router;
import com.obveren.szy.AppRunner;
import com.obveren.szy.R;
import com.obveren.szy.event.EventClose;
import com.obveren.szy.event.EventLoginInvalid;
import com.obveren.szy.event.EventRefresh;
import com.obveren.szy.module.authentication.LoginActivity;
import com.obveren.szy.util.PrefsHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected tab text colours as ARGB: the selected tab's text is white and the others are this
     * grey.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GREY = 0xFF9A9A9D;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppRunner.signIn(AppRunner.PHONE);
    }

    @After
    public void tearDown() {
        // main is never destroyed here, so it would stay subscribed for later tests in this JVM
        if (main != null && EventBus.getDefault().isRegistered(main)) {
            EventBus.getDefault().unregister(main);
        }
    }

    private void openMain() throws Exception {
        main = AppRunner.open(Router.build("activity://main"));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Checks the title and, for each of the three tabs in order (mission, transport record,
     * personal), the icon resource and the text colour. iconIds must hold exactly three ids in
     * that order, and only the tab at selected is expected in white.
     */
    private void assertTab(int selected, String title, int... iconIds) {
        assertEquals(title, ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
        int[] icons = {R.id.iv_tab_my_mission, R.id.iv_tab_transport_record, R.id.iv_tab_personal};
        int[] texts = {R.id.tv_tab_my_mission, R.id.tv_tab_transport_record, R.id.tv_tab_personal};
        for (int i = 0; i < 3; i++) {
            ImageView icon = (ImageView) main.findViewById(icons[i]);
            // Compares the resource id the drawable was built from, not its pixels.
            assertEquals(iconIds[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(i == selected ? WHITE : GREY, ((TextView) main.findViewById(texts[i])).getCurrentTextColor());
        }
    }

    @Test
    public void tabsSwitchByClickAndBySwipe() throws Exception {
        openMain();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);

        // a swipe to the left, as a finger drags the pages
        pager.beginFakeDrag();
        // Dragging left by 0.6 of the page width, more than half a page, should make the pager
        // settle on page 1 rather than snap back.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        assertEquals(1, pager.getCurrentItem());
        assertTab(1, "运输记录", R.drawable.ic_my_mission_normal, R.drawable.ic_transport_record_selected, R.drawable.ic_personal_normal);

        main.findViewById(R.id.rlyt_tab_personal).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTab(2, "个人中心", R.drawable.ic_my_mission_normal, R.drawable.ic_transport_record_normal, R.drawable.ic_personal_selected);

        main.findViewById(R.id.rlyt_tab_my_mission).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTab(0, "我的任务", R.drawable.ic_my_mission_selected, R.drawable.ic_transport_record_normal, R.drawable.ic_personal_normal);
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        openMain();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first press is consumed and only shows the toast.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // the screen reads the wall clock
        Thread.sleep(2100);
        // This press comes 2.1 s after the first, outside the window, so it counts as a new first
        // press and main stays open.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());

        // This press follows the previous one at once, inside the window, so main finishes.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theDeviceIdIsUploadedWhenNoneIsStored() throws Exception {
        // The intent is captured before any activity is made, so the stored device id can be
        // cleared before main is created.
        Router.build("activity://main").start();
        Intent intent = AppRunner.awaitStarted();
        PrefsHelper.getInstance().putString("device_id", "");
        main = AppRunner.start(intent);

        assertTrue(AppRunner.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String stored = PrefsHelper.getInstance().getString("device_id", "");
                // Comparing with the id the server recorded for this phone means the test passes
                // only after the upload reached the server and the stored value matches it.
                return !stored.isEmpty() && stored.equals(AppRunner.server().deviceId(AppRunner.PHONE));
            }
        }));
    }

    @Test
    public void closeAndLoginInvalidEvents() throws Exception {
        openMain();

        // Code 1001 leaves main open and only 1000 closes it. The login-invalid event in between
        // must clear the token to an empty string, and the null default tells that apart from a
        // removed key.
        EventBus.getDefault().post(new EventClose(1001));
        assertFalse(main.isFinishing());
        EventBus.getDefault().post(new EventLoginInvalid(true));
        assertEquals("", PrefsHelper.getInstance().getString("login_token", null));
        EventBus.getDefault().post(new EventClose(1000));
        assertTrue(main.isFinishing());
    }

    private boolean shows(int page, int id) {
        // fragments is read from the same package. A fragment whose view is not created yet counts
        // as not showing, so polling simply continues.
        View view = main.fragments.get(page).getView();
        return view != null && view.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void refreshEventsReloadTheirTab() throws Exception {
        openMain();
        // Waits until both lists have loaded, so any error view seen later can only come from the
        // reload.
        assertTrue(AppRunner.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(0, R.id.plv_my_mission) && shows(1, R.id.plv_transport_record);
            }
        }));
        // off the network, a reload shows the tab's no-network error
        AppRunner.noNetwork();

        // Code 3001 reloads only the mission tab and 3000 only the transport record tab. The 100
        // ms of looper time lets each reload fail offline.
        EventBus.getDefault().post(new EventRefresh(3001));
        idle(100);
        assertTrue(shows(0, R.id.ll_error));
        assertFalse(shows(1, R.id.ll_error));

        EventBus.getDefault().post(new EventRefresh(3000));
        idle(100);
        assertTrue(shows(1, R.id.ll_error));
    }

    @Test
    public void anUnknownTokenClosesMainAndOpensLogin() throws Exception {
        PrefsHelper.getInstance().putString("login_token", "expired");
        openMain();

        // both list tabs ask the server, and each answer 401 opens login
        for (int i = 0; i < 2; i++) {
            Intent next = AppRunner.awaitStarted();
            assertNotNull(next);
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        }
        assertTrue(main.isFinishing());
        assertEquals("", PrefsHelper.getInstance().getString("login_token", null));
    }
}
