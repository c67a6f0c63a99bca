package com.fenroria.mp3dangdutreggaeoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a track at a uri and hands them to the callback
 * in an AudioItem; null when they cannot be read.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, AudioItem> {
    private final MetadataCallback callback;

    RemoteTrackInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioItem doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that reads http uris.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever, uris[0], AudioItem.Type.REMOTE);
        } catch (RuntimeException e) {
            // setDataSource throws for a uri it cannot read.
            return null;
        } finally {
            try {
                // release declares IOException from API 29 on.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem metadata) {
        callback.onMetadata(metadata);
    }
}
