/*
 * Runs the same end-to-end tests once for every sound screen that start.xml lists, with each
 * screen's name as the parameter. Each test opens MainActivity, taps the screen's title and opens
 * the started intent through a fresh AppHarness. It then acts on the screen through clicks, menu
 * items and row menus, and checks the state of the AudioService, cache and manager as well as the
 * screen's views, dialogs and toasts. Tests that need remote tracks or a broken list write
 * NAME_playlist.json before opening, so the screen loads that file. The static tables hold how
 * screens differ when track info fails and how they title it.
 */
package com.pelberix.soundeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Every sound screen that the start screen lists (R.array.start_screens), opened from the
 * launcher, with the real services behind it. A screen's class, title, files and playlist id
 * follow from its name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundScreenTest {
    /**
     * What a screen shows when an asset's file can't be opened for its track info: the info dialog
     * with blank tags, unless it is named here with the toast it shows instead.
     */
    private static final Map<String, Integer> UNOPENABLE_ASSET_TOASTS = new HashMap<>();
    static {
        // Four screens show a toast here, and each of the four uses a different string.
        UNOPENABLE_ASSET_TOASTS.put("Audio337635", R.string.error_could_not_get_selected_item);
        UNOPENABLE_ASSET_TOASTS.put("Audio337645", R.string.could_not_get_track_info);
        UNOPENABLE_ASSET_TOASTS.put("Audio337657", R.string.unable_to_get_track_info);
        UNOPENABLE_ASSET_TOASTS.put("Audio337660", R.string.error_generic);
    }
    /**
     * The toast a screen shows when its track-info progress dialog comes with no track waiting for
     * its info; the others only close the dialog.
     */
    private static final Map<String, Integer> NO_ITEM_TOASTS = new HashMap<>();
    static {
        // These eleven screens share one toast, and each of the five added after them shows its
        // own string. A screen absent from the map is expected to show no toast.
        for (String screen : new String[] { "Audio337624", "Audio337630", "Audio337632", "Audio337636", "Audio337640",
                "Audio337642", "Audio337649", "Audio337651", "Audio337653", "Audio337658", "Audio337663" }) {
            NO_ITEM_TOASTS.put(screen, R.string.unable_to_get_track_info);
        }
        NO_ITEM_TOASTS.put("Audio337635", R.string.error_could_not_get_selected_item);
        NO_ITEM_TOASTS.put("Audio337637", R.string.error_could_not_get_selected_item);
        NO_ITEM_TOASTS.put("Audio337656", R.string.error_could_not_get_selected_item);
        NO_ITEM_TOASTS.put("Audio337657", R.string.unable_to_get_track_info_no_item);
        NO_ITEM_TOASTS.put("Audio337660", R.string.getting_track_info_failed_with_unknown_error);
    }
    /** Screens whose track info is titled with a file's title tag rather than the track's title. */
    private static final Set<String> TAG_TITLE_SCREENS = new HashSet<>(Arrays.asList(
            "Audio337623", "Audio337628", "Audio337629", "Audio337637", "Audio337641", "Audio337654", "Audio337656", "Audio337659"));
    /** Screens whose code only closes the progress dialog there, showing neither. */
    private static final Set<String> UNOPENABLE_ASSET_CLOSES = new HashSet<>(Arrays.asList(
            "Audio337626",
            "Audio337631",
            "Audio337634",
            "Audio337638",
            "Audio337644",
            "Audio337659",
            "Audio337661",
            "Audio337662"));

    /** The screens of R.array.start_screens, read from the resource file (no Android yet). */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        // The path is relative to the folder the tests run in.
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/start.xml")), StandardCharsets.UTF_8);
        // Only the text from the start_screens array to its first closing tag is searched, so
        // other arrays in the file are ignored. A file without that array makes indexOf return -1,
        // and substring throws.
        String list = xml.substring(xml.indexOf("<array name=\"start_screens\">"));
        list = list.substring(0, list.indexOf("</array>"));
        List<Object[]> screens = new ArrayList<>();
        // An item such as @string/Audio337625_activity_title gives the parameter Audio337625, and
        // an item in any other form adds no screen.
        java.util.regex.Matcher item = java.util.regex.Pattern.compile("@string/(\\w+)_activity_title").matcher(list);
        while (item.find()) {
            screens.add(new Object[] { item.group(1) });
        }
        return screens;
    }

    /**
     * This is the simple name of the screen's class in this package, and the prefix of its title
     * string, its playlist file, its cache index and its manager.
     */
    private final String name;
    private AppHarness harness;
    /**
     * Only the remote-track test starts a server; tearDown stops it whenever that test has set it,
     * even after a failure.
     */
    private HttpServer server;

    public SoundScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() {
        harness = new AppHarness();
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the launcher, taps the screen's title and returns the opened screen. */
    private ActivityController<? extends Activity> openFromLauncher() throws Exception {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        // The title text is looked up by name, so a screen Audio337625 needs a string
        // Audio337625_activity_title. The rows are then matched against that text.
        String title = launcher.getString(launcher.getResources().getIdentifier(name + "_activity_title", "string", launcher.getPackageName()));
        int position = 0;
        // This is a linear search; a title absent from the list runs past the end, and getItem
        // throws.
        while (!title.equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, 0);
        // Robolectric only records the intent the launcher started, and harness.open brings the
        // screen up. The class check makes sure the row led to the screen named by name, such as
        // com.pelberix.soundeffects.Audio337625.
        ActivityController<? extends Activity> screen = harness.open(shadowOf(launcher).getNextStartedActivity());
        assertEquals(getClass().getPackage().getName() + "." + name, screen.get().getClass().getName());
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String rowTitle(Activity screen, int position) {
        return ((TextView) AppHarness.row(screen, position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void launcherOpensTheScreenWhoseRowsPlayAndUpGoesBack() throws Exception {
        ActivityController<? extends Activity> controller = openFromLauncher();
        Activity screen = controller.get();
        AudioService service = harness.service(AudioService.class);
        Playlist list = service.getPlaylist();
        // At least two tracks are needed because row 1 is tapped below.
        assertTrue(list.size() > 1);
        for (int i = 0; i < list.size(); i++) {
            assertEquals(list.getItem(i).title, rowTitle(screen, i));
        }

        harness.tapRow(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, list.getCurrentIndex());
        // The title view shows the service's now-playing text, and that text contains the track's
        // title.
        assertEquals(service.getNowPlayingText(), text(screen, R.id.track_title));
        assertTrue(text(screen, R.id.track_title).contains(list.getItem(1).title));
        assertEquals("0:03", text(screen, R.id.time_total));

        shadowOf(screen).clickMenuItem(R.id.share);
        // Sharing from the menu starts an activity whose text is listening_to, filled with the
        // now-playing text.
        assertEquals(screen.getString(R.string.listening_to, service.getNowPlayingText()),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Paused, the current time blinks.
        screen.findViewById(R.id.pause).performClick();
        harness.run();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Half a second after pausing the time is hidden, and after a full second it is back, so
        // it toggles every 500 ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // A stopped screen stops blinking, and blinks again when it starts.
        controller.stop();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        controller.start();
        harness.run();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // From index 1, previous reaches 0 and next returns to 1.
        screen.findViewById(R.id.prev).performClick();
        harness.run();
        assertEquals(0, list.getCurrentIndex());
        screen.findViewById(R.id.next).performClick();
        harness.run();
        assertEquals(1, list.getCurrentIndex());
        // The screen opened anew leaves the playing track alone.
        String playing = service.getNowPlayingText();
        openFromLauncher();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(playing, service.getNowPlayingText());
        // A screen stopped before its services connect keeps no binding.
        int bound = shadowOf(harness.app).getBoundServiceConnections().size();
        Robolectric.buildActivity(screen.getClass()).create().start().stop();
        assertEquals(bound, shadowOf(harness.app).getBoundServiceConnections().size());
        // The stop item acts on the first screen, which is still open, and stops playback in the
        // shared service.
        shadowOf(screen).clickMenuItem(R.id.stop);
        harness.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // Home, the up button, starts MainActivity again.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shuffleAndRepeatChangeAndAreSaved() throws Exception {
        Activity screen = openFromLauncher().get();
        // Every screen reads this one preferences file, and the modes are stored as their enum
        // names.
        SharedPreferences prefs = screen.getSharedPreferences("com.pelberix.soundeffects.AudioActivity", Context.MODE_PRIVATE);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.service(AudioService.class).getPlaylist().shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        // From the starting repeat mode, one click gives ONE_TRACK; the menu item then sets
        // ALL_TRACKS directly.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void rowMenuSetsANotificationSoundAndSharesATrack() throws Exception {
        Activity screen = openFromLauncher().get();
        Playlist list = harness.service(AudioService.class).getPlaylist();
        // Without the right to change settings the user is asked, sent to the settings screen,
        // allows it there and comes back.
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // An errored write-settings app-op means the app may not change system settings, so the
        // ringtone step first asks for that right.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The row menu entry picked here leads to ringtone type 2, RingtoneManager's notification
        // type, as asserted below.
        harness.pickRowMenu(screen, 0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The settings screen's result is fed back with the right now allowed, so the screen goes
        // on and starts SetRingtoneService.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        harness.run();
        Intent set = null;
        // The last delivery to SetRingtoneService is kept, in case more than one reached it.
        for (Intent started : harness.delivered) {
            if (SetRingtoneService.class.getName().equals(started.getComponent().getClassName())) {
                set = started;
            }
        }
        assertNotNull(set);
        assertEquals(2, set.getIntExtra("com.pelberix.soundeffects.SetRingtoneService.RINGTONE_TYPE", 0));
        AudioItem item = set.getParcelableExtra("com.pelberix.soundeffects.SetRingtoneService.AUDIO_ITEM");
        assertEquals(list.getItem(0).uri, item.uri);
        // A RINGTONE_SET broadcast shows the service ran to the end for this item.
        assertTrue(shadowOf(harness.app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.pelberix.soundeffects.SetRingtoneService.RINGTONE_SET".equals(i.getAction())));

        harness.pickRowMenu(screen, 0, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, list.getItem(0).title), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoDialogShowsAndSurvivesRecreationAndGoesWithNoItem() throws Exception {
        ActivityController<? extends Activity> controller = openFromLauncher();
        Playlist list = harness.service(AudioService.class).getPlaylist();
        harness.pickRowMenu(controller.get(), 0, 6);
        // For the first built-in track, every screen titles the dialog with the track's title,
        // those in TAG_TITLE_SCREENS included.
        harness.runUntil(() -> list.getItem(0).title.equals(dialogTitle()));

        // Recreating the screen must bring the managed dialog back with the same title.
        controller.recreate();
        harness.run();
        assertEquals(list.getItem(0).title, dialogTitle());

        // With no track waiting for its info, the progress dialog goes, with the screen's toast if
        // it shows one.
        Activity screen = controller.get();
        // The count is taken first so that screens without a toast can be checked for showing
        // none.
        int toasts = ShadowToast.shownToastCount();
        // Dialog id 3 is the track-info progress dialog. Shown when no track is waiting for its
        // info, it must be gone after the run.
        screen.showDialog(3);
        harness.run();
        assertNull(shadowOf(screen).getDialogById(3));
        Integer toast = NO_ITEM_TOASTS.get(name);
        if (toast != null) {
            assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
        }
        else {
            assertEquals(toasts, ShadowToast.shownToastCount());
        }
    }

    /** The title of the track-info dialog on screen, or null while there is none. */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(R.id.title_text) : null;
        return title != null ? title.getText().toString() : null;
    }

    @Test
    public void aListSavedUnreadableFailsToLoadAndRefreshExpandsTheListUnlessCancelled() throws Exception {
        // An empty JSON object, with no header and no tracks, is saved as this screen's list, so
        // the load fails when the screen opens.
        try (FileOutputStream out = harness.app.openFileOutput(name + "_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        Activity screen = openFromLauncher().get();
        // Broadcast actions and the preferences file use this name. The service class swaps its
        // last dot for an underscore, so Audio337622 gives
        // com.pelberix.soundeffects.Audio337622_PlaylistManager.
        String manager = "com.pelberix.soundeffects." + name + ".PlaylistManager";
        // The first PLAYLIST_NOT_LOADED from this screen's manager carries ERROR_LOADING as its
        // status.
        assertEquals("ERROR_LOADING", shadowOf(harness.app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals(manager + ".broadcast.PLAYLIST_NOT_LOADED")).findFirst().get()
                .getStringExtra("com.pelberix.soundeffects.PlaylistManager.extra.STATUS"));
        // Counting first limits the search to the broadcasts that the refresh caused.
        int before = shadowOf(harness.app).getBroadcastIntents().size();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        harness.run();
        assertTrue(shadowOf(harness.app).getBroadcastIntents().subList(before, shadowOf(harness.app).getBroadcastIntents().size())
                .stream().anyMatch(i -> i.getAction().endsWith("PLAYLIST_EXPANDED")));
        Playlist list = harness.service(AudioService.class).getPlaylist();
        // The last row shows the last track's title, so the list view took the expanded list.
        assertEquals(list.getItem(list.size() - 1).title, rowTitle(screen, list.size() - 1));
        // A JSON playlist entry of the screen's list stands expanded into its tracks.
        for (int i = 0; i < list.size(); i++) {
            assertTrue(list.getItem(i).type != AudioItem.Type.PLAYLIST);
        }

        // A refresh after a cancel ends cancelled, with one error.
        harness.service(Class.forName(manager.replace(".PlaylistManager", "_PlaylistManager")).asSubclass(Service.class))
                .onStartCommand(new Intent(manager + ".action.CANCEL"), 0, 1);
        int sent = shadowOf(harness.app).getBroadcastIntents().size();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        harness.run();
        // The refresh after the cancel finds it set and ends as CANCELLED_EXPANDING, with exactly
        // one ERROR among the new broadcasts.
        assertEquals("CANCELLED_EXPANDING", harness.app.getSharedPreferences(manager, Context.MODE_PRIVATE).getString("STATUS", null));
        assertEquals(1, shadowOf(harness.app).getBroadcastIntents().subList(sent, shadowOf(harness.app).getBroadcastIntents().size())
                .stream().filter(i -> i.getAction().equals(manager + ".broadcast.ERROR")).count());
    }

    @Test
    public void remoteTrackIsDownloadedAndDeletedLiveStreamShowsItsStatsAndIsNoRingtoneAndAMissingAssetHasNoTags() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        CountDownLatch release = new CountDownLatch(1);
        // A thread pool lets other requests be served while slow.wav waits on the latch. Without
        // an executor, every exchange would run on the server's single dispatch thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // /7.html answers with one comma-separated stats line as HTML; every other path gets
            // 4000 zero bytes typed as audio/wav.
            boolean stats = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = stats ? "<html><body>12,1,20,100,9,128,Evening Song</body></html>".getBytes(StandardCharsets.UTF_8)
                    : new byte[4000];
            exchange.getResponseHeaders().set("Content-Type", stats ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // slow.wav sends its first 1000 bytes and then waits for release, for up to five
                // seconds, so its download can be caught in progress and cancelled.
                if (exchange.getRequestURI().getPath().equals("/slow.wav")) {
                    out.write(body, 0, 1000);
                    out.flush();
                    release.await(5, TimeUnit.SECONDS);
                }
                out.write(body);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String remote = base + "/tone.wav";
        String slow = base + "/slow.wav";
        // The id follows the screen's name: Audio337625 gives
        // Audio337625/playlist_815366_686137_337625, because substring(5) drops the first five
        // letters. savedAt is now, so the list loads as fresh.
        String json = "{\"header\": {\"savedAt\": " + System.currentTimeMillis() + ", \"id\": \"" + name + "/playlist_815366_686137_" + name.substring(5) + "\"},"
                + " \"tracks\": [{\"uri\": \"" + remote + "\", \"type\": \"remote\", \"title\": \"Remote tone\"},"
                + " {\"uri\": \"" + base + "/stream\", \"type\": \"live\", \"title\": \"Live radio\"},"
                + " {\"uri\": \"" + slow + "\", \"type\": \"remote\", \"title\": \"Slow tone\"},"
                + " {\"uri\": \"missing.wav\", \"type\": \"asset\", \"title\": \"Missing tone\"}]}";
        try (FileOutputStream out = harness.app.openFileOutput(name + "_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }

        // Rows 0 and 1 show the saved tracks, so the written list replaced the screen's own.
        Activity screen = openFromLauncher().get();
        assertEquals("Remote tone", rowTitle(screen, 0));
        assertEquals("Live radio", rowTitle(screen, 1));

        AudioCacheService cache = harness.service(AudioCacheService.class);
        harness.pickRowMenu(screen, 0, 12);
        // The chosen row entry downloads the remote tone, and its cached copy must hold all 4000
        // bytes served.
        harness.runUntil(() -> cache.getItem(remote) != null && cache.getItem(remote).cached);
        File copy = new File(cache.getCacheFilePath(remote));
        assertEquals(4000, copy.length());
        // Another entry deletes the cached copy, and the test waits until the file is gone.
        harness.pickRowMenu(screen, 0, 19);
        harness.runUntil(() -> !copy.exists());
        // The slow tone is started, caught while DOWNLOADING and cancelled. The latch is released
        // only after the cancel so the server thread can finish, and the partial file must be
        // gone.
        harness.pickRowMenu(screen, 2, 12);
        harness.runUntil(() -> cache.getState(slow) == CacheItem.CacheState.DOWNLOADING);
        harness.pickRowMenu(screen, 2, 13);
        release.countDown();
        harness.runUntil(() -> cache.getState(slow) == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getCacheFilePath(slow)).exists());
        // The screen's own cache index was opened when it bound the cache service.
        assertTrue(harness.delivered.stream().anyMatch(i -> AudioCacheLoader.class.getName().equals(i.getComponent().getClassName())
                && (name + "_cache.dat").equals(i.getStringExtra("com.pelberix.soundeffects.extra.FILENAME"))));

        // The remote file's tags (the shadow retriever answers those registered for its URL) fill
        // the info dialog; a screen whose code prefers a title tag shows it.
        DataSource tagged = DataSource.toDataSource(remote, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        harness.pickRowMenu(screen, 0, 6);
        // The tags are registered for the remote URL only, so no other track receives them.
        String remoteTitle = TAG_TITLE_SCREENS.contains(name) ? "Tagged tone" : "Remote tone";
        harness.runUntil(() -> remoteTitle.equals(dialogTitle()));
        assertEquals("Band", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
        // The user closes it. Robolectric prepares a managed dialog only when it creates it, so
        // the closed dialog is removed for the next one to be prepared as on a device.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);
        harness.pickRowMenu(screen, 1, 6);
        // A live stream's dialog title is the track title, then a blank line, then the song title
        // from the stats line.
        String live = "Live radio" + System.lineSeparator() + System.lineSeparator() + "Evening Song";
        harness.runUntil(() -> live.equals(dialogTitle()));
        Dialog info = ShadowDialog.getLatestDialog();
        String stats = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The listener text is filled with 12 and 9 and the bitrate text with 128, all taken from
        // the served stats line.
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 128)));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);

        // A live stream is no ringtone.
        harness.pickRowMenu(screen, 1, 1);
        // Row 1 is the live stream, so setting it as the ringtone gives the
        // unable_to_set_live_stream toast naming a ringtone.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());

        // Row 3 is missing.wav, which can't be opened. Depending on the screen, this shows the
        // screen's toast, only closes the progress dialog, or opens the info dialog with a blank
        // artist.
        int toasts = ShadowToast.shownToastCount();
        harness.pickRowMenu(screen, 3, 6);
        Integer toast = UNOPENABLE_ASSET_TOASTS.get(name);
        if (toast != null) {
            harness.runUntil(() -> screen.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
        }
        else if (UNOPENABLE_ASSET_CLOSES.contains(name)) {
            harness.runUntil(() -> shadowOf(screen).getDialogById(3) == null);
            // The latest dialog is still the progress dialog, so no info dialog opened after it
            // closed.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertEquals(toasts, ShadowToast.shownToastCount());
        }
        else {
            harness.runUntil(() -> "Missing tone".equals(dialogTitle()));
            assertEquals("", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
        }
    }
}
