package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's server stats from the SHOUTcast v1 status page "/7.html" at the root of
 * the stream's server (e.g. http://host:8000/live gives http://host:8000/7.html). The page body,
 * with any HTML tags removed, is one line of seven comma-separated fields:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 * (the song title may itself hold commas). SHOUTcast answers it only to a browser user agent.
 */
final class RemoteStreamInfoTask extends AudioInfoTask<String, DownloadItem> {

    /** the outcome of reading the stats of one stream URL */
    interface DownloadCallback {
        void onDownloaded(DownloadItem downloadItem);

        /** reason: ERROR_BAD_URL or ERROR_UNREACHABLE (the URL failed), ERROR_BAD_FORMAT (no stats) */
        void onError(String url, int reason);
    }

    static final int ERROR_BAD_URL = -1;
    static final int ERROR_BAD_FORMAT = -2;
    static final int ERROR_UNREACHABLE = -3;

    private int error;

    RemoteStreamInfoTask(MetadataHandler handler) {
        super(handler);
    }

    @Override
    protected DownloadItem doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            if (!stream.getProtocol().startsWith("http")) {
                throw new MalformedURLException(urls[0]);
            }
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_UNREACHABLE;
                return null;
            }
            return parse(read(connection.getInputStream()));
        } catch (MalformedURLException e) {
            error = ERROR_BAD_URL;
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private DownloadItem parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length == 7) {
            try {
                DownloadItem stats = new DownloadItem();
                stats.currentListeners = Integer.parseInt(fields[0].trim());
                stats.status = Integer.parseInt(fields[1].trim());
                stats.peakListeners = Integer.parseInt(fields[2].trim());
                stats.maxListeners = Integer.parseInt(fields[3].trim());
                stats.uniqueListeners = Integer.parseInt(fields[4].trim());
                stats.bitrate = Integer.parseInt(fields[5].trim());
                stats.title = fields[6].trim();
                return stats;
            } catch (NumberFormatException e) {
                // not a status page
            }
        }
        error = ERROR_BAD_FORMAT;
        return null;
    }

    @Override
    protected void onPostExecute(DownloadItem stats) {
        // A URL that failed gives null; a server without stats gives none().
        handler.handleMetadata(item, stats != null ? stats
                : error == ERROR_BAD_FORMAT ? DownloadItem.none() : null);
    }
}
