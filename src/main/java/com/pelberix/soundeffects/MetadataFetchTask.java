package com.pelberix.soundeffects;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's statistics from its SHOUTcast server's /7.html page and gives them to
 * an {@link ActionCallback} as {@link TrackMetadata}. The page body is one line:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * <p>
 * Both callbacks run on the main thread. When the page cannot be had or read, {@code onError}
 * comes first with the stream URL that was passed to {@code execute} and one of the codes below;
 * then {@code onResult} always follows, with {@link TrackMetadata#empty()} when there are no
 * statistics. A cancelled fetch reports nothing.
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
    /** The page came back but is not a 7.html statistics line. */
    static final int ERROR_UNREADABLE_PAGE = -1;
    /** The page could not be fetched: bad URL, no connection, timeout or an HTTP error status. */
    static final int ERROR_FETCH_FAILED = -3;

    private static final int TIMEOUT_MS = 15000;
    /** The statistics line is short; a server that streams audio instead is not read further. */
    private static final int MAX_PAGE_CHARS = 8192;

    /** Receives the result of one fetch. */
    interface ActionCallback {
        void onResult(TrackMetadata metadata);

        void onError(String url, int code);
    }

    private final ActionCallback callback;
    private String streamUrl;
    private int errorCode;

    MetadataFetchTask(ActionCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        streamUrl = params[0];
        String page;
        try {
            page = fetch(statsUrl(streamUrl));
        } catch (IOException e) {
            errorCode = ERROR_FETCH_FAILED;
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = parse(page);
        if (metadata == null) {
            errorCode = ERROR_UNREADABLE_PAGE;
            return TrackMetadata.empty();
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (errorCode != 0) {
            callback.onError(streamUrl, errorCode);
        }
        callback.onResult(metadata);
    }

    /** The server's statistics page: same scheme, host and port as the stream, path /7.html. */
    static URL statsUrl(String streamUrl) throws IOException {
        if (streamUrl == null) {
            throw new IOException("no stream URL");
        }
        URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // SHOUTcast servers answer a non-browser agent with the audio stream, not the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int n;
            while (page.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1) {
                page.append(buffer, 0, n);
            }
            reader.close();
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    /** The statistics in the page's body, or null when the body is not a statistics line. */
    static TrackMetadata parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int open = lower.indexOf("<body>");
        int close = lower.indexOf("</body>", open + 1);
        if (open < 0 || close < 0) {
            return null;
        }
        String[] fields = page.substring(open + "<body>".length(), close).trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
