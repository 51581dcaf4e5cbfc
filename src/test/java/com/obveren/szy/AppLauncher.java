/*
 * Walks the app screen by screen. It takes the launcher intent, builds that activity, prints its
 * class and any title or tab texts it shows, signs in if it has a login button, and waits for the
 * next activity the app starts. The loop ends when no start is seen within the wait, so the output
 * lists every screen the app reaches on its own.
 */
package com.obveren.szy;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app from its launcher intent against the server stand-in and prints each
 * screen it reaches. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Calling server() first starts the stub server and sets its address property before the
        // first screen is built.
        System.out.println("server stand-in: " + AppRunner.server().baseUrl());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        while (intent != null) {
            Activity screen = AppRunner.start(intent);
            System.out.println("screen: " + screen.getClass().getSimpleName() + describe(screen));
            // Only the screen holding btn_login gets the phone and password filled in and the
            // button clicked.
            if (screen.findViewById(R.id.btn_login) != null) {
                System.out.println("signing in as " + AppRunner.PHONE);
                ((EditText) screen.findViewById(R.id.et_phone)).setText(AppRunner.PHONE);
                ((EditText) screen.findViewById(R.id.et_password)).setText(AppRunner.PASSWORD);
                screen.findViewById(R.id.btn_login).performClick();
            }
            // This is null when the wait passes with no start, which ends the loop.
            intent = AppRunner.awaitStarted();
        }
    }

    private static String describe(Activity screen) {
        StringBuilder text = new StringBuilder();
        int[] ids = {R.id.tv_title, R.id.tv_tab_my_mission, R.id.tv_tab_transport_record, R.id.tv_tab_personal};
        for (int id : ids) {
            TextView view = (TextView) screen.findViewById(id);
            // Views a screen lacks are skipped, so each screen prints only the texts it has.
            if (view != null) {
                text.append(" | ").append(view.getText());
            }
        }
        return text.toString();
    }
}
