package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's info in the background and hands it to the MetadataHandler on the main thread,
 * together with item, the track it was asked for (may be null when the handler keeps its own).
 */
abstract class AudioInfoTask<P, R> extends AsyncTask<P, Void, R> {

    interface MetadataHandler {
        /** downloadItem: the stream's stats, DownloadItem.none() when there are none, null when the URL failed */
        void handleMetadata(AudioItem trackItem, DownloadItem downloadItem);
    }

    final MetadataHandler handler;
    AudioItem item;

    AudioInfoTask(MetadataHandler handler) {
        this.handler = handler;
    }

    /** the artist, album and year tags of the retriever's source */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /** copies the tags found into the item, then reports it with no stream stats */
    final void deliverTags(TrackInfo info) {
        if (item != null && info != null) {
            if (info.artist != null) {
                item.artist = info.artist;
            }
            if (info.album != null) {
                item.album = info.album;
            }
            if (info.year != null) {
                item.year = info.year;
            }
        }
        handler.handleMetadata(item, DownloadItem.none());
    }
}
