/*
 * Keeps a per-URI session of downloaded audio files and coordinates three helper services through
 * broadcasts: a downloader, a saver that writes the session to a cache file, and a loader that
 * reads it back. Save, load and download requests arrive through onStartCommand or direct calls on
 * a bound instance and start a helper with startService. The matching nested receiver later folds
 * the helper's result into the session and re-broadcasts it under an AudioCache action for the
 * rest of the app. A finished load replaces the session object wholesale, and the loading, saving
 * and pending file-name fields sequence save-then-load when switching cache files. CacheSession
 * calls are forwarded to the current session, with fallback values once onDestroy has set it to
 * null.
 */
package com.pelberix.soundeffects;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.pelberix.soundeffects.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Service to download and cache files from URIs.
 */
public class AudioCacheService extends Service implements CacheSession {
    /**
     * Hash to maintain the state of downloaded files.
     */
    private CacheSession session = new AudioCacheMap();
    /**
     * Flag to indicate a cache save operation is running.
     */
    private boolean saving;
    /**
     * Flag to indicate a cache load operation is running.
     */
    private boolean loading;
    /**
     * File name for the cache file currently being saved.
     */
    private String savingFileName;
    /**
     * File name for the cache file currently being loaded.
     */
    private String loadingFileName;
    /**
     * File name for the cache file currently loaded.
     */
    private String loadedFileName = "";
    /**
     * File name for the cache file waiting to be loaded.
     */
    private String pendingFileName = "";
    /**
     * Listener object to be called when a cache item state changes.
     */
    private CacheListener listener;
    /**
     * A reference to FileDownloaderReceiver class. The receiver is kept as a
     * member field so it can be unregistered when the service is destroyed.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * A reference to AudioCacheSaverReceiver class. The receiver is kept as a
     * member field so it can be unregistered when the service is destroyed.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * A reference to AudioCacheLoaderReceiver class. The receiver is kept as a
     * member field so it can be unregistered when the service is destroyed.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handler bound to the thread that created the service.
     */
    private final Handler handler = new Handler();

    /*
     * (non-Javadoc)
     * @see com.pelberix.soundeffects.CacheSession#getItem(java.lang.String)
     */
    @Override
    public final CacheItem getItem(final String fromUri) {
        // Every CacheSession method forwards to the current session; the null check matters
        // because onDestroy sets session to null, after which getters return neutral values (an
        // empty item here) and setters do nothing.
        if (session != null) {
            return session.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /*
     * (non-Javadoc)
     * @see com.pelberix.soundeffects.CacheSession#getCachePath()
     */
    @Override
    public final String getCachePath() {
        // Starts empty so a destroyed service reports an empty path rather than null.
        String path = "";
        if (session != null) {
            path = session.getCachePath();
        }
        return path;
    }

    /*
     * (non-Javadoc)
     * @see com.pelberix.soundeffects.CacheSession#setListener(
     *      com.pelberix.soundeffects.CacheSession.CacheListener)
     */
    @Override
    public final void setListener(final CacheListener listener) {
        // The listener is not handed to the session; each session gets a wrapper listener
        // (attached in onCreate and on LOADED) that reads this field at callback time, so a
        // listener set here keeps working after a load replaces the session.
        this.listener = listener;
    }

    /*
     * (non-Javadoc)
     * @see com.pelberix.soundeffects.CacheSession#setBytesCopied(
     *      java.lang.String, int)
     */
    @Override
    public final void setBytesCopied(final String fromUri, final int bytesCopied) {
        if (session != null) {
            session.setBytesCopied(fromUri, bytesCopied);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.pelberix.soundeffects.CacheSession#setBytesCopiedAndState(
     *      java.lang.String, int,
     *      com.pelberix.soundeffects.CacheItem.CacheState)
     */
    @Override
    public final void setBytesCopiedAndState(final String fromUri, final int bytesCopied, final CacheState state) {
        if (session != null) {
            session.setBytesCopiedAndState(fromUri, bytesCopied, state);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.pelberix.soundeffects.CacheSession#setState(
     *      java.lang.String,
     *      com.pelberix.soundeffects.CacheItem.CacheState)
     */
    @Override
    public final void setState(final String fromUri, final CacheState state) {
        if (session != null) {
            session.setState(fromUri, state);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.pelberix.soundeffects.CacheSession#setFileName(
     *      java.lang.String, java.lang.String)
     */
    @Override
    public final void setFileName(final String fromUri, final String targetPath) {
        if (session != null) {
            session.setFileName(fromUri, targetPath);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.pelberix.soundeffects.CacheSession#setCached(
     *      java.lang.String, boolean)
     */
    @Override
    public final void setCached(final String fromUri, final boolean isDownloaded) {
        if (session != null) {
            session.setCached(fromUri, isDownloaded);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.pelberix.soundeffects.CacheSession#setPosition(
     *      java.lang.String, int)
     */
    @Override
    public final void setPosition(final String fromUri, final int position) {
        if (session != null) {
            session.setPosition(fromUri, position);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.pelberix.soundeffects.CacheSession#contains(java.lang.String)
     */
    @Override
    public final boolean contains(final String fromUri) {
        if (session != null) {
            return session.contains(fromUri);
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.pelberix.soundeffects.CacheSession#isDownloaded(java.lang.String)
     */
    @Override
    public final boolean isDownloaded(final String fromUri) {
        if (session != null) {
            return session.isDownloaded(fromUri);
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.pelberix.soundeffects.CacheSession#getState(java.lang.String)
     */
    @Override
    public final CacheState getState(final String fromUri) {
        // NONE is what every URI reports once the service has been destroyed.
        if (session != null) {
            return session.getState(fromUri);
        }
        return CacheState.NONE;
    }

    /*
     * (non-Javadoc)
     * @see com.pelberix.soundeffects.CacheSession#getCacheFilePath(java.lang.String)
     */
    @Override
    public final String getCacheFilePath(final String fromUri) {
        if (session != null) {
            return session.getCacheFilePath(fromUri);
        }
        return "";
    }

    /*
     * (non-Javadoc)
     * @see com.pelberix.soundeffects.CacheSession#getFileName(java.lang.String)
     */
    @Override
    public final String getFileName(final String fromUri) {
        if (session != null) {
            return session.getFileName(fromUri);
        }
        return "";
    }

    /*
     * (non-Javadoc)
     * @see com.pelberix.soundeffects.CacheSession#generateFileName(java.lang.String)
     */
    @Override
    public final String generateFileName(final String fromUri) {
        if (session != null) {
            // download calls this, then records the result with setFileName before reading
            // getCacheFilePath for the downloader's target path.
            return session.generateFileName(fromUri);
        }
        return "";
    }

    /**
     * A receiver class to receive broadcast events from AudioCacheLoader. The
     * class implements the onReceive method to be called by broadcast manager
     * for state changes of loading the cache file.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver {
        /**
         * Receiver callback method implementation to receive AudioCacheLoader
         * broadcast events. AudioCacheLoader sends LOADED, CANCELLED and ERROR
         * events.
         *
         * {@inheritDoc}
         */
        @Override
        public final void onReceive(final Context context,
                final Intent intent) {
            // Each branch acts only when the FILENAME extra matches loadingFileName, so a result
            // for a load that was superseded, or started before this service instance was created,
            // is ignored.
            String action = intent.getAction();

            if ("com.pelberix.soundeffects.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(
                        "com.pelberix.soundeffects.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The loaded map replaces the whole session, so all item state held by the
                    // previous session is discarded; the cast expects the loader to send an
                    // AudioCacheMap parcel.
                    session = (AudioCacheMap) intent.getParcelableExtra(
                            "com.pelberix.soundeffects.extra.AUDIO_CACHE");

                    // A completed load of the pending file satisfies the queued switch, so
                    // clearing it stops a later save result from loading the same file again.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // The freshly unparcelled session gets the same wrapper listener as in
                    // onCreate; without it, state changes after a load would be neither broadcast
                    // nor forwarded to the listener field.
                    session.setListener(new CacheListener() {
                        @Override
                        public void onStateChanged(final String fromUri,
                                final CacheState state) {
                            broadcastStatus(fromUri, state);
                            if (listener != null) {
                                listener.onStateChanged(fromUri, state);
                            }
                        }
                    });

                    // loadingFileName becomes empty after LOADED is broadcast, so a repeated
                    // LOADED for the same name is then ignored.
                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.pelberix.soundeffects.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                final String fileName = intent.getStringExtra(
                        "com.pelberix.soundeffects.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                	// A cancelled or failed load leaves the previous session and loadedFileName
                	// untouched.
                	broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.pelberix.soundeffects.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                final String fileName = intent.getStringExtra(
                        "com.pelberix.soundeffects.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                	// broadcastError sends an empty FILE extra, so receivers of this event cannot
                	// tell which cache file was involved.
                	broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * A receiver class to receive broadcast events from AudioCacheSaver. The
     * class implements the onReceive method to be called by broadcast manager
     * for state changes of saving cache file.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver {
        /**
         * Receiver callback method implementation to receive broadcast events
         * from AudioCacheSaver. AudioCacheSaver sends SAVED, CANCELLED and
         * ERROR events.
         *
         * {@inheritDoc}
         */
        @Override
        public final void onReceive(final Context context,
                final Intent intent) {
            // Save results are matched against savingFileName the same way load results are
            // matched against loadingFileName.
            String action = intent.getAction();

            if ("com.pelberix.soundeffects.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra(
                        "com.pelberix.soundeffects.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                	broadcastSaved(fileName);
                    saving = false;
                    savingFileName = "";
                    // After a save that ends with any of the three events, a file queued by
                    // setCacheFile is loaded next, completing the save-then-load switch. Example:
                    // with "a.dat" loaded, setCacheFile("b.dat") sets pending to "b.dat" and saves
                    // "a.dat"; SAVED for "a.dat" then calls loadCache("b.dat").
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        // loadCache clears pendingFileName itself when it starts that load; this
                        // assignment also clears it when loadCache returns early, for example when
                        // that name is already being loaded.
                        pendingFileName = "";
                    }
                }
            } else if ("com.pelberix.soundeffects.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                final String fileName = intent.getStringExtra(
                        "com.pelberix.soundeffects.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                	broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    // The same continuation runs after a cancelled save, so the switch still
                    // happens and the old session is replaced once the new load finishes.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.pelberix.soundeffects.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                final String fileName = intent.getStringExtra(
                        "com.pelberix.soundeffects.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                	broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Private method to initiate saving of cache file.
     *
     * @param fileName The file name for the cache file.
     */
    private void saveCache(final String fileName) {
        // The guard skips empty names, a destroyed session and a second request for the file
        // already being saved; a request for a different name overwrites savingFileName, so the
        // receiver then ignores results of the earlier save.
        if (fileName != null && fileName.length() > 0 && session != null
                && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this,
                    AudioCacheSaver.class);
            // The saver receives the whole session as a Parcelable extra together with the target
            // file name.
            intent.putExtra("com.pelberix.soundeffects.extra.AUDIO_CACHE",
                    (AudioCacheMap)session);
            intent.putExtra(
                    "com.pelberix.soundeffects.extra.FILENAME", fileName);

            // saving is set here and cleared only by the saver receiver or onDestroy.
            saving = true;
            savingFileName = fileName;

            startService(intent);
        }
    }

    /**
     * Method to broadcast stateChange message when file download state
     * changes.
     *
     * @param fromUri The URI of the file.
     * @param state The download state of the file.
     */
    final void broadcastStatus(final String fromUri, final CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.pelberix.soundeffects.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name string, so receivers compare against CacheState names
        // rather than the enum itself.
        intent.putExtra("com.pelberix.soundeffects.extra.STATUS", state.name());
        intent.putExtra("com.pelberix.soundeffects.extra.FILE", fromUri);

        sendBroadcast(intent);
    }

    /**
     * Method to broadcast error message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelberix.soundeffects.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is empty here; FileDownloaderReceiver's ERROR branch puts the downloader's error
        // message in FILE instead when one is supplied.
        intent.putExtra("com.pelberix.soundeffects.extra.FILE", "");

        sendBroadcast(intent);
    }

    /**
     * Method to broadcast that the cache file was saved.
     *
     * @param fileName The file name for the cache file that was saved.
     */
    final void broadcastSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pelberix.soundeffects.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.pelberix.soundeffects.extra.FILENAME", fileName);

        sendBroadcast(intent);
    }

    /**
     * Method to broadcast that the cache file was loaded.
     *
     * @param fileName The file name for the cache file that was loaded.
     */
    final void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pelberix.soundeffects.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.pelberix.soundeffects.extra.FILENAME", fileName);

        sendBroadcast(intent);
    }

    /**
     * Method to broadcast that the cache file save/load was cancelled.
     *
     * @param fileName The file name for the cache file save/load was cancelled.
     */
    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pelberix.soundeffects.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.pelberix.soundeffects.extra.FILENAME", fileName);

        // Used for both cancelled saves and cancelled loads; the intent carries only the file
        // name, not which operation stopped.
        sendBroadcast(intent);
    }

    /**
     * A receiver class to receive broadcast events from FileDownloader. The
     * class implements the onReceive method to be called by broadcast manager
     * for state changes of the file download.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver {
        /**
         * Receiver callback method implementation to receive FileDownloader
         * broadcast events. FileDownloader sends DOWNLOADING, DOWNLOADED,
         * CANCELLED and ERROR events.
         *
         * {@inheritDoc}
         */
        @Override
        public final void onReceive(final Context context,
                final Intent intent) {
            // Each branch drops events for URIs the session does not contain, so a download whose
            // URI is missing from a newly loaded session reports nothing.
            String action = intent.getAction();

            // Only one branch can match because each compares against a different action, even
            // though this first test is a separate if rather than part of the else-if chain.
            if ("com.pelberix.soundeffects.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.pelberix.soundeffects.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && session.contains(fromUri)) {
                    final String targetPath = intent.getStringExtra(
                            "com.pelberix.soundeffects.extra.TO_PATH");

                    // The DOWNLOADING broadcast below re-announces the downloader's event under
                    // the AudioCache action, carrying the URI and target path.
                    session.setState(fromUri, CacheState.DOWNLOADING);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(
                            "com.pelberix.soundeffects.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(
                            "com.pelberix.soundeffects.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra(
                            "com.pelberix.soundeffects.extra.TO_PATH", targetPath);

                    sendBroadcast(downloadingIntent);
                }
            }

            if ("com.pelberix.soundeffects.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.pelberix.soundeffects.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && session.contains(fromUri)) {
                    final String targetPath = intent.getStringExtra(
                            "com.pelberix.soundeffects.extra.TO_PATH");

                    // Marking the item cached is what lets a later download call for this URI
                    // without overwrite report ALREADY_IN_CACHE instead of downloading again, as
                    // long as the file still exists.
                    session.setCached(fromUri, true);
                    session.setState(fromUri, CacheState.DOWNLOADED);

                    // The autoplay flag travels from download to FileDownloader, back through this
                    // event and out on the DOWNLOADED broadcast, so the requester's choice
                    // survives the asynchronous round trip.
                    boolean autoplay = intent.getBooleanExtra(
                            "com.pelberix.soundeffects.extra.AUTOPLAY", false);

                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction(
                            "com.pelberix.soundeffects.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra(
                            "com.pelberix.soundeffects.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra(
                            "com.pelberix.soundeffects.extra.TO_PATH", targetPath);
                    downloadedIntent.putExtra(
                            "com.pelberix.soundeffects.extra.AUTOPLAY", autoplay);

                    sendBroadcast(downloadedIntent);
                }
            } else if ("com.pelberix.soundeffects.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.pelberix.soundeffects.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && session.contains(fromUri)) {
                    // A cancelled download only records the state; no AudioCache broadcast is sent
                    // for it here.
                    session.setState(fromUri, CacheState.CANCELLED);
                }
            } else if ("com.pelberix.soundeffects.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.pelberix.soundeffects.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && session.contains(fromUri)) {
                    session.setState(fromUri, CacheState.ERROR);

                	String errorMessage = intent.getStringExtra(
                			"com.pelberix.soundeffects.extra.ERROR_MESSAGE");
                	// A non-empty error message from the downloader is forwarded in the FILE
                	// extra; without one, the generic broadcastError is sent with an empty FILE.
                	if (errorMessage != null && errorMessage.length() > 0) {
	                	Intent errorIntent = new Intent();
		                errorIntent.setAction("com.pelberix.soundeffects.AudioCache.broadcast.ERROR");
	                	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                errorIntent.putExtra("com.pelberix.soundeffects.extra.FILE", errorMessage);

		                sendBroadcast(errorIntent);
                	} else {
		                broadcastError();
                	}
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        // The field initialiser has already created a map; this replaces it when it is missing or
        // is the shared EMPTY instance, so the listener below is never attached to EMPTY.
        if (session == null || session == AudioCacheMap.EMPTY) {
            session = new AudioCacheMap();
        }
        // The wrapper broadcasts STATUS_CHANGE for every state change it receives and then
        // forwards to the listener field if one is set.
        session.setListener(new CacheListener() {
            @Override
            public void onStateChanged(final String fromUri,
                    final CacheState state) {
                broadcastStatus(fromUri, state);
                if (listener != null) {
                    listener.onStateChanged(fromUri, state);
                }
            }
        });

        // The null checks keep onCreate from registering a receiver twice; the matching flags are
        // reset only when that receiver is newly registered.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelberix.soundeffects.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pelberix.soundeffects.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pelberix.soundeffects.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelberix.soundeffects.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelberix.soundeffects.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction(
                    "com.pelberix.soundeffects.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.pelberix.soundeffects.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // Resetting here means a save begun before this receiver existed is forgotten; its
                // SAVED event cannot match the empty savingFileName.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.pelberix.soundeffects.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction(
                    "com.pelberix.soundeffects.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelberix.soundeffects.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Registers a receiver that only accepts broadcasts sent from within
     * this application.
     *
     * @param receiver The receiver to register.
     * @param filter The intent filter for the receiver.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver,
            final IntentFilter filter) {
        // From API level 33 the receivers are registered as not exported, so other apps cannot
        // deliver broadcasts to them; older versions use the two-argument form, which has no such
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save below, so this instance never receives
        // that save's result.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // The currently loaded cache is saved on destruction; when nothing was loaded,
        // loadedFileName is empty and saveCache does nothing, and savingFileName has just been
        // cleared so its guard cannot skip the save.
        saveCache(loadedFileName);

        if (session != null) {
            session.setListener(null);
        }
        // From here on every CacheSession method on this service returns its fallback value.
        session = null;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {

        // Actions are matched by exact string; START and SET_ITEM only make sure the service is
        // running, and unknown actions are ignored. START_NOT_STICKY means the system does not
        // restart the service after killing it.
        String action = intent.getAction();

        if (action.equals("com.pelberix.soundeffects.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.pelberix.soundeffects.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.pelberix.soundeffects.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty name falls back to the same default file for both save and
                // load.
                fileName = "com.pelberix.soundeffects_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.pelberix.soundeffects.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.pelberix.soundeffects.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.pelberix.soundeffects_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.pelberix.soundeffects.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.pelberix.soundeffects.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.pelberix.soundeffects.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pelberix.soundeffects.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pelberix.soundeffects.extra.AUTOPLAY", false);
            // overwrite only decides whether an existing cached file short-circuits the request;
            // the downloader itself receives OVERWRITE false in download.
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.pelberix.soundeffects.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.pelberix.soundeffects.extra.FROM_URI");
            // delete's boolean result is discarded here; callers learn the outcome only from
            // broadcasts.
            delete(fromUri);
        }
        return START_NOT_STICKY;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onUnbind(android.content.Intent)
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * Method to invoke loading the cache file.
     */
    final void loadCache(final String fileName) {
        // Same guard shape as saveCache, keyed on loadingFileName; starting a load for a different
        // file makes the receiver ignore results of the earlier load.
        if (fileName != null && fileName.length() > 0 && session != null
                && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this,
                    AudioCacheLoader.class);
            intent.putExtra(
                    "com.pelberix.soundeffects.extra.FILENAME", fileName);

            // The flags are set before startService so that the loader's later broadcast finds
            // loadingFileName already matching.
            loading = true;
            loadingFileName = fileName;

            startService(intent);

            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Switches to the given cache file, saving the currently loaded cache
     * first if another one is loaded.
     *
     * @param fileName The file name for the cache file.
     */
    public final void setCacheFile(final String fileName) {
        // fileName must not be null, and an empty name is ignored. A first call loads directly;
        // switching to another file saves the current one and queues the new one in
        // pendingFileName for the saver receiver; asking for the loaded file again cancels any
        // queued switch.
        if (fileName.length() > 0) {
            if (loadedFileName != null && loadedFileName.length() != 0) {
                // Cache loaded once.
                if (!fileName.equals(loadedFileName)) {
                    // Save then load.
                    pendingFileName = fileName;
                    // loadedFileName changes only when LOADED arrives, so until then getItem and
                    // the other CacheSession methods still answer from the old session.
                    saveCache(loadedFileName);
                } else {
                    pendingFileName = "";
                }
            } else {
                // Cache has not been loaded yet.
                loadCache(fileName);
            }
        }
    }

    /**
     * Method to initiate download from URI.
     *
     * @param fromUri The URI to download file from.
     */
    public final boolean download(final String fromUri, final boolean overwrite,
            final boolean autoplay) {
        // Returns true when the item was already cached or a download was started, and false when
        // the URI is empty, the service is destroyed or storage is unavailable.
        if (session != null && fromUri != null && fromUri.length() > 0) {
            // The short-circuit needs both the cached flag and the file on disk; a flagged item
            // whose file was removed falls through and is downloaded again.
            if (!overwrite && isDownloaded(fromUri)) {
                String toPath = getCacheFilePath(fromUri);
                File audioFile = new File(toPath);
                if (audioFile != null && audioFile.exists()) {
                    // If already downloaded, nothing to do.
                    session.setState(fromUri, CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.pelberix.soundeffects.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", fromUri);
                    intent.putExtra("com.pelberix.soundeffects.extra.TO_PATH", toPath);
                    intent.putExtra("com.pelberix.soundeffects.extra.AUTOPLAY", autoplay);

                    sendBroadcast(intent);
                    return true;
                }
            }

            // Storage is checked only after the cache short-circuit, so an already cached item is
            // reported even when this check would fail.
            if (!CachePreferences.isStorageAvailable()) {
                return false;
            }

            // QUEUED is set before the downloader starts; cancelDownload does nothing in this
            // state, and the DOWNLOADING event from FileDownloader moves it on.
            session.setState(fromUri, CacheState.QUEUED);

            // Make sure the target directory exists.
            File cachePathFile = new File(session.getCachePath());
            cachePathFile.mkdirs();

            // Get a suitable file name.
            String targetFileName = generateFileName(fromUri);

            // Add a mapping to the fromUri.
            session.setFileName(fromUri, targetFileName);

            // Start the downloader service.
            Intent downloadIntent = new Intent(this,
                    FileDownloader.class);
            downloadIntent.putExtra(
                    "com.pelberix.soundeffects.extra.FROM_URI", fromUri);
            // Read after setFileName so the target path reflects the file name just recorded for
            // this URI.
            downloadIntent.putExtra(
                    "com.pelberix.soundeffects.extra.TO_PATH", getCacheFilePath(fromUri));
            downloadIntent.putExtra(
                    "com.pelberix.soundeffects.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra(
                    "com.pelberix.soundeffects.extra.AUTOPLAY", autoplay);
            // OVERWRITE false is sent whatever the caller passed; the caller's overwrite argument
            // only affects the short-circuit above.
            downloadIntent.putExtra(
                    "com.pelberix.soundeffects.extra.OVERWRITE", false);
            // Audio is requested through the Accept header, and HTML responses are listed as
            // unacceptable MIME types.
            ArrayList<String> mimeTypes = new ArrayList<String>();
            mimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra(
                    "com.pelberix.soundeffects.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(downloadIntent);

            // Exit.
            return true;
        }
        return false;
    }

    /**
     * Only a DOWNLOADING item is cancelled, by sending CANCEL for the URI to FileDownloader;
     * QUEUED and every other state are left alone, and the state change arrives later through the
     * downloader's CANCELLED event.
     */
    public final void cancelDownload(final String fromUri) {
        if (session != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = session.getState(fromUri);
            if (CacheState.QUEUED != state) {
                if (CacheState.DOWNLOADING == state) {
                    Intent intent = new Intent("com.pelberix.soundeffects.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", fromUri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Deletes the cached file of the given URI.
     *
     * @return TRUE if the cache item was handled, FALSE otherwise.
     */
    public final boolean delete(final String fromUri) {
    	// Returns false for an empty URI, a destroyed service, unavailable storage or an item not
    	// marked downloaded; any downloaded item returns true, even when its file is already gone.
    	if (session != null && fromUri != null && fromUri.length() > 0) {
            if (!CachePreferences.isStorageAvailable()) {
                return false;
            }

            if (isDownloaded(fromUri)) {
	    		final String toPath = getCacheFilePath(fromUri);
	    		if (toPath != null && toPath.length() > 0) {
	    			File audioFile = new File(toPath);
	    			if (audioFile != null && audioFile.exists()) {
	    				// On success the item stays in the session but is marked not cached and
	    				// READY, so a later download fetches it again.
	    				FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
							@Override
							public void onComplete(boolean isDeleted) {
								Intent intent;

								if (isDeleted) {
									session.setCached(fromUri, false);
									session.setState(fromUri, CacheState.READY);
									intent = new Intent();
				                	intent.setAction("com.pelberix.soundeffects.AudioCache.broadcast.DELETED");
				                	intent.addCategory(Intent.CATEGORY_DEFAULT);
				                	intent.putExtra("com.pelberix.soundeffects.extra.FROM_URI", fromUri);
				                	intent.putExtra("com.pelberix.soundeffects.extra.TO_PATH", toPath);
				                } else {
		    	                	// On failure the item state is unchanged, and the ERROR
		    	                	// broadcast carries a localized message containing the path,
		    	                	// plus the URI in FILE.
		    	                	String errorMessage = getString(R.string.unable_to_delete_file, toPath);
				                	intent = new Intent();
				                	intent.setAction("com.pelberix.soundeffects.AudioCache.broadcast.ERROR");
				                	intent.addCategory(Intent.CATEGORY_DEFAULT);
		    	                	intent.putExtra("com.pelberix.soundeffects.extra.ERROR_MESSAGE", errorMessage);
				                	intent.putExtra("com.pelberix.soundeffects.extra.FILE", fromUri);
				                }

	    		                sendBroadcast(intent);
							}
    					};
						FileDeleter fileDeleter = new FileDeleter(callback);
    					// Deletion runs through FileDeleter and the method returns true without
    					// waiting for the outcome, which is reported only by the callback's
    					// broadcast.
    					fileDeleter.execute(toPath);
    					return true;
                    } else {
	    				// When the file is already gone, the item is reset at once and no
	    				// broadcast is sent.
	    				session.setCached(fromUri, false);
	    				session.setState(fromUri, CacheState.READY);
	    			}
                }
                return true;
            }
        }
    	return false;
    }
}
