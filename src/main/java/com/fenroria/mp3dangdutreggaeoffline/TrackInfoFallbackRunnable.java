package com.fenroria.mp3dangdutreggaeoffline;

/**
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
 * shoutcast.
 */
final class TrackInfoFallbackRunnable implements Runnable
{
    TrackInfoFallbackRunnable(Audio571368 audio, AudioItem item)
    {
        super();

        this.audio = audio;
        this.item = item;
    }

    public final void run()
    {
        audio.removeDialog(3);
        audio.unblockPausePlay();
        audio.finishTrackInfoRetrieval();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final AudioItem item;
    final Audio571368 audio;
}
