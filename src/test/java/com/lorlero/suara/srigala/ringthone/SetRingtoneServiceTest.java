/*
 * Runs SetRingtoneService directly on one screen's asset and checks, through local broadcasts and
 * the system default sound settings, that the sound is copied and set, or that an error is
 * reported. listen registers a receiver before each test that records the RINGTONE_SET and ERROR
 * actions in the order they arrive. setSound builds the intent with the item, folder and type
 * extras and runs the service synchronously. It then idles the main looper so the broadcasts reach
 * the receiver.
 */
package com.lorlero.suara.srigala.ringthone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String FOLDER = "Audio438134/playlist_0";
    private static final String SOUND = "wolf_howl.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order, so index i is the broadcast from the i-th setSound call.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.lorlero.suara.srigala.ringthone.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void setsTheSoundAsDefaultRingtoneNotificationAndAlarm() throws Exception {
        byte[] sound;
        try (InputStream in = context.getAssets().open(FOLDER + "/" + SOUND)) {
            // The asset's bytes, compared with each copy the service writes.
            sound = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Matched to types by index: each type's copy goes into its own public directory.
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            setSound(new AudioItem(SOUND, "Wolf howl", "", AudioItem.TrackType.ASSET), types[i]);

            assertEquals("com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_SET", broadcasts.get(i));
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            // The DATA column holds the copy's file path.
            try (Cursor row = context.getContentResolver().query(set, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(0));
                // the public directory of the type, as MediaStore places it under external storage
                assertEquals(new File(Environment.getExternalStorageDirectory(), directories[i]), copy.getParentFile());
                // The copy must equal the asset byte for byte.
                assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
            }
        }
    }

    @Test
    public void aMissingAssetSendsErrorAndChangesNoDefault() {
        setSound(new AudioItem("no_such_howl.wav", "Nothing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);

        assertEquals(List.of("com.lorlero.suara.srigala.ringthone.SetRingtoneService.ERROR"), broadcasts);
        // The alarm default stays unset, as in a fresh environment.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.lorlero.suara.srigala.ringthone.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        // LocalBroadcastManager delivers through the main looper, so the receiver only runs once
        // the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
