/*
 * Downloads requested through start intents, one thread per download, and answers each request
 * with broadcasts. handle runs on the main thread and keys each request by its source URI in a
 * concurrent map, so repeated requests for that URI are dropped while it is pending. A CANCEL only
 * sets a flag, which the worker checks before it connects and between reads. Each Download removes
 * its own entry when it ends, however it ends, which lets the same URI be requested again.
 */
package com.pelberix.soundeffects;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service that downloads a file over HTTP from extra FROM_URI to extra TO_PATH, each download on
 * its own thread (AudioCacheService cancels only running downloads, not queued ones). It sends
 * extra ACCEPT_HEADER as the Accept header, refuses the content types in extra
 * UNACCEPTABLE_MIME_TYPES, keeps an existing target unless extra OVERWRITE is set, and stops a
 * download on action CANCEL (with its FROM_URI). It broadcasts DOWNLOADING, DOWNLOADED, CANCELLED
 * and ERROR (with ERROR_MESSAGE). The data goes to TO_PATH + ".part" and is renamed when complete.
 */
public class FileDownloader extends CacheWorkService {
    private static final String EXTRA = "com.pelberix.soundeffects.extra.";
    private static final String BROADCAST = "com.pelberix.soundeffects.FileDownloader.broadcast.";

    /** Downloads not yet finished, by source URI. */
    private final Map<String, Download> downloads = new ConcurrentHashMap<String, Download>();

    /**
     * A cached pool starts a thread for each queued download when none is idle, so a slow download
     * does not hold up the others.
     */
    @Override
    ExecutorService newWorker() {
        return Executors.newCachedThreadPool();
    }

    @Override
    void handle(final Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A CANCEL for a URI with no pending download does nothing.
        if ("com.pelberix.soundeffects.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = downloads.get(fromUri);
            if (download != null) {
                download.cancelled = true;
            }
        } else if (!downloads.containsKey(fromUri)) {
            Download download = new Download(intent);
            downloads.put(fromUri, download);
            queue(download);
        }
    }

    /**
     * One download request.
     */
    private final class Download implements Runnable {
        private final String fromUri;
        private final String toPath;
        private final String accept;
        private final boolean autoplay;
        private final boolean overwrite;
        private final List<String> unacceptableTypes;
        /**
         * Set on the main thread by a CANCEL and read by the worker thread, hence volatile.
         */
        volatile boolean cancelled;

        Download(final Intent intent) {
            fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            toPath = intent.getStringExtra(EXTRA + "TO_PATH");
            accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
            overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
            unacceptableTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        }

        private boolean isCancelled() {
            // Destroying the service cancels every download as well.
            return cancelled || isDestroyed();
        }

        @Override
        public void run() {
            File target = new File(toPath);
            File part = new File(toPath + ".part");
            try {
                // A download that was cancelled before its thread started reports CANCELLED
                // without connecting.
                if (isCancelled()) {
                    send("CANCELLED");
                } else if (target.exists() && !overwrite) {
                    send("DOWNLOADED");
                } else {
                    send("DOWNLOADING");
                    fetch(target, part);
                }
            } catch (IOException e) {
                // Only the partial file is removed; an existing target is left as it was.
                part.delete();
                sendError(getString(R.string.download_failed, fromUri, String.valueOf(e.getMessage())));
            } finally {
                // Removing the entry here, after the last broadcast, lets a later request for the
                // same URI start a new download.
                downloads.remove(fromUri);
            }
        }

        private void fetch(final File target, final File part) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Only 2xx statuses pass: 204 / 100 = 2 is accepted, 304 / 100 = 3 is refused.
                // This returns without throwing, so no partial file is written and run deletes
                // nothing.
                if (code / 100 != 2) {
                    sendError(getString(R.string.download_http_error, fromUri, code));
                    return;
                }
                String type = connection.getContentType();
                // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg"
                // before it is compared. A missing type becomes "".
                type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
                if (unacceptableTypes != null && unacceptableTypes.contains(type)) {
                    sendError(getString(R.string.download_refused_type, fromUri, type));
                    return;
                }
                target.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancellation is checked before each read, so a cancel takes effect after at
                    // most one more buffer, or after a blocked read ends or times out.
                    while (!isCancelled() && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // The partial file is not renamed after a cancel, so an incomplete download never
                // takes the target's name.
                if (isCancelled()) {
                    part.delete();
                    send("CANCELLED");
                } else if (part.renameTo(target)) {
                    send("DOWNLOADED");
                } else {
                    // Thrown so that run deletes the partial file and broadcasts ERROR.
                    throw new IOException("cannot rename " + part + " to " + target);
                }
            } finally {
                connection.disconnect();
            }
        }

        private void send(final String event) {
            Intent intent = new Intent(BROADCAST + event);
            intent.putExtra(EXTRA + "FROM_URI", fromUri);
            // CANCELLED carries only FROM_URI; the other events also carry TO_PATH.
            if (!"CANCELLED".equals(event)) {
                intent.putExtra(EXTRA + "TO_PATH", toPath);
            }
            if ("DOWNLOADED".equals(event)) {
                intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
            }
            broadcast(intent);
        }

        private void sendError(final String message) {
            Intent intent = new Intent(BROADCAST + "ERROR");
            intent.putExtra(EXTRA + "FROM_URI", fromUri);
            intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
            broadcast(intent);
        }
    }
}
