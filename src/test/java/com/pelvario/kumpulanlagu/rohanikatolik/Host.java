/*
 * Stands in for the Android system in Robolectric tests. open registers AudioService's binder and
 * then builds the activity; service keeps one instance per service class; pump idles the main
 * looper and hands each started-service intent to its service until no intent is left. runUntil
 * repeats pump until a condition holds. Every entry point goes through shadowApp first, so
 * services cached for an earlier application are dropped before any lookup.
 */
package com.pelvario.kumpulanlagu.rohanikatolik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part under Robolectric, and nothing more: it delivers started service intents to their
 * services, connects AudioService's binder and idles the main looper.
 */
final class Host {
    /**
     * The application the cached services belong to; compared by identity to notice a new test's
     * application.
     */
    private static Application app;
    /**
     * Keyed by class name, so each service class has at most one instance at a time.
     */
    private static final Map<String, Service> services = new HashMap<>();

    private Host() {
    }

    /**
     * Robolectric gives each test a fresh application; without this reset a test would reuse
     * services created for an earlier one.
     */
    private static ShadowApplication shadowApp() {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            services.clear();
        }
        return shadowOf(app);
    }

    /** The one running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        // Called only for its side effect of dropping a stale cache.
        shadowApp();
        Service service = services.get(cls.getName());
        if (service == null) {
            // create() runs onCreate only; onStartCommand arrives later through pump.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return (T) service;
    }

    /** Starts an activity as the system would, with AudioService ready to be bound. */
    static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        AudioService audio = service(AudioService.class);
        // The binder is registered before setup() drives the activity's lifecycle, so a bind to
        // AudioService made during it receives this cached instance's binder.
        shadowApp().setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        // Delivers any service intents the activity started while being set up.
        pump();
        return controller;
    }

    /** Hands every started intent to its service and runs what the main looper has queued. */
    static void pump() {
        ShadowApplication shadow = shadowApp();
        Intent intent;
        // Start ids count up from 1 within one pump call.
        int id = 0;
        do {
            // Runs queued posts first, since they may start services.
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadow.getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                try {
                    // The service is created on first use; a started intent always gets the shared
                    // instance.
                    service(Class.forName(name).asSubclass(Service.class)).onStartCommand(intent, 0, ++id);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // onStartCommand may post work that starts more services, so the outer loop repeats
            // while an intent is still queued.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadow.peekNextStartedService() != null);
    }

    /** Pumps until done says so; fails after timeoutMillis. */
    static void runUntil(BooleanSupplier done, long timeoutMillis) {
        // Uses wall-clock time and real sleeps, so work on other threads can progress between
        // pumps.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            // The condition is checked before the deadline, so a condition that holds at the last
            // pump still passes.
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
