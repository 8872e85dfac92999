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

    static final Class<?>[] SCREENS = {
            Audio4381134.class,
            Audio4381135.class,
            Audio4381136.class,
            Audio4381139.class,
            Audio4381140.class,
            Audio4381142.class,
    };

    static final int[] SCREEN_TITLES = {
            R.string.Audio4381134_activity_title,
            R.string.Audio4381135_activity_title,
            R.string.Audio4381136_activity_title,
            R.string.Audio4381139_activity_title,
            R.string.Audio4381140_activity_title,
            R.string.Audio4381142_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(SCREEN_TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }
}
