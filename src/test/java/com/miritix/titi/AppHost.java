package com.miritix.titi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric: bindService reaches the one
 * AudioService and AudioCacheService, and every intent the app starts is handed to its service
 * (an IntentService handles it on its worker thread, which is waited for).
 */
final class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    AppHost() {
        bind(AudioCacheService.class, (String) null);
        bind(AudioService.class, null, "com.miritix.titi.audio.action.START", AudioService.ACTION_PLAY);
    }

    /** Lets bindService reach the service for each form of intent the app binds it with. */
    private void bind(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), service.onBind(intent));
        }
    }

    /** The running instance of a bound service, created on first use. */
    <T extends Service> T service(Class<T> type) {
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return type.cast(service);
    }

    /**
     * Hands every started intent to its service until none is left. Robolectric lists the
     * intents of bindService among them: those, without an action, go to no onStartCommand.
     */
    void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = running.get(type);
            if (service != null && intent.getAction() == null) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
            }
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                long end = System.currentTimeMillis() + 20000;
                while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
                service.onDestroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
