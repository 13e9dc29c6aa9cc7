/*
 * Keeps one running instance per service class in running and hands them out by class. The
 * constructor registers the bound services first, so bindService works before any screen exists.
 * open drives the launcher's list to build a screen. runStartedServices then drains Robolectric's
 * queue of started intents, creating services as needed, and destroyStopped ends the services that
 * stopped themselves. destroy ends everything. A single startId counter rises across all services,
 * and lastStartIds remembers each kept service's newest id.
 */
package com.miritix.titi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric: bindService reaches the one
 * AudioService and AudioCacheService, and every intent the app starts is handed to its service
 * (an IntentService handles it on its worker thread, which is waited for; another started
 * service gets each intent until it has stopped itself).
 */
final class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Holds the start id last given to each started service that is kept running. It is compared
     * with the id that service passes to stopSelf.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter shared by all services, so ids rise across the whole run. The first intent
     * delivered gets 1 because of the pre-increment below.
     */
    private int startId;

    AppHost() {
        // The cast to String passes a single null action rather than a null array, so one binding
        // intent with no action is registered.
        bind(AudioCacheService.class, (String) null);
        // Each form of binding intent is registered separately, because Robolectric matches
        // bindService by the intent it is given.
        bind(AudioService.class, null, "com.miritix.titi.audio.action.START", AudioService.ACTION_PLAY);
    }

    /** Lets bindService reach the service for each form of intent the app binds it with. */
    private void bind(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            // onBind runs here once per intent form, and its binder is stored. Every later
            // bindService with that intent gets this same binder, bound to the one instance.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), service.onBind(intent));
        }
    }

    private static boolean bound(Class<?> type) {
        return type == AudioService.class || type == AudioCacheService.class;
    }

    /** The running instance of a bound service, created on first use. */
    <T extends Service> T service(Class<T> type) {
        Service service = running.get(type);
        if (service == null) {
            // create() runs onCreate once per class, because the instance is then cached in
            // running.
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return type.cast(service);
    }

    /** Taps the launcher's entry, opens the screen it starts as Android would and runs the services it starts. */
    ActivityController<? extends Activity> open(int entry) throws Exception {
        // setup() takes the launcher through create, start and resume. The first child of its
        // content view is clicked as a list, with entry used as both the position and the id.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0))
                .performItemClick(null, entry, entry);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The screen is built from the exact intent the launcher started, so that intent's extras
        // reach the screen's onCreate.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        runStartedServices();
        return screen;
    }

    /**
     * Hands every started intent to its service until none is left. Robolectric lists the
     * intents of bindService among them: those, without an action, go to no onStartCommand.
     */
    void runStartedServices() throws Exception {
        while (true) {
            // The main looper is idled first, so that work posted there can start or stop services
            // before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            destroyStopped();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (bound(type) && intent.getAction() == null) {
                continue;
            }
            Service service = running.get(type);
            if (service == null) {
                // IntentServices are never stored in running, so each started intent they receive
                // goes to a freshly created instance.
                service = Robolectric.buildService(type, intent).create().get();
            }
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // Waits up to 20 s of real time for the worker thread to call stopSelf. The main
                // looper is idled every 10 ms so that its posts run meanwhile. The service is
                // destroyed whether or not the wait ended in time.
                long end = System.currentTimeMillis() + 20000;
                while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
                service.onDestroy();
            } else {
                // Storing the instance makes later intents reach it, and onCreate is not run
                // again.
                running.put(type, service);
                lastStartIds.put(type, startId);
            }
        }
    }

    /** Ends each started service that has stopped itself: stopSelf() or stopSelf(its last startId). */
    private void destroyStopped() {
        for (Iterator<Map.Entry<Class<?>, Service>> i = running.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<Class<?>, Service> entry = i.next();
            ShadowService shadow = shadowOf(entry.getValue());
            int stopId = shadow.getStopSelfId();
            if (!bound(entry.getKey()) && shadow.isStoppedBySelf()
                    && (stopId == 0 || stopId == lastStartIds.get(entry.getKey()))) {
                entry.getValue().onDestroy();
                i.remove();
            }
        }
    }

    /** Ends every hosted service, as when the app's process ends. */
    void destroy() {
        // Calls onDestroy on every instance in running, the bound services included.
        for (Service service : running.values()) {
            service.onDestroy();
        }
        running.clear();
    }
}
