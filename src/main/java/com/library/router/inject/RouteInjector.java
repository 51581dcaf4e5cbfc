/*
 * Router.init hands its one static table here. Putting a key twice leaves the later class.
 */
package com.library.router.inject;

import android.app.Activity;

import java.util.Map;

/**
 * Fills the route table: each route key maps to the activity class it opens.
 */
public interface RouteInjector {

    void inject(Map<String, Class<? extends Activity>> injectTarget);
}
