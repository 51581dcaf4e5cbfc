/*
 * Robolectric tests of the driver profile screen under the AppRunner.SignedIn rule. Most tests
 * open the screen by its router address through openProfile, wait with shows until a view is on
 * screen, and then check texts, the next started Intent, toasts or AppRunner.events. Only the tab
 * test starts from the main screen and sets main, which tearDown then takes off the shared
 * EventBus.
 */
package com.obveren.szy.module.personal;

import android.app.Activity;
import android.content.Intent;
import android.net.NetworkInfo;

import com.library.photogallery.ImageGalleryActivity;
import com.library.router.Router;
import com.obveren.szy.AppRunner;
import com.obveren.szy.R;
import com.obveren.szy.module.authentication.LoginActivity;
import com.obveren.szy.util.PrefsHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.obveren.szy.AppRunner.events;
import static com.obveren.szy.AppRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {

    @Rule
    public final AppRunner.SignedIn driver = new AppRunner.SignedIn();
    /**
     * JUnit makes a new instance for each test, so this stays null except in the tab test, and
     * tearDown then does nothing.
     */
    private Activity main;

    @After
    public void tearDown() {
        // EventBus.getDefault() is one bus for the whole process, so a main activity left
        // registered would go on receiving events posted in later tests.
        if (main != null && EventBus.getDefault().isRegistered(main)) {
            EventBus.getDefault().unregister(main);
        }
    }

    private static Activity openProfile() throws Exception {
        return AppRunner.open(Router.build("activity://my_profile"));
    }

    /**
     * Gives AppRunner.idleUntil's answer for the view being shown; callers assert true before
     * reading texts, so they never read a screen whose data has not arrived yet.
     */
    private static boolean shows(final Activity screen, final int id) throws Exception {
        return AppRunner.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(id).isShown();
            }
        });
    }

    @Test
    public void thePersonalTabOpensTheDriversProfile() throws Exception {
        main = AppRunner.open(Router.build("activity://main"));
        main.findViewById(R.id.rlyt_tab_personal).performClick();
        main.findViewById(R.id.rlyt_my_profile).performClick();

        // AppRunner.start is given the Intent that awaitStarted hands back, and the activity it
        // returns is the one checked below.
        Activity profile = AppRunner.start(AppRunner.awaitStarted());
        assertTrue(profile instanceof MyProfileActivity);
        assertTrue(shows(profile, R.id.tv_name));
        assertEquals("张建国", text(profile, R.id.tv_name));
        assertEquals("沪A12345", text(profile, R.id.tv_plate_number));
        assertEquals("上海顺运物流有限公司", text(profile, R.id.tv_the_affiliated_company));
    }

    @Test
    public void aPhotoOpensTheGalleryOnThatPicture() throws Exception {
        Activity profile = openProfile();
        assertTrue(shows(profile, R.id.tv_name));

        profile.findViewById(R.id.iv_driver_license_photo).performClick();
        // getNextStartedActivity also takes the Intent off Robolectric's queue, so the null check
        // after the insurance tap sees only what that tap started.
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        String host = AppRunner.server().baseUrl();
        assertEquals(Arrays.asList(host + "/photo/driving-13800000000.png", host + "/photo/driver-13800000000.png",
                host + "/photo/coo-13800000000.png", ""), gallery.getStringArrayListExtra("images"));
        // Position indexes the images list: 1 is its second URL, so the gallery opens on the
        // tapped photo rather than on the first one.
        assertEquals(1, gallery.getIntExtra("position", -1));
        assertEquals("驾驶证", gallery.getStringExtra("head_title"));

        // the sample driver has no insurance picture: nothing opens
        profile.findViewById(R.id.rlyt_truck_insurance).performClick();
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkTheErrorViewRetries() throws Exception {
        // The NetworkInfo that noNetwork returns is kept and handed back to AppRunner.network
        // before the retry.
        NetworkInfo network = AppRunner.noNetwork();
        Activity profile = openProfile();
        assertEquals("网络连接失败，请检查一下网络设置", ShadowToast.getTextOfLatestToast());
        assertTrue(profile.findViewById(R.id.btn_error_retry).isShown());

        AppRunner.network(network);
        // The phone number appears only if this second load, made in the same activity, succeeded.
        profile.findViewById(R.id.btn_error_retry).performClick();
        assertTrue(shows(profile, R.id.tv_name));
        assertEquals("13800000000", text(profile, R.id.tv_phone_number));
    }

    @Test
    public void anUnknownTokenLeadsToLogin() throws Exception {
        // StubServer.handle answers a token it never issued, on any token-guarded path, with
        // status 401 and this same message as the toast below.
        PrefsHelper.getInstance().putString("login_token", "expired");
        Activity profile = openProfile();

        Intent next = AppRunner.awaitStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(profile.isFinishing());
        assertEquals("登录失效，请重新登录", ShadowToast.getTextOfLatestToast());
        // The list must equal exactly these entries in this order, so any other event logged
        // during the failed load breaks the test.
        assertEquals(Arrays.asList("close 1000", "login invalid true"), events);
    }
}
