package com.fenroria.mp3dangdutreggaeoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app's services under Robolectric, which records startService and
 * bindService but runs no service: it builds each service once, registers the binder of each bound
 * service for bindService, hands every started intent to onStartCommand, idles the main looper and the
 * worker loopers until nothing is left, and destroys an unbound service that stopped itself.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;
    private static ServiceHost current;

    /** The given services are created now and answer bindService with their own binder. */
    ServiceHost(Class<?>... boundServices) {
        if (current != null) {
            current.shutdown();
        }
        current = this;
        for (Class<?> cls : boundServices) {
            Service service = (Service) service(cls);
            ComponentName component = new ComponentName(app, cls);
            IBinder binder = service.onBind(new Intent(app, cls));
            // Robolectric keeps one default binder and others by intent: the first bound service
            // answers every bind the others' plain intents don't match.
            if (bound.isEmpty()) {
                shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
            }
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), component, binder);
            bound.add(cls);
        }
    }

    /** The running instance of the service class, created when there is none. */
    @SuppressWarnings("unchecked")
    <T> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Runs started intents and loopers until nothing is left to do. */
    void run() {
        for (int round = 0; round < 10000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // An unbound service that stopped itself after its last intent is destroyed before its
            // worker takes any intent still queued, as the system does.
            boolean busy = destroyStopped();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                try {
                    Class<?> cls = Class.forName(intent.getComponent().getClassName());
                    // Robolectric records each bindService as a started service too; the app binds
                    // with no action or with the START action, which a real system never hands to
                    // onStartCommand.
                    String action = intent.getAction();
                    if (bound.contains(cls) && (action == null || action.endsWith(".action.START"))) {
                        continue;
                    }
                    Service service = (Service) service(cls);
                    ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
                    ReflectionHelpers.setField(shadowOf(service), "stopSelfId", 0);
                    lastStartIds.put(cls, ++startId);
                    service.onStartCommand(intent, 0, startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                continue;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
        throw new AssertionError("services still busy");
    }

    private boolean destroyStopped() {
        for (Map.Entry<Class<?>, Service> entry : services.entrySet()) {
            ShadowService shadow = shadowOf(entry.getValue());
            Integer last = lastStartIds.get(entry.getKey());
            if (!bound.contains(entry.getKey()) && shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() == 0 || last == null || shadow.getStopSelfId() == last)) {
                entry.getValue().onDestroy();
                services.remove(entry.getKey());
                // The worker finishes the intent it is handling before the host goes on.
                if (entry.getValue() instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(entry.getValue(), "mServiceLooper");
                    try {
                        worker.getThread().join(10000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** Ends every service, as when the process goes away; a new host ends the previous one's. */
    void shutdown() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        if (current == this) {
            current = null;
        }
    }

    /** Runs until the condition holds, waiting for work on other threads (AsyncTasks, servers). */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }
}
