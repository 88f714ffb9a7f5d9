package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file with an HTTP GET.
 */
public final class HttpDownloader {

    public interface Callback {
        /** Bytes between two onProgress calls. */
        int getUpdateInterval();

        void onTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    private HttpDownloader() {
    }

    /**
     * A non-2xx answer or a content type listed in unacceptableMimeTypes throws IOException, as does
     * any transfer error; the partial file is then deleted, as it is when the callback stops the
     * download.
     */
    public static void download(String fromUri, File out, String acceptHeader, Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            long totalBytes = connection.getContentLength();
            if (totalBytes >= 0) {
                callback.onTotalBytes(totalBytes);
            }
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream output = new FileOutputStream(out);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int count;
                boolean stopped = false;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= callback.getUpdateInterval()) {
                        reported = bytes;
                        stopped = callback.onProgress(bytes);
                    }
                }
                // The last bytes are reported too, so a finished download always ends at its size.
                if (!stopped && bytes > reported) {
                    stopped = callback.onProgress(bytes);
                }
                complete = !stopped;
            } finally {
                output.close();
                in.close();
                if (!complete) {
                    out.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
