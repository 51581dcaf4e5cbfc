/*
 * Exercises the splash's forced update dialog. setUp starts a second server whose data marks
 * szy-1.1.0.apk as must (1 instead of 0), points the splash at it through szy.appmanager, launches
 * the app, and waits until an alert dialog exists. Each test then presses one button. Update
 * downloads the file, starts an install view intent and goes on to login. A blocked download
 * starts only login. Exit closes the splash without starting anything. tearDown restores the
 * property and stops the server.
 */
package com.obveren.szy.module.launch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.obveren.stub.server.StubServer;
import com.obveren.szy.AppRunner;
import com.obveren.szy.module.authentication.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash's forced update: the server's newest version (1.1.0) is marked must. */
@RunWith(RobolectricTestRunner.class)
public class SplashUpdateTest {
    private StubServer server;
    private String appManager;
    private Activity splash;

    @Before
    public void setUp() throws Exception {
        // The shared server is started as well, so both servers are up before the splash runs.
        AppRunner.server();
        server = AppRunner.serverWith("\"must\": 0, \"file\": \"szy-1.1.0.apk\"", "\"must\": 1, \"file\": \"szy-1.1.0.apk\"");
        appManager = System.getProperty("szy.appmanager");
        System.setProperty("szy.appmanager", server.baseUrl());

        Context app = RuntimeEnvironment.getApplication();
        splash = AppRunner.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The dialog appears only after the init's answer arrives, so setUp waits for it and fails
        // there if it never shows.
        assertTrue(AppRunner.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }));
    }

    @After
    public void tearDown() {
        System.setProperty("szy.appmanager", appManager);
        server.stop();
    }

    /**
     * Presses a button of the newest dialog; which is one of the DialogInterface button constants.
     */
    private static void click(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
    }

    @Test
    public void updateDownloadsInstallsAndGoesOnToLogin() throws Exception {
        assertEquals("为正常使用，请更新系统", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);

        // Both start in one step on the main thread; the newest start comes out first.
        assertEquals(LoginActivity.class.getName(), AppRunner.awaitStarted().getComponent().getClassName());
        // awaitStarted has already taken the login intent, so the next intent left on the splash
        // is the install request.
        Intent install = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file the install intent points at is read back. Its first line must be the new
        // version, which shows the server's file was written to disk.
        String apk = new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(apk.startsWith("1.1.0\n"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aFailedDownloadInstallsNothingAndGoesOnToLogin() throws Exception {
        // The download cannot be written where it belongs: a directory holds its place.
        assertTrue(new File(splash.getExternalFilesDir(null), "update_2.apk").mkdirs());
        click(DialogInterface.BUTTON_POSITIVE);

        assertEquals(LoginActivity.class.getName(), AppRunner.awaitStarted().getComponent().getClassName());
        // Once login has been taken, no intent remains, so nothing was handed to the installer.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void exitClosesTheSplash() throws Exception {
        assertFalse(splash.isFinishing());
        click(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(AppRunner.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        }));
        // Exit neither installs nor moves on to login.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
