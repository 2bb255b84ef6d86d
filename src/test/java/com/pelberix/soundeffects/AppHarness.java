package com.pelberix.soundeffects;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app under Robolectric as a device would: the services the app binds and starts are
 * real instances (one per class), started intents are delivered to them, and the main looper runs
 * until the app is idle. Media files play as 3-second sounds.
 */
final class AppHarness {
    static final String CACHE_START = "com.pelberix.soundeffects.AudioCache.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /** Every intent delivered to a service, in order. */
    final List<Intent> delivered = new ArrayList<>();
    private int startId;

    AppHarness() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent audioStart = new Intent("com.pelberix.soundeffects.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(audioStart));
        Intent cacheStart = new Intent(CACHE_START, null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cacheStart));
    }

    /** The app's one instance of a service, created on first use. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(services.computeIfAbsent(type.getName(),
                name -> Robolectric.buildService(type).create().get()));
    }

    /** Delivers started intents and runs the main looper until done holds (5 s at most). */
    void runUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                    Service service = service(type);
                    delivered.add(next);
                    if (service instanceof IntentService) {
                        // Its work runs here, in order, as its worker thread would run it.
                        Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                        work.setAccessible(true);
                        work.invoke(service, next);
                    }
                    else {
                        service.onStartCommand(next, 0, ++startId);
                    }
                }
            }
            ShadowLooper.idleMainLooper();
            if (done.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Delivers what is pending until nothing is started any more. */
    void run() throws Exception {
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
    }

    /** Opens the screen an intent names, through create, start and resume. */
    ActivityController<? extends Activity> open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        run();
        return controller;
    }

    /** The row view at position of the screen's track list, laid out. */
    static View row(Activity screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 360, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row at position. */
    void tapRow(Activity screen, int position) throws Exception {
        row(screen, position).performClick();
        run();
    }

    /** Long-presses the row at position and picks the context-menu item of group, as a user does. */
    void pickRowMenu(Activity screen, int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        MenuItem pick = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                pick = menu.getItem(i);
            }
        }
        assertTrue("no menu item of group " + group, pick != null);
        screen.onContextItemSelected(pick);
        run();
    }
}
