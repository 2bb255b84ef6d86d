package com.pelberix.soundeffects;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the download cache's helper services (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver): each start request is queued and run on a worker thread (one thread, in the
 * order received, unless a subclass gives another worker), and the service stops itself when none
 * is left. Requests that run after the service is destroyed end as cancelled. Results go out as
 * broadcasts only this app receives.
 */
abstract class CacheWorkService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService worker;
    /** Requests queued or running; only touched on the main thread. */
    private int pending;
    private int lastStartId;
    private volatile boolean destroyed;

    private final Runnable done = new Runnable() {
        @Override
        public void run() {
            pending--;
            stopIfIdle();
        }
    };

    /**
     * Handles one start request on the main thread, queueing any work.
     */
    abstract void handle(Intent intent);

    /**
     * @return The executor that runs the requests.
     */
    ExecutorService newWorker() {
        return Executors.newSingleThreadExecutor();
    }

    @Override
    public void onCreate() {
        worker = newWorker();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        lastStartId = startId;
        handle(intent);
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        worker.shutdown();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Runs the request on the worker.
     */
    final void queue(final Runnable request) {
        pending++;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request.run();
                } finally {
                    handler.post(done);
                }
            }
        });
    }

    private void stopIfIdle() {
        if (pending == 0) {
            stopSelf(lastStartId);
        }
    }

    /**
     * @return TRUE once the service is destroyed.
     */
    final boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Sends the broadcast, category DEFAULT, to this app's receivers only.
     */
    final void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
