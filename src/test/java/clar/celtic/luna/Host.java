package clar.celtic.luna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part under Robolectric: hands each started intent to its service, answers
 * binds with the created service, stands in for the media device and serves the sample content.
 */
final class Host {
    /**
     * Holds one controller per class, created on first use by service(); reset binds these same
     * instances, so the bound service and the started service are the same object.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static HttpServer server;
    /**
     * Intents are compared by identity, so a given intent object is delivered at most once, while
     * a separate intent with the same contents is still delivered.
     */
    private static final Set<Intent> handed = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * reset does not clear this counter, so start ids keep growing across tests.
     */
    private static int startId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Call first in each test: drops what an earlier test left and sets up the device stand-ins. */
    static void reset() {
        // The server is stopped first so that its port is free for whichever test starts one next.
        stopServer();
        for (ServiceController<? extends Service> controller : services.values()) {
            try {
                controller.destroy();
            } catch (RuntimeException ignored) {
                // the service belonged to an earlier test's application
            }
        }
        services.clear();
        handed.clear();
        // Clearing the static caches field drops any cache that an earlier test registered, such
        // as the one in AudioServiceTest.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null); // drops earlier receivers
        // Both playlist managers keep their playlist in static state, which would otherwise carry
        // over into the next test.
        Audio53575_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1628270855_edd90a1716_PlaylistManager.setCurrentPlaylist(null);
        // Every data source reports a duration of 5000 ms and no preparation delay, which is why
        // the tests advance the clock in 5000 ms steps.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The player is bound with several intents; the cache with new Intent(context, AudioCacheService.class).
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class),
                service(AudioService.class).onBind(new Intent(app(), AudioService.class)));
        Intent cache = new Intent(app(), AudioCacheService.class);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
        shadowOf(app()).clearStartedServices(); // the earlier services' stops, e.g. a cache saver
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        // computeIfAbsent creates the service and runs its onCreate once per class; later calls
        // return that same instance.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    /** Hands every started intent to its service, until none is left. */
    @SuppressWarnings("unchecked")
    static void pump() {
        // Idling first runs work that was queued before any intents are taken.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Intents that a service starts while handling another are recorded too, so the loop ends
        // only when nothing is left.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Robolectric records binds among the started intents: the app binds the player with
                // START (or a play intent it has just started) and the cache with no action.
                if (!handed.add(intent) || "clar.celtic.luna.audio.action.START".equals(intent.getAction())
                        || intent.getAction() == null && type == AudioCacheService.class) continue;
                // This call ensures a controller exists before the get below casts it.
                service(type);
                ((ServiceController<Service>) services.get(type)).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                // A component whose class cannot be found means the test was set up wrongly, so
                // the error is rethrown rather than skipped.
                throw new IllegalStateException(e);
            }
            // Work posted by onStartCommand runs before the next intent is handed over.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static boolean await(BooleanSupplier condition, long millis) {
        // The deadline uses the wall clock, not the looper clock, because the waits here are for
        // real background threads.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            // The condition is checked before the deadline, so a condition that turns true on the
            // last round still counts, and pump always runs at least once.
            if (System.currentTimeMillis() > end) return false;
            try {
                // A real 10 ms sleep gives background threads time to make progress between pumps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait is reported as a timeout.
                return false;
            }
        }
    }

    /** Collects the local broadcasts of these actions from now on. */
    static List<Intent> broadcasts(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent with no categories still matches this filter, and adding DEFAULT lets
        // broadcasts that carry that category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list fills as broadcasts arrive, so callers keep this reference and read it as it
        // grows.
        return received;
    }

    /** The sample content host of the track arrays: stubs/server on 127.0.0.1:8642. */
    static void serveSampleContent() throws Exception {
        // While another run holds the port, binding is retried every 200 ms for up to 60 s.
        for (long end = System.currentTimeMillis() + 60000; server == null; Thread.sleep(200)) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e; // another test run holds the port
            }
        }
        server.createContext("/", exchange -> {
            // Request paths map to files under stubs/server, relative to the working directory.
            File file = new File("stubs/server", exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            String type = file.getName().endsWith(".html") ? "text/html" : "audio/mpeg";
            exchange.getResponseHeaders().add("Content-Type", type);
            // A length of -1 means no body: a missing file gets 404, and an empty existing file
            // gets 200 with no body.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    static void stopServer() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Starts the activity that the intent names (null: the manifest's launcher intent). */
    @SuppressWarnings("unchecked")
    static ActivityController<Audio53575> launch(Intent intent) throws Exception {
        // A null intent is replaced by the launcher intent for the app's own package.
        if (intent == null) intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The cast assumes the named activity is Audio53575 or a subclass of it.
        Class<Audio53575> type = (Class<Audio53575>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Audio53575> controller = Robolectric.buildActivity(type, intent).setup();
        // Services started while the activity is being created are delivered before the controller
        // is returned.
        pump();
        return controller;
    }
}
