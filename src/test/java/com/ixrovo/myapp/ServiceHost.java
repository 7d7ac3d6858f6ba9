package com.ixrovo.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out: services that the app starts or binds run as real
 * instances. startService intents reach onStartCommand of one live instance per class (created on
 * demand, destroyed once it stops itself); bindService gets the binder of the service that
 * {@link #bindable} created. Shared by the tests and the README's start.
 */
public final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private Class<?> bound;
    private int startId;

    /** A host is one process: the support library's one LocalBroadcastManager starts empty. */
    public ServiceHost() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Creates the service now and hands its binder to every later bindService. */
    public <T extends Service> T bindable(Class<T> type) {
        T service = service(type);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        bound = type;
        return service;
    }

    /** The live instance of a service class, created if none runs. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<T> controller = (ServiceController<T>) running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return controller.get();
    }

    /**
     * Delivers every started intent, and those that their handling starts, until none is left and
     * the services' worker threads and the main looper are idle.
     */
    public void deliver() {
        for (int round = 0; round < 1000; round++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                if (!stopStopped()) return;
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>)
                        Class.forName(intent.getComponent().getClassName());
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("services keep starting each other");
    }

    /** Delivers and idles until the condition holds, for work on threads of their own. */
    public void deliverUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        deliver();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition never held");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            deliver();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (ServiceController<? extends Service> controller : running.values()) {
            if (controller.get() instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys the services that were stopped or stopped themselves, as the system would; true if any was. */
    private boolean stopStopped() {
        boolean any = false;
        for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) {
            for (Class<?> type : running.keySet().toArray(new Class<?>[0])) {
                if (type.getName().equals(stop.getComponent().getClassName()) && type != bound) {
                    running.remove(type).destroy();
                    any = true;
                }
            }
        }
        for (Class<?> type : running.keySet().toArray(new Class<?>[0])) {
            ServiceController<? extends Service> controller = running.get(type);
            if (type != bound && shadowOf(controller.get()).isStoppedBySelf()) {
                running.remove(type).destroy();
                any = true;
            }
        }
        return any;
    }
}
