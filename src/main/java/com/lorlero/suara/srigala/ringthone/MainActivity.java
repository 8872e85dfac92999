/*
 * The two arrays are matched by index, so the row at position i shows title i and starts screen i.
 */
package com.lorlero.suara.srigala.ringthone;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by their titles and opens the one chosen.
 */
public class MainActivity extends ListActivity {

    /**
     * Must keep the same length and order as SCREEN_TITLES, since onListItemClick indexes this
     * array with the row position.
     */
    static final Class<?>[] SCREENS = {
            Audio438134.class,
            Audio438135.class,
            Audio438136.class,
            Audio438137.class,
            Audio438139.class,
            Audio438140.class,
            Audio438142.class,
            Audio438143.class,
    };

    static final int[] SCREEN_TITLES = {
            R.string.Audio438134_activity_title,
            R.string.Audio438135_activity_title,
            R.string.Audio438136_activity_title,
            R.string.Audio438137_activity_title,
            R.string.Audio438139_activity_title,
            R.string.Audio438140_activity_title,
            R.string.Audio438142_activity_title,
            R.string.Audio438143_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved once here, and the array order becomes the row order.
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SCREEN_TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // position is the row index, 0 for the first title, so it picks the matching entry of
        // SCREENS.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
