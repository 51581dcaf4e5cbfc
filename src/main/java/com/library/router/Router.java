/*
 * Holds the static route table and the application context, both set once by init at start. build
 * wraps a key in a PageRequest sourced from that context, and findTarget resolves a key to its
 * activity class.
 */
package com.library.router;

import android.app.Activity;
import android.content.Context;

import com.library.page.request.PageRequest;
import com.library.page.source.RequestSource;
import com.library.router.inject.RouteInjector;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the route table set up at start and builds page requests for route keys such as
 * "activity://main".
 */
public class Router {

    private static Context appContext;

    private static final Map<String, Class<? extends Activity>> routes = new HashMap<>();

    /**
     * Keeps the application context and lets the injector fill the route table.
     */
    public static void init(Context context, RouteInjector injector) {
        // Stored as the application context, so the static field never holds an activity. Calling
        // build before init hands RequestSource a null context.
        appContext = context.getApplicationContext();
        injector.inject(routes);
    }

    /**
     * A request for the page registered under the given key, started from the app context unless a
     * caller is named on it.
     */
    public static PageRequest build(String to) {
        return new PageRequest(new RequestSource(appContext), to);
    }

    /**
     * The activity class registered under the key, or null for an unknown route.
     */
    public static Class<? extends Activity> findTarget(String to) {
        return routes.get(to);
    }
}
