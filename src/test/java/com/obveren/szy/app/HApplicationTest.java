/*
 * Covers application start-up and its update check. The start-up test polls until the push device
 * id reaches the preferences, then checks that it equals the push service's id. It also checks
 * that a CrashHandler is the default uncaught handler, that the disk cache was opened with a
 * journal, and that the route table resolves to MainActivity. The update tests call checkUpdate
 * against different server base URLs and wait for the toast that results.
 */
package com.obveren.szy.app;

import android.content.Intent;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.push.CloudPushService;
import com.jakewharton.disklrucache.DiskLruCache;
import com.library.crash.CrashHandler;
import com.library.router.Router;
import com.obveren.stub.server.StubServer;
import com.obveren.szy.AppRunner;
import com.obveren.szy.cache.DiskCache;
import com.obveren.szy.module.main.MainActivity;
import com.obveren.szy.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HApplicationTest {

    private static HApplication app() {
        return (HApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Reads a private field by reflection. A null owner reads a static field, which is how the
     * DiskCache instance itself is fetched. If a field is renamed, getDeclaredField throws and
     * this test fails.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void startSetsUpCrashRoutesPushAndCache() throws Exception {
        // The device id lands in the preferences some time after start-up, so it is polled for
        // rather than read once.
        AppRunner.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PrefsHelper.getInstance().getString("device_id", null) != null;
            }
        });
        String deviceId = AlibabaSDK.getService(CloudPushService.class).getDeviceId();
        assertNotNull(deviceId);
        assertEquals(deviceId, PrefsHelper.getInstance().getString("device_id", null));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // The cache opens once per process (the JVM here), in the external storage of the first start.
        DiskLruCache cache = (DiskLruCache) field(field(null, DiskCache.class, "instance"), DiskCache.class, "cache");
        assertTrue(cache.getDirectory().getPath().endsWith("Example-driver/cache/CACHE"));
        // The journal file must exist, which shows the cache was actually opened in that
        // directory.
        assertTrue(new File(cache.getDirectory(), "journal").isFile());

        Router.build("activity://main").start();
        // The intent the router produced is what started, which proves the routes were registered
        // during start-up.
        Intent started = AppRunner.awaitStarted();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void checkUpdateOffersTheServersNewerVersion() throws Exception {
        app().checkUpdate(AppRunner.server().baseUrl());
        assertTrue(AppRunner.toastShows("为了更好地使用，建议更新APP"));
    }

    @Test
    public void checkUpdateReportsNoUpdateWhenTheInstalledVersionIsNewest() throws Exception {
        // The server is changed to answer versionCode 1 instead of 2, and the test expects the
        // installed build to count as newest against it.
        StubServer server = AppRunner.serverWith("\"versionCode\": 2,", "\"versionCode\": 1,");
        try {
            app().checkUpdate(server.baseUrl());
            assertTrue(AppRunner.toastShows("当前已是最新版本"));
        } finally {
            // The server is stopped in finally so that a failed assert does not leave it running
            // for later tests in the same JVM.
            server.stop();
        }
    }

    @Test
    public void checkUpdateFailsOnAnAnswerThatIsNotStatus200() throws Exception {
        // The stand-in answers an unknown path with status 404, which the parser turns into no info.
        app().checkUpdate(AppRunner.server().baseUrl() + "/none");
        // The -2 in the expected toast is the code checkUpdate reports for that no-info case.
        assertTrue(AppRunner.toastShows("更新失败：code:-2"));
    }
}
