/*
 * Launches MainActivity under Robolectric and prints the root view's JS module name, the
 * instance's bundle source URL, the registered native module names and the view manager names; it
 * asserts nothing. The context read here is the instance's current React context after start.
 */
package com.seldedex;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric, as Android would, and prints what came up.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = AppHost.start().get();
        ReactInstanceManager instance = AppHost.instance(activity);
        ReactContext context = instance.getCurrentReactContext();
        System.out.println("App started: " + AppHost.rootView(activity).getJSModuleName());
        System.out.println("Bundle: " + instance.getSourceUrl());
        System.out.println("Native modules: " + context.getNativeModules().keySet());
        StringBuilder managers = new StringBuilder();
        for (ViewManager manager : context.getViewManagers()) {
            // Puts ", " before every name but the first, so two managers print as "A, B".
            managers.append(managers.length() == 0 ? "" : ", ").append(manager.getName());
        }
        System.out.println("View managers: [" + managers + "]");
    }
}
