/*
 * Robolectric tests of how a Router-built PageRequest becomes an activity launch: which context
 * starts it, which flags and extras the intent carries, and where the result goes. Each test
 * builds the same my_profile request with two extras and picks a caller through one of the for…
 * methods. It then starts the request and reads the intent back from the shadow of the app or the
 * host. The two caller fragments record the request code they receive, so the result tests can
 * check the code survives the trip through the host activity.
 */
package com.library.page.request;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.library.router.Router;
import com.obveren.szy.module.personal.MyProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageRequestTest {

    /** A caller page that keeps the request code of the result it gets back. */
    public static class SupportCaller extends Fragment {
        /**
         * -1 means no result has arrived yet.
         */
        int requestCode = -1;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
        }
    }

    public static class AppCaller extends android.app.Fragment {
        int requestCode = -1;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
        }
    }

    private static PageRequest profile() {
        // The route and extras every test shares; assertProfileWithExtras checks these same
        // values.
        return Router.build("activity://my_profile").putString("order_id", "1001").putInt("order_status", 6);
    }

    private static void assertProfileWithExtras(Intent intent) {
        assertEquals(MyProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1001", intent.getStringExtra("order_id"));
        assertEquals(6, intent.getIntExtra("order_status", 0));
    }

    /** Returns the result to the caller's activity, as Android does when the page finishes. */
    private static void returnResult(Activity host) {
        // Takes the start the request made on the host and checks its target and extras before
        // answering it.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertProfileWithExtras(started.intent);
        // receiveResult matches the started intent to its recorded request code, so the host's own
        // dispatch decides which fragment receives the result.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void plainStartOpensTheRouteInANewTaskFromTheAppContext() {
        // No caller is chosen, so the request starts from the application context.
        profile().start();

        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertProfileWithExtras(intent);
        // The mask checks only the new-task bit, which a start from the application context needs;
        // other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void unknownRouteOpensNothing() {
        Router.build("activity://nowhere").putString("order_id", "1001").start();

        // An unmatched route starts nothing and does not throw.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void forActivityStartsFromTheActivity() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        profile().forActivity(host).start();

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertProfileWithExtras(intent);
        // Started from an activity, the new-task bit is absent.
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void forActivityWithAnimGivesTheHostItsTransition() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        profile().forActivityWithAnim(host, android.R.anim.fade_in, android.R.anim.fade_out).start();

        assertProfileWithExtras(shadowOf(host).getNextStartedActivity());
        // The animations are recorded on the host as its pending transition.
        assertEquals(android.R.anim.fade_in, shadowOf(host).getPendingTransitionEnterAnimationResourceId());
        assertEquals(android.R.anim.fade_out, shadowOf(host).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void forActivityResultStartsWithTheRequestCode() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        profile().forActivityResult(host, 7).start();

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertProfileWithExtras(started.intent);
        // 7 comes back unchanged because the activity starts the page itself.
        assertEquals(7, started.requestCode);
    }

    @Test
    public void forFragmentBringsTheResultBackToTheSupportFragment() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SupportCaller caller = new SupportCaller();
        // commitNow attaches the caller at once, so it has a host before the request is started
        // from it.
        host.getSupportFragmentManager().beginTransaction().add(caller, "caller").commitNow();

        profile().forFragment(caller, 8).start();

        returnResult(host);
        // Whatever code the host sees, the support fragment must still get 8.
        assertEquals(8, caller.requestCode);
    }

    @Test
    public void forAppFragmentBringsTheResultBackToThePlatformFragment() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppCaller caller = new AppCaller();
        host.getFragmentManager().beginTransaction().add(caller, "caller").commitNow();

        profile().forAppFragment(caller, 9).start();

        returnResult(host);
        // The same check for a platform android.app.Fragment, whose result also passes through the
        // host activity.
        assertEquals(9, caller.requestCode);
    }
}
