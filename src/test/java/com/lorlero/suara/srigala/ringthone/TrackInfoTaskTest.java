/*
 * Tests, under Robolectric, two track-info tasks: ShoutcastInfoTask, given a stream URL, is
 * pointed at a local HTTP server, and AssetTrackInfoTask is given an asset descriptor whose
 * metadata is planted in the shadow retriever. Every test starts its task through run, which waits
 * for the background work and then drains the main looper. That way the listener callbacks have
 * landed in the shared results list before the assertions read it.
 */
package com.lorlero.suara.srigala.ringthone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private static final String SOUND = "Audio438134/playlist_0/wolf_howl.wav";

    private HttpServer server;
    /**
     * Callbacks are recorded in arrival order; one load error adds two entries, the html argument
     * and then the code.
     */
    private final List<Object> results = new ArrayList<>();

    private final PageLoader.LoaderListener loaderListener = new PageLoader.LoaderListener() {
        @Override
        public void onLoaded(ShoutcastInfo result) {
            results.add(result);
        }

        @Override
        public void onLoadError(String html, int errorCode) {
            results.add(html);
            results.add(errorCode);
        }
    };

    @After
    public void stopServer() {
        // The asset test never calls serve, so the field is still null there.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void shoutcastInfoTaskReadsTheStatusPageOfTheStreamServer() throws Exception {
        String stream = serve("/7.html", "<html><body>12,1,40,100,9,128,Wolf Pack - Howl, Live</body></html>") + "/;stream.mp3";
        run(new ShoutcastInfoTask(loaderListener), stream);

        assertEquals(1, results.size());
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Wolf Pack - Howl, Live", info.getSongTitle());
    }

    @Test
    public void aServerWithoutStatusPageGivesLoadErrorWithTheUri() throws Exception {
        // A context at "/" matches every request path, so a request for /7.html also receives this
        // title page rather than a 404.
        String stream = serve("/", "<html><head><title>Wolf radio</title></head></html>") + "/listen";
        run(new ShoutcastInfoTask(loaderListener), stream);

        // Expects the error callback, with the stream URI and -1, followed by onLoaded with an
        // empty info.
        assertEquals(List.of(stream, -1, ShoutcastInfo.empty()), results);
    }

    @Test
    public void aMalformedStatusLineGivesLoadErrorMinusThree() throws Exception {
        // The third field is not a number; the stream URL here is the bare base with no path.
        String stream = serve("/7.html", "<html><body>12,1,forty,100</body></html>");
        run(new ShoutcastInfoTask(loaderListener), stream);

        assertEquals(List.of(stream, -3, ShoutcastInfo.empty()), results);
    }

    @Test
    public void assetTrackInfoTaskReadsTheMetadataOfASoundAsset() throws Exception {
        TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfoLoaded(TrackInfo info) {
                results.add(info);
            }
        };
        // The shadow keys planted metadata by a DataSource built from this descriptor's fd, offset
        // and length. The task finds it only if it builds its source from the same three values.
        AssetFileDescriptor tagged = openSound();
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Grey Wolf");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night Calls");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        run(new AssetTrackInfoTask(listener), tagged);
        // A freshly opened descriptor of the same asset is expected not to match the tagged key,
        // so all its fields come back null.
        run(new AssetTrackInfoTask(listener), openSound());

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Grey Wolf", info.artist);
        assertEquals("Night Calls", info.album);
        assertEquals("2016", info.year);
        TrackInfo none = (TrackInfo) results.get(1);
        assertNull(none.artist);
        assertNull(none.album);
        assertNull(none.year);
    }

    private static AssetFileDescriptor openSound() throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().openFd(SOUND);
    }

    /** Serves the page at path on 127.0.0.1 and gives the server's base URI. */
    private String serve(String path, String page) throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The real bound port is read back here, because port 0 was requested.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @SafeVarargs
    private static <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception {
        // get() blocks until the background result is ready; the listener is expected to be called
        // later, on the main looper.
        task.execute(params).get();
        // Running the queued main-thread work delivers the callbacks before the caller inspects
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
