/*
 * Drives each listed audio screen through what a user does under Robolectric: opening it from the
 * launcher list, tapping rows and buttons, and choosing from the options and row menus. It then
 * checks what the views, toasts, dialogs, the system settings and the bound AudioService show.
 * setUp reads the screen's .m3u from its asset folder to learn the expected titles, and registers
 * every listed sound with ShadowMediaPlayer at a fixed length so that playback and timing are
 * predictable. Each action ends in settle(), which idles the main looper and hands every started
 * service intent to the shared AudioService or to a newly built IntentService, recording its
 * action in handled. idleFor moves the clock forward in 100 ms steps, and until polls for work
 * done on other threads.
 */
package com.lorlero.suara.srigala.ringthone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of an audio screen, run as a user runs them: the screen opened from the launcher, its own
 * sounds, taps on its views and menus, and the app's services doing the work.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * Each screen class becomes one run of every test, and the name pattern labels each run by
     * that class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio438134.class},
                {Audio438135.class},
                {Audio438136.class},
                {Audio438137.class},
                {Audio438139.class},
                {Audio438140.class},
                {Audio438142.class},
                {Audio438143.class},
        });
    }

    /** The length the MediaPlayer gives every sound. */
    private static final int DURATION = 5000;

    private final Class<? extends Activity> screen;
    private final String name;
    /**
     * Prefix of the actions carried by the screen's playlist manager intents, built from the
     * simple class name; for Audio438134 the expand action is
     * com.lorlero.suara.srigala.ringthone.Audio438134.PlaylistManager.action.EXPAND.
     */
    private final String managerPrefix;
    private Application app;
    /**
     * One instance per test, handed out for every bind, so assertions on it see the state the
     * screen drives.
     */
    private AudioService audioService;
    /**
     * Replaced on each open(); activity is replaced again when a test recreates the screen.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /** The screen's sounds as its .m3u lists them. */
    private final List<String> titles = new ArrayList<>();
    /** The first of them, as the MediaPlayer and the metadata retriever know it. */
    private DataSource firstSound;
    /** Actions of the service intents handed to the services. */
    private final List<String> handled = new ArrayList<>();

    public ScreenJobsTest(Class<? extends Activity> screen) {
        this.screen = screen;
        this.name = screen.getSimpleName();
        this.managerPrefix = "com.lorlero.suara.srigala.ringthone." + name + ".PlaylistManager.action.";
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Created once here and registered as the binder returned for any bindService to
        // AudioService, so every screen opened within a test shares this one service.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
        // The MediaPlayer knows the screen's sounds by their place in the app's assets
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset folder is the first entry listed under the directory named after the screen,
        // cut to its first path segment, e.g. Audio438134/playlist_0.
        String folder = name + "/" + app.getAssets().list(name)[0].split("/")[0];
        // The playlist's file name is the first element of the string array resource named after
        // the screen plus "_track_files".
        String m3u = app.getResources().getStringArray(res("array", "_track_files"))[0];
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(app.getAssets().open(folder + "/" + m3u)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The title is everything after the first comma, so "#EXTINF:5,Wolf howl" gives
                // "Wolf howl"; without a comma, indexOf gives -1 and the whole line is kept.
                if (line.startsWith("#EXTINF:")) {
                    titles.add(line.substring(line.indexOf(',') + 1));
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    try (AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + line)) {
                        DataSource sound = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                                afd.getLength());
                        // Each sound lasts DURATION ms and has no preparation delay, so playback
                        // starts as soon as the looper runs.
                        ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(DURATION, 0));
                        // Only the first sound is kept; showsTrackInfo attaches metadata to it.
                        if (firstSound == null) {
                            firstSound = sound;
                        }
                    }
                }
            }
        }
    }

    @Test
    public void opens() {
        open();
        assertEquals(app.getString(res("string", "_activity_title")), activity.getTitle().toString());
        // The first opening has the playlist manager expand the assets and write a JSON playlist
        // named after the screen into the app's files.
        assertTrue(handled.contains(managerPrefix + "EXPAND"));
        assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());
        assertEquals(titles, rowTitles());

        close();
        handled.clear();
        // Reopening loads the stored playlist instead of expanding again, and shows the same rows.
        open();
        assertTrue(handled.contains(managerPrefix + "LOAD"));
        assertFalse(handled.contains(managerPrefix + "EXPAND"));
        assertEquals(titles, rowTitles());
    }

    @Test
    public void playsASound() {
        open();
        tapRow(1);
        assertEquals(titles.get(1), text(R.id.track_title));
        assertPlaying(true);
        // The total time and the seek bar's max both come from the player's duration.
        assertEquals(TimeFormatter.formatTime(DURATION), text(R.id.time_total));
        assertEquals(DURATION, ((SeekBar) view(R.id.seekbar)).getMax());
        // 2100 ms runs 21 steps of 100 ms, and the current time shows whole seconds, so it reads
        // "0:02".
        idleFor(2100);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pausesResumesAndStops() {
        open();
        tapRow(0);
        // Play and pause swap visibility, so each button is only clickable in its own state.
        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertPlaying(false);
        click(R.id.play);
        assertTrue(audioService.isPlaying());
        assertPlaying(true);
        // Stop is an options menu item, and after it the track title is cleared.
        chooseOption(R.id.stop);
        assertTrue(audioService.isStopped());
        assertPlaying(false);
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void movesToPreviousAndNext() {
        open();
        // With nothing playing, the first next marks row 0 as current and a second marks row 1, so
        // navigation works before playback.
        click(R.id.next);
        assertEquals(0, currentRow());
        click(R.id.next);
        assertEquals(1, currentRow());
        click(R.id.prev);
        assertEquals(0, currentRow());
        // Once a sound plays, next and prev change the service's current item and the shown title,
        // and playback continues.
        tapRow(0);
        click(R.id.next);
        assertEquals(titles.get(1), audioService.getCurrentItem().title);
        assertEquals(titles.get(1), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles.get(0), text(R.id.track_title));
        assertTrue(audioService.isPlaying());
    }

    @Test
    public void seeks() {
        open();
        tapRow(0);
        SeekBar bar = view(R.id.seekbar);
        // Each DPAD_RIGHT press moves the bar by its key increment; the loop stops at the first
        // progress at or above 3000, so the checks below compare against whatever value it
        // reached.
        while (bar.getProgress() < 3000) {
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        settle();
        // The bar's change is passed to the service, whose position matches the bar exactly.
        assertEquals(bar.getProgress(), audioService.getCurrentPosition());
        assertEquals(TimeFormatter.formatTime(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shufflesAndRepeats() {
        open();
        // The filter in the default, sequential state, compared against after each toggle.
        ColorFilter sequential = ((ImageView) view(R.id.indicator_shuffle)).getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(sequential, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(sequential, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        // Repeat cycles from one, to all, to off, each step with its toast and icon.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // The options submenus set the modes, and the next opening keeps them
        chooseOption(R.id.shuffle_mode_on);
        chooseOption(R.id.repeat_mode_all);
        // Modes chosen in the menu survive closing and reopening; onPrepareOptionsMenu sets the
        // check marks from them.
        close();
        open();
        Menu menu = optionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // At the end of a sound: all sounds go round, one sound repeats, off stops after the last
        chooseOption(R.id.shuffle_mode_off);
        // With repeat all, the last row's end (5100 ms covers the 5000 ms sound) moves to the
        // first row.
        tapRow(titles.size() - 1);
        idleFor(DURATION + 100);
        assertEquals(titles.get(0), text(R.id.track_title));
        // With repeat single, the first sound plays again at its end, keeping the title and the
        // playing state.
        chooseOption(R.id.repeat_mode_single);
        idleFor(DURATION + 100);
        assertEquals(titles.get(0), text(R.id.track_title));
        assertTrue(audioService.isPlaying());
        // With repeat off, the end of the last sound leaves the service stopped.
        chooseOption(R.id.repeat_mode_off);
        tapRow(titles.size() - 1);
        idleFor(DURATION + 100);
        assertTrue(audioService.isStopped());
    }

    @Test
    public void showsTrackInfo() {
        // Metadata is keyed by the first sound's source, so the retriever finds it when the app
        // reads the same asset.
        ShadowMediaMetadataRetriever.addMetadata(firstSound, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Grey Wolf");
        ShadowMediaMetadataRetriever.addMetadata(firstSound, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night Calls");
        ShadowMediaMetadataRetriever.addMetadata(firstSound, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        open();
        chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
        // Dialog 3 ("Getting track info") until the info is read, then dialog 2 shows it
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        until(() -> shadowOf(activity).getDialogById(3) == null && shadowOf(activity).getDialogById(2) != null);
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals(titles.get(0), ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // The description is the first element of the screen's "_track_descriptions" array
        // resource.
        assertEquals(app.getResources().getStringArray(res("array", "_track_descriptions"))[0],
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals("Grey Wolf", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Night Calls", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2016", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void showsTrackInfoWhenTurnedWhileGettingIt() {
        open();
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService()); // the info is still being read
        chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
        // Recreation replaces the activity while the info task is still pending.
        activity = controller.recreate().get();
        // Android restores dialog 3 in the new screen before its playlist is loaded again (Robolectric does not)
        activity.showDialog(3);
        // The info still ends up in dialog 2 of the new screen, with the first row's title.
        until(() -> shadowOf(activity).getDialogById(3) == null && shadowOf(activity).getDialogById(2) != null);
        assertEquals(titles.get(0), ((TextView) shadowOf(activity).getDialogById(2).findViewById(R.id.title_text))
                .getText().toString());
    }

    @Test
    public void setsRingtoneNotificationAndAlarm() {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED makes the write-settings check fail, so the app has to ask first.
        setCanWriteSettings(AppOpsManager.MODE_ERRORED);
        // The first time, the user is asked to let the app write the settings and the storage
        chooseFromRowMenu(0, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is switched on before the result comes back, as the user would do in the system
        // settings.
        setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Next the app asks for storage permission; it is granted in the shadow before the
        // callback so the app's own check passes.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, 0);
        // Then straight away
        chooseFromRowMenu(1, R.string.audio_context_menu_ringtone);
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, 1);
        chooseFromRowMenu(1, R.string.audio_context_menu_alarm_sound);
        assertDefaultSound(RingtoneManager.TYPE_ALARM, 1);
    }

    @Test
    public void shares() {
        open();
        // Sharing from a row sends ACTION_SEND whose text is listening_to formatted with that
        // row's title.
        chooseFromRowMenu(1, R.string.audio_context_menu_share);
        assertSent(titles.get(1));
        tapRow(0);
        // The options menu share uses the sound now playing, row 0.
        chooseOption(R.id.share);
        assertSent(titles.get(0));
    }

    @Test
    public void refreshes() {
        open();
        handled.clear();
        Menu menu = optionsMenu();
        // The refresh item shows its action view while the playlist is expanded again, and
        // collapses it once the work is done.
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        settle();
        assertTrue(handled.contains(managerPrefix + "EXPAND"));
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(titles, rowTitles());
    }

    @Test
    public void goesUp() {
        open();
        // Home starts MainActivity and finishes the screen.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // --- as the user does it ---

    /** Chooses the screen in the launcher and opens it with the intent the launcher starts. */
    private void open() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The clicked row is the screen's index in MainActivity.SCREENS, so the launcher list must
        // follow that array's order.
        shadowOf(launcher.getListView()).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screen));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, as opening from the launcher
        // does.
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        settle();
    }

    private void close() {
        // The same order the system uses, so the screen saves and unbinds as it would when closed.
        controller.pause().stop().destroy();
        settle();
    }

    private RecyclerView list() {
        return view(R.id.recycler);
    }

    private void tapRow(int row) {
        // getChildAt counts only attached rows; performClick returns true only when a listener
        // takes the click.
        assertTrue(list().getChildAt(row).performClick());
        settle();
    }

    private void click(int id) {
        assertTrue(view(id).performClick());
        settle();
    }

    private Menu optionsMenu() {
        return shadowOf(activity).getOptionsMenu();
    }

    private void chooseOption(int id) {
        Menu menu = optionsMenu();
        // Prepared first, as the system does before showing the menu, so check marks and enabled
        // states are current.
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        settle();
    }

    /** Long-presses the row and chooses the item from the context menu it opens. */
    private void chooseFromRowMenu(int row, int titleResId) {
        // The row's context menu is an AlertDialog list, and the item is found by its shown text.
        assertTrue(list().getChildAt(row).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (app.getString(titleResId).equals(items.getItemAtPosition(i).toString())) {
                shadowOf(items).performItemClick(i);
                settle();
                return;
            }
        }
        // Reached only when no item's text matches.
        fail("No menu item " + app.getString(titleResId));
    }

    // --- what the user sees ---

    private <T extends View> T view(int id) {
        // The cast to T is unchecked, so a wrong view type fails at the caller.
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private List<String> rowTitles() {
        List<String> shown = new ArrayList<>();
        // Compares only attached rows, so every sound's row must be laid out for the checks
        // against titles to pass.
        for (int i = 0; i < list().getChildCount(); i++) {
            shown.add(((TextView) list().getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return shown;
    }

    /** The row the list marks (in bold) as the current sound, -1 for none. */
    private int currentRow() {
        for (int i = 0; i < list().getChildCount(); i++) {
            Typeface typeface = ((TextView) list().getChildAt(i).findViewById(R.id.title)).getTypeface();
            // A null typeface counts as not bold.
            if (typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0) {
                return i;
            }
        }
        return -1;
    }

    private void assertPlaying(boolean playing) {
        assertEquals(playing ? View.GONE : View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, view(R.id.pause).getVisibility());
    }

    private int repeatIcon() {
        // The resource id the current drawable was loaded from, compared with the repeat icons.
        return shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    private void assertSent(String title) {
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, title), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** What Settings.System.canWrite answers: the app op the user switches in the system settings. */
    private void setCanWriteSettings(int mode) {
        // Sets the op for this app's uid and package only.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** The system's default sound of the type is the row's sound (by its MediaStore title). */
    private void assertDefaultSound(int type, int row) {
        // The default URI points at a MediaStore row whose TITLE must be the row's title.
        try (Cursor sound = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(sound.moveToFirst());
            assertEquals(titles.get(row), sound.getString(0));
        }
    }

    // --- the app's services and the clock ---

    private int res(String type, String suffix) {
        // getIdentifier gives 0 when no resource has that name.
        return app.getResources().getIdentifier(name + suffix, type, app.getPackageName());
    }

    /**
     * Runs the main looper and hands every started service intent to its service until none is left: the
     * AudioService the screen is bound to, or a new IntentService (playlist manager, SetRingtoneService).
     */
    private void settle() {
        // Runs work posted by the last action first, since that work is what starts services.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            handled.add(intent.getAction());
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Robolectric lists the bindService intent (START) with the started ones; it is not started
                if (!intent.getAction().endsWith(".audio.action.START")) {
                    // startId is handled.size(), which rises with each intent, so each start gets
                    // a different id.
                    audioService.onStartCommand(intent, 0, handled.size());
                }
            } else {
                try {
                    // Any other service is built by class name and runs create, handleIntent and
                    // destroy synchronously on this thread.
                    Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(IntentService.class), intent).create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Posts from the service may start more services, which the loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void idleFor(long millis) {
        // 100 ms steps with a settle after each, so timers and service intents interleave as in
        // real time; 5100 ms takes 51 steps.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /** Waits for work the app does on other threads. */
    private void until(BooleanSupplier done) {
        // Up to 500 rounds of settle plus a 10 ms sleep, roughly five seconds; the assert after
        // the loop fails if the condition never became true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
