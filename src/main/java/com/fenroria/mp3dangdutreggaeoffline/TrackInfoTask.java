package com.fenroria.mp3dangdutreggaeoffline;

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
}
