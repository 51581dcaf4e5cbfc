/*
 * Starts the app from its launcher intent and follows where the splash goes next. With the shared
 * server it reaches login; with a stored token it reaches main. Offline or when the server refuses
 * the app, it toasts and closes. On back it closes and no delayed init runs afterwards. The
 * refusal test points the splash at a second server through the szy.appmanager system property and
 * restores the old value in finally.
 */
package com.obveren.szy.module.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import android.view.KeyEvent;

import com.obveren.stub.server.StubServer;
import com.obveren.szy.AppRunner;
import com.obveren.szy.module.authentication.LoginActivity;
import com.obveren.szy.module.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        // Only the side effect matters here: the shared server is running before any splash
        // starts.
        AppRunner.server();
    }

    /**
     * Going through the package manager checks that SplashActivity is really the activity declared
     * as launcher, which the first test asserts.
     */
    private static Intent launcherIntent() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void launcherReachesLoginThroughTheServer() throws Exception {
        Activity splash = AppRunner.start(launcherIntent());
        assertTrue(splash instanceof SplashActivity);

        Intent next = AppRunner.awaitStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutNetworkTheSplashToastsAndCloses() throws Exception {
        AppRunner.noNetwork();
        final Activity splash = AppRunner.start(launcherIntent());

        // Closing offline is polled rather than checked at once, because the splash's init runs
        // after a delay on the main looper.
        assertTrue(AppRunner.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        }));
        assertEquals("网络连接失败，请检查一下网络设置", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Polls the main looper until the splash is finishing. The caller asserts the result.
     */
    private static boolean finishes(final Activity splash) throws Exception {
        return AppRunner.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        });
    }

    @Test
    public void aStoredTokenOpensMain() throws Exception {
        AppRunner.signIn(AppRunner.PHONE);
        Activity splash = AppRunner.start(launcherIntent());

        assertEquals(MainActivity.class.getName(), AppRunner.awaitStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aServerRefusalShowsItsMessageAndCloses() throws Exception {
        // a stand-in that serves another app answers the init with 400
        StubServer other = AppRunner.serverWith("\"app\": \"szy\"", "\"app\": \"other\"");
        // The old value is kept so that finally can point later tests back at the shared server.
        String appManager = System.getProperty("szy.appmanager");
        System.setProperty("szy.appmanager", other.baseUrl());
        try {
            Activity splash = AppRunner.start(launcherIntent());
            assertTrue(finishes(splash));
            assertEquals("未知的应用", ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("szy.appmanager", appManager);
            other.stop();
        }
    }

    @Test
    public void backLeavesTheApp() throws Exception {
        Activity splash = AppRunner.start(launcherIntent());

        // onKeyDown reports the key as not handled, yet the splash still finishes.
        assertFalse(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(splash.isFinishing());

        // Past the init's delay nothing runs: offline, an init would show its network toast at once.
        AppRunner.noNetwork();
        // Two seconds of looper time pass here. Because the network is now off, any init that
        // still ran would leave a toast or start an activity, and the two asserts below catch
        // either.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
