/*
 * Reads the tags of a remote audio file off the main thread and passes them on. doInBackground
 * opens the URL with MediaMetadataRetriever and reads its tags, and onPostExecute hands the
 * result, which is null on failure, to deliverTags.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
final class UrlStreamInfoTask extends AudioInfoTask<String, TrackInfo> {

    UrlStreamInfoTask(MetadataHandler handler) {
        super(handler);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map means the request carries no extra HTTP headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable or not audio: no tags.
            return null;
        } finally {
            try {
                // Release sits in finally so the retriever is freed whether the tags were read or
                // an exception was caught.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliverTags(info);
    }
}
