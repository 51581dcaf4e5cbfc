/*
 * Drives the login screen through its two fields and button against the test server. Its base URL
 * is stored under "host" before the screen opens. A correct entry stores a token, starts
 * MainActivity and finishes the screen. A wrong password shows the server's message and stores no
 * token. With no network the screen toasts and never shows the loading dialog.
 */
package com.obveren.szy.module.authentication;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.library.router.Router;
import com.obveren.szy.AppRunner;
import com.obveren.szy.R;
import com.obveren.szy.module.main.MainActivity;
import com.obveren.szy.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Activity login;

    @Before
    public void setUp() throws Exception {
        // The URL is stored before the screen opens so that the request goes to this server.
        PrefsHelper.getInstance().putString("host", AppRunner.server().baseUrl());
        login = AppRunner.open(Router.build("activity://login"));
    }

    /**
     * Fills both fields before clicking, because the click handler reads whatever text the fields
     * hold at that moment.
     */
    private void submit(String phone, String password) {
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void signingInStoresTheTokenAndOpensMain() throws Exception {
        submit(AppRunner.PHONE, AppRunner.PASSWORD);

        Intent next = AppRunner.awaitStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The token's value comes from the server, so the test only checks that something
        // non-empty was stored.
        assertFalse(PrefsHelper.getInstance().getString("login_token", "").isEmpty());
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongEntryShowsTheServersMessage() throws Exception {
        submit(AppRunner.PHONE, "000000");
        assertTrue(AppRunner.toastShows("手机号或密码错误"));

        assertFalse(login.isFinishing());
        // Reading with an empty default means both a missing token and an empty one pass, and
        // anything the server sent would fail.
        assertEquals("", PrefsHelper.getInstance().getString("login_token", ""));
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        AppRunner.noNetwork();
        submit(AppRunner.PHONE, AppRunner.PASSWORD);

        assertEquals("网络连接失败，请检查一下网络设置", ShadowToast.getTextOfLatestToast());
        // the loading dialog shows only when the request goes out
        assertNull(ShadowDialog.getLatestDialog());
    }
}
