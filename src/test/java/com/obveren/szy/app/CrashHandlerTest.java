/*
 * Checks that a crash, whether handed straight to the main thread's uncaught-exception handler or
 * escaping from a worker thread, shows the closing toast and finishes every open activity. Both
 * tests share one helper. It signs in, opens two screens, runs the crash, and then drains the main
 * looper, so any work the handler posts there has run before the asserts read the toast and the
 * finishing flags.
 */
package com.obveren.szy.app;

import android.app.Activity;
import android.os.Looper;

import com.library.router.Router;
import com.obveren.szy.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /** Opens main and my profile, lets the crash happen, then checks the notice and that both close. */
    private static void crashShowsTheNoticeAndLeavesTheApp(Runnable crash) throws Exception {
        AppRunner.signIn(AppRunner.PHONE);
        Activity main = AppRunner.open(Router.build("activity://main"));
        Activity profile = AppRunner.open(Router.build("activity://my_profile"));
        // This precondition keeps the later finishing asserts from passing only because main was
        // already closing before the crash.
        assertFalse(main.isFinishing());

        crash.run();
        // The handler may be running on another thread, so its toast and finish calls reach the UI
        // through the main looper. Without this drain the asserts would read the state from before
        // the crash.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("抱歉，应用即将关闭！", ShadowToast.getTextOfLatestToast());
        // Both the top screen and the one beneath it must be finishing, so the handler has to
        // close the whole stack and not only the visible activity.
        assertTrue(profile.isFinishing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void anUncaughtCrashShowsTheNoticeAndLeavesTheApp() throws Exception {
        crashShowsTheNoticeAndLeavesTheApp(new Runnable() {
            @Override
            public void run() {
                // What the JVM does with an exception nothing on the main thread catches.
                Thread thread = Thread.currentThread();
                thread.getUncaughtExceptionHandler().uncaughtException(thread, new IllegalStateException("crash"));
            }
        });
    }

    @Test
    public void aCrashOnAWorkerThreadShowsTheNoticeAndLeavesTheApp() throws Exception {
        crashShowsTheNoticeAndLeavesTheApp(new Runnable() {
            @Override
            public void run() {
                // The worker has no handler of its own, so its exception goes to the default
                // handler. The join makes the helper's asserts wait until that has happened.
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        throw new IllegalStateException("crash");
                    }
                });
                worker.start();
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    // Runnable.run cannot throw checked exceptions, so an interrupt during the
                    // join is rethrown unchecked and fails the test.
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
