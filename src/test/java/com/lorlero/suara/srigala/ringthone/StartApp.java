package com.lorlero.suara.srigala.ringthone;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host here (Robolectric) and prints what the launcher shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // setupActivity runs create, start and resume, so the list adapter is filled before it is
        // read.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.getListView();
        System.out.println(activity.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Prints each item's toString() as the launcher lists it.
            System.out.println("  " + list.getAdapter().getItem(i));
        }
    }
}
