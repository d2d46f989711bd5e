package com.fenridor.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The test device: starts the app's screen under Robolectric and plays Android's part for the
 * services it starts and binds (Robolectric records those and runs none). One instance per
 * service class, as Android keeps; a service that stopped itself is destroyed.
 */
final class Device {
    static final String FOLDER = "Audio573499/playlist_1013539_833090_573499";
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private final Map<Service, Integer> lastStartId = new LinkedHashMap<>();
    private int startId;
    ActivityController<Audio573499> controller;
    Audio573499 activity;

    // AsyncTasks run on real threads; counted so that run() can wait for them
    private static final ExecutorService tasks = Executors.newCachedThreadPool();
    private static final AtomicInteger runningTasks = new AtomicInteger();

    Device() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            tasks.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
        // The app's static state lives as long as the process: a new device starts without it
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        Audio573499_PlaylistManager.setCurrentPlaylist(null);
        // Every data source plays 3 s, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        bind(AudioService.class, "com.fenridor.songs.lasthits.audio.action.START",
                "com.fenridor.songs.lasthits.audio.action.PLAY");
        bind(AudioCacheService.class, "com.fenridor.songs.lasthits.AudioCache.action.START");
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);

        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }

        return (T) service;
    }

    private void bind(Class<? extends Service> cls, String... actions) {
        Service service = service(cls);
        ComponentName name = new ComponentName(app, cls);

        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, cls), name, service.onBind(null));
        }
    }

    /** Starts the launcher activity and lets everything it starts run. */
    Audio573499 start() {
        startUnloaded();
        run();
        return activity;
    }

    /** Starts the launcher activity and runs nothing it starts: its playlist is not loaded yet. */
    Audio573499 startUnloaded() {
        controller = Robolectric.buildActivity(Audio573499.class).setup();
        return activity = controller.get();
    }

    /** Writes the playlist file that the screen loads, saved `age` ms ago; the items in JSON, ' for ". */
    void playlist(long age, String items) throws IOException {
        String json = "{'timestamp':" + (System.currentTimeMillis() - age) + ",'id':'" + FOLDER + "','folder':'" + FOLDER
                + "','basePath':'" + FOLDER + "','className':'" + Audio573499.class.getName()
                + "','playMode':'SEQUENTIAL','repeatMode':'OFF','currentIndex':-1,'items':[" + items + "]}";
        try (FileOutputStream out = app.openFileOutput("Audio573499_playlist.json", 0)) {
            out.write(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The stored shuffle and repeat modes. */
    SharedPreferences modes() {
        return app.getSharedPreferences("com.fenridor.songs.lasthits.AudioActivity", 0);
    }

    /** Hands each local broadcast of these actions to the receiver. */
    void listen(Consumer<Intent> receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.accept(intent);
            }
        }, filter);
    }

    /** An HTTP peer on 127.0.0.1 answering every path with the handler; stop it after the test. */
    static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Picks the context menu item of that action group on that row (see Audio573499.onContextItemSelected). */
    void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /** Stops the screen and starts it again, as after leaving and coming back to the app. */
    void restart() {
        controller.pause().stop();
        run();
        controller.restart().resume();
        run();
    }

    /** Destroys the screen and builds it again from its saved state, as a rotation does. */
    Audio573499 rotate() {
        // A change of orientation: the screen handles no configuration change itself
        android.content.res.Configuration config =
                new android.content.res.Configuration(activity.getResources().getConfiguration());
        config.orientation = config.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                ? android.content.res.Configuration.ORIENTATION_PORTRAIT
                : android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        activity = controller.get();
        run();
        return activity;
    }

    /**
     * Runs every started service, their worker threads, AsyncTasks and the main looper until
     * nothing is left to do.
     */
    void run() {
        for (int round = 0; round < 200; round++) {
            idleMain();
            Intent intent = shadowOf(app).getNextStartedService();

            if (intent != null) {
                deliver(intent);
                continue;
            }

            if (!drainWorkers()) {
                return;
            }
        }
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(cls);
            startId++;
            lastStartId.put(service, startId);
            service.onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the services' worker loopers and the AsyncTasks; true when any had work. */
    private boolean drainWorkers() {
        boolean worked = false;

        for (Service service : new ArrayList<>(services.values())) {
            if (service instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                worked |= !shadowOf(looper).isIdle();
                shadowOf(looper).idle();
            }
        }

        long end = System.currentTimeMillis() + 10000;

        while (runningTasks.get() > 0 && System.currentTimeMillis() < end) {
            worked = true;
            sleep(5);
        }

        idleMain();
        worked |= destroyStopped();
        return worked || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    private boolean destroyStopped() {
        boolean destroyed = false;

        for (Service service : new ArrayList<>(services.values())) {
            ShadowService shadow = shadowOf(service);
            Integer last = lastStartId.get(service);

            if (service instanceof AudioService || service instanceof AudioCacheService
                    || !shadow.isStoppedBySelf() || last == null) {
                continue;
            }

            if (shadow.getStopSelfId() <= 0 || shadow.getStopSelfId() == last) {
                services.remove(service.getClass());
                lastStartId.remove(service);
                service.onDestroy();
                destroyed = true;
            }
        }

        return destroyed;
    }

    void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (media player progress, blinking) and runs the rest. */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The track list's row at that position. */
    TextView row(int position) {
        return (TextView) ((ViewGroup) this.<ViewGroup>view(R.id.recycler).getChildAt(0)).getChildAt(position);
    }

    /** The texts of the track list's rows, top to bottom. */
    List<String> rows() {
        List<String> texts = new ArrayList<>();
        ViewGroup recycler = view(R.id.recycler);
        collect(recycler, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int n = 0; n < group.getChildCount(); n++) {
                collect(group.getChildAt(n), texts);
            }
        }
    }

    /**
     * Android's managed dialogs: Robolectric's prepare a dialog only when it is created, and
     * neither dismiss one on removeDialog nor keep one over a rotation.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void removeDialog(int id);
        }
    }
}
