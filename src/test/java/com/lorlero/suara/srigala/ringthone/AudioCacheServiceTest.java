/*
 * Runs AudioCacheService end to end under Robolectric against a local HttpServer. setUp serves a
 * 20000-byte audio body, an HTML page and a slow stream, records the service's local broadcasts by
 * short name, and creates and binds one service instance. A test starts intents with
 * app.startService. runUntil then hands those intents to their services and idles the main looper
 * until the expected broadcast or state appears. The cases cover download with autoplay, a cache
 * hit, an HTML answer, cancelling, deleting, and reloading the saved index in a fresh instance.
 */
package com.lorlero.suara.srigala.ringthone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.lorlero.suara.srigala.ringthone.";
    /**
     * Filled in setUp with a byte pattern instead of zeros, so reading the file back checks its
     * content and not only its length.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>(); // AudioCache.broadcast.* received, in order
    /**
     * Keyed by class name, so every start of one service reaches the same controller, as on a
     * device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            // For example, i = 9 gives 279, stored as the byte 23.
            AUDIO[i] = (byte) (i * 31);
        }
        // Port 0 lets the system choose a free port; base is built from the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wolf.mp3", exchange -> respond(exchange, "audio/mpeg", AUDIO));
        server.createContext("/page", exchange -> respond(exchange, "text/html", "<html></html>".getBytes()));
        // 400 KB at this pace takes about 20 s, longer than runUntil's 10 s limit, so the download
        // is still running when it is cancelled.
        server.createContext("/slow.mp3", exchange -> { // 1 KB every 50 ms, until the client goes away
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 sends the body chunked, with no length known in advance.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 400; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // cancelled
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED",
                "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        // Broadcasts that carry the default category match only if the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the suffix: "…AudioCache.broadcast.DOWNLOADED" is stored as
                // "DOWNLOADED".
                broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }, filter);
        service = startCacheService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // A new AudioCacheService instance, created and bound; started intents for it go to it.
    @SuppressWarnings("unchecked")
    private AudioCacheService startCacheService() {
        // Registered under its class name, so runUntil passes started intents to this instance and
        // does not build a second one.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        // The service instance is reached through the binder's reference, the way the app's
        // screens get it.
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        return binder.serviceReference.get();
    }

    // Hands the intents the app starts to their services (one instance per service, as Android does)
    // and runs the main looper until done, for at most 10 s.
    private void runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        int startId = 0;
        while (!done.getAsBoolean()) {
            // On timeout, the failure message lists the broadcasts received so far.
            assertTrue("timed out; broadcasts: " + broadcasts, System.currentTimeMillis() < end);
            Intent intent;
            // Drains every intent started since the last round, and builds on demand any service
            // not yet known by its class name.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                    services.put(name, controller);
                }
                // Each start gets a new, rising start id, as Android assigns them.
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            // Runs the work posted to the main thread, such as local broadcast delivery and
            // background task results.
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the download threads and the HTTP server time to run between rounds.
            Thread.sleep(10);
        }
    }

    private Intent request(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    private String download(String uri) throws Exception {
        app.startService(request("DOWNLOAD", uri));
        // Waits for DOWNLOADED, so this helper suits only URIs that succeed. broadcasts is not
        // cleared, so a second call in the same test would return at once.
        runUntil(() -> broadcasts.contains("DOWNLOADED"));
        return service.getItemPath(uri);
    }

    @Test
    public void downloadsIntoTheCacheAndAutoplays() throws Exception {
        String uri = base + "/wolf.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(request("DOWNLOAD", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        runUntil(() -> broadcasts.contains("DOWNLOADED"));

        File file = new File(service.getItemPath(uri));
        // The file must be in the cache's current directory and hold exactly the served bytes.
        assertEquals(new File(service.getCurrentDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(broadcasts.indexOf("DOWNLOADING") < broadcasts.indexOf("DOWNLOADED"));
        assertTrue(service.isDownloaded(uri));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aSoundAlreadyCachedIsNotDownloadedAgain() throws Exception {
        String uri = base + "/wolf.mp3";
        download(uri);
        app.startService(request("DOWNLOAD", uri));
        runUntil(() -> broadcasts.contains("ALREADY_IN_CACHE"));

        // A cache hit leaves the service out of the foreground, since no download notification is
        // shown.
        assertTrue(shadowOf(service).isForegroundStopped()); // no download runs, so no download notification
    }

    @Test
    public void refusesAnHtmlAnswer() throws Exception {
        String uri = base + "/page";
        app.startService(request("DOWNLOAD", uri));
        runUntil(() -> broadcasts.contains("ERROR"));

        // Neither a file nor a downloaded mark may remain for a refused answer.
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void cancelDownloadEndsARunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        app.startService(request("DOWNLOAD", uri));
        // Waiting for DOWNLOADING makes sure the cancel hits a download that is already running.
        runUntil(() -> broadcasts.contains("DOWNLOADING"));
        service.cancelDownload(uri);
        // The end state is read from the cache item, as a cancelled download sends no DOWNLOADED.
        runUntil(() -> service.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);

        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "/wolf.mp3";
        String path = download(uri);
        app.startService(request("DELETE", uri));
        runUntil(() -> broadcasts.contains("DELETED"));

        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void theIndexSurvivesANewServiceInstance() throws Exception {
        String name = "index_test.dat";
        String uri = base + "/wolf.mp3";
        // A named index file keeps this test apart from the default cache.
        service.switchCache(name);
        String path = download(uri);
        // The first SAVED comes from the service on its own; the index is then deleted, so the
        // explicit SAVE_CACHE must write it again.
        runUntil(() -> broadcasts.contains("SAVED")); // saved by itself when the download ends
        File index = app.getFileStreamPath(name);
        index.delete();
        // Cleared so the next wait sees a new SAVED and not the earlier one.
        broadcasts.clear();
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        runUntil(() -> broadcasts.contains("SAVED"));
        assertTrue(index.exists());

        // Removing the controller makes startCacheService build a truly new instance.
        services.remove(AudioCacheService.class.getName()).destroy();
        // With the in-memory map dropped, the next switchCache has to read the index file, which
        // it reports with LOADED.
        AudioCacheService.registerCacheMap(name, null); // as in a new process
        service = startCacheService();
        service.switchCache(name);
        runUntil(() -> broadcasts.contains("LOADED"));

        assertTrue(service.isDownloaded(uri));
        // The reloaded entry keeps the path it was downloaded to.
        assertEquals(path, service.getItemPath(uri));
    }
}
