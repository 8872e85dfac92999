/*
 * Unit tests of Playlist on its own, without the service. They cover moving next and previous
 * under each repeat mode, shuffling and returning to sequential order, saving to and reading back
 * from a file, and expanding m3u entries given in the track arrays. Most playlists come from the
 * tracks helper, which names its files track0.wav, track1.wav and so on, all of asset type.
 */
package com.lorlero.suara.srigala.ringthone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.FileNotFoundException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] descriptions = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".wav";
            titles[i] = "Track " + i;
            descriptions[i] = "";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("Audio438134/playlist_0", "Wolves")
                .addTracks(files, titles, descriptions, types).build();
    }

    /**
     * Sets the current index to from, moves once, and checks the new index; reason applies only to
     * moveToNext, so the previous cases pass null.
     */
    private static void assertMoves(Playlist playlist, int from, boolean next, Playlist.AdvanceReason reason, int to) {
        playlist.setCurrentIndex(from);
        if (next) {
            playlist.moveToNext(reason);
        } else {
            playlist.moveToPrevious();
        }
        assertEquals(to, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist playlist = tracks(3);
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        Playlist.AdvanceReason completed = Playlist.AdvanceReason.TRACK_COMPLETED;

        // With three tracks, 2 is the last index and -1 means no current track: completing the
        // last track or going back from the first leaves none, and from none, next starts at 0 and
        // previous at 2.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertMoves(playlist, 1, true, completed, 2);
        assertMoves(playlist, 2, true, completed, -1);
        assertMoves(playlist, 0, false, null, -1);
        assertMoves(playlist, -1, true, manual, 0);
        assertMoves(playlist, -1, false, null, 2);

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // A completed track repeats itself, but a manual next still advances and wraps from 2 to
        // 0, and previous wraps from 0 to 2.
        assertMoves(playlist, 2, true, completed, 2);
        assertMoves(playlist, 1, true, manual, 2);
        assertMoves(playlist, 2, true, manual, 0);
        assertMoves(playlist, 0, false, null, 2);

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Both ends wrap: completing track 2 gives 0, and previous from 0 gives 2.
        assertMoves(playlist, 2, true, completed, 0);
        assertMoves(playlist, 0, false, null, 2);
    }

    @Test
    public void shuffleKeepsTheOriginalOrderForSequential() {
        // Twelve tracks make a shuffle that leaves the order unchanged very unlikely; the copy
        // built the same way stands for the original order.
        Playlist playlist = tracks(12);
        Playlist original = tracks(12);
        playlist.setCurrentIndex(5);
        AudioItem current = playlist.getCurrentItem();

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertFalse(playlist.hasSameOrder(original));
        // The current item stays current after shuffling, even though its index may change.
        assertSame(current, playlist.getItem(playlist.getCurrentIndex()));

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(playlist.hasSameOrder(original));
        // Back in sequential order, the current item is again at index 5.
        assertEquals(5, playlist.getCurrentIndex());
    }

    @Test
    public void savedPlaylistReadsBackTheSame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = tracks(4);
        playlist.ownerClassName = "com.lorlero.suara.srigala.ringthone.Audio438134";
        playlist.author = "Lorlero";
        playlist.version = "2";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.setCurrentIndex(2);
        playlist.getItem(1).artist = "Grey wolf";
        // The playlist is saved shuffled, with a current index and an artist set, so the round
        // trip checks that each of these survives.
        new Playlist.PlaylistLoader(playlist).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        // load reads the file and records its modification time in lastModified; read then builds
        // the playlist from what load read.
        Playlist read = loader.read(context);
        assertTrue(read.isSamePlaylist(playlist));
        assertEquals("Wolves", read.title);
        assertEquals("Audio438134/playlist_0", read.assetFolder);
        assertEquals(playlist.ownerClassName, read.ownerClassName);
        assertEquals("Lorlero", read.author);
        assertEquals("2", read.version);
        // url was never set, so it reads back as null.
        assertEquals(null, read.url);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertTrue(read.hasSameOrder(playlist));
        assertEquals(2, read.getCurrentIndex());
        assertEquals("Grey wolf", read.getItem(1).artist);
        // Switching both to sequential compares their unshuffled orders, which shows the original
        // order was saved as well as the shuffled one.
        read.shuffleMode = playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(read.hasSameOrder(playlist));
        assertEquals(context.getFileStreamPath("p.json").lastModified(), loader.lastModified);

        try {
            // A missing file surfaces as FileNotFoundException from load.
            new Playlist.PlaylistLoader().load(context, "none.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void m3uEntriesExpandAndAMissingOneAddsNothing() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(context, R.array.Audio438134_track_types, R.array.Audio438134_track_files));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio438134/playlist_0";
        // playlist.m3u expands into its two sounds, missing.m3u adds none, and the file entry
        // stays as given, so 2 + 0 + 1 = 3 items.
        Playlist playlist = builder.addTracks(new String[] {"playlist.m3u", "missing.m3u", "https://example.org/howl.mp3"},
                new String[] {"Wolves", "Missing", "Remote howl"}, new String[] {"Two sounds", "", ""},
                new String[] {"playlist", "playlist", "file"}).build();
        assertEquals(3, playlist.size());
        assertEquals("wolf_howl.wav", playlist.getItem(0).uri);
        assertEquals("Wolf howl", playlist.getItem(0).title);
        assertEquals("Wolf growl", playlist.getItem(1).title);
        assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(1).trackType);
        assertEquals("https://example.org/howl.mp3", playlist.getTrackUri(2));
        assertEquals(AudioItem.TrackType.FILE, playlist.getItem(2).trackType);
    }
}
