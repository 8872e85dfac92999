/*
 * Builds a PlaylistAdapter over three tracks with the middle one current and lays it out in a
 * RecyclerView. It checks each row's text and bold style. It then checks that a tap reports the
 * row's index to the track listener and that a long press builds the context menu through the menu
 * listener.
 */
package com.lorlero.suara.srigala.ringthone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * Indexes passed to onTrackSelected, in call order.
     */
    private final List<Integer> selected = new ArrayList<>();
    private final List<Integer> menuIndexes = new ArrayList<>();
    /**
     * builtMenu is the menu the adapter's listener received and shownMenu is the one the host
     * window created; the test requires them to be the same object.
     */
    private ContextMenu builtMenu;
    private ContextMenu shownMenu;

    @Test
    public void rowsShowTitlesMarkTheCurrentTrackAndPassTapsAndLongPressesOn() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist.PlaylistBuilder("Audio438134/playlist_0", "Wolves").addTracks(
                new String[] {"howl.mp3", "pack.mp3", "moon.mp3"}, new String[] {"Howl", "Pack", "Moon"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
        playlist.setCurrentIndex(1);
        PlaylistAdapter adapter = new PlaylistAdapter(context,
                new PlaylistAdapter.AudioItemClickListener() {
                    @Override
                    public void onTrackSelected(int index) {
                        selected.add(index);
                    }
                },
                new PlaylistAdapter.ContextMenuListener() {
                    @Override
                    public void onCreateItemContextMenu(ContextMenu menu, int index) {
                        menuIndexes.add(index);
                        builtMenu = menu;
                    }
                },
                playlist, R.layout.audio_list_row_audio438134);

        // Shows a long-pressed view's context menu as the activity's window does.
        FrameLayout window = new FrameLayout(context) {
            @Override
            public boolean showContextMenuForChild(View originalView) {
                shownMenu = new ContextMenuBuilder(getContext());
                originalView.createContextMenu(shownMenu);
                return true;
            }
        };
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        window.addView(recycler);
        recycler.setAdapter(adapter);
        // A fixed 480x800 size makes the RecyclerView lay out its rows; before layout it has no
        // child views, and the checks below would find none.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);

        assertEquals(3, recycler.getChildCount());
        String[] titles = {"Howl", "Pack", "Moon"};
        for (int i = 0; i < titles.length; i++) {
            TextView row = (TextView) recycler.getChildAt(i);
            assertEquals(titles[i], row.getText().toString());
            // Only row 1, the current track, is bold; a null typeface counts as not bold.
            assertEquals(i == 1, row.getTypeface() != null && row.getTypeface().getStyle() == Typeface.BOLD);
        }

        assertTrue(recycler.getChildAt(2).performClick());
        assertEquals(List.of(2), selected);

        assertTrue(recycler.getChildAt(0).performLongClick());
        assertEquals(List.of(0), menuIndexes);
        assertSame(shownMenu, builtMenu);
    }
}
