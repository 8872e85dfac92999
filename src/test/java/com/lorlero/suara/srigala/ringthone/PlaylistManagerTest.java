/*
 * Tests the per-screen playlist manager services by running each one as an IntentService for a
 * single intent and collecting the local broadcasts it answers with. The Audio438135 manager is
 * checked for LOAD, EXPAND and SAVE, with cases for a missing file, a file older than the allowed
 * age, and saving after expansion. Every screen's manager is checked for an unreadable saved file
 * and for passing its expanded playlist on to AudioService. The manager's loaded playlist is read
 * and set through static methods and is cleared before each test.
 */
package com.lorlero.suara.srigala.ringthone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives Audio438135_PlaylistManager (and, where said, every screen's manager) with the screens' intents and listens
 * to what it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PACKAGE = "com.lorlero.suara.srigala.ringthone.";
    private static final String P = PACKAGE + "Audio438135.PlaylistManager.";
    /**
     * Extra names share one prefix for every screen, while action and broadcast names carry the
     * screen's class name.
     */
    private static final String X = "com.lorlero.suara.srigala.ringthone.PlaylistManager.extra.";
    /**
     * Saved file name in the app's private files directory, the one getFileStreamPath resolves.
     */
    private static final String FILE = "Audio438135_playlist.json";

    private Context context;
    private final List<Intent> answers = new ArrayList<>();

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        // One filter holds all five answer names of every screen, so the same receiver serves the
        // tests that loop over all screens.
        IntentFilter filter = new IntentFilter();
        for (Class<?> screen : MainActivity.SCREENS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PACKAGE + screen.getSimpleName() + ".PlaylistManager.broadcast." + name);
            }
        }
        // An intent that carries categories matches only if the filter lists each of them, so this
        // lets answers sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        // The loaded playlist outlives a test, so it is cleared to keep one test's playlist out of
        // the next.
        Audio438135_PlaylistManager.setLoadedPlaylist(null);
    }

    /** Sends one intent to a fresh manager of the screen, as the screen starts it; gives the broadcasts it answers. */
    private List<String> send(Class<?> screen, String action, Intent extras) {
        Intent intent = new Intent(PACKAGE + screen.getSimpleName() + ".PlaylistManager.action." + action)
                .putExtras(extras);
        answers.clear();
        try {
            // The manager class is found by name, the screen's class name plus _PlaylistManager;
            // create, handleIntent and destroy run the intent on the test thread.
            Robolectric.buildIntentService(Class.forName(screen.getName() + "_PlaylistManager")
                    .asSubclass(IntentService.class), intent).create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // LocalBroadcastManager delivers on the main looper, so the answers arrive only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent answer : answers) {
            // Keeps the name from "broadcast." on; for example,
            // ...Audio438135.PlaylistManager.broadcast.PLAYLIST_SAVED becomes
            // broadcast.PLAYLIST_SAVED.
            actions.add(answer.getAction().substring(answer.getAction().indexOf(".broadcast.") + 1));
        }
        return actions;
    }

    private List<String> send(String action, Intent extras) {
        return send(Audio438135.class, action, extras);
    }

    private List<String> load(long maxAge) {
        // maxAge is in milliseconds, and the tests pass 86400000, one day.
        return send("LOAD", new Intent().putExtra(X + "FILENAME", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge));
    }

    /** What the screen does: a placeholder from PlaylistBuilder(Context), then EXPAND with its arrays. */
    private List<String> expand() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio438135/playlist_1";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.ownerClassName = "com.lorlero.suara.srigala.ringthone.Audio438135";
        // The placeholder has an id and an owner but no tracks; EXPAND fills it from the resource
        // arrays, and SAVE_AFTER_EXPANDING makes the manager also write it to FILE.
        Audio438135_PlaylistManager.setLoadedPlaylist(builder.build());
        return send("EXPAND", new Intent()
                .putExtra(X + "FILES_RES_ID", R.array.Audio438135_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio438135_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio438135_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio438135_track_types)
                .putExtra(X + "FILENAME", FILE)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
    }

    private static void assertClips(Playlist playlist) {
        assertEquals("Audio438135/playlist_1", playlist.id);
        assertEquals("Audio438135/playlist_1", playlist.assetFolder);
        assertEquals("com.lorlero.suara.srigala.ringthone.Audio438135", playlist.ownerClassName);
        assertEquals(2, playlist.size());
        assertEquals("lone_wolf.wav", playlist.getItem(0).uri);
        assertEquals("Lone wolf", playlist.getItem(0).title);
        assertEquals("pack_call.wav", playlist.getItem(1).uri);
        assertEquals("Pack call", playlist.getItem(1).title);
        assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(1).trackType);
    }

    @Test
    public void loadWithoutSavedFileIsNotLoaded() {
        assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED"), load(86400000L));
        assertEquals("NOT_FOUND", answers.get(0).getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandGivesTheClipsAndSavesThemForTheNextLoad() {
        assertEquals(List.of("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), expand());
        assertEquals("Audio438135/playlist_1", answers.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertClips(Audio438135_PlaylistManager.getLoadedPlaylist());
        assertTrue(context.getFileStreamPath(FILE).exists());

        // Cleared so the load below must read the file written after expansion rather than reuse
        // the playlist in memory.
        Audio438135_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(List.of("broadcast.PLAYLIST_LOADED"), load(86400000L));
        assertEquals("Audio438135/playlist_1", answers.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertClips(Audio438135_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void loadPastTheMaxAgeIsStale() {
        expand();
        // The file is dated two days back while the allowed age is one day, so LOAD reports STALE
        // instead of loading.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        assertTrue(context.getFileStreamPath(FILE).setLastModified(twoDaysAgo));
        assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED"), load(86400000L));
        assertEquals("STALE", answers.get(0).getStringExtra(X + "STATUS"));
    }

    @Test
    public void saveAnswersSaved() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio438135/playlist_1", "Wolves");
        Audio438135_PlaylistManager.setLoadedPlaylist(builder.addTracks(new String[] {"lone_wolf.wav"},
                new String[] {"Lone wolf"}, new String[] {""}, new String[] {"asset"}).build());
        assertEquals(List.of("broadcast.PLAYLIST_SAVED"), send("SAVE", new Intent().putExtra(X + "FILENAME", FILE)));
        assertEquals(FILE, answers.get(0).getStringExtra(X + "FILENAME"));
        assertTrue(context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void everyManagerReportsASavedFileThatIsNoPlaylist() throws Exception {
        for (Class<?> screen : MainActivity.SCREENS) {
            String file = screen.getSimpleName() + "_playlist.json";
            // Writes text that is not a playlist under each screen's file name; every manager must
            // then answer NOT_LOADED with status ERROR_LOADING.
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write("not a playlist".getBytes());
            }
            assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED"),
                    send(screen, "LOAD", new Intent().putExtra(X + "FILENAME", file)));
            assertEquals(file, "ERROR_LOADING", answers.get(0).getStringExtra(X + "STATUS"));
        }
    }

    @Test
    public void everyManagerHandsTheServiceItsExpandedPlaylist() throws Exception {
        // One service, created but neither bound nor started, is reused for every screen, and each
        // screen's list replaces the previous one.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        for (Class<?> screen : MainActivity.SCREENS) {
            String name = screen.getSimpleName();
            // The service holds the screen's list as saved before its sounds were added
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
            // The id is the screen name followed by the first entry listed in the screen's asset
            // folder, cut at any slash; for example, a folder holding playlist_0 gives
            // Audio438134/playlist_0.
            builder.id = name + "/" + context.getAssets().list(name)[0].split("/")[0];
            Playlist saved = builder.addTracks(new String[] {"older.wav"}, new String[] {"Older"}, new String[] {""},
                    new String[] {"asset"}).build();
            new Playlist.PlaylistLoader(saved).save(context, name + "_playlist.json");
            service.setPlaylist(saved);
            // LOAD gives the manager the saved one-track list, which has the service's id; after
            // EXPAND the service's list holds the screen's two sounds instead of older.wav, which
            // shows the expanded list reached the service.
            send(screen, "LOAD", new Intent().putExtra(X + "FILENAME", name + "_playlist.json"));
            // Without SAVE_AFTER_EXPANDING, the only answer is PLAYLIST_EXPANDED.
            assertEquals(List.of("broadcast.PLAYLIST_EXPANDED"), send(screen, "EXPAND", new Intent()
                    .putExtra(X + "FILES_RES_ID", res(name + "_track_files"))
                    .putExtra(X + "TITLES_RES_ID", res(name + "_track_titles"))
                    .putExtra(X + "DESCRIPTIONS_RES_ID", res(name + "_track_descriptions"))
                    .putExtra(X + "TRACK_TYPES_RES_ID", res(name + "_track_types"))));
            assertEquals(name, 2, service.getPlaylist().size()); // the two sounds of the screen's .m3u
        }
    }

    private int res(String name) {
        // Looks up a string-array resource by name; a name with no such resource gives 0.
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }
}
