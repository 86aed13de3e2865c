/*
 * Constructing a host resets the app's static singletons, makes every MediaPlayer source report 60
 * s, and answers bind requests for the two bindable services. Each service class gets a single
 * controller in services, created on first use. idle feeds queued startService intents to those
 * controllers and then drains the main looper. settle also runs each IntentService's worker looper
 * until no start or post remains. await repeats idle in real time for work on other threads.
 * Robolectric only queues starts and posts, so a test must call one of these after acting before
 * it checks any result.
 */
package com.velsafen.ro9ya_char3iya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: it binds the app's services when the app binds them,
 * delivers every startService of the app to one running instance of the service, and runs the
 * main looper while background work finishes.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Because the controller is reused, every start and bind of a class reaches the same service
     * instance.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * One counter for all services, so each delivered command gets a distinct id: 1, 2, 3 and so
     * on.
     */
    private int startId;

    AppHost() {
        // The app's singletons outlive a test in Robolectric's class loader: each test starts
        // with fresh ones, as a new process would.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio54462_PlaylistManager.setCurrentPlaylist(null);
        // MediaInfo gives a duration of 60000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        bindable(AudioService.class);
        bindable(AudioCacheService.class);
    }

    private void bindable(Class<? extends Service> type) {
        Service service = service(type);
        // The registered intent must match the app's bind intent in action and component; a bind
        // with any other intent gets no answer with this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(type == AudioService.class ? "com.velsafen.ro9ya_char3iya.audio.action.START" : AudioCacheService.ACTION_START, null, app, type),
                new ComponentName(app, type), service.onBind(null));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        // create() runs onCreate once, on the first request for the class.
        return (S) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<S>) t).create()).get();
    }

    ActivityController<Audio54462> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the screen through create, start and resume; the idle after it delivers any
        // services the screen started.
        ActivityController<Audio54462> controller = Robolectric.buildActivity(Audio54462.class, launcher).setup();
        idle();
        return controller;
    }

    /** Delivers the started services and runs the main looper until nothing is left to run. */
    void idle() {
        // getNextStartedService removes each intent it returns, so starts issued while earlier
        // ones run are picked up by the same loop.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                // A start whose component names no loadable class fails the test.
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                services.get(type).withIntent(started).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // The main looper runs after the services, so work posted by onStartCommand also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the app until the services' worker threads and the main looper have nothing left, so
     * that no work of one test reaches the next one's app.
     */
    void settle() {
        do {
            idle();
            for (ServiceController<? extends Service> started : services.values()) {
                if (started.get() instanceof IntentService) {
                    // The worker looper is a private IntentService field; idling it runs the
                    // intents already handed to onHandleIntent.
                    shadowOf((Looper) ReflectionHelpers.getField(started.get(), "mServiceLooper")).idle();
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null);
    }

    /** Opens the row's context menu as a long press does and picks the item of the group. */
    boolean selectRowMenu(Audio54462 screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the menu just as the screen does for that row.
        screen.onCreateItemContextMenu(menu, position);
        for (int k = 0; k < menu.size(); ++k) {
            // The first item in the group is chosen; others in the same group are ignored.
            if (menu.getItem(k).getGroupId() == group) {
                boolean handled = screen.onContextItemSelected(menu.getItem(k));
                idle();
                return handled;
            }
        }
        throw new AssertionError("row " + position + " offers no item of group " + group);
    }

    /**
     * Runs the app until the condition holds, for ten seconds at most, then delivers what a
     * background thread posted before it made the condition true.
     */
    void await(BooleanSupplier condition) {
        // The deadline uses wall-clock time because the work being waited on runs on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                // This second idle delivers what was posted between the first idle and the check.
                idle();
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Sleeps 10 ms between rounds to let other threads make progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
