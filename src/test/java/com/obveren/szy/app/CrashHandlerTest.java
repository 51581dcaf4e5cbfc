package com.obveren.szy.app;

import android.app.Activity;

import com.library.router.Router;
import com.obveren.szy.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void anUncaughtCrashShowsTheNoticeAndLeavesTheApp() throws Exception {
        AppRunner.signIn(AppRunner.PHONE);
        Router.build("activity://main").start();
        Activity main = AppRunner.start(AppRunner.awaitStarted());
        Router.build("activity://my_profile").start();
        Activity profile = AppRunner.start(AppRunner.awaitStarted());
        assertFalse(main.isFinishing());

        // What the JVM does with an exception nothing on the main thread catches.
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, new IllegalStateException("crash"));

        assertEquals("抱歉，应用即将关闭！", ShadowToast.getTextOfLatestToast());
        assertTrue(profile.isFinishing());
        assertTrue(main.isFinishing());
    }
}
