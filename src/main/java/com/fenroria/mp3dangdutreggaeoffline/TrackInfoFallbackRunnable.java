package com.fenroria.mp3dangdutreggaeoffline;

/**
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
 * shoutcast.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
    TrackInfoFallbackRunnable(Audio571365 audio, AudioItem item)
    {
        super();

        this.audio = audio;
        this.item = item;
    }

    public final void run()
    {
        audio.removeDialog(3);
        audio.stopTrackInfoSpinner();
        audio.resetTrackInfoDisplay();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final AudioItem item;
    final Audio571365 audio;
}
