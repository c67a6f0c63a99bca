package com.fenroria.mp3dangdutreggaeoffline;

/**
 * Holds the callback interface of the older track-info helpers.
 */
final class Loaders {

    /**
     * Gets a loaded stream status, or a response that was not one with its code.
     */
    interface LoaderCallbacks {
        void onLoaded(PlaylistResult result);

        void onError(String html, int statusCode);
    }
}
