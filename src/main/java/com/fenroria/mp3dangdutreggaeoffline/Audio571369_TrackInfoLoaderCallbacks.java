/*
 * Hands a finished load result to fetchTrackInfo for the item it holds. On error it keeps the
 * string in lastBadHtml only for codes -3 and -1 and ignores every other code.
 */
package com.fenroria.mp3dangdutreggaeoffline;

final class Audio571369_TrackInfoLoaderCallbacks implements Loaders.LoaderCallbacks
{
    final Audio571365 audio;

    final AudioItem item;

    Audio571369_TrackInfoLoaderCallbacks (Audio571365 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistResult result)
    {
        audio.fetchTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
        {
            audio.lastBadHtml = s;
        }
    }
}
