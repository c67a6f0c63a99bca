package com.fenroria.mp3dangdutreggaeoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch a track's info for the track info dialog. The result
 * reaches the screen through one of the two callbacks; a cancelled task calls neither.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Gets a live stream's status; good is false when the status page could not be read.
     */
    interface Callback {
        void onFetch(PlaylistResult result, boolean good);
    }

    /**
     * Gets a track's tags (title, artist, album, year); null when none could be read.
     */
    interface MetadataCallback {
        void onMetadata(AudioItem metadata);
    }

    /**
     * The title, artist, album and year that the retriever, already given its source, reads.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever, String uri, AudioItem.Type type) {
        AudioItem metadata = new AudioItem(uri,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                null, type);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }
}
