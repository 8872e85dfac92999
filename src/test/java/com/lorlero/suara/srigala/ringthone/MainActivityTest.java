/*
 * Checks that MainActivity's list has one row per entry of SCREENS, each titled by the matching
 * SCREEN_TITLES string, and that clicking a row starts that screen's activity.
 */
package com.lorlero.suara.srigala.ringthone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheScreensAndOpensTheOneChosen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.getListView();
        assertEquals(MainActivity.SCREENS.length, list.getAdapter().getCount());
        for (int i = 0; i < MainActivity.SCREENS.length; i++) {
            assertEquals(activity.getString(MainActivity.SCREEN_TITLES[i]), list.getAdapter().getItem(i));
            // getNextStartedActivity consumes the intent, so each loop turn reads only the
            // activity its own click started.
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.SCREENS[i].getName(), started.getComponent().getClassName());
        }
    }
}
