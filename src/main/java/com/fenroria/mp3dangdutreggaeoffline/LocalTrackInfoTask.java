package com.fenroria.mp3dangdutreggaeoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, artist, album, year) of a track stored as an asset, given its file
 * descriptor, and hands them to the callback in an AudioItem; null when they cannot be read.
 * The descriptor is closed here.
 */
final class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {
    private final MetadataCallback callback;

    LocalTrackInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever, null, AudioItem.Type.LOCAL);
        } catch (RuntimeException e) {
            // setDataSource throws for a file it cannot read.
            return null;
        } finally {
            try {
                retriever.release();
                asset.close();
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
