/*
 * Reads a bundled asset's tags: doInBackground points a MediaMetadataRetriever at the asset's byte
 * range and reads the tags with the inherited readTags, and onPostExecute passes the result to
 * deliverTags, null when the asset can't be read.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor.
 */
final class LocalFileInfoTask extends AudioInfoTask<AssetFileDescriptor, TrackInfo> {

    LocalFileInfoTask(MetadataHandler handler) {
        super(handler);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset's descriptor can cover a larger file
            // that holds many assets.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a readable audio file: no tags.
            return null;
        } finally {
            try {
                retriever.release();
                // The task closes the descriptor it was given, whether or not the read succeeded.
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        deliverTags(info);
    }
}
