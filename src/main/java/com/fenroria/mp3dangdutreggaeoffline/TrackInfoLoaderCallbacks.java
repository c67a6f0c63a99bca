/*
 * Hands the loader's result to Audio571365.fetchTrackInfo together with the item given at
 * construction. On error it keeps the HTML only for status codes -3 and -1 and ignores all other
 * codes.
 */
package com.fenroria.mp3dangdutreggaeoffline;

final class TrackInfoLoaderCallbacks implements Loaders.LoaderCallbacks
{
    TrackInfoLoaderCallbacks(Audio571365 audio, AudioItem item)
    {
        super();

        this.audio = audio;
        this.item = item;
    }

    public final void onLoaded(PlaylistResult result)
    {
        audio.fetchTrackInfo(item, result);
    }

    public final void onError(String html, int httpStatusCode)
    {
        // Keep the response for these error codes.
        if (httpStatusCode == -3 ||
                httpStatusCode == -1) {
            audio.lastBadHtml = html;
        }
    }

    final Audio571365 audio;
    final AudioItem item;
}
